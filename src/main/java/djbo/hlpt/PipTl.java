/*
 * Reads the composite pixel under the pointer, shows its HSV, RGB, hex and transparency values,
 * and on a drag copies that pixel into the canvas's primary paint, keeping either the current
 * colour or the current transparency if the user asks. createPopupWindow builds the overlay with
 * two preview sides, one for the current primary paint and one for the pixel under the pointer,
 * plus two grab check boxes; every event handler writes into the labels it creates. Mouse events
 * go through pickColorAt, which gives null off the image, into updateColorInfo, whose primary flag
 * picks the side to refresh. reset saves the check box states before dropping the widgets.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.text.StyledDocument;

/** Grabber Tool. */

final class PipTl extends Tl
{
    /**
     * Created in createPopupWindow and nulled in reset; updateColorInfo paints it when its primary
     * flag is true.
     */
    private SimplePntPnl previewPanel; //Currently selected or picked color preview colour.

    /**
     * Rows for the current primary paint, filled by updateColorInfo with primary true.
     */
    private JLabel primaryHsvLabel;
    private JLabel primaryRgbLabel;
    private JLabel primaryHexLabel;
    private JLabel primaryAlphaLabel;

    private SimplePntPnl secondaryPreview; //Hover color preview colour.

    /**
     * Rows for the pixel under the pointer, filled by updateColorInfo with primary false.
     */
    private JLabel secondaryHsvLabel;
    private JLabel secondaryRgbLabel;
    private JLabel secondaryHexLabel;
    private JLabel secondaryAlphaLabel;

    /**
     * These decide which channels onDrag copies; the listeners keep at least one selected, and the
     * states are stored under preference keys.
     */
    private JCheckBox grabColorCheck;
    private JCheckBox grabTransparencyCheck;

    PipTl(HFrm editor, ImCanv canvas)
    {
        super(editor, canvas);
    }

    @Override
    final String getIconName()
    {
        return "pipette.gif";
    }

    @Override
    final String getToolName()
    {
        return Lang.instance.pipetteTool;
    }

    @Override
    final void writeHelp(StyledDocument doc)
    {
        // Each inner array is a text run, a text run with a style name, or an icon; the colour
        // word comes from Lang and is lower-cased mid-sentence.
        DocumentUtils.appendRuns(doc, new Object[][]{
            {"    "}, {this.getIcon()}, {"  "},
            {Lang.instance.colour + " Grabber Tool:", "bold_und"},
            {"   Grabs a " + Lang.instance.colour.toLowerCase() +
             " wherever you click and makes it the chosen " +
             Lang.instance.colour.toLowerCase() + "."},
            {"\n\n              To preview a "},
            {"Pixel " + Lang.instance.colour + "", "regular_und"},
            {", hover the mouse pointer over the pixel on the main paint canvas."},
            {"\n              Click anywhere on the main paint canvas to select the " +
             Lang.instance.colour.toLowerCase() + " at that location."},
            {"\n              The " + Lang.instance.colour.toLowerCase() +
             " is then copied to the [ " }, {frame.colourCubeLabel.getIcon()},
             {" "}, {Lang.instance.colour + " and transparency", "regular_und"}, {" ] button on the left panel."},
            {"\n              The " + Lang.instance.colour.toLowerCase() +
             " can then be used in another tool (e.g. pencil) or edited first by clicking on the"},
            {"\n              [ "}, {frame.colourCubeLabel.getIcon()},
             {" "}, {Lang.instance.colour + " and transparency", "regular_und"}, {" ] button."},
            {"\n\n              You can choose to grab both "},
            {Lang.instance.colour.toLowerCase() + " and transparency", "regular_und"},
            {", "}, {Lang.instance.colour.toLowerCase() + " only", "regular_und"},
            {"\n               or "}, {"transparency only", "regular_und"},
            {"  from the place you click on."},
            {"\n              Select only the " + Lang.instance.colour.toLowerCase() +
             " [ "}, {UIUtils.loadIcon("colour_cube.gif")}, {" ] option to grab " + Lang.instance.colour.toLowerCase() +
             " with no change to transparency."},
            {"\n              Select only the transparency [ "},
            {UIUtils.loadIcon("trans_small.gif")}, {" ] option to grab transparency with no change to " +
             Lang.instance.colour.toLowerCase() + "."}});
    }

