/*
 * Builds and opens the program's user guide: a read-only styled text pane inside a scroll pane,
 * filled section by section from arrays of text and icon runs. The constructor does all the work.
 * It first registers named styles with initStyles, then hands one run array after another to
 * appendRuns, which appends each run at the end of the document. appendButtonEntries turns button
 * entries, or {icon, tooltip} pairs, into such runs. Content comes from the viewer passed in,
 * Lang.instance strings and HFrm's format tables. Styles must exist before any run names them, and
 * constructing an instance packs, centres and shows the window.
 */
package djbo.hlpt;

import java.awt.Dimension;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Each instance is the guide window itself; no fields are kept, so the text pane and document
 * built in the constructor are reachable afterwards only through the content pane.
 */
final class DocumentUtils extends JFrame
{
    DocumentUtils(HFrm viewer)
    {
        super();
        
        this.setTitle(Lang.instance.menuUserGuide);
        
        // The guide reuses the viewer's window icon, and disposing on close frees only this frame,
        // so the viewer stays open when the guide is closed.
        this.setIconImage(viewer.getIconImage());
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        UIUtils.addEscapeKeyAction(this);
        
        final JTextPane tp = new JTextPane();
        // setEditable(false) blocks only edits made through the user interface; the appendRuns
        // calls below insert through the document model, which this flag does not stop.
        tp.setEditable(false);
        final StyledDocument document = tp.getStyledDocument();
        // initStyles must run before the first appendRuns call, because every run looks its style
        // up by name and icon styles take "regular" as their parent.
        initStyles(document);     
        // pack() later sizes the window from the scroll pane's preferred size of 710 x 450, not
        // from this size given to the text pane.
        tp.setSize(new Dimension(620, 450));
        final JScrollPane sp = new JScrollPane(tp);
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setPreferredSize(new Dimension(710, 450));
                
        // Each section is an array of runs handed to appendRuns; tbCompList is reassigned for
        // every section and only read after each assignment, so earlier arrays are never changed.
        Object[][] tbCompList = {{"\n"}};
        appendRuns(document, tbCompList);
        
        tbCompList = new Object[][]{{"Main Tools", "head2"}, {"\n\n"}};
        appendRuns(document, tbCompList);
        
        // The component count is read once, so the loop expects the toolbar's contents to stay
        // fixed while the guide is built.
        final int count = viewer.toolBar.getComponentCount();
        for (int t = 0; t < count; t++)
        {
            // Every toolbar component must be a JToggleButton with an entry in toolButtons. Any
            // other component causes a ClassCastException, and a missing entry causes a
            // NullPointerException at writeHelp.
            final JToggleButton b = (JToggleButton) viewer.toolBar.getComponent(t);
            final Tl tool = (Tl) viewer.toolButtons.get(b);
            // Each tool appends its own help text to the shared document at the current end. The
            // two single-newline runs that follow leave a blank line before the next tool.
            tool.writeHelp(document);
            // A String[][] can be assigned to the Object[][] variable through array covariance;
            // this works because appendRuns only reads the arrays and never stores into them.
            tbCompList = new String[][]{{"\n"}, {"\n"}};
            appendRuns(document, tbCompList);
        }
        
        // Icons and text mix in one section here: the colour chooser's menu icon sits inline
        // between two text runs, so it appears inside the sentence where it is mentioned.
        tbCompList = new Object[][]{{"\n"},
                                     {Lang.instance.colourAndPaints, "head2"},
                                     {"\n"},
                                     {"\n              To select a paint, click the  "},
                                     {viewer.colourChooserMenuItem.getIcon()},
                                     {" button on the left panel to open the "},
                                     {Lang.instance.colourAndPaints, "regular_und"},
                                     {" window."},
                                     {"\n              There are two types of paint: "},
                                     {Lang.instance.normalColour, "regular_und"}, {" and "}, {Lang.instance.texturePaint, "regular_und"},
                                     {".\n\n              "},
                                     {Lang.instance.normalColour, "bold_und"},
                                     {"\n              This is plain " + Lang.instance.coloured + " paint (red, green, blue, yellow etc)."},                                     
                                     
                                     {"\n\n              With "},
                                     {Lang.instance.normalColour, "regular_und"},
                                     {" selected, the tabs allow the " + Lang.instance.colour.toLowerCase() + " to be changed by choosing from preset " + Lang.instance.colour.toLowerCase()},
                                     {"\n              "},
                                     {"Swatches", "regular_und"},
                                     {", adjusting "},
                                     {"HSB", "regular_und"},
                                     {" (Hue, Saturation, Brightness) or adjusting "},
                                     {"RGB", "regular_und"},
                                     {" (Red, Green, Blue)."},

                                     {"\n\n              The last tab allows the level of "},
                                     {"Transparency (alpha)", "regular_und"},
                                     {" in the paint to be changed. If a paint with some transparency"},
                                     {"\n              is painted (e.g. by using the paint brush), then the " + Lang.instance.colours + " underneath will 'shine through' the new paint."},
                                     {".\n\n              "},
                                    
                                     {Lang.instance.texturePaint, "bold_und"},
                                     {"\n              This is paint created from an image you download, have on your computer or make with HeliosPaint."},
                                     {"\n              The image will usually be a pattern - wood grain, metal, fire, water, grass, stone or brick for example."},
                                     {"\n              Using a "},
                                     {Lang.instance.texturePaint, "regular_und"},
                                     {" then lets you paint lines, shapes and letters in your chosen pattern."},
                                     
                                     {"\n\n              With "},
                                     {Lang.instance.texturePaint, "regular_und"},
                                     {" selected, the first tab allows a texture to be loaded from disk / saved to disk."},
                                     {"\n              You can also "},
                                     {Lang.instance.flip, "regular_und"},
                                     {" and "},
                                     {Lang.instance.rotate, "regular_und"},
                                     {" your texture, paste in a texture image from the clipboard,"},
                                     {"\n              drag and drop in a texture image from a page on the internet"},
                                     {"\n              or copy one in from your HeliosPaint "},
                                     {Lang.instance.selectedArea, "regular_und"},
                                     {"."},
                                     
                                     {"\n\n              The last tab allows the level of "},
                                     {"Transparency", "regular_und"},
                                     {" in the paint to be changed."}};
                
        // Runs are appended in array order, so the order of entries in the literal above is
        // exactly the reading order in the guide.
        appendRuns(document, tbCompList);
        
        // Sections declared as String[][] can hold only text runs; storing an Icon in one would
        // throw ArrayStoreException, which is why sections that contain icons use Object[][].
        tbCompList = new String[][]{{"\n\n\n"}, 
                                     {Lang.instance.backgroundPaperColour, "head2"},
                                     {"\n"},
                                     {"\n              Under the '" + Lang.instance.menuTools},
                                     {"' menu, select  "},
                                     {Lang.instance.setBackgroundPaperColour, "regular_und"},
                                     {"  to change the background " + Lang.instance.colour.toLowerCase() + "."},
                                     {"\n"},
                                     {"\n              Background " + Lang.instance.colour.toLowerCase() + " is set by using the preset " + Lang.instance.colour.toLowerCase() + " "},
                                     {"Swatches", "regular_und"},
                                     {","},
                                     {"\n              adjusting "},
                                     {"HSB", "regular_und"},
                                     {" (Hue, Saturation, Brightness) or adjusting "},
                                     {"RGB", "regular_und"},
                                     {" (Red, Green, Blue)."}, 
                                     
                                     {"\n"},
                                     {"\n              If you are working with transparent images or icons and want to keep the transparency,"},
                                     {"\n              you may wish to select the "}, {Lang.instance.backgroundColourNone, "regular_und"}, {" option."},
                                     {"\n              Tip: ", "bold"}, {"To save a transparent image without losing transparency information, use the 'PNG' format."}};
        appendRuns(document, tbCompList);

        tbCompList = new String[][]{{"\n\n\n"}, 
                                     {"Top Toolbar", "head2"},
                                     {"\n\n"}};
        appendRuns(document, tbCompList);
        
        // Every entry here is a button, so appendButtonEntries takes the label from each button's
        // own icon and tooltip text; the second element is the description shown after the label.
        final Object[][] toolbarEntries = {{viewer.newButton, "Create a new blank image with a specified width and height.  The current image is discarded."},
                                           {viewer.openButton, "Open an image from file for editing.  The current image is discarded."},
                                           {viewer.saveButton, "Save the current image to file."},
                                           {viewer.printButton, "Print the current image."},
                                           {viewer.undoButton, "Undo the last paint operation."},
                                           {viewer.redoButton, "Redo the last paint operation."},
                                           {viewer.cutButton, "Cut out the entire image, the selected area or text box to the clipboard."},
                                           {viewer.copyButton, "Copy the entire image, the selected area or text box to the clipboard."},
                                           {viewer.pasteButton, "Paste in an image or some text from the clipboard."}};
        
        // An eight-space indent precedes each entry, giving a line such as "        [icon]
        // Tooltip:   Save the current image to file." followed by a newline.
        appendButtonEntries(toolbarEntries, document, "        ");
        
        tbCompList = new String[][]{{"\n\n"}, 
                                    {"Top Menu", "head2"},
                                    {"\n\n"}};     
        appendRuns(document, tbCompList);
        
        // The three strings that start with spaces instead of a menu name are continuation lines
        // of the Settings entry; each is printed as a separate line by the loop below.
        final Object[] tbMenuEntries = {Lang.instance.menuFile + "           -   New image. Opening and saving image files. Export to PDF. Printing and print preferences.",
                                         Lang.instance.menuEdit + "           -   Undo and redo. Cut, copy and paste. Select all. Import selection. Export selection.",
                                         Lang.instance.menuTools + "        -   Select " + Lang.instance.colour.toLowerCase() + " and transparency. Set background " + Lang.instance.colour.toLowerCase() + ". Set canvas size. Full screen view.",
                                         Lang.instance.menuSettings + "   -   Use antialiasing (reduce jagged edges).",
                                         "                      Choose skin. Show line animations. Show image edge. Disable undo/redo.",
                                         "                      Save settings file \"" + PFileManager.getSettingsFileName() + "\" for portable use (e.g. for carrying on USB memory stick).",
                                         "                      Reset settings on exit.",
                                         Lang.instance.menuHelp + "         -   " + Lang.instance.menuUserGuide + ". " + "HeliosPaint" + " website. About " + "HeliosPaint" + "."};
        
        for (int i = 0; i < tbMenuEntries.length; i++)
        {
            // Each menu line becomes two regular-style runs, an eight-space indent and the entry
            // text with a trailing newline.
            final Object[][] tbMenuEntries2 = {{"        "}, {tbMenuEntries[i] + "\n"}};
            appendRuns(document, tbMenuEntries2);
        }
        
        // In the icon runs below, appendRuns reads only the first element, so labels such as "trn
        // md 0" do not affect the output; each icon gets its own generated style name instead.
        tbCompList = new Object[][]{{"\n\n"},
                                    {Lang.instance.transparencyMode, "head2"},
                                    {"\n"},
                                    {"\n              " + Lang.instance.transparencyMode + " options are found to the right of the window. They include:"},
                                    {"\n\n              "},
                                    {TrnsMdCmbo.createIcon(0), "trn md 0"}, {"  "},
                                     {"Keep", "regular_und"}, {" the transparency of every pixel unchanged when you paint on the image."},
                                     {"\n\n              "},
                                     {TrnsMdCmbo.createIcon(1), "trn md 1"}, {"  "},
                                     {"Add", "regular_und"}, {" " + Lang.instance.colour.toLowerCase() + " to all pixels including transparent ones when you paint on the image."}};
            
        appendRuns(document, tbCompList);

        tbCompList = new String[][]{{"\n\n\n"},
                                    {"Zoom Controls", "head2"},                                     
                                    {"\n"},
                                    {"\n              To the right of the window there are controls for setting the zoom level. Buttons include:"},
                                    {"\n\n"}};
        appendRuns(document, tbCompList);
        
        // This table mixes both entry forms: gridButton is a button, while the getHelpEntry()
        // values are unpacked by appendButtonEntries as {icon, tooltip} arrays.
        final Object[][] zoomEntries = {{viewer.zoomActualButton.getHelpEntry(), "Changes the zoom level to normal (1:1 or 100%)."},
                                        {viewer.zoomFitButton.getHelpEntry(), "Zooms to fit the whole image in the current window."},
                                        {viewer.gridButton, "Displays a grid if the zoom level is 200% or more."},
                                        {viewer.zoomInButton.getHelpEntry(), "Zoom in on the paint canvas."},
                                        {viewer.zoomOutButton.getHelpEntry(), "Zoom out of paint canvas."}};

        // A fifteen-space indent is used here, matching the indented body text of this section
        // instead of the eight spaces used for the top toolbar.
        appendButtonEntries(zoomEntries, document, "               ");
        
        // The selection buttons are shown by different icons: finishSelectionButton and
        // deselectButton through getSelectedIcon(), the other three through getIcon(). The text
        // after each icon explains that button's action.
        tbCompList = new Object[][]{{"\n\n"},
                                    {"Selected Area Controls", "head2"},                                     
                                    {"\n"},
                                    {"\n              When an image is pasted into HeliosPaint or the "},                                     
                                    {"Area Selection & Movement Tool", "regular_und"},
                                    {" is used to select an area,"},
                                    {"\n              the Selected Area controls to the right of the window become available."},
                                    {"\n\n              The large "},
                                    {"Use selection as main image", "regular_und"},
                                    {" button makes the Selected Area image the main image."},
                                    {"\n              Tick the box to the left of it first, "},
                                    {"if you want the image behind to \"shine through\" any transparent pixels in the area."},
                                    
                                    {"\n              Note that your Selected Area will be painted on top of the current background paint " + Lang.instance.colour.toLowerCase() + "."},
                                    {"\n              If you are working with transparent images and want no background, please first open the"},
                                    {"\n              '" + Lang.instance.menuTools + "' --> '" + Lang.instance.setBackgroundPaperColour + "' window and select '" + Lang.instance.backgroundColourNone + "'."},
                                    
                                    {"\n\n              Click the  "},
                                    {viewer.finishSelectionButton.getSelectedIcon(), "desel area pnt"},
                                    {"  button to deselect the Selected Area AND paint it onto the main canvas."},
                                    {"\n              Click the  "},
                                    {viewer.stampSelectionButton.getIcon(), "pnt area once"},
                                    {"  button to stamp paint the Selected Area onto the main canvas WITHOUT removing it."},
                                    {"\n              Click the  "},
                                    {viewer.deselectButton.getSelectedIcon(), "desel area no pnt"},
                                    {"  button to deselect the Selected Area WITHOUT painting it onto the main canvas."},
                                    {"\n              Click the  "},
                                    {viewer.invertPaintButton.getIcon(), "inv sel area"},
                                    {"  button to paint the Selected Area then REVERSE it so everything not currently in it becomes selected."},
                                    {"\n              Click the  "},
                                    {viewer.invertButton.getIcon(), "inv sel area no pt"},
                                    {"  button to REVERSE the Selected Area so everything not currently in it becomes selected."},                                    
                                    
                                    {"\n\n              Use the 'float over'  "},
                                    {"Transparency Slider", "regular_und"},
                                    {"  to change how 'see through' the Selected Area is as it"},
                                    {"\n              floats above the main paint canvas.  This can be adjusted any time."}};
        
        appendRuns(document, tbCompList);
        
        tbCompList = new String[][]{{"\n\n\n"},
                                    {"Keyboard Shortcut Keys", "head2"}, 
                                    {"\n\n"}};
        appendRuns(document, tbCompList);
        
        // The F1 and Esc key names carry trailing spaces to pad them toward the width of the Ctrl
        // entries. The loop below joins each key and its description into a single text run.
        final Object[][] shortcutEntries = {{"[ Ctrl+A ]", "Select all."},
                                            {"[ Ctrl+F ]", "Full screen view."},
                                            {"[ Ctrl+N ]", "New image."},
                                            {"[ Ctrl+O ]", "Open image from file."},
                                            {"[ Ctrl+S ]", "Save current image to file."},
                                            {"[ Ctrl+P ]", "Print the current image."},
                                            {"[ Ctrl+X ]", "Cut out entire image, selected area or text box to clipboard."},
                                            {"[ Ctrl+C ]", "Copy entire image, selected area or text box to clipboard."},
                                            {"[ Ctrl+V ]", "Paste in image or text from clipboard."},
                                            {"[ Ctrl+Z ]", "Undo the previous paint operation.  Hold down to fast rewind all changes."},
                                            {"[ Ctrl+Y ]", "Redo the previous paint operation.  Hold down to fast forward wind all changes."},
                                            {"[ F1 ]      ", "Hides animated lines / line points that may hide your view of the image.  Works when key held down."}, 
                                            {"[ Esc ]    ", "Aborts the current paint operation or clears the selected area."}};
        
        for (int i = 0; i < shortcutEntries.length; i++)
        {
            // For example, the first entry becomes the runs "        " and "[ Ctrl+A ]   -
            // Select all.\n", both in the regular style.
            final Object[][] shortcutEntries2 = {{"        "}, {shortcutEntries[i][0] + "   -   " + shortcutEntries[i][1] + "\n"}};
            appendRuns(document, shortcutEntries2);
        }
        
        tbCompList = new String[][]{{"\n\n"},
                                    {"Supported Image File Types", "head2"}, 
                                    {"\n\n"}};
        appendRuns(document, tbCompList);
        
        // One line is written per savable format, in the iteration order of HFrm.savableFormats,
        // with the description looked up by the same format key.
        for (Object type : HFrm.savableFormats)
        {
            // The looked-up description is cast to String, so a value of any other type throws
            // ClassCastException. With description D and type png the line reads "        - D
            // (*.png)".
            final String descr = (String) HFrm.formatDescriptions.get(type);
            final String[][] formatEntry = {{"        - "}, {descr + " (*." + type + ")\n"}};
            appendRuns(document, formatEntry);
        }
        
        tbCompList = new String[][]{{"\n\n\n"},
                                    {"Saving Image Transparency", "head2"}, 
                                    {"\n"}, 
                                    {"\n        Images can be saved/exported with transparency information by choosing the "},
                                    {"GIF", "regular_und"},
                                    {" or "},
                                    {"PNG", "regular_und"},
                                    {" file type."},
                                    {"\n        PNG files are the best for saving images with transparency because they support partial transparency."},
                                    {"\n        GIF files also save transparency but record only full or zero transparency."},
                                    {"\n"}};     
        appendRuns(document, tbCompList);
        
        tbCompList = new String[][]{{"\n\n\n"},
                                    {"Batch Create Resized Images", "head2"}, 
                                    {"\n"}, 
                                    {"\n        Many images in a folder can be resized all at once using the Batch Resizer."},
                                    {"\n        Open the batch resizer from the " + Lang.instance.menuTools + " menu.  Then:\n"},                                    
                                    {"\n        1. Enter the image resize percentage, for example 50%."},
                                    {"\n        2. Browse to the source folder containing the images to resize."},
                                    {"\n        3. Browse to the destination folder to put the resized images in."},
                                    {"\n        4. If you wish, enter a file name prefix and/or suffix for the new file names."},
                                    {"\n        5. Decide to include the subfolders of the source folder or not."},
                                    {"\n        6. Click the green button to start the batch resize."},
                                    {"\n"}};     
        appendRuns(document, tbCompList);
        
        // Moving the caret to offset 0 makes the guide open at its first heading instead of
        // wherever the caret was left after the inserts.
        tp.setCaretPosition(0);
        
        this.setContentPane(sp);
        this.setResizable(true);
        // pack() must come before setLocationRelativeTo, since centring over the viewer uses the
        // window's current size; toFront() then raises the newly shown guide above the viewer.
        this.pack();
        this.setLocationRelativeTo(viewer);
        this.setVisible(true);
        this.toFront();
    }
    
