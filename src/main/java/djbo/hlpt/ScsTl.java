/*
 * Provides the scissors member of the area selection tools: it supplies an icon file name, a
 * localized tool name and a help text, and it builds its own sub tool whenever a popup is
 * requested. writeHelp appends three batches of runs to the given document: two describe every
 * area selection tool and the third covers this tool alone. Each run is a small array holding
 * text, an icon, or text followed by a style name such as bold_und or regular_und.
 * createPopupWindow must assign the inherited subTool field before it delegates to the base class,
 * which then builds the window.
 */
package djbo.hlpt;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

/**
 * Cut tool. Allows parts of the image to be manipulated separately from the
 * rest.
 *
 */
final class ScsTl extends BaseAraSlMvTl {
    /**
     * Created anew on every createPopupWindow call, so it always refers to the sub tool of the most
     * recently built panel.
     */
    private ScsSlTlSubTl scissorsSubTool;

    /**
     * Only the frame and canvas are handed to the base class here; no sub tool is built yet, so
     * scissorsSubTool stays null until the first createPopupWindow call.
     */
    ScsTl(HFrm f, ImCanv c) {
        super(f, c);
    }

    @Override
    final String getIconName() {
        // writeHelp also loads this file name directly as the first of the four tool icons in its
        // shared header.
        return "area_selection.png";
    }

    @Override
    final String getToolName() {
        // Read from the Lang singleton, so the name follows the current language; writeHelp
        // concatenates the same string into its sentences about cut shapes, which keeps the help
        // wording in step with the label.
        return Lang.instance.scissors;
    }