    /**
     * The widgets go into the inherited overlay field rather than a separate window, and null is
     * returned.
     */
    @Override
    final HPopupWin createPopupWindow(PaintOpInfo paintEvent)
    {
        //Create primary color preview side.
        JPanel previewPan = new JPanel(new GridLayout(2, 1, 0, 5));
        JLabel label1;
        // This bold font is reused for the pixel-side heading so both headings match.
        Font f = (label1 = new JLabel(Lang.instance.currentLabel)).getFont().deriveFont(Font.BOLD);
        label1.setFont(f);
        previewPan.add(label1);

        previewPanel = new SimplePntPnl();
        // The pixel-side preview copies this size, so both swatches stay 90 by 18.
        previewPanel.setPreferredSize(new Dimension(90, 18));
        previewPan.add(previewPanel);

        JPanel infoPan = new JPanel(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();

        primaryHsvLabel = new JLabel();
        primaryRgbLabel  = new JLabel();
        primaryHexLabel   = new JLabel();
        primaryAlphaLabel = new JLabel();
        JLabel empty1 = new JLabel();
        // Without the spacer, the info column would shrink when the rows are cleared to their
        // short prefixes.
        empty1.setPreferredSize(new Dimension(130, 1));

        // A single constraints object serves both info panels; only gridy changes per row, so the
        // WEST anchor and the insets carry over to the second panel.
        cons.gridy = 0;
        cons.anchor = GridBagConstraints.WEST;
        cons.insets = new Insets(1, 0, 1, 0);
        infoPan.add(primaryHsvLabel, cons);
        cons.gridy = 1;
        infoPan.add(primaryRgbLabel, cons);
        cons.gridy = 2;
        infoPan.add(primaryHexLabel, cons);
        cons.gridy = 3;
        infoPan.add(primaryAlphaLabel, cons);
        cons.gridy = 4;
        infoPan.add(empty1, cons); //Fixed-width spacer for the info column.

        JPanel pan = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 0));
        pan.add(previewPan);
        pan.add(infoPan);

        //Create secondary color preview side.
        JPanel previewPan2 = new JPanel(new GridLayout(2, 1, 0, 5));
        JLabel label2;
        label2 = new JLabel(Lang.instance.pixelLabel);
        label2.setFont(f);
        previewPan2.add(label2);

        secondaryPreview = new SimplePntPnl();
        secondaryPreview.setPreferredSize(previewPanel.getPreferredSize());
        previewPan2.add(secondaryPreview);

        JPanel infoPan2 = new JPanel(new GridBagLayout());

        secondaryHsvLabel = new JLabel();
        secondaryRgbLabel  = new JLabel();
        secondaryHexLabel   = new JLabel();
        secondaryAlphaLabel = new JLabel();
        JLabel empty2 = new JLabel();
        empty2.setPreferredSize(new Dimension(130, 1));

        cons.gridy = 0;
        infoPan2.add(secondaryHsvLabel, cons);
        cons.gridy = 1;
        infoPan2.add(secondaryRgbLabel, cons);
        cons.gridy = 2;
        infoPan2.add(secondaryHexLabel, cons);
        cons.gridy = 3;
        infoPan2.add(secondaryAlphaLabel, cons);
        cons.gridy = 4;
        infoPan2.add(empty2, cons); //Fixed-width spacer for the info column.

