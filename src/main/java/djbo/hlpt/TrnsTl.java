/*
 * Transforms the whole canvas or the current selection by resizing, flipping, rotating, skewing or
 * perspective warping, driven by a five-tab options pane whose selected index decides which canvas
 * frame and drag behaviour is live. createPopupWindow builds the pane, fields and spinners that
 * the other methods dereference, and reset(PaintOpInfo) drops them again. On the Size and
 * Perspective tabs a dashed overlay, its corner markers and the fields or spinners update one
 * another. Apply buttons reach actionPerformed, whose schedule methods check input, ask the canvas
 * how to crop or scale a large result, and queue the work with runBusyAction.
 */
package djbo.hlpt;

import com.jhlabs.image.PerspectiveFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/**
 * Acts as the ActionListener for the flip, skew, resize and perspective buttons and for the rotate
 * control; actionPerformed tells them apart by comparing the event source with each control.
 */
final class TrnsTl extends Tl implements ActionListener
{
    /**
     * Read on every drag, cursor query, Enter press and overlay refresh to pick the behaviour, so
     * those index checks must change with any reordering of the tabs.
     */
    private JTabbedPane tabs;

    // Flip panel
    private HIconSingleClickBtn flipHorizBtn, flipVertBtn;

    // Resize panel
    private JTextField widthField;
    /**
     * Width and height fields hold the pending size as text; syncSizeFromFields parses them into
     * imgWidth and imgHeight, and the resize button parses them again on apply.
     */
    private JTextField heightField;
    /**
     * When selected, typed and dragged sizes keep their proportions, and its state is saved by
     * reset() under transform_resize_lock_aspect.
     */
    private JToggleButton lockAspectBox;
    private HIconSingleClickBtn resizeBtn;
    /**
     * Pending size shown in the fields, not necessarily the operable's size: syncFromImage loads
     * the real size, while typing and dragging overwrite it.
     */
    private int imgWidth, imgHeight;
    /**
     * Width divided by height, recomputed when the image is synced or the lock is toggled; e.g.
     * 300×150 gives 2.0, so a typed width of 400 yields a height of 200.
     */
    private float aspectRatio = 1.0f;
    /**
     * Dashed frame with id "0" whose four markers are the Size handles; it stays null until
     * showResizeOverlay builds it while the Size tab is selected.
     */
    private GhostDashLnShapeGraphOvrl resizeOverlay;
    /**
     * Copy of the operable's working image written by the first resize; later resizes read it back
     * as their source until clearResizeState deletes it.
     */
    private File tempResizeFile;
    /**
     * resizing is true only while resizeImage runs, so clearResizeState leaves the cache alone
     * meanwhile; widthEdited records which field Enter was last pressed in, choosing which
     * dimension drives a locked resize.
     */
    private boolean resizing, widthEdited;

    // Rotate panel
    private RotCtrlPl rotateCtrl;
    /**
     * Unrotated source cached by the first rotation whose angle is not a multiple of 90, read back
     * by later rotations.
     */
    private File tempRotateFile;
    /**
     * Angle already applied to the cached rotation source; when the cache exists each new request
     * is added to it, so the result is one rotation of the cached pixels by the total.
     */
    private double rotateAngle;
    /**
     * Set only during rotateImage, so clearRotateState keeps the cache and the angle while it
     * runs.
     */
    private boolean rotating;

    // Skew panel
    private JTextField hSkewField, vSkewField;
    private HIconSingleClickBtn skewBtn;

    // Perspective panel
    private HIconSingleClickBtn perspBtn;
    /**
     * Corner spinners for top-left, top-right, bottom-right and bottom-left; their values are
     * canvas coordinates plus one, converted back by spinnerInt.
     */
    private JSpinner cornerTlX, cornerTlY, cornerTrX, cornerTrY, cornerBrX, cornerBrY, cornerBlX, cornerBlY;
    private GhostDashLnShapeGraphOvrl perspOverlay;
    /**
     * Index of the marker picked up in onDrag, shared by the Size and Perspective frames and null
     * while no handle is held; onRelease and the clear methods reset it.
     */
    private Integer dragHandle;
    /**
     * Set while code writes the spinners, so their change listener ignores those programmatic
     * updates instead of re-checking and redrawing.
     */
    private boolean updatingSpinners;
    /**
     * Source image cached by the first perspective apply and read back by later ones until
     * clearPerspState deletes it.
     */
    private File tempPerspFile;
    /**
     * perspecting guards the cache during perspectiveImage; perspPending is set when a corner is
     * picked up or edited, and schedulePerspective does nothing while it is false.
     */
    private boolean perspecting, perspPending;

    /**
     * Point a Ctrl-constrained marker drag is locked to move in line with; null when no constraint
     * is active.
     */
    private Point dragAnchor = null;
    /**
     * Last pointer position of a selection move, so each drag event shifts the selection only by
     * the change since the previous event.
     */
    private Point dragStart = null;

    // -----------------------------------------------------------------------

    TrnsTl(HFrm frame, ImCanv canvas)
    {
        super(frame, canvas);
    }

    // -----------------------------------------------------------------------

    private JSpinner createCoordSpinner(final char                axis,
                                        final String              cornerName,
                                        final ChangeListener      listener)
    {
        // Each spinner takes whole numbers from -99999 to 99999 in steps of 1, so corners may lie
        // well outside the image on any side.
        JSpinner retVal = new JSpinner(new SpinnerNumberModel(0, -99999, 99999, 1));
        UIUtils.setSpinnerColumns(retVal, 4);
        frame.addKeyBindingListener("EditableJComboBoxOrTextField",
                                    UIUtils.getSpinnerTextField(retVal));
        retVal.setToolTipText(Lang.format(Lang.instance.perspectiveCornerPointTip,
                                          axis, cornerName));
        retVal.addChangeListener(listener);
        return retVal;
    }

    // -----------------------------------------------------------------------

    @Override
    final String getIconName()
    {
        return "transform.png";
    }

    // -----------------------------------------------------------------------

    @Override
    final String getToolName()
    {
        return Lang.instance.toolTransform;
    }

    // -----------------------------------------------------------------------

    @Override
    final void writeHelp(StyledDocument helpDoc)
    {
        // Each row is one run: a plain string, a string with a style name, or an icon, so the help
        // text can show the same icons the buttons use.
        DocumentUtils.appendRuns(helpDoc,
        new Object[][]
        {
            {"    "},
            {getIcon()},
            {"  "},
            {"Transform Tool:", "bold_und"},
            {
                "   Transforms the main image or selected area with resize, flip, rotate, skew, perspective."
            },
            {"\n\n              To change the "},
            {"Size", "regular_und"},
            {
                " of the image or selected area, drag the highlighted corner points and then"
            },
            {"\n              click the [ "},
            {UIUtils.loadIcon("enter.gif")},
            {
                " ] button. You can also type the new width and height directly into the text boxes."
            },
            {"\n              If the [ "},
            {UIUtils.loadIcon("locked_padlock.gif")},
            {
                " ] button is on, then the relative width and height of the image is kept the same."
            },
            {"\n\n              Use the [ "},
            {UIUtils.loadIcon("flip_horiz.png")},
            {" ] and [ "},
            {UIUtils.loadIcon("flip_vert.png")},
            {" ] buttons to "},
            {"Flip", "regular_und"},
            {
                " the image or selected area horizontally or vertically."
            },
            {"\n\n              To "},
            {"Rotate", "regular_und"},
            {
                " the image or selected area, enter a rotation in degrees or choose -90, 180, 90 and click the [ "
            },
            {UIUtils.loadIcon("rotate.png")},
            {" ]"},
            {"\n              button."},
            {"\n\n              To "},
            {"Skew", "regular_und"},
            {
                " the image or selected area, enter a horzontal and/or vertical skew from -89 to 89 and click the [ "
            },
            {UIUtils.loadIcon("enter.gif")},
            {" ]"},
            {"\n              button."},
            {"\n\n              To adjust the "},
            {"Perspective", "regular_und"},
            {
                " view of the image or selected area, drag the highlighted corner points and then"
            },
            {"\n              click the [ "},
            {UIUtils.loadIcon("enter.gif")},
            {
                " ] button.  Hold down the [ Ctrl ] key to restrict movement to just up, down, left and right."
            },
            {
                "\n\n              If an area of the image is selected (the  "
            },
            {frame.finishSelectionButton.getSelectedIcon()},
            {"  button is on), then only that area will be changed."}
        });
    }

    // -----------------------------------------------------------------------

    @Override
    final void reset()
    {
        // Persists the lock state, rotate settings, tab index and skew texts; reset(PaintOpInfo)
        // calls this before nulling the controls it reads.
        PFileManager.setBoolean("transform_resize_lock_aspect",
                                lockAspectBox.isSelected());
        rotateCtrl.saveSettings("transform_rotation_option",
                                      "transform_rotation_custom_value");
        // The busy flags are cleared first because each clear method does nothing while its flag
        // is set; with them false, clearOverlays(-1) deletes every cached temp file.
        resizing = rotating = perspecting = false;
        clearOverlays(-1);
        // overlay holds the tabs pane assigned near the end of createPopupWindow.
        PFileManager.setInt("transform_tab_idx",
                                ((JTabbedPane)overlay).getSelectedIndex());
        PFileManager.setString("transform_hskew", hSkewField.getText());
        PFileManager.setString("transform_vskew", vSkewField.getText());
    }

    // -----------------------------------------------------------------------

