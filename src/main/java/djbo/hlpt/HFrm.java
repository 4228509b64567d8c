/*
 * Builds and runs the main editor window: a JFrame that puts together the menu bar, file toolbar,
 * tool box, side panel and a scrolling ImCanv, then sends most menu items, buttons, key bindings
 * and pasted or dropped data through actionPerformed by their command string. The static block
 * registers format descriptions, prepares a temp directory, removes old temp files and loads saved
 * preferences through PFileManager before any window exists. Images come in through loadImage,
 * which picks a decoder by file extension, and through showImage, which hands the decoded image to
 * the canvas. They go out through writeImageFile, which flattens transparency where a format needs
 * it, writes through a temp file when the target already exists, and retries once with a converted
 * image when a format rejects the colours. Long operations run through ProgramBusyController,
 * errors end in showErrorDetails or reportFatalError, and saveSettings writes the state back when
 * the program exits.
 */
package djbo.hlpt;

import Acme.JPM.Encoders.GifEncoder;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.util.ColorReducer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.pdfbox.exceptions.COSVisitorException;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDDocumentInformation;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.common.PDRectangle;
import org.pdfbox.pdmodel.edit.PDPageContentStream;
import org.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

/**
 * The frame listens to its own menus, toolbar buttons and tool buttons, to keys on the canvas, and
 * to drop events. Most controls post a command string to the single actionPerformed below, so
 * adding a command means adding a label, a control that posts it and a branch there.
 */
public final class HFrm extends JFrame implements ActionListener, KeyListener, DropTargetListener {

    /**
     * Read once when the class loads. isOldJava parses this value, and it can only count a version
     * as old when the value keeps the "1.x" form.
     */
    static final String javaSpecVersion = System.getProperty("java.specification.version");

    /**
     * Blank final assigned at the end of the static block from the "log" preference. Every
     * ErrorLogger call in this class is guarded by it, except the OutOfMemoryError paths in
     * loadImage and runSafely, which always log.
     */
    static final boolean debugLogging;

    static final Dimension defaultSize = new Dimension(600, 400);

    static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    static final Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    static final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    static final Cursor moveCursor = new Cursor(Cursor.MOVE_CURSOR);

    static final Color[] greyColours = new Color[] {
        new Color(128, 128, 128),
        new Color(150, 150, 150)
    };

    static final Color orangeColour = new Color(255, 139, 61);

    static final Color translucentGrey = new Color(128, 128, 128, 80);

    /**
     * Fully transparent white. Paired with Boolean.TRUE in PrecalcedPnt.create it becomes the
     * background used when no paper colour is chosen, both at startup and in showImage.
     */
    static final Color transparentWhite = new Color(255, 255, 255, 0);

    static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Each command string is a localized label from Lang. Menu items built from these labels
     * without setActionCommand report the label itself as their command, and the toolbar buttons
     * set the same string, so a menu item and its button reach the same branch in actionPerformed.
     * Labels must therefore stay distinct from each other and from the fixed strings such as
     * "Escape" used in the same dispatch.
     */
    private static final String newCommand = Lang.instance.menuNewEllipsis;
    private static final String openCommand = Lang.instance.menuOpenEllipsis;
    private static final String saveCommand = Lang.instance.menuSave;
    private static final String saveAsCommand = Lang.instance.menuSaveAsEllipsis;
    private static final String exportPdfCommand = Lang.instance.menuExportPdfEllipsis;
    private static final String exitCommand = Lang.instance.menuExit;
    private static final String undoCommand = Lang.instance.undo;
    private static final String redoCommand = Lang.instance.redo;
    private static final String cutCommand = Lang.instance.cut;
    private static final String copyCommand = Lang.instance.copy;
    private static final String pasteCommand = Lang.instance.paste;
    private static final String selectAllCommand = Lang.instance.selectAll;
    private static final String importSelectionCommand = Lang.instance.menuImportSelectionEllipsis;
    private static final String exportSelectionCommand = Lang.instance.menuExportSelectionEllipsis;
    private static final String printCommand = Lang.instance.menuPrintEllipsis;
    private static final String printSetupCommand = Lang.instance.menuPrintPreferencesEllipsis;
    private static final String canvasSizeCommand = Lang.instance.menuSetCanvasSizeEllipsis;
    private static final String lookAndFeelMenuLabel = Lang.instance.menuChooseSkin;
    private static final String fullScreenCommand = Lang.instance.menuFullScreen;

    static final Graphics2D scratchGraphics = ImUtils.createRgb(1, 1).createGraphics();

    /**
     * Cycles through 1 to 99 and then 0 in createTempFile, giving a two-digit part of each temp
     * file prefix.
     */
    private static int tempFileCounter = 0;

    /**
     * Extensions offered by the open dialog's filter and accepted by isSupportedImage. "ico" is
     * kept apart in iconFormats, so a pasted or dropped .ico file is accepted while the open
     * dialog does not list it.
     */
    static final List readableFormats = Arrays.asList(new String[] {"bmp", "gif", "jpg", "jpeg", "pct", "pict", "pcx", "pgm", "png", "ppm", "psd", "ras", "tga", "tif", "tiff", "wbmp", "xpm"});
    private static final List iconFormats = Arrays.asList(new String[] {"ico"});
    /**
     * isOutputFormat tests names against this list without regard to case. Its order is the order
     * of filters in the save dialog, with the first entry, "bmp", as the default filter when
     * nothing else matches.
     */
    static final List savableFormats = Arrays.asList(new String[] {"bmp", "gif", "jpg", "jpeg", "pct", "pict", "pcx", "pgm", "png", "ppm", "psd", "ras", "tga", "tif", "tiff", "wbmp", "xpm"});
    /**
     * Formats for which writeImageFile keeps fully transparent pixels. In every other format a
     * non-opaque image is first drawn onto the background colour.
     */
    private static final List transparencyFormats = Arrays.asList(new String[] {"gif", "png"});
    /**
     * Used in two ways: as the only filter when showSaveDialog is asked for PNG only, and in
     * writeImageFile as mustBePng, which skips all flattening so partial alpha reaches the file
     * unchanged.
     */
    private static final List pngOnlyFormats = Arrays.asList(new String[] {"png"});

    /**
     * Maps an extension to its description. The descriptions are the filter names in the save
     * dialog, and the last chosen one is stored under "last_save_file_type_desc" so the next save
     * dialog can preselect that filter.
     */
    static final Map formatDescriptions = new HashMap();

    /**
     * Stays null if createTempDirectory failed before assigning it. createTempFile then falls back
     * to the system default location, and getTempFile returns null.
     */
    private static File tempDirectory;

    /**
     * Loaded in the constructor before createMenuBar, because the colour menu item's icon and
     * updateColourCubeIcon both draw this image.
     */
    private Image colourTransImage;

    /**
     * Almost every command here ends by calling the canvas. It is created in the constructor after
     * the menu bar and side panel, so listeners attached before that point check it for null.
     */
    ImCanv canvas;
    PxPosPl pixelPositionPanel;
    ZmPosPl zoomPositionPanel;
    /**
     * Maps each tool's JToggleButton to its Tl. createToolBox fills it; selectToolByClassName,
     * getToolOfClass, deselectTool and changeLookAndFeel iterate it. It is a HashMap, so iteration
     * order is not the order of the tool box.
     */
    Map toolButtons;
    JToolBar toolBar;
    /**
     * colourChooser lives for the whole session and is only hidden when its window is closed.
     * backgroundChooser exists only while its menu item is ticked and is null at all other times.
     */
    PrScColChser colourChooser;
    PrScColChser backgroundChooser;
    JLabel colourCubeLabel;
    JCheckBoxMenuItem colourChooserMenuItem;
    /**
     * Paper colour used for new blank images, for flattening transparency on save and for the
     * background menu icon. The background chooser and showImage replace it with a new
     * PrecalcedPnt.
     */
    PrecalcedPnt backgroundColour;
    JCheckBoxMenuItem antialiasMenuItem;
    private ButtonGroup lookAndFeelGroup;
    JCheckBoxMenuItem disableUndoRedoMenuItem;
    JCheckBoxMenuItem animationMenuItem;
    JCheckBoxMenuItem saveSettingsMenuItem;
    JCheckBoxMenuItem clearSettingsMenuItem;
    JCheckBoxMenuItem showImageEdgeMenuItem;
    JCheckBoxMenuItem backgroundMenuItem;
    private JMenuItem saveMenuItem;
    private JMenuItem undoMenuItem;
    private JMenuItem redoMenuItem;
    JMenuItem importSelectionMenuItem;
    private JMenuItem exportSelectionMenuItem;
    JButton newButton;
    JButton openButton;
    JButton saveButton;
    JButton printButton;
    JButton undoButton;
    JButton redoButton;
    JButton cutButton;
    JButton copyButton;
    JButton pasteButton;
    HIconSingleClickBtn zoomInButton;
    HIconSingleClickBtn zoomOutButton;
    HIconSingleClickBtn zoomActualButton;
    HIconSingleClickBtn zoomFitButton;
    JToggleButton gridButton;
    private ZoomCombo zoomCombo;
    TrnsMdCmbo transparencyModeCombo;
    /**
     * Rebuilt from transparencyModeCombo each time a new mode is selected.
     */
    AlpCompStrat alphaStrategy;
    JToggleButton finishSelectionButton;
    JButton stampSelectionButton;
    JToggleButton deselectButton;
    JButton invertPaintButton;
    JButton invertButton;
    /**
     * Null when no tool is selected, for example after deselectTool. The command branches and
     * clipboard code check for that before calling it.
     */
    Tl currentTool;

    private JPanel mainPanel;
    /**
     * Set from the displayed image in showImage and from the width and height entered in the New
     * dialog.
     */
    Dimension imageSize;
    HScrollPane scrollPane;
    /**
     * lastExtendedState, lastWindowSize and lastLocation hold the frame's last normal geometry.
     * The componentResized listener keeps them current and saveSettings writes them, so a
     * maximised window is stored with the size and position it returns to.
     */
    private int lastExtendedState;
    private Dimension lastWindowSize;
    private Point lastLocation;
    /**
     * Holds the current file, its transparency info, the chosen JPEG quality and the modified
     * flag. setSaveEnabled writes the flag and confirmUnsavedChanges reads it.
     */
    SveFileInfo saveInfo;
    /**
     * Master key bindings built once in initKeyBindings and never attached to a component
     * themselves. bindKeyActions copies entries from them into each component's own maps.
     */
    private InputMap inputMap;
    private ActionMap actionMap;
    /**
     * The same object as this, for use inside anonymous classes, where this would mean the
     * listener.
     */
    private HFrm self;
    private PrtHelper printHelper;
    ProgramBusyController busyController;
    /**
     * Largest width times height that checkImageSize accepts. computeMaxPixels sets it once from
     * the heap size.
     */
    int maxPixels;
    /**
     * Toggled by the grid button, read when the canvas repaints, and saved on exit as
     * "zoom_grid_on".
     */
    boolean gridOn;
    /**
     * Three shared KeyAdapters stored under "TabPaneTab", "EditableJComboBoxOrTextField" and
     * "UneditableJComboBox"; addKeyBindingListener hands them out by those names.
     */
    private Map keyListeners;
    /**
     * One-element holder for the help window, so the anonymous listeners can both set and clear
     * it. A null entry means no help window is open.
     */
    private DocumentUtils[] helpDialogHolder = new DocumentUtils[1];
    ColChannelBar channelBar;
    private HIconSingleClickBtn makeMainImageButton;
    private ChkBoxAndIcon mainTransparencyCheck;
    /**
     * Becomes true only when the constructor has finished without error.
     */
    boolean initialised;

    static {
        // The descriptions double as save-dialog filter names. jpg and jpeg, tif and tiff, and pct
        // and pict share one description each, so when showSaveDialog preselects a filter by
        // remembered description, the later extension of each pair wins.
        formatDescriptions.put("bmp", "Microsoft Windows or OS/2 BitMap");
        formatDescriptions.put("gif", "Graphics Interchange Format");
        formatDescriptions.put("ico", "Windows Icon file format");
        formatDescriptions.put("jpg", "JPEG format");
        formatDescriptions.put("jpeg", "JPEG format");
        formatDescriptions.put("pct", "Macintosh PICT");
        formatDescriptions.put("pict", "Macintosh PICT");
        formatDescriptions.put("pcx", "ZSoft Paintbrush PCX");
        formatDescriptions.put("pgm", "Portable Graymap Image");
        formatDescriptions.put("png", "Portable Network Graphics Format");
        formatDescriptions.put("ppm", "Portable Pixmap Image");
        formatDescriptions.put("psd", "Adobe Photoshop");
        formatDescriptions.put("ras", "Sun Raster Image");
        formatDescriptions.put("tga", "TrueVision TGA");
        formatDescriptions.put("tif", "Tagged Image File Format");
        formatDescriptions.put("tiff", "Tagged Image File Format");
        formatDescriptions.put("wbmp", "Wireless BitMap");
        formatDescriptions.put("xpm", "X Windows PixMap");

        // createTempDirectory must run before deleteOldSwapFiles, which only searches
        // tempDirectory. Both run before debugLogging is assigned, so their logging branches read
        // the default value false.
        createTempDirectory();
        deleteOldSwapFiles();

        // Preferences must be loaded before debugLogging reads the "log" entry and before the
        // constructor reads any setting.
        PFileManager.load();

        debugLogging = PFileManager.getBoolean("log", false);
    }

