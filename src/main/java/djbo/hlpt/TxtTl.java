/*
 * Runs the text tool: the user clicks the canvas to start a text block, types into it, drags it
 * about, and finally paints it onto the image. createPopupWindow builds the font, size, style,
 * justify, outline, line-spacing and rotation controls, restores their saved values, and creates
 * the TxtGraphOvrl that holds the text, caret and font. Every later mouse, key and control event
 * edits that overlay, and commitText is the one path that draws it onto the active surface.
 * Because the widgets and overlay are created in createPopupWindow, it must run before any other
 * member is used; reset commits, saves and then nulls them all.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class TxtTl extends Tl implements ItemListener, ActionListener {

/**
 * The two tabs hold the style and size controls and the rotation panel; the selected tab index is
 * saved and restored.
 */
private JTabbedPane tabPane;
/**
 * Holds the text being edited. Its getText returns null when no text block is open, and returns an
 * empty string when a block is open but holds no characters.
 */
private TxtGraphOvrl textOverlay;
private JComboBox fontCombo;
private JComboBox sizeCombo;
private JSpinner lineSpacingSpinner;
private JSpinner outlineWidthSpinner;
/**
 * Current font. The family and size come from the combos and the style comes from the bold and
 * italic toggles; each handler rebuilds it from the parts it does not change.
 */
private Font font;
/**
 * Mouse position of the previous step while the text is being dragged. It is null when no drag is
 * in progress, which routes onDrag and onRelease to their other branches.
 */
private Point anchorPoint=null;
/**
 * Origin for Ctrl-constrained dragging. Each later point is snapped to a horizontal or vertical
 * line through it; it is null when Ctrl is up.
 */
private Point dragPoint=null;
private JToggleButton boldToggle;
private JToggleButton italicToggle;
private JToggleButton underlineToggle;
private JToggleButton strikeToggle;
private JToggleButton strike2Toggle;
private JToggleButton outlineToggle;
private JToggleButton alignLeftToggle;
private JToggleButton alignCenterToggle;
private JToggleButton alignRightToggle;
private RotCtrlPl rotatePanel;
/**
 * Preference keys read in createPopupWindow. saveSettings writes the same key strings as literals,
 * so the two must stay equal or saved settings will not be restored.
 */
private static final String _FONT_OUTLINE_OPTION="text_tool_font_outline";
private static final String _OUTLINE_WIDTH_OPTION="text_tool_outline_width";
private JButton paintButton;
private static final String _ROTATE_OPTION="text_tool_rotate";
private static final String _ROTATE_TYPE_OPTION="text_tool_rotate_option";
private static final String _FONT_NAME_OPTION="text_tool_font_name";
private static final String _FONT_SIZE_OPTION="text_tool_font_size";
private static final String _FONT_STYLE_OPTION="text_tool_font_style";
private static final String _FONT_UNDERLINE_OPTION="text_tool_font_underlined";
private static final String _FONT_STRIKE_OPTION="text_tool_font_strike";
private static final String _FONT_STRIKE2_OPTION="text_tool_font_strike2";
private static final String _JUSTIFY_OPTION="text_tool_justify";
private static final String _LINESPACE_OPTION="text_tool_lnspace";
private static final String _TAB_IDX_OPTION="text_tool_tab_idx";

TxtTl(HFrm parent, ImCanv canv) {super(parent,canv);}

@Override
final String getIconName() {return "text_icon.gif";}

@Override
final String getToolName() {return Lang.instance.toolText;}

