package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.RepaintManager;

import org.junit.Test;

/**
 * The colour effects tool's filters, picked in the tool's combo, set through their controls and
 * applied as a person would, checked against each filter's rule. The test image is blue-ish (A)
 * left of column EDGE and light grey (B) from it, with one white speck at (20, 20).
 */
public class FiltersTest {

    /**
     * Same size as the canvas that freshCanvas makes, so the test image replaces it pixel for
     * pixel.
     */
    private static final int W = ProgramFixture.START_WIDTH, H = ProgramFixture.START_HEIGHT;
    /**
     * sum(A) = 32 + 64 + 192 = 288 and sum(B) = 672 lie on either side of 383. EDGE 63 sits inside
     * the 10 px block 60..69, so block blur mixes both colours there.
     */
    private static final int A = 0xff2040c0, B = 0xffe0e0e0, EDGE = 63, SPECK = 0xffffffff;
    /**
     * Sample points more than 30 px from the edge and from the speck, so neighbourhood filters see
     * only flat colour around them.
     */
    private static final int AX = 30, BX = 95, Y = 50;

    private static BufferedImage testImage() {
        final BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                im.setRGB(x, y, x < EDGE ? A : B);
        // The speck sits inside the A area, for the oil paint, noise reduction and dissolve
        // checks.
        im.setRGB(20, 20, SPECK);
        return im;
    }