    @Override
    final HPopupWin
        createPopupWindow(final PaintOpInfo info)
    {
        // Tab order is fixed: 0 Size, 1 Flip, 2 Rotate, 3 Skew, 4 Perspective. These indices are
        // hardcoded in onDrag, isEnterPressed, clearOverlays, the show methods and the overlay
        // ids "0" and "4".
        tabs = new JTabbedPane(JTabbedPane.TOP);
        frame.addKeyBindingListener("TabPaneTab", tabs);

        // Flip buttons
        flipHorizBtn = UIUtils.createIconButton(UIUtils.loadIcon("flip_horiz.png"),
                                                Lang.instance.flipHorizontally,
                                                13, 13);
        flipHorizBtn.setApplyStyle();
        flipHorizBtn.addActionListener(this);
        
        frame.bindKeyActions(flipHorizBtn.getButton(), null);
        flipVertBtn = UIUtils.createIconButton("flip_vert.png",
                                            Lang.instance.flipVertically, 13, 13);
        flipVertBtn.setApplyStyle();
        flipVertBtn.addActionListener(this);
        frame.bindKeyActions(flipVertBtn.getButton(), null);

        // Size buttons
        lockAspectBox = UIUtils.createLockToggle();
        frame.bindKeyActions(lockAspectBox, null);
        lockAspectBox.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent evt)
            {
                // Toggling the lock captures the ratio of the size currently in the fields, not
                // the operable's; e.g. fields showing 300 and 150 give 2.0.
                aspectRatio = imgWidth / (float)imgHeight;
            }
        });

        // Rotate control
        rotateCtrl =
            new RotCtrlPl(PFileManager.getInt("transform_rotation_option", 0),
                                                        PFileManager.getString("transform_rotation_custom_value", ""),
                                                        null, false, false, frame);
        // The rotate control fires this tool's actionPerformed, which recognises it as the source
        // and reads the requested angle from it.
        rotateCtrl.setListener(this);

        // Skew, resize and perspective each get an Enter-style apply button; isEnterPressed clicks
        // the one matching the selected tab.
        skewBtn = UIUtils.createEnterButton(Lang.instance.applySkew);
        skewBtn.addActionListener(this);
        frame.bindKeyActions(skewBtn.getButton(), null);

        resizeBtn = UIUtils.createEnterButton(Lang.instance.applySizeChange);
        resizeBtn.addActionListener(this);
        frame.bindKeyActions(resizeBtn.getButton(), null);

        perspBtn = UIUtils.createEnterButton(Lang.instance.applyPerspective);
        perspBtn.addActionListener(this);
        frame.bindKeyActions(perspBtn.getButton(), null);

        // Build panels

        FlowLayout smallFlow = new FlowLayout(FlowLayout.LEFT, 5, 3);
        // smallFlow (gaps 5 by 3) and tightFlow (no gaps) are each shared by several of the panels
        // below.
        FlowLayout tightFlow = new FlowLayout(FlowLayout.LEFT, 0, 0);

        // Size panel

        final FocusListener focusListener = new FocusListener()
        {
            // Only losing focus matters: leaving a size field commits its text through
            // syncSizeFromFields.
            public final void focusGained(FocusEvent ev)
            {}

            public final void focusLost(FocusEvent ev)
            {
                syncSizeFromFields();
            }
        };

        final KeyAdapter keyListener = new KeyAdapter()
        {
            @Override
            public final void keyReleased(KeyEvent ev)
            {
                // Only the width and height fields get this listener, so the source is always one
                // of them.
                JTextField textField = (JTextField)ev.getSource();

                // An empty field is skipped because parsing fails there and syncSizeFromFields
                // would write the old size straight back, undoing the deletion while the user is
                // still typing.
                if(textField.getText().length() > 0)
                    syncSizeFromFields();
            }

            @Override
            public final void keyTyped(KeyEvent ev)
            {
                if(ev.getKeyChar() == '\n')
                {
                    // Enter records which field was being edited before clicking the resize
                    // button, so a locked resize derives the other dimension from this one.
                    widthEdited = (ev.getSource() == widthField);
                    resizeBtn.click();
                }
            }
        };

        // Width
        widthField = UIUtils.createNumericField("",
                                           5, true,
                                           new Double(0), new Double(999999), null);
        // The field was created for values from 0 to 999999, the same ceiling syncSizeFromFields
        // clamps to.
        widthField.setToolTipText(Lang.instance.newWidthTip);
        frame.addKeyBindingListener("EditableJComboBoxOrTextField",
                                    widthField);
        widthField.addKeyListener(keyListener);
        widthField.addFocusListener(focusListener);

        final JPanel widthRow = new JPanel(smallFlow);
        widthRow.add(new JLabel(UIUtils.loadIcon("resize_horiz.png")));
        widthRow.add(widthField);

        // Height
        heightField = UIUtils.createNumericField("",
                                         5, true,
                                         new Double(0), new Double(999999), null);
        heightField.setToolTipText(Lang.instance.newHeightTip);
        frame.addKeyBindingListener("EditableJComboBoxOrTextField",
                                    heightField);
        heightField.addKeyListener(keyListener);
        heightField.addFocusListener(focusListener);

        final JPanel heightRow = new JPanel(smallFlow);
        heightRow.add(new JLabel(UIUtils.loadIcon("resize_vert.png")));
        heightRow.add(heightField);

        // Lock aspect row
        final boolean lock =
            PFileManager.getBoolean("transform_resize_lock_aspect", true);
        // The lock is on when no preference has been stored yet.
        lockAspectBox.setSelected(lock);

        final JPanel lockRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        lockRow.add(lockAspectBox);

        final JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        btnRow.add(resizeBtn.getButton());

        final JPanel resizePanel = new JPanel(new BorderLayout());
        resizePanel.add(lockRow, BorderLayout.NORTH);
        resizePanel.add(btnRow, BorderLayout.SOUTH);

        // Build layout

        final JPanel sizeSubPanel = new JPanel(new GridLayout(2, 1));
        sizeSubPanel.add(widthRow);
        sizeSubPanel.add(heightRow);

        final JPanel sizePanel = new JPanel(tightFlow);
        sizePanel.add(new JLabel("  " +
                                                 Lang.instance.transformSizeLabel + ": "));
        sizePanel.add(sizeSubPanel);
        sizePanel.add(resizePanel);

        tabs.addTab(" " + Lang.instance.transformSizeLabel + " ",
                    UIUtils.loadIcon("size.png"),
                    sizePanel);
        tabs.setToolTipTextAt(0, Lang.instance.transformSizeTip);

        // Flip panel

        // Build layout
        final JPanel flipPanel = new JPanel(smallFlow);
        flipPanel.add(new JLabel(" " + Lang.instance.transformFlipLabel +
                                                 ": "));
        flipPanel.add(flipHorizBtn.getButton());
        flipPanel.add(flipVertBtn.getButton());

        tabs.addTab(" " + Lang.instance.transformFlipLabel + " ",
                    UIUtils.loadIcon("flip_horiz.png"),
                    flipPanel);
        tabs.setToolTipTextAt(1, Lang.instance.transformFlipTip);

        // Rotate panel

        // Build layout
        tabs.addTab(" " + Lang.instance.transformRotateLabel + " ",
                    rotateCtrl.getIconButton().getButton().getIcon(),
                    rotateCtrl);
        // The Rotate tab content is the rotate control itself, with its button's icon as the tab
        // icon.
        tabs.setToolTipTextAt(2, Lang.instance.transformRotateTip);

        // Skew panel

        final KeyAdapter skewKeyListener = new KeyAdapter()
        {
            // Enter in either skew field applies the skew by clicking the button, the same route
            // as a mouse click.
            @Override
            public final void keyTyped(KeyEvent ev)
            {
                if(ev.getKeyChar() == '\n')
                    skewBtn.click();
            }
        };

        // Horizontal skew field
        hSkewField =
            UIUtils.createNumericField("", 4, true,
                                  new Double(-89), new Double(89), null);
        // Skew texts come from preferences written by reset(), empty when none are stored;
        // actionPerformed reads an empty field as 0.
        hSkewField.setText(PFileManager.getString("transform_hskew", ""));
        hSkewField.setToolTipText(Lang.format(Lang.instance.transformSkewHorizTip,
                                              -89, 89));
        hSkewField.addKeyListener(skewKeyListener);
        frame.addKeyBindingListener("EditableJComboBoxOrTextField",
                                    hSkewField);

        // Horizontal skew row
        final JPanel hSkewRow = new JPanel(smallFlow);
        ImageIcon icon = UIUtils.loadIcon("skew_horiz.png");
        hSkewRow.add(new JLabel(icon));
        hSkewRow.add(hSkewField);

        // Vertical skew field
        vSkewField =
            UIUtils.createNumericField("", 4, true,
                                  new Double(-89), new Double(89), null);
        vSkewField.setText(PFileManager.getString("transform_vskew", ""));
        vSkewField.setToolTipText(Lang.format(Lang.instance.transformSkewVertTip,
                                              -89, 89));
        vSkewField.addKeyListener(skewKeyListener);
        frame.addKeyBindingListener("EditableJComboBoxOrTextField",
                                    vSkewField);

        // Vertical skew row
        final JPanel vSkewRow = new JPanel(smallFlow);
        vSkewRow.add(new JLabel(UIUtils.loadIcon("skew_vert.png")));
        vSkewRow.add(vSkewField);

        // Skew sub-panel
        final JPanel skewSubPanel = new JPanel(new GridLayout(2, 1));
        skewSubPanel.add(hSkewRow);
        skewSubPanel.add(vSkewRow);

        // Build layout
        final JPanel skewPanel = new JPanel(tightFlow);
        skewPanel.add(new JLabel("  " +
                                                 Lang.instance.transformSkewLabel + ": "));
        skewPanel.add(skewSubPanel);
        skewPanel.add(skewBtn.getButton());

        // icon still holds the horizontal skew image loaded for the first row; it is reused as the
        // tab icon before being reassigned for the Perspective tab.
        tabs.addTab(" " + Lang.instance.transformSkewLabel + " ",
                    icon,
                    skewPanel);
        tabs.setToolTipTextAt(3, Lang.instance.transformSkewTip);

        // Perspective panel

        // Perspective spinners
        final ChangeListener spinnerListener = new ChangeListener()
        {
            public final void stateChanged(ChangeEvent ev)
            {
                // updatingSpinners is set while setPerspSpinners or showPerspOverlay write values,
                // so only user edits reach the checks below.
                if(!updatingSpinners)
                {
                    final Point2D[] corners = getPerspCorners();
                    // An edit that keeps the quadrilateral convex redraws the frame from the
                    // spinners and arms perspPending, so the next apply takes effect.
                    if(isConvexQuad(corners))
                    {
                        showPerspOverlay(true);
                        perspPending = true;
                    }else
                        // Reset the spinners from the overlay's corner points
                        setPerspSpinners(null);
                }
            }
        };

        // Eight spinners, an x and a y for each corner, share one listener, so editing any of them
        // re-checks all four corners together.
        cornerTlX = createCoordSpinner('x',
                                       Lang.instance.perspectivePointTopLeft,
                                       spinnerListener);
        cornerTlY = createCoordSpinner('y',
                                       Lang.instance.perspectivePointTopLeft,
                                       spinnerListener);
        cornerTrX = createCoordSpinner('x',
                                       Lang.instance.perspectivePointTopRight,
                                       spinnerListener);
        cornerTrY = createCoordSpinner('y',
                                       Lang.instance.perspectivePointTopRight,
                                       spinnerListener);
        cornerBrX = createCoordSpinner('x',
                                       Lang.instance.perspectivePointBottomRight,
                                       spinnerListener);
        cornerBrY = createCoordSpinner('y',
                                       Lang.instance.perspectivePointBottomRight,
                                       spinnerListener);
        cornerBlX = createCoordSpinner('x',
                                       Lang.instance.perspectivePointBottomLeft,
                                       spinnerListener);
        cornerBlY = createCoordSpinner('y',
                                       Lang.instance.perspectivePointBottomLeft,
                                       spinnerListener);

        // Corner point icons
        BufferedImage cornerTl =
            UIUtils.loadImage("persppnt.gif"),
            cornerTr = ImUtils.flip(cornerTl, true, false),
            cornerBr = ImUtils.flip(cornerTr, false, true),
            cornerBl = ImUtils.flip(cornerBr, true, false);

        // One top-left marker image yields the other three by flips: a horizontal flip gives
        // top-right, a vertical flip of that gives bottom-right, and a horizontal flip of that
        // gives bottom-left.
        final ImageIcon cornerTlIcon = new ImageIcon(cornerTl),
                        cornerTrIcon = new ImageIcon(cornerTr),
                        cornerBrIcon = new ImageIcon(cornerBr),
                        cornerBlIcon = new ImageIcon(cornerBl);

        // Build layout
        final JPanel tlPanel = new JPanel(tightFlow);
        tlPanel.add(new JLabel(cornerTlIcon));
        tlPanel.add(new JLabel("  X"));
        tlPanel.add(cornerTlX);

        final JPanel tlyPanel = new JPanel(tightFlow);
        tlyPanel.add(new JLabel(" Y"));
        tlyPanel.add(cornerTlY);

        final JPanel trPanel = new JPanel(tightFlow);
        trPanel.add(new JLabel(cornerTrIcon));
        trPanel.add(new JLabel("  X"));
        trPanel.add(cornerTrX);

        final JPanel tryPanel = new JPanel(tightFlow);
        tryPanel.add(new JLabel(" Y"));
        tryPanel.add(cornerTrY);

        final JPanel brPanel = new JPanel(tightFlow);
        brPanel.add(new JLabel(cornerBrIcon));
        brPanel.add(new JLabel("  X"));
        brPanel.add(cornerBrX);

        final JPanel bryPanel = new JPanel(tightFlow);
        bryPanel.add(new JLabel(" Y"));
        bryPanel.add(cornerBrY);

        final JPanel blPanel = new JPanel(tightFlow);
        blPanel.add(new JLabel(cornerBlIcon));
        blPanel.add(new JLabel("  X"));
        blPanel.add(cornerBlX);

        final JPanel blyPanel = new JPanel(tightFlow);
        blyPanel.add(new JLabel(" Y"));
        blyPanel.add(cornerBlY);

        // The left column pairs TL with cornerBl (the bottom-left point), and the right column
        // pairs TR with cornerBr (the bottom-right point). Each spinner pair therefore sits on its
        // corner's side.
        final JPanel leftSubPanel = new JPanel(new GridLayout(2, 2, 2, 8));
        leftSubPanel.add(tlPanel);
        leftSubPanel.add(tlyPanel);
        leftSubPanel.add(blPanel);
        leftSubPanel.add(blyPanel);

        final JPanel rightSubPanel = new JPanel(new GridLayout(2, 2, 2, 8));
        rightSubPanel.add(trPanel);
        rightSubPanel.add(tryPanel);
        rightSubPanel.add(brPanel);
        rightSubPanel.add(bryPanel);

        final JPanel spinnerPanel = new JPanel(new GridLayout(1, 2, 0, 0));
        spinnerPanel.add(leftSubPanel);
        spinnerPanel.add(rightSubPanel);

        // Build layout
        final JPanel perspPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        perspPanel.add(new JLabel("  " +
                                                  Lang.instance.transformPerspectiveLabel + ":   "));
        perspPanel.add(spinnerPanel);
        perspPanel.add(perspBtn.getButton());

        icon = UIUtils.loadIcon("persp.png");

        tabs.addTab(" " + Lang.instance.transformPerspectiveLabel + " ",
                    icon,
                    perspPanel);
        tabs.setToolTipTextAt(4, Lang.instance.transformPerspectiveTip);

        // Restore the last tab and listen for tab changes
        final int tabIdx = PFileManager.getIntInRange("transform_tab_idx", 0, 0, tabs.getTabCount() - 1);
        tabs.setSelectedIndex(tabIdx);
        // Switching tabs resyncs the size when no Size frame exists yet and rebuilds the overlay
        // list, so only the new tab's frame is drawn.
        tabs.addChangeListener(new ChangeListener()
        {
            public final void stateChanged(ChangeEvent ev)
            {
                // With a frame already present its shape and the fields are kept as they are, so
                // an unapplied drag survives a tab switch.
                if(resizeOverlay == null)
                    syncFromImage();
                refreshOverlays(true);
            }
        });

        // Use the tabs as the options component
        overlay = tabs;

        // Initial sync and overlay build for whichever tab was restored; both need the fields and
        // spinners created above.
        syncFromImage();
        refreshOverlays(true);
        // No popup window is built; the tabs reach the rest of the tool through the overlay field
        // instead.
        return null;
    }

    // -----------------------------------------------------------------------

    @Override
    final void reset(final PaintOpInfo info)
    {
        // A floating selection is applied before teardown, as onClick also does.
        PntOperable imgSrc = info.getOperable();
        if(imgSrc == selection && selection.isFloating())
            imgSrc.applyChanges(false, true, false);

        clearOverlays(-1);
        canvas.repaint();
        // reset() must run here, before the nulling below, because it reads the lock, the rotate
        // control, the tabs and the skew fields.
        reset();
        // Every other method dereferences these fields, so createPopupWindow has to run again
        // before the tool is used after this.
        tabs = null;
        widthField = heightField = null;
        hSkewField = vSkewField = null;
        resizeOverlay = null;
        tempResizeFile = tempRotateFile = null;
        cornerTlX = cornerTlY =
            cornerTrX = cornerTrY =
            cornerBrX = cornerBrY =
            cornerBlX = cornerBlY = null;
        perspOverlay = null;
        dragHandle = null;
        tempPerspFile = null;
        dragAnchor = null;
        flipHorizBtn = flipVertBtn = null;
        lockAspectBox = null;
        rotateCtrl = null;
        skewBtn = resizeBtn = perspBtn = null;
        dragStart = null;
        super.reset(info);
    }

    // -----------------------------------------------------------------------

    @Override
    final void onActivate(PaintOpInfo info)
    {
        // While a perspective or resize operation runs, activation leaves the frames and caches
        // alone; otherwise everything is cleared and rebuilt from the current image.
        if(!perspecting && !resizing)
        {
            clearOverlays(-1);
            canvas.repaint();
            syncFromImage();
            refreshOverlays(true);
        }
    }

    // -----------------------------------------------------------------------

    @Override
    final void onViewChanged()
    {
        // The Size and Perspective frames are built again, as a drag on their tabs needs them.
        clearOverlays(-1);
        // syncFromImage reloads sizes only on the Size tab; refreshOverlays then recreates the
        // live tab's frame at the operable's current offset.
        syncFromImage();
        refreshOverlays(true);
    }

    // -----------------------------------------------------------------------

    @Override
    final void onSelectionCleared()
    {
        // The Size and Perspective frames are built again, as a drag on their tabs needs them.
        clearOverlays(-1);
        syncFromImage();
        refreshOverlays(true);
    }

    // -----------------------------------------------------------------------

    @Override
    final void onImageChanged(boolean external)
    {
        // A changed image invalidates every frame and cache, though clearOverlays(-1) only deletes
        // caches whose busy flag is off.
        clearOverlays(-1);
        canvas.repaint();
        syncFromImage();
        refreshOverlays(true);
    }

    // -----------------------------------------------------------------------

    @Override
    final void setActive(boolean active)
    {
        // Frames and idle caches are dropped both when the tool becomes active and when it stops
        // being active.
        clearOverlays(-1);
        super.setActive(active);
    }

    // -----------------------------------------------------------------------

    @Override
    final void refreshDisplay()
    {
        // A drag in progress loses its axis anchor and selection start point, so the next drag
        // event begins a fresh move.
        dragAnchor = dragStart = null;
        super.refreshDisplay();
    }

    // -----------------------------------------------------------------------

    private void clearOverlays(final int skip)
    {
        // skip names the state to keep: 0 keeps resize, 2 keeps rotate, 4 keeps perspective; -1 or
        // any other value clears all three, which is how the flip (1) and skew (3) paths call it.
        if(skip != 0)
            clearResizeState();
        if(skip != 2)
            clearRotateState();
        if(skip != 4)
            clearPerspState();
    }

    // -----------------------------------------------------------------------

    private void clearResizeState()
    {
        // Does nothing while resizeImage runs, so a resize cannot lose the cache it is reading;
        // when idle it deletes the file and removes the frame with id "0" and any held handle.
        if(!resizing)
        {
            if(tempResizeFile != null)
            {
                tempResizeFile.delete();
                tempResizeFile = null;
            }
            AbstractGraphOvrl.removeById(graphOverlays, "0");
            resizeOverlay = null;
            dragHandle = null;
            resizing = false;
        }
    }

    // -----------------------------------------------------------------------

    private void clearRotateState()
    {
        // Dropping the cache also zeroes the accumulated angle, so the next rotation is taken
        // relative to the working image again.
        if(!rotating)
        {
            if(tempRotateFile != null)
            {
                tempRotateFile.delete();
                tempRotateFile = null;
            }
            rotateAngle = 0.0;
        }
    }

    // -----------------------------------------------------------------------

    private void clearPerspState()
    {
        // Mirrors clearResizeState for the frame with id "4", and additionally clears the spinner
        // guard and the pending-apply flag.
        if(!perspecting)
        {
            if(tempPerspFile != null)
            {
                tempPerspFile.delete();
                tempPerspFile = null;
            }
            AbstractGraphOvrl.removeById(graphOverlays, "4");
            perspOverlay = null;
            dragHandle = null;
            perspecting = false;
            updatingSpinners = perspPending = false;
        }
    }

    // -----------------------------------------------------------------------

    @Override
    final void onDrag(final PaintOpInfo               info,
                          final boolean                   mouseDown)
    {
        // Runs for each drag event. On the Size and Perspective tabs it first tries to pick up or
        // move a corner marker; only when no marker is involved does a drag starting inside the
        // selection move the selection.
        final PntOperable imgSrc = info.getOperable();
        // x and y are integer pixel coordinates that the Ctrl constraint may replace; mouseX and
        // mouseY are the exact coordinates used for marker hit tests.
        int x = info.coord.x, y = info.coord.y;
        boolean pointDragging = false;
        double mouseX = info.coord.exactX, mouseY = info.coord.exactY;
        // The handle is read once into a local, so a pickup in this event is not also treated as a
        // move in the same event.
        final Integer _dragHandle = dragHandle;
        int selectedIdx = tabs.getSelectedIndex();

        if(selectedIdx == 0) // Size
        {
            // Markers come in the order 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left,
            // which the side tests below rely on.
            final List cornerBoxes = resizeOverlay.getPointMarkers();
            if(_dragHandle != null)
            {
                int handleIdx = _dragHandle;

                // Restrict movement to up, down, left and right
                if(canvas.ctrlDown && !lockAspectBox.isSelected())
                {
                    // The axis lock applies only with the aspect lock off, since a locked ratio
                    // already ties both dimensions together; an event with no anchor yet just
                    // records one.
                    if(dragAnchor == null)
                        dragAnchor = new Point(x, y);
                    else
                    {
                        // The constrained point is rounded back to whole pixels and replaces the
                        // pointer position for the rest of this event.
                        Point2D pt =
                            Geo.constrainToAxis(dragAnchor.x,
                                dragAnchor.y, x, y);
                        x = (int)Math.round(pt.getX());
                        y = (int)Math.round(pt.getY());
                    }
                }
                // The opposite corner is two places on in the ring: handle 0 pairs with 2, 1 with
                // 3, and 3 wraps round to 1.
                Point2D newCornerPos = new Point2D.Double(x, y),
                               oppositeCornerPos =
                               ((GhostPointMarkerGraphOvrl)cornerBoxes.get((handleIdx + 2) % 4)).getCenter();
                // Exactly one of minX and maxX, and one of minY and maxY, gets set below; it is
                // the opposite corner's coordinate and stays fixed while the dragged side moves.
                Double minX = null, maxX = null, minY = null, maxY = null;
                // Handles 0 and 3 are on the left, so their x may not pass the opposite corner's
                // x; e.g. dragging the top-left to x 250 against a right edge at 200 clamps it to
                // 200.
                if(handleIdx == 0 || handleIdx == 3)
                {
                    if(newCornerPos.getX() > oppositeCornerPos.getX())
                        newCornerPos =
                            new Point2D.Double(oppositeCornerPos.getX(),
                                               newCornerPos.getY());
                    maxX = oppositeCornerPos.getX();
                }else
                {
                    if(newCornerPos.getX() < oppositeCornerPos.getX())
                        newCornerPos =
                            new Point2D.Double(oppositeCornerPos.getX(),
                                               newCornerPos.getY());
                    minX = oppositeCornerPos.getX();
                }
                // Handles 0 and 1 are on the top and are held at or above the opposite corner's y
                // in the same way.
                if(handleIdx == 0 || handleIdx == 1)
                {
                    if(newCornerPos.getY() > oppositeCornerPos.getY())
                        newCornerPos =
                            new Point2D.Double(newCornerPos.getX(),
                                               oppositeCornerPos.getY());
                    maxY = oppositeCornerPos.getY();
                }else
                {
                    if(newCornerPos.getY() < oppositeCornerPos.getY())
                        newCornerPos =
                            new Point2D.Double(newCornerPos.getX(),
                                               oppositeCornerPos.getY());
                    minY = oppositeCornerPos.getY();
                }

                // Nothing is redrawn when the clamped position equals the marker's current centre,
                // such as while pushing against the opposite edge.
                if(!((GhostPointMarkerGraphOvrl)cornerBoxes.get(handleIdx)).getCenter().equals(newCornerPos))
                {
                    double     width = Math.abs(newCornerPos.getX() -
                                                oppositeCornerPos.getX()),
                               height = Math.abs(newCornerPos.getY() -
                                                 oppositeCornerPos.getY());

                    // With the lock, the dimension that grew more relative to the operable's
                    // current bounds wins; e.g. bounds 200×100 and a drag giving 300×120 yields
                    // ratios 1.5 and 1.2, so height becomes round(100 × 1.5) = 150.
                    if(lockAspectBox.isSelected())
                    {
                        final Rectangle currentBounds = imgSrc.getImageBounds();
                        double percWidth = width / currentBounds.getWidth(),
                               percHeight = height / currentBounds.getHeight();
                        if(percWidth > percHeight)
                            height = Math.round(currentBounds.getHeight() * percWidth);
                        else
                            width = Math.round(currentBounds.getWidth() * percHeight);
                    }

                    // Clamping to 1 keeps a zero-size frame from forming when the dragged corner
                    // meets the opposite one.
                    if(width < 1.0)
                        width = 1.0;
                    if(height < 1.0)
                        height = 1.0;
                    // For left or top handles the frame grows away from the fixed right or bottom
                    // edge; e.g. maxX 200 and width 150 give minX 50.
                    if(minX == null)
                        minX = maxX - width;
                    if(minY == null)
                        minY = maxY - height;

                    // The new rectangle goes into the frame first, because
                    // syncSizeFieldsFromOverlay reads the fields' values back from the frame's
                    // bounds.
                    resizeOverlay.setShape(new Rectangle2D.Double(minX, minY,
                                                           width, height));
                    syncSizeFieldsFromOverlay();
                    showResizeOverlay(true);
                }
                // Marks this event as a handle drag so the selection-move code below does not also
                // run.
                pointDragging = true;
            }else
            {
                // On pickup, with ctrlDown on, the anchor starts at the marker's own position.
                // The axis lock is then relative to where the corner was.
                Integer ptIdx = resizeOverlay.findPointIndex(mouseX, mouseY);
                if(ptIdx != null && canvas.ctrlDown)
                    dragAnchor =
                        new Point((int)Math.round(((GhostPointMarkerGraphOvrl)cornerBoxes.get(ptIdx)).getCenter().getX()),
                                  (int)Math.round(((GhostPointMarkerGraphOvrl)cornerBoxes.get(ptIdx)).getCenter().getY()));
                // A hit starts a handle drag; the first actual move arrives with the next drag
                // event.
                if(ptIdx != null)
                {
                    dragHandle = ptIdx;
                    pointDragging = true;
                }
            }
        }else if(selectedIdx == 4) // Perspective
        {
            // The perspective frame's four markers follow the ring order of getPerspCorners.
            final List cornerPoints = perspOverlay.getPointMarkers();
            if(_dragHandle != null)
            {
                // Restrict movement to up, down, left and right
                if(canvas.ctrlDown)
                {
                    // Unlike the Size tab, the axis lock here does not depend on the aspect
                    // toggle.
                    if(dragAnchor == null)
                        dragAnchor = new Point(x, y);
                    else
                    {
                        Point2D pt =
                            Geo.constrainToAxis(dragAnchor.x,
                                dragAnchor.y, x, y);
                        x = (int)Math.round(pt.getX());
                        y = (int)Math.round(pt.getY());
                    }
                }
                // A candidate quadrilateral is built with the dragged corner replaced by the
                // pointer and the other three taken from their markers.
                Point2D corners[] = new Point2D[4];
                Point2D.Double cornerPos = new Point2D.Double(x, y);
                for(int i = 0; i < corners.length; ++i)
                {
                    if(_dragHandle.intValue() == i)
                        corners[i] = cornerPos;
                    else
                        corners[i] = ((GhostPointMarkerGraphOvrl)cornerPoints.get(i)).getCenter();
                }

                // A move that would make the shape non-convex is dropped and the marker stays put,
                // though the event still counts as a handle drag.
                if(isConvexQuad(corners))
                {
                    ((GhostPointMarkerGraphOvrl)cornerPoints.get(_dragHandle)).setCenter(cornerPos);
                    // Spinners are refreshed from the markers before the outline is rebuilt,
                    // because showPerspOverlay draws from the spinner values.
                    setPerspSpinners(null);
                    showPerspOverlay(true);
                }
                pointDragging = true;
            }else
            {
                Integer ptIdx = perspOverlay.findPointIndex(mouseX, mouseY);
                if(ptIdx != null && canvas.ctrlDown)
                    dragAnchor =
                        new Point((int)Math.round(((GhostPointMarkerGraphOvrl)cornerPoints.get(ptIdx)).getCenter().getX()),
                                  (int)Math.round(((GhostPointMarkerGraphOvrl)cornerPoints.get(ptIdx)).getCenter().getY()));
                if(ptIdx != null)
                {
                    dragHandle = ptIdx;
                    // Picking up a corner arms perspPending even before it moves, so the apply
                    // button will run.
                    perspPending = true;
                    pointDragging = true;
                }
            }
        }

        // A drag that touched no handle moves the selection if it began inside it; once dragStart
        // is set the move continues even after the pointer leaves the selection.
        if(!pointDragging && imgSrc == selection)
        {
            if(dragStart != null || selection.containsPoint(x, y))
            {
                if(dragStart == null)
                    dragStart = new Point(x, y);
                else
                {
                    // Each event moves by the offset from the previous one; e.g. going from
                    // (10,10) to (13,8) moves by (3,-2), and dragStart then becomes (13,8).
                    moveSelection(x - dragStart.x, y -
                                  dragStart.y);
                    dragStart.x = x;
                    dragStart.y = y;
                }
            }
        }
    }

    // -----------------------------------------------------------------------

    @Override
    final void onRelease(final PaintOpInfo info)
    {
        // Ending any drag drops the held handle, the axis anchor and the selection start point.
        dragHandle = null;
        dragAnchor = dragStart = null;
    }

    // -----------------------------------------------------------------------

    @Override
    final Cursor getCursor(final PixelCoord pixelCoords)
    {
        // With nothing held and the pointer outside the canvas, the default cursor shows.
        if(dragHandle == null && dragStart == null &&
           canvas.getMousePosition() == null)
            return HFrm.defaultCursor;

        final int selectedIdx = tabs.getSelectedIndex();
        // Over a marker of the live frame the move cursor shows; otherwise the hand cursor shows
        // over a selection that has an overlay.
        if(selectedIdx == 0 && resizeOverlay != null)
        {
            if(resizeOverlay.findPointIndex(pixelCoords.exactX,
                                       pixelCoords.exactY) != null)
                return HFrm.moveCursor;
        }else if(selectedIdx == 4 && perspOverlay != null)
        {
            if(perspOverlay.findPointIndex(pixelCoords.exactX,
                                      pixelCoords.exactY) != null)
                return HFrm.moveCursor;
        }

        if(selection.hasOverlay() &&
           selection.containsPoint(pixelCoords.x, pixelCoords.y))
            return HFrm.handCursor;

        return HFrm.defaultCursor;
    }

    // -----------------------------------------------------------------------

    @Override
    final boolean isEnterPressed(final PaintOpInfo info)
    {
        // Enter clicks the apply button of the Size, Skew or Perspective tab; on Flip and Rotate
        // it clicks nothing, and the method returns true in every case.
        int selectedIdx = tabs.getSelectedIndex();

        if(selectedIdx == 0) // Size
            resizeBtn.click();
        else if(selectedIdx == 3) // Skew
            skewBtn.click();
        else if(selectedIdx == 4) // Perspective
            perspBtn.click();
        return true;
    }

    // -----------------------------------------------------------------------

    @Override
    final void constrainChanged(final PaintOpInfo info, final boolean ctrlDown,
                           final PixelCoord pixelCoords)
    {
        if(ctrlDown)
        {
            // During a perspective handle drag the axis anchor follows the cursor. Releasing the
            // Ctrl key drops it.
            if(tabs.getSelectedIndex() == 4 && dragHandle != null)
                dragAnchor = new Point(pixelCoords.x, pixelCoords.y);
        }else
            dragAnchor = null;
    }

    // -----------------------------------------------------------------------

    @Override
    final void onClick(final PaintOpInfo info)
    {
        // A click commits a floating selection, the same step reset(PaintOpInfo) takes before
        // teardown.
        final PntOperable imgSrc = info.getOperable();
        if(imgSrc == selection && selection.isFloating())
            imgSrc.applyChanges(false, true, false);
    }

    // -----------------------------------------------------------------------

    @Override
    final void moveLeft()
    {
        // Arrow keys nudge by one pixel through moveSelection, which acts only when the selection
        // is the operable.
        moveSelection(-1, 0);
    }

    // -----------------------------------------------------------------------

    @Override
    final void moveRight()
    {
        moveSelection(1, 0);
    }

    // -----------------------------------------------------------------------

    @Override
    final void moveUp()
    {
        moveSelection(0, -1);
    }

    // -----------------------------------------------------------------------

    @Override
    final void moveDown()
    {
        moveSelection(0, 1);
    }

    // -----------------------------------------------------------------------

    private void moveSelection(int x, int y)
    {
        // Moves the selection and, when present, both frames by the same amount so they stay over
        // it; the perspective spinners are then rewritten from the moved markers.
        PntOperable imgSrc = canvas.paintOpInfo.getOperable();
        if(imgSrc == selection)
        {
            selection.moveBy(x, y);
            if(resizeOverlay != null)
                resizeOverlay.translate(x, y);
            if(perspOverlay != null)
            {
                perspOverlay.translate(x, y);
                setPerspSpinners(null);
            }
            canvas.repaint();
        }
    }

    // -----------------------------------------------------------------------
    // Image change listener
    // -----------------------------------------------------------------------

    private final void syncFromImage()
    {
        // Only the Size tab has state to load: the operable's size goes into imgWidth, imgHeight,
        // the fields and aspectRatio, and an existing frame snaps to the operable's bounds.
        int selectedIdx = tabs.getSelectedIndex();

        if(selectedIdx == 0) // Size
        {
            final PntOperable imgSrc = canvas.paintOpInfo.getOperable();
            imgWidth = imgSrc.getImageWidth();
            imgHeight = imgSrc.getImageHeight();
            widthField.setText("" + imgWidth);
            heightField.setText("" + imgHeight);
            aspectRatio = imgWidth / (float)imgHeight;

            // A frame that is still null is left for showResizeOverlay, which builds it from the
            // values just set.
            if(resizeOverlay != null)
            {
                resizeOverlay.setShape(imgSrc.getImageBounds());
                showResizeOverlay(true);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Flip
    // -----------------------------------------------------------------------

    private void scheduleFlip(final boolean horiz)
    {
        // Skip value 1 matches no state, so all three clears run and each idle cache is discarded
        // before the flip is queued.
        clearOverlays(1);
        frame.runBusyAction(new ActionListener()
        {
            public final void actionPerformed(ActionEvent ev)
            {
                flipImage(horiz);
            }
        },
        null);
    }

    // -----------------------------------------------------------------------

    private void flipImage(final boolean horiz)
    {
        System.gc();

        final PntOperable imgSrc = canvas.getActiveOperable();
        BufferedImage image = imgSrc.getWorkingImage();
        AffineTransform transform;
        if(horiz)
        {
            // Translation applies first and the scale second, so x goes to w − x; in a 200-wide
            // image the pixel spanning 0 to 1 lands on 199 to 200, keeping the result inside 0 to
            // w.
            transform = AffineTransform.getScaleInstance(-1.0, 1.0);
            transform.translate(-image.getWidth(), 0.0);
        }else
        {
            transform = AffineTransform.getScaleInstance(1.0, -1.0);
            // The vertical flip does the same with y and the image height.
            transform.translate(0.0, -image.getHeight());
        }

        // Changes are applied only when transformImage reports success.
        if(imgSrc.transformImage(transform, null, true))
            imgSrc.applyChanges(true, false, true);
    }

    // -----------------------------------------------------------------------
    // Resize
    // -----------------------------------------------------------------------

    private void scheduleResize(final int newW, final int newH)
    {
        final int curW = canvas.getActiveOperable().getImageWidth();
        final int curH = canvas.getActiveOperable().getImageHeight();

        // Non-positive sizes and a request equal to the current size return without doing
        // anything.
        if(newH <= 0 || newW <= 0 ||
           (newW == curW && newH == curH))
            return;

        // Get image resampling strategy for the new image size
        boolean failed = false;
        CropOrScaleDownInfo info = null;
        // Only a result with more pixels asks the canvas for a crop-or-scale decision, and a
        // smaller one leaves info null; the products use long because 999999 × 999999 is far above
        // the int range.
        if(1L * newW * newH > 1L * curW * curH)
        {
            info = canvas.getCropOrScaleDown(newW, newH, true);
            failed = info.cancelled;
        }

        if(!failed)
        {
            // info is copied into a final local so the anonymous listener can capture it.
            final CropOrScaleDownInfo _info = info;
            frame.runBusyAction(new ActionListener()
            {
                public final void actionPerformed(ActionEvent ev)
                {
                    resizeImage(newW, newH, _info);
                }
            },
            null);
        }
    }

    // -----------------------------------------------------------------------

    private void resizeImage(int newW, int newH, final CropOrScaleDownInfo info)
    {
        // Clears rotate and perspective state but keeps resize state, including the cache read
        // below.
        clearOverlays(0);
        System.gc();

        try
        {
            // Set inside the try and cleared in finally, so after an exception clearResizeState
            // can still run later.
            resizing = true;
            final PntOperable imgSrc = canvas.getActiveOperable();
            BufferedImage origBaseImg = imgSrc.getWorkingImage();
            // With a cache, the source is read back from it, so repeated resizes rescale the
            // cached pixels rather than the previous result; otherwise the working image is
            // written out to start the cache.
            if(tempResizeFile != null)
            {
                try
                {
                    origBaseImg =
                        HFrm.readFastImage(tempResizeFile);
                }catch(IOException ex)
                {
                    // If reading fails the working image stays the source, and the error is logged
                    // only in debug mode.
                    if(HFrm.debugLogging)
                        ErrorLogger.logWithCause("Error loading image from temp file", ex);
                }
            }else
            {
                try
                {
                    // A failed write leaves tempResizeFile null, so the next resize tries to cache
                    // again.
                    tempResizeFile =
                        frame.writeFastImage(origBaseImg);
                }catch(IOException ex)
                {
                    if(HFrm.debugLogging)
                        ErrorLogger.logWithCause("Error saving image to temp file", ex);
                }
            }
            // The source pixel type is kept for converting the rendered result back when not
            // cropping.
            final int srcImgType = origBaseImg.getType();

            // Render the base and edit layers
            final BufferedImage baseImg =
                ImUtils.renderOperable(imgSrc, origBaseImg, canvas);
            // When renderOperable returns a different image from the one it was given, the
            // unrendered source is also scaled separately and its alpha merged into the result
            // below.
            final boolean rendered = (origBaseImg != baseImg);

            // Get crop or scale strategy for displayed image
            BufferedImage visiblePart = null;
            // info is non-null only when the result grew; cropping keeps newW by newH as the drawn
            // size but limits the buffer to info.size, while scaling replaces the target size with
            // info.size.
            if(info != null)
            {
                if(info.crop)
                    visiblePart =
                        ImUtils.createArgb(info.size.width,
                                                           info.size.height);
                else if(info.scale)
                {
                    newW = info.size.width;
                    newH = info.size.height;
                }
            }

            // Scale the unrendered image
            BufferedImage scaledEdits = null;
            // The unrendered source is scaled to the same target, drawn into a buffer of the
            // cropped size when cropping and otherwise smoothly scaled and converted to ARGB.
            if(rendered)
            {
                if(visiblePart != null)
                {
                    scaledEdits =
                        ImUtils.createArgb(visiblePart.getWidth(),
                                                           visiblePart.getHeight());
                    Graphics2D g2d = scaledEdits.createGraphics();

                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                         RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                                         RenderingHints.VALUE_RENDER_QUALITY);
                    g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                                         RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                    // Drawing at newW by newH into a smaller buffer cuts off whatever lies past
                    // its right and bottom edges.
                    g2d.drawImage(origBaseImg, 0, 0, newW, newH, canvas);
                    g2d.dispose();
                }else
                    scaledEdits =
                        ImUtils.convertType(origBaseImg.getScaledInstance(newW, newH,
                                                                  Image.SCALE_SMOOTH),
                                            BufferedImage.TYPE_INT_ARGB);
            }

            // Scale the rendered image
            BufferedImage finalImg;
            // The rendered image is drawn the same way into visiblePart, which then becomes the
            // result.
            if(visiblePart != null)
            {
                finalImg = visiblePart;
                Graphics2D g2d = visiblePart.createGraphics();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                                     RenderingHints.VALUE_RENDER_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                                     RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                g2d.drawImage(baseImg, 0, 0, newW, newH, canvas);
                g2d.dispose();
            }else
            {
                // Without cropping the rendered image is smoothly scaled and converted back to the
                // source pixel type.
                finalImg = ImUtils.convertType(baseImg.getScaledInstance(newW, newH, Image.SCALE_SMOOTH),
                                               srcImgType);
            }

            // Merge the two scaled images
            if(scaledEdits != null)
                ImUtils.mergeAlpha(finalImg, scaledEdits);

            // For a selection the operable first moves to the frame's top-left, so dragging a left
            // or top handle shifts the result as well as resizing it.
            if(imgSrc == selection)
            {
                // Move selection to the overlay's position
                Rectangle imgBnds = resizeOverlay.getBounds();
                selection.moveBy(imgBnds.x - selection.getOffsetX(),
                                                   imgBnds.y - selection.getOffsetY());
            }

            // The frame is reset to the operable's new bounds only after a successful paste.
            if(imgSrc.pasteBuffer(finalImg, true))
            {
                imgSrc.applyChanges(true, false, false);

                if(resizeOverlay != null)
                {
                    resizeOverlay.setShape(imgSrc.getImageBounds());
                    showResizeOverlay(true);
                }
            }
        }finally
        {
            resizing = false;
        }
    }

    // -----------------------------------------------------------------------
    // Rotate
    // -----------------------------------------------------------------------

    private void scheduleRotate(final double ang)
    {
        // Multiples of 360, including 0, are ignored.
        if(ang % 360.0 != 0.0)
        {
            System.gc();

            // Java's % keeps the sign of the dividend, so -450 gives -90, which the shift below
            // turns into 270.
            double newAngle = ang % 360.0;
            boolean failed = false;
            int newW = -1, newH = -1;
            CropOrScaleDownInfo info = null;
            BufferedImage origBaseImg = canvas.getActiveOperable().getWorkingImage();

            // Use cached rotation source if available
            if(tempRotateFile != null)
            {
                // With a cache, the cached image is rotated by the stored angle plus the request;
                // e.g. 30 stored and 15 requested rotates the cached pixels by 45 instead of the
                // rotated result by 15.
                try
                {
                    origBaseImg =
                        HFrm.readFastImage(tempRotateFile);
                    newAngle = (rotateAngle + newAngle) % 360.0;
                }catch(IOException ex)
                {
                    if(HFrm.debugLogging)
                        ErrorLogger.logWithCause("Error loading image from temp file", ex);
                }
            }
            // The stored angle is the signed remainder, taken before the shift into 0 to 360.
            rotateAngle = newAngle;
            // Negative angles move into 0 to 360 so the right-angle checks match; e.g. -90 becomes
            // 270.
            if(newAngle < 0.0)
                newAngle += 360.0;

            // Get image resampling strategy for the new image size
            if(newAngle % 90.0 != 0.0)
            {
                // For angles that are not right angles the rotated size is estimated for the
                // crop-or-scale decision; e.g. 200×100 at 30°, with cos 0.866 and sin 0.5, gives
                // newW = ceil(173.2 + 50) = 224 and newH = ceil(100 + 86.6) = 187.
                final int     originalW = origBaseImg.getWidth(),
                              originalH = origBaseImg.getHeight();
                final double  rotateAngleRad = 2.0 * Math.PI * newAngle / 360.0,
                              cosA = Math.cos(rotateAngleRad),
                              sinA = Math.sin(rotateAngleRad);
                newW = (int)Math.ceil(Math.abs(originalW * cosA +
                                               originalH * sinA));
                newH = (int)Math.ceil(Math.abs(originalW * sinA +
                                               originalH * cosA));
                // Right angles skip this block, leaving info null and newW and newH at -1.
                info = canvas.getCropOrScaleDown(newW, newH, true);
                failed = info.cancelled;
            }

            // A cancelled crop-or-scale dialog stops the rotation here.
            if(!failed)
            {
                // Final copies let the listener capture the angle, source image, size and
                // decision.
                final double _fAng = newAngle;
                final BufferedImage _img = origBaseImg;
                final int _w = newW, _h = newH;
                final CropOrScaleDownInfo _info = info;
                frame.runBusyAction(new ActionListener()
                {
                    public final void actionPerformed(ActionEvent ev)
                    {
                        rotateImage(_fAng, _img, _w, _h, _info);
                    }
                },
                null);
            }
        }
    }

    // -----------------------------------------------------------------------

    private void rotateImage(final double ang, final BufferedImage srcImg,
                             final int newW, final int newH,
                             final CropOrScaleDownInfo info)
    {
        // Keeps rotate state, including the cache and the angle, while clearing resize and
        // perspective.
        clearOverlays(2);
        try
        {
            rotating = true;

            final PntOperable imgSrc = canvas.getActiveOperable();
            boolean useSrcImg = true;
            AffineTransform translateTrans = null, scaleTrans = null;
            BufferedImage _srcImg = srcImg;

            BufferedImage bounded = null;
            final int origW = _srcImg.getWidth(), origH = _srcImg.getHeight();
            final double angleRad = 2.0 * Math.PI * ang / 360.0;
            double pivotX = 0.0, pivotY = 0.0;
            // Right angles use pivots that put the result at the origin; e.g. 90° on 200×100 turns
            // about (50,50), mapping (0,100) to (0,0) and (200,0) to (100,200), a 100×200 result.
            // 180° turns about the centre and 270° about (W/2,W/2); at 0° the rotation is the
            // identity, so the pivot has no effect.
            if(ang == 0.0)
            {
                pivotX = origH * 0.5;
                pivotY = origH * 0.5;
            }else if(ang == 90.0)
            {
                pivotX = origH * 0.5;
                pivotY = origH * 0.5;
            }else if(ang == 180.0)
            {
                pivotX = origW * 0.5;
                pivotY = origH * 0.5;
            }else if(ang == 270.0)
            {
                pivotX = origW * 0.5;
                pivotY = origW * 0.5;
            }else
            {
                // Cache the source image
                if(tempRotateFile == null)
                {
                    // Other angles first cache the unrotated source so later rotations can start
                    // from it.
                    try
                    {
                        tempRotateFile =
                            frame.writeFastImage(_srcImg);
                    }catch(IOException ex)
                    {
                        if(HFrm.debugLogging)
                            ErrorLogger.logWithCause("Error saving image to temp file", ex);
                    }
                }

                // Shift the rotated image so none of it lies at negative coordinates
                final double  cosVal = Math.cos(angleRad),
                             sinVal = Math.sin(angleRad),
                             x = cosVal * origW, y = sinVal * origW,
                             x1 = -sinVal * origH, y1 = cosVal * origH,
                             x2 = x + x1, y2 = y + y1,
                             minX = Math.min(Math.min(0.0, x), Math.min(x2, x1)),
                             minY = Math.min(Math.min(0.0, y), Math.min(y2, y1));
                // The rotated corners are (0,0), (x,y), (x1,y1) and (x2,y2), and any negative
                // minimum becomes a shift; e.g. 200×100 at 30° gives x1 = -50 and minimum y 0, so
                // the image shifts 50 right and not down.
                int xx = 0, yy = 0;
                if(minX < 0.0)
                    xx = (int)Math.ceil(-minX);
                if(minY < 0.0)
                    yy = (int)Math.ceil(-minY);
                if(xx != 0 || yy != 0)
                    translateTrans =
                        AffineTransform.getTranslateInstance(xx, yy);

                // useSrcImg is false only on this branch and is passed through to transformInto.
                useSrcImg = false;

                // Shrink or crop the image as necessary
                if(info.scale)
                {
                    // Scale factors are the allowed size over the estimated size plus one; e.g. an
                    // allowed width of 1000 against newW 1999 gives 0.5.
                    scaleTrans =
                        AffineTransform.getScaleInstance(info.size.getWidth() / (newW + 1) * 1.0,
                                                         info.size.getHeight() /
                                                         (newH + 1) * 1.0);

                }else if(info.crop)
                    bounded = imgSrc.createBoundedImage(info.size.width, info.size.height);
            }

            // For angles outside the right-angle cases the pivot stays at the origin.
            AffineTransform rotateTrans =
                AffineTransform.getRotateInstance(angleRad,
                                                  pivotX,
                                                  pivotY);
            // Concatenating the rotation onto the translation makes points rotate first and then
            // shift; the scale below is applied last in the same way.
            if(translateTrans != null)
            {
                translateTrans.concatenate(rotateTrans);
                rotateTrans = translateTrans;
            }

            if(scaleTrans != null)
            {
                scaleTrans.concatenate(rotateTrans);
                rotateTrans = scaleTrans;
            }

            // Changes are applied only when transformInto reports success.
            if(imgSrc.transformInto(rotateTrans, _srcImg, bounded, useSrcImg))
                imgSrc.applyChanges(true, false, false);
        }finally
        {
            rotating = false;
        }
    }

    // -----------------------------------------------------------------------
    // Skew
    // -----------------------------------------------------------------------

    private void scheduleSkew(final int hSkew, final int vSkew)
    {
        System.gc();

        // Angles outside -89 to 89 are rejected, since the tangent grows without bound toward 90,
        // and two zero angles return without work.
        if(hSkew < -89 || hSkew > 89 || vSkew < -89 || vSkew > 89 ||
           (hSkew == 0 && vSkew == 0))
            return;

        // Get image resampling strategy for the new image size
        final int originalW = canvas.getActiveOperable().getImageWidth();
        final int originalH = canvas.getActiveOperable().getImageHeight();
        // Example: 200×100 with hSkew 45 gives hWarpOffset = 100 × tan 45° = 100 and newW =
        // ceil(200 + 100) = 300, as either skew direction widens the image by the offset alone.
        // At 89° the tangent is about 57.3, so a 100-pixel-high image gets an offset near 5729.
        final double  hWarpOffset =
                          originalH * Math.tan(2.0 * Math.PI * hSkew / 360.0),
                      vWarpOffset =
                          originalW * Math.tan(2.0 * Math.PI * vSkew / 360.0);
        final int newW, newH;
        // Either skew direction widens by the absolute offset, so a negative angle gives the same
        // size as its positive counterpart.
        newW = (int)Math.ceil(originalW + Math.abs(hWarpOffset));
        newH = (int)Math.ceil(originalH + Math.abs(vWarpOffset));
        // Unlike resize, every skew asks the canvas for a crop-or-scale decision.
        final CropOrScaleDownInfo info = canvas.getCropOrScaleDown(newW, newH, true);
        boolean failed = info.cancelled;

        if(!failed)
        {
            frame.runBusyAction(new ActionListener()
            {
                public final void actionPerformed(ActionEvent ev)
                {
                    skewImage(newW, newH, hWarpOffset, vWarpOffset, info);
                }
            },
            null);
        }
    }

    // -----------------------------------------------------------------------

    private void skewImage(final int newW, final int newH,
                           double hWarpOffset, double vWarpOffset,
                           final CropOrScaleDownInfo info)
    {
        // Skip value 3 matches no state, so every idle cache is cleared.
        clearOverlays(3);
        final PntOperable imgSrc = canvas.getActiveOperable();
        BufferedImage _srcImg = imgSrc.getWorkingImage();
        final int originalW = _srcImg.getWidth();

        // Shear factors are the tangents again, recovered from the offsets; e.g. an offset of 100
        // over a height of 100 gives 1.0.
        double hShear = hWarpOffset / _srcImg.getHeight(),
               vShear = vWarpOffset / originalW;
        // When scaling down, the translation offsets shrink by the allowed size over the full
        // size, while the shear factors stay as computed from the unscaled image.
        if(info.scale)
        {
            hWarpOffset *= info.size.getWidth() / newW;
            vWarpOffset *= info.size.getHeight() / newH;
        }

        // Build transform
        AffineTransform transform = new AffineTransform();
        // Only positive offsets need a shift: shearing by -hShear moves a point at height y by
        // -hShear × y. E.g. 200×100 with hSkew 45 sends (0,100) to -100, shifted to 0, and (200,0)
        // to 200, shifted to 300, the new width.
        if(hWarpOffset > 0.0 || vWarpOffset > 0.0)
            transform.translate((hWarpOffset > 0.0) ? hWarpOffset : 0.0,
                                (vWarpOffset > 0.0) ? vWarpOffset : 0.0);
        transform.shear(-hShear, -vShear);
        BufferedImage bounded = null;
        // transform.scale concatenates, so source points are scaled first, then sheared, then
        // translated.
        if(info.scale)
            transform.scale(info.size.getWidth() / (newW + 1) * 1.0,
                            info.size.getHeight() / (newH + 1) * 1.0);
        else if(info.crop)
            bounded = imgSrc.createBoundedImage(info.size.width, info.size.height);

        // Changes are applied only when transformImage reports success.
        if(imgSrc.transformImage(transform, bounded, false))
            imgSrc.applyChanges(true, false, false);
    }

    // -----------------------------------------------------------------------
    // Perspective
    // -----------------------------------------------------------------------

    private void schedulePerspective(final Point2D corner0,
                                     final Point2D corner1,
                                     final Point2D corner2,
                                     final Point2D corner3)
    {
        // Apply does nothing until a corner has been picked up or edited since the last clear or
        // apply.
        if(perspPending)
        {
            System.gc();

            // Closed polygon around the four corners
            Polygon poly = new Polygon();
            // Left and top coordinates round down and right and bottom ones round up, so the
            // integer bounds enclose the fractional quadrilateral; the first point is added again
            // to close the ring.
            poly.addPoint((int)Math.floor(corner0.getX()), (int)Math.floor(corner0.getY()));
            poly.addPoint((int)Math.ceil(corner1.getX()), (int)Math.floor(corner1.getY()));
            poly.addPoint((int)Math.ceil(corner2.getX()), (int)Math.ceil(corner2.getY()));
            poly.addPoint((int)Math.floor(corner3.getX()), (int)Math.ceil(corner3.getY()));
            poly.addPoint((int)Math.floor(corner0.getX()), (int)Math.floor(corner0.getY()));

            // Get image resampling strategy for the new image size
            final Rectangle polyBnds = poly.getBounds();
            // The bounding size of the target quadrilateral is what the canvas is asked about.
            final int polyW = polyBnds.width, polyH = polyBnds.height;
            final CropOrScaleDownInfo info = canvas.getCropOrScaleDown(polyW, polyH, false);
            boolean failed = info.cancelled;
            if(!failed)
            {
                frame.runBusyAction(new ActionListener()
                {
                    public final void actionPerformed(ActionEvent ev)
                    {
                        perspectiveImage(corner0, corner1, corner2, corner3,
                                         polyW, polyH, info);
                    }
                },
                null);
                // perspPending is cleared only once work is queued, so a cancelled dialog leaves
                // the apply armed.
                perspPending = false;
            }
        }
    }

    // -----------------------------------------------------------------------

    private void perspectiveImage(final Point2D corner0, final Point2D corner1,
                                  final Point2D corner2, final Point2D corner3,
                                  int                   polyW,
                                  int                   polyH,
                                  final CropOrScaleDownInfo info)
    {
        // Keeps perspective state and its cache while clearing resize and rotate.
        clearOverlays(4);
        try
        {
            // While set, onActivate skips its rebuild and clearPerspState keeps the cache.
            perspecting = true;

            final PntOperable imgSrc = canvas.getActiveOperable();
            BufferedImage origBaseImg = imgSrc.getWorkingImage();

            // Use cached perspective source if available
            if(tempPerspFile != null)
            {
                // With a cache, every apply warps the cached pixels to the current corners instead
                // of warping the previous result again.
                try
                {
                    origBaseImg =
                        HFrm.readFastImage(tempPerspFile);
                }catch(IOException ex)
                {
                    if(HFrm.debugLogging)
                        ErrorLogger.logWithCause("Error loading image from temp file", ex);
                }
            }else
            {
                // Cache the source image
                try
                {
                    // A failed write leaves tempPerspFile null, so the next apply tries to cache
                    // again.
                    tempPerspFile =
                        frame.writeFastImage(origBaseImg);
                }catch(IOException ex)
                {
                    if(HFrm.debugLogging)
                        ErrorLogger.logException(ex);
                }
            }

            // Without scaling these locals are the caller's own point objects, which the canvas
            // branch below moves in place.
            Point2D _corner0 = corner0, _corner1 = corner1, _corner2 =
                        corner2, _corner3 = corner3;
            if(info.scale)
            {
                final double  scaleX = info.size.getWidth() / polyW,
                              scaleY = info.size.getHeight() / polyH;
                // Corners and source shrink by the same factors; e.g. a 4000-wide target allowed
                // 2000 gives scaleX 0.5 and moves a corner at x 3000 to 1500.
                _corner0 = new Point2D.Double(corner0.getX() * scaleX, corner0.getY() * scaleY);
                _corner1 = new Point2D.Double(corner1.getX() * scaleX, corner1.getY() * scaleY);
                _corner2 = new Point2D.Double(corner2.getX() * scaleX, corner2.getY() * scaleY);
                _corner3 = new Point2D.Double(corner3.getX() * scaleX, corner3.getY() * scaleY);

                // Scale down the image
                AffineTransform scaleTrans =
                    AffineTransform.getScaleInstance(scaleX, scaleY);
                // The source image itself is scaled with bicubic interpolation into a new image.
                AffineTransformOp  op =
                    new AffineTransformOp(scaleTrans,
                                                              AffineTransformOp.TYPE_BICUBIC);
                origBaseImg = op.filter(origBaseImg, null);
            }

            // Perspective transformation (this filter release's constructor takes unit-square
            // corners; setCorners takes them in pixels)
            PerspectiveFilter f = new PerspectiveFilter();
            // The four points, in top-left, top-right, bottom-right, bottom-left order, are where
            // the filter places the source image's corners.
            f.setCorners((float)_corner0.getX(),
                                      (float)_corner0.getY(),
                                      (float)_corner1.getX(),
                                      (float)_corner1.getY(),
                                      (float)_corner2.getX(),
                                      (float)_corner2.getY(),
                                      (float)_corner3.getX(),
                                      (float)_corner3.getY());
            final Point2D[] corners = new Point2D[]
            {
                _corner0, _corner1, _corner2, _corner3
            };
            // minX and minY become the top-left of the quadrilateral's bounding box.
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
            for(int i = 0; i < corners.length; ++i)
            {
                if(corners[i].getX() < minX)
                    minX = corners[i].getX();
                if(corners[i].getY() < minY)
                    minY = corners[i].getY();
            }
            int xx = 0, yy = 0;

            // A source that is not translucent is converted to ARGB so the result has an alpha
            // channel.
            if(origBaseImg.getTransparency() != Transparency.TRANSLUCENT)
                origBaseImg =
                    ImUtils.convertType(origBaseImg,
                                                        BufferedImage.TYPE_INT_ARGB);
            BufferedImage perspImg = null;

            // On the whole canvas the corners move so their bounding box starts at the origin,
            // then the filter runs with the quadrilateral as its shape and the frame's background
            // colour.
            if(imgSrc == canvas)
            {
                // setLocation changes the corner objects themselves, so the later setPerspSpinners
                // call receives the shifted corners.
                if(minX != 0.0 || minY != 0.0)
                {
                    final double cornersOffsetX = -minX, cornersOffsetY = -
                                                                          minY;
                    for(int i = 0; i < corners.length; ++i)
                        corners[i].setLocation(corners[i].getX() + cornersOffsetX,
                                               corners[i].getY() +
                                               cornersOffsetY);
                }

                PrecalcedPnt bgColour = frame.backgroundColour;

                GeneralPath  shape = new GeneralPath();
                shape.moveTo((float)corners[0].getX(),
                                            (float)corners[0].getY());
                shape.lineTo((float)corners[1].getX(),
                                            (float)corners[1].getY());
                shape.lineTo((float)corners[2].getX(),
                                            (float)corners[2].getY());
                shape.lineTo((float)corners[3].getX(),
                                            (float)corners[3].getY());
                shape.lineTo((float)corners[0].getX(),
                                            (float)corners[0].getY());

                perspImg =
                    ImUtils.filterWithShape(f, origBaseImg, shape,
                                                            bgColour, canvas);
            }else if(imgSrc == selection)
            {
                // The filtered selection is trimmed to its non-transparent content. trimmed.bounds
                // is where the kept part started.
                origBaseImg = f.filter(origBaseImg, null);

                // Crop to content
                var trimmed =
                    ImUtils.trimTransparent(origBaseImg);
                // The trimmed image replaces the filter output, and its bounds say where the kept
                // part started within that output.
                perspImg = trimmed.image;
                trimmed.image = null;
                final int boundsX = trimmed.bounds.x, boundsY = trimmed.bounds.y;

                // Get selection movement adjusted by the crop
                xx = (int)minX - imgSrc.getOffsetX() + boundsX;
                // xx and yy are how far the selection must move; e.g. offset 50, minX 40 and a
                // trim start of 5 give 40 − 50 + 5 = -5, a move of 5 to the left.
                yy = (int)minY - imgSrc.getOffsetY() + boundsY;

                // Shift the corners into the coordinates of the cropped image
                double selXOffset = -imgSrc.getOffsetX() - xx,
                       selYOffset = -imgSrc.getOffsetY() - yy;

                // Clip to the shape of the corners
                GeneralPath  shape = new GeneralPath();
                // Corners are shifted by minus the old offset and minus the move, which places
                // them in the trimmed image's coordinates for the clip.
                shape.moveTo((float)(corners[0].getX() + selXOffset),
                                            (float)(corners[0].
                                                    getY() + selYOffset));
                shape.lineTo((float)(corners[1].getX() + selXOffset),
                                            (float)(corners[1].
                                                    getY() + selYOffset));
                shape.lineTo((float)(corners[2].getX() + selXOffset),
                                            (float)(corners[2].
                                                    getY() + selYOffset));
                shape.lineTo((float)(corners[3].getX() + selXOffset),
                                            (float)(corners[3].
                                                    getY() + selYOffset));
                shape.lineTo((float)(corners[0].getX() + selXOffset),
                                            (float)(corners[0].
                                                    getY() + selYOffset));
                ImUtils.clipToShape(perspImg, null, shape,
                                                  canvas);
            }

            // The selection is moved and the frame and spinners updated only after a successful
            // paste.
            if(imgSrc.pasteBuffer(perspImg, false))
            {
                if(imgSrc == selection && (xx != 0 || yy != 0))
                    ((SelAra)imgSrc).moveBy(xx, yy);
                // Spinners take the applied corners, then the outline is rebuilt from them without
                // a repaint before applyChanges runs.
                setPerspSpinners(corners);
                showPerspOverlay(false);
                imgSrc.applyChanges(true, false, true);
            }
        }finally
        {
            // Clearing the flag in finally lets clearPerspState delete the perspective cache again
            // later.
            perspecting = false;
        }
    }

    // -----------------------------------------------------------------------
    // ActionListener implementation
    // -----------------------------------------------------------------------

    public final void actionPerformed(ActionEvent ev)
    {
        Object src = ev.getSource();
        if(src == flipHorizBtn)
            scheduleFlip(true);
        else if(src == flipVertBtn)
            scheduleFlip(false);
        else if(src == rotateCtrl)
        {
            // A NaN angle from the control is ignored.
            double newAng = rotateCtrl.getAngle(true);
            if(!Double.isNaN(newAng))
                scheduleRotate(newAng);
        }else if(src == skewBtn)
        {
            int hAngle = 0, vAngle = 0; // Pre-init to avoid compilation errors
            boolean failed = false;
            try
            {
                // Blank skew fields count as 0, so only one direction needs entering.
                String hStr = hSkewField.getText();
                String vStr = vSkewField.getText();
                if(hStr.trim().equals(""))
                    hStr = "0";
                if(vStr.trim().equals(""))
                    vStr = "0";

                // Parsed values are cut to whole degrees by the int cast; e.g. 45.9 becomes 45 and
                // -45.9 becomes -45.
                DecimalFormat format = new DecimalFormat("0.########");
                hAngle =
                    (int)format.parse(hStr).doubleValue();
                vAngle = (int)format.parse(vStr).doubleValue();
                // Out-of-range or unparsable values show a message with the -89 to 89 range
                // instead of skewing.
                if(hAngle < -89 ||
                   hAngle > 89 || vAngle < -89 || vAngle > 89)
                    failed = true;
            }catch(ParseException pex)
            {
                failed = true;
            }
            if(!failed)
                scheduleSkew(hAngle, vAngle);
            else
                JOptionPane.showMessageDialog(canvas, Lang.format(Lang.instance.enterValuesBetweenMessage,
                                                                  -89, 89),
                                              "HeliosPaint",
                                              JOptionPane.INFORMATION_MESSAGE);
        }else if(src == resizeBtn)
        {
            // Starts from the operable's current size; a field that does not parse, or gives zero
            // or less, keeps that dimension.
            final int origW = canvas.getActiveOperable().getImageWidth();
            final int origH = canvas.getActiveOperable().getImageHeight();
            int width = origW, height = origH;

            // Fall back to the current size for invalid values
            DecimalFormat format = new DecimalFormat("0.########");
            try
            {
                width =
                    (int)format.parse(widthField.getText()).doubleValue();
                if(width <= 0)
                    width = origW;
            }catch(ParseException pex)
            {}
            try
            {
                height =
                    (int)format.parse(heightField.getText()).doubleValue();
                if(height <= 0)
                    height = origH;
            }catch(ParseException pex)
            {}

            // With the lock, one dimension is recomputed from the other in integer arithmetic, the
            // width driving only when Enter was last pressed in the width field; e.g. 200×100 with
            // width 300 gives height 100 × 300 / 200 = 150.
            if(lockAspectBox.isSelected())
            {
                if(widthEdited)
                {
                    height = (origH * width) / origW;
                    if(height < 1)
                        height = 1;
                }else
                {
                    width = (origW * height) / origH;
                    if(width < 1)
                        width = 1;
                }
            }

            // scheduleResize itself ignores a request equal to the current size.
            scheduleResize(width, height);

            // Update tool state
            imgWidth = canvas.getActiveOperable().getImageWidth();
            // The fields are refilled from the operable's size as read when scheduleResize
            // returns.
            imgHeight = canvas.getActiveOperable().getImageHeight();
            widthField.setText("" + imgWidth);
            heightField.setText("" + imgHeight);
        }else if(src == perspBtn)
        {
            // The right and bottom corners go as the edges beyond their last pixel column and
            // row, as in the outline of showPerspOverlay, so the filter keeps every pixel.
            schedulePerspective(new Point2D.Double(spinnerInt(cornerTlX),
                                                   spinnerInt(cornerTlY)),
                                new Point2D.Double(spinnerInt(cornerTrX) + 1,
                                                   spinnerInt(cornerTrY)),
                                new Point2D.Double(spinnerInt(cornerBrX) + 1,
                                                   spinnerInt(cornerBrY) + 1),
                                new Point2D.Double(spinnerInt(cornerBlX),
                                                   spinnerInt(cornerBlY) + 1));
        }
    }

    // -----------------------------------------------------------------------
    // Resize handling
    // -----------------------------------------------------------------------

    private final void syncSizeFromFields()
    {
        // Starts from the pending size, so an unparsable field keeps its previous value.
        int newWidth = imgWidth;
        int newHeight = imgHeight;
        DecimalFormat format = new DecimalFormat("0.########");

        try
        {
            newWidth =
                (int)format.parse(widthField.getText()).doubleValue();
            // Zero becomes 1, negatives revert to the pending value and anything above 999999 is
            // clamped to it.
            if(newWidth == 0)
                newWidth = 1;
            else if(newWidth < 0)
                newWidth = imgWidth;
            else if(newWidth > 999999)
                newWidth = 999999;
        }catch(ParseException pex)
        {}
        try
        {
            newHeight =
                (int)format.parse(heightField.getText()).doubleValue();
            if(newHeight == 0)
                newHeight = 1;
            else if(newHeight < 0)
                newHeight = imgHeight;
            else if(newHeight > 999999)
                newHeight = 999999;
        }catch(ParseException pex)
        {}

        // Only the dimension that changed drives the other: with aspectRatio 2.0, a width change
        // to 300 sets height (int)(300 / 2.0) = 150, and a height change to 80 sets width 160; a
        // result below 1 becomes 1.
        if(lockAspectBox.isSelected())
        {
            if(newWidth != imgWidth)
            {
                newHeight = (int)(newWidth / aspectRatio);
                if(newHeight <= 0)
                    newHeight = 1;
            }else if(newHeight != imgHeight)
            {
                newWidth = (int)(newHeight * aspectRatio);
                if(newWidth <= 0)
                    newWidth = 1;
            }
        }

        imgWidth = newWidth;
        imgHeight = newHeight;

        String wStr = "" + newWidth, hStr = "" + newHeight;
        // Fields are rewritten only when their trimmed text differs, so a field already showing
        // the value is left untouched.
        if(!wStr.equals(widthField.getText().trim()))
            widthField.setText(wStr);
        if(!hStr.equals(heightField.getText().trim()))
            heightField.setText(hStr);

        // The frame keeps its top-left corner and takes the new size.
        if(resizeOverlay != null)
        {
            Rectangle currentBounds = resizeOverlay.getBounds();
            resizeOverlay.setShape(new Rectangle2D.Double(currentBounds.x,
                                                   currentBounds.y,
                                                   imgWidth,
                                                   imgHeight));
            showResizeOverlay(true);
        }
    }

    // -----------------------------------------------------------------------

    private void refreshOverlays(final boolean doRefresh)
    {
        // Clears the whole overlay list, then each show method rebuilds only its own frame, and
        // only when its tab is selected.
        graphOverlays.clear();
        showResizeOverlay(false);
        showPerspOverlay(false);
        if(doRefresh)
            canvas.repaint();
    }

    // -----------------------------------------------------------------------

    private void showResizeOverlay(final boolean doRefresh)
    {
        // Does nothing unless the Size tab is selected.
        int selectedIdx = tabs.getSelectedIndex();
        if(selectedIdx == 0) // Size
        {
            // Init shape graph overlay if necessary
            if(resizeOverlay == null)
            {
                final boolean dontFill = false;
                resizeOverlay =
                    new GhostDashLnShapeGraphOvrl(canvas,
                                                  LnDec.dashPatterns[17],
                                                  2.5f,
                                                  dontFill);
                // Id "0" matches the Size tab index and is how clearResizeState finds and removes
                // this frame.
                resizeOverlay.setId("0");
                resizeOverlay.configurePointMarkers(true, 18.0, (byte)1);
                resizeOverlay.setStrokeColor(Color.green);
                resizeOverlay.setAnimFlags(18);

                // Set overlay position
                final PntOperable imgSrc = canvas.paintOpInfo.getOperable();
                // The first frame sits at the operable's offset with the pending size from the
                // fields.
                final float x = imgSrc.getOffsetX(), y = imgSrc.getOffsetY();
                resizeOverlay.setShape(new Rectangle2D.Double(x, y,
                                                       imgWidth, imgHeight));
            }

            // The old entry is removed before collecting, so pending never holds this overlay
            // twice.
            // The markers of an earlier shape (setShape makes new ones) go too, or they stay drawn.
            graphOverlays.clear();
            AbstractGraphOvrl.removeById(graphOverlays, "0");
            resizeOverlay.collectOverlays(graphOverlays);
            if(doRefresh)
                canvas.repaint();
        }
    }

    // -----------------------------------------------------------------------
    // Perspective handling
    // -----------------------------------------------------------------------

    private void showPerspOverlay(final boolean doRefresh)
    {
        // Does nothing unless the Perspective tab is selected; the first call seeds the spinners
        // from the operable's bounds, and later calls redraw from the spinners.
        int selectedIdx = tabs.getSelectedIndex();
        if(selectedIdx == 4) // Perspective
        {
            if(perspOverlay == null)
            {
                // Initialise the corner spinners and overlay
                final PntOperable   imgSrc = canvas.paintOpInfo.getOperable();
                // Spinner values are one-based pixel corners; e.g. offset (0,0) and a 200×100
                // image give top-left (1,1), top-right (200,1), bottom-right (200,100) and
                // bottom-left (1,100).
                final int x = imgSrc.getOffsetX() + 1, y = imgSrc.getOffsetY() + 1;
                final int imgW = imgSrc.getImageWidth(), imgH = imgSrc.getImageHeight();
                int x2 = x + imgW - 1, y2 = y + imgH - 1;
                // The guard stops each setValue from running the spinner listener's convexity
                // check on a half-updated set.
                updatingSpinners = true;
                cornerTlX.setValue(x);
                cornerTlY.setValue(y);
                cornerTrX.setValue(x2);
                cornerTrY.setValue(y);
                cornerBrX.setValue(x2);
                cornerBrY.setValue(y2);
                cornerBlX.setValue(x);
                cornerBlY.setValue(y2);
                updatingSpinners = false;

                final boolean dontFill = false;
                perspOverlay =
                    new GhostDashLnShapeGraphOvrl(canvas,
                                                  LnDec.dashPatterns[17],
                                                  2.5f,
                                                  dontFill);
                // Id "4" matches the Perspective tab index and lets clearPerspState remove this
                // frame.
                perspOverlay.setId("4");
                perspOverlay.configurePointMarkers(true, 18.0, (byte)1);
                perspOverlay.setStrokeColor(Color.red);
                perspOverlay.setAnimFlags(18);
            }

            // A spinner value that fails to parse leaves the frame's shape as it was.
            final Point2D corners[] = getPerspCorners();
            if(corners != null)
            {
                // Right and bottom edges get +1 so the outline passes outside the last pixel; the
                // example spinners give canvas pixels 0 to 199 by 0 to 99 and an outline from 0 to
                // 200 by 0 to 100.
                GeneralPath shape = new GeneralPath();
                shape.moveTo((float)corners[0].getX(),
                                            (float)corners[0].getY());
                shape.lineTo((float)(corners[1].getX() + 1.0),
                                            (float)corners[1].getY());
                shape.lineTo((float)(corners[2].getX() + 1.0),
                                            (float)(corners[2].getY() + 1.0));
                shape.lineTo((float)corners[3].getX(),
                                            (float)(corners[3].getY() + 1.0));
                shape.lineTo((float)corners[0].getX(),
                                            (float)corners[0].getY());
                perspOverlay.setShape(shape);
            }
            // The markers of an earlier shape (setShape makes new ones) go too, or they stay drawn.
            graphOverlays.clear();
            AbstractGraphOvrl.removeById(graphOverlays, "4");
            perspOverlay.collectOverlays(graphOverlays);
            if(doRefresh)
                canvas.repaint();
        }
    }

    // -----------------------------------------------------------------------

    private Point2D[] getPerspCorners()
    {
        // The order is TL, TR, then cornerBr (the bottom-right point) and cornerBl (the
        // bottom-left point), a clockwise ring. It is the order used for the outline path and for
        // PerspectiveFilter's corner arguments. A spinner value that does not parse as an int
        // gives null.
        try
        {
            final Point2D[] corners = new Point2D[4];
            corners[0] = new Point2D.Double(spinnerInt(cornerTlX),
                                            spinnerInt(cornerTlY));
            corners[1] = new Point2D.Double(spinnerInt(cornerTrX),
                                            spinnerInt(cornerTrY));
            corners[2] = new Point2D.Double(spinnerInt(cornerBrX),
                                            spinnerInt(cornerBrY));
            corners[3] = new Point2D.Double(spinnerInt(cornerBlX),
                                            spinnerInt(cornerBlY));

            return corners;
        }catch(NumberFormatException ex)
        {
            return null;
        }
    }

    // -----------------------------------------------------------------------

    private static boolean isConvexQuad(final Point2D[] corners)
    {
        // null corners give false; otherwise the closed outline is measured by Geo.measurePath,
        // and the result is true only when that gives a non-null array whose second value is at
        // least 181.
        boolean retVal = false;
        if(corners != null)
        {
            GeneralPath shape = new GeneralPath();
            shape.moveTo((float)corners[0].getX(),
                                        (float)corners[0].getY());
            shape.lineTo((float)corners[1].getX(),
                                        (float)corners[1].getY());
            shape.lineTo((float)corners[2].getX(),
                                        (float)corners[2].getY());
            shape.lineTo((float)corners[3].getX(),
                                        (float)corners[3].getY());
            shape.lineTo((float)corners[0].getX(),
                                        (float)corners[0].getY());

            double[]measures = Geo.measurePath(shape);
            if(measures != null)
                retVal = measures[1] >= 181;
        }
        return retVal;
    }

    // -----------------------------------------------------------------------

    private static int spinnerInt(JSpinner spinner) throws NumberFormatException
    {
        // Spinner values are one more than the canvas coordinates
        return Integer.parseInt(spinner.getValue().toString()) - 1;
    }

    // -----------------------------------------------------------------------

    private void syncSizeFieldsFromOverlay()
    {
        // The overlay's bounds count its outline's last pixel column and row; the frame holds
        // the image's own size.
        Rectangle newBounds = resizeOverlay.getBounds();
        imgWidth = newBounds.width - 1;
        imgHeight = newBounds.height - 1;
        widthField.setText(imgWidth + "");
        heightField.setText(imgHeight + "");
    }

    // -----------------------------------------------------------------------

    private void setPerspSpinners(Point2D[] corners)
    {
        // The guard covers all eight setValue calls so the spinner listener does not treat them as
        // edits.
        updatingSpinners = true;
        if(corners == null)
        {
            // Read the corners from the overlay's point markers
            List poly = perspOverlay.getPointMarkers();
            // null means the corners come from the frame's markers, in ring order.
            corners = new Point2D[4];
            corners[0] = ((GhostPointMarkerGraphOvrl)poly.get(0)).getCenter();
            corners[1] = ((GhostPointMarkerGraphOvrl)poly.get(1)).getCenter();
            corners[2] = ((GhostPointMarkerGraphOvrl)poly.get(2)).getCenter();
            corners[3] = ((GhostPointMarkerGraphOvrl)poly.get(3)).getCenter();
        }
        // Right and bottom markers sit one pixel beyond their corners because of the +1 in the
        // outline, and so do the corners perspectiveImage passes. Subtracting it recovers the
        // pixel corner before 1 is added back for the spinner.
        corners[1] = new Point2D.Double(corners[1].getX() - 1.0,
                                        corners[1].getY());
        corners[2] = new Point2D.Double(corners[2].getX() - 1.0,
                                        corners[2].getY() - 1.0);
        corners[3] = new Point2D.Double(corners[3].getX(),
                                        corners[3].getY() - 1.0);
        // E.g. a bottom-right marker at (200,100) becomes (199,99) above and then spinner values
        // 200 and 100; the int cast truncates toward zero.
        cornerTlX.setValue((int)corners[0].getX() + 1);
        cornerTlY.setValue((int)corners[0].getY() + 1);
        cornerTrX.setValue((int)corners[1].getX() + 1);
        cornerTrY.setValue((int)corners[1].getY() + 1);
        cornerBrX.setValue((int)corners[2].getX() + 1);
        cornerBrY.setValue((int)corners[2].getY() + 1);
        cornerBlX.setValue((int)corners[3].getX() + 1);
        cornerBlY.setValue((int)corners[3].getY() + 1);
        updatingSpinners = false;
    }
}



/* End of File */