@Override
final void writeHelp(final StyledDocument doc) {
DocumentUtils.appendRuns(doc,new Object[][] {{"    "},{getIcon()},{"  "},{"Text Tool:","bold_und"},{"   Paints text with choice of font, size, style and rotation."},{"\n\n              To begin typing text, click on the paint canvas.  To create a new line, press Enter.  To cancel the text,"},{"\n              press Escape.  To move the text with the mouse, move the pointer over it until it turns into a hand,"},{"\n              then drag the text.  Hold down the [ Ctrl ] key to restrict movement to just up, down, left and right."},{"\n\n              To "},{"Rotate","regular_und"},{" the text, enter a rotation in degrees or choose -90, 0, 180, 90 and click the [ "},{UIUtils.loadIcon("rotate.png")},{" ] button."},{"\n\n              When you have finished writing the text, click the [ "},{UIUtils.loadIcon("green_tick.gif")},{" Finish ] button. "},{"\n\n              If an area of the image is selected (the  "},{frame.finishSelectionButton.getSelectedIcon()},{"  button is on), then only that area can be painted."},{"\n\n              Use the standard [ "},{frame.cutButton.getIcon()},{" cut ] and [ "},{frame.copyButton.getIcon()},{" copy ] buttons to cut or copy an image of the text onto the clipboard."},{"\n              Use the standard [ "},{frame.pasteButton.getIcon()},{" paste ] button to paste text directly from the clipboard into HeliosPaint."},{"\n\n              Tip: ","bold"},{"When you use the standard cut and paste buttons to cut the text and paste it back in as an image,"},{"\n              the image of the text will become the Selected Area.  This means it can be worked on as "},{"\n              a Selected Area, e.g. flipped, skewed, sprayed on, perspective transformed, filtered, etc."},{"\n              To do this, first type in some text, next click the [ "},{frame.cutButton.getIcon()},{" cut ] button, then finally click the [ "},{frame.pasteButton.getIcon()},{" paste ] button."}});
}

@Override
final void saveSettings() {
// Reads every widget, so this only works between createPopupWindow and reset; reset calls it
// before nulling the fields.
PFileManager.setString("text_tool_font_name",(String)fontCombo.getSelectedItem());
PFileManager.setString("text_tool_font_size",(String)sizeCombo.getSelectedItem());
// Stores the Font style bits as an int; createPopupWindow reads them back as a string and parses
// them, so 3 restores both bold and italic.
PFileManager.setInt("text_tool_font_style",font.getStyle());
PFileManager.setBoolean("text_tool_font_underlined",underlineToggle.isSelected());
PFileManager.setBoolean("text_tool_font_strike",strikeToggle.isSelected());
PFileManager.setBoolean("text_tool_font_strike2",strike2Toggle.isSelected());
PFileManager.setBoolean("text_tool_font_outline",outlineToggle.isSelected());
PFileManager.setString("text_tool_outline_width",outlineWidthSpinner.getValue().toString());
// Justify is stored as 0, 1 or 2, the same values as the align buttons' action commands.
PFileManager.setInt("text_tool_justify",textOverlay.getJustify());
rotatePanel.saveSettings("text_tool_rotate_option","text_tool_rotate");
PFileManager.setFloat("text_tool_lnspace",textOverlay.getLineSpacing());
PFileManager.setInt("text_tool_tab_idx",tabPane.getSelectedIndex());
}

@Override
final void onDrag(final PaintOpInfo op, final boolean isMouseDown) {
// Mouse press and drag steps arrive here with isMouseDown true. onRelease calls it with false when
// no text drag is active.
final PixelCoord imCoord=op.coord;
int ax=imCoord.x;
int ay=imCoord.y;
final PntOperable activeSurface=op.getOperable();
boolean redraw=false,allTextDeleted;
String text=textOverlay.getText();
// A null text counts as deleted too, so a press with no open block starts one at once instead of
// waiting for the release.
allTextDeleted=(text==null||text.length()==0);

// Clicking outside the text starts new text. A release (onRelease) or drag step with text present
// first commits it. A press with text present does nothing, so the commit waits for the release. A
// press inside the text (anchorPoint null) reaches the last branch and starts a drag.
if(anchorPoint==null && !textOverlay.contains(ax,ay)) {
// Committing first paints the old block into the image before the new block replaces it at the
// click point.
if(!isMouseDown && !allTextDeleted) {commitText(activeSurface);textOverlay.startText(ax,ay,canvas.primaryPaint.paint);redraw=true;}
else if(!isMouseDown || allTextDeleted) {textOverlay.startText(ax,ay,canvas.primaryPaint.paint);redraw=true;}
} else if(anchorPoint!=null) {
// With Ctrl held, the first drag step only records dragPoint. Later steps replace (ax,ay) with the
// point snapped to an axis through dragPoint, rounded to whole pixels.
if(canvas.ctrlDown) {if(dragPoint==null) {dragPoint=new Point(ax,ay);} else {Point2D p=Geo.constrainToAxis(dragPoint.x,dragPoint.y,ax,ay);ax=(int)Math.round(p.getX());ay=(int)Math.round(p.getY());}}
// Moves by the difference from the previous step, then makes the current point the new reference.
// For example, anchor (10,10) with the mouse at (14,17) calls moveBy(4,7) and sets the anchor to
// (14,17); an unchanged point skips the repaint.
if(anchorPoint.x!=ax || anchorPoint.y!=ay) {textOverlay.moveBy(ax-anchorPoint.x,ay-anchorPoint.y);anchorPoint.x=ax;anchorPoint.y=ay;redraw=true;}
} else {anchorPoint=new Point(ax,ay);if(canvas.ctrlDown) {dragPoint=new Point(ax,ay);}
}

if(redraw) {canvas.repaint();}

}

