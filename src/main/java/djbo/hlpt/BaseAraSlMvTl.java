/*
 * Selection tool base whose state byte drives a cycle. A press in state 0 starts a dashed ghost
 * outline and state 1, and later points go to the shape helper. On release, the closed outline is
 * handed to the sub-tool, and selectionChanged moves the tool to state 2. Pressing inside the
 * selection moves it (state 3), and releasing returns to 2. Pressing outside, escape or delete
 * ends the operation through finishOp, which paints any cut overlays into the working image and
 * resets the tool. createPopupWindow must run first, since it creates the radios, delete button
 * and both helpers that the other methods use.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

abstract class BaseAraSlMvTl extends Tl {
    /**
     * Receives the closed outline, and its panels go into the popup, so it must be set before
     * createPopupWindow.
     */
    SlTlSubTl subTool;

    PxlGrbCChanHelper channelHelper;

    private ScsTlShpHelper shapeHelper;

    // 0 = idle, 1 = outlining an area, 2 = selection present, 3 = moving the selection
    byte state;

    /**
     * Non-null only after createOverlays or deleteSelection built it; while it exists the
     * selection overlay is hidden and finishOp paints it into the image.
     */
    private ImGraphOvrl graphOverlay;

    /**
     * Built together with graphOverlay and always painted just before it.
     */
    private ClrImGraphOvrl colorOverlay;

    /**
     * Dashed outline drawn in state 1; removed from graphOverlays and nulled by every resetState.
     */
    GhostDashLnShapeGraphOvrl ghostShape;

    GhostDashLnShapeGraphOvrl pendingGhostShape;

    int startX;

    int startY;

    /**
     * Last handled point after clamping and axis snapping; a move in state 3 is measured from it.
     */
    int lastX;

    int lastY;

    int anchorX;

    int anchorY;

    private JRadioButton cutTypeRadio;

    private JRadioButton copyRadio;

    private HIconSingleClickBtn deleteButton;

    /**
     * Set by drop and cutToolImage; while it is true, createOverlays builds nothing and isEditable
     * is false for an existing overlay.
     */
    boolean imported;

    /**
     * Set on entering state 1 and by selectAll; required for the cut overlays and for editing.
     */
    boolean hasPending;

    /**
     * Set by pauseEditing; makes isEditable false while a selection overlay exists.
     */
    boolean finished;

    /**
     * Start point for the Ctrl axis constraint while moving; null when Ctrl is up.
     */
    private Point anchorPoint = null;

    BaseAraSlMvTl(final HFrm frame, final ImCanv canvas) {
        super(frame, canvas);
    }

    final void resetHelpers() {
        this.shapeHelper.updateControls();
        // The colour-channel options are shown only for the LasTl and WndTl subclasses.
        this.channelHelper.setShown(this instanceof LasTl || this instanceof WndTl);
    }

    @Override
    final void saveSettings() {
        final boolean cutType = this.cutTypeRadio.isSelected();
        PFileManager.setBoolean("scissors_cut_type", cutType);
        PFileManager.setString("scissors_tool_selection", this.subTool.getClass().getSimpleName());
        this.shapeHelper.saveShapeSettings();
        this.channelHelper.saveChannelSetting();
        this.subTool.saveSettings();
    }

    @Override
    final void onDrag(final PaintOpInfo paintOpInfo, final boolean mouseDown) {
        this.subTool.handleInput(paintOpInfo);
    }

    /**
     * Handles one press or drag point according to state. When the helper clamps, (-5, 300) on a
     * 200x200 image becomes (0, 199) first.
     */
    final void applyPaintOp(final PaintOpInfo paintOpInfo) {
        final byte helperState = this.state;
        final BufferedImage image = this.canvas.getWorkingImage();
        final int width = image.getWidth();
        final int height = image.getHeight();
        int x = paintOpInfo.coord.x;
        int y = paintOpInfo.coord.y;
        if (this.shapeHelper.clampsToImage()) {
            if (x < 0) {
                x = 0;
            } else if (x >= width) {
                x = width - 1;
            }
            if (y < 0) {
                y = 0;
            } else if (y >= height) {
                y = height - 1;
            }
        }
        // The branches test the state read at entry, so a change made inside one, such as
        // resetState in state 2, does not send the point to another branch.
        if (helperState == 0) {
            final boolean filled = this.shapeHelper.usesPolygon();
            this.ghostShape = new GhostDashLnShapeGraphOvrl(this.canvas, filled);
            // Polygon-based shapes start with an empty Polygon that the helper extends.
            if (filled) {
                this.ghostShape.setShape(new Polygon());
            }
            this.graphOverlays.add(this.ghostShape);
            this.startY = (this.anchorY = y);
            this.startX = (this.anchorX = x);
            this.setState((byte) 1);
            this.shapeHelper.addPoint(width, height, x, y);
        } else if (helperState == 1) {
            this.shapeHelper.addPoint(width, height, x, y);
        } else if (helperState == 2) {
            // A selection whose overlay has vanished is reset first, and the point is then tested
            // against the reset selection.
            if (this.selection.getOverlay() == null) {
                this.resetState(false, false);
            }
            if (!this.selection.containsPoint(x, y)) {
                this.finishOp(false, false, false, false);
            } else {
                this.createOverlays();
                this.setState((byte) 3);
                // If Ctrl is already down at the press, the press point becomes the axis anchor.
                if (this.canvas.ctrlDown) {
                    this.anchorPoint = new Point(x, y);
                }
            }
        } else if (helperState == 3) {
            if (this.canvas.ctrlDown) {
                if (this.anchorPoint == null) {
                    this.anchorPoint = new Point(x, y);
                } else {
                    final Point2D dp = Geo.constrainToAxis(this.anchorPoint.x, this.anchorPoint.y, x, y);
                    x = (int) Math.round(dp.getX());
                    y = (int) Math.round(dp.getY());
                }
            }
            // Moves by the change since the previous point: lastX 10 and x 13 give dx 3.
            final int dx = x - this.lastX;
            final int dy = y - this.lastY;
            this.selection.moveBy(dx, dy);
        }
        // Recorded in every state so the next point is measured from here.
        this.lastX = x;
        this.lastY = y;
        if (this.state != 3 && this.state != 2) {
            this.canvas.repaint();
        } else {
            this.canvas.repaint();
        }
    }

    @Override
    final void onRelease(final PaintOpInfo paintOpInfo) {
        final byte state = this.state;
        if (state == 1) {
            // The helper decides from the image size and the last point whether the outline is
            // complete; if it is not, the outline is only repainted and the state stays 1.
            if (this.shapeHelper.closeShape(this.canvas.getWorkingImage().getWidth(), this.canvas.getWorkingImage().getHeight(), this.lastX, this.lastY)) {
                this.addGhostAction(this.ghostShape);
            } else {
                this.canvas.repaint();
            }
        } else if (state == 3) {
            this.setState((byte) 2);
        }
    }

    /**
     * Builds the colour and image overlays from the selection overlay only once: in cut mode, for
     * a pending, non-imported, non-floating selection without them. Returns whether they were
     * built, and refreshes the selection overlay's visibility in every case.
     */
    private boolean createOverlays() {
        boolean result = false;
        if (this.graphOverlay == null && this.selection.hasOverlay() && this.cutTypeRadio.isSelected() && this.hasPending && !this.imported && !this.selection.isFloating()) {
            this.graphOverlay = new ImGraphOvrl(this.selection.getOverlay(), this.frame.getSelectionOpacity(), this.frame.backgroundColour.paint, this.canvas);
            HShape shapeOptimizedHitShape = null;
            // Only ScsTl passes a hit shape made from its ghost outline; other tools pass null.
            if (this.ghostShape != null && this instanceof ScsTl) {
                shapeOptimizedHitShape = this.ghostShape.createHitShape(true, true);
            }
            this.colorOverlay = new ClrImGraphOvrl(this.selection.getOverlay(), shapeOptimizedHitShape, this.canvas);
            this.colorOverlay.markFinished();
            this.graphOverlay.markFinished();
            // Inserted at the front of graphOverlays, the colour overlay at index 0 and the image
            // overlay at index 1, ahead of any ghost shape.
            this.graphOverlays.add(0, this.colorOverlay);
            this.graphOverlays.add(1, this.graphOverlay);
            result = true;
        }
        this.refreshOverlayVisibility(true);
        return result;
    }

    /**
     * The selection overlay is shown only for a pending, non-imported, non-floating selection in
     * cut mode while graphOverlay is null, and is hidden otherwise. A repaint happens only if
     * paintNow is set and the visibility actually flipped.
     */
    final void refreshOverlayVisibility(final boolean paintNow) {
        if (this.selection.hasOverlay()) {
            final boolean visible = this.graphOverlay == null && this.hasPending && !this.imported && !this.selection.isFloating() && this.cutTypeRadio.isSelected();
            final boolean wasVisible = !this.selection.getOverlay().isHidden();
            this.selection.getOverlay().setHidden(!visible);
            if (paintNow && wasVisible != visible) {
                this.canvas.repaint();
            }
        }
    }

    /**
     * The sub-tool handles the outline inside the frame's busy action rather than directly in the
     * release handler.
     */
    final void addGhostAction(final GhostDashLnShapeGraphOvrl ghostShape) {
        this.frame.runBusyAction(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                BaseAraSlMvTl.this.subTool.onOverlay(ghostShape);
            }
        }, null);
    }

    @Override
    final void reset(final PaintOpInfo paintOpInfo) {
        this.shapeHelper.dispose();
        this.finishOp(true, true, this.createOverlays(), false);
        this.saveSettings();
        this.cutTypeRadio = null;
        this.copyRadio = null;
        this.deleteButton = null;
        this.subTool = null;
        this.channelHelper = null;
        this.shapeHelper = null;
        super.reset(paintOpInfo);
    }

    @Override
    final void escape() {
        this.finishOp(false, false, false, false);
    }

    /**
     * Acts only with a selection present (state 2); an empty bounds rectangle just resets the
     * display.
     */
    private void deleteSelection() {
        if (this.state == 2) {
            final Rectangle bounds = this.selection.getOverlayBounds();
            if (bounds.width <= 0 || bounds.height <= 0) {
                this.refreshDisplay();
                return;
            }
            // For a pending selection that is not floating, overlays are built so that finishOp
            // paints them into the image; the selection overlay is then removed.
            if (this.hasPending) {
                if (!this.selection.isFloating()) {
                    this.graphOverlay = new ImGraphOvrl(this.selection.getOverlay(), this.frame.getSelectionOpacity(), this.frame.backgroundColour.paint, this.canvas);
                    HShape shapeOptimizedHitShape = null;
                    if (this.ghostShape != null && this instanceof ScsTl) {
                        shapeOptimizedHitShape = this.ghostShape.createHitShape(true, true);
                    }
                    this.colorOverlay = new ClrImGraphOvrl(this.selection.getOverlay(), shapeOptimizedHitShape, this.canvas);
                }
                this.selection.setOverlay(null, false);
            }
            // Passes imported as true, so any overlay that remains goes through commitOrDiscard.
            this.finishOp(false, false, false, true);
        }
    }

    @Override
    final void selectionChanged(final boolean pending) {
        if (pending) {
            this.setState((byte) 2);
        } else {
            this.setState((byte) 0);
        }
        this.updateButtons();
        this.shapeHelper.updateControls();
    }

    @Override
    final void pauseEditing() {
        // With finished set, isEditable returns false, so updateButtons disables the editing
        // controls.
        this.finished = true;
        this.pendingGhostShape = null;
        this.updateButtons();
    }

    @Override
    final Cursor getCursor(final PixelCoord pixelCoord) {
        if (this.state == 3) {
            return HFrm.handCursor;
        }
        if (this.state == 2 && this.selection.containsPoint(pixelCoord.x, pixelCoord.y)) {
            return HFrm.handCursor;
        }
        return HFrm.defaultCursor;
    }

    /**
     * All state changes go through here. Delete is enabled only in states 2 and 3, entering state
     * 2 refreshes the edit controls, and entering state 1 marks the operation pending.
     */
    final void setState(final byte newState) {
        this.state = newState;
        this.deleteButton.setEnabled(newState == 2 || newState == 3);
        if (newState == 2) {
            this.updateButtons();
        }
        this.shapeHelper.updateControls();
        if (newState == 1) {
            this.hasPending = true;
        }
    }

    @Override
    final BufferedImage copyToolImage() {
        return this.selection.copyImage();
    }

    @Override
    final BufferedImage cutToolImage() {
        // The selection is first rendered against the working image. Only a non-null result marks
        // it imported and deletes it; otherwise nothing changes and null is returned.
        if (this.selection.hasOverlay()) {
            final BufferedImage im = this.selection.renderWithImage(this.canvas.getWorkingImage(), false);
            if (im != null) {
                this.imported = true;
                this.deleteSelection();
                return im;
            }
        }
        return null;
    }

    @Override
    final void drop(final BufferedImage image, final Point location, final boolean selectPasteTool) {
        // The dropped image becomes the selection overlay at location and is marked imported, so
        // createOverlays builds no cut overlays for it.
        final ImGraphOvrl pastedImageOvrl = new ImGraphOvrl(image, location.x, location.y, this.frame.getSelectionOpacity(), this.canvas);
        this.selection.setOverlay(pastedImageOvrl);
        this.setState((byte) 2);
        this.imported = true;
        this.canvas.repaint();
        this.canvas.finishImageChange(selectPasteTool, true, false);
        this.selection.markPasted();
    }

    final void selectAll() {
        // An ARGB copy of the whole working image becomes the selection at (0, 0).
        final ImGraphOvrl pastedImageOvrl = new ImGraphOvrl(ImUtils.convertType(this.canvas.getWorkingImage(), BufferedImage.TYPE_INT_ARGB), 0, 0, this.frame.getSelectionOpacity(), this.canvas);
        this.selection.setOverlay(pastedImageOvrl);
        // Set before setState, so the updateButtons call inside setState already sees the pending
        // flag.
        this.hasPending = true;
        this.setState((byte) 2);
        this.canvas.repaint();
    }

    @Override
    final void deletePressed() {
        this.deleteSelection();
    }

    @Override
    final void moveLeft() {
        this.nudge(-1, 0);
    }

    @Override
    final void moveRight() {
        this.nudge(1, 0);
    }

    @Override
    final void moveUp() {
        this.nudge(0, -1);
    }

    @Override
    final void moveDown() {
        this.nudge(0, 1);
    }

    /**
     * In state 2 it passes through state 3 like a one-pixel drag, building the cut overlays first
     * if needed; in state 1 it moves the helper's current point instead.
     */
    private void nudge(final int dx, final int dy) {
        if (this.state == 2) {
            this.createOverlays();
            this.setState((byte) 3);
            this.selection.moveBy(dx, dy);
            this.setState((byte) 2);
            this.canvas.repaint();
        } else if (this.state == 1) {
            this.shapeHelper.movePoint(dx, dy);
            this.canvas.repaint();
        }
    }

    @Override
    final void refloat() {
        // Commits a selection that is no longer pending but was moved or is floating.
        if (this.selection.hasOverlay() && !this.hasPending && (this.selection.isMoved() || this.selection.isFloating())) {
            this.finishOp(true, false, false, false);
        }
    }

    @Override
    HPopupWin createPopupWindow(final PaintOpInfo paintOpInfo) {
        // The cut/copy choice is restored from settings and defaults to cut.
        final boolean cutType = PFileManager.getBoolean("scissors_cut_type", true);
        this.cutTypeRadio = new JRadioButton(Lang.instance.cut, cutType);
        this.copyRadio = new JRadioButton(Lang.instance.copy, !cutType);
        final ItemListener cutOrCopyListener = new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                // Only the newly selected radio button
                // reacts.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    BaseAraSlMvTl.this.refreshOverlayVisibility(true);
                }
            }
        };
        this.cutTypeRadio.addItemListener(cutOrCopyListener);
        this.copyRadio.addItemListener(cutOrCopyListener);
        final Font font = this.copyRadio.getFont().deriveFont(Font.ITALIC);
        this.cutTypeRadio.setFont(font);
        this.cutTypeRadio.setToolTipText(Lang.toHtml(Lang.instance.selectionCutTip));
        this.frame.bindKeyActions(this.cutTypeRadio, null);
        this.copyRadio.setFont(font);
        this.copyRadio.setToolTipText(Lang.toHtml(Lang.instance.selectionCopyTip));
        this.frame.bindKeyActions(this.copyRadio, null);
        final ButtonGroup cutCopyButtonGroup = new ButtonGroup();
        cutCopyButtonGroup.add(this.cutTypeRadio);
        cutCopyButtonGroup.add(this.copyRadio);
        this.deleteButton = UIUtils.createIconButton("delete.gif", Lang.toHtml(Lang.instance.selectionDeleteTip), 8, 6);
        this.deleteButton.setEnabled(false);
        this.frame.bindKeyActions(this.deleteButton.getButton(), null);
        this.deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                BaseAraSlMvTl.this.deleteSelection();
            }
        });
        final JLabel deleteLabel = new JLabel(Lang.instance.delete);
        deleteLabel.setToolTipText(this.deleteButton.getToolTip());
        deleteLabel.setFont(font);
        final JPanel deleteRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 4));
        deleteRow.add(this.deleteButton.getButton());
        deleteRow.add(deleteLabel);
        deleteRow.setToolTipText(this.deleteButton.getToolTip());
        final JPanel topPanel = new JPanel(new GridLayout(3, 1, 10, 0));
        topPanel.add(this.cutTypeRadio);
        topPanel.add(this.copyRadio);
        topPanel.add(deleteRow);
        final JPanel directionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        directionPanel.add(this.subTool.getPanel());
        this.channelHelper = new PxlGrbCChanHelper(this.frame, Lang.instance.selectByColourMethodLabel + ":", Lang.instance.selectByColourMethodTip, "scissors_col_channel");
        this.channelHelper.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                // Changing the colour channel makes the sub-tool recompute its selection.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    BaseAraSlMvTl.this.subTool.refreshSelection();
                }
            }
        });
        final JPanel center = new JPanel(new BorderLayout(0, 2));
        center.add(this.channelHelper.panel, BorderLayout.CENTER);
        center.add(directionPanel, BorderLayout.SOUTH);
        this.shapeHelper = new ScsTlShpHelper(this.frame, this.canvas, this);
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        this.overlay = panel;
        panel.add(topPanel);
        panel.add(UIUtils.createSpacerPanel(20, 1));
        // Only ScsTl and LasTl show the shape helper's controls.
        if (this instanceof ScsTl || this instanceof LasTl) {
            panel.add(this.shapeHelper.getPanel());
            panel.add(UIUtils.createSpacerPanel(20, 1));
        }
        panel.add(center);
        panel.add(this.subTool.getOptionsPanel());
        // Both helpers exist by now, which resetHelpers and setState require.
        this.resetHelpers();
        // An existing selection overlay resumes in state 2; otherwise the tool starts idle.
        if (!this.selection.hasOverlay()) {
            this.refreshDisplay();
        } else {
            this.updateButtons();
            this.shapeHelper.updateControls();
            this.setState((byte) 2);
        }
        // The built panel is exposed through this.overlay, not through the return value.
        return null;
    }

    @Override
    final void constrainChanged(final PaintOpInfo paintOpInfo, final boolean ctrlDown, final PixelCoord pixelCoord) {
        // In state 1, a Ctrl change that the helper reacts to re-runs the point at the current
        // pixel on a copy, leaving the caller's paintOpInfo unchanged.
        if (this.state == 1 && this.shapeHelper.keyStateChanged(ctrlDown)) {
            final PaintOpInfo op2 = paintOpInfo.copy();
            op2.coord = pixelCoord;
            this.applyPaintOp(op2);
        }
        // Pressing Ctrl while moving anchors the axis at the current pixel; releasing Ctrl clears
        // the anchor in any state.
        if (ctrlDown) {
            if (this.state == 3) {
                this.anchorPoint = new Point(pixelCoord.x, pixelCoord.y);
            }
        } else {
            this.anchorPoint = null;
        }
    }

    @Override
    final void repaint() {
        if (!this.shapeHelper.handlesRepaint()) {
            super.repaint();
        }
    }

    @Override
    final boolean isEnterPressed(final PaintOpInfo paintOpInfo) {
        return this.shapeHelper.enterPressed();
    }

    @Override
    final void applyPending(final boolean committed) {
        this.finishOp(committed, false, false, false);
        this.resetState(committed, false);
    }

    final void finishOp(final boolean commit, final boolean resetSel, final boolean resetPendingOverlay, final boolean imported) {
        this.finishOpOn(this.canvas.getWorkingImage(), this.canvas.getCurrentGraphics(), commit, resetSel, resetPendingOverlay, imported);
    }

    private void finishOpOn(final BufferedImage image, final Graphics2D g, final boolean commit, final boolean resetSel, final boolean resetPendingOverlay, final boolean imported) {
        // With nothing in progress, only the reset is needed.
        if (this.state == 0) {
            this.resetState(false, resetSel);
        } else {
            boolean needsRepaint = false;
            boolean fullImageChange = false;
            // When cut overlays exist, both are painted into the image, the colour overlay first,
            // and their bounds are added to the affected area.
            if (this.graphOverlay != null) {
                this.colorOverlay.paintOverlay(image, g);
                this.graphOverlay.paintOverlay(image, g);
                this.canvas.getAffArea().add(this.graphOverlay.getBounds());
                // A full image change is reported when both reset flags are set, when the
                // selection has no overlay left, or when it floats.
                if (this.graphOverlay != null && (resetPendingOverlay && resetSel || !this.selection.hasOverlay() || this.selection.isFloating())) {
                    fullImageChange = true;
                }
                needsRepaint = true;
            }
            if (!this.hasPending && this.selection.getOverlay() != null && this.selection.isFloating()) {
                fullImageChange = true;
            }
            if (resetSel && this.selection.getOverlay() != null && (!this.selection.isMoved() || this.selection.isFloating())) {
                fullImageChange = true;
            }
            // Without a commit, an imported selection goes through commitOrDiscard and any other
            // selection is reset, and no full image change is reported; with no overlay, the
            // outline is discarded.
            if (!commit) {
                if (this.selection.hasOverlay()) {
                    if (imported) {
                        this.selection.commitOrDiscard();
                    } else {
                        this.selection.reset();
                    }
                    fullImageChange = false;
                } else {
                    this.graphOverlays.remove(this.ghostShape);
                    this.ghostShape = null;
                    this.selection.reset();
                }
                needsRepaint = true;
            }
            if (needsRepaint) {
                this.canvas.repaint();
            }
            if (fullImageChange) {
                this.canvas.finishImageChange(false, true, true);
            }
            // Every path ends here, clearing the overlays, flags and coordinates.
            this.resetState(commit, resetSel);
        }
    }

    @Override
    final void refreshDisplay() {
        this.resetState(false, false);
    }

    /**
     * Returns to state 0, or to state 2 when a selection overlay survives and resetSelection is
     * false. Uncommitted selections are reset first, so committed decides whether a selection can
     * survive at all.
     */
    private void resetState(final boolean committed, final boolean resetSelection) {
        // Drops every graph overlay, the ghost shape and the cut overlays included.
        this.graphOverlays.clear();
        if (!committed) {
            this.selection.reset();
        }
        if (!this.selection.hasOverlay()) {
            this.setState((byte) 0);
        } else if (resetSelection) {
            this.setState((byte) 0);
        } else {
            this.setState((byte) 2);
        }
        this.graphOverlays.remove(this.ghostShape);
        this.ghostShape = null;
        this.shapeHelper.clear();
        this.updateButtons();
        this.pendingGhostShape = null;
        this.graphOverlay = null;
        this.colorOverlay = null;
        this.imported = false;
        this.hasPending = false;
        this.finished = false;
        this.anchorPoint = null;
        this.startX = (this.startY = 0);
        this.anchorY = 0;
        this.anchorX = 0;
        this.lastY = 0;
        this.lastX = 0;
        this.canvas.getAffArea().reset();
    }

    /**
     * True when there is no selection overlay. With one, true only if it is pending, not imported,
     * not floating and editing is not paused, so a dropped image is never editable.
     */
    final boolean isEditable() {
        return this.selection.getOverlay() == null || this.hasPending && !this.imported && !this.selection.isFloating() && !this.finished;
    }

    /**
     * The tolerance control, the cut/copy radios and the channel options follow isEditable
     * together.
     */
    private void updateButtons() {
        final boolean editable = this.isEditable();
        this.subTool.setToleranceEnabled(editable);
        this.cutTypeRadio.setEnabled(editable);
        this.copyRadio.setEnabled(editable);
        this.channelHelper.setEnabled(editable);
    }
}
