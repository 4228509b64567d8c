/*
 * Wand selection tool built on the shared area-select-and-move tool. It adds the wand's icon name,
 * localized name and help page. When its popup window is built, it creates a WSlTlSubTl bound to
 * this tool and stores it both in its own field and in the inherited subTool before the base class
 * builds the popup.
 */
package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

// Wand for selecting pixels
final class WndTl extends BaseAraSlMvTl {

    /**
     * Stays null until createPopupWindow first runs. Each later call replaces it with a new
     * sub-tool.
     */
    private WSlTlSubTl wandSubTool;

    WndTl(HFrm owner, ImCanv canvas)
    {
        super(owner, canvas);
    }

    @Override
    final String getIconName()
    {
        return "wand.gif";
    }

    @Override
    final String getToolName()
    {
        return Lang.instance.wand;
    }

    @Override
    final HPopupWin createPopupWindow(PaintOpInfo info) {
        // Both assignments happen before super.createPopupWindow runs, so the base class already
        // holds the new wand sub-tool in subTool while it builds the popup.
        wandSubTool = new WSlTlSubTl(frame, canvas, this);
        subTool = wandSubTool;
        return super.createPopupWindow(info);
    }

    @Override
    final void writeHelp(StyledDocument doc)
    {
        // Each row is one run, holding either text or an icon plus an optional style name such as
        // "regular_und" or "bold". The text mixes fixed English with Lang strings, and colour
        // words are lower-cased to fit mid-sentence. The wandlass icons come from
        // UIUtils.loadIcon, which returns null if an image can't be read.
        DocumentUtils.appendRuns
                (
                        doc,
                        new Object[][]
                                {
                                        {"    "},
                                        {getIcon()},
                                        {"  "},
                                        {"Wand Tool", "bold_und"},
                                        {"   Grabs an area by expanding out from the pixel clicked on."},
                                        {"\n\n              Simply click somewhere on the image to grab pixels with the wand."},
                                        {"\n\n              Use the "},
                                        {"Local select", "regular_und"},
                                        {" option to grab only pixels that can be reached by expanding out from the one clicked on."},

                                        {"\n              Use the "},
                                        {"Global select", "regular_und"},
                                        {" option to grab all pixels on the paint canvas similar to the " +
                                                Lang.instance.colour.toLowerCase() + " clicked on."},

                                        {"\n              Use the "},
                                        {"Wand selection strength", "regular_und"},
                                        {" slider to increase / decrease the selection of neighbouring " +
                                                Lang.instance.colours + " "},
                                        {"\n              (only works up until the selected area is moved)."},

                                        {"\n              The "},
                                        {Lang.instance.neighbourRule, "regular_und"},
                                        {" lets you decide if the wand will also grab diagonally adjacent pixels (8 neighbours)"},
                                        {"\n              or only pixels up, down, left and right (4 neighbours)."},

                                        {"\n              If the  "},
                                        {UIUtils.loadIcon("wandlass_ins.gif")},
                                        {"  button is filled then all pixels inside the borders of the area will be selected, "},
                                        {"\n              even if they are very different to the " +
                                                Lang.instance.colour.toLowerCase() + " of the pixel clicked on."},
                                        {"\n              E.g. if the  "},
                                        {UIUtils.loadIcon("wandlass_ins.gif")},
                                        {"  button is on and the body of a large black letter \""},
                                        {"O", "bold"},
                                        {"\" is clicked on with the wand, "},
                                        {"\n              then the black body and the inner white pixels will be grabbed."},
                                        {"\n              If the  "},
                                        {UIUtils.loadIcon("wandlass_no_ins.gif")},
                                        {"  button is hollow then only the black body will be selected."}
                                }
                );
    }
}