// Paints the typed text onto the given surface and clears the overlay
private void commitText(final  PntOperable op) {
// The caret is hidden before the overlay is drawn onto the surface.
textOverlay.setCaretVisible(false);
if(textOverlay.getText()!=null) {
// An open block with no characters is only discarded; nothing is drawn onto the surface.
if(textOverlay.getText().length()==0) {
textOverlay.clear();
canvas.repaint();
} else {
// The overlay is drawn onto the surface and afterApply runs before clear, because clear discards
// the text being painted.
op.applyOverlay(textOverlay);
textOverlay.afterApply(op);
op.commitSelectionIfAny();
textOverlay.clear();
canvas.repaint();
op.applyChanges(false,false,false);
}
}
// Runs in every case, including when no block is open, so Finish stays disabled until a character
// is typed again.
paintButton.setEnabled(false);
}

final void endPaint(final PaintOpInfo op, final boolean b) {
commitText(op.getOperable());
}

@Override
final void constrainChanged(final PaintOpInfo op,final boolean ctrlDown,final PixelCoord mousePos) {
// Pressing Ctrl during a drag restarts the axis constraint from the current mouse position.
// Releasing Ctrl removes it even when no drag is active.
if(ctrlDown) {if(anchorPoint!=null) {dragPoint=new Point(mousePos.x,mousePos.y);}} else {dragPoint=null;}
}

@Override
final void applyPending(final boolean commit) {endPaint(canvas.paintOpInfo,commit);}

@Override
final void refreshDisplay() {
super.refreshDisplay();
// Drops any typed text without painting it and forgets any drag in progress.
textOverlay.clear();
paintButton.setEnabled(false);
anchorPoint=null;
dragPoint=null;
}

