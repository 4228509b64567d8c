/*
 * Paints with pixels copied from another part of the canvas at a fixed offset, in two stages. The
 * first mouse release with no source stores its coordinates as the copy source and enables the
 * Start New button. The first drag after that fixes the offset from the drag point to the source,
 * and only from then are drags passed on to the brush base class. getPrecalcedPaint builds the
 * copying paint from that offset and the strength bar's opacity. resetCopy, run from Start New,
 * Esc or reset, clears the source, offset and overlays so both stages start again.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

/**
 * A brush that copies paint from a marked source point to the location chosen
 * by the user. Click once on the canvas to first mark where you want to copy
 * from. Then click somewhere else to start copying paint to that location.
 * Press the Esc key or Start New button to begin again.
 *
 */
final class CpyBrshTl extends BrshTl {

    // Colours of the guide line drawn on the canvas from the copy source.
    private final Color startColor = new Color(255, 50, 50, 230);
    private final Color targetColor = new Color(50, 50, 255, 230);
    // strength means the opacity of the copied paint.
    private ColChannelBar strengthBar;

    private JButton startNewButton;

    /**
     * Null until the first release marks it; while null, drags are not passed to the base class.
     */
    private Point sourcePoint;
    // offset from the painted location to the copy source
    private int[] offset;
    // last end point of the guide line
    private int lastX2, lastY2;
    private GhostDashLnShapeGraphOvrl guideOverlay;

    CpyBrshTl(HFrm frm, ImCanv cnv) {
        super(frm, cnv);
    }

    @Override
    final String getIconName() {
        return "copy_brsh.png";
    }

    @Override
    final String getToolName() {
        return Lang.instance.toolCopyBrush;
    }

    @Override
    final void writeHelp(StyledDocument doc) {
        DocumentUtils.appendRuns(doc,
                new Object[][] { { "    " }, { getIcon() }, { "  " },
                        { "Copy brush Tool:", "bold_und" },
                        { "   Copies paint from one point to another using a resizable square," },
                        { "\n              circle or diamond shaped brush. This can be useful for photo retouching or 'healing'." },
                        { "\n\n              Click once on the canvas to first mark where you want to copy from." },
                        { "\n              Then click somewhere else to start copying paint to that location." },
                        { "\n              Press the [ Esc ] key or " },
                        { "Start New", "regular_und" }, { " button to begin again." },
                        {
                                "\n\n              The amount of "
                                        + Lang.instance.colour.toLowerCase()
                                        + " copied can be adjusted by changing the " },
                        { "Copy strength", "regular_und" }, { " slider." },
                        { "\n              To soften the edges of the brush, use a " },
                        { "Feather width", "regular_und" },
                        { " of 1 or more." },
                        { "\n              Lower the copy strength and use feathering to better blend and heal photo blemishes." },
                        { "\n\n              If the [ " },

                        { UIUtils.loadIcon("locked_padlock.gif") },
                        { " ] button is on, then the relative width and height of the brush is kept the same." },
                        { "\n\n              Hold down the [ Ctrl ] key to draw straight lines up, down, left, right only." },
                        { "\n\n              If an area of the image is selected (the  " },
                        { frame.finishSelectionButton.getSelectedIcon() },
                        { "  button is on), then only that area can be painted." } });
    }

    @Override
    final HPopupWin createPopupWindow(PaintOpInfo o) {
        // Size, shape, aspect lock and feathering come from the copy brush's own preference keys,
        // the same ones saveSettings writes back.
        setBrushOptions(
                PFileManager.getInt("copy_brush_tool_width", 10),
                PFileManager.getInt("copy_brush_tool_height", 10),
                PFileManager.getInt("copy_shape", 0),
                PFileManager.getBoolean("copy_lock_aspect", true),
                PFileManager.getBoolean("copy_brush_feather", false),
                PFileManager.getInt("copy_feath_width", 10));
        maxBrushSize = PFileManager.getInt("copybrush_max_width_height", 200);
        widthField.setToolTipText(Lang.instance.copyBrushWidthTip + " (1 -> " + maxBrushSize + ")");
        heightField.setToolTipText(Lang.instance.copyBrushHeightTip + " (1 -> " + maxBrushSize + ")");
        return null;
    }

    @Override
    final void saveSettings() {
        // Needs strengthBar, which createExtraControls creates and reset sets to null.
        super.saveSettings();
        PFileManager.setInt("copy_brush_tool_width", brushWidth);
        PFileManager.setInt("copy_brush_tool_height", brushHeight);
        PFileManager.setInt("copy_shape", getBrushShape());
        PFileManager.setBoolean("copy_lock_aspect", isAspectLocked());
        PFileManager.setBoolean("copy_brush_feather", isFeathered());
        PFileManager.setInt("copy_feath_width", getFeatherWidth());
        PFileManager.setInt("copy_strength", strengthBar.getRoundedValue());
    }

