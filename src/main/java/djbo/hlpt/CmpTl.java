/*
 * Defines a selection tool that grabs image areas changed over recent paint operations. It hands
 * that work to a CSlTlSubTl sub-tool and otherwise behaves as its base area-selection tool.
 */
package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

// Grabs an area based on comparing most recently touched area with the earlier part of the image.
final class CmpTl extends BaseAraSlMvTl
{
	// Instance.
	private CSlTlSubTl compareSubTool;
	// =================================================================

	CmpTl(HFrm f, ImCanv p)
	{
		super(f, p);
	}
	@Override
	final String getIconName()
	{
		return "compare_hist.gif";
	}
	@Override
	final String getToolName()
	{
		return Lang.instance.compareEarlier;
	}
	@Override
	final HPopupWin createPopupWindow(PaintOpInfo paintE)
	{
		compareSubTool = new CSlTlSubTl(frame, canvas, this);
		// A new sub-tool is created and stored in the base class's subTool field before the base
		// builds the popup, so the popup uses this fresh instance.
		subTool = compareSubTool;

		return super.createPopupWindow(paintE);
	}
	@Override
	final void writeHelp(StyledDocument doc)
	{
		DocumentUtils.appendRuns(doc, new Object[][]
			{
				{"    "}, {getIcon()},
				{"  "}, {"Compare and Grab Tool", "bold_und"},
				{"   Grabs areas of the image that have recently changed."},

				{"\n\n              Enter the number of paint operations to look back over."},

				{"\n\n              This is a slightly stranger selection tool but it may be useful occasionally"},
				{"\n              if you want to grab everything that's changed over one or more paint operations."},
			}
		);
	}
}