@Override
final HPopupWin createPopupWindow(final PaintOpInfo op) {

tabPane=new JTabbedPane(JTabbedPane.TOP);
frame.addKeyBindingListener("TabPaneTab",tabPane);

boldToggle=UIUtils.createToggleButton("bold_font.gif", 7, 6, Lang.instance.fontStyleBoldTip);
italicToggle=UIUtils.createToggleButton("italic_font.gif", 7, 6, Lang.instance.fontStyleItalicTip);
underlineToggle=UIUtils.createToggleButton("underline_font.gif", 7, 6, Lang.instance.fontStyleUnderlineTip);
boldToggle.addActionListener(this);
italicToggle.addActionListener(this);
underlineToggle.addActionListener(this);
// Each control is registered with the frame's key bindings the same way.
frame.bindKeyActions(boldToggle,null);
frame.bindKeyActions(italicToggle,null);
frame.bindKeyActions(underlineToggle,null);

strikeToggle=UIUtils.createToggleButton("strikethru_font.gif", 7, 6, Lang.instance.fontStyleSingleStrikeTip);
strike2Toggle=UIUtils.createToggleButton("strikethru2_font.gif", 7, 6, Lang.instance.fontStyleDoubleStrikeTip);
strikeToggle.addActionListener(this);
strike2Toggle.addActionListener(this);
frame.bindKeyActions(strikeToggle,null);
frame.bindKeyActions(strike2Toggle,null);

outlineToggle=UIUtils.createToggleButton("outline_font.gif", 7, 6, Lang.instance.fontStyleOutlineTip);
outlineToggle.addActionListener(this);
frame.bindKeyActions(outlineToggle,null);

alignLeftToggle=UIUtils.createToggleButton("justifyl.gif", 7, 6, Lang.instance.textAlignLeft);
// The action commands "0", "1" and "2" are parsed in actionPerformed as the justify value passed
// to the overlay.
alignLeftToggle.setActionCommand("0");
alignCenterToggle=UIUtils.createToggleButton("justifyc.gif", 7, 6, Lang.instance.textAlignCentre);
alignCenterToggle.setActionCommand("1");
alignRightToggle=UIUtils.createToggleButton("justifyr.gif", 7, 6, Lang.instance.textAlignRight);
alignRightToggle.setActionCommand("2");
// The group keeps exactly one alignment button selected.
final ButtonGroup justifyGrp=new ButtonGroup();
justifyGrp.add(alignLeftToggle);
justifyGrp.add(alignCenterToggle);
justifyGrp.add(alignRightToggle);

alignLeftToggle.addActionListener(this);
alignCenterToggle.addActionListener(this);
alignRightToggle.addActionListener(this);
frame.bindKeyActions(alignLeftToggle,null);
frame.bindKeyActions(alignCenterToggle,null);
frame.bindKeyActions(alignRightToggle,null);

paintButton=new JButton(Lang.instance.finish,UIUtils.loadIcon("green_tick.gif"));
paintButton.setMargin(new Insets(4,2,3,3));
paintButton.setToolTipText("Paint text");
frame.bindKeyActions(paintButton,null);
// Lets Enter trigger Finish when it has focus; isEnterPressed stands back in that case.
UIUtils.addEnterKeyAction(paintButton);

// After committing, focus goes back to the canvas so the next keys reach the tool and not the
// button.
paintButton.addActionListener(new ActionListener() {public void actionPerformed(final ActionEvent e) {commitText(canvas.paintOpInfo.getOperable());canvas.repaint();canvas.requestFocus();}});

rotatePanel=new RotCtrlPl(PFileManager.getInt(_ROTATE_TYPE_OPTION,0),PFileManager.getString(_ROTATE_OPTION,""),"    Text rotation: ",true,true,frame);
rotatePanel.setListener(this);

final JPanel fontSizePl=new JPanel(new FlowLayout(FlowLayout.LEFT,3,2));
fontSizePl.add(UIUtils.createSpacerPanel(5,1));
fontSizePl.add(new JLabel(Lang.instance.fontLabel+": "));
final String[] fontNames=GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
fontCombo=new JComboBox(fontNames);
fontCombo.setRenderer(new _FontComboRenderer());
fontCombo.setMaximumRowCount(15);
frame.addKeyBindingListener("UneditableJComboBox",fontCombo);
UIUtils.disableKeySelection(fontCombo);
fontSizePl.add(fontCombo);

// The outline width is a percentage from 1 to 200, default 25. outlineScale divides it by 100, so
// 25 gives 0.25.
final SpinnerNumberModel snm=new SpinnerNumberModel(25,1,200,1);
outlineWidthSpinner=new JSpinner(snm);
UIUtils.setSpinnerColumns(outlineWidthSpinner,3);
outlineWidthSpinner.setToolTipText(Lang.format(Lang.instance.fontOutlineWidthTip,snm.getMinimum(),snm.getMaximum()));
// The saved width is read through getIntInRange with the spinner's bounds 1 to 200.
final int defOutlineWidth=PFileManager.getIntInRange(_OUTLINE_WIDTH_OPTION,25,1,200);
outlineWidthSpinner.setValue(new Integer(defOutlineWidth));
frame.addKeyBindingListener("EditableJComboBoxOrTextField",UIUtils.getSpinnerTextField(outlineWidthSpinner));

outlineWidthSpinner.addChangeListener(new ChangeListener() {public void stateChanged(final ChangeEvent e) {
// Re-sends the current toggle state together with the new width, so changing the width while the
// outline is off keeps it off.
textOverlay.setOutline(outlineToggle.isSelected(),outlineScale());
if(textOverlay.getText()!=null) {
canvas.repaint();
canvas.requestFocus();
}
}});

// Line spacing is a multiplier from 0.5 to 10 in steps of 0.01, default 1.
lineSpacingSpinner=new JSpinner(new SpinnerNumberModel(1d,0.5d,10d,0.01d));
UIUtils.setSpinnerColumns(lineSpacingSpinner,3);
lineSpacingSpinner.setToolTipText(Lang.instance.fontLineSpacingTip);
final float defLineSpace=PFileManager.getFloatInRange(_LINESPACE_OPTION,1f,0.5f,10f);
lineSpacingSpinner.setValue(new Double(defLineSpace));
frame.addKeyBindingListener("EditableJComboBoxOrTextField",UIUtils.getSpinnerTextField(lineSpacingSpinner));
lineSpacingSpinner.addChangeListener(new ChangeListener() {public void stateChanged(final ChangeEvent e) {
textOverlay.setLineSpacing(Float.parseFloat(lineSpacingSpinner.getValue().toString()));
if(textOverlay.getText()!=null) {
canvas.repaint();
canvas.requestFocus();
}
}});

final JPanel lineSpacingPl=new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
lineSpacingPl.add(new JLabel(Lang.instance.fontLineSpacingLabel+": "));
lineSpacingPl.add(lineSpacingSpinner);

final JPanel stylePl=new JPanel(new FlowLayout(FlowLayout.LEFT,3,0));
stylePl.add(UIUtils.createSpacerPanel(5,1));
stylePl.add(new JLabel(Lang.instance.fontStyleLabel+": "));
stylePl.add(boldToggle);
stylePl.add(italicToggle);
stylePl.add(underlineToggle);
stylePl.add(UIUtils.createSpacerPanel(2,1));
stylePl.add(strikeToggle);
stylePl.add(strike2Toggle);
stylePl.add(UIUtils.createSpacerPanel(18,1));
stylePl.add(alignLeftToggle);
stylePl.add(alignCenterToggle);
stylePl.add(alignRightToggle);
stylePl.add(UIUtils.createSpacerPanel(18,1));
stylePl.add(outlineToggle);
stylePl.add(outlineWidthSpinner);
stylePl.add(UIUtils.createSpacerPanel(18,1));
stylePl.add(lineSpacingPl);

final JPanel sizePl=new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
sizePl.add(new JLabel(Lang.instance.fontSizeLabel+": "));
// One entry for each size from 2 to 3000, so entry i-2 holds size i: index 0 is "2" and index 2998
// is "3000".
final String[] fontSizes=new String[2999];
for(int i=2;i<=3000;i++) {fontSizes[i-2]=String.valueOf(i);}
sizeCombo=new JComboBox(fontSizes);
UIUtils.setSmallFont(sizeCombo);
// Index 18 holds "20", the default size when no size has been saved.
sizeCombo.setSelectedIndex(18);
sizeCombo.setMaximumRowCount(20);
sizeCombo.setToolTipText(Lang.instance.fontSizeLabel);
frame.addKeyBindingListener("UneditableJComboBox",sizeCombo);
UIUtils.disableKeySelection(sizeCombo);

sizePl.add(sizeCombo);
fontSizePl.add(UIUtils.createSpacerPanel(15,1));
fontSizePl.add(sizePl);

final JPanel topPl=new JPanel(new BorderLayout());
topPl.add(fontSizePl,BorderLayout.NORTH);
topPl.add(stylePl,BorderLayout.SOUTH);

// Finish starts disabled because no text has been typed yet.
paintButton.setEnabled(false);
tabPane.addTab(" "+Lang.instance.fontStyleSizeTab+" ",UIUtils.loadIcon("text_small_icon.gif"),topPl);
tabPane.addTab(" "+Lang.instance.fontRotationLabel+" ",UIUtils.loadIcon("rotate.png"),rotatePanel);

overlay=new JPanel(new FlowLayout(FlowLayout.LEFT,0,2));
overlay.add(tabPane);overlay.add(UIUtils.createSpacerPanel(25,1));overlay.add(paintButton);

String defFontName,defFontSize,defStyle;
// A saved name that the combo does not list leaves the current selection in place.
if((defFontName=PFileManager.getString(_FONT_NAME_OPTION,null))!=null) {fontCombo.setSelectedItem(defFontName);}
if((defFontSize=PFileManager.getString(_FONT_SIZE_OPTION,null))!=null) {sizeCombo.setSelectedItem(defFontSize);}
fontCombo.setToolTipText((String)fontCombo.getSelectedItem());
int style=0;
if((defStyle=PFileManager.getString(_FONT_STYLE_OPTION,null))!=null) {
// Splits the saved style bits back into the two toggles; underline, strike and outline are saved
// separately as booleans.
style=Integer.parseInt(defStyle);
boldToggle.setSelected((style&Font.BOLD)==Font.BOLD);
italicToggle.setSelected((style&Font.ITALIC)==Font.ITALIC);
}
underlineToggle.setSelected(PFileManager.getBoolean(_FONT_UNDERLINE_OPTION,false));
strikeToggle.setSelected(PFileManager.getBoolean(_FONT_STRIKE_OPTION,false));
strike2Toggle.setSelected(PFileManager.getBoolean(_FONT_STRIKE2_OPTION,false));
outlineToggle.setSelected(PFileManager.getBoolean(_FONT_OUTLINE_OPTION,false));
final byte justifyOption=PFileManager.getByteInRange(_JUSTIFY_OPTION,(byte)0,(byte)0,(byte)2);
// A missing or out-of-range value falls back to left alignment through getByteInRange's default
// and bounds.
if(justifyOption==1) {alignCenterToggle.setSelected(true);} else if(justifyOption==2) {alignRightToggle.setSelected(true);} else {alignLeftToggle.setSelected(true);}

// The font is built from the restored combos and style bits. The overlay then receives every
// restored option before the listeners are attached.
font=new Font((String)fontCombo.getSelectedItem(),style,Integer.parseInt((String)sizeCombo.getSelectedItem()));

textOverlay=new TxtGraphOvrl(canvas,font);
textOverlay.setUnderline(underlineToggle.isSelected());
textOverlay.setStrike(strikeToggle.isSelected());
textOverlay.setDoubleStrike(strike2Toggle.isSelected());
textOverlay.setJustify(justifyOption);
textOverlay.setLineSpacing(defLineSpace);
textOverlay.setOutline(outlineToggle.isSelected(),outlineScale());
textOverlay.setRotation(rotatePanel.getAngle(false));
graphOverlays.add(textOverlay);

// Listeners are added only after the saved selections are applied, so restoring them does not fire
// itemStateChanged before textOverlay exists.
fontCombo.addItemListener(this);
sizeCombo.addItemListener(this);

// The saved tab index is clamped to the tabs that exist.
tabPane.setSelectedIndex(PFileManager.getIntInRange(_TAB_IDX_OPTION,0,0,tabPane.getTabCount()-1));

return null;
}