    /**
     * Startup runs in a fixed order. First the settings and licence checks, then the look and
     * feel, set before any Swing component is built so every component takes it. Then come key
     * bindings, menu bar, toolbar and side panel, the canvas and what depends on it, window
     * geometry, showing the frame, an optional start image and finally the colour chooser. Any
     * Throwable is reported as fatal, and that call throws, so a failed construction never reaches
     * initialised = true.
     */
    public HFrm(String startPath) {

        // Settings saved under a different app_version string are deleted before anything reads
        // them. saveSettings writes the current version back on exit, so this happens once after
        // each version change.
        try {

            //Check for new version
            if (!"1.6".equals(PFileManager.getString("app_version", null))) {

                //Delete previous saved settings
                PFileManager.deleteSettings();
            }

            //Show license agreement until accepted
            boolean licenceAccepted = PFileManager.getBoolean(PFileManager.licenceAcceptedKey, false);
            // A declined licence ends the process with status -1 before any window is built.
            // Acceptance is stored under licenceAcceptedKey, so the dialog appears only until the
            // user first accepts.
            if (!licenceAccepted) {

                if (!showLicenseDialog(true)) {

                    System.exit(-1);
                }
            }

            // Set before any anonymous listener below is created, because many of them reach the
            // frame through self.
            self = this;

            // Upper-cased once so the "MAC OS" and "WINDOWS" tests below ignore case.
            String osName = System.getProperty("os.name").toUpperCase();

            if (osName.contains("MAC OS")) {

                // On Mac OS the frame's contents are not laid out again continuously while a
                // resize is being dragged.
                Toolkit.getDefaultToolkit().setDynamicLayout(false);
            }

            boolean lookAndFeelSet = false;
            String lookAndFeelClass = PFileManager.getString("look_and_feel", null);

            // The saved look and feel class is tried first. If setting it throws, lookAndFeelClass
            // is reset to null so the fallback chain below runs.
            if (lookAndFeelClass != null) {

                try {

                    UIManager.setLookAndFeel(lookAndFeelClass);
                    lookAndFeelSet = true;
                }
                catch (Exception ex) {
                    lookAndFeelClass = null;
                }
            }

            // Fallback: Nimbus whenever it is installed; otherwise the system look and feel on Mac
            // OS and Windows and the cross-platform one elsewhere. A failure here is ignored and
            // the current look and feel stays.
            if (lookAndFeelSet == false) {

                for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {

                    if (info.getName().equalsIgnoreCase("Nimbus")) {
                        lookAndFeelClass = info.getClassName();
                    }
                }

                if (lookAndFeelClass == null) {

                    if (osName.contains("MAC OS")) {

                        lookAndFeelClass = UIManager.getSystemLookAndFeelClassName();
                    }
                    else if (osName.startsWith("WINDOWS")) {

                        lookAndFeelClass = UIManager.getSystemLookAndFeelClassName();
                    }
                    else {

                        lookAndFeelClass = UIManager.getCrossPlatformLookAndFeelClassName();
                    }
                }

                try {

                    UIManager.setLookAndFeel(lookAndFeelClass);
                }
                catch (Exception ex) {
                }
            }

            // Must be set before any image is created or opened, since checkImageSize compares
            // sizes against it.
            maxPixels = computeMaxPixels();

            // The "col_chooser_nocol_col_pri_back" flag, written by showImage when the user picks
            // a transparent background, wins over the saved bg_colour. Without the flag, the saved
            // colour is used, defaulting to white.
            if (PFileManager.getBoolean("col_chooser_nocol_col_pri_back", false)) {

                backgroundColour = PrecalcedPnt.create(transparentWhite, Boolean.TRUE);
            }
            else {

                backgroundColour = PFileManager.getPaint("bg_colour", Color.white, false, 255, HFrm.this);
            }

            // Must run before any component is passed to bindKeyActions. That includes the tool
            // buttons in createToolBox and zoomPositionPanel in createSidePanel, because both read
            // inputMap and actionMap.
            initKeyBindings();

            colourTransImage = UIUtils.loadIcon("colour_trans.gif").getImage();

            // Built before the canvas exists. Setting saved preferences on the check items fires
            // their item listeners now, which is why those listeners check canvas for null.
            setJMenuBar(createMenuBar());

            saveInfo = new SveFileInfo();

            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout(1, 0));

            // Built before the canvas. createSidePanel creates zoomCombo and channelBar, which the
            // lines below (setFocusTarget and setImageSize) need.
            JPanel toolBarPanel = createToolBarPanel();
            mainPanel.add(toolBarPanel, BorderLayout.NORTH);

            JPanel sidePanel = createSidePanel();

            // The canvas listens to its own mouse events, while its key events come to this
            // frame's keyTyped, keyPressed and keyReleased.
            canvas = new ImCanv(this);
            canvas.addMouseListener(canvas);
            canvas.addMouseMotionListener(canvas);
            canvas.addKeyListener(this);

            channelBar.setFocusTarget(canvas);

            printHelper = new PrtHelper(canvas);

            busyController = new ProgramBusyController(this);

            // The primary paint is loaded using the alpha of the saved main colour, falling back
            // to opaque black.
            canvas.primaryPaint = PFileManager.getPaint("image_canvas_pri_paint", Color.black, true, PFileManager.getColour("col_chooser_norm_col_pri_main", Color.black).getAlpha(), HFrm.this);

            scrollPane = new HScrollPane(canvas);
            scrollPane.setImageSize(imageSize.width, imageSize.height, zoomCombo.getZoom());

            // Moving either scroll bar refreshes the zoom position panel, so the position it shows
            // follows the view.
            AdjustmentListener adjustmentListener = new AdjustmentListener() {

                public void adjustmentValueChanged(AdjustmentEvent e) {
                    zoomPositionPanel.refresh();
                }
            };
            scrollPane.getHorizontalScrollBar().addAdjustmentListener(adjustmentListener);
            scrollPane.getVerticalScrollBar().addAdjustmentListener(adjustmentListener);

            mainPanel.add(scrollPane, BorderLayout.CENTER);

            // Created after the canvas because each tool is constructed with it.
            JToolBar toolBox = createToolBox();
            mainPanel.add(toolBox, BorderLayout.WEST);

            mainPanel.add(sidePanel, BorderLayout.EAST);

            // Runs once every button it binds has been created above.
            registerKeyBindings();

            // Reached only when processWindowEvent passes the closing event on, that is, when the
            // unsaved-changes question did not cancel.
            addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {

                    exitApp();
                }
            });

            // Tracks the last normal size and position so saveSettings can store them even while
            // the frame is maximised.
            addComponentListener(new ComponentAdapter() {

                @Override
                public void componentResized(ComponentEvent e) {

                    // MAXIMIZED_BOTH includes the MAXIMIZED_HORIZ bit, so this test is true for a
                    // fully maximised frame as well as a horizontally maximised one.
                    boolean oldMaximised = (lastExtendedState & JFrame.MAXIMIZED_HORIZ) != 0;
                    boolean currentNormal = self.getExtendedState() == JFrame.NORMAL;
                    lastExtendedState = self.getExtendedState();

                    // Example: coming back from maximised with 800 by 600 remembered, if the
                    // window system restores some other size, the frame is set back to 800 by 600.
                    if (oldMaximised && currentNormal) {

                        //Restore the remembered size when coming back from maximised
                        Dimension windowSize = self.getSize();
                        if ((windowSize.height != lastWindowSize.height) || (windowSize.width != lastWindowSize.width)) {

                            self.setSize(lastWindowSize);
                        }
                    }
                    else if (currentNormal) {

                        // While the frame is in its normal state, every resize updates the
                        // remembered size.
                        lastWindowSize = self.getSize();
                    }

                    if (currentNormal) {

                        lastLocation = self.getLocation();
                    }
                }
            });

            setIconImage(UIUtils.loadImage("app_icon.png"));

            setContentPane(mainPanel);

            Point location = PFileManager.getPoint("screen_location", null);

            if (location != null) {

                //Keep the window on screen
                Rectangle screenRect = UIUtils.getScreenBounds();

                // Example: on a screen at 0,0 sized 1920 by 1080, a saved location of (2500, -20)
                // becomes (1820, 0). The top-left corner always lands inside the screen, at least
                // 100 pixels from its right and bottom edges.
                if (location.x < screenRect.x) {

                    location.x = screenRect.x;
                }

                if (location.y < screenRect.y) {

                    location.y = screenRect.y;
                }

                if (location.x > (screenRect.x + screenRect.width - 100)) {

                    location.x = screenRect.x + screenRect.width - 100;
                }

                if (location.y > (screenRect.y + screenRect.height - 100)) {

                    location.y = screenRect.y + screenRect.height - 100;
                }

                setLocation(location);
            }

            // Packed before the tool is selected: tool panels take the frame's font. A saved size is
            // applied after selection, because selecting a tool adds its panel and changes the
            // frame height in setBottomComponent.
            Dimension size = PFileManager.getDimension("window_size", null);
            pack();

            // Clicks the saved tool's button, defaulting to PlTl. The click runs actionPerformed
            // at once, which installs that tool's panel through setBottomComponent before the
            // saved size is applied.
            selectToolByClassName(PFileManager.getString("selected_tool", PlTl.class.getName()));

            if (size != null) {

                setSize(size);
            }

            // Seeded here so the componentResized listener and saveSettings never find these
            // values null.
            lastWindowSize = getSize();
            lastLocation = getLocation();

            String extendedStateStr = PFileManager.getString("window_ext_state", null);
            if (extendedStateStr != null) {

                try {

                    int extendedState = Integer.parseInt(extendedStateStr);
                    // An iconified state is never restored, so the window opens on screen. Other
                    // saved states, including maximised, are applied, and a value that fails to
                    // parse is ignored.
                    if ((extendedState & ICONIFIED) != ICONIFIED) {

                        setExtendedState(extendedState);
                    }
                }
                catch (Exception ex) {
                }
            }

            updateTitle();

            // The frame must be visible before a start image is loaded, because loading runs
            // through the busy controller and may show dialogs over it.
            setVisible(true);
            toFront();

            // Captured after showing so the first componentResized event compares against the
            // state the frame actually opened in.
            lastExtendedState = getExtendedState();

            // A blank or missing start path is skipped. The path is loaded with error dialogs on
            // and its directory remembered. If loading fails, the null image makes showImage do
            // nothing.
            if ((startPath != null) && (startPath.trim().length() > 0)) {

                File path = new File(startPath);
                showImage(new Image[] {loadImageInBackground(path, true, true)}, path);
            }

            // Created last, after any start image, from the canvas's current primary paint.
            createColourChooser();

            // The chooser is visible by default unless a previous session saved it as hidden.
            if (PFileManager.getBoolean("col_chooser_vis", true)) {

                colourChooser.setVisible(true);
                colourChooserMenuItem.setSelected(true);
            }
        }
        catch (Throwable ex) {

            // Any Throwable from startup, including Errors, ends here.
            String message = "HeliosPaint: " + Lang.instance.errorStartingProgram;

            if (debugLogging) {

                ErrorLogger.logWithCause(message + ". Renaming properties file to .err in case was cause.", ex);
            }

            //Rename properties file so the same error does not happen again
            PFileManager.renamePropertiesFile(ex);

            // reportFatalError shows the message and always throws ErrorAlreadyReportedEx, so the
            // constructor ends by exception and the assignment below is skipped.
            reportFatalError(message, ex);
        }

        // Reached only when everything above finished without error.
        initialised = true;
    }

    @Override
    public final void processWindowEvent(WindowEvent e) {

        // Catches the close event before any listener sees it. The active tool's work is committed
        // first, then confirmUnsavedChanges may veto. A true result, meaning cancelled or a save
        // that failed, skips super, so the window stays open and the windowClosing listener that
        // calls exitApp never runs.
        boolean callSuper = true;

        if (e.getID() == WindowEvent.WINDOW_CLOSING) {

            canvas.commitTool(currentTool, true);

            if (confirmUnsavedChanges() == true) {

                callSuper = false;
            }
        }

        if (callSuper == true) {

            super.processWindowEvent(e);
        }
    }

    /**
     * Builds the master input and action maps used by bindKeyActions, and the three fallback key
     * listeners for components that handle keys themselves. keyCodes and actionNames are joined by
     * the same "he" ids; both are captured by the listeners, so they must stay in step.
     */
    private void initKeyBindings() {

        Map keyCodes = new HashMap();
        // The ids "heA" to "heU" are only lookup keys joining keyCodes to actionNames and to the
        // id arrays in the listeners below. Several ids carry more than one stroke, for example a
        // Ctrl letter plus a dedicated key.
        keyCodes.put("heA", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK)}); //new
        keyCodes.put("heB", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK)}); //open
        keyCodes.put("heC", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK)}); //save
        keyCodes.put("heD", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK), KeyStroke.getKeyStroke(KeyEvent.VK_CUT, 0)}); //cut
        keyCodes.put("heF", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK), KeyStroke.getKeyStroke(KeyEvent.VK_PASTE, 0)}); //paste
        keyCodes.put("heE", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK), KeyStroke.getKeyStroke(KeyEvent.VK_COPY, 0)}); //copy
        keyCodes.put("heG", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK), KeyStroke.getKeyStroke(KeyEvent.VK_UNDO, 0)}); //undo
        keyCodes.put("heH", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_MASK), KeyStroke.getKeyStroke(KeyEvent.VK_AGAIN, 0)}); //redo
        // F1 pressed hides the panels and F1 released shows them again (the third argument marks a
        // release stroke), so the panels are hidden only while F1 is held down.
        keyCodes.put("heT", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0)}); //Hide panels
        keyCodes.put("heU", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, true)}); //Show panels
        keyCodes.put("heJ", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK)}); //Select all
        keyCodes.put("heK", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)}); //Finish paint operation
        keyCodes.put("heL", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)}); //Cancel paint operation
        // The ids heI to heS have no trailing label. Their actions are, in order: Delete, Print,
        // Full Screen, Batch Resize, then Left, Right, Up and Down, each arrow also bound to its
        // keypad arrow.
        keyCodes.put("heI", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)});
        keyCodes.put("heM", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK)});
        keyCodes.put("heN", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK)});
        keyCodes.put("heO", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0)});
        keyCodes.put("heP", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0)});
        keyCodes.put("heQ", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0)});
        keyCodes.put("heR", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0)});
        keyCodes.put("heS", new KeyStroke[] {KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0)});

        // Maps each id to the command string that actionPerformed dispatches on; most of them are
        // the same localized labels used by the menu items.
        Map actionNames = new HashMap();
        actionNames.put("heA", newCommand);
        actionNames.put("heB", openCommand);
        actionNames.put("heC", saveCommand);
        actionNames.put("heD", cutCommand);
        actionNames.put("heF", pasteCommand);
        actionNames.put("heE", copyCommand);
        actionNames.put("heG", undoCommand);
        actionNames.put("heH", redoCommand);
        actionNames.put("heT", "Hide");
        actionNames.put("heU", "Show");
        actionNames.put("heJ", selectAllCommand);
        actionNames.put("heK", "Enter");
        actionNames.put("heL", "Escape");
        actionNames.put("heI", "Delete");
        actionNames.put("heM", printCommand);
        actionNames.put("heN", fullScreenCommand);
        actionNames.put("heO", "Batch Resize");
        actionNames.put("heP", "Left");
        actionNames.put("heQ", "Right");
        actionNames.put("heR", "Up");
        actionNames.put("heS", "Down");

        // New maps that belong to no component; they only serve as the source for bindKeyActions.
        inputMap = new InputMap();
        actionMap = new ActionMap();

        // The anonymous action's field initializer reads currentKey[0] when the action is
        // constructed, inside the same loop pass, so each action keeps its own name even though
        // the array is overwritten on the next pass.
        final String[] currentKey = new String[1];
        for (Iterator i = keyCodes.entrySet().iterator(); i.hasNext();) {

            Map.Entry entry = (Map.Entry)i.next();
            currentKey[0] = (String)entry.getKey();
            KeyStroke[] keyStrokes = (KeyStroke[])entry.getValue();
            actionMap.put(currentKey[0], new AbstractAction() {

                final String name = (String)actionNames.get(currentKey[0]);

                public void actionPerformed(ActionEvent e) {

                    // Each action turns its key into an ActionEvent carrying the command name, so
                    // shortcuts and menu items share actionPerformed.
                    self.actionPerformed(new ActionEvent(self, 0, name));
                }
            });

            // Every stroke maps to the id, so for example both Ctrl+X and the dedicated Cut key
            // lead to "heD".
            for (int j = 0; j < keyStrokes.length; j++) {

                inputMap.put(keyStrokes[j], currentKey[0]);
            }
        }

        // These listeners are for components that would consume keystrokes themselves. A component
        // gets one through addKeyBindingListener by name and then forwards chosen keys to the
        // frame.
        keyListeners = new HashMap();
        // For tab-like components: any bound stroke except the arrows fires the frame action;
        // arrows are left to the component; any unbound key, on press, is passed to keyTyped and
        // so to the current tool.
        keyListeners.put("TabPaneTab", new KeyAdapter() {

            private final String[] arrowKeys = {"heR", "heS", "heP", "heQ"};

            @Override
            public void keyPressed(KeyEvent e) {

                handle(e, false);
            }

            @Override
            public void keyReleased(KeyEvent e) {

                handle(e, true);
            }

            private void handle(KeyEvent e, boolean isRelease) {

                // The stroke is rebuilt from code, modifiers and the release flag so it compares
                // equal to the stored ones. A press and a release of the same key are different
                // strokes, which is how F1 matches heT on press and heU on release.
                KeyStroke keyStroke = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers(), isRelease);

                int count = 0;
                boolean passEvent = true;

                String name = null;

                for (Iterator i = keyCodes.entrySet().iterator(); i.hasNext();) {

                    Map.Entry entry = (Map.Entry)i.next();
                    String key = (String)entry.getKey();
                    KeyStroke[] keysForName = (KeyStroke[])entry.getValue();

                    for (int j = 0; j < keysForName.length; j++) {

                        if (keyStroke.equals(keysForName[j])) {

                            count = 1;
                            passEvent = false;
                            name = key;

                            //Arrow keys are left to the focused component
                            for (int k = 0; k < arrowKeys.length; k++) {

                                // A matched arrow key resets count to 0 while passEvent stays
                                // false, so it neither fires a frame action nor goes to keyTyped;
                                // the focused component handles it.
                                if (key.equals(arrowKeys[k])) {

                                    count = 0;
                                    break;
                                }
                            }

                            break;
                        }
                    }

                    if (!passEvent) {

                        break;
                    }
                }

                // Example: Ctrl+S matches heC and fires the save command. An unbound letter goes
                // to keyTyped on press, while its release is dropped.
                if (count != 0) {

                    ActionEvent event = new ActionEvent(self, 0, (String)actionNames.get(name));
                    self.actionPerformed(event);
                }
                else if ((!isRelease) && passEvent) {

                    //Otherwise pass it on if it is not a release event
                    self.keyTyped(e);
                }
            }
        });

        //Keys when JComboBox or JTextField has focus
        keyListeners.put("EditableJComboBoxOrTextField", new KeyAdapter() {

            // With a text field or editable combo focused, only new, open, save, undo, redo,
            // print, paste, escape and hide-panels are taken on press. Cut, copy, select all,
            // delete, enter and the arrows stay with the text.
            private final String[] pressKeys = {"heA", "heB", "heC", "heG", "heH", "heM", "heF", "heL", "heT"};
            // Only the F1 release, which shows the panels again, is taken on release.
            private final String[] releaseKeys = {"heU"};

            @Override
            public void keyPressed(KeyEvent e) {

                handle(e, pressKeys, false);
            }

            @Override
            public void keyReleased(KeyEvent e) {

                handle(e, releaseKeys, true);
            }

            private void handle(KeyEvent e, String[] keysToHandle, boolean isRelease) {

                // Keys not listed in keysToHandle fall through the loops untouched and the
                // component keeps them.
                KeyStroke keyStroke = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers(), isRelease);

                for (int i = 0; i < keysToHandle.length; i++) {

                    KeyStroke[] keysForName = (KeyStroke[])keyCodes.get(keysToHandle[i]);

                    for (int j = 0; j < keysForName.length; j++) {

                        if (keyStroke.equals(keysForName[j])) {

                            boolean handled = true;

                            if ("heF".equals(keysToHandle[i])) {

                                //Leave text pastes to the component
                                Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                                // Paste is taken over only when the clipboard offers an image.
                                // With anything else, handled stays false and the event is left to
                                // the component.
                                Transferable contents = systemClipboard.getContents(this);
                                if (!contents.isDataFlavorSupported(DataFlavor.imageFlavor)) {

                                    handled = false;
                                }
                            }
                            else if ("heL".equals(keysToHandle[i])) {

                                Component comp = e.getComponent();
                                Container parent = e.getComponent().getParent();

                                //Ignore escape while a combo box pop-up is showing
                                if (comp instanceof JComboBox) {

                                    // While the combo's pop-up is showing, escape is left to the
                                    // combo so it can close its list.
                                    handled = !((JComboBox)comp).isPopupVisible();
                                }
                                else if (parent instanceof JComboBox) {

                                    handled = !((JComboBox)parent).isPopupVisible();
                                }
                            }

                            // When handled is false, nothing is fired here, and the component
                            // still receives the event.
                            if (handled) {

                                ActionEvent event = new ActionEvent(self, 0, (String)actionNames.get(keysToHandle[i]));
                                self.actionPerformed(event);
                            }

                            // The first matching id ends the search, whether or not the frame
                            // acted on it.
                            return;
                        }
                    }
                }
            }
        });

        // For combo boxes that cannot be edited: up and down stay with the combo; escape and enter
        // go to the frame only while no pop-up is open; other bound keys go to the frame; unbound
        // keys, on press and with the list closed, go to keyTyped.
        keyListeners.put("UneditableJComboBox", new KeyAdapter() {

            private final String[] comboKeys = {"heR", "heS", "heL", "heK"};

            @Override
            public void keyPressed(KeyEvent e) {

                handle(e, false);
            }

            @Override
            public void keyReleased(KeyEvent e) {

                handle(e, true);
            }

            private void handle(KeyEvent e, boolean isRelease) {

                KeyStroke keyStroke = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers(), isRelease);

                // Read once before dispatch, so the decision reflects the pop-up state at the
                // moment the key arrived.
                boolean poppedUp = ((JComboBox)e.getComponent()).isPopupVisible();

                int count = 0;
                boolean passEvent = true;

                String name = null;

                for (Iterator i = keyCodes.entrySet().iterator(); i.hasNext();) {

                    Map.Entry entry = (Map.Entry)i.next();
                    String key = (String)entry.getKey();
                    KeyStroke[] keysForName = (KeyStroke[])entry.getValue();

                    for (int j = 0; j < keysForName.length; j++) {

                        if (keyStroke.equals(keysForName[j])) {

                            count = 1;
                            passEvent = false;
                            name = key;

                            for (int k = 0; k < comboKeys.length; k++) {

                                if (key.equals(comboKeys[k])) {

                                    count = 0;

                                    // Example: enter with the list open stays with the combo to
                                    // choose an item; with the list closed it fires the frame's
                                    // "Enter" command.
                                    if (("heL".equals(key)) || ("heK".equals(key))) {

                                        //Escape and enter only go to the frame when no pop-up is showing
                                        count = poppedUp ? 0 : 1;
                                    }

                                    break;
                                }
                            }

                            break;
                        }
                    }

                    if (!passEvent) {

                        break;
                    }
                }

                // An unbound key while the pop-up is open goes nowhere here, so typing never
                // reaches the tool while the combo's list is showing.
                if (count != 0) {

                    ActionEvent event = new ActionEvent(self, 0, (String)actionNames.get(name));
                    self.actionPerformed(event);
                }
                else if ((!isRelease) && passEvent && !poppedUp) {

                    //Otherwise pass it on if it is not a release event
                    self.keyTyped(e);
                }
            }
        });
    }

    /**
     * Copies master bindings into the component's focused-state input map and its action map. A
     * null component does nothing; a null keysToBind copies every binding.
     */
    final void bindKeyActions(JComponent component, String[] keysToBind) {

        if (component != null) {

            KeyStroke[] keys = inputMap.keys();
            Object[] actionMapKeys = actionMap.keys();

            // The no-argument getInputMap returns the map used while the component itself has
            // focus, so these shortcuts act only when this component holds the focus.
            InputMap componentInputMap = component.getInputMap();
            ActionMap componentActionMap = component.getActionMap();

            for (int i = 0; i < keys.length; i++) {

                String entryKeyStr = (String)inputMap.get(keys[i]);

                // keysToBind is searched with Arrays.binarySearch, so a caller passing a list must
                // sort it in ascending order, or matches can be missed.
                if ((keysToBind == null) || (Arrays.binarySearch(keysToBind, entryKeyStr) >= 0)) {

                    componentInputMap.put(keys[i], entryKeyStr);
                }
            }

            // Actions are copied with the same filter, so each copied stroke finds its action in
            // the component's own map.
            for (int i = 0; i < actionMapKeys.length; i++) {

                String entryKeyStr = (String)actionMapKeys[i];

                if ((keysToBind == null) || (Arrays.binarySearch(keysToBind, entryKeyStr) >= 0)) {

                    componentActionMap.put(actionMapKeys[i], actionMap.get(actionMapKeys[i]));
                }
            }
        }
    }

    /**
     * A null component or an unknown listener name leaves the component unchanged.
     */
    final void addKeyBindingListener(String listenerKey, Component comp) {

        KeyListener listener;

        if ((comp != null) && ((listener = (KeyListener)keyListeners.get(listenerKey)) != null)) {

            comp.addKeyListener(listener);
        }
    }

    private void registerKeyBindings() {

        // The root pane receives every binding, and so does each focusable control listed below,
        // so shortcuts keep working whichever of them has focus.
        bindKeyActions(getRootPane(), null);
        bindKeyActions(canvas, null);

        bindKeyActions(newButton, null);
        bindKeyActions(openButton, null);
        bindKeyActions(saveButton, null);
        bindKeyActions(printButton, null);
        bindKeyActions(undoButton, null);
        bindKeyActions(redoButton, null);
        bindKeyActions(cutButton, null);
        bindKeyActions(copyButton, null);
        bindKeyActions(pasteButton, null);

        bindKeyActions(zoomActualButton.getButton(), null);
        bindKeyActions(zoomFitButton.getButton(), null);
        bindKeyActions(gridButton, null);
        bindKeyActions(finishSelectionButton, null);
        bindKeyActions(stampSelectionButton, null);
        bindKeyActions(deselectButton, null);
        bindKeyActions(invertPaintButton, null);
        bindKeyActions(invertButton, null);

        bindKeyActions(zoomInButton.getButton(), null);
        bindKeyActions(zoomOutButton.getButton(), null);

        bindKeyActions(makeMainImageButton.getButton(), null);
        bindKeyActions(mainTransparencyCheck.getCheckBox(), null);

        // The channel bar installs its own bindings from this frame's maps.
        channelBar.bindKeys(HFrm.this);
    }

    /**
     * Runs through the busy controller with no event; cutSelectionAction does the work.
     */
    private void cutSelection() {

        runBusyAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                self.cutSelectionAction();
            }
        }, null);
    }

    private void cutSelectionAction() {

        boolean cut = false;
        boolean cancelled = false;

        if (currentTool != null) {

            BufferedImage image = null;

            try {

                // A tool may cut its own content. Throwing AbortActionException cancels the whole
                // cut, while returning null falls through to the default cut below.
                image = currentTool.cutToolImage();
            }
            catch (AbortActionException ex) {

                cancelled = true;
            }

            if (image != null) {

                ImSel.setClipboardImage(image, this);
                cut = true;
            }
        }

        if (!cancelled && !cut) {

            //Default cut of the current paint target
            PntOperable operable = canvas.paintOpInfo.getOperable();
            // The default cut takes from paintOpInfo's current operable. When that is the canvas
            // itself, the cut area is cleared and the method returns; for any other operable the
            // selection is committed or discarded afterwards.
            boolean isCanvas = operable == canvas;

            ImSel.setClipboardImage(operable.cutImage(), this);

            if (isCanvas) {

                canvas.clearCutArea();
                return;
            }

            canvas.selection.commitOrDiscard();
        }
    }

    /**
     * Runs through the busy controller with no event; copySelectionAction does the work.
     */
    private void copySelection() {

        runBusyAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                self.copySelectionAction();
            }
        }, null);
    }

    private void copySelectionAction() {

        boolean copied = false;
        boolean cancelled = false;

        if (currentTool != null) {

            BufferedImage copy = null;

            try {

                // As with cut, an abort cancels the copy and a null result falls through to
                // copying from the current operable.
                copy = currentTool.copyToolImage();
            }
            catch (AbortActionException ex) {

                cancelled = true;
            }

            if (copy != null) {

                ImSel.setClipboardImage(copy, this);
                copied = true;
            }
        }

        // Unlike cut, the default copy leaves the image and the selection unchanged.
        if (!cancelled && !copied) {

            //Default copy of the current paint target
            ImSel.setClipboardImage(canvas.paintOpInfo.getOperable().copyImage(), this);
        }
    }

    /**
     * The paste position is the viewport's view position, the top-left of the visible part of the
     * canvas. With ignoreString, text on the clipboard is not pasted.
     */
    final void pasteFromClipboard(boolean ignoreString) {

        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = systemClipboard.getContents(HFrm.this);

        importTransferable(contents, scrollPane.getViewport().getViewPosition(), ignoreString);
    }

    /**
     * Tries the flavours in priority order: image, then plain text, then a file list. Returns true
     * when something was taken in.
     */
    private boolean importTransferable(Transferable transferable, Point dropPoint, boolean ignoreString) {

        boolean accepted = false;

        if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {

            Image image[] = new Image[1];
            try {

                image[0] = (Image)transferable.getTransferData(DataFlavor.imageFlavor);
            }
            catch (Exception ex) {

                if (debugLogging) {

                    ErrorLogger.logWithCause(Lang.instance.errorPastingImage, ex);
                }

                reportError(ex);
            }

            // While the colour chooser shows a valid choice, a pasted image becomes its preview
            // image instead of going onto the canvas.
            if ((colourChooser != null) && colourChooser.hasValidChoice()) {

                colourChooser.setPreviewImages(image, true);
                accepted = true;
            }
            else {

                canvas.importImages(image, dropPoint, false, true);
                accepted = true;
            }
        }
        else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {

            // Text is used only when ignoreString is false and the clipboard string is not empty.
            if (!ignoreString) {

                String clipboardText = null;
                try {

                    clipboardText = (String)transferable.getTransferData(DataFlavor.stringFlavor);
                }
                catch (Exception ex) {

                    if (debugLogging) {

                        ErrorLogger.logWithCause("Error reading string from clipboard", ex);
                    }
                }

                if ((clipboardText != null) && (clipboardText.length() > 0)) {

                    //Select the text tool unless the current tool shows a text caret
                    if ((currentTool == null) || !currentTool.hasTextCaret()) {

                        // Selecting by class name clicks the TxtTl button, which runs
                        // actionPerformed at once, so currentTool is the text tool by the next
                        // line.
                        selectToolByClassName(TxtTl.class.getName());
                    }

                    // The panel point is turned into image coordinates before the text is placed,
                    // through toImagePoint.
                    currentTool.insertText(clipboardText, canvas.primaryPaint.paint, toImagePoint(dropPoint));
                    accepted = true;
                }
            }
        }
        else {

            //Import file list
            Container dropTarget = ((colourChooser != null) && colourChooser.hasValidChoice()) ? colourChooser : canvas;

            // With a valid colour choice the files go to the colour chooser as preview images,
            // otherwise to the canvas.
            try {

                accepted = importFileList(transferable, dropPoint, dropTarget, false);
            }
            catch (Exception ex) {

                if (debugLogging) {

                    ErrorLogger.logWithCause("File list drop", ex);
                }

                reportError(ex);
            }
        }

        return accepted;
    }

    /**
     * Takes the first file in a Java file-list flavour when that list holds exactly one file with
     * a readable extension. The image goes to a paint chooser panel, to a colour chooser with a
     * valid choice, or else onto the canvas.
     */
    private boolean importFileList(Transferable transferable, Point dropPoint, Object dropTarget, boolean isDrop) throws Exception {

        DataFlavor[] flavors = transferable.getTransferDataFlavors();
        for (int i = 0; i < flavors.length; i++) {

            // Only file-list flavours are examined. Other flavours are skipped, and false is
            // returned when none of them yields a file.
            if (flavors[i].isFlavorJavaFileListType()) {

                Object data = transferable.getTransferData(flavors[i]);
                if (data instanceof List) {

                    List dataList = (List)data;

                    data = null;

                    // A list of any length other than one becomes null, so a multi-file drop
                    // imports nothing from this flavour and the loop moves on.
                    if (dataList.size() == 1) {

                        data = dataList.get(0);
                    }
                }

                if (data != null) {

                    // A list entry that is not a File is turned into one from its string form.
                    File file = (data instanceof File) ? (File)data : new File(data.toString());
                    // Files with an extension outside readableFormats and iconFormats are skipped,
                    // and the next file-list flavour, if any, is tried.
                    if (isSupportedImage(file)) {

                        Image[] sampleImages = new Image[1];
                        sampleImages[0] = self.loadImageInBackground(file, true, false);

                        // The drop target decides where the image goes: a paint chooser panel sets
                        // its own chooser's preview, a colour chooser with a valid choice sets its
                        // preview, and anything else goes to the canvas with the isDrop flag.
                        if (dropTarget instanceof TPntColChser.TPntPnl) {

                            ((TPntColChser.TPntPnl)dropTarget).chooser.setPreviewImages(sampleImages, false);
                        }
                        else if ((dropTarget instanceof PrScColChser) && ((PrScColChser)dropTarget).hasValidChoice()) {

                            ((PrScColChser)dropTarget).setPreviewImages(sampleImages, false);
                        }
                        else {

                            canvas.importImages(sampleImages, dropPoint, isDrop, false);
                        }

                        // True once the image has been handed on, even if loading failed and the
                        // image is null.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public final void dragOver(DropTargetDragEvent dtde) {

        // File lists are accepted over any component this listener serves; text only over the
        // canvas itself.
        boolean allowStringDrop = dtde.getDropTargetContext().getComponent() == canvas;

        DataFlavor[] flavors = dtde.getCurrentDataFlavors();
        for (int i = 0; i < flavors.length; i++) {

            if (flavors[i].isFlavorJavaFileListType() || (allowStringDrop && flavors[i].isFlavorTextType())) {

                dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
                return;
            }
        }

        dtde.rejectDrag();
    }

    public final void dragEnter(DropTargetDragEvent dtde) {

        // Entering and changing the drop action use the same test as dragging over.
        dragOver(dtde);
    }

    public final void dropActionChanged(DropTargetDragEvent dtde) {

        dragOver(dtde);
    }

    public final void dragExit(DropTargetEvent e) {
    }

    /**
     * acceptDrop has to be called before the data is read. Once accepted, dropComplete reports
     * whether the import worked, even after an exception. Only the first usable flavour is taken;
     * a drop with none is rejected.
     */
    public final void drop(DropTargetDropEvent e) {

        boolean allowStringDrop = e.getDropTargetContext().getComponent() == canvas;

        boolean accepted = false;
        boolean transferred = false;

        Transferable transferable = e.getTransferable();

        DataFlavor[] flavors = transferable.getTransferDataFlavors();
        try {

            // The loop stops as soon as one flavour is accepted, even if the import from that
            // flavour returns false.
            for (int i = 0; !accepted && i < flavors.length; i++) {

                if (flavors[i].isFlavorJavaFileListType()) {

                    e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                    accepted = true;

                    // Passes isDrop true and the component under the drop as the target, so a drop
                    // on a colour chooser panel sets its preview.
                    transferred = importFileList(transferable, e.getLocation(), e.getDropTargetContext().getComponent(), true);
                }
                else if (allowStringDrop && flavors[i].isFlavorTextType()) {

                    e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                    accepted = true;

                    // Text dropped on the canvas is placed at the drop location through the same
                    // path as pasted text.
                    transferred = importTransferable(transferable, e.getLocation(), false);
                }
            }
        }
        catch (Exception ex) {

            // An exception after acceptDrop leaves transferred false, so dropComplete below
            // reports failure.
            if (debugLogging) {

                ErrorLogger.logWithCause("File drag-drop", ex);
            }
        }

        if (accepted) {

            e.dropComplete(transferred);
        }
        else {

            e.rejectDrop();
        }
    }

    /**
     * Divides panel coordinates by the zoom and rounds to the nearest pixel. Example: at zoom 2.0
     * the point (101, 50) maps to (51, 25), since 50.5 rounds up.
     */
    final Point toImagePoint(Point panelPoint) {

        float zoomLevel = zoomCombo.getZoom();
        return new Point(Math.round(panelPoint.x / zoomLevel), Math.round(panelPoint.y / zoomLevel));
    }

    final Rectangle getViewRect() {

        return scrollPane.getViewport().getViewRect();
    }

    /**
     * Maps the visible view rectangle to image pixels through PixelCoord at the current zoom, then
     * clamps both corners into the image.
     */
    final Rectangle2D getVisibleImageRect() {

        Rectangle rect = getViewRect();

        float zoomLevel = zoomCombo.getZoom();
        PixelCoord topLeft = new PixelCoord(rect.x, rect.y, zoomLevel);
        PixelCoord rightBottom = new PixelCoord(rect.x + (rect.width - 1), rect.y + (rect.height - 1), zoomLevel);

        // Corners are kept between 0 and the last pixel index. Example: for a 100 by 80 image, a
        // view reaching past the image clamps right and bottom to 99 and 79.
        float maxX = canvas.getImageWidth() - 1;
        float maxY = canvas.getImageHeight() - 1;

        float left = topLeft.exactX;
        float top = topLeft.exactY;

        if (left < 0) {

            left = 0;
        }
        else if (left > maxX) {

            left = maxX;
        }

        if (top < 0) {

            top = 0;
        }
        else if (top > maxY) {

            top = maxY;
        }

        float right = rightBottom.exactX;
        float bottom = rightBottom.exactY;

        if (right < 0) {

            right = 0;
        }
        else if (right > maxX) {

            right = maxX;
        }

        if (bottom < 0) {

            bottom = 0;
        }
        else if (bottom > maxY) {

            bottom = maxY;
        }

        // Inclusive bounds become a size by adding 1: left 0 and right 99 give width 100.
        return new Rectangle2D.Float(left, top, right - left + 1.0f, bottom - top + 1.0f);
    }

    /**
     * Scrolls so the given fractions of the zoomed image sit at the top-left of the view. An axis
     * without a visible scroll bar keeps its current position.
     */
    final void scrollToFraction(float xFrac, float yFrac) {

        boolean horizontalScrollVisible = scrollPane.getHorizontalScrollBar().isVisible();
        boolean verticalScrollVisible = scrollPane.getVerticalScrollBar().isVisible();

        if (horizontalScrollVisible || verticalScrollVisible) {

            // Fractions outside 0 to 1 are clamped, so callers may pass values computed from
            // points outside the image.
            if (xFrac < 0) {

                xFrac = 0;
            }
            else if (xFrac > 1) {

                xFrac = 1;
            }

            if (yFrac < 0) {

                yFrac = 0;
            }
            else if (yFrac > 1) {

                yFrac = 1;
            }

            float zoomLevel = zoomCombo.getZoom();

            // Zoomed image size rounded up. Example: a 1000-pixel wide image at zoom 2 gives 2000.
            int newWidth = (int)Math.ceil(canvas.getImageWidth() * zoomLevel);
            int newHeight = (int)Math.ceil(canvas.getImageHeight() * zoomLevel);

            // A zero-sized image or zoom leaves the view as it is.
            if ((newWidth > 0) && (newHeight > 0)) {

                JViewport port = scrollPane.getViewport();
                Rectangle viewRect = port.getVisibleRect();

                int visibleWidth = viewRect.width;
                int visibleHeight = viewRect.height;

                // The visible extent is capped at the image size so the limits below stay valid
                // when the view is larger than the image.
                if (visibleWidth > newWidth) {

                    visibleWidth = newWidth;
                }

                if (visibleHeight > newHeight) {

                    visibleHeight = newHeight;
                }

                Dimension size = port.getViewSize();
                Point position = port.getViewPosition();

                int newX;
                if (horizontalScrollVisible == false) {

                    newX = position.x;
                }
                else {

                    newX = (int)(newWidth * xFrac);

                    //Last position the scroll offset can go to
                    int horizontalValueEdge = size.width - visibleWidth - 1;

                    // Example: view width 2000 and visible width 800 give an edge of 1199. An
                    // xFrac of 0.5 yields 1000, which is kept, while 0.9 yields 1800, which is
                    // capped to 1199.
                    if (newX > horizontalValueEdge) {

                        newX = horizontalValueEdge;
                    }
                }

                int newY;
                if (verticalScrollVisible == false) {

                    newY = position.y;
                }
                else {

                    newY = (int)(newHeight * yFrac);

                    //Last position the scroll offset can go to
                    int verticalValueEdge = size.height - visibleHeight - 1;

                    if (newY > verticalValueEdge) {

                        newY = verticalValueEdge;
                    }
                }

                // setViewPosition is skipped when neither coordinate changed.
                if ((newX != position.x) || (newY != position.y)) {

                    port.setViewPosition(new Point(newX, newY));
                }
            }
        }
    }

    /**
     * Clicking the ScsTl button makes it currentTool synchronously, so the cast on the next line
     * relies on that selection having taken effect.
     */
    private void showAntialiasedCut() {

        selectToolByClassName(ScsTl.class.getName());
        ((ScsTl)currentTool).selectAll();
    }

    /**
     * Without a file the localized default title is used; otherwise the file name including its
     * extension.
     */
    private String getImageName() {

        if (saveInfo.file == null) {

            return Lang.instance.imageDefaultTitle;
        }
        else {

            return saveInfo.file.getName();
        }
    }

    private String getImageBaseName() {

        String imageName = getImageName();
        int extensionPos = imageName.lastIndexOf('.');
        // Only a dot after the first character counts: "photo.png" gives "photo", while ".hidden"
        // stays as it is.
        if (extensionPos > 0) {

            imageName = imageName.substring(0, extensionPos);
        }

        return imageName;
    }

    /**
     * The title reads as "name (width x height)". While a selection overlay exists it adds the
     * selection's size and its count of visible pixels.
     */
    final void updateTitle() {

        StringBuilder titleBuffer = new StringBuilder(90);
        titleBuffer.append(getImageName());
        titleBuffer.append(" (");

        titleBuffer.append(canvas.getImageWidth());
        titleBuffer.append(" x ");
        titleBuffer.append(canvas.getImageHeight());
        titleBuffer.append(")");

        if (canvas.selection.hasOverlay()) {

            titleBuffer.append(".    ").append(Lang.instance.selectedArea).append(" (");
            titleBuffer.append(canvas.selection.getImageWidth());
            titleBuffer.append(" x ");
            titleBuffer.append(canvas.selection.getImageHeight());
            titleBuffer.append(".  " + Lang.instance.selectionInfoLabel + " = ").append(canvas.selection.countVisiblePixels()).append(")");
        }

        titleBuffer.append("  - HeliosPaint");

        setTitle(titleBuffer.toString());
    }

    private JMenuBar createMenuBar() {

        // This sets the default for every pop-up created afterwards anywhere in the program, not
        // only these menus: they are all built as heavyweight windows.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu(Lang.instance.menuFile);

        JMenuItem menuItem;

        // Items built from the command labels without setActionCommand report the label as their
        // command, which is what actionPerformed compares against.
        menuItem = new JMenuItem(newCommand, UIUtils.loadIcon("new.png"));
        menuItem.addActionListener(this);
        fileMenu.add(menuItem);

        fileMenu.add(new JSeparator());

        menuItem = new JMenuItem(openCommand, UIUtils.loadIcon("file_open.png"));
        menuItem.addActionListener(this);
        fileMenu.add(menuItem);

        // Kept in a field because setSaveEnabled switches it together with the toolbar save
        // button.
        saveMenuItem = new JMenuItem(saveCommand, UIUtils.loadIcon("save.gif"));
        saveMenuItem.addActionListener(this);
        fileMenu.add(saveMenuItem);

        menuItem = new JMenuItem(saveAsCommand, UIUtils.loadIcon("save.gif"));
        menuItem.addActionListener(this);
        fileMenu.add(menuItem);

        menuItem = new JMenuItem(exportPdfCommand, UIUtils.loadIcon("pdf.png"));
        menuItem.addActionListener(this);
        fileMenu.add(menuItem);

        fileMenu.add(new JSeparator());

        menuItem = new JMenuItem(printCommand, UIUtils.loadIcon("print.png"));
        menuItem.addActionListener(this);
        fileMenu.add(menuItem);

        menuItem = new JMenuItem(printSetupCommand, UIUtils.loadIcon("print_prefs.png"));
        menuItem.addActionListener(this);
        fileMenu.add(menuItem);

        fileMenu.add(new JSeparator());

        menuItem = new JMenuItem(exitCommand, UIUtils.loadIcon("exit.png"));
        menuItem.addActionListener(this);
        fileMenu.add(menuItem);

        JMenu editMenu = new JMenu(Lang.instance.menuEdit);

        // Undo and redo start disabled; setUndoEnabled and setRedoEnabled switch them, each
        // together with its toolbar button.
        undoMenuItem = new JMenuItem(undoCommand, UIUtils.loadIcon("undo.png"));
        undoMenuItem.setEnabled(false);
        undoMenuItem.addActionListener(this);
        editMenu.add(undoMenuItem);

        redoMenuItem = new JMenuItem(redoCommand, UIUtils.loadIcon("redo.png"));
        redoMenuItem.setEnabled(false);
        redoMenuItem.addActionListener(this);
        editMenu.add(redoMenuItem);

        editMenu.add(new JSeparator());

        menuItem = new JMenuItem(cutCommand, UIUtils.loadIcon("cut.png"));
        menuItem.setEnabled(true);
        menuItem.addActionListener(this);
        editMenu.add(menuItem);

        menuItem = new JMenuItem(copyCommand, UIUtils.loadIcon("copy.gif"));
        menuItem.setEnabled(true);
        menuItem.addActionListener(this);
        editMenu.add(menuItem);

        menuItem = new JMenuItem(pasteCommand, UIUtils.loadIcon("paste.png"));
        menuItem.setEnabled(true);
        menuItem.addActionListener(this);
        editMenu.add(menuItem);

        editMenu.add(new JSeparator());

        menuItem = new JMenuItem(selectAllCommand, UIUtils.loadIcon("select_all.gif"));
        menuItem.addActionListener(this);
        editMenu.add(menuItem);

        editMenu.add(new JSeparator());

        // Importing a selection is always possible. Exporting is enabled only while a selection
        // exists, through setSelectionControlsEnabled.
        importSelectionMenuItem = new JMenuItem(importSelectionCommand, UIUtils.loadIcon("import_sel.gif"));
        importSelectionMenuItem.addActionListener(this);
        editMenu.add(importSelectionMenuItem);

        exportSelectionMenuItem = new JMenuItem(exportSelectionCommand, UIUtils.loadIcon("export_sel.gif"));
        exportSelectionMenuItem.setEnabled(false);
        exportSelectionMenuItem.addActionListener(this);
        editMenu.add(exportSelectionMenuItem);

        JMenu toolsMenu = new JMenu(Lang.instance.menuTools);

        colourChooserMenuItem = new JCheckBoxMenuItem(Lang.instance.colourAndPaintsEllipsis, new ImageIcon(colourTransImage), false);
        colourChooserMenuItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                // Ticking raises the chooser and clears its iconified bit so a minimised chooser
                // comes back; unticking only hides it.
                boolean showing = (e.getStateChange() == ItemEvent.SELECTED);

                if (showing) {

                    colourChooser.toFront();
                    colourChooser.setExtendedState(colourChooser.getExtendedState() & ~JFrame.ICONIFIED);
                    colourChooser.setVisible(true);
                }
                else {

                    colourChooser.setVisible(false);
                }
            }
        });
        toolsMenu.add(colourChooserMenuItem);

        backgroundMenuItem = new JCheckBoxMenuItem(Lang.instance.setBackgroundPaperColourEllipsis, createBackgroundIcon(), false);
        // The background chooser is created on demand. Unticking disposes it and sets the field to
        // null, so the next tick builds a new one from the current backgroundColour.
        backgroundMenuItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                boolean showing = (e.getStateChange() == ItemEvent.SELECTED);

                if (showing) {

                    if (backgroundChooser == null) {

                        createBackgroundChooser();
                    }

                    backgroundChooser.setVisible(true);

                    backgroundChooser.toFront();
                    backgroundChooser.setExtendedState(backgroundChooser.getExtendedState() & ~JFrame.ICONIFIED);
                }
                else {

                    if (backgroundChooser != null) {

                        backgroundChooser.dispose();
                        backgroundChooser = null;
                    }
                }
            }
        });
        createBackgroundIcon();
        backgroundMenuItem.addActionListener(this);
        toolsMenu.add(backgroundMenuItem);

        menuItem = new JMenuItem(canvasSizeCommand, UIUtils.loadIcon("size_canv.png"));
        menuItem.addActionListener(this);
        toolsMenu.add(menuItem);

        menuItem = new JMenuItem(fullScreenCommand, UIUtils.loadIcon("fscreen.gif"));
        menuItem.addActionListener(this);
        toolsMenu.add(menuItem);

        menuItem = new JMenuItem("Batch Resize", UIUtils.loadIcon("batch_resize.png"));
        menuItem.addActionListener(this);
        toolsMenu.add(menuItem);

        JMenu settingsMenu = new JMenu(Lang.instance.menuSettings);

        // The saved preference is applied after the listener is attached, so the listener fires
        // when it differs from the default. canvas is still null at that point in construction,
        // hence the guard.
        antialiasMenuItem = new JCheckBoxMenuItem(Lang.instance.menuUseAntialiasing, UIUtils.loadIcon("aalias.png"), true);
        antialiasMenuItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                if (canvas != null) {

                    canvas.antialiasChanged();
                }
            }
        });
        // Same pattern as the other check items here: listener first, then the saved value, with
        // the canvas guard covering construction time.
        antialiasMenuItem.setSelected(PFileManager.getBoolean("antialias", true));
        settingsMenu.add(antialiasMenuItem);

        settingsMenu.add(new JSeparator());

        JMenu lookAndFeelSubMenu = new JMenu(lookAndFeelMenuLabel);

        lookAndFeelGroup = new ButtonGroup();
        UIManager.LookAndFeelInfo[] lookAndFeelInfoList = UIManager.getInstalledLookAndFeels();

        for (int i = 0; i < lookAndFeelInfoList.length; i++) {

            final UIManager.LookAndFeelInfo info = lookAndFeelInfoList[i];
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(info.getName());
            // The action command holds the look and feel class name, which changeLookAndFeel uses
            // to tick the matching item again afterwards.
            item.setActionCommand(info.getClassName());

            // Ticks the item whose class matches the look and feel in use when the menu is built.
            if (info.getClassName().equals(UIManager.getLookAndFeel().getClass().getName())) {

                item.setSelected(true);
            }

            lookAndFeelGroup.add(item);
            item.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    changeLookAndFeel(info);
                }
            });
            lookAndFeelSubMenu.add(item);
        }

        settingsMenu.add(lookAndFeelSubMenu);

        animationMenuItem = new JCheckBoxMenuItem(Lang.instance.menuAnimation, true);
        animationMenuItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                if (canvas != null) {

                    if (e.getStateChange() == ItemEvent.SELECTED || e.getStateChange() == ItemEvent.DESELECTED) {

                        // Only SELECTED and DESELECTED events change the canvas animation setting.
                        canvas.animation.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                    }
                }
            }
        });
        animationMenuItem.setSelected(PFileManager.getBoolean("animation", true));
        settingsMenu.add(animationMenuItem);

        showImageEdgeMenuItem = new JCheckBoxMenuItem(Lang.instance.menuShowImageEdge, true);
        showImageEdgeMenuItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                if (canvas != null) {

                    if (e.getStateChange() == ItemEvent.SELECTED || e.getStateChange() == ItemEvent.DESELECTED) {

                        // A change of this setting only needs a repaint; the canvas reads the
                        // item's state when it draws.
                        canvas.repaint();
                    }
                }
            }
        });
        showImageEdgeMenuItem.setSelected(PFileManager.getBoolean("showImageEdge", true));

        settingsMenu.add(showImageEdgeMenuItem);

        settingsMenu.add(new JSeparator());

        disableUndoRedoMenuItem = new JCheckBoxMenuItem(Lang.instance.menuDisableUndoRedo, PFileManager.getBoolean("disable_ur", false));
        // Confirming clears the undo history at once. Cancelling unticks the item again, and the
        // resulting DESELECTED event keeps the history. Unticking after undo was off takes the
        // image as it is now as the starting point, so the next change can be undone.
        disableUndoRedoMenuItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                if (e.getStateChange() == ItemEvent.SELECTED) {

                    int choice = JOptionPane.showConfirmDialog(self, Lang.instance.disableUndoRedoQuestion, "HeliosPaint", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (choice == JOptionPane.OK_OPTION) {

                        self.canvas.clearUndoHistory();
                        return;
                    }

                    disableUndoRedoMenuItem.setSelected(false);
                }
                else if (self.canvas.getHistory().getBase() == null) {

                    self.canvas.clearUndoHistory();
                }
            }
        });
        settingsMenu.add(disableUndoRedoMenuItem);

        // The saved value is passed to PFileManager.save on every save of settings, choosing where
        // they are written. Unticking removes any settings already written to the program folder.
        saveSettingsMenuItem = new JCheckBoxMenuItem(Lang.instance.menuSaveSettingsInProgramFolder, PFileManager.getBoolean("save_settings_in_app_exe_folder", false));
        saveSettingsMenuItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                if (e.getStateChange() == ItemEvent.DESELECTED) {

                    PFileManager.deleteProgramFolderSettings();
                }
            }
        });
        settingsMenu.add(saveSettingsMenuItem);

        // Has no listener of its own. saveSettings reads it on exit and deletes the settings
        // instead of writing them.
        clearSettingsMenuItem = new JCheckBoxMenuItem(Lang.instance.menuResetSettings);
        settingsMenu.add(clearSettingsMenuItem);

        settingsMenu.add(new JSeparator());

        final String url = "http://www.imageeditor.example?v=" + "1.6".replace(".", "");

        JMenu helpMenu = new JMenu(Lang.instance.menuHelp);
        // The mnemonic is the first character of the localized menu label.
        helpMenu.setMnemonic(helpMenu.getText().charAt(0));

        JMenuItem websiteMenuItem = new JMenuItem(Lang.format(Lang.instance.menuWebsiteEllipsis, "HeliosPaint"), UIUtils.loadIcon("earth.gif"));
        websiteMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                UIUtils.openUrl(url);
            }
        });

        menuItem = new JMenuItem(Lang.instance.menuUserGuide + "...", UIUtils.loadIcon("qmark.gif"));
        menuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Only one help window exists at a time. Closing it clears the holder so the next
                // click creates a new one; while it is open, a click restores and raises the
                // existing window.
                DocumentUtils helpDialog = helpDialogHolder[0];

                if (helpDialog == null) {

                    helpDialog = new DocumentUtils(self);
                    helpDialog.addWindowListener(new WindowAdapter() {

                        @Override
                        public void windowClosing(WindowEvent e) {

                            helpDialogHolder[0] = null;
                        }
                    });

                    helpDialogHolder[0] = helpDialog;
                }
                else {

                    helpDialog.setVisible(true);
                    helpDialog.setExtendedState(helpDialog.getExtendedState() & ~JFrame.ICONIFIED);
                    helpDialog.toFront();
                }
            }
        });
        helpMenu.add(menuItem);

        helpMenu.add(new JSeparator());

        helpMenu.add(websiteMenuItem);

        menuItem = new JMenuItem(Lang.format(Lang.instance.menuAbout, "HeliosPaint") + "...", UIUtils.loadIcon("app_icon.png"));
        menuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                showAboutDialog();
            }
        });

        helpMenu.add(menuItem);

        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(toolsMenu);
        menuBar.add(settingsMenu);
        menuBar.add(helpMenu);

        return menuBar;
    }

    private boolean showLicenseDialog(boolean licenseAcceptanceRequired) {

        // A one-element array so the Accept listener can set the result that the method returns
        // after the modal dialog closes.
        final boolean[] accepted = new boolean[] {false};

        String title = Lang.instance.disclaimer;

        // With acceptance not required the dialog also shows the third-party licences, and its
        // title says so.
        if (!licenseAcceptanceRequired) {

            title += " + " + Lang.instance.thirdPartyLicenses;
        }

        final JDialog dialog = new JDialog(this, title + " - " + "HeliosPaint", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        if (!licenseAcceptanceRequired) {

            // Escape closes the dialog only in view mode. While acceptance is required the user
            // must press Accept or Decline, or close the window, which leaves accepted false.
            UIUtils.addEscapeKeyAction(dialog);
        }

        JPanel mainPanel = new JPanel(new GridLayout(1, 1, 0, 8));

        JPanel areaPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));

        final JTextPane textPane = new JTextPane();
        textPane.setEditable(false);

        StyledDocument doc = textPane.getStyledDocument();
        // Alignment, family and size are set on the shared default style of the default
        // StyleContext. The "r" style added with it as parent takes them from there, and "u" adds
        // underline on top of "r".
        Style style = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);

        final Style defaultStyle = doc.addStyle("r", style);
        StyleConstants.setFontFamily(style, "SansSerif");
        StyleConstants.setFontSize(style, 11);

        style = doc.addStyle("u", defaultStyle);
        StyleConstants.setUnderline(style, true);

        // The text pane and its scroll pane are both sized to 550 by 390.
        textPane.setSize(new Dimension(550, 390));

        JScrollPane scrollPane = new JScrollPane(textPane);

        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        scrollPane.setPreferredSize(new Dimension(550, 390));

        // Pairs of text and the name of the style ("u" or "r") it is inserted with.
        String[][] tags = {
            {"HeliosPaint Copyright & Notice:", "u"},
            {"\nHeliosPaint program code is copyright (c) Bluebell Studio. HeliosPaint 1.6 is 'Freeware' software. This means it can be used for free without charge. It comes 'as is' with ABSOLUTELY NO WARRANTY.", "r"},
            {"\n\n", "r"},
            {"HeliosPaint uses 'GifEncoder' which has the following Copyright & Notice:", "u"},
            {"\nCopyright (c) 2000 by Sample Author <author@mail.example>.  All rights reserved.", "r"},
            {"\n\nRedistribution and use in source and binary forms, with or without modification, are permitted provided that the following conditions are met:", "r"},
            {"\n\n1. Redistributions of source code must retain the above copyright notice, this list of conditions and the following disclaimer.", "r"},
            {"\n2. Redistributions in binary form must reproduce the above copyright notice, this list of conditions and the following disclaimer in the documentation and/or other materials provided with the distribution.", "r"},
            {"\n\nTHIS SOFTWARE IS PROVIDED BY THE AUTHOR AND CONTRIBUTORS ``AS IS'' AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED.  IN NO EVENT SHALL THE AUTHOR OR CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.", "r"},
            {"\n\n", "r"},
            {"HeliosPaint uses portions of code from ''PDFBox'' which has the following Copyright & Notice:", "u"},
            {"\nCopyright (c) 2003-2005, www.pdfbox.org", "r"},
            {"\nAll rights reserved.", "r"},
            {"\n\nRedistribution and use in source and binary forms, with or without modification, are permitted provided that the following conditions are met:", "r"},
            {"\n\n1. Redistributions of source code must retain the above copyright notice, this list of conditions and the following disclaimer.", "r"},
            {"\n2. Redistributions in binary form must reproduce the above copyright notice, this list of conditions and the following disclaimer in the documentation and/or other materials provided with the distribution.", "r"},
            {"\n3. Neither the name of pdfbox; nor the names of its contributors may be used to endorse or promote products derived from this software without specific prior written permission.", "r"},
            {"\n\nTHIS SOFTWARE IS PROVIDED BY THE AUTHOR AND CONTRIBUTORS ``AS IS'' AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED.  IN NO EVENT SHALL THE AUTHOR OR CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.", "r"},
        };

        try {

            for (int i = 0; i < tags.length; i++) {

                // Each piece is appended at the current end of the document in its style, so the
                // array order is the reading order.
                doc.insertString(doc.getLength(), tags[i][0], doc.getStyle(tags[i][1]));
            }
        }
        catch (BadLocationException ex) {
        }

        if (!licenseAcceptanceRequired) {

            //Checksum over the first character of each line of the third party licence file
            long checksum = 0;

            // Only in view mode: the licence file is read from the class path and appended after
            // four blank lines.
            BufferedReader textReader = new BufferedReader(new InputStreamReader(HFrm.class.getResourceAsStream("/THIRDPARTYLICENSEREADME-hp.txt")));

            try {

                int lineNum = 1;

                doc.insertString(doc.getLength(), "\n\n\n\n", defaultStyle);

                String nextLine = null;
                while ((nextLine = textReader.readLine()) != null) {

                    // Each line gets its newline back before insertion, so an empty line
                    // contributes the newline character's value times its line number.
                    nextLine += "\n";

                    doc.insertString(doc.getLength(), nextLine, defaultStyle);
                    // Each line adds its first character's value times its 1-based line number.
                    // Example: lines "A" and "" give 65 × 1 + 10 × 2 = 85.
                    checksum += nextLine.charAt(0) * lineNum;
                    lineNum++;
                }
            }
            catch (Exception ex) {
            }
            finally {

                try { textReader.close(); } catch (Exception ex) {}
            }

            // On a mismatch the method returns false at once and the dialog is never shown. A read
            // error stops the sum early and ends in the same test.
            if ((checksum != 769854L)) {

                return false;
            }
        }

        textPane.setCaretPosition(0);

        areaPanel.add(scrollPane);

        mainPanel.add(areaPanel);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));

        JButton okButton = null;

        // When acceptance is required only Accept and Decline are offered; the OK button exists
        // only in view mode.
        if (licenseAcceptanceRequired) {

            JButton acceptButton = new JButton("Accept", UIUtils.loadIcon("green_tick.gif"));
            acceptButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    // Only Accept sets the result and stores acceptance; Decline and closing the
                    // window leave it false.
                    accepted[0] = true;

                    dialog.setVisible(false);
                    dialog.dispose();

                    //Record that license was accepted
                    PFileManager.setBoolean(PFileManager.licenceAcceptedKey, true);
                }
            });
            buttonPanel.add(acceptButton);

            JButton declineButton = new JButton("Decline", UIUtils.loadIcon("red_cross.gif"));
            declineButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            buttonPanel.add(declineButton);
        }
        else {

            okButton = new JButton(Lang.instance.ok);
            UIUtils.addEnterKeyAction(okButton);
            okButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            buttonPanel.add(okButton);
        }

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(buttonPanel, BorderLayout.CENTER);
        panel.add(UIUtils.createSpacerPanel(1, 9), BorderLayout.SOUTH);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout(0, 8));
        contentPane.add(UIUtils.createSpacerPanel(1, 5), BorderLayout.NORTH);
        contentPane.add(mainPanel, BorderLayout.CENTER);
        contentPane.add(panel, BorderLayout.SOUTH);

        dialog.setResizable(false);

        dialog.pack();
        dialog.setLocationRelativeTo(this);

        if (okButton != null) {

            okButton.requestFocus();
        }

        // Modal: this call blocks until the dialog is closed, after which the result is read.
        dialog.setVisible(true);

        return accepted[0];
    }

    private void showAboutDialog() {

        final JDialog dialog = new JDialog(self, Lang.format(Lang.instance.menuAbout, "HeliosPaint"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        UIUtils.addEscapeKeyAction(dialog);

        JPanel mainPanel = new JPanel(new GridLayout(7, 1, 0, 8));

        JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));

        ImageIcon icon = UIUtils.loadIcon("app_icon.png");

        titlePanel.add(new JLabel(icon));
        titlePanel.add(new JLabel("HeliosPaint 1.6"));
        titlePanel.add(new JLabel(icon));

        mainPanel.add(titlePanel);

        JPanel companyPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        companyPanel.add(new JLabel("Copyright (c) 2013, Bluebell Studio"));
        mainPanel.add(companyPanel);

        JPanel messagePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        messagePanel.add(new JLabel("HeliosPaint 1.6 is free to use but comes 'as is' with NO WARRANTY"));
        mainPanel.add(messagePanel);

        JPanel updatePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));

        JLabel updateLabel = new JLabel(Lang.instance.forNewVersionsTip + ": ");

        JPanel linkPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 1, 0));
        linkPanel.add(updateLabel);

        linkPanel.add(UIUtils.createLink("www.imageeditor.example", false, dialog));
        updatePanel.add(linkPanel);

        mainPanel.add(updatePanel);

        JPanel jrePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        JLabel jreLabel = new JLabel("[ " + Lang.instance.runningOnTip + " JRE: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version") + " ]");
        jreLabel.setForeground(Color.darkGray);
        jrePanel.add(jreLabel);

        mainPanel.add(jrePanel);

        JPanel memPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        // Maximum heap in megabytes, rounded. Example: 268,435,456 bytes gives 256MB.
        JLabel memLabel = new JLabel("[ " + Lang.instance.computerMemoryTip + ": " + Math.round(Runtime.getRuntime().maxMemory() / 1048576f) + "MB ]");
        memLabel.setForeground(Color.darkGray);
        memPanel.add(memLabel);

        mainPanel.add(memPanel);

        JPanel okPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        final JButton okButton = new JButton(Lang.instance.ok);
        UIUtils.addEnterKeyAction(okButton);
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                dialog.setVisible(false);
                dialog.dispose();
            }
        });

        JButton disclaimerButton = new JButton(Lang.instance.disclaimer + " + " + Lang.instance.licenses);
        UIUtils.addEnterKeyAction(disclaimerButton);
        disclaimerButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Opens the licence dialog in view mode on top of this modal dialog; its result is
                // ignored.
                showLicenseDialog(false);
            }
        });

        okPanel.add(okButton);
        okPanel.add(disclaimerButton);

        mainPanel.add(okPanel);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(new JLabel(" "), BorderLayout.NORTH);
        contentPane.add(mainPanel, BorderLayout.CENTER);
        contentPane.add(new JLabel(" "), BorderLayout.SOUTH);

        dialog.setResizable(false);

        dialog.pack();
        dialog.setLocationRelativeTo(this);
        okButton.requestFocus();
        dialog.setVisible(true);
    }

    /**
     * Builds the background colour chooser. Each change replaces backgroundColour and redraws the
     * chooser's window icon; closing the window unticks the menu item and shows a one-time note.
     */
    private void createBackgroundChooser() {

        ChangeListener changeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                // A new PrecalcedPnt is made from the chosen colour and the no-colour flag on each
                // change.
                backgroundColour = PrecalcedPnt.create((Color)backgroundChooser.getChosenColour(), backgroundChooser.isNoColourChosen());

                backgroundChooser.setIconImage(createBackgroundIcon().getImage());
            }
        };

        // Starts from the current backgroundColour and reuses the menu item's icon image, which
        // createBackgroundIcon redraws in place.
        backgroundChooser = new PrScColChser(backgroundColour, Lang.instance.setBackgroundPaperColour, ((ImageIcon)backgroundMenuItem.getIcon()).getImage(), "back", true, true, changeListener, this);

        backgroundChooser.addWindowListener(
            new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {

                    backgroundChooser.setVisible(false);
                    // Unticking the menu item fires its listener, which disposes the chooser and
                    // sets the field to null, so the null check below usually finds nothing left
                    // to dispose.
                    self.backgroundMenuItem.setSelected(false);

                    if (backgroundChooser != null) {

                        backgroundChooser.dispose();
                        backgroundChooser = null;
                    }

                    // The "dont_show_bgcol_change" key lets the user turn this note off for later
                    // sessions.
                    UIUtils.showMessage(
                        self,
                        "dont_show_bgcol_change",
                        Lang.instance.changeBackgroundColourTitle,
                        Lang.instance.changeBackgroundColourMessagePart1,
                        Lang.instance.changeBackgroundColourMessagePart2,
                        null);
                }
            }
        );
    }

    /**
     * Redraws the background menu icon's own image in place, so every holder of that ImageIcon
     * sees the new colour, and returns the same icon.
     */
    private ImageIcon createBackgroundIcon() {

        ImageIcon oldIcon = null;
        if (backgroundMenuItem != null) {

            oldIcon = (ImageIcon)backgroundMenuItem.getIcon();
        }

        // The first call, before the menu item exists, creates a 15 by 15 image.
        if (oldIcon == null) {

            oldIcon = new ImageIcon(ImUtils.createRgb(15, 15));
        }

        //Refresh icon graphics
        Image image = oldIcon.getImage();
        // The image size is read through the frame as observer; for a BufferedImage it is known at
        // once.
        Graphics2D g = (Graphics2D)image.getGraphics();
        int width = image.getWidth(self);
        int height = image.getHeight(self);

        g.setPaint(Color.white);
        g.fillRect(0, 0, width, height);

        // A black cross at row and column 7 is drawn before the colour fill, so it shows only
        // where the paint is transparent. With the no-colour background of transparent white, the
        // icon stays white with a black cross.
        g.setPaint(Color.black);
        g.fillRect(0, 7, width, 1);
        g.fillRect(7, 0, 1, height);

        g.setPaint(backgroundColour.paint);
        g.fillRect(0, 0, width, height);

        // A one-pixel border in black or white, whichever contrasts with the background colour.
        g.setColor(new Color(Cols.toContrastingBlackWhite(backgroundColour.colour)));
        g.drawRect(0, 0, width - 1, height - 1);

        return oldIcon;
    }

    /**
     * Switches the look and feel, updates every component including tool panels not on screen, and
     * rebuilds the colour choosers so their windows take the new look. Errors are logged only when
     * logging is on.
     */
    private void changeLookAndFeel(final UIManager.LookAndFeelInfo info) {

        try {

            final String className = info.getClassName();

            // Choosing the look and feel already in use does nothing.
            if (!className.equals(UIManager.getLookAndFeel().getClass().getName())) {

                UIManager.setLookAndFeel(className);
                SwingUtilities.updateComponentTreeUI(this);

                // The tool box grid is set again to 9 by 2 after the UI update, as in
                // createToolBox.
                toolBar.setLayout(new GridLayout(9, 2));

                for (Iterator i = toolButtons.entrySet().iterator(); i.hasNext();) {

                    final Map.Entry entry = (Map.Entry)i.next();
                    Tl tool = (Tl)entry.getValue();
                    JComponent overlay = tool.overlay;

                    // Tool panels are in the frame only while their tool is selected, so the
                    // update of the frame misses the others; each non-null overlay is updated
                    // here.
                    if (overlay != null) {

                        //Tool panels not currently shown need updating too
                        SwingUtilities.updateComponentTreeUI(overlay);
                    }
                }

                // The colour chooser is rebuilt rather than updated, keeping whether it was
                // visible and its window state.
                boolean colourShowing = colourChooser.isVisible();
                int extendedState = colourChooser.getExtendedState();
                colourChooser.dispose();
                createColourChooser();
                colourChooser.setVisible(colourShowing);
                colourChooser.setExtendedState(extendedState);

                // The background chooser is rebuilt the same way, but only if it currently exists.
                if (backgroundChooser != null) {

                    boolean backgroundShowing = backgroundChooser.isVisible();
                    extendedState = backgroundChooser.getExtendedState();
                    backgroundChooser.dispose();
                    createBackgroundChooser();
                    backgroundChooser.setVisible(backgroundShowing);
                    backgroundChooser.setExtendedState(extendedState);
                }

                // The frame is shown again after the choosers have been rebuilt.
                setVisible(true);

                // Ticks the item whose action command matches the new class and unticks the rest,
                // so the menu matches the look and feel actually in use.
                for (Enumeration e = lookAndFeelGroup.getElements(); e.hasMoreElements();) {

                    JCheckBoxMenuItem button = (JCheckBoxMenuItem)e.nextElement();
                    if (className.equals(button.getActionCommand())) {

                        if (!button.isSelected()) {

                            button.setSelected(true);
                        }
                    }
                    else {

                        if (button.isSelected()) {

                            button.setSelected(false);
                        }
                    }
                }

                // The zoom combo refreshes its own look after the switch.
                zoomCombo.refreshLookAndFeel();
            }
        }
        catch (Exception ex) {

            if (debugLogging) {

                ErrorLogger.logWithCause("Problem changing look and feel", ex);
            }
        }
    }

    static boolean isWindowsLookAndFeel() {

        // Compares the look and feel's display name, ignoring case.
        return ("Windows".equalsIgnoreCase(UIManager.getLookAndFeel().getName()));
    }

    /**
     * Asks the first JPEG writer for its quality values in explicit compression mode, sorts them
     * ascending and reverses them so index 0 is the best. Example: a writer reporting 0.75, 0.05
     * and 0.95 gives 0.95, 0.75, 0.05.
     */
    static float[] getJpegQualityValues() {

        ImageWriter writer = ImageIO.getImageWritersByFormatName("JPG").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

        float[] compressionQuals = param.getCompressionQualityValues();
        // The reversal below depends on this ascending sort.
        Arrays.sort(compressionQuals);

        float[] qualities = new float[compressionQuals.length];

        //Best quality first
        for (int i = compressionQuals.length - 1, counter = 0; i >= 0; i--, counter++) {

            qualities[counter] = compressionQuals[i];
        }

        return qualities;
    }

    static float getBestJpegQuality() {

        // Index 0 holds the highest value after the reversal in getJpegQualityValues.
        return getJpegQualityValues()[0];
    }

    private JPanel createToolBarPanel() {

        JToolBar panelToolBar = new JToolBar();
        panelToolBar.setFloatable(false);
        // One row of equal cells, so every file and edit button gets the same width.
        panelToolBar.setLayout(new GridLayout(1, 0, 3, 1));

        newButton = UIUtils.createButton("new.png", Lang.instance.toolBarButtonNewTip, 10, 8);
        newButton.setActionCommand(newCommand);
        newButton.addActionListener(this);
        panelToolBar.add(newButton);

        openButton = UIUtils.createButton("file_open.png", Lang.instance.toolBarButtonOpenTip, 10, 8);
        openButton.setActionCommand(openCommand);
        openButton.addActionListener(this);
        panelToolBar.add(openButton);

        // Save, undo and redo start disabled with grey icons; setSaveEnabled, setUndoEnabled and
        // setRedoEnabled switch them later.
        saveButton = UIUtils.createButton("save.gif", "save_gray.gif", Lang.instance.toolBarButtonSaveTip, 10, 8);
        saveButton.setEnabled(false);
        saveButton.setActionCommand(saveCommand);
        saveButton.addActionListener(this);
        panelToolBar.add(saveButton);

        printButton = UIUtils.createButton("print.png", Lang.instance.toolBarButtonPrintTip, 10, 8);
        printButton.setActionCommand(printCommand);
        printButton.addActionListener(this);
        panelToolBar.add(printButton);

        undoButton = UIUtils.createButton("undo.png", "undo_gray.png", Lang.instance.toolBarButtonUndoTip, 10, 8);
        undoButton.setEnabled(false);
        undoButton.setActionCommand(undoCommand);
        undoButton.addActionListener(this);
        panelToolBar.add(undoButton);

        redoButton = UIUtils.createButton("redo.png", "redo_gray.png", Lang.instance.toolBarButtonRedoTip, 10, 8);
        redoButton.setEnabled(false);
        redoButton.setActionCommand(redoCommand);
        redoButton.addActionListener(this);
        panelToolBar.add(redoButton);

        cutButton = UIUtils.createButton("cut.png", Lang.instance.toolBarButtonCutTip, 10, 8);
        cutButton.setActionCommand(cutCommand);
        cutButton.addActionListener(this);
        panelToolBar.add(cutButton);

        copyButton = UIUtils.createButton("copy.gif", Lang.instance.toolBarButtonCopyTip, 10, 8);
        copyButton.setActionCommand(copyCommand);
        copyButton.addActionListener(this);
        panelToolBar.add(copyButton);

        pasteButton = UIUtils.createButton("paste.png", Lang.instance.toolBarButtonPasteTip, 10, 8);
        pasteButton.setActionCommand(pasteCommand);
        pasteButton.addActionListener(this);
        panelToolBar.add(pasteButton);

        panelToolBar.addSeparator();

        JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        toolBarPanel.add(panelToolBar);

        return toolBarPanel;
    }

    private JToolBar createToolBox() {

        // The list order sets the tool box layout. The 9 by 2 grid fills row by row, so PlTl sits
        // top left, LnTl top right, and so on for the 18 tools.
        List tools = new LinkedList();

        tools.add(new PlTl(this, canvas));
        tools.add(new LnTl(this, canvas));
        tools.add(new PntBrshTl(this, canvas));
        tools.add(new ErsTl(this, canvas));
        tools.add(new SpCnTl(this, canvas));
        tools.add(new HighBrshTl(this, canvas));
        tools.add(new CpyBrshTl(this, canvas));
        tools.add(new PntCnTl(this, canvas));
        tools.add(new TxtTl(this, canvas));
        tools.add(new ScsTl(this, canvas));
        tools.add(new LasTl(this, canvas));
        tools.add(new WndTl(this, canvas));
        tools.add(new CmpTl(this, canvas));
        tools.add(new ShpTl(this, canvas));
        tools.add(new ColEffTl(this, canvas));
        tools.add(new GradTl(this, canvas));
        tools.add(new TrnsTl(this, canvas));
        tools.add(new PipTl(this, canvas));

        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setOrientation(JToolBar.VERTICAL);
        toolBar.setLayout(new GridLayout(9, 2));

        // The group keeps exactly one tool button selected at a time.
        ButtonGroup group = new ButtonGroup();

        // A focused tool button passes Escape and Delete to actionPerformed, so those keys still
        // reach the current tool.
        KeyListener keyListener = new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {

                if (e.getKeyCode() == KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0).getKeyCode()) {

                    self.actionPerformed(new ActionEvent(self, 0, "Escape"));
                }
                else if (e.getKeyCode() == KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0).getKeyCode()) {

                    self.actionPerformed(new ActionEvent(self, 0, "Delete"));
                }
            }
        };

        toolButtons = new HashMap();
        for (Iterator i = tools.iterator(); i.hasNext();) {

            Tl editTool = (Tl)i.next();

            // actionPerformed finds the tool for a button through toolButtons, in its branch for
            // events whose command is null or empty.
            JToggleButton butt = UIUtils.createToggleButton(editTool.getIconName(), null, 6, 6, editTool.getToolTip());
            toolBar.add(butt);
            toolButtons.put(butt, editTool);
            group.add(butt);

            butt.addActionListener(this);

            // Every tool button carries all the frame's key bindings, since any of them may hold
            // the focus.
            bindKeyActions(butt, null);
            butt.addKeyListener(keyListener);
        }

        //Show mouse position within the image
        pixelPositionPanel = new PxPosPl(9, 9, 8);

        // The tool grid sits at the top, the colour cube below it, and the pixel position panel at
        // the bottom.
        JToolBar fullToolsAndColPanel = new JToolBar();
        fullToolsAndColPanel.setOrientation(JToolBar.VERTICAL);
        fullToolsAndColPanel.setFloatable(false);
        fullToolsAndColPanel.setLayout(new BorderLayout());
        fullToolsAndColPanel.add(toolBar, BorderLayout.NORTH);
        fullToolsAndColPanel.add(createColourCubeButton(), BorderLayout.CENTER);
        fullToolsAndColPanel.add(pixelPositionPanel, BorderLayout.SOUTH);

        return fullToolsAndColPanel;
    }

    private JPanel createSidePanel() {

        JLabel sectionLabel = null;

        sectionLabel = new JLabel(Lang.toLabel(Lang.instance.transparencyMode));
        sectionLabel.setFont(sectionLabel.getFont().deriveFont(Font.ITALIC, 11.0f));

        transparencyModeCombo = new TrnsMdCmbo(HFrm.this);
        // The saved mode index restores the combo, and the strategy is built from it before the
        // listener is attached.
        int selectedMode = PFileManager.getInt("trans_pnt_mode", 0);
        transparencyModeCombo.setMode(selectedMode);
        alphaStrategy = transparencyModeCombo.createStrategy();
        transparencyModeCombo.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                // Only SELECTED events rebuild the strategy; the DESELECTED event for the old item
                // is ignored.
                if (e.getStateChange() == ItemEvent.SELECTED) {

                    alphaStrategy = transparencyModeCombo.createStrategy();
                    canvas.transparencyModeChanged();
                }
            }
        });

        JPanel transFlowPanel = new JPanel(new BorderLayout(0, 0));
        transFlowPanel.add(sectionLabel, BorderLayout.NORTH);
        transFlowPanel.add(transparencyModeCombo.getPanel(), BorderLayout.CENTER);

        // Gives the focus back to the canvas after a click, so its key bindings and keyTyped
        // handling receive the next keystrokes.
        ActionListener focusCanvasListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                canvas.requestFocus();
            }
        };

        zoomPositionPanel = new ZmPosPl(this);

        JToolBar zoomButtonsUpperRightPanel = new JToolBar();
        zoomButtonsUpperRightPanel.setFloatable(false);
        zoomButtonsUpperRightPanel.setBorderPainted(false);
        zoomButtonsUpperRightPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        zoomInButton = UIUtils.createIconButton("zoom_in.png", Lang.instance.zoomControlsZoomIn, 18, 8);
        zoomButtonsUpperRightPanel.add(zoomInButton.getButton());
        // actionPerformed expects commands made of the "Zoom In Step" prefix followed by an
        // integer step, and casts those events to PressHoldActionEvent.
        new PressHoldBtn(zoomInButton.getButton(), HFrm.this, "Zoom In Step", 25, 0, true);
        zoomInButton.addActionListener(focusCanvasListener);

        zoomOutButton = UIUtils.createIconButton("zoom_out.png", Lang.instance.zoomControlsZoomOut, 18, 8);
        zoomButtonsUpperRightPanel.add(zoomOutButton.getButton());
        new PressHoldBtn(zoomOutButton.getButton(), HFrm.this, "Zoom Out Step", 25, 0, true);
        zoomOutButton.addActionListener(focusCanvasListener);

        String[] zoomValues = new String[] {
            "2000%", "1800%", "1600%", "1400%",
            "1200%", "1000%", "900%", "800%", "700%", "600%", "500%", "400%", "300%", "200%", "100%", "75%", "50%", "25%", "10%", "5%"
        };
        // Starts at "100%". toImagePoint, getVisibleImageRect, scrollToFraction and zoomToFit all
        // read the current zoom from this combo.
        zoomCombo = new ZoomCombo(zoomValues, "100%", 0.0f, 1000f, null, Lang.instance.zoomControlsSetZoom, true, HFrm.this);
        zoomCombo.addZoomListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                // The event source carries the new zoom as a Float.
                canvas.setZoom(((Float)e.getSource()).floatValue());
            }
        });

        bindKeyActions(zoomPositionPanel, null);

        JToolBar zoomButtonsLowerRightPanel = new JToolBar();
        zoomButtonsLowerRightPanel.setFloatable(false);
        zoomButtonsLowerRightPanel.setBorderPainted(false);
        zoomButtonsLowerRightPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        zoomActualButton = UIUtils.createIconButton("100_perc.gif", Lang.instance.zoomControlsZoomToNormal + " (100%)", 10, 8);
        zoomActualButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Both the combo text and the canvas zoom are set, since setting the text alone
                // does not zoom here.
                zoomCombo.setZoomText("100%");
                canvas.setZoom(1.0f);
                canvas.requestFocus();
            }
        });
        zoomButtonsLowerRightPanel.add(zoomActualButton.getButton());

        zoomFitButton = UIUtils.createIconButton("zoom_to_fit.gif", Lang.instance.zoomControlsZoomToFit, 10, 8);
        zoomFitButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                zoomToFit(false);
                // zoomToFit changes the canvas zoom only, so the combo text is updated from it
                // afterwards.
                zoomCombo.updateZoomText();
                canvas.requestFocus();
            }
        });
        zoomButtonsLowerRightPanel.add(zoomFitButton.getButton());

        gridOn = PFileManager.getBoolean("zoom_grid_on", false);

        // The grid button starts in the saved state; its tooltip is formatted with 200.
        gridButton = UIUtils.createToggleButton("grid.gif", 10, 8, Lang.format(Lang.instance.zoomControlsShowGrid, 200));
        gridButton.setSelected(gridOn);
        gridButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // The toggle's state is the source of gridOn, and a repaint shows or hides the
                // grid.
                gridOn = ((JToggleButton)e.getSource()).isSelected();
                canvas.repaint();
                canvas.requestFocus();
            }
        });

        zoomButtonsLowerRightPanel.add(gridButton);

        JLabel zoomLabel = new JLabel(Lang.toLabel(Lang.instance.zoomPanelLabel));
        zoomLabel.setFont(zoomLabel.getFont().deriveFont(Font.ITALIC, 11.0f));

        JPanel zoomComboButtonsPanel = new JPanel(new BorderLayout(0, 0));
        zoomComboButtonsPanel.add(zoomButtonsLowerRightPanel, BorderLayout.NORTH);
        zoomComboButtonsPanel.add(zoomCombo.getComponent(), BorderLayout.CENTER);

        JPanel zoomPanel = new JPanel(new BorderLayout(0, 0));
        zoomPanel.add(zoomComboButtonsPanel, BorderLayout.NORTH);
        zoomPanel.add(zoomPositionPanel, BorderLayout.CENTER);
        zoomPanel.add(zoomButtonsUpperRightPanel, BorderLayout.SOUTH);

        JPanel zoomAndLabel = new JPanel(new BorderLayout(0, 0));
        zoomAndLabel.add(zoomLabel, BorderLayout.NORTH);
        zoomAndLabel.add(zoomPanel, BorderLayout.WEST);

        JPanel transAndZoomPanel = new JPanel(new BorderLayout(0, 0));
        transAndZoomPanel.add(zoomAndLabel, BorderLayout.NORTH);

        //Selected area options
        channelBar = ColChannelBFactory.createTransparencyBar(
            59,
            15,
            true,
            true,
            0.0,
            255.0,
            PFileManager.getInt("sela_float_trans", 0),
            (byte)2,
            1.0,
            null);
        // The channel bar holds the selection's transparency from 0 to 255, starting from the
        // saved "sela_float_trans" value; getSelectionOpacity turns it into an opacity.
        channelBar.setTooltip(Lang.toHtml(Lang.instance.selAreaFloatOverTransparencyTip));
        // A selection takes the new opacity at once; otherwise the value is read for the next one.
        channelBar.setChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                if (canvas.selection.hasOverlay()) {

                    canvas.selection.setOpacity(getSelectionOpacity());
                    canvas.repaint();
                }
            }
        }, false);

        makeMainImageButton = UIUtils.createIconButton("make_main_image.gif", Lang.instance.selAreaUseAsMainImage, 4, 4);
        makeMainImageButton.setEnabled(false);
        makeMainImageButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Acts only on a floating selection. The test is repeated inside the busy action
                // because the selection may change before that action runs.
                if (canvas.selection.isFloating()) {

                    self.runBusyAction(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {

                            if (canvas.selection.isFloating()) {

                                if (currentTool != null) {

                                    // Pending tool edits are applied first so they are part of the
                                    // image built below.
                                    currentTool.applyPending(true);
                                }

                                // The overlay's area is recorded in the history before the image
                                // is replaced, so the change can be undone.
                                canvas.getHistory().recordArea(canvas.selection.getOverlayBounds());

                                // The selection is rendered together with the working image; the
                                // check box decides whether main-image pixels show through the
                                // selection.
                                BufferedImage selImage = canvas.selection.renderWithImage(canvas.getWorkingImage(), mainTransparencyCheck.isSelected());
                                // When the canvas accepts the new image, the tool floats its
                                // selection again; with ScsTl the canvas is rebuilt, otherwise the
                                // selection is committed or discarded.
                                boolean applied = canvas.setImage(selImage, false, false, false, 'y');
                                if (applied) {

                                    if (currentTool != null) {

                                        currentTool.refloat();
                                    }

                                    if (currentTool == self.getToolOfClass(ScsTl.class)) {

                                        canvas.rebuild(true, true, false);
                                    }
                                    else {

                                        canvas.selection.commitOrDiscard();
                                    }
                                }
                            }
                        }
                    }, null);
                }
            }
        });

        mainTransparencyCheck = new ChkBoxAndIcon("use_main_trans.gif", "<html>" + Lang.instance.selAreaUseAsMainImageBackgroundLightTip + "</html>", false);
        // The saved choice is restored, but the check box stays disabled until a selection exists.
        mainTransparencyCheck.setSelected(PFileManager.getBoolean("sela_use_cut_main_pix_shine_thru", false));
        mainTransparencyCheck.setEnabled(false);
        mainTransparencyCheck.getPanel().setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
        mainTransparencyCheck.getCheckBox().addActionListener(focusCanvasListener);

        JPanel cutSelectionMixPanel = new JPanel(new BorderLayout(0, 0));
        cutSelectionMixPanel.add(makeMainImageButton.getButton(), BorderLayout.EAST);
        cutSelectionMixPanel.add(mainTransparencyCheck.getPanel(), BorderLayout.WEST);

        JPanel cutMixButtonFlowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        cutMixButtonFlowPanel.add(cutSelectionMixPanel);

        //Selected area buttons
        JToolBar upperSelectedAreaPanel = new JToolBar();
        upperSelectedAreaPanel.setFloatable(false);
        upperSelectedAreaPanel.setBorderPainted(false);
        upperSelectedAreaPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        JToolBar lowerSelectedAreaPanel = new JToolBar();
        lowerSelectedAreaPanel.setFloatable(false);
        lowerSelectedAreaPanel.setBorderPainted(false);
        lowerSelectedAreaPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        // The finish, stamp, deselect, invert and make-main controls all start disabled;
        // setSelectionControlsEnabled switches them as a group.
        finishSelectionButton = UIUtils.createToggleButton("selected_area_finish_off.png", "selected_area_finish_on.gif", 10, 8, Lang.instance.selAreaToggleOffAndPaintButtonTip);
        finishSelectionButton.setEnabled(false);
        finishSelectionButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // The enabled check guards against clicks arriving after the controls were
                // disabled.
                if (finishSelectionButton.isEnabled()) {

                    canvas.finishSelection(true);
                }
            }
        });
        upperSelectedAreaPanel.add(finishSelectionButton);

        stampSelectionButton = UIUtils.createButton("selected_area_paint_stamp_on.gif", "selected_area_paint_stamp_off.gif", Lang.instance.selAreaStampPaintButtonTip, 10, 8);
        stampSelectionButton.setEnabled(false);
        stampSelectionButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (stampSelectionButton.isEnabled()) {

                    // Stamping leaves the selection in place, unlike finishing it.
                    canvas.stampSelection();
                }
            }
        });
        upperSelectedAreaPanel.add(stampSelectionButton);

        deselectButton = UIUtils.createToggleButton("selected_area.gif", "selected_area_deselected.gif", 10, 8, Lang.instance.selAreaToggleOffDontPaintButtonTip);
        deselectButton.setEnabled(false);
        deselectButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (deselectButton.isEnabled()) {

                    // With ScsTl active and an overlay present, pending tool edits are applied
                    // before the selection is dropped without painting.
                    if ((self.currentTool != null) && (self.currentTool.getClass() == ScsTl.class) && canvas.selection.hasOverlay()) {

                        self.currentTool.applyPending(true);
                    }

                    canvas.finishSelection(false);
                }
            }
        });
        upperSelectedAreaPanel.add(deselectButton);

        invertPaintButton = UIUtils.createButton("sel_area_invert_paint.gif", Lang.instance.selAreaInvertThenPaint, 10, 8);
        // Both invert buttons post fixed command strings that actionPerformed maps to
        // selection.invert(true) or selection.invert(false).
        invertPaintButton.setActionCommand("Invert Selection and paint");
        invertPaintButton.addActionListener(this);
        invertPaintButton.setEnabled(false);
        lowerSelectedAreaPanel.add(invertPaintButton);

        invertButton = UIUtils.createButton("sel_area_invert.gif", Lang.instance.selAreaInvertDontPaint, 10, 8);
        invertButton.setActionCommand("Invert Selection no paint");
        invertButton.addActionListener(this);
        invertButton.setEnabled(false);
        lowerSelectedAreaPanel.add(invertButton);

        sectionLabel = new JLabel(Lang.toLabel(Lang.instance.selectedArea));
        sectionLabel.setFont(sectionLabel.getFont().deriveFont(Font.ITALIC, 11.0f));

        JPanel sliderAndButtonsPanel = new JPanel(new BorderLayout(0, 0));
        sliderAndButtonsPanel.add(channelBar.getPanel(), BorderLayout.NORTH);
        sliderAndButtonsPanel.add(cutMixButtonFlowPanel, BorderLayout.CENTER);

        JPanel upperAndLowerButtons = new JPanel(new BorderLayout(0, 0));
        upperAndLowerButtons.add(upperSelectedAreaPanel, BorderLayout.NORTH);
        upperAndLowerButtons.add(lowerSelectedAreaPanel, BorderLayout.SOUTH);

        sliderAndButtonsPanel.add(upperAndLowerButtons, BorderLayout.SOUTH);

        JPanel selectedAreaAndLabel = new JPanel(new BorderLayout(0, 0));
        selectedAreaAndLabel.add(sectionLabel, BorderLayout.NORTH);
        selectedAreaAndLabel.add(sliderAndButtonsPanel, BorderLayout.WEST);

        JPanel selectedPanel = new JPanel(new BorderLayout(0, 0));
        selectedPanel.add(selectedAreaAndLabel, BorderLayout.NORTH);

        // Stacks the transparency mode, zoom and selected-area sections vertically, with spacers
        // and a separator between them.
        JPanel sliderPanel = new JPanel();
        sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.Y_AXIS));

        sliderPanel.add(transFlowPanel);
        sliderPanel.add(UIUtils.createSpacerPanel(1, 10));

        sliderPanel.add(transAndZoomPanel);
        sliderPanel.add(UIUtils.createSpacerPanel(1, 10));

        sliderPanel.add(new JSeparator());
        sliderPanel.add(UIUtils.createSpacerPanel(1, 10));

        sliderPanel.add(selectedPanel);

        return sliderPanel;
    }

    private void createColourChooser() {

        // The chooser starts from the canvas's primary paint; changes in it are pushed back
        // through setPrimaryColour.
        colourChooser =
            new PrScColChser(
                canvas.primaryPaint,
                Lang.instance.colourAndPaints,
                UIUtils.loadIcon("colour_cube.gif").getImage(),
                "main",
                false,
                false,
                new ChangeListener() {

                    public void stateChanged(ChangeEvent e) {

                        self.canvas.setPrimaryColour(colourChooser.getChosenColour(), colourChooser.isNoColourChosen());
                    }
                },
                HFrm.this);

        colourChooser.addWindowListener(
            new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {

                    // Closing only hides the chooser, unlike the background chooser, so its state
                    // survives until exit.
                    colourChooser.setVisible(false);
                    self.colourChooserMenuItem.setSelected(false);
                }
            }
        );
    }

    private JPanel createColourCubeButton() {

        colourCubeLabel = new JLabel();
        updateColourCubeIcon();
        colourCubeLabel.setToolTipText(Lang.instance.colourAndPaints);
        colourCubeLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {

                colourChooser.setVisible(true);
                colourChooser.toFront();
                colourChooser.setExtendedState(colourChooser.getExtendedState() & ~JFrame.ICONIFIED);
                // setState fires the menu item's listener, which shows and raises the chooser once
                // more.
                colourChooserMenuItem.setState(true);
            }
        });

        JPanel cubePanel = new JPanel();
        cubePanel.add(colourCubeLabel);

        return cubePanel;
    }

    /**
     * Draws the colour cube icon: a canvas 20 pixels wider and taller than colourTransImage, a
     * grid of two vertical lines and one horizontal line, the primary paint over it, and the image
     * centred. The null check allows calls before the label exists.
     */
    final void updateColourCubeIcon() {

        if (colourCubeLabel != null) {

            int imageWidth = colourTransImage.getWidth(this);
            int imageHeight = colourTransImage.getHeight(this);
            int width = imageWidth + 20;
            int height = imageHeight + 20;

            // Example: a 32 by 32 image gives a 52 by 52 icon. The gaps (52 − 6) / 3 = 15 and (52
            // − 3) / 2 = 24 place vertical lines at x 15 and 33 and the horizontal line at y 24.
            int horizontalGap = (width - 6) / 3;
            int verticalGap = (height - 3) / 2;

            BufferedImage buffer = ImUtils.createRgb(width, height);

            Graphics2D g = buffer.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, width, height);

            g.setColor(Color.black);

            int y = 0;
            int x;
            int lineWidth = 3;

            for (int i = 1; i <= 2; i++) {

                x = horizontalGap * i + lineWidth * (i - 1);
                g.fillRect(x, y, lineWidth, height);
            }

            x = 0;
            for (int i = 1; i <= 1; i++) {

                y = verticalGap * i + lineWidth * (i - 1);
                g.fillRect(x, y, width, lineWidth);
            }

            // The paint covers the whole icon, so the grid shows only where the primary paint is
            // transparent.
            g.setPaint(canvas.primaryPaint.paint);
            g.fillRect(0, 0, width, height);

            g.drawImage(colourTransImage, 10, 10, null);
            g.dispose();

            colourCubeLabel.setIcon(new ImageIcon(buffer));
        }
    }

    final void setSelectionControlsEnabled(boolean enabled) {

        // Focus is checked before anything is disabled, since disabling changes which control can
        // hold it.
        boolean selectionControlHadFocus =
            finishSelectionButton.hasFocus() ||
            stampSelectionButton.hasFocus() ||
            deselectButton.hasFocus() ||
            invertPaintButton.hasFocus() ||
            invertButton.hasFocus() ||
            makeMainImageButton.getButton().hasFocus() ||
            mainTransparencyCheck.getCheckBox().hasFocus();

        // The finish and deselect toggles show as pressed while enabled.
        finishSelectionButton.setSelected(enabled);
        finishSelectionButton.setEnabled(enabled);

        stampSelectionButton.setEnabled(enabled);

        deselectButton.setSelected(enabled);
        deselectButton.setEnabled(enabled);

        invertPaintButton.setEnabled(enabled);
        invertButton.setEnabled(enabled);

        makeMainImageButton.setEnabled(enabled);

        mainTransparencyCheck.setEnabled(enabled);

        // The export-selection menu item follows the same state as the selection buttons.
        exportSelectionMenuItem.setEnabled(enabled);

        updateTitle();

        //Move focus away from a selection control that is being disabled
        if ((!enabled) && selectionControlHadFocus) {

            // Focus moves to the canvas only when a selection control held it, so keystrokes keep
            // a target.
            canvas.requestFocus();
        }
    }

    final float getSelectionOpacity() {

        // The channel value is transparency, so opacity is its complement. Example: 0 gives 1.0,
        // 51 gives 0.8 and 255 gives 0.
        return (float)(1.0f * (255 - channelBar.getValue()) / 255f);
    }

    /**
     * Dispatches on the event's command string. Events with a null or empty command are treated as
     * tool-button clicks and switch the current tool. Every branch with a command, including
     * unmatched strings, ends with canvas.finishAction.
     */
    public final void actionPerformed(ActionEvent e) {

        String actionCommand = e.getActionCommand();
        if ((actionCommand != null) && (actionCommand.length() > 0)) {

            if (actionCommand.equals(newCommand)) {

                // Committing the tool first makes its pending work count as a change before the
                // unsaved-changes question.
                canvas.commitTool(currentTool, true);

                if (!confirmUnsavedChanges()) {

                    showResizeDialog(true);
                }
            }
            else if (actionCommand.equals(openCommand)) {

                canvas.commitTool(currentTool, true);

                if (!confirmUnsavedChanges()) {

                    // The holder receives the chosen file so showImage can make it the current
                    // file. A cancelled dialog gives a null image, which showImage ignores.
                    File[] pathHolder = new File[1];
                    showImage(new Image[] {openImageDialog(pathHolder, Lang.instance.menuOpenEllipsis)}, pathHolder[0]);
                }
            }
            else if (actionCommand.equals(saveCommand)) {

                canvas.commitTool(currentTool, true);

                // Save writes straight to the current file when its extension is savable,
                // otherwise it opens the dialog.
                saveFile();
            }
            else if (actionCommand.equals(exportPdfCommand)) {

                showPdfExportDialog();
            }
            else if (actionCommand.equals(printCommand)) {

                canvas.commitTool(currentTool, true);

                printImage();
            }
            else if (actionCommand.equals(printSetupCommand)) {

                // Page setup is kept by printHelper and used by the next print.
                printHelper.showPageSetup(this);
            }
            else if (actionCommand.equals(exitCommand)) {

                canvas.commitTool(currentTool, true);

                if (!confirmUnsavedChanges()) {

                    exitApp();
                }
            }
            else if (actionCommand.equals(undoCommand)) {

                canvas.undo();
            }
            else if (actionCommand.equals(redoCommand)) {

                canvas.redo();
            }
            else if (actionCommand.equals(saveAsCommand)) {

                canvas.commitTool(currentTool, true);

                // Save As always opens the dialog, starting from the current file.
                showSaveDialog(Lang.instance.menuSaveAsEllipsis, canvas.getWorkingImage(), false, true, false);
            }
            else if (actionCommand.equals(cutCommand)) {

                cutSelection();
            }
            else if (actionCommand.equals(copyCommand)) {

                copySelection();
            }
            else if (actionCommand.equals(pasteCommand)) {

                pasteFromClipboard(false);
            }
            else if (actionCommand.equals("Escape")) {

                // Escape goes to the current tool; with no tool it finishes the selection with
                // painting.
                if (currentTool != null) {

                    currentTool.escape();
                }
                else {

                    canvas.finishSelection(true);
                }
            }
            else if (actionCommand.equals("Enter")) {

                // Enter finishes the action only when the tool reports it wants it for the current
                // paint operation.
                if ((currentTool != null) && currentTool.isEnterPressed(canvas.paintOpInfo)) {

                    canvas.finishAction();
                }
            }
            else if (actionCommand.equals("Delete")) {

                if (currentTool != null) {

                    currentTool.deletePressed();
                }
            }
            else if (actionCommand.equals(selectAllCommand)) {

                if (canvas.selection.hasOverlay()) {

                    int imageWidth = canvas.getImageWidth();
                    int imageHeight = canvas.getImageHeight();

                    //Only reselect if the selection does not already cover the whole image
                    if ((canvas.selection.getImageWidth() != imageWidth) ||
                        (canvas.selection.getImageHeight() != imageHeight) ||
                        (!canvas.selection.containsPoint(0, 0)) ||
                        (!canvas.selection.containsPoint(imageWidth - 1, 0)) ||
                        (!canvas.selection.containsPoint(0, imageHeight - 1)) ||
                        (!canvas.selection.containsPoint(imageWidth - 1, imageHeight - 1))) {

                        // The selection is replaced unless it already covers the whole image, that
                        // is, has the image's size and contains all four corner pixels.
                        canvas.commitTool(currentTool, true);
                        canvas.finishSelection(true);
                        showAntialiasedCut();
                    }
                }
                else {

                    // With no selection the tool is committed with false, and ScsTl then selects
                    // everything.
                    canvas.commitTool(currentTool, false);
                    showAntialiasedCut();
                }
            }
            else if (actionCommand.equals(importSelectionCommand)) {

                // The imported image is placed at the top-left of the visible area; no path is
                // recorded.
                canvas.importImages(new Image[] {openImageDialog(null, "Import Selection")}, scrollPane.getViewport().getViewPosition(), false, false);
            }
            else if (actionCommand.equals(exportSelectionCommand)) {

                // Exports the selection's own image; the save dialog's trim option decides whether
                // it is padded to the full canvas.
                showSaveDialog("Export Selection", canvas.selection.getWorkingImage(), false, false, true);
            }
            else if (actionCommand.equals("Invert Selection and paint")) {

                canvas.selection.invert(true);
            }
            else if (actionCommand.equals("Invert Selection no paint")) {

                canvas.selection.invert(false);
            }
            else if (actionCommand.equals(canvasSizeCommand)) {

                // The tool is restored after the modal resize dialog closes.
                showResizeDialog(false);

                canvas.restoreTool(currentTool, false);
            }
            else if (actionCommand.startsWith("Zoom In Step")) {

                // The text after the prefix is parsed as the step: a command "Zoom In Step"
                // followed by "2" gives step 2.
                String value = actionCommand.substring("Zoom In Step".length());
                int zoomStep = Integer.parseInt(value);

                PressHoldBtn.PressHoldActionEvent pressHoldEvent = (PressHoldBtn.PressHoldActionEvent)e;

                // When zoomStep returns true the press-and-hold button stops repeating.
                if (canvas.zoomStep(true, zoomStep)) {

                    pressHoldEvent.stopRepeating();
                }
            }
            else if (actionCommand.startsWith("Zoom Out Step")) {

                String value = actionCommand.substring("Zoom Out Step".length());
                int zoomStep = Integer.parseInt(value);

                PressHoldBtn.PressHoldActionEvent pressHoldEvent = (PressHoldBtn.PressHoldActionEvent)e;
                if (canvas.zoomStep(false, zoomStep)) {

                    pressHoldEvent.stopRepeating();
                }
            }
            else if (actionCommand.equals("Left")) {

                if (currentTool != null) {

                    currentTool.moveLeft();
                }
            }
            else if (actionCommand.equals("Right")) {

                if (currentTool != null) {

                    currentTool.moveRight();
                }
            }
            else if (actionCommand.equals("Up")) {

                if (currentTool != null) {

                    currentTool.moveUp();
                }
            }
            else if (actionCommand.equals("Down")) {

                if (currentTool != null) {

                    currentTool.moveDown();
                }
            }
            else if (actionCommand.equals(fullScreenCommand)) {

                // Full screen and batch resize are separate windows built with this frame as
                // owner.
                new FullScreen(this);
            }
            else if (actionCommand.equals("Batch Resize")) {

                new BtRsizer(this);
            }
            else if (actionCommand.equals("Hide")) {

                // Same commands as the F1 press and release bindings.
                canvas.setPanelsVisible(false);
            }
            else if (actionCommand.equals("Show")) {

                canvas.setPanelsVisible(true);
            }

            // Runs after every branch with a command, including strings no branch matched.
            canvas.finishAction();
        }
        else {

            if (e.getSource() instanceof JToggleButton) {

                JToggleButton butt = (JToggleButton)e.getSource();
                Tl newTool = (Tl)toolButtons.get(butt);

                if ((newTool != null) && (newTool != currentTool)) {

                    // The window state is captured before the tool panel changes, because
                    // setBottomComponent resizes the frame.
                    int currentMode = getExtendedState();
                    boolean wasMax = ((currentMode & MAXIMIZED_BOTH) == MAXIMIZED_BOTH);
                    boolean wasMaxWidth = ((currentMode & MAXIMIZED_HORIZ) == MAXIMIZED_HORIZ);

                    if (currentTool != null) {

                        // The old tool is deselected on the canvas before the new one is selected;
                        // the canvas may return a pop-up to show for the new tool.
                        canvas.toolDeselected(currentTool);
                    }

                    currentTool = newTool;

                    HPopupWin popUpWindow = canvas.toolSelected(currentTool);

                    // Installs the new tool's panel at the bottom, or removes the old one when the
                    // new tool has none.
                    setBottomComponent(newTool.overlay);

                    //Restore the maximised state if changing the tool panel lost it
                    currentMode = getExtendedState();
                    boolean nowMax = ((currentMode & MAXIMIZED_BOTH) == MAXIMIZED_BOTH);
                    boolean nowMaxWidth = ((currentMode & MAXIMIZED_HORIZ) == MAXIMIZED_HORIZ);

                    // A frame maximised before the panel change is maximised again, fully or
                    // horizontally as it was.
                    if (wasMax && !nowMax) {

                        int newState = getExtendedState() | JFrame.MAXIMIZED_BOTH;
                        setExtendedState(newState);
                    }
                    else if (wasMaxWidth && !nowMaxWidth) {

                        int newState = getExtendedState() | JFrame.MAXIMIZED_HORIZ;
                        setExtendedState(newState);
                    }

                    // The pop-up is shown last, after the frame's size and state are settled.
                    if (popUpWindow != null) {

                        popUpWindow.popUp();
                    }
                }
            }
        }
    }

    public final void keyTyped(KeyEvent e) {

        boolean cntrlWasDown = e.isControlDown();

        canvas.setControlDown(cntrlWasDown);

        if (currentTool != null) {

            // Typed keys reach the tool only without Ctrl, so Ctrl shortcuts never insert
            // characters.
            if (!cntrlWasDown) {

                canvas.toolKeyTyped(currentTool, e);
            }
        }
    }

    /**
     * Press and release only keep the canvas's Ctrl state current.
     */
    public final void keyPressed(KeyEvent e) {

        boolean cntrlWasDown = e.isControlDown();

        canvas.setControlDown(cntrlWasDown);
    }

    public final void keyReleased(KeyEvent e) {

        boolean cntrlWasDown = e.isControlDown();

        canvas.setControlDown(cntrlWasDown);
    }

    /**
     * True for any extension in readableFormats or iconFormats, compared in lower case. A name
     * without an extension gives "" and is false.
     */
    private static boolean isSupportedImage(File file) {

        String fileExtension = getFileExtension(file.getName()).toLowerCase();

        if (readableFormats.contains(fileExtension) || iconFormats.contains(fileExtension)) {

            return true;
        }

        return false;
    }

    private static LookAndFeel useSafeLookAndFeel() {

        //Switch to the cross platform look and feel for file choosers unless a known one is in use
        LookAndFeel laf = null;
        // Returns the previous look and feel when it switched to the cross-platform one, or null
        // when Windows, Metal or Nimbus was already in use. Callers restore the returned value
        // after their file dialog closes.
        String lookAndFeel = UIManager.getLookAndFeel().getName();

        if ((!"Windows".equalsIgnoreCase(lookAndFeel)) && (!"Metal".equalsIgnoreCase(lookAndFeel)) && (!"Nimbus".equalsIgnoreCase(lookAndFeel))) {

            laf = UIManager.getLookAndFeel();
            try {

                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            }
            catch (Exception ex) {
            }
        }

        return laf;
    }

    private static void sizeFileChooser(JFileChooser fileChooser) {

        Dimension dialogPreferredSize = fileChooser.getPreferredSize();

        int bestHeight = 480;

        // Raises the chooser's preferred height to 480, or to the screen height minus 70 if that
        // is smaller, and never lowers it. Example: preferred 400 on a 768-high screen becomes
        // 480; on a 500-high screen it becomes 430; on a 450-high screen it stays 400.
        if (dialogPreferredSize.height < bestHeight) {

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int maxHeight = screenSize.height - 70;

            if (maxHeight < bestHeight) {

                bestHeight = maxHeight;
            }

            if (bestHeight > dialogPreferredSize.height) {

                fileChooser.setPreferredSize(new Dimension(dialogPreferredSize.width, bestHeight));
            }
        }
    }

    /**
     * Shows an open dialog limited to readableFormats, starting in the saved directory, and loads
     * the chosen file. Returns null when cancelled or when loading fails.
     */
    final Image openImageDialog(final File[] pathHolder, String title) {

        Image image = null;

        FileFilterImpl imageFileFilter = new FileFilterImpl();

        imageFileFilter.setDescription(Lang.instance.openFilePopUpImageFiles);

        // The filter lists readableFormats only, so .ico files are not offered here.
        for (int i = 0; i < readableFormats.size(); i++) {

            imageFileFilter.addExtension((String)readableFormats.get(i));
        }

        LookAndFeel laf = useSafeLookAndFeel();

        // The safe look and feel must be set before the chooser is constructed, since the chooser
        // takes its UI when created.
        JFileChooser fileChooser = new JFileChooser(PFileManager.getString("save_load_dir", null));
        fileChooser.setDialogTitle(title);
        fileChooser.setAcceptAllFileFilterUsed(false);

        // The accessory shows a preview of the file selected in the chooser.
        fileChooser.setAccessory(new ImgPrw(fileChooser, HFrm.this, false, false));
        fileChooser.setFileFilter(imageFileFilter);

        sizeFileChooser(fileChooser);

        int action = fileChooser.showOpenDialog(this);

        if (laf != null) {

            //Change back from safe Look And Feel
            try {

                // Restored only after the modal dialog has returned.
                UIManager.setLookAndFeel(laf);
            }
            catch (Exception ex) {
            }
        }

        if (action == JFileChooser.APPROVE_OPTION) {

            File selectedFile = fileChooser.getSelectedFile();

            // The file is recorded only when the caller passed a one-element holder.
            if ((pathHolder != null) && (pathHolder.length == 1)) {

                pathHolder[0] = selectedFile;
            }

            // Loading remembers the file's directory and shows errors.
            image = loadImageInBackground(selectedFile, true, true);
        }

        return image;
    }

    /**
     * Runs loadImage through the busy controller and returns what it stored. The result is read as
     * soon as runBusyAction returns, so it is set only if the command ran by then.
     */
    private Image loadImageInBackground(final File imageFile, final boolean notifyOnError, final boolean storeDirPrefs) {

        final Image[] imageHolder = new Image[1];

        runBusyAction(
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    imageHolder[0] = loadImage(imageFile, notifyOnError, storeDirPrefs);
                }
            },
            null);

        return imageHolder[0];
    }

    /**
     * Loads an image file by its extension. Errors are shown when notifyOnError is set and the
     * method returns null. An OutOfMemoryError is always logged and reported.
     */
    final Image loadImage(File imageFile, boolean notifyOnError, boolean storeDirPrefs) {

        Image image = null;

        try {

            String name = imageFile.getName().toLowerCase();

            // The directory is stored before any check, so it is remembered even when the load
            // fails; it is written to disk only after a successful load.
            if (storeDirPrefs) {

                String dirName = imageFile.getParent();
                PFileManager.setString("save_load_dir", dirName);
            }

            // Missing and unreadable files fail early with a message naming the path.
            if (!imageFile.exists()) {

                throw new IOException(Lang.instance.errorFileNotFound + ": " + imageFile.getAbsolutePath());
            }

            if (!imageFile.canRead()) {

                throw new IOException(Lang.instance.errorCanNotReadFile + ": " + imageFile.getAbsolutePath());
            }

            if (name.endsWith(".bmp") ||
                name.endsWith(".ico") ||
                name.endsWith(".pct") ||
                name.endsWith(".pict") ||
                name.endsWith(".psd") ||
                name.endsWith(".ras") ||
                name.endsWith(".tga") ||
                name.endsWith(".tif") ||
                name.endsWith(".tiff") ||
                name.endsWith(".xpm")) {

                boolean loaded = false;

                try {

                    // These formats go to Jimi first. A failure, a null image or a width that is
                    // not yet known (getWidth returns -1) falls back to ImageIO.
                    image = Jimi.getImage(imageFile.getAbsolutePath());

                    if ((image != null) && (image.getWidth(null) > 0)) {

                        loaded = true;
                    }
                }
                catch (Exception ex) {
                }

                //Fall back to the standard decoder
                if (!loaded) {

                    image = ImageIO.read(imageFile);
                }
            }
            else if (name.endsWith(".pcx")) {

                // PCX, PPM and PGM use their own readers; every other extension goes to ImageIO.
                PRW codec = new PRW();
                image = codec.read(imageFile);
            }
            else if (name.endsWith(".ppm")) {

                image = PED.readPpm(imageFile);
            }
            else if (name.endsWith(".pgm")) {

                image = PED.readPgm(imageFile);
            }
            else {

                image = ImageIO.read(imageFile);
            }

            // ImageIO.read returns null when no reader accepts the file; that is turned into an
            // error naming the file.
            if (image == null) {

                throw new Exception(Lang.instance.errorNoImageReadFromFile + ": " + imageFile.getAbsolutePath());
            }

            try {

                //Ensure loaded
                MediaTracker mediaTracker = new MediaTracker(this);
                // Waits until a toolkit image has finished loading so its size is known; errors
                // while waiting are ignored.
                mediaTracker.addImage(image, 0);
                mediaTracker.waitForID(0);
            }
            catch (Exception ex) {
            }

            // The settings file is saved only after a successful load.
            if (storeDirPrefs) {

                PFileManager.save(saveSettingsMenuItem.isSelected());
            }
        }
        catch (Exception ex) {

            if (debugLogging) {

                ErrorLogger.logException(ex);
            }

            // With notifyOnError false the failure is silent apart from the optional log, and null
            // is returned.
            if (notifyOnError) {

                showErrorMessage(Lang.instance.errorReadingImageFile + ": " + ex.getMessage());
            }
        }
        catch (OutOfMemoryError ex) {

            // Out of memory is logged even with debug logging off, then reported to the user.
            ErrorLogger.logException(ex);

            reportError(ex);
        }

        return image;
    }

    /**
     * Puts a loaded image on the canvas and makes fileToSaveAs the current file. Returns false
     * when the holder is null, not of length one, holds null, or the canvas refuses the image.
     */
    private boolean showImage(Image[] imageHolder, File fileToSaveAs) {

        boolean shown = false;

        if ((imageHolder != null) && (imageHolder.length == 1) && (imageHolder[0] != null)) {

            try {

                Image image = imageHolder[0];
                // The holder entry is cleared so the caller's array no longer holds the image.
                imageHolder[0] = null;

                byte transparency = ImUtils.alphaKindOf(image, HFrm.this);

                boolean transparencyCol = false;

                if (transparency != ImUtils.OPAQUE_KIND) {

                    // Only an image with some transparency, shown over a coloured background,
                    // brings up the question.
                    if (!this.backgroundColour.isNoColour()) {

                        int choice = JOptionPane.showOptionDialog(HFrm.this, Lang.instance.useTransparentBackgroundQuestion, "HeliosPaint", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
                        if (choice == JOptionPane.YES_OPTION) {

                            transparencyCol = true;
                        }
                    }
                }

                if (transparencyCol) {

                    // Answering yes switches to the no-colour background and stores the flag that
                    // the constructor reads on the next start.
                    PFileManager.setBoolean("col_chooser_nocol_col_pri_back", true);

                    this.backgroundColour = PrecalcedPnt.create(transparentWhite, Boolean.TRUE);

                    if (backgroundChooser != null) {

                        backgroundChooser.resetChooser();
                    }

                    // The background icon is redrawn in place and given to an open background
                    // chooser as its window icon.
                    Image paperIcon = createBackgroundIcon().getImage();
                    if (backgroundChooser != null) {

                        backgroundChooser.setIconImage(paperIcon);
                    }
                }

                boolean imageSet = canvas.setImage(image, true, false, true, 'y');

                if (imageSet) {

                    // After the canvas accepts the image, the selection and tool are reset for it.
                    canvas.selection.reset();
                    canvas.resetTool(currentTool);

                    imageSize = new Dimension(image.getWidth(HFrm.this), image.getHeight(HFrm.this));

                    // The file and its transparency against the current background are recorded
                    // before the modified flag is cleared.
                    saveInfo.setFile(fileToSaveAs);
                    saveInfo.updateTransparency(transparency, this.backgroundColour);

                    updateTitle();
                    setSaveEnabled(false);

                    // An image whose transparency shows through is flagged modified at once and the user is
                    // warned.
                    if ((saveInfo.hasBinaryAlpha || saveInfo.hasPartialAlpha) && saveInfo.transparencyShows) {

                        // Such an image counts as modified at once, so save is enabled right after
                        // showing it.
                        setSaveEnabled(true);

                        String message = Lang.format(Lang.instance.markedImageMessage, Lang.instance.markedImageSettingName);
                        JOptionPane.showMessageDialog(this, message, "HeliosPaint", JOptionPane.WARNING_MESSAGE);
                    }

                    shown = true;
                }
            }
            catch (Exception ex) {

                ex.printStackTrace();

                if (debugLogging) {

                    ErrorLogger.logWithCause(Lang.instance.errorUpdatingCanvasWithImage, ex);
                }

                showErrorMessage(Lang.instance.errorUpdatingCanvasWithImage + ": " + ex.toString());
            }
        }

        return shown;
    }

    private boolean saveFile() {

        File result = saveImageWithDialog(Lang.instance.menuSave, canvas.getWorkingImage(), saveInfo.file, false, true);
        boolean saved = (null != result);
        if (saved == true) {

            // A repaint follows a successful save, which may have replaced the canvas image with a
            // converted one.
            canvas.repaint();
        }

        return saved;
    }

    final File saveImageWithDialog(String dialogTitle, BufferedImage image, File file, boolean pngOnly, boolean saveAs) {

        File result = null;

        boolean savable = false;

        if (file != null) {

            // A file whose extension is not savable, such as an opened .ico, goes to the dialog
            // instead of being written directly.
            String extName = getFileExtension(file.getName());
            savable = isOutputFormat(extName);
        }

        if (savable) {

            if (saveImageAsync(file, image, saveAs) == true) {

                result = file;
            }
        }
        else {

            result = showSaveDialog(dialogTitle, image, pngOnly, saveAs, false);
        }

        return result;
    }

    /**
     * Save dialog with one filter per savable format. approveSelection completes the name and does
     * the write, so the returned file is set only when writing succeeded. selectionMode adds the
     * trim option.
     */
    private File showSaveDialog(String titleBarText, final BufferedImage image, boolean pngOnly, final boolean saveAs, final boolean selectionMode) {

        final File[] fileHolder = new File[1];

        File current = null;
        String extension = null;
        String typeDescription = null;

        if (saveAs && (saveInfo.file != null)) {

            current = saveInfo.file;

            extension = getFileExtension(current.getName());
            if (!isOutputFormat(extension)) {

                // An unsavable extension is removed from the proposed name: "/img/icon.ico"
                // becomes "/img/icon".
                current = new File(stripExtension(current.getAbsolutePath()));
            }
        }
        else {

            // Without a current file the last used filter description is preselected.
            typeDescription = PFileManager.getString("last_save_file_type_desc", null);
        }

        LookAndFeel laf = useSafeLookAndFeel();

        JFileChooser fileChooser =
            new JFileChooser(PFileManager.getString("save_load_dir", null)) {

                // Runs when the user approves. It fixes the extension, asks before overwriting,
                // closes the dialog, then saves while still inside this call.
                @Override
                public void approveSelection() {

                    boolean saveOK = true;
                    boolean doSave = false;

                    File selectedFile = getSelectedFile();
                    if (selectedFile != null) {

                        doSave = true;

                        FileFilterImpl fileFilter = (FileFilterImpl)getFileFilter();
                        String ext = fileFilter.getExtension(0);
                        String description = fileFilter.getDescription();

                        // The directory and filter description are stored before the overwrite
                        // question, so they are kept even if the user says no.
                        PFileManager.setString("save_load_dir", selectedFile.getParent());
                        PFileManager.setString("last_save_file_type_desc", description);

                        if (selectedFile.getName().indexOf(".") == -1) {

                            // A name without a dot gets the filter's extension: "cat" with the PNG
                            // filter becomes "cat.png".
                            selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + "." + ext);
                        }
                        else {

                            int index = selectedFile.getName().lastIndexOf('.');
                            String typedExtension = selectedFile.getName().substring(index + 1);

                            // A typed savable extension is kept even if it differs from the
                            // filter: "a.gif" under the PNG filter is saved as GIF. An unknown one
                            // is replaced: "my.photo" under JPEG becomes "my.jpg".
                            if (!isOutputFormat(typedExtension) && !ext.toLowerCase().equals(typedExtension.toLowerCase())) {

                                //Add the extension of the chosen file filter
                                String name = addExtension(selectedFile.getName(), ext);
                                selectedFile = new File(selectedFile.getParentFile(), name);
                            }
                        }

                        if (selectedFile.exists()) {

                            String message = Lang.format(Lang.instance.fileExistsOverwriteQuestion, selectedFile.getAbsolutePath());

                            int choice = JOptionPane.showOptionDialog(this, message, "HeliosPaint", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
                            // Answering no leaves the dialog open so another name can be chosen.
                            if (choice != JOptionPane.YES_OPTION) {

                                saveOK = false;
                                doSave = false;
                            }
                        }
                    }

                    if (saveOK) {

                        super.approveSelection();
                    }

                    // The write happens after super.approveSelection has closed the dialog.
                    if (doSave) {

                        BufferedImage innerImage = image;

                        ImgPrw preview = (ImgPrw)getAccessory();

                        if (selectionMode) {

                            boolean trimToSelection = preview.isTrimSelected();
                            PFileManager.setBoolean("ex_sa_trim", trimToSelection);

                            if (!trimToSelection) {

                                int offsetX = selectionMode ? canvas.selection.getOffsetX() : 0;
                                int offsetY = selectionMode ? canvas.selection.getOffsetY() : 0;

                                // Without trimming, the selection is drawn onto a transparent
                                // layer of the full canvas size at its own offset.
                                innerImage = ImUtils.drawLayer(canvas.getImageWidth(), canvas.getImageHeight(), innerImage, offsetX, offsetY, null, true, 1f, null, self);
                            }
                        }

                        String extension = getFileExtension(selectedFile.getName());
                        // The preview's quality is used only for JPEG names.
                        if ("jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension)) {

                            // saveInfo.jpegQuality carries the chosen JPEG quality into writeImageFile.
                            saveInfo.jpegQuality = preview.getQuality();
                        }

                        // The file is returned only when the write succeeded.
                        if (saveImageAsync(selectedFile, innerImage, saveAs) == true) {

                            fileHolder[0] = selectedFile;
                        }
                    }
                }
            };

        fileChooser.setDialogTitle(titleBarText);
        // The all-files filter is removed, so every choice has an extension to add.
        fileChooser.setAcceptAllFileFilterUsed(false);

        fileChooser.setAccessory(new ImgPrw(fileChooser, HFrm.this, selectionMode, true));

        // On a filter change the JPEG quality panel is shown or hidden, and the typed name's
        // extension is changed to the new filter's one.
        fileChooser.addPropertyChangeListener(
            JFileChooser.FILE_FILTER_CHANGED_PROPERTY,
            new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {

                    if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(evt.getPropertyName())) {

                        final JFileChooser fileChooser = (JFileChooser)evt.getSource();
                        final FileChooserUI ui = fileChooser.getUI();
                        final FileFilterImpl fileFilter = (FileFilterImpl)evt.getNewValue();
                        String fileNameExtension = fileFilter.getExtension(0);

                        boolean isJpeg = ("jpg".equalsIgnoreCase(fileNameExtension) || "jpeg".equalsIgnoreCase(fileNameExtension));
                        ImgPrw preview = (ImgPrw)(fileChooser.getAccessory());
                        // The quality panel is visible only for jpg and jpeg filters.
                        preview.setQualityPanelVisible(isJpeg);

                        try {

                            //The file name field is only reachable through the UI by reflection
                            final Method getFileNameMethod = BasicFileChooserUI.class.getMethod("getFileName");
                            final Method setFileNameMethod = BasicFileChooserUI.class.getMethod("setFileName", new Class[] {String.class});

                            // Works only with chooser UIs based on BasicFileChooserUI (the UI class
                            // itself may not be public); any other UI throws and the rename is skipped.
                            String existingFileName = getFileNameMethod.invoke(ui).toString();

                            // An empty file name field is left as it is.
                            if ((existingFileName != null) && (existingFileName.length() > 0)) {

                                final String newName = addExtension(existingFileName, fileFilter.getExtension(0));

                                //Set the new name once the chooser has changed the field itself
                                Thread worker =
                                    new Thread() {

                                        @Override
                                        public void run() {

                                            try {

                                                // Polls up to 100 times at 10 ms intervals, about
                                                // one second, and writes the new name once the field
                                                // differs from it.
                                                for (int i = 0; i < 100; i++) {

                                                    sleep(10);

                                                    String nowName = getFileNameMethod.invoke(ui).toString();
                                                    if (!newName.equals(nowName)) {

                                                        setFileNameMethod.invoke(ui, new Object[] {newName});
                                                        break;
                                                    }
                                                }
                                            }
                                            catch (Exception ex) {
                                            }
                                        }
                                    };

                                // A daemon thread, so a poll still running never keeps the program
                                // from exiting.
                                worker.setDaemon(true);
                                worker.start();
                            }
                        }
                        catch (Exception ex) {
                        }
                    }
                }
            });

        FileFilterImpl defaultFileFilter = null;

        // pngOnly restricts the filters to PNG; otherwise every savable format is listed.
        List list = pngOnly ? pngOnlyFormats : savableFormats;
        for (int i = 0; i < list.size(); i++) {

            String filetype = (String)list.get(i);

            FileFilterImpl imageFileFilter = new FileFilterImpl();

            imageFileFilter.addExtension(filetype);
            imageFileFilter.setDescription((String)formatDescriptions.get(filetype));

            fileChooser.addChoosableFileFilter(imageFileFilter);

            if (i == 0) {

                defaultFileFilter = imageFileFilter;
            }

            // The first filter is the default, overwritten by each later filter matching the
            // current extension or the remembered description, so the last match wins.
            if (filetype.equalsIgnoreCase(extension) || imageFileFilter.getDescription().equalsIgnoreCase(typeDescription)) {

                defaultFileFilter = imageFileFilter;
            }
        }

        // The preselected filter must be set before the selected file, since a filter change
        // triggers the renaming listener.
        fileChooser.setFileFilter(defaultFileFilter);

        if (current != null) {

            fileChooser.setSelectedFile(current);
        }

        sizeFileChooser(fileChooser);

        // The chooser's result code is not used; fileHolder tells whether a file was written.
        fileChooser.showSaveDialog(this);

        if (laf != null) {

            //Change back from safe Look And Feel
            try {

                UIManager.setLookAndFeel(laf);
            }
            catch (Exception ex) {
            }
        }

        // Settings are saved only when a file was written.
        if (fileHolder[0] != null) {

            PFileManager.save(saveSettingsMenuItem.isSelected());
        }

        return fileHolder[0];
    }

    /**
     * Makes a name end in the given extension. Examples with "png": "cat" becomes "cat.png",
     * "cat." becomes "cat.png", "cat.jpg" becomes "cat.png", and "cat.PNG" is unchanged. A null or
     * empty name is returned as given.
     */
    private static String addExtension(String fileName, String desiredExtension) {

        int lastPeriod;

        if ((fileName != null) && (fileName.length() > 0)) {

            if ((lastPeriod = fileName.lastIndexOf('.')) == -1) {

                fileName += "." + desiredExtension;
            }
            else if (lastPeriod == (fileName.length() - 1)) {

                //Last character is a '.'
                fileName += desiredExtension;
            }
            else {

                String ext = getFileExtension(fileName);
                if (!ext.equalsIgnoreCase(desiredExtension)) {

                    String oldName = fileName.substring(0, lastPeriod + 1);
                    fileName = oldName + desiredExtension;
                }
            }
        }

        return fileName;
    }

    private boolean saveImageAsync(final File fileToSaveAs, final BufferedImage image, final boolean saveAs) {

        final boolean[] saveOK = new boolean[] {false};

        runBusyAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                if (saveAs == true) {

                    // Save As gives the canvas a chance to prepare first, through
                    // prepareForSave(true).
                    canvas.prepareForSave(true);
                }

                saveOK[0] = writeImageFile(fileToSaveAs, image, saveAs, false, false);
            }
        },
        null);

        // Reads the result written by the busy action; a write with prompts allowed and not yet a
        // retry.
        return saveOK[0];
    }

    /**
     * Writes image in the format named by the file's extension and returns true when the file was
     * written, by this call or by its retry with a converted image. saveAs makes the file the current one on success. noPrompts
     * suppresses every question and error dialog and accepts each conversion without asking.
     * isRetry is set on the retry with a converted image, so a second colour, grey or
     * black-and-white failure is reported as an error instead of converting again.
     */
    final boolean writeImageFile(File fileToSaveAs, BufferedImage image, boolean saveAs, boolean noPrompts, boolean isRetry) {

        String formatName = null;

        boolean saved = false;
        boolean tempFileUsed = false;

        Exception saveParentEx = null;
        File tempFile = null;
        BufferedImage changedImage = null;

        try {

            boolean knownFormat = true;
            boolean cancelled = false;

            // The extension decides the format; a name without one gives "" and is treated as
            // unknown.
            formatName = getFileExtension(fileToSaveAs.getName());

            if (!isOutputFormat(formatName)) {

                knownFormat = false;
            }
            else {

                // GIF and PNG keep transparency; only PNG keeps partial alpha unchanged.
                boolean transparencyOK = transparencyFormats.contains(formatName);
                boolean mustBePng = pngOnlyFormats.contains(formatName);

                if (!mustBePng) {

                    Byte transType = null;

                    // Asked only on Save As with prompts: when the image has partial alpha and the
                    // format is not PNG, or has binary alpha and the format cannot store
                    // transparency. Example: binary alpha saved as JPEG asks; saved as GIF it does
                    // not.
                    if (saveAs && !noPrompts &&
                        (((transType = Byte.valueOf(ImUtils.alphaKind(image))).byteValue() == ImUtils.SEMI_KIND && !mustBePng) ||
                         (transType.byteValue() == ImUtils.BINARY_KIND && !transparencyOK))) {

                        cancelled = askLossTransparency(formatName);
                    }

                    // Opaque images skip flattening entirely.
                    if (!cancelled && (image.getTransparency() != Transparency.OPAQUE)) {

                        Color backgroundRGB = (Color)backgroundColour.paint;

                        Color transparencyColorValue;
                        // With no background colour the flattening colour is white. Otherwise it
                        // is white combined with the background through Cols.alphaBlend.
                        if (backgroundColour.isNoColour()) {

                            transparencyColorValue = Color.white;
                        }
                        else {

                            transparencyColorValue = new Color(Cols.alphaBlend(Color.white.getRGB(), backgroundRGB.getRGB()));
                        }

                        // Formats without transparency get the image drawn onto the flattening
                        // colour. For GIF only partial alpha is blended toward that colour, so
                        // fully transparent pixels stay transparent.
                        if (!transparencyOK) {

                            //Draw onto the background colour for formats without transparency
                            image = ImUtils.drawLayer(image.getWidth(), image.getHeight(), image, 0, 0, null, false, 1.0f, transparencyColorValue, self);
                        }
                        else if (!mustBePng) {

                            if (transType == null) {

                                transType = Byte.valueOf(ImUtils.alphaKind(image));
                            }

                            if (transType.byteValue() == ImUtils.SEMI_KIND) {

                                image = ImUtils.blendColor(image, transparencyColorValue.getRGB());
                            }
                        }
                    }
                }

                if (!cancelled) {

                    // When the target exists, the data goes to a temp file with the same extension
                    // and is copied over the target only after encoding succeeded, so a failed
                    // encode leaves the old file intact.
                    boolean fileExisted = fileToSaveAs.exists();
                    long oldModifiedTime = -1;

                    tempFile = fileToSaveAs;

                    if (fileExisted) {

                        //Write to a temporary file first, then copy over the existing file
                        tempFile = createTempFile(formatName);
                        tempFileUsed = true;

                        oldModifiedTime = fileToSaveAs.lastModified();
                    }

                    // GIF goes through GifEncoder. Its "too many colors" IOException becomes
                    // MoreThan256Ex, which the handler below turns into an offer to reduce
                    // colours.
                    if (formatName.equalsIgnoreCase("gif")) {

                        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempFile), 2048);

                        GifEncoder encoder = new GifEncoder(image, outputStream);

                        boolean encoded = false;
                        try {

                            try {

                                encoder.encode();
                            }
                            catch (IOException ex) {

                                if ("too many colors for a GIF".equals(ex.getMessage())) {

                                    throw new MoreThan256Ex(ex.getMessage());
                                }

                                throw ex;
                            }

                            encoded = true;
                        }
                        finally {

                            try {

                                outputStream.close();
                            }
                            catch (Exception ex) {
                            }

                            // A failed encode deletes the partly written file. When the target did
                            // not exist, that file is the target itself.
                            if (!encoded) {

                                tempFile.delete();
                            }
                        }
                    }
                    else if (formatName.equalsIgnoreCase("png")) {

                        // PNG is written by ImageIO with its alpha, since the flattening above is
                        // skipped for it.
                        ImageIO.write(image, "png", tempFile);
                    }
                    else if (formatName.equalsIgnoreCase("wbmp")) {

                        // Cols.grayscaleLevel must return 0 here, or NotBlackAndWhiteEx is thrown,
                        // which the handler below turns into an offer to convert to
                        // TYPE_BYTE_BINARY.
                        if (0 != Cols.grayscaleLevel(image)) {

                            throw new NotBlackAndWhiteEx("Not black and white");
                        }

                        // The WBMP writer gets a TYPE_BYTE_BINARY image, converted if needed.
                        if (image.getType() != BufferedImage.TYPE_BYTE_BINARY) {

                            image = ImUtils.convertType(image, BufferedImage.TYPE_BYTE_BINARY);
                        }

                        Iterator iter = ImageIO.getImageWritersByFormatName("WBMP");

                        ImageWriter writer = (ImageWriter)iter.next();
                        ImageWriteParam iwp = writer.getDefaultWriteParam();

                        FileImageOutputStream ostream = new FileImageOutputStream(tempFile);

                        try {

                            writer.setOutput(ostream);
                            writer.write(null, new IIOImage(image, null, null), iwp);
                            writer.dispose();
                        }
                        finally {

                            try { ostream.close(); } catch (Exception ex) {}
                        }
                    }
                    else if (formatName.equalsIgnoreCase("bmp") ||
                             formatName.equalsIgnoreCase("pct") ||
                             formatName.equalsIgnoreCase("pict") ||
                             formatName.equalsIgnoreCase("psd") ||
                             formatName.equalsIgnoreCase("ras") ||
                             formatName.equalsIgnoreCase("tga")) {

                        // The vector-loss warning appears only when overwriting an existing PICT
                        // file.
                        if (!noPrompts && fileExisted &&
                            (formatName.equalsIgnoreCase("pct") ||
                             formatName.equalsIgnoreCase("pict"))) {

                            cancelled = askVectorLossWarning();
                        }

                        if (!cancelled) {

                            Jimi.putImage(image, tempFile.getAbsolutePath());
                        }
                    }
                    else if (formatName.equalsIgnoreCase("jpg") ||
                             formatName.equalsIgnoreCase("jpeg")) {

                        // Asks only when the quality in saveInfo.jpegQuality is not the best one; true
                        // cancels.
                        if (!noPrompts) {

                            cancelled = askJpegQuality();
                        }

                        if (!cancelled) {

                            // JPEG uses explicit compression at saveInfo.jpegQuality. A
                            // non-INT_RGB image is converted first, and the converted copy is
                            // written.
                            Iterator iter = ImageIO.getImageWritersByFormatName("JPG");
                            ImageWriter writer = (ImageWriter)iter.next();
                            ImageWriteParam iwp = writer.getDefaultWriteParam();

                            iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

                            iwp.setCompressionQuality(saveInfo.jpegQuality);

                            BufferedImage copyOfOldImage = image;

                            if (image.getType() != BufferedImage.TYPE_INT_RGB) {

                                copyOfOldImage = ImUtils.convertType(copyOfOldImage, BufferedImage.TYPE_INT_RGB);
                            }

                            FileImageOutputStream ostream = new FileImageOutputStream(tempFile);

                            try {

                                writer.setOutput(ostream);
                                writer.write(null, new IIOImage(copyOfOldImage, null, null), iwp);
                                writer.dispose();
                            }
                            finally {

                                try { ostream.close(); } catch (Exception ex) {}
                            }
                        }
                    }
                    else if (formatName.equalsIgnoreCase("tif") ||
                             formatName.equalsIgnoreCase("tiff")) {

                        // TIFF goes through TEn and PCX through PRW; XPM is handed to Jimi as
                        // ARGB.
                        TEn encoder = new TEn(image);
                        encoder.write(tempFile);
                    }
                    else if (formatName.equalsIgnoreCase("pcx")) {

                        PRW codec = new PRW();
                        codec.write(image, tempFile);
                    }
                    else if (formatName.equalsIgnoreCase("xpm")) {

                        Jimi.putImage(ImUtils.toArgb(image, this), tempFile.getAbsolutePath());
                    }
                    else if (formatName.equalsIgnoreCase("ppm")) {

                        PED.writePpm(image, tempFile);
                    }
                    else if (formatName.equalsIgnoreCase("pgm")) {

                        // A grayscaleLevel of 2 throws NotGrayscaleEx, which leads to the offer to
                        // convert to grey below.
                        if (2 == Cols.grayscaleLevel(image)) {

                            throw new NotGrayscaleEx("Not grayscale");
                        }

                        PED.writePgm(image, tempFile);
                    }
                    else {

                        knownFormat = false;
                    }

                    // A cancelled or unknown format skips the checks and leaves saved false.
                    if (!cancelled && knownFormat) {

                        if (fileExisted) {

                            copyFile(tempFile, fileToSaveAs);

                            // An unchanged modification time after the copy is treated as a failed
                            // save.
                            long newModifiedTime = fileToSaveAs.lastModified();
                            if (newModifiedTime == oldModifiedTime) {

                                throw new Exception(Lang.instance.errorSavingImage);
                            }
                        }
                        else if (!fileToSaveAs.exists()) {

                            // For a new file, its absence after writing is a failed save.
                            throw new Exception(Lang.instance.errorSavingImage);
                        }

                        saved = true;

                        // On Save As the file becomes current, the modified flag is cleared and
                        // the title updated.
                        if (saveAs == true) {

                            saveInfo.setFileAndClear(fileToSaveAs);
                            setSaveEnabled(false);
                            updateTitle();
                        }
                    }
                }
            }

            if (!knownFormat) {

                // The message lists every savable format joined with commas, for example "bmp,
                // gif, jpg, ...".
                String formats = (String)savableFormats.get(0);
                for (int i = 1; i < savableFormats.size(); i++) {

                    formats += ", " + savableFormats.get(i);
                }

                JOptionPane.showMessageDialog(this,
                                              Lang.format(Lang.instance.errorImageFileUnknownExtension, fileToSaveAs.getName()) + ". " + Lang.instance.supportedFormats + ": " + formats,
                                              Lang.instance.errorSavingImage,
                                              JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (MoreThan256Ex ex) {

            // The first time, the user is asked, with a note about long save times above 2,250,000
            // pixels. On the retry the same failure is only recorded as an error.
            if (!isRetry) {

                int choice = -1;

                if (!noPrompts) {

                    String message = Lang.format(Lang.instance.savingImageWithColourLossMessage, formatName);
                    if ((image.getWidth() * image.getHeight()) > 2250000) {

                        message += " (" + Lang.instance.longSaveTimeMessage + ")";
                    }

                    choice = JOptionPane.showOptionDialog(this,
                                                          message + '.',
                                                          "HeliosPaint",
                                                          JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.WARNING_MESSAGE,
                                                          null,
                                                          new String[] {Lang.instance.saveWithColourLossWindowTitle, Lang.instance.cancel},
                                                          Lang.instance.cancel);
                }

                // With noPrompts the conversion happens without asking. Declining leaves
                // changedImage null, so nothing is saved and nothing is reported.
                if (noPrompts || (choice == JOptionPane.YES_OPTION)) {

                    // A reduction failure is kept as the error to report, and nothing is saved.
                    try {

                        //Save with reduced colours
                        changedImage = reduceColours(image);
                    }
                    catch (Exception reduceEx) {

                        saveParentEx = reduceEx;
                    }
                }
            }
            else {

                saveParentEx = ex;
            }
        }
        catch (NotGrayscaleEx ex) {

            // Same pattern as above for grey: ask once, convert through ImFs.toGrayscale, and turn
            // a non-buffered result into ARGB.
            if (!isRetry) {

                int choice = -1;

                if (!noPrompts) {

                    choice = JOptionPane.showOptionDialog(this,
                                                          Lang.format(Lang.instance.savingImageToGrayMessage, formatName),
                                                          "HeliosPaint",
                                                          JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.WARNING_MESSAGE,
                                                          null,
                                                          new String[] {Lang.instance.saveAsGrayImageWindowTitle, Lang.instance.cancel},
                                                          Lang.instance.cancel);
                }

                if (noPrompts || (choice == JOptionPane.YES_OPTION)) {

                    try {

                        //Save in grey
                        Image grey = ImFs.toGrayscale(image);
                        changedImage = (grey instanceof BufferedImage) ? ((BufferedImage)grey) : ImUtils.toArgb(grey, this);
                    }
                    catch (Exception greyEx) {

                        saveParentEx = greyEx;
                    }
                }
            }
            else {

                saveParentEx = ex;
            }
        }
        catch (NotBlackAndWhiteEx ex) {

            // Same pattern for black and white, converting to TYPE_BYTE_BINARY.
            if (!isRetry) {

                int choice = -1;

                if (!noPrompts) {

                    choice = JOptionPane.showOptionDialog(this,
                                                          Lang.format(Lang.instance.savingImageToBlackWhiteMessage, formatName),
                                                          "HeliosPaint",
                                                          JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.WARNING_MESSAGE,
                                                          null,
                                                          new String[] {Lang.instance.saveAsBlackWhiteImageWindowTitle, Lang.instance.cancel},
                                                          Lang.instance.cancel);
                }

                if (noPrompts || (choice == JOptionPane.YES_OPTION)) {

                    try {

                        //Save in black and white
                        changedImage = ImUtils.convertType(image, BufferedImage.TYPE_BYTE_BINARY);
                    }
                    catch (Exception binaryEx) {

                        saveParentEx = binaryEx;
                    }
                }
            }
            else {

                saveParentEx = ex;
            }
        }
        catch (Exception ex) {

            if (debugLogging) {

                ErrorLogger.logWithCause("Error on save image", ex);
            }

            // Any other failure is logged if enabled and reported after the cleanup below.
            saveParentEx = ex;
        }
        finally {

            // Only a separate temp file is deleted here; a directly written target is kept.
            try {

                if (tempFileUsed) {

                    tempFile.delete();
                }
            }
            catch (Exception ex) {

                if (debugLogging) {

                    ErrorLogger.logWithCause("Error deleting temp image file", ex);
                }
            }
        }

        // The retry runs with isRetry set, so an image is converted at most once. On a
        // Save As the canvas takes the converted image too, so the screen matches the file, and
        // stays marked saved.
        if (changedImage != null) {

            //Save the converted image instead
            if ((saved = writeImageFile(fileToSaveAs, changedImage, saveAs, noPrompts, true)) && saveAs && canvas.setImage(changedImage, false, false, false, 'n')) {

                // The canvas was given the converted image, so it stays marked saved and is
                // rebuilt to show it.
                setSaveEnabled(false);
                canvas.rebuild(true, false, false);
            }
        }
        else if (saveParentEx != null) {

            String message = Lang.instance.errorSavingImage + " " + fileToSaveAs.getName();

            if (debugLogging) {

                ErrorLogger.logWithCause(message, saveParentEx);
            }

            if (!noPrompts) {

                showErrorMessage(message + " : " + saveParentEx.toString());
            }
        }

        return saved;
    }

    /**
     * Modal dialog for PDF export: title, author and subject, border size, JPEG quality and output
     * path. Export writes the flattened canvas image, saves the field values as preferences and
     * leaves the dialog open; Close ends it.
     */
    private void showPdfExportDialog() {

        final JDialog dialog = new JDialog(this, Lang.instance.pdfExportWindowTitle, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        UIUtils.addEscapeKeyAction(dialog);

        JPanel panel = new JPanel(new GridBagLayout());

        // One constraints object is reused, with each row setting its own position and insets
        // before add.
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        Insets insetsDefaultLeft = new Insets(5, 20, 5, 10);
        Insets insetsDefaultRight = new Insets(5, 10, 5, 20);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(15, 20, 5, 10);
        JLabel titleLabel = new JLabel(Lang.instance.pdfExportFileTitle);
        panel.add(titleLabel, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(15, 10, 5, 20);
        final JTextField titleField = new JTextField(getImageBaseName());
        titleField.setColumns(30);
        panel.add(titleField, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = insetsDefaultLeft;
        JLabel authorLabel = new JLabel(Lang.instance.pdfExportFileAuthor);
        panel.add(authorLabel, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = insetsDefaultRight;
        final JTextField authorField = new JTextField();
        authorField.setColumns(30);
        authorField.setText(PFileManager.getString("ex_pdf_auth", ""));
        panel.add(authorField, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = insetsDefaultLeft;
        JLabel subjectLabel = new JLabel(Lang.instance.pdfExportFileSubject);
        panel.add(subjectLabel, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = insetsDefaultRight;
        final JTextField subjectField = new JTextField();
        subjectField.setColumns(30);
        subjectField.setText(PFileManager.getString("ex_pdf_subject", ""));
        panel.add(subjectField, gridBagConstraints);

        //Image border
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(15, 20, 15, 10);
        gridBagConstraints.fill = GridBagConstraints.NONE;

        JLabel borderLabel = new JLabel(Lang.instance.pdfExportImageBorder);
        panel.add(borderLabel, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new Insets(15, 10, 15, 20);
        // Border accepts numbers from 0 to 5000 and starts from the saved value.
        final JTextField borderField = UIUtils.createNumericField("" + PFileManager.getInt("ex_pdf_border", 0), 4, true, new Double(0.0), new Double(5000.0), null);
        borderField.setToolTipText(Lang.instance.pdfExportImageBorderTip);
        panel.add(borderField, gridBagConstraints);

        //Embedded JPEG quality
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = insetsDefaultLeft;
        JLabel embedLabel = new JLabel(Lang.instance.pdfExportImageEmbedAs);
        panel.add(embedLabel, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = insetsDefaultRight;

        // Best first, so the values of 50% and above form a leading run of the array.
        final float[] qualities = getJpegQualityValues();
        final JComboBox qualityCombo = new JComboBox();
        for (int i = 0; i < qualities.length; i++) {

            //Only offer qualities of 50% and above
            if (qualities[i] >= 0.5f) {

                // Because the offered values are a prefix of the descending array, combo index i
                // is qualities[i], which the export relies on.
                qualityCombo.addItem(Lang.format(Lang.instance.pdfExportImageQuality, (int)(qualities[i] * 100)));
            }
        }

        qualityCombo.setToolTipText(Lang.instance.pdfExportImageQualityTip);

        // The stored index is read with bounds 0 and the last combo index.
        int index = PFileManager.getIntInRange("ex_pdf_embed_idx", 0, 0, qualityCombo.getItemCount() - 1);
        qualityCombo.setSelectedIndex(index);
        panel.add(qualityCombo, gridBagConstraints);

        //Export file
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.insets = insetsDefaultLeft;
        JLabel exportLabel = new JLabel(Lang.instance.pdfExportExportFileLabel);
        panel.add(exportLabel, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.insets = insetsDefaultRight;

        final JTextField pathField = new JTextField();
        pathField.setColumns(30);
        pathField.setToolTipText(Lang.instance.pdfExportExportFileTip);

        JPanel westPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        westPanel.add(pathField);
        westPanel.add(UIUtils.createSpacerPanel(5, 0));

        JButton browseButton = new JButton(Lang.instance.browseFileEllipsis, UIUtils.loadIcon("file_open.png"));
        westPanel.add(browseButton);
        panel.add(westPanel, gridBagConstraints);

        // The default path is the saved directory plus a separator and the base name with ".pdf".
        // Example: directory "/img" and title "cat" give "/img/cat.pdf".
        String saveDir = PFileManager.getString("save_load_dir", null);
        if (saveDir != null) {

            pathField.setText(saveDir);
            if (!pathField.getText().endsWith(File.separator)) {

                pathField.setText(pathField.getText() + File.separator);
            }
        }

        if (titleField.getText().trim().length() > 0) {

            pathField.setText(pathField.getText() + titleField.getText().trim() + ".pdf");
        }

        browseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Starts the chooser from the current field text; a cancelled chooser leaves the
                // field unchanged.
                String newPath = showFileSaveChooser(pathField.getText(), "pdf", Lang.instance.pdfExportPdfTypeFullName, Lang.instance.pdfExportSelectFileTitle);
                if (newPath != null) {

                    pathField.setText(newPath);
                }
            }
        });

        JButton exportButton = new JButton(Lang.instance.export, UIUtils.loadIcon("green_tick.gif"));
        UIUtils.addEnterKeyAction(exportButton);
        exportButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                File outputFile = null;

                // A blank path shows a notice and keeps the dialog open.
                if ((pathField.getText() != null) && (pathField.getText().trim().length() > 0)) {

                    outputFile = new File(pathField.getText().trim());
                }

                if (outputFile == null) {

                    JOptionPane.showMessageDialog(self, Lang.instance.noExportFileMessage, "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                // An existing directory is rejected, since a file is needed.
                if (outputFile.exists() && outputFile.isDirectory()) {

                    showErrorMessage(Lang.format(Lang.instance.errorDirectorySelectedButFileNeeded, outputFile.getAbsolutePath()));
                    return;
                }

                // ".pdf" is added unless the path already ends with it in any case.
                if (!outputFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {

                    outputFile = new File(outputFile.getAbsolutePath() + ".pdf");
                }

                // An existing file is overwritten only after a yes.
                if (outputFile.exists()) {

                    String message = Lang.format(Lang.instance.fileExistsOverwriteQuestion, outputFile.getAbsolutePath());
                    int choice = JOptionPane.showOptionDialog(
                                     self,
                                     message,
                                     "HeliosPaint",
                                     JOptionPane.YES_NO_OPTION,
                                     JOptionPane.WARNING_MESSAGE,
                                     null,
                                     null,
                                     null);
                    if (choice != JOptionPane.YES_OPTION) {

                        return;
                    }
                }

                int embedOption = qualityCombo.getSelectedIndex();
                // Valid because the combo lists a prefix of qualities.
                float quality = qualities[embedOption];

                // An empty border field means 0.
                int border = (borderField.getText().trim().length() == 0) ? 0 : Integer.valueOf(borderField.getText()).intValue();

                try {

                    // Exports the canvas's flattened image, not the working image.
                    writePdf(outputFile, canvas.getFlattenedImage(), quality, border, titleField.getText(), authorField.getText(), subjectField.getText());

                    // Field values are stored as preferences only after a successful write.
                    PFileManager.setInt("ex_pdf_embed_idx", embedOption);
                    PFileManager.setString("ex_pdf_auth", authorField.getText());
                    PFileManager.setString("ex_pdf_subject", subjectField.getText());
                    PFileManager.setInt("ex_pdf_border", border);

                    String dirName = outputFile.getParent();
                    if (dirName != null) {

                        PFileManager.setString("save_load_dir", outputFile.getParent());
                    }

                    JOptionPane.showMessageDialog(self, Lang.format(Lang.instance.exportPdfSuccess, outputFile.getAbsolutePath()), "HeliosPaint", JOptionPane.INFORMATION_MESSAGE);
                }
                catch (Exception ex) {

                    ex.printStackTrace();

                    String message = Lang.format(Lang.instance.errorWritingPdfFile, outputFile.getAbsolutePath());

                    if (debugLogging) {

                        ErrorLogger.logWithCause(message, ex);
                    }

                    message += " : " + ex.toString();

                    showErrorMessage(message);
                }
            }
        });

        JButton closeButton = new JButton(Lang.instance.close, UIUtils.loadIcon("red_cross.gif"));
        UIUtils.addEnterKeyAction(closeButton);
        closeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Only the Close button or Escape closes this dialog.
                dialog.setVisible(false);
                dialog.dispose();
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        buttonPanel.add(exportButton);
        buttonPanel.add(closeButton);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new Insets(5, 20, 15, 20);
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(buttonPanel, gridBagConstraints);

        Container contentPane = dialog.getContentPane();
        contentPane.add(panel);

        dialog.setResizable(false);

        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Save chooser with a single extension filter. Returns the approved path with the extension
     * fixed, or null when cancelled.
     */
    private String showFileSaveChooser(String dialogCurrentPath, final String fileNameExtension, String extensionDescription, String dialogTitle) {

        final String[] pathHolder = new String[1];

        LookAndFeel laf = useSafeLookAndFeel();

        JFileChooser fileChooser =
            new JFileChooser() {

                // Unlike the image save dialog, any other typed extension is replaced:
                // "report.txt" becomes "report.pdf". No overwrite question here; the export action
                // asks.
                @Override
                public void approveSelection() {

                    boolean fileChosen = false;

                    File selectedFile = getSelectedFile();
                    if (selectedFile != null) {

                        fileChosen = true;

                        FileFilterImpl fileFilter = (FileFilterImpl)getFileFilter();
                        String ext = fileFilter.getExtension(0);

                        if (selectedFile.getName().indexOf(".") == -1) {

                            selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + "." + fileNameExtension);
                        }
                        else {

                            int index = selectedFile.getName().lastIndexOf('.');
                            String typedExtension = selectedFile.getName().substring(index + 1);

                            if (!ext.toLowerCase().equals(typedExtension.toLowerCase())) {

                                String name = addExtension(selectedFile.getName(), fileNameExtension);
                                selectedFile = new File(selectedFile.getParentFile(), name);
                            }
                        }
                    }

                    // The dialog always closes once a selection is approved.
                    super.approveSelection();

                    if (fileChosen && (selectedFile != null)) {

                        pathHolder[0] = selectedFile.getAbsolutePath();
                    }
                }
            };

        fileChooser.setDialogTitle(dialogTitle);
        fileChooser.setAcceptAllFileFilterUsed(false);

        FileFilterImpl filter = new FileFilterImpl();

        filter.addExtension(fileNameExtension);
        filter.setDescription(extensionDescription);
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);

        // A directory path, or none, sets the starting directory (the saved one when the path is
        // null); a file path preselects that file.
        if ((dialogCurrentPath == null) || new File(dialogCurrentPath).isDirectory()) {

            if (dialogCurrentPath != null) {

                fileChooser.setCurrentDirectory(new File(dialogCurrentPath));
            }
            else {

                String saveLoadDir = PFileManager.getString("save_load_dir", null);
                if (saveLoadDir != null) {

                    File startDir = new File(saveLoadDir);

                    if (startDir.exists()) {

                        fileChooser.setCurrentDirectory(startDir);
                    }
                }
            }
        }
        else {

            try {

                fileChooser.setSelectedFile(new File(dialogCurrentPath));
            }
            catch (Exception ex) {
            }
        }

        fileChooser.showSaveDialog(this);

        if (laf != null) {

            //Change back from safe Look And Feel
            try {

                UIManager.setLookAndFeel(laf);
            }
            catch (Exception ex) {
            }
        }

        // Null when the dialog was cancelled.
        return pathHolder[0];
    }

    /**
     * Makes a single-page PDF with the image embedded as JPEG at the given quality. The image is
     * flattened onto white, written to a temp file, then read back by PDJpeg. The page size is
     * the image's width and height, each plus twice the border, and the image sits at (border,
     * border). The temp file is deleted and the document closed even on failure.
     */
    private void writePdf(File outputFile, BufferedImage image, float quality, int border, String title, String author, String subject) throws IOException, COSVisitorException {

        // Images of another type are drawn onto white, since JPEG has no alpha.
        if (image.getType() != BufferedImage.TYPE_INT_RGB) {

            image = ImUtils.convertWithBackground(image, BufferedImage.TYPE_INT_RGB, Color.white);
        }

        //The image is embedded as a JPEG written to a temporary file
        File tempFile = createTempFile(null);

        // The document is closed in the finally block below only if it was created.
        PDDocument document = null;

        try {

            document = new PDDocument();
            // Creator and producer are set to fixed strings; the creation date is the current
            // time.
            PDDocumentInformation info = new PDDocumentInformation();
            info.setTitle(title);
            info.setAuthor(author);
            info.setSubject(subject);
            info.setCreationDate(Calendar.getInstance());
            info.setCreator("HeliosPaint 1.6");
            info.setProducer("HeliosPaint 1.6");
            document.setDocumentInformation(info);

            Iterator iter = ImageIO.getImageWritersByFormatName("JPG");
            ImageWriter writer = (ImageWriter)iter.next();
            ImageWriteParam iwp = writer.getDefaultWriteParam();

            iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            iwp.setCompressionQuality(quality);

            FileImageOutputStream ostream = new FileImageOutputStream(tempFile);

            try {

                writer.setOutput(ostream);
                writer.write(null, new IIOImage(image, null, null), iwp);
                writer.dispose();
            }
            finally {

                try { ostream.close(); } catch (Exception ex) {}
            }

            // PDJpeg reads the JPEG back from the temp file, so the embedded size is the image
            // size.
            PDXObjectImage ximage = new PDJpeg(document, new FileInputStream(tempFile));

            PDPage page = new PDPage();
            // Example: a 640 by 480 image with border 10 gives a 660 by 500 page, with the image
            // drawn at (10, 10).
            page.setMediaBox(new PDRectangle(ximage.getWidth() + (border * 2), ximage.getHeight() + (border * 2)));

            document.addPage(page);

            PDPageContentStream contentStream = new PDPageContentStream(document, page);
            contentStream.drawImage(ximage, border, border);
            contentStream.close();

            // The document is written to a new stream on the output file.
            document.save(new FileOutputStream(outputFile));
        }
        finally {

            // The temp file is deleted even after a failure.
            try {

                tempFile.delete();
            }
            catch (Exception ex) {
            }

            if (document != null) {

                document.close();
            }
        }
    }

    /**
     * Writes the image with HFastEncDec to a new temp file and returns it. The file is marked for
     * deletion on exit; the caller decides when to read or delete it.
     */
    final File writeFastImage(BufferedImage image) throws IOException {

        File file = createTempFile(null);

        HFastEncDec.write(image, file);

        return file;
    }

    /**
     * Reads a file written by writeFastImage through HFastEncDec.
     */
    static BufferedImage readFastImage(File fastFile) throws IOException {

        return HFastEncDec.read(fastFile);
    }

    /**
     * Creates a uniquely named temp file in tempDirectory, or the system default when that is
     * null. The name starts with "hlptmp", which deleteOldSwapFiles uses to find old files. The
     * file is deleted on exit.
     */
    static File createTempFile(String extension) throws IOException {

        // A dot is added when missing, so "png" becomes ".png". A null extension makes
        // File.createTempFile use ".tmp".
        if (extension != null && !extension.startsWith(".")) {

            extension = '.' + extension;
        }

        tempFileCounter = (tempFileCounter + 1) % 100;
        // Always two digits. Example: after the seventh call the counter is 7 and the part is
        // "07".
        String counter = (tempFileCounter < 10) ? ("0" + tempFileCounter) : String.valueOf(tempFileCounter);

        //Number of 90 day periods since the epoch
        long ninetyDayPeriods = System.currentTimeMillis() / 7776000000L;
        // Example: counter 1 at 15,552,000,000 milliseconds gives the prefix "hlptmp012".
        // File.createTempFile adds a generated part after the prefix.
        String prefix = "hlptmp" + counter + ninetyDayPeriods;
        File file = null;

        if (tempDirectory != null) {

            file = File.createTempFile(prefix, extension, tempDirectory);
        }
        else {

            file = File.createTempFile(prefix, extension);
        }

        // The file is marked for deletion on exit, even if callers delete it sooner.
        file.deleteOnExit();

        return file;
    }

    /**
     * Returns a File for the name inside tempDirectory without creating it, or null when there is
     * no temp directory.
     */
    static File getTempFile(String name, boolean deleteOnExit) {
        File file = null;
        if (tempDirectory != null) {
            file = new File(tempDirectory, name);
            if (deleteOnExit)
                file.deleteOnExit();
        }
        return file;
    }

    /**
     * Chooses the temp directory: a missing system temp directory is created and used; otherwise
     * the subdirectory "hlpswpdr0" is used when it exists or can be created, else the system temp
     * directory itself.
     */
    private static void createTempDirectory() {

        try {

            File location = null;

            // Runs from the static block before debugLogging is assigned, so the logging branch
            // below reads false.
            String path = System.getProperty("java.io.tmpdir");
            if (path != null) {

                location = new File(path);

                if (!location.exists()) {

                    location.mkdirs();
                }
                else {

                    //Use a sub directory of the system temporary directory if it can be created
                    try {

                        String name = location.getAbsolutePath();
                        if (!name.endsWith(File.separator)) {

                            name += File.separator;
                        }

                        name += "hlpswpdr0";

                        File dir = new File(name);

                        if (!dir.exists()) {

                            dir.mkdir();
                        }

                        // The subdirectory is used only if it exists after the attempt to create
                        // it.
                        if (dir.exists()) {

                            location = dir;
                        }
                    }
                    catch (Exception ex) {
                    }
                }
            }

            tempDirectory = location;
        }
        catch (Exception ex) {

            // A failure is shown in a dialog without a parent, since no frame exists yet.
            String message = "Failed to find temporary directory for disk file swapping: " + ex.toString();
            if (debugLogging) {

                ErrorLogger.logWithCause(message, ex);
            }

            JOptionPane.showMessageDialog(null, message, "HeliosPaint", JOptionPane.ERROR_MESSAGE);
        }
    }

    static File getTempDirectory() {
        return tempDirectory;
    }

    /**
     * Deletes files starting with "hlptmp" in tempDirectory that were last modified more than 10
     * days ago (864,000,000 ms). Errors, including a null listing, end in the catch.
     */
    private static void deleteOldSwapFiles() {

        if (tempDirectory != null) {

            if (tempDirectory.exists()) {

                long now = System.currentTimeMillis();

                try {

                    File[] swapFiles = tempDirectory.listFiles(
                        new FilenameFilter() {

                            public boolean accept(File dir, String name) {

                                return name.startsWith("hlptmp");
                            }
                        });

                    for (int i = 0; i < swapFiles.length; i++) {

                        //10 days in milliseconds
                        long beforeTime = now - (10 * 24 * 60 * 60 * 1000L);

                        // The cut-off is recomputed for each file from the same start time, so all
                        // files are judged against one moment.
                        if (beforeTime > swapFiles[i].lastModified()) {

                            swapFiles[i].delete();
                        }
                    }
                }
                catch (Exception ex) {

                    if (debugLogging) {

                        ErrorLogger.logWithCause("Error removing old swap files", ex);
                    }
                }
            }
        }
    }

    /**
     * Copies the whole source file over the destination through channels. Opening the output
     * stream empties the destination first.
     */
    private static void copyFile(File sourceFile, File destinationFile) throws IOException {

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {

            fis = new FileInputStream(sourceFile);
            FileChannel fci = fis.getChannel();
            fos = new FileOutputStream(destinationFile);
            FileChannel fco = fos.getChannel();
            // A single transfer call is made for the source's full size.
            fci.transferTo(0, fci.size(), fco);
        }
        finally {

            if (fis != null) {

                try { fis.close(); } catch (Exception ex) {}
            }

            if (fos != null) {

                try {
                    fos.flush();
                    fos.close();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * True for specification versions older than 1.5 ("1.0" to "1.4"); later ones, including
     * those named without "1." from 9 on, are not old.
     */
    static boolean isOldJava() {
        return javaSpecVersion.startsWith("1.") && Integer.parseInt(javaSpecVersion.substring(2)) < 5;
    }

    private boolean askLossTransparency(String formatName) {

        String message = null;
        // GIF and PNG get the partial-transparency message, other formats the full-transparency
        // one.
        if (transparencyFormats.contains(formatName)) {

            message = Lang.format(Lang.instance.partialTransparencyNoSave, formatName);
        }
        else {

            message = Lang.format(Lang.instance.transparencyNoSave, formatName);
        }

        // The "do not ask again" key is per format, for example "dont_ask_loss_tran_save_jpg".
        // writeImageFile treats a true result as cancel.
        String formatNameLowerCase = formatName.toLowerCase();

        return UIUtils.showConfirm(
            self,
            "dont_ask_loss_tran_save_" + formatNameLowerCase,
            Lang.instance.transparencyLossWarningTitle,
            message,
            Lang.instance.continueSavingQuestion,
            null);
    }

    /**
     * writeImageFile treats a true result as cancel; the answer can be remembered under
     * "dont_ask_loss_vector_graphics".
     */
    private boolean askVectorLossWarning() {

        return UIUtils.showConfirm(
            self,
            "dont_ask_loss_vector_graphics",
            Lang.instance.vectorGraphicsLossWarningTitle,
            Lang.instance.vectorGraphicsLossWarningMessage,
            Lang.instance.continueSavingQuestion,
            null);
    }

    /**
     * Asks only when saveInfo.jpegQuality is not the best quality, and returns true to cancel. Example:
     * 0.75 against a best of 1.0 shows 75 and 100.
     */
    private boolean askJpegQuality() {

        float bestQuality = getJpegQualityValues()[0];
        if (saveInfo.jpegQuality != bestQuality) {

            return UIUtils.showConfirm(
                self,
                "dont_ask_jpeg_quality",
                Lang.instance.notBestJpegQualityWarningTitle,
                Lang.format(Lang.instance.notBestJpegQualityWarningMessage, (int)(saveInfo.jpegQuality * 100), (int)(bestQuality * 100)),
                Lang.instance.continueSavingQuestion,
                null);
        }

        return false;
    }

    /**
     * Text after the last dot, with its case kept. No dot, or a dot at the end, gives "".
     * Examples: "a.b.png" gives "png" and ".png" gives "png".
     */
    static String getFileExtension(String fileName) {

        int extensionSeperator = fileName.lastIndexOf('.');
        if ((extensionSeperator == -1) || (extensionSeperator >= (fileName.length() - 1))) {

            return "";
        }
        else {

            return fileName.substring(extensionSeperator + 1);
        }
    }

    /**
     * Cuts at the last dot anywhere in the string, including one in a directory name. Example:
     * "/img/cat.ico" gives "/img/cat".
     */
    static String stripExtension(String filenameOrPath) {

        String result = filenameOrPath;

        int extensionSeperator = result.lastIndexOf('.');
        if (extensionSeperator != -1) {

            result = filenameOrPath.substring(0, extensionSeperator);
        }

        return result;
    }

    /**
     * Case-insensitive membership in savableFormats; "" is never a member.
     */
    private static boolean isOutputFormat(String fileNameExtension) {

        for (int i = 0; i < savableFormats.size(); i++) {

            if (((String)savableFormats.get(i)).equalsIgnoreCase(fileNameExtension)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the pending action should stop: the user cancelled or closed the question,
     * or chose Yes and the save did not complete. Returns false when nothing is modified, on No,
     * or after a successful save.
     */
    private boolean confirmUnsavedChanges() {

        boolean result = false;

        if (saveInfo.modified) {

            // A Yes whose save succeeds returns false at once; a failed or cancelled save breaks
            // out and returns true.
            switch (JOptionPane.showConfirmDialog(this, Lang.instance.saveChangesToImage, "HeliosPaint", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
                case JOptionPane.YES_OPTION:
                    if (saveFile()) {
                        return false;
                    }
                    break;
                case JOptionPane.NO_OPTION:
                    return false;
                default:
                    break;
            }

            result = true;
        }

        return result;
    }

    /**
     * Reduces an image to at most 256 colours with one of two quantizers, chosen by
     * NeuQuant.useColorReducer from the image size. The result is a new image; the input is
     * unchanged.
     */
    private BufferedImage reduceColours(BufferedImage image) throws IOException {

        BufferedImage changed = null;

        int width = image.getWidth();
        int height = image.getHeight();

        if (NeuQuant.useColorReducer(width, height)) {

            // The Jimi reducer targets 256 colours; its result is copied to ARGB and the
            // intermediate image flushed.
            ColorReducer reducer = new ColorReducer(256, false);

            try {

                Image img = reducer.getColorReducedImage(image);
                changed = ImUtils.toArgb(img, this);
                img.flush();
            }
            catch (JimiException ex) {

                if (debugLogging) {

                    ErrorLogger.logWithCause("Error using colour reducer", ex);
                }

                // Rethrown as IOException so writeImageFile records it as the save error.
                throw new IOException(ex.getMessage());
            }
        }
        else {

            //Use the neural network quantizer
            System.gc();

            // NeuQuant learns a palette from the image and returns the mapped pixels.
            NeuQuant neuQuant = new NeuQuant(image, this);
            neuQuant.learn();

            int[] pixels = neuQuant.getPixels();

            changed = ImUtils.createRgb(width, height);

            // The pixels are written into a new RGB image one row width at a time.
            changed.setRGB(0, 0, width, height, pixels, 0, width);
        }

        return changed;
    }

    /**
     * Prints the working image over the canvas's print background, titled with the image name.
     * Errors are shown with their message.
     */
    private void printImage() {

        try {

            printHelper.print(canvas.getWorkingImage(), canvas.getPrintBackground(), getImageName());
        }
        catch (Exception ex) {

            self.showErrorMessage(Lang.instance.errorPrinting + ": " + ex.getMessage());
        }
    }

    /**
     * Shared by New and Set Canvas Size. Width and height start at the current image size, Enter
     * in either field clicks OK, and bad values are corrected in the fields while the dialog stays
     * open.
     */
    private void showResizeDialog(final boolean createNewDocument) {

        final JDialog dialog =
            new JDialog(this, (createNewDocument == true) ? Lang.instance.createNewImageWindowTitle : Lang.instance.setCanvasSizeWindowTitle, true);

        JPanel mainPane = new JPanel(new BorderLayout());

        JPanel widthPanel = new JPanel();

        final int origWidth = canvas.getImageWidth();
        // Numeric fields with a lower bound of 0 and no upper bound.
        final JTextField widthField = UIUtils.createNumericField("" + origWidth, 4, true, new Double(0.0), null, null);

        // Gaining focus selects the whole value so typing replaces it.
        widthField.addFocusListener(
            new FocusAdapter() {

                @Override
                public void focusGained(FocusEvent e) {

                    widthField.selectAll();
                }
            }
        );

        widthPanel.add(UIUtils.createSpacerPanel(20, 1));
        widthPanel.add(new JLabel(UIUtils.loadIcon("resize_horiz.png")));

        widthPanel.add(widthField);

        widthPanel.add(new JLabel(Lang.instance.pixels));

        widthPanel.add(UIUtils.createSpacerPanel(20, 1));

        final int origHeight = canvas.getImageHeight();
        final JTextField heightField = UIUtils.createNumericField("" + origHeight, 4, true, new Double(0.0), null, null);

        heightField.addFocusListener(
            new FocusAdapter() {

                @Override
                public void focusGained(FocusEvent e) {

                    heightField.selectAll();
                }
            }
        );

        JPanel heightPanel = new JPanel();
        heightPanel.add(UIUtils.createSpacerPanel(20, 1));
        heightPanel.add(new JLabel(UIUtils.loadIcon("resize_vert.png")));
        heightPanel.add(heightField);
        heightPanel.add(new JLabel(Lang.instance.pixels));
        heightPanel.add(UIUtils.createSpacerPanel(20, 1));

        JPanel actionPanel = new JPanel();

        final JButton button = new JButton(Lang.instance.ok, UIUtils.loadIcon("green_tick.gif"));
        UIUtils.addEnterKeyAction(button);
        actionPanel.add(button);

        mainPane.add(widthPanel, BorderLayout.NORTH);
        mainPane.add(heightPanel, BorderLayout.CENTER);
        mainPane.add(actionPanel, BorderLayout.SOUTH);

        dialog.setContentPane(mainPane);

        UIUtils.addEscapeKeyAction(dialog);

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Enter typed in either field triggers the OK button.
        KeyAdapter enterKeyAdapter =
            new KeyAdapter() {

                @Override
                public void keyTyped(KeyEvent e) {

                    char key = e.getKeyChar();

                    if (key == '\n') {

                        button.doClick();
                    }
                }
            };

        widthField.addKeyListener(enterKeyAdapter);
        heightField.addKeyListener(enterKeyAdapter);

        button.addActionListener(
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    boolean process = true;

                    // An unparsable value keeps the original size but stops the change.
                    int width = origWidth;
                    try {

                        width = Integer.parseInt(widthField.getText());
                    }
                    catch (NumberFormatException ex) {

                        process = false;
                    }

                    int height = origHeight;
                    try {

                        height = Integer.parseInt(heightField.getText());
                    }
                    catch (NumberFormatException ex) {

                        process = false;
                    }

                    // Zero or negative sizes become 1 and stop the change. Example: "abc" and "-5"
                    // leave the original width and a height of 1 in the fields, and nothing
                    // changes.
                    if (width <= 0) {

                        width = 1;
                        process = false;
                    }

                    if (height <= 0) {

                        height = 1;
                        process = false;
                    }

                    // An area above maxPixels shows a warning and stops the change.
                    if (checkImageSize(width, height)) {

                        process = false;
                    }

                    //Show the values that were used
                    widthField.setText("" + width);
                    // The fields are rewritten with the values actually used, so the user sees any
                    // corrections.
                    heightField.setText("" + height);

                    if (process == true) {

                        // The accepted size is stored for later use.
                        PFileManager.setDimension("canv_im_size", new Dimension(width, height));

                        if (createNewDocument == true) {

                            canvas.selection.reset();

                            imageSize = new Dimension(width, height);
                            // A new document gets a blank image filled with the current background
                            // paint.
                            canvas.createBlankImage(imageSize, backgroundColour.paint);

                            dialog.dispose();

                            // The new image counts as modified and saveInfo is reset, so it has no
                            // file.
                            setSaveEnabled(true);
                            saveInfo.reset();
                            updateTitle();
                        }
                        else {

                            dialog.dispose();

                            // With ScsTl active and a selection present, pending edits are applied
                            // before the canvas is resized.
                            if ((self.currentTool != null) && (self.currentTool.getClass() == ScsTl.class) && canvas.selection.hasOverlay()) {

                                self.currentTool.applyPending(true);
                            }

                            // The canvas is resized and then rebuilt.
                            canvas.resizeCanvas(width, height, true);
                            canvas.rebuild(true, true, false);
                        }
                    }
                }
            }
        );

        dialog.setResizable(false);

        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Returns true when the size is too large, after a beep and a warning.
     */
    final boolean checkImageSize(int width, int height) {

        boolean imageTooBig = false;

        // Multiplying as long avoids int overflow: 50,000 × 50,000 is 2.5 billion, above the int
        // range.
        if ((long)width * height > maxPixels) {

            imageTooBig = true;
        }

        if (imageTooBig) {

            Toolkit.getDefaultToolkit().beep();

            // The warning shows a square edge length. Example: maxPixels 31,386,774 gives 5602.
            int dimension = (int)Math.sqrt(maxPixels);

            JOptionPane.showMessageDialog(this,
                                          Lang.format(Lang.instance.errorImageTooBig, dimension, dimension),
                                          "HeliosPaint",
                                          JOptionPane.WARNING_MESSAGE);
        }

        return imageTooBig;
    }

    /**
     * Fits the image into the whole scroll pane including the bars, since fitting removes the need
     * for them. Example: 800 by 600 available and a 1600 by 900 image give ratios 0.5 and 0.667,
     * so the zoom is 0.5. With onlyIfNeeded it zooms only when the image does not fit at the
     * current zoom, or back to exactly 100% when zoomed out and 100% fits. Changes under 0.002 are
     * skipped unless a scroll bar shows. Returns canvas.setZoom's result, or false.
     */
    final boolean zoomToFit(boolean onlyIfNeeded) {

        JScrollBar horizontalBar = scrollPane.getHorizontalScrollBar();
        int horizontalBarHeight = horizontalBar.isVisible() ? horizontalBar.getHeight() : 0;

        JScrollBar verticalBar = scrollPane.getVerticalScrollBar();
        int verticalBarWidth = verticalBar.isVisible() ? verticalBar.getWidth() : 0;

        Rectangle viewportBounds = scrollPane.getViewport().getViewRect();
        int availableWidth = viewportBounds.width + verticalBarWidth;
        int availableHeight = viewportBounds.height + horizontalBarHeight;

        int imageW = canvas.getImageWidth();
        int imageH = canvas.getImageHeight();

        float ratioWidth = (availableWidth * 1.0f) / imageW;
        float ratioHeight = (availableHeight * 1.0f) / imageH;

        float referenceRatio = ratioWidth < ratioHeight ? ratioWidth : ratioHeight;

        float oldZoom = zoomCombo.getZoom();
        boolean doZoom = true;

        if (onlyIfNeeded) {

            //Only zoom when the image does not fit, or to return to 100% when zoomed out
            doZoom = false;

            // Example: with onlyIfNeeded, a 500 by 400 image in an 800 by 600 view at zoom 0.5 has
            // ratio 1.5. It fits, but the zoom is below 1, so the ratio becomes 1 and the view
            // returns to 100%.
            if ((referenceRatio < 1) || (availableWidth < (imageW * oldZoom)) || (availableHeight < (imageH * oldZoom))) {

                doZoom = true;
            }
            else if (oldZoom < 1 && referenceRatio > 1) {

                referenceRatio = 1;
                doZoom = true;
            }
        }

        // A visible scroll bar forces the zoom even when the change is tiny.
        if (doZoom && (horizontalBar.isVisible() || verticalBar.isVisible() || (Math.abs(oldZoom - referenceRatio) >= 0.002))) {

            return canvas.setZoom(referenceRatio);
        }

        return false;
    }

    /**
     * Packs the frame again after its components change size.
     */
    final void repack() {

        pack();
    }

    /**
     * Saves settings while all components still exist, hides the frame, stops the canvas and the
     * position panels, disposes the colour chooser, then exits with status 0.
     */
    private void exitApp() {

        saveSettings();

        setVisible(false);

        canvas.shutdown();
        pixelPositionPanel.stop();
        zoomPositionPanel.stop();

        if (colourChooser != null) {

            colourChooser.dispose();
        }

        setCursor(defaultCursor);

        System.exit(0);
    }

    private void saveSettings() {

        // When reset is ticked, everything is deleted instead of written; the save at the end
        // still runs.
        if (clearSettingsMenuItem.isSelected() == true) {

            PFileManager.deleteSettings();
        }
        else {

            // The version written here is what the constructor compares on the next start.
            PFileManager.setString("app_version", "1.6");

            PFileManager.setString("look_and_feel", UIManager.getLookAndFeel().getClass().getName());
            PFileManager.setInt("trans_pnt_mode", transparencyModeCombo.getSelectedMode());
            PFileManager.setBoolean("zoom_grid_on", gridOn);

            if (currentTool != null) {

                PFileManager.setString("selected_tool", currentTool.getClass().getName());
            }

            PFileManager.setBoolean("antialias", antialiasMenuItem.isSelected());
            PFileManager.setBoolean("disable_ur", disableUndoRedoMenuItem.isSelected());
            PFileManager.setBoolean("save_settings_in_app_exe_folder", saveSettingsMenuItem.isSelected());
            PFileManager.setBoolean("animation", animationMenuItem.isSelected());
            PFileManager.setBoolean("showImageEdge", showImageEdgeMenuItem.isSelected());

            Point windowScreenLocation;

            int windowState = getExtendedState();
            // While the frame is maximised, the last normal location is stored instead of the
            // maximised one.
            if ((windowState & JFrame.MAXIMIZED_HORIZ) != 0) {

                //If maximised use the last normal location
                windowScreenLocation = lastLocation;
            }
            else {

                windowScreenLocation = getLocation();
            }

            PFileManager.setPoint("screen_location", windowScreenLocation);
            // The last normal size is stored, never the maximised size.
            PFileManager.setDimension("window_size", lastWindowSize);
            PFileManager.setInt("window_ext_state", windowState);

            // The paint is stored as a Color; with no background colour that is the transparent
            // white.
            PFileManager.setColour("bg_colour", (Color)backgroundColour.paint);

            if (colourChooser != null) {

                colourChooser.saveState();
            }

            // False when the chooser does not exist or is hidden.
            PFileManager.setBoolean("col_chooser_vis", (colourChooser != null) && colourChooser.isVisible());

            // The channel bar's rounded value is read back at startup as "sela_float_trans".
            PFileManager.setInt("sela_float_trans", channelBar.getRoundedValue());
            PFileManager.setBoolean("sela_use_cut_main_pix_shine_thru", mainTransparencyCheck.isSelected());

            canvas.saveSettings();

            if (printHelper != null) {

                printHelper.saveSettings();
            }

            // The tool is reset last, after its class name was stored above.
            if (currentTool != null) {

                currentTool.reset(canvas.paintOpInfo);
            }
        }

        // Writes to the program folder or the usual place, depending on the check item.
        PFileManager.save(saveSettingsMenuItem.isSelected());
    }

    private void setBottomComponent(JComponent panel) {

        int beforeHeight = 0;
        int afterHeight = 0;

        // The main panel holds four components (north, centre, west and east); a fifth at index 4
        // is the current tool's panel at the south.
        if (mainPanel.getComponentCount() == 5) {

            beforeHeight = mainPanel.getComponent(4).getPreferredSize().height;

            mainPanel.remove(4);
        }

        if (panel != null) {

            mainPanel.add(panel, BorderLayout.SOUTH);
            afterHeight = panel.getPreferredSize().height;
        }

        // The frame grows or shrinks by the change in panel height so the canvas area keeps its
        // size. Example: replacing a 60-pixel panel with a 40-pixel one shrinks the frame by 20.
        int heightChange = afterHeight - beforeHeight;

        if (heightChange != 0) {

            setSize(new Dimension(getSize().width, getSize().height + heightChange));

            scrollPane.refreshView();
        }
        else {

            // With no height change only the pixel position panel is refreshed.
            pixelPositionPanel.refresh();
        }
    }

    /**
     * Finds the tool button by exact class name and clicks it, so the switch happens before this
     * method returns. An unknown name does nothing.
     */
    final void selectToolByClassName(String className) {

        for (Iterator i = toolButtons.entrySet().iterator(); i.hasNext();) {

            final Map.Entry entry = (Map.Entry)i.next();
            Tl tool = (Tl)entry.getValue();
            if (tool.getClass().getName().equals(className)) {

                JToggleButton butt = (JToggleButton)entry.getKey();
                butt.doClick();
                break;
            }
        }
    }

    /**
     * Compares class names, not classes; returns null when no tool matches.
     */
    final Tl getToolOfClass(Class clas) {

        for (Iterator i = toolButtons.entrySet().iterator(); i.hasNext();) {

            final Map.Entry entry = (Map.Entry)i.next();
            Tl tool = (Tl)entry.getValue();
            if (tool.getClass().getName().equals(clas.getName())) {

                return tool;
            }
        }

        return null;
    }

    /**
     * Resets the current tool and sets currentTool to null, so the command branches fall back to
     * their behaviour for no tool.
     */
    final void deselectTool() {

        if (currentTool != null) {

            for (Iterator i = toolButtons.entrySet().iterator(); i.hasNext();) {

                final Map.Entry entry = (Map.Entry)i.next();

                if (entry.getValue() == currentTool) {

                    JToggleButton butt = (JToggleButton)entry.getKey();
                    butt.setSelected(false);

                    currentTool.reset(canvas.paintOpInfo);
                    currentTool = null;

                    break;
                }
            }
        }
    }

    /**
     * Keeps the toolbar button and the menu item in step.
     */
    final void setUndoEnabled(boolean enabled) {

        undoButton.setEnabled(enabled);
        undoMenuItem.setEnabled(enabled);
    }

    final void setRedoEnabled(boolean enabled) {

        redoButton.setEnabled(enabled);
        redoMenuItem.setEnabled(enabled);
    }

    /**
     * The modified flag and the save controls move together; confirmUnsavedChanges reads the flag.
     */
    final void setSaveEnabled(boolean enabled) {

        saveInfo.modified = enabled;
        saveButton.setEnabled(enabled);
        saveMenuItem.setEnabled(enabled);
    }

    /**
     * Both methods delegate to busyController and return its result.
     */
    final boolean runBusyAction(ActionListener canvasCommand, ActionEvent e) {

        return busyController.run(canvasCommand, e);
    }

    final boolean runBusyActionInWindow(Window window, ActionListener canvasCommand, ActionEvent e, int initialStopTime) {

        return busyController.runInWindow(window, canvasCommand, e, initialStopTime);
    }

    /**
     * Runs the command as a busy action later on the event thread, so the caller's event handler
     * returns first.
     */
    final void runLater(final ActionListener canvasCommand, final ActionEvent e) {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                runBusyAction(canvasCommand, e);
            }
        });
    }

    /**
     * Zoom reads and limits come from the zoom combo, not from the canvas.
     */
    final float getZoomLevel() {

        return zoomCombo.getZoom();
    }

    final float clampZoom(float zoomLevel) {

        return zoomCombo.clampZoom(zoomLevel);
    }

    /**
     * A fatal error reported without a message.
     */
    private void handleFatalError(Throwable ex) {

        reportFatalError(null, ex);
    }

    final void reportFatalError(String message, Throwable ex) {

        // An already reported error is rethrown without a second dialog.
        if (ex instanceof ErrorAlreadyReportedEx) {

            throw (ErrorAlreadyReportedEx)ex;
        }

        showErrorDetails(message, ex);

        //Throw so no further code runs after a fatal error
        throw new ErrorAlreadyReportedEx(ex);
    }

    /**
     * Shows the error without a message and without throwing.
     */
    private void reportError(Throwable ex) {

        showErrorDetails(null, ex);
    }

    final void showErrorDetails(String message, Throwable ex) {

        if (!(ex instanceof ErrorAlreadyReportedEx)) {

            // Out of memory gets the localized memory message, with the caller's message in front
            // when given.
            if (ex instanceof OutOfMemoryError) {

                message = (message == null) ? Lang.instance.errorNotEnoughMemoryForOperation : message + ": " + Lang.instance.errorNotEnoughMemoryForOperation;

                if (debugLogging) {

                    ErrorLogger.logWithCause(message, ex);
                }
            }
            else {

                // Other errors print their stack trace, and their toString is appended to the
                // message.
                ex.printStackTrace();

                if (debugLogging) {

                    ErrorLogger.logWithCause(message, ex);
                }

                message = (message == null) ? ex.toString() : message + ": " + ex.toString();
            }

            showErrorMessage(message);
        }
    }

    /**
     * The message is logged when logging is on and always shown in a modal error dialog over the
     * frame.
     */
    final void showErrorMessage(String message) {

        if (debugLogging) {

            ErrorLogger.logMessage(message);
        }

        JOptionPane.showMessageDialog(HFrm.this, message, "HeliosPaint", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Runs the listener and sorts failures: already reported errors pass through, out of memory
     * shows the memory message, exceptions are reported, and any other Throwable is treated as
     * fatal, which throws.
     */
    final void runSafely(ActionListener runner, ActionEvent event) {

        try {

            runner.actionPerformed(event);
        }
        catch (ErrorAlreadyReportedEx ex) {

            throw ex;
        }
        catch (OutOfMemoryError ex) {

            // Out of memory is logged even with debug logging off.
            ErrorLogger.logException(ex);

            showErrorMessage(Lang.instance.errorNotEnoughMemoryForOperation);
        }
        catch (Exception ex) {

            if (debugLogging) {

                ErrorLogger.logException(ex);
            }

            reportError(ex);
        }
        catch (Throwable ex) {

            if (debugLogging) {

                ErrorLogger.logException(ex);
            }

            // handleFatalError throws ErrorAlreadyReportedEx, so this method does not return
            // normally after such an error.
            handleFatalError(ex);
        }
    }

    private static int computeMaxPixels() {

        //Maximum pixel count from the heap size in megabytes, using -1.4143x^2+13331x-27275; the
        //curve peaks at 4713 MB (13331 / (2 x 1.4143)) and falls below zero past 9.4 GB, so larger
        //heaps get the peak, 31,386,774 pixels
        long megabytes = Math.min(Runtime.getRuntime().maxMemory() / (1024L * 1024L), 4713);
        // Examples: a 1024 MB heap gives 13,650,944 − 1,483,001.04 − 27,275, truncated to
        // 12,140,667 pixels; a 256 MB heap gives 3,292,773 pixels.
        return (int)(-1.4143 * (megabytes * megabytes) + 13331 * megabytes - 27275);
    }

    /**
     * Fraction of the maximum heap in use. Example: 300 MB used of a 1000 MB maximum gives 0.3.
     */
    static double getMemoryUsage() {

        long maxHeap = Runtime.getRuntime().maxMemory();

        long usedHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        return usedHeap * 1d / maxHeap;
    }
}