    @Override
    final void writeHelp(StyledDocument doc) {
        // First batch: four icons separated by spaces, a bold underlined title, then text that
        // embeds the frame's finish selection button icon, so the help shows the button's actual
        // image and not a copy that could drift.
        DocumentUtils.appendRuns(doc, new Object[][] {
                {"    ", }, {UIUtils.loadIcon("area_selection.png"), }, {"  ", },
                {UIUtils.loadIcon("lasso.gif"), },
                {"  ", }, {UIUtils.loadIcon("wand.gif"), },
                {"  ", }, {UIUtils.loadIcon("compare_hist.gif"), }, {"  ", },
                {"Area Selection Tools", "bold_und", },
                {"   These 4 tools allow part of the image to be selected, cut, copied and moved.", },
                {"\n\n              Whenever an area is selected, the  ", },
                {frame.finishSelectionButton.getSelectedIcon(), },
                {"  button is switched on to the right of the window.", },
                {"\n              This means that all the tools can only paint inside the selected area.", }, });
        // Second batch, still shared by all area tools; tool names come from Lang so they match
        // the on-screen labels. The import menu item label has its periods turned into spaces and
        // is then trimmed, so a label such as "Import..." appears as "Import". The rounding
        // example icon is built at 50 percent in black.
        DocumentUtils.appendRuns(doc, new Object[][] {
                {"\n\n              A ", }, {"Cut shape", "regular_und", },
                {" can be chosen before a selection is made with the " + Lang.instance.scissors
                        + " or " + Lang.instance.lasso + ".", },
                {"\n              The cut line of the " + Lang.instance.scissors + " or "
                        + Lang.instance.lasso + " then follows the selected shape.  Note that cut shapes don't", },
                {"\n              apply to the " + Lang.instance.wand + " because it works by clicking on a single pixel and not by making a shape.", },
                {"\n              Some of the cut shapes have unique values that can be adjusted before an area is selected.", },
                {"\n              E.g. options to rotate the shape or specify the number of polygon sides or star points.", },
                {"\n              For the Freehand shape  ", }, {UIUtils.loadIcon("freehand_icon.png"), }, {"  ", },
                {", two special buttons are provided.  The [ ", }, {UIUtils.loadIcon("undo.png"), }, {" Back ] button undoes", },
                {"\n              the last freehand line segment.  The [ ", }, {UIUtils.loadIcon("green_tick.gif"), }, {" Grab Area ] button completes the cut and grabs the pixels.", },
                {"\n              Using the Freehand cut shape, hold down the [ Ctrl ] key to draw straight lines at 45 or 90 degrees.", },
                {"\n              For all other cut shapes, hold down the [ Ctrl ] key to keep the shape's width and height equal.", },
                {"\n\n              The ", }, {"Select by", "regular_und", }, {" choice affects how neighbouring pixels "
                        + "are grabbed by the " + Lang.instance.wand + " or " + Lang.instance.lasso + ".", },
                {" The options are as follows:\n              ", }, {"RGB", "regular_und", },
                {" - the standard choice for wand and lasso which finds pixels with similar " + Lang.instance.colour.toLowerCase() + " shade,"
                        + "\n              ", }, {"brightness and saturation.\n              ", },
                {"Hue", "regular_und", }, {" - finds pixels with similar " + Lang.instance.colour.toLowerCase()
                        + " shade but ignores brightness and saturation." + "\n              ", },
                {"E.g. able to select all greens if "
                        + "a shade of green is clicked on with the wand.\n              ", }, {"Saturation", "regular_und", },
                {" - finds pixels with similar " + Lang.instance.colour.toLowerCase() + " saturation (strength of " + Lang.instance.colour.toLowerCase() + ") but ignores"
                        + "\n              ", }, {"the brightness and actual " + Lang.instance.colour.toLowerCase() + " shade." + "\n              ", },
                {"Brightness", "regular_und", },
                {" - finds pixels with similar brightness but ignores " + Lang.instance.colour.toLowerCase() + " saturation and actual " + Lang.instance.colour.toLowerCase() + " shade." + "\n              ", },
                {"Luminance", "regular_und", }, {" - finds pixels with similar luminance but ignores "
                        + Lang.instance.colour.toLowerCase() + " saturation and actual " + Lang.instance.colour.toLowerCase() + " shade.", },
                {"\n\n              Shape corner ", }, {"Rounding", "regular_und", }, {"  ",
                        }, {PolyAngRndCmbo._PolyAngRndComboRenderer.createPercentIcon(50, Color.black), }, {"  ",
                        }, {"is available for some shapes.", },
                {"\n\n              The ", }, {"Cut", "regular_und", }, {", ", },
                {"Copy", "regular_und", }, {" and ", }, {"Delete", "regular_und", }, {" radio buttons to the "
                        + "left do the following:\n              ", }, {"Cut", "regular_und", },
                {" -  cuts out the selected area on moving it. Use the selected area "
                        + "Transparency Slider on the right side\n              ", }, {"to set how much is left behind.\n              ", },
                {"Copy", "regular_und", }, {" -  copies the selected area on moving it.\n              ", },
                {"Delete", "regular_und", }, {" -  deletes pixels in your selection and shows the background ", },
                {"in that area instead." + "\n              ", }, {"Use the selected area Transparency Slider on "
                        + "the right side to set how much is deleted" + "\n              ",
                }, {"and how much is left behind.", }, {"\n\n              Use the standard [ ", },
                {frame.cutButton.getIcon(), }, {" cut ] and [ ", }, {frame.copyButton.getIcon(), },
                {" copy ] buttons to cut or copy selected areas onto the clipboard.", },
                {"\n              Use the standard [ ", }, {frame.pasteButton.getIcon(), },
                {" paste ] button to paste images directly from the clipboard into HeliosPaint.",
                },
                {"\n              Images can also be pasted into HeliosPaint by "
                        + "dragging and dropping an image file onto", },
                {"\n              the paint canvas (e.g. from the desktop) or by "
                        + "using the ", }, {frame.importSelectionMenuItem.getText().replace('.', ' ').trim(),
                                "regular_und", }, {" menu option.", },
                {"\n\n              When pixels in a selected area have been grabbed, the area can be moved by the mouse or arrow keys.", },
                {"\n              To move an area with the mouse, move the pointer over it until it turns into a hand, then drag the area.", },
                {"\n              Hold down the [ Ctrl ] key to restrict movement to just up, down, left and right.", },
                {"\n\n              When an area is selected, the large ", }, {"Use selection as main image", "regular_und", },
                {" button on the right can be clicked.", },
                {"\n              See ", }, {"Selected Area controls", "regular_und", }, {" for more information.", }, });
        // Last batch, specific to the scissors; it uses getIcon() where the header loaded icons by
        // file name.
        DocumentUtils.appendRuns(doc, new Object[][] {
                {"\n\n    ", }, {getIcon(), }, {"  ", },
                {"Scissors Tool", "bold_und", }, {"   Selects an exact area using one of the ", },
                {"Cut shapes", "regular_und", },
                {"\n\n              After selecting the " + Lang.instance.scissors + ", simply drag out the shape you want to cut, copy or move.", }, });
    }

    @Override
    final HPopupWin createPopupWindow(PaintOpInfo mp) {
        // A new sub tool is made on each call and receives this tool, so a rebuilt panel never
        // reuses the sub tool object of an earlier one.
        scissorsSubTool = new ScsSlTlSubTl(frame, canvas, this);
        // The shared subTool field is assigned before super.createPopupWindow runs, so anything that
        // method builds sees this tool's sub tool rather than an earlier one or null.
        subTool = scissorsSubTool;
        // The window itself is built by the base class from mp, after subTool is in place.
        return super.createPopupWindow(mp);
    }
}