@Override
final void reset(final PaintOpInfo op) {
// The open text is painted first, then the settings are saved while the widgets still exist, and
// only then are the fields cleared.
endPaint(op,true);
saveSettings();
tabPane=null;
textOverlay=null;
fontCombo=null;
sizeCombo=null;
lineSpacingSpinner=null;
outlineWidthSpinner=null;
font=null;
anchorPoint=null;
dragPoint=null;
boldToggle=null;
italicToggle=null;
underlineToggle=null;
strikeToggle=null;
strike2Toggle=null;
outlineToggle=null;
alignLeftToggle=null;
alignCenterToggle=null;
alignRightToggle=null;
rotatePanel=null;
paintButton=null;
super.reset(op);
}

@Override
final boolean onKey(final KeyEvent keyEvent) {
// A null text means no block is open, so the key is left unconsumed for other handlers.
String text=textOverlay.getText();
boolean isConsumed=false;
if(text!=null) {
final char keyChar=keyEvent.getKeyChar();
// Backspace deletes the character before the caret and disables Finish when the text becomes
// empty.
if(keyChar=='\b') {
if(text.length()>0) {textOverlay.deleteBack(1);canvas.repaint();if(textOverlay.getText().length()==0) {paintButton.setEnabled(false);}isConsumed=true;}
} else if(keyChar!='\n' && !TxtGraphOvrl.isIgnoredChar(keyChar)) {
textOverlay.insertText(String.valueOf(keyChar));
canvas.repaint();
paintButton.setEnabled(true);
isConsumed=true;
}
}
return isConsumed;
}

