/*
 * Maps a position x from 0 to length onto a value between startValue and endValue along one of
 * four shapes chosen by create: straight, quarter ellipse, inverted quarter ellipse or an S-shaped
 * cubic Bezier. Only length and startValue are kept on the base class; each shape derives what it
 * needs from the end value when it is built, and valueAt reads those precomputed fields.
 */
package djbo.hlpt;

import java.awt.geom.Point2D;

abstract class Curve {

    final float length;
    final float startValue;

    Curve(float length, float startValue, float endValue) {
        this.length = length;
        this.startValue = startValue;
    }

    abstract float valueAt(float f);

    /**
     * s values 1, 2 and 3 pick round, inverse round and S curve; any other value gives the
     * straight curve.
     */
    static Curve create(int s, float length, float startValue, float endValue) {
        if (s == 1)
            return round(length, startValue, endValue);
        if (s == 2)
            return inverseRound(length, startValue, endValue);
        if (s == 3)
            return sCurve(length, startValue, endValue);
        return flat(length, startValue, endValue);
    }

    static Curve flat(final float length, final float startValue, final float endValue) {
        return new Curve(length, startValue, endValue) {
            private final float slope;
            {
                // A length of 0 makes the slope infinite or NaN.
                slope = (endValue - startValue) / length;
            }

            @Override
            final float valueAt(float x) {
                return slope * x + startValue;
            }
        };
    }

    static Curve round(final float radius, final float startValue, final float endValue) {
        return new Curve(radius, startValue, endValue) {
            private final float radiusSquared;
            private final float ellipseMul;
            private final boolean increasing;
            private final float yOff;
            {
                radiusSquared = radius * radius;
                ellipseMul = Math.abs(startValue - endValue) / radius;
                increasing = endValue > startValue;
                yOff = increasing ? startValue : endValue;
            }

            @Override
            final float valueAt(float x) {
                // Mirroring x makes a rising curve climb fast at first; either way, x = 0 gives
                // startValue and x = radius gives endValue. From 0 to 100 over radius 10, x = 5
                // gives sqrt(100 - 25) * 10 = 86.6.
                if (increasing)
                    x = this.length - x;
                return (float) Math.sqrt(radiusSquared - x * x) * ellipseMul + yOff;
            }
        };
    }

    static Curve inverseRound(final float radius, final float startValue, final float endValue) {
        return new Curve(radius, startValue, endValue) {
            private final float radiusSquared;
            private final float ellipseMul;
            private final boolean increasing;
            private final float yOff;
            {
                radiusSquared = radius * radius;
                ellipseMul = Math.abs(startValue - endValue) / radius;
                increasing = endValue > startValue;
                yOff = increasing ? startValue : endValue;
            }

            @Override
            final float valueAt(float x) {
                // Runs from yOff at x = 0 to yOff plus the full difference at x = radius, flat at
                // first and steep at the end; from 0 to 100 over radius 10, x = 5 gives (10 -
                // 8.66) * 10 = 13.4. An x beyond radius takes the square root of a negative and
                // gives NaN.
                return (radius - (float) Math.sqrt(radiusSquared - x * x)) * ellipseMul + yOff;
            }
        };
    }

    static Curve sCurve(float length, float startValue, float endValue) {
        // Control points sit three quarters of the length in from each end at the end heights, so
        // the curve starts and ends flat; for length 100 they are at x 75 and 25.
        double xAdj = length * 0.75;
        Point2D.Double anchor1, control1, anchor2, control2;
        anchor1 = new Point2D.Double(0, startValue);
        control1 = new Point2D.Double(xAdj, startValue);
        anchor2 = new Point2D.Double(length, endValue);
        control2 = new Point2D.Double(length - xAdj, endValue);
        CubicBezCurve bezier = new CubicBezCurve(anchor1, control1, anchor2, control2);
        return new Bezier(new CubicBezCurve[] { bezier });
    }

    /**
     * A curve made of cubic Bezier segments joined end to end, each running on from the last
     * one's end along x.
     */
    static final class Bezier extends Curve {
        private final CubicBezCurve[] segments;

        Bezier(CubicBezCurve[] segments) {
            // Needs at least one segment; length is the x span from the first segment's start to
            // the last one's end.
            super((float) (segments[segments.length - 1].anchor2.getX() - segments[0].anchor1.getX()),
                    (float) segments[0].anchor1.getY(),
                    (float) segments[segments.length - 1].anchor2.getY());
            this.segments = segments;
        }

        @Override
        final float valueAt(float x) {
            // The first segment whose end lies at or beyond x holds it; x past the last end is
            // taken by the last segment.
            CubicBezCurve segment = segments[segments.length - 1];
            for (CubicBezCurve s : segments) {
                if (x <= s.anchor2.getX()) {
                    segment = s;
                    break;
                }
            }
            return (float) segment.yAtX(x);
        }
    }

}
