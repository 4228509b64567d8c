/*
 * Defines the lasso tool: it supplies its icon file name and localized name, and each time its
 * popup window is created it builds a fresh lasso subtool bound to itself and installs it as the
 * inherited subTool before handing over to the base class. Its help text explains dragging around
 * an area, the shrink strength slider and the inside toggle button.
 */
package djbo.hlpt;

import javax.swing.Icon;
import javax.swing.text.StyledDocument;

final class LasTl extends BaseAraSlMvTl
{
	LasTl(HFrm frame, ImCanv canvas)
	{
		super(frame, canvas);
	}

	/** Stored subtool. */
	private LSlTlSubTl selectionSubTool;

	@Override
	final String getIconName()
	{
		return "lasso.gif";
	}

	@Override
	final String getToolName()
	{
		return Lang.instance.lasso;
	}

	@Override
	final HPopupWin createPopupWindow(PaintOpInfo paintOpInfo)
	{
		// A new subtool is made on every call, replacing any earlier one, and it is assigned to
		// subTool before super.createPopupWindow runs so the base class already sees it when
		// building the window.
		selectionSubTool = new LSlTlSubTl(frame, canvas, this);
		subTool = selectionSubTool;

		return super.createPopupWindow(paintOpInfo);
	}

	@Override
	final void writeHelp(StyledDocument document)
	{
		// Each row is one run for appendRuns: a lone string or icon, or a string paired with a
		// style name such as bold_und.
		DocumentUtils.appendRuns(document, new Object[][] {
				{ "    " },
				{ getIcon() },
				{ "  " },
				{ "Lasso Tool", "bold_und" },
				{ "   Grabs an area by drawing around it and then tightening inwards." },
				{ "\n\n              After selecting the " + Lang.instance.lasso + ", simply drag around the area you want to grab." },
				{ "\n\n              Use the " },
				{ "Lasso shrink strength", "regular_und" },
				{ " slider to increase / decrease the tightness of the lasso " },
				{ "\n              (only works up until the selected area is moved)." },
				{ "\n              If the  " },
				{ UIUtils.loadIcon("wandlass_no_ins.gif") },
				{ "  button is hollow then the lasso works from inside out too, deselecting inner colours that are" },
				{ "\n              different to the pixel clicked on as the lasso is tightened." },
				{ "\n              E.g. if the  " },
				{ UIUtils.loadIcon("wandlass_no_ins.gif") },
				{ "  button is on and the body of a large black letter \"" },
				{ "O", "bold" },
				{ "\" is surrounded by the lasso, " },
				{ "\n              then only the black body will be grabbed but not the inner white pixels." },
				{ "\n              If the  " },
				{ UIUtils.loadIcon("wandlass_ins.gif") },
				{ "  button is filled then both the black body and inner white pixels will be selected." }
		});
	}
}