    /** Fresh test image, red paint; picks the filter, sets its spinners (and text fields), Apply. */
    private static BufferedImage apply(final Class<? extends Filt> filter, final String text, final double... spins) throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(ColEffTl.class, Color.white);
        final BufferedImage[] result = new BufferedImage[1];
        ProgramFixture.onEdt(() -> {
            // Clears any selection left on the shared canvas, so the filter works on the whole
            // image.
            c.selection.reset();
            // Red paint is what ThresFilt and ColFilt are expected to paint or pass.
            c.setPrimaryColour(Color.red, false);
            c.setImage(testImage(), true, false, false, 'n');
            pick(c, filter, text, spins);
            // Copied while on the event thread, so later tests that reuse the canvas cannot change
            // the returned image.
            result[0] = copy(c.getWorkingImage());
        });
        return result[0];
    }

    private static int select(final ImCanv c, final Class<? extends Filt> filter) throws Exception {
        final ColEffTl tool = (ColEffTl) c.frame.getToolOfClass(ColEffTl.class);
        final Filt[] filters = (Filt[]) ProgramFixture.field(tool, "filters");
        int index = 0;
        // The filter must be one of the tool's filters; otherwise the index runs past the array
        // and throws.
        while (filters[index].getClass() != filter)
            index++;
        ((JComboBox) ProgramFixture.field(tool, "filterCombo")).setSelectedIndex(index);
        return index;
    }

    private static void pick(final ImCanv c, final Class<? extends Filt> filter, final String text, final double... spins) throws Exception {
        final ColEffTl tool = (ColEffTl) c.frame.getToolOfClass(ColEffTl.class);
        final int index = select(c, filter);
        // A null entry means the filter has no controls, and only Apply is pressed.
        final JPanel panel = (JPanel) ((List) ProgramFixture.field(tool, "filterPanels")).get(index);
        int s = 0;
        // Controls come in depth-first order, so spins are given in that order. Spinners beyond
        // spins keep their current values.
        for (Component k : panel == null ? new ArrayList<Component>() : ProgramFixture.components(panel)) {
            if (k instanceof JSpinner && s < spins.length) {
                final JSpinner sp = (JSpinner) k;
                // Integer spinners get the value cut to an int; the others get a Double.
                sp.setValue(sp.getValue() instanceof Integer ? (Object) (int) spins[s++] : (Object) spins[s++]);
            } else if (text != null && k instanceof JTextField && !(k.getParent() instanceof JSpinner.DefaultEditor)) {
                ((JTextField) k).setText(text);
                // setText alone calls no key listeners, so a key release is sent as typing would
                // send one.
                for (java.awt.event.KeyListener l : k.getKeyListeners())
                    l.keyReleased(new KeyEvent(k, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_0, '0'));
            }
        }
        final JButton applyButton = (JButton) ProgramFixture.field(tool, "applyButton");
        // When the button is hidden nothing is clicked, and the image is read as the controls left
        // it.
        if (applyButton.isVisible())
            applyButton.doClick();
    }

    private static BufferedImage copy(BufferedImage im) {
        final BufferedImage out = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // The bulk getRGB/setRGB pass gives a TYPE_INT_ARGB image that shares no pixels with the
        // source.
        out.setRGB(0, 0, im.getWidth(), im.getHeight(), im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth()), 0, im.getWidth());
        return out;
    }

    private static int ch(int argb, int shift) {
        // The shift binds tighter than the mask. For example, ch(A, 16) = 0x20 = 32.
        return argb >> shift & 255;
    }

    private static int perChannel(int argb, IntUnaryOperator rule) {
        // Alpha is kept. The rule must return 0..255, or its bits spill into the next channel.
        return argb & 0xff000000 | rule.applyAsInt(ch(argb, 16)) << 16 | rule.applyAsInt(ch(argb, 8)) << 8 | rule.applyAsInt(ch(argb, 0));
    }

    private static void assertNear(String what, int expected, int actual, int tolerance) {
        // All four channels are checked, alpha included, each within the tolerance.
        for (int shift = 0; shift < 32; shift += 8)
            assertTrue(what + String.format(": expected %08x, got %08x", expected, actual),
                    Math.abs(ch(expected, shift) - ch(actual, shift)) <= tolerance);
    }

    /** Per-pixel filters: the A and B areas turn into rule(A) and rule(B). */
    private static void assertRule(Class<? extends Filt> filter, IntUnaryOperator rule, int tolerance, double... spins) throws Exception {
        final BufferedImage out = apply(filter, null, spins);
        final String name = filter.getSimpleName();
        assertNear(name + " on A", rule.applyAsInt(A), out.getRGB(AX, Y), tolerance);
        assertNear(name + " on B", rule.applyAsInt(B), out.getRGB(BX, Y), tolerance);
    }

    private static int grey(int v) {
        // Always opaque.
        return 0xff000000 | v << 16 | v << 8 | v;
    }

    /**
     * Ranges over 0..765, so 383 is the first sum above half.
     */
    private static int sum(int argb) {
        return ch(argb, 16) + ch(argb, 8) + ch(argb, 0);
    }

    @Test
    public void colourFiltersFollowTheirRules() throws Exception {
        // For A, red goes 32 to 160. For B, 224 + 128 is held at 255.
        assertRule(RGBFilt.class, p -> p & 0xff00ffff | Math.min(255, ch(p, 16) + 128) << 16, 0, 50, 0, 0);
        // A becomes grey(192), its largest channel.
        assertRule(HSBFilt.class, p -> grey(Math.max(ch(p, 16), Math.max(ch(p, 8), ch(p, 0)))), 1, 0, -100, 0);
        // A becomes grey((192 + 32) / 2) = grey(112).
        assertRule(HSLFilt.class, p -> grey((Math.max(ch(p, 16), Math.max(ch(p, 8), ch(p, 0))) + Math.min(ch(p, 16), Math.min(ch(p, 8), ch(p, 0)))) / 2), 1, 0, -100, 0);
        // For B: 255 * (224 / 255)^(1 / e) is about 243.
        assertRule(GammaFilt.class, p -> perChannel(p, v -> (int) Math.round(255 * Math.pow(v / 255.0, 1 / Math.E))), 1, 25);
        // Only alpha changes; the colour bits are kept.
        assertRule(TrspFilt.class, p -> p & 0xffffff | 155 << 24, 0, -100);
        // Channel mix: red takes the green/blue mix (128 green : 127 blue) with full weight.
        assertRule(ChMixFilt.class, p -> p & 0xff00ffff | (128 * ch(p, 8) + 127 * ch(p, 0)) / 255 << 16, 1, 255);
        // A step at 128: A becomes 0xff0000ff and B white.
        assertRule(ContrastFilt.class, p -> perChannel(p, v -> v < 128 ? 0 : 255), 0, 127);
        // Gain 0.5 leaves the curve; bias 0.75 lifts it: v / ((1 / bias - 2) * (1 - v) + 1).
        assertRule(GainFilt.class, p -> perChannel(p, v -> (int) (255 * (v / 255.0) / ((1 / 0.75 - 2) * (1 - v / 255.0) + 1))), 1, 0, 75);
        // Threshold 0 ("max"): pixels with a channel sum of 383 or more take the paint (red).
        assertRule(ThresFilt.class, p -> sum(p) >= 383 ? 0xffff0000 : p, 0, 0);
        assertRule(BnWFilt.class, p -> sum(p) >= 383 ? 0xffffffff : 0xff000000, 0, 0);
        assertRule(InvFilt.class, p -> perChannel(p, v -> 255 - v), 0);
        // For A: 32, 64, 192 give 190, 126, 128. For B: 224 gives 192.
        assertRule(SolFilt.class, p -> perChannel(p, v -> v > 127 ? 2 * (v - 128) : 2 * (127 - v)), 2);
        // For A: 0.299 * 32 + 0.587 * 64 + 0.114 * 192 = 69.
        assertRule(GrayFilt.class, p -> grey((int) Math.round(0.299 * ch(p, 16) + 0.587 * ch(p, 8) + 0.114 * ch(p, 0))), 2);
        // Colour (light) filter through the red paint: only red light passes.
        assertRule(ColFilt.class, p -> p & 0xffff0000, 0);
        // Sepia: the channel mean m gives (m + 40, m + 20, m - depth).
        assertRule(SepiaFilt.class, p -> 0xff000000 | Math.min(255, sum(p) / 3 + 40) << 16 | Math.min(255, sum(p) / 3 + 20) << 8 | Math.max(0, sum(p) / 3 - 30), 0, 30);
        // Level 251 gives 257 - 251 = 6 levels: 0, 51, 102, 153, 204, 255.
        assertRule(PostrFilt.class, p -> perChannel(p, v -> 255 * (6 * v / 256) / 5), 0, 251);
    }

    /** Clicks the radio button with the given text in the filter's panel. */
    private static void radio(final ImCanv c, final Class<? extends Filt> filter, final String text) throws Exception {
        final ColEffTl tool = (ColEffTl) c.frame.getToolOfClass(ColEffTl.class);
        final JPanel panel = (JPanel) ((List) ProgramFixture.field(tool, "filterPanels")).get(select(c, filter));
        // Throws an AssertionError if the panel has no radio button with that text.
        ProgramFixture.find(panel, JRadioButton.class, b -> text.equals(b.getText())).doClick();
    }

    @Test
    public void modeButtonsScreenWithWhiteAndKeepHuesInBrightnessContrast() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(ColEffTl.class, Color.white);
        final int purple = 0xff8040c0;
        final int[] out = new int[2];
        ProgramFixture.onEdt(() -> {
            c.selection.reset();
            c.setPrimaryColour(Color.white, false);
            c.setImage(testImage(), true, false, false, 'n');
            // Screen through white light turns everything white.
            radio(c, ColFilt.class, Lang.instance.screenLabel);
            pick(c, ColFilt.class, null);
            out[0] = c.getWorkingImage().getRGB(AX, Y);
            // Back to multiply, because the shared frame keeps the mode and
            // colourFiltersFollowTheirRules expects red-only output from ColFilt.
            radio(c, ColFilt.class, Lang.instance.multiplyLabel);
            // Brightness contrast one step from neutral leaves a purple (hue past blue) about as it was.
            final BufferedImage im = testImage();
            im.setRGB(AX, Y, purple);
            c.setImage(im, true, false, false, 'n');
            radio(c, ContrastFilt.class, Lang.instance.brightness);
            pick(c, ContrastFilt.class, null, 64);
            out[1] = c.getWorkingImage().getRGB(AX, Y);
            // Back to colour mode for the same reason.
            radio(c, ContrastFilt.class, Lang.instance.colour);
        });
        assertEquals(0xffffffff, out[0]);
        assertNear("brightness contrast on purple", purple, out[1], 3);
    }

    @Test
    public void temperatureWarmsGreyAndShiftsColoursByLittleForLittle() throws Exception {
        final int warmed = apply(TTFilt.class, null, 100, 0).getRGB(BX, Y);
        assertTrue(String.format("%08x", warmed), ch(warmed, 16) >= ch(warmed, 8) && ch(warmed, 8) > ch(warmed, 0) && ch(warmed, 16) >= 0xd8);
        // A deep blue lies past the locus' hot end (in lc.dat's rows below 513): one step moves it by little.
        assertNear("TTFilt +1 on A", A, apply(TTFilt.class, null, 1, 0).getRGB(AX, Y), 4);
    }

    @Test
    public void neighbourhoodFiltersFollowTheirRules() throws Exception {
        // Sharpen and unsharp mask: the edge's two sides are pushed apart, flat areas stay.
        for (BufferedImage out : new BufferedImage[] {apply(SharpFilt.class, null, 100), apply(UnsharpFilt.class, null, 0, 200, 2)}) {
            // Overshoot: the column left of the edge gets darker than A, and the edge column
            // lighter than B.
            assertTrue(sum(out.getRGB(EDGE - 1, Y)) < sum(A) && sum(out.getRGB(EDGE, Y)) > sum(B));
            assertEquals(A, out.getRGB(AX, Y));
            assertEquals(B, out.getRGB(BX, Y));
        }
        // Blur and block blur (10 px blocks, 60..69 straddle the edge): intermediate values at the edge.
        for (BufferedImage out : new BufferedImage[] {apply(BlurFilt.class, null, 10), apply(BlckBlurFilt.class, "10")}) {
            final int e = out.getRGB(EDGE, Y);
            assertTrue(String.format("%08x", e), sum(e) > sum(A) && sum(e) < sum(B));
            assertEquals(A, out.getRGB(5, Y));
            assertEquals(B, out.getRGB(W - 5, Y));
        }
        // Edge detect: flat areas white, the edge dark.
        BufferedImage out = apply(EdgeDctFilt.class, null);
        assertEquals(0xffffffff, out.getRGB(AX, Y));
        // Either column beside the edge may carry the dark line.
        assertTrue(sum(out.getRGB(EDGE - 1, Y)) < 383 || sum(out.getRGB(EDGE, Y)) < 383);
        // Emboss: flat areas mid grey, the edge lit.
        out = apply(EmbFilt.class, null);
        assertEquals(0xff808080, out.getRGB(AX, Y));
        assertEquals(0xff808080, out.getRGB(BX, Y));
        assertNotEquals(0xff808080, out.getRGB(EDGE, Y));
        // Oil paint: the lone speck is painted over, the edge kept sharp.
        out = apply(OilFilt.class, null, 3);
        assertEquals(A, out.getRGB(20, 20));
        assertEquals(A, out.getRGB(EDGE - 1, Y));
        assertEquals(B, out.getRGB(EDGE, Y));
        // Noise reduction smooths the speck towards its surroundings.
        out = apply(NoiseRedFilt.class, null, 100, 1);
        assertTrue(sum(out.getRGB(20, 20)) < sum(SPECK));
        // Chrome: a grey metal image.
        out = apply(ChromeFilt.class, null);
        // Grey: all three channels equal the blue one.
        assertEquals(grey(ch(out.getRGB(AX, Y), 0)), out.getRGB(AX, Y));
        // Diffuse: pixels bleed over the edge, flat areas far from it stay.
        out = apply(DiffFilt.class, null, 100);
        assertEquals(A, out.getRGB(AX, Y));
        boolean bled = false;
        // Looks for any changed pixel in the six columns left of the edge, across all rows.
        for (int y = 0; y < H; y++)
            for (int x = EDGE - 6; x < EDGE; x++)
                bled |= out.getRGB(x, y) != A;
        assertTrue(bled);
    }

    @Test
    public void edgeAndDissolveFiltersFollowTheirRules() throws Exception {
        // Edge wrap by 10, 10: the image moves right and down, what leaves comes back on the other side.
        final BufferedImage in = testImage();
        // The text "10" goes into every text field, so both offsets are 10.
        BufferedImage out = apply(EdgeWrpFilt.class, "10");
        for (int x = 0; x < W; x += 7)
            for (int y = 0; y < H; y += 5)
                assertEquals(in.getRGB((x + W - 10) % W, (y + H - 10) % H), out.getRGB(x, y));
        // Dissolve to the background (white paper): about half the pixels turn white, the rest stay.
        out = apply(DissFilt.class, null, 100);
        int white = 0;
        // Only the A area is counted. A non-white pixel there must be A or the speck.
        for (int x = 0; x < EDGE; x++)
            for (int y = 0; y < H; y++)
                if (out.getRGB(x, y) == 0xffffffff)
                    white++;
                else if (out.getRGB(x, y) != A)
                    assertEquals(SPECK, in.getRGB(x, y));
        // Between a quarter and three quarters of 63 * 80 = 5040 pixels, that is 1260..3780.
        assertTrue(white > EDGE * H / 4 && white < EDGE * H * 3 / 4);
        // Edge feather to the background: the border fades to white, less so further in.
        out = apply(EdgeFthFilt.class, null);
        // Over 720 means the channels average above 240, close to white.
        assertTrue(sum(out.getRGB(0, Y)) > 720);
        assertTrue(sum(out.getRGB(0, Y)) > sum(out.getRGB(AX, Y)) && sum(out.getRGB(AX, Y)) > sum(A));
    }

    @Test
    public void filterInSelectionChangesOnlyTheSelection() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(ColEffTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            c.selection.reset();
            c.setImage(testImage(), true, false, false, 'n');
            // Covers x 50..79 and y 30..49, across the edge. Local x 5 is A and local x 25 is B.
            final BufferedImage sub = testImage().getSubimage(50, 30, 30, 20);
            c.selection.setOverlay(new ImGraphOvrl(copy(sub), 50, 30, 1f, c));
            pick(c, InvFilt.class, null);
            final BufferedImage sel = c.getActiveOperable().getWorkingImage();
            // ~A flips all bits, alpha too; the mask puts full alpha back.
            assertEquals(~A | 0xff000000, sel.getRGB(5, 5));
            assertEquals(~B | 0xff000000, sel.getRGB(25, 5));
            final BufferedImage main = c.getWorkingImage();
            // (45, 35) and (85, 35) lie outside the selected rectangle, so they keep their
            // colours.
            assertEquals(A, main.getRGB(45, 35));
            assertEquals(B, main.getRGB(85, 35));
            // Leaves no overlay on the shared canvas for later tests.
            c.selection.reset();
        });
    }

    @Test
    public void undoTakesAnAppliedThresholdBack() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(ColEffTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            c.selection.reset();
            c.setPrimaryColour(Color.red, false);
            c.setImage(testImage(), true, false, false, 'n');
            pick(c, ThresFilt.class, null);
            assertEquals(0xffff0000, c.getWorkingImage().getRGB(BX, Y));
            c.undo();
            assertEquals(B, c.getWorkingImage().getRGB(BX, Y));
        });
    }

    @Test
    public void pickingAColourRepaintsOnlyAnAppliedThreshold() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(ColEffTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            c.selection.reset();
            c.setImage(testImage(), true, false, false, 'n');
            // Chosen but not applied, so a new paint colour must leave the image unchanged.
            select(c, ThresFilt.class);
            c.setPrimaryColour(Color.green, false);
            assertEquals(B, c.getWorkingImage().getRGB(BX, Y));
            pick(c, ThresFilt.class, null);
            c.setPrimaryColour(Color.blue, false);
            // Once applied, a new paint recolours the thresholded pixels.
            assertEquals(0xff0000ff, c.getWorkingImage().getRGB(BX, Y));
        });
    }

    @Test
    public void temperatureBackToZeroRepaintsTheImage() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(ColEffTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            c.selection.reset();
            c.setImage(testImage(), true, false, false, 'n');
            pick(c, TTFilt.class, null, 100, 0);
        });
        // The canvas has been painted by now; going back to 0 must ask for a repaint again.
        ProgramFixture.onEdt(() -> {
            pick(c, TTFilt.class, null, 0, 0);
            assertEquals(B, c.getWorkingImage().getRGB(BX, Y));
            // A non-empty dirty region means a repaint was queued by going back to 0.
            assertTrue(!RepaintManager.currentManager(c).getDirtyRegion(c).isEmpty());
        });
    }

    @Test
    public void outerGlowGrowsTheImageAndGlowsAroundTheShape() throws Exception {
        final ImCanv c = ProgramFixture.freshCanvas(ColEffTl.class, Color.white);
        ProgramFixture.onEdt(() -> {
            c.selection.reset();
            c.setPrimaryColour(Color.red, false);
            // A new TYPE_INT_ARGB image is all 0, that is transparent, except the A rectangle at x
            // 30..89 and y 20..59.
            final BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
            for (int y = 20; y < 60; y++)
                for (int x = 30; x < 90; x++)
                    im.setRGB(x, y, A);
            c.setImage(im, true, false, false, 'n');
            pick(c, OtGlwFilt.class, null, 10);
            // 10 pixels more on every side: the shape now starts at (40, 30).
            final BufferedImage out = c.getWorkingImage();
            assertEquals(W + 20, out.getWidth());
            assertEquals(H + 20, out.getHeight());
            assertEquals(A, out.getRGB(40, 30));
            // Near is 1 px left of the shifted shape; far is 8 px further out.
            final int near = out.getRGB(39, 50), far = out.getRGB(32, 50);
            assertEquals(0xff0000, near & 0xffffff);
            // Alpha falls off with distance but is not yet 0 at 32.
            assertTrue(String.format("%08x %08x", near, far), near >>> 24 > far >>> 24 && far >>> 24 > 0);
            // The corner is beyond the glow's reach and stays fully transparent.
            assertEquals(0, out.getRGB(5, 5));
        });
    }
}