    /**
     * Creates a style that inherits from "regular" and carries an icon attribute. A JTextPane
     * draws text in such a style as the icon, which is how appendRuns places images inline.
     */
    private static void addIconStyle(StyledDocument doc, String styleName, Icon icon)
    {
        // If "regular" has not been registered yet, getStyle returns null and the icon style is
        // created without a parent.
        final Style defaultStyle = doc.getStyle("regular");
        final Style s = doc.addStyle(styleName, defaultStyle);
        StyleConstants.setIcon(s, icon);
    }
    
    // Each run is {icon}, {text} or {text, styleName}; text without a style name uses "regular".
    static void appendRuns(StyledDocument doc, Object[][] runs)
    {
        // The counter makes icon style names unique across the whole document. With length 100 and
        // runs {icon}, {"  "}, {icon}, the styles are ico101 and ico102, and the length becomes
        // 104. The next call starts at 104, so its first icon is ico105.
        int size = doc.getLength();
        try
        {
            for (int i = 0; i < runs.length; i++)
            {
                if (runs[i][0] instanceof Icon)
                {
                    final Icon icon = (Icon) runs[i][0];
                    // The counter goes up once per icon only; text runs leave it unchanged, and
                    // later calls start from the larger document length.
                    final String s = "ico" + (++size);
                    addIconStyle(doc, s, icon);
                    // The icon is stored as a single space character carrying the icon style, so
                    // each icon adds exactly one character to the document length.
                    doc.insertString(doc.getLength(), " ", doc.getStyle(s));
                }
                else
                {
                    // A text run without a second element uses "regular". A non-String second
                    // element throws ClassCastException, and an unknown style name makes getStyle
                    // return null.
                    final String style = (runs[i].length > 1) ? (String) runs[i][1] : "regular";
                    // Insertion is always at the current end of the document, so runs appear in
                    // array order and successive calls continue where the previous one stopped.
                    doc.insertString(doc.getLength(), (String) runs[i][0], doc.getStyle(style));
                }
            }
        }
        catch (BadLocationException e) {}
    }
    