@Override
final boolean isEnterPressed(PaintOpInfo pointOp) {
// When Finish or the rotation button has focus, Enter belongs to that button, so false is returned
// and no newline is inserted.
if(!paintButton.hasFocus() && !rotatePanel.getIconButton().hasFocus()) {
if(textOverlay.getText()!=null) {
textOverlay.insertText("\n");
canvas.repaint();
paintButton.setEnabled(true);
return true;
}
}
return false;
}

@Override
final void deletePressed() {
String text=textOverlay.getText();
// Forward delete only runs when the caret is before the end. It steps the caret right by one and
// deletes backwards, so "abc" with the caret at 1 becomes "ac" with the caret back at 1.
if(text!=null && textOverlay.getCaretPos()<text.length()) {
textOverlay.moveCaret(1);textOverlay.deleteBack(1);
canvas.repaint();if(textOverlay.getText().length()==0) {paintButton.setEnabled(false);}
}
}

@Override
final void onRelease(final PaintOpInfo op) {
// Releasing after a drag only ends the drag. Any other release goes through onDrag as a release,
// which may commit the old text and start a new block.
if(anchorPoint!=null) {anchorPoint=null;} else {onDrag(op,false);}
}

// Escape drops the text being typed without painting it.
@Override
final void escape() {refreshDisplay();}