        JPanel pan2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 0));
        pan2.add(previewPan2);
        pan2.add(infoPan2);

        //Create preview side divider.
        JPanel bothPreviewsPan = new JPanel(new BorderLayout(0, 4));
        // Despite its name, this panel holds only the pixel side and the separator to its right;
        // the primary side sits in the panel built further down.
        bothPreviewsPan.add(pan2, BorderLayout.WEST);
        JSeparator separa;
        (separa = new JSeparator(JSeparator.VERTICAL)).setPreferredSize(new Dimension(2, 10));
        bothPreviewsPan.add(separa, BorderLayout.CENTER);

        //Add check boxes.
        grabColorCheck = new JCheckBox();
        grabTransparencyCheck = new JCheckBox();
        // Both boxes default to checked; the keys match the ones saveSettings writes.
        grabColorCheck.setSelected(PFileManager.getBoolean("colgrabber_grab_col", true));
        grabTransparencyCheck.setSelected(PFileManager.getBoolean("colgrabber_grab_trans", true));
        grabColorCheck.setToolTipText(Lang.instance.grabColourTip);
        grabTransparencyCheck.setToolTipText(Lang.instance.grabTransparencyTip);
        frame.bindKeyActions(grabColorCheck, null);
        frame.bindKeyActions(grabTransparencyCheck, null);

        //Always keep at least one checked.
        grabColorCheck.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                // Unchecking this box while the other is already off re-checks it. Example: only
                // colour is on and the user clicks it, so a DESELECTED event arrives, transparency
                // is false, and colour is selected again. The SELECTED event this raises fails the
                // test and is ignored.
                if (event.getStateChange() == ItemEvent.DESELECTED &&
                    grabTransparencyCheck.isSelected() == false)
                {
                    grabColorCheck.setSelected(true);  //Keep at least one checked.
                }
            }
        });
        // Mirror of the colour listener, so no click can leave both boxes off.
        grabTransparencyCheck.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                if (event.getStateChange() == ItemEvent.DESELECTED &&
                    grabColorCheck.isSelected() == false)
                {
                    grabTransparencyCheck.setSelected(true); //Keep at least one checked.
                }
            }
        });

        JPanel colorCheckPan = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JPanel transCheckPan = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        colorCheckPan.add(new JLabel(UIUtils.loadIcon("colour_cube.gif")));
        colorCheckPan.add(grabColorCheck);
        transCheckPan.add(new JLabel(UIUtils.loadIcon("trans_small.gif")));
        transCheckPan.add(grabTransparencyCheck);

        // Stacks the colour option above the transparency option.
        JPanel checkOuterPan = new JPanel(new BorderLayout(0, 5));
        checkOuterPan.add(colorCheckPan, BorderLayout.NORTH);
        checkOuterPan.add(transCheckPan, BorderLayout.SOUTH);

        JPanel checkFlowPan = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 0)); //Keeps it to the left.
        checkFlowPan.add(checkOuterPan);

        //Put it all together.
        JPanel panel;
        (panel = new JPanel(new BorderLayout(0, 4))).add(pan, BorderLayout.WEST);
        (separa  = new JSeparator(JSeparator.VERTICAL)).setPreferredSize(new Dimension(2, 10));
        panel.add(separa, BorderLayout.CENTER);

        // Left to right, the overlay shows the primary side, then the pixel side, then the check
        // boxes.
        overlay = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)); //Keeps layout to the left.
        overlay.add(panel);
        overlay.add(bothPreviewsPan);
        overlay.add(checkFlowPan);

        //Initialize displayed color info.
        updateColorInfo(canvas.primaryPaint.paint, canvas.getTransparency(), true);
        updateColorInfo(null, 0, false);

        return null;
    }

    @Override
    final void reset(PaintOpInfo paintEvent)
    {
        // Settings are saved first because saveSettings reads the check boxes, which are nulled
        // below.
        saveSettings();
        previewPanel = null;
        primaryHsvLabel = null;
        primaryRgbLabel = null;
        primaryHexLabel = null;
        primaryAlphaLabel = null;
        secondaryPreview = null;
        secondaryHsvLabel = null;
        secondaryRgbLabel = null;
        secondaryHexLabel = null;
        secondaryAlphaLabel = null;
        grabColorCheck = null;
        grabTransparencyCheck = null;
        super.reset(paintEvent);
    }

    /**
     * Each drag step grabs the pixel under the pointer. Off the image, nothing changes.
     */
    @Override
    final void onDrag(PaintOpInfo paintEvent, boolean mouseDown)
    {
        Color col;
        if ((col = pickColorAt(paintEvent)) == null) return;
        // The pixel side shows the raw grabbed pixel before it is mixed with the current paint.
        updateColorInfo(col, col.getAlpha(), false);

        // With both boxes checked, the pixel is used as is. With colour only, the pixel's RGB is
        // paired with the canvas transparency.
        if (grabColorCheck.isSelected() == true &&
            grabTransparencyCheck.isSelected() == false)
        {
            //Grabbing colour only so add current transparency.
            col = new Color(col.getRed(), col.getGreen(), col.getBlue(), canvas.getTransparency());
        }
        else
        if (grabColorCheck.isSelected() == false &&
            grabTransparencyCheck.isSelected() == true)
        {
            //Grabbing transparency only.
            col = new Color(canvas.primaryPaint.colour & 0x00FFFFFF | col.getAlpha() << 24, true);
        }

        canvas.setColour(col, grabColorCheck.isSelected());
        // Refreshes the primary side so it shows the newly grabbed paint.
        onPaintChanged(canvas.primaryPaint.paint);
    }

    @Override
    final void onEnter(PaintOpInfo paintEvent)
    {
        Color col;
        // Off the image, the pixel side is cleared; the 255 is ignored because a null paint shows
        // no alpha.
        if ((col = pickColorAt(paintEvent)) == null)
        {
            updateColorInfo(col, 255, false);
            return;
        }
        updateColorInfo(col, col.getAlpha(), false);
    }

    @Override
    final void onLeave(PaintOpInfo paintEvent)
    {
        // Leaving the canvas clears the pixel side.
        updateColorInfo(null, 255, false);
    }

    @Override
    final void onPaintChanged(Paint paint)
    {
        updateColorInfo(canvas.primaryPaint.paint, canvas.getTransparency(), true);
    }

    @Override
    final void onRelease(PaintOpInfo paintEvent)
    {
        // Release and hover only preview the pixel under the pointer; only onDrag changes the
        // paint.
        Color col = pickColorAt(paintEvent);
        updateColorInfo(col, col == null ? 255 : col.getAlpha(), false);
    }

    @Override
    final void onHover(PaintOpInfo paintEvent)
    {
        Color col = pickColorAt(paintEvent);
        updateColorInfo(col, col == null ? 255 : col.getAlpha(), false);
    }

    private Color pickColorAt(PaintOpInfo paintEvent)
    {
        // Valid coordinates run from 0 to width minus 1 and from 0 to height minus 1. Example:
        // with a width of 100, x of 100 gives null.
        if (paintEvent.coord == null ||
            paintEvent.coord.x < 0 ||
            paintEvent.coord.y < 0 ||
            paintEvent.coord.x >= canvas.getImageWidth() ||
            paintEvent.coord.y >= canvas.getImageHeight())
        {
            //Coordinates are out of bounds of image.
            return null;
        }

        int col = selection.getCompositePixel(paintEvent.coord.x, paintEvent.coord.y);
        // The int is read as ARGB with its alpha kept, so translucent pixels keep their
        // transparency.
        return new Color(col, true);
    }

    /** Displays colour info; paint can be null to clear the info. */
    private void updateColorInfo(Paint paint, int alpha, boolean primary)
    {
        // The prefixes are always shown. With a null paint, only the prefixes remain and no alpha
        // is added.
        String hsv = Lang.instance.hsvLabel + ":   ";
        String rgb = Lang.instance.rgbLabel + ":   ";
        String hex = Lang.instance.rgbLabel + " (HEX):   ";
        String alp = Lang.instance.transparencyLabel + ":  ";

        // The preview takes the label background, so the swatch blends in and looks empty.
        if (paint == null)
        {
            //Clear all.
            paint = primaryHsvLabel.getBackground();
        }
        else
        {
            if (paint instanceof Color)
            {
                Color col = (Color) paint;

                //HEX
                int[] rgbVals = new int[]{col.getRed(), col.getGreen(), col.getBlue()};
                // Each channel is padded to two upper-case hex digits. Example: 10 becomes "0A"
                // and 255 stays "FF", so (10, 0, 255) gives "0A00FF".
                String hexStr = "";
                for (int i = 0; i < 3; i ++)
                {
                    String rgbVal;
                    hexStr += ((rgbVal = Integer.toHexString(rgbVals[i]).toUpperCase()).length() == 0 ?
                               "00" :
                               rgbVal.length() == 1 ? "0" + rgbVal : rgbVal);
                }

                //HSV
                float[] hsvVals = new float[3];
                Color.RGBtoHSB(rgbVals[0], rgbVals[1], rgbVals[2], hsvVals);
                // The hue fraction is scaled by 359, and saturation and value by 100. Example:
                // pure red (255, 0, 0) shows "0  100  100", and a hue fraction of 0.5 gives
                // round(179.5), which is 180.
                int h = Math.round(hsvVals[0] * 359f);
                int s = Math.round(hsvVals[1] * 100f);
                int v = Math.round(hsvVals[2] * 100f);

                hsv += h + "  " + s + "  " + v;
                rgb += rgbVals[0] + "  " + rgbVals[1] + "  " + rgbVals[2];
                hex += hexStr;
            }
            else
            {
                // A Paint that is not a Color gets italic not-a-colour text, which is why these
                // rows are wrapped with Lang.toHtml below.
                String notAColourText = "<i>" + Lang.instance.notAColour + "</i>";
                hsv += notAColourText;
                rgb += notAColourText;
                hex += notAColourText;
            }

            // Alpha is shown for any non-null paint, Color or not.
            alp += alpha;
        }

        if (primary == true)
        {
            primaryHsvLabel.setText(Lang.toHtml(hsv));
            primaryRgbLabel.setText(Lang.toHtml(rgb));
            primaryHexLabel.setText(Lang.toHtml(hex));
            // The alpha text has no html markup, so it is set without Lang.toHtml.
            primaryAlphaLabel.setText(alp);
            previewPanel.setPaint(paint);
        }
        else
        {
            secondaryHsvLabel.setText(Lang.toHtml(hsv));
            secondaryRgbLabel.setText(Lang.toHtml(rgb));
            secondaryHexLabel.setText(Lang.toHtml(hex));
            secondaryAlphaLabel.setText(alp);
            secondaryPreview.setPaint(paint);
        }
    }

    @Override
    final void saveSettings()
    {
        // The keys match those read in createPopupWindow, so the choices last until the next time
        // the popup opens.
        PFileManager.setBoolean("colgrabber_grab_col",
                grabColorCheck.isSelected());
        PFileManager.setBoolean("colgrabber_grab_trans",
                grabTransparencyCheck.isSelected());
    }
}