    private static void initStyles(StyledDocument doc)
    {
        // getDefaultStyleContext() returns the shared default context, so the alignment, font
        // family and size set on its default style are also seen by other styles that resolve
        // through it.
        final StyleContext sc = StyleContext.getDefaultStyleContext();
        final Style defaultStyle = sc.getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setAlignment(defaultStyle, StyleConstants.ALIGN_LEFT);
        
        // "regular" is created before the font family and size are set, but as a child of the
        // default style. Attribute lookups fall through to the parent, so SansSerif at 12 points
        // still applies to "regular" and everything derived from it.
        final Style regular = doc.addStyle("regular", defaultStyle);        
        StyleConstants.setFontFamily(defaultStyle, "SansSerif");
        StyleConstants.setFontSize(defaultStyle, 12);
        
        // Every named style below derives from "regular" and changes only the attributes it sets.
        // "regular_und", for example, is SansSerif 12 with underline.
        Style s = doc.addStyle("regular_und", regular);
        StyleConstants.setUnderline(s, true);
        
        s = doc.addStyle("italic", regular);
        StyleConstants.setItalic(s, true);
        
        s = doc.addStyle("bold", regular);
        StyleConstants.setBold(s, true);
        
        s = doc.addStyle("bold_itl", regular);
        StyleConstants.setBold(s, true);
        StyleConstants.setItalic(s, true);
        
        s = doc.addStyle("bold_und", regular);
        StyleConstants.setBold(s, true);
        StyleConstants.setUnderline(s, true);
        
        s = doc.addStyle("bold_itl_und", regular);
        StyleConstants.setBold(s, true);
        StyleConstants.setItalic(s, true);
        StyleConstants.setUnderline(s, true);
        
        s = doc.addStyle("small", regular);
        // Only the font size differs from "regular" here: 10 points for "small" and 16 points for
        // "large" below.
        StyleConstants.setFontSize(s, 10);
        
        s = doc.addStyle("large", regular);
        StyleConstants.setFontSize(s, 16);
        
        // "head2" is the section heading style used throughout the guide: bold, underlined and 16
        // points, against 12 points for body text.
        s = doc.addStyle("head2", regular);
        StyleConstants.setBold(s, true);
        StyleConstants.setUnderline(s, true);
        StyleConstants.setFontSize(s, 16);
    }
        