@Override
final void onPaintChanged(final Paint color) {
// The paint is passed on even when no text is open, so the next block uses it.
textOverlay.setPaint(color);
final String text=textOverlay.getText();
if(text!=null && text.length()>0) {canvas.repaint();}
}

@Override
final void onOptionsChanged() {
final String text=textOverlay.getText();
if(text!=null && text.length()>0) {canvas.repaint();}
}

@Override
final void repaint() {
String text=textOverlay.getText();
if(text!=null) {
// Any open block, even an empty one, is committed or discarded instead of repainting the tool.
commitText(canvas.getActiveOperable());
} else {
super.repaint();
}
}

@Override
final void moveLeft() {textOverlay.moveCaret(-1);}
@Override
final void moveRight() {textOverlay.moveCaret(1);}

@Override
final void moveUp() {textOverlay.moveCaretLine(true);}
@Override
final void moveDown() {textOverlay.moveCaretLine(false);}

@Override
final Cursor getCursor(final PixelCoord imCoord) {
// The hand cursor marks text that a press can drag. The null check covers calls made before
// createPopupWindow or after reset.
return (textOverlay!=null && textOverlay.contains(imCoord.x,imCoord.y))?HFrm.handCursor:HFrm.defaultCursor;
}

private float outlineScale() {return Float.parseFloat(outlineWidthSpinner.getValue().toString())/100f;}

//ItemListener
public final void itemStateChanged(final ItemEvent itemEvent) {
// Only SELECTED events act, so a selection change that also fires a DESELECTED event rebuilds the
// font once.
if(itemEvent.getStateChange()==ItemEvent.SELECTED) {
final String selectedFont=(String)fontCombo.getSelectedItem();
// Shared by the font and size combos, so both are read and the current style is kept.
font=new Font(selectedFont,font.getStyle(),Integer.parseInt((String)sizeCombo.getSelectedItem()));
textOverlay.setFont(font);
fontCombo.setToolTipText(selectedFont);
final String text=textOverlay.getText();
if(text!=null) {canvas.repaint();}
canvas.requestFocus();
}
}

public final void actionPerformed(final ActionEvent e) {
Object source;
boolean redraw=false,updateTextStyle=false;
if((source=e.getSource())==underlineToggle) {
textOverlay.setUnderline(underlineToggle.isSelected());
redraw=updateTextStyle=true;
} else if(source==strikeToggle) {
// Single and double strike exclude each other: turning one on turns the other off, and both flags
// are then re-sent to the overlay.
if(strikeToggle.isSelected()) {strike2Toggle.setSelected(false);}
textOverlay.setStrike(strikeToggle.isSelected());textOverlay.setDoubleStrike(strike2Toggle.isSelected());
redraw=updateTextStyle=true;
} else if(source==strike2Toggle) {
if(strike2Toggle.isSelected()) {strikeToggle.setSelected(false);}
textOverlay.setStrike(strikeToggle.isSelected());textOverlay.setDoubleStrike(strike2Toggle.isSelected());
redraw=updateTextStyle=true;
} else if(source==outlineToggle) {
textOverlay.setOutline(outlineToggle.isSelected(),outlineScale());redraw=true;
} else if(source==rotatePanel) {
// Rotation leaves redraw false, so the inner requestFocus is skipped; the canvas still repaints
// when text is open and still takes focus below.
textOverlay.setRotation(rotatePanel.getAngle(true));
} else if(source==alignLeftToggle||source==alignCenterToggle||source==alignRightToggle) {
textOverlay.setJustify(Byte.parseByte(((JToggleButton)source).getActionCommand()));
redraw=updateTextStyle=true;
} else {
// Any other source here is the bold or italic toggle. The style is rebuilt from both, so bold plus
// italic gives Font.BOLD|Font.ITALIC while family and size are kept.
int style=0;
if(boldToggle.isSelected()) {style=Font.BOLD;}
if(italicToggle.isSelected()) {style|=Font.ITALIC;}
font=new Font(font.getFamily(),style,font.getSize());
textOverlay.setFont(font);
redraw=true;
}
final String text=textOverlay.getText();
if(text!=null) {
if(redraw) {canvas.requestFocus();}
// Underline, strike and justify changes skip redrawing when the text is empty. Rotation and font
// changes still repaint.
if(!updateTextStyle||text.length()>0) {
canvas.repaint();
}
}
canvas.requestFocus();
}