    @Override
    protected final void createExtraControls() {
        // Strength runs from 1 to 255, and getPrecalcedPaint divides it by 255 for opacity, so 128
        // copies at about 0.5.
        strengthBar = ColChannelBFactory.createTransparencyBar(128, 15, true, false, 1.0,
                255.0, PFileManager.getInt("copy_strength", 255),
                (byte) 2, 1.0, null);
        strengthBar.setTooltip(Lang.instance.copyStrength + " (1 -> 255)");
        strengthBar.setFocusTarget(frame);

        // CONTROL PANEL
        optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.add(new JLabel(" " + Lang.instance.copyStrength + ":"), BorderLayout.NORTH);
        optionsPanel.add(strengthBar.getPanel(), BorderLayout.CENTER);
        startNewButton = new JButton(Lang.instance.copyBrushStartNew, UIUtils.loadIcon("green_tick.gif"));
        startNewButton.setToolTipText(Lang.instance.copyBrushStartNewTip);
        startNewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                resetCopy();
            }
        });
        startNewButton.setMargin(new Insets(2, 2, 1, 3));

        final JPanel holderPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        holderPnl.add(startNewButton);
        frame.bindKeyActions(startNewButton, null);
        optionsPanel.add(holderPnl, BorderLayout.SOUTH);
        // Stays disabled until onRelease marks a source point.
        startNewButton.setEnabled(false);
    }

    @Override
    final void reset(PaintOpInfo o) {
        // resetCopy uses startNewButton, so it must run before that reference is cleared below.
        resetCopy();
        super.reset(o);
        strengthBar = null;
        startNewButton = null;
    }

    private void resetCopy() {
        startNewButton.setEnabled(false);
        offset = null;
        sourcePoint = null;
        resetBrush();
        // Every overlay is cleared, not only the guide.
        graphOverlays.clear();
        guideOverlay = null;
        canvas.repaint();
    }

    @Override
    final void continueStroke(int x, int y, boolean ctrlDown) {
        // The guide starts at the brush, so the brush moves to the mouse first.
        this.x = x;
        this.y = y;
        // only the guide is drawn until the user has set the sourcePoint
        if (sourcePoint == null) {
            // Before a source is marked, the guide ends at the mouse itself.
            drawGuide(x, y, ctrlDown);
            return;
        }

        if (offset == null) {
            // Once the source is marked but before the first drag, the guide points at the source;
            // after that it points at the point being copied, the mouse plus offset.
            drawGuide(sourcePoint.x, sourcePoint.y, ctrlDown);
        } else {
            drawGuide(x + offset[0], y + offset[1], ctrlDown);
        }

        super.continueStroke(x, y, ctrlDown);
    }

    private void drawGuide(int x, int y, boolean ctrlDown) {
        // The animation flags are set only when updateDashLine has just made a new overlay; lastX2
        // and lastY2 hand the previous end to the next update.
        boolean newGraphic = (guideOverlay == null);
        guideOverlay = updateDashLine(guideOverlay, x, y, ctrlDown, lastX2, lastY2, 3, 2f,
                startColor, targetColor, 1);
        if (newGraphic) {
            guideOverlay.setAnimated(true);
            guideOverlay.setAnimFlags(18);
        }
        lastX2 = x;
        lastY2 = y;
    }

    @Override
    final void onLeave(PaintOpInfo o) {
        // Removing the guide here means the next continueStroke builds a fresh overlay.
        if (guideOverlay != null) {
            graphOverlays.remove(guideOverlay);
            guideOverlay = null;
        }
        super.onLeave(o);
    }

    @Override
    final PrecalcedPnt getPrecalcedPaint() {
        // Needs offset, which onDrag sets before any drag reaches the base class.
        return new PrecalcedSelAreaOverMainImageCopyPnt(canvas, offset[0], offset[1],
                strengthBar.getRoundedValue() / 255f);
    }

    @Override
    final void escape() {
        // With a source marked, Esc only clears the copy state; a second Esc reaches the base
        // class.
        if (sourcePoint != null) {
            resetCopy();
            return;
        }
        super.escape();
    }

    @Override
    final void onRelease(PaintOpInfo o) {
        if (sourcePoint == null) {
            // Only the first release marks the source; later releases leave it where it is.
            sourcePoint = new Point(o.coord.x, o.coord.y);
            startNewButton.setEnabled(true);
        }
        super.onRelease(o);
    }

    @Override
    final void onDrag(PaintOpInfo o, boolean mouseDown) {
        // prepareBrush runs on every drag, even those ignored before a source exists.
        prepareBrush();
        // a marker has been set for the copy source
        if (sourcePoint != null) {
            if (offset == null) {
                // The offset is fixed on the first drag and kept for every later stroke until
                // resetCopy. With the source at (100, 50) and that drag at (300, 80), it is (-200,
                // -30), so painting at (310, 90) copies from (110, 60).
                offset = new int[] { sourcePoint.x - o.coord.x, sourcePoint.y - o.coord.y };
            }

            super.onDrag(o, mouseDown);
        }
    }

}