    // Each entry's first element is either a button or an {icon, tooltip} pair.
    private static void appendButtonEntries(Object[][] entries, StyledDocument document, String startPadding)
    {
        for (int i = 0; i < entries.length; i++)
        {
            final String tltp;
            final Icon icon;
            // Anything that is not an AbstractButton is cast to Object[] and read as {Icon,
            // String}. Another type, or a pair in the wrong order, throws ClassCastException.
            if (entries[i][0] instanceof AbstractButton)
            {
                final AbstractButton b = (AbstractButton) entries[i][0];
                icon = b.getIcon();
                // The tooltip is joined with ":" by string concatenation, so a button with no
                // tooltip text shows the label "null:".
                tltp = b.getToolTipText();
            }
            else
            {
                final Object[] helpEntry = (Object[]) entries[i][0];
                icon = (Icon) helpEntry[0];
                tltp = (String) helpEntry[1];
            }
            
            // Each entry becomes five runs: the padding, the icon, two spaces, the label in
            // "bold_und", and the description with a leading three-space gap and a trailing
            // newline.
            final Object[][] tbCompList = {{startPadding}, {icon}, {"  "}, {tltp + ":", "bold_und"}, {"   " + entries[i][1] + "\n"}};            
            appendRuns(document, tbCompList);
        }
    }
}