@Override
final boolean hasTextCaret() {return true;}

@Override
final void insertText(final String text,final Paint pt, final java.awt.Point pos) {
// Pasted text is added at the caret of an open block. Otherwise a block is started at pos with the
// given paint.
if(text!=null && text.length()>0) {
String origText=textOverlay.getText();
if(origText!=null) {
textOverlay.insertText(text);
} else {
textOverlay.startText(pos.x,pos.y,pt);
textOverlay.insertText(text);
// Shifts the new block so its bounds' top-left corner lands on pos. For example, pos (50,60) with
// bounds starting at (50,45) moves it by (0,15).
final Rectangle bounds=textOverlay.getTextBounds();
textOverlay.moveBy(pos.x-bounds.x,pos.y-bounds.y);
}
paintButton.setEnabled(true);
canvas.repaint();
}
}

@Override
final BufferedImage copyToolImage() throws AbortActionException {
// Returns an image of the text only when a block holds at least one character, otherwise null.
return((textOverlay!=null&&textOverlay.getText()!=null&&textOverlay.getText().length()>0)?textOverlay.renderImage():null);
}

@Override
final BufferedImage cutToolImage() throws AbortActionException {
String text;
// Cutting always closes an open block, even an empty one, for which the returned image is null.
if(textOverlay!=null && (text=textOverlay.getText())!=null) {
BufferedImage img=null;
if(text.length()>0) {
img=textOverlay.renderImage();
}
textOverlay.clear();
paintButton.setEnabled(false);
canvas.repaint();
return img;
}
return null;
}

/**
 * Draws each font name into an icon image so that the list shows every family in its own face.
 */
private class _FontComboRenderer extends JLabel implements ListCellRenderer {

private final int[][] sampleGlyphCodes={{4},{5},{6},{7},{8},{9},{11},{12}};

private _FontComboRenderer() {
super();
setOpaque(true);
setHorizontalAlignment(LEFT);
setVerticalAlignment(CENTER);
setPreferredSize(new Dimension(250,22));
}

public final Component getListCellRendererComponent(final JList list,final Object value,final int index,final boolean isSelected,final boolean cellHasFocus) {
final String s=(String)value;
final Color bg;
final Color fg;
// Colours follow the list's selection state; the text colour is derived from the foreground by
// Cols.adjustBrightness.
if(isSelected) {bg=list.getSelectionBackground();fg=list.getSelectionForeground();} else {bg=list.getBackground();fg=list.getForeground();}

final Color fontColour=Cols.adjustBrightness(fg,-30,0);
setBackground(bg);
setForeground(fontColour);

// A 15-point plain font is built for every cell drawn, so rendering cost grows with the number of
// rows shown.
final Font font=new Font(s,Font.PLAIN,15);
BufferedImage img=ImUtils.createArgb(250,22);
Graphics2D g2d=img.createGraphics();
// The image is filled with a transparent colour so the label's opaque background shows through
// around the text.
g2d.setColor(ImUtils.TRANSPARENT);
g2d.fillRect(0,0,250,22);
g2d.setColor(fontColour);
g2d.setFont(font);
// The baseline sits at half the cell height plus half the ascent, which roughly centres the
// glyphs: an ascent of 14 gives y = 18.
int y=11+g2d.getFontMetrics(font).getAscent()/2;
if(font.canDisplay('a') && font.canDisplay('z')) {
g2d.drawString(s,5,y);
} else {
// Font cannot show Latin letters: write the name in the list's font, then sample glyphs in the font itself
g2d.setFont(getFont());
String title=s+"  ";g2d.drawString(title,5,y);
int w=g2d.getFontMetrics(getFont()).stringWidth(title);
g2d.setFont(font);
final  FontRenderContext frc=g2d.getFontRenderContext();
int x=5+w;
for(int i=0;i<sampleGlyphCodes.length;i++) {
// Each row of sampleGlyphCodes is passed as glyph codes, not characters, so the samples show whatever
// glyphs sit at those codes in the font.
GlyphVector gv=font.createGlyphVector(frc,sampleGlyphCodes[i]);
g2d.drawGlyphVector(gv,x,y);
// Each sample advances x by 1.2 times its pixel width, rounded up, so a width of 10 gives a step
// of 12.
x+=(int)Math.ceil(1.2f*(gv.getPixelBounds(frc,0,0).width));
}
}
g2d.dispose();setIcon(new ImageIcon(img));
return this;
}

}

}
