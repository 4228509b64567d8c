package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

// User Interface utility methods
final class UIUtils
{

    // KeyListener that performs a button press when the enter key is typed
    private static final KeyListener enterKeyListener = new KeyAdapter() {
        // The cast assumes this listener is only added to JButtons, which addEnterKeyAction
        // guarantees. Enter arrives in keyTyped as the character '\n'. One stateless instance is
        // shared by every button.
        public void keyTyped(KeyEvent e) {
            //Perform button action when the enter key is pressed
            if (e.getKeyChar() == '\n')
                ((JButton) e.getSource()).doClick();
        }
    };

    private UIUtils() {}

    /** Returns true if the path, prefixed with the file separator, can be resolved to a canonical path.
     */
    static boolean isValidPath(String path) {
        // Only an IOException marks the path invalid; any other exception reaches the caller. A
        // null path is concatenated as the text "null" and checked as that name.
        boolean valid = true;
        try {
            new File(File.separator + path).getCanonicalPath();
        }
        catch (IOException e) {
            valid = false;
        }
        return valid;
    }

    // Opens a URL in the default web browser
    static void openUrl(String url) {
        // Try java.awt.Desktop first (not available on Java 1.5), then fall back to platform specific launching
        boolean success = false;
        // Desktop is reached by reflection so this class still loads where java.awt.Desktop does
        // not exist. Any failure leaves success false without a message, including a URI syntax
        // error or an unsupported browse action, and the platform launch below is tried instead.
        if (!"1.5".equals(System.getProperty("java.specification.version"))) {
            try {
                URI myURI = new URI(url);
                Class<?> clazz = Class.forName("java.awt.Desktop");
                Method desktopMethod = clazz.getMethod("getDesktop");
                Object desktop = desktopMethod.invoke(null);
                Method openMethod = clazz.getMethod("browse", new Class[]{URI.class});
                openMethod.invoke(desktop, myURI);
                success = true;
            }
            catch (Exception e) {}
        }

        if (!success) {
            //Launch web browser from command line
            String pfName = System.getProperty("os.name").toUpperCase();
            try {
                if (pfName.contains("MAC OS"))
                {
                    // The Apple class is also looked up by reflection, so nothing outside macOS
                    // needs it at load time.
                    Class<?> c = Class.forName("com.apple.eio.FileManager");
                    Method m = c.getDeclaredMethod("openURL", new Class[] {String.class});
                    m.invoke(null, url);
                }
                else
                {
                    if (pfName.startsWith("WINDOWS"))
                    {
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
                    }
                    else
                    {//assume Unix or Linux
                        String[] browsers = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                        String browser = null;
                        // Browsers are probed in this order and the first one for which "which"
                        // exits with 0 is used. Each probe blocks on waitFor.
                        for (int count = 0; count < browsers.length && browser == null; count++)
                            if (Runtime.getRuntime().exec(new String[] {"which", browsers[count]}).waitFor() == 0)
                                browser = browsers[count];
                        if (browser == null)
                            throw new Exception("Could not find web browser");
                        else
                            Runtime.getRuntime().exec(new String[] {browser, url});
                    }
                }
            }
            catch(Exception exc)
            {
                // Errors from the fallback launch are reported here with no parent window, and no
                // exception reaches the caller.
                JOptionPane.showMessageDialog
                (null, Lang.instance.errorLaunchingWebBrowser + "\n" + exc.getLocalizedMessage());
            }
        }
    }

    // Returns the bounds of all available screens combined
    static Rectangle getScreenBounds() {
        // A new Rectangle has zero size at (0,0). Rectangle.union does not treat that as empty, so
        // the result always contains the origin.
        Rectangle bounds = new Rectangle();
        // In a headless environment getScreenDevices throws HeadlessException.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        // Every configuration of every device is merged, not only each device's default one.
        for (int j = 0; j < gs.length; j++) {
            GraphicsDevice gd = gs[j];
            GraphicsConfiguration[] configurations = gd.getConfigurations();
            for (int i = 0; i < configurations.length; i++)
                bounds = bounds.union(configurations[i].getBounds());
        }
        return bounds;
    }

    // Appends a KeyListener that performs the button action when enter is pressed
    // to the specified button
    static void addEnterKeyAction(JButton button) {
        // Adding the same listener twice to one button registers it twice, so one Enter would
        // click twice.
        button.addKeyListener(enterKeyListener);
    }

    // Appends an action which performs a hide and dispose when pressing ESCAPE
    // to the specified window (JDialog or JFrame)
    static void addEscapeKeyAction(final Window window) {
        ActionListener escKeyAction = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                window.setVisible(false);
                window.dispose();
            }
        };
        KeyStroke escKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Any Window that is neither a JFrame nor a JDialog fails the cast below with
        // ClassCastException. WHEN_IN_FOCUSED_WINDOW lets Escape work whichever child has focus.
        if(window instanceof JFrame)
            ((JFrame)window).getRootPane().registerKeyboardAction
            (escKeyAction, escKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        else
            ((JDialog)window).getRootPane().registerKeyboardAction
            (escKeyAction, escKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Shows the same dialog with a single OK button and discards the result.
     */
    static void showMessage
    (HFrm owner, String do_not_show_again_message, String title, String message, String area_message, Icon icon) {
        showOptionDialog(owner, do_not_show_again_message, title, message, area_message, icon, false);
    }

    // Shows a Yes/No dialog with a do not show again check box.
    // Returns false if Yes was pressed or the dialog was previously suppressed
    // (the do_not_show_again_message key is set in the PFileManager), true otherwise.
    // If the check box is selected when Yes is pressed the key is stored in the PFileManager.
    static boolean showConfirm
    (
            HFrm owner, String do_not_show_again_message, String title, String message, String area_message, Icon icon)
    {
        return showOptionDialog(owner, do_not_show_again_message, title, message, area_message, icon, true);
    }

    private static boolean showOptionDialog(
            final HFrm owner, final String do_not_show_again_message,
            String title, String message, String area_message, Icon icon, boolean yesNoQuestion
    )
    {
        // The caller's string is the preference key, so two dialogs passing the same string share
        // one suppression flag.
        if (PFileManager.getBoolean(do_not_show_again_message, false))
            // Skip the dialog completely, treated as confirmed
            return false;

        // This is a one-element array so the anonymous listener can write to it. It stays true
        // unless Yes or OK is pressed, so No, Escape and the window close button all return true.
        final boolean declined[] = new boolean[] {true};

        // The dialog is modal, so setVisible(true) below blocks until it is disposed and declined is
        // read only after the user acts.
        final JDialog d = new JDialog(owner, title, true);
        d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addEscapeKeyAction(d);
        // There are three rows: a blank spacer, the message between two warning icons, and the
        // area message with the optional icon.
        JPanel message_panel = new JPanel(new GridLayout(3, 1, 0, 8));
        JPanel temp_panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        temp_panel.add(new JLabel(" "));
        message_panel.add(temp_panel);
        temp_panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        ImageIcon warningIcon = loadIcon("emark.gif");
        temp_panel.add(new JLabel(warningIcon));
        temp_panel.add(new JLabel(message));
        temp_panel.add(new JLabel(warningIcon));
        message_panel.add(temp_panel);
        temp_panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        temp_panel.add(new JLabel(area_message));
        if (icon != null)
            temp_panel.add(new JLabel(icon));
        message_panel.add(temp_panel);
        final JCheckBox do_not_show_again_cb =
                new JCheckBox(Lang.instance.doNotShowAgainMessage);
        JPanel dnsaPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        dnsaPanel.add(do_not_show_again_cb);
        JPanel button_panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        JButton button = new JButton(yesNoQuestion ? Lang.instance.yes : Lang.instance.ok);
        addEnterKeyAction(button);
        button.addActionListener
                (
                        new ActionListener()
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                declined[0] = false;
                                d.setVisible(false);
                                d.dispose();
                                // Suppression is stored only when Yes or OK is pressed with the
                                // box ticked. Ticking it and then pressing No stores nothing.
                                if (do_not_show_again_cb.isSelected())
                                {
                                    // Owner must not be null when the box is ticked, because it is
                                    // dereferenced on the next line.
                                    PFileManager.setBoolean(do_not_show_again_message, true);
                                    PFileManager.save(owner.saveSettingsMenuItem.isSelected());
                                }
                            }
                        }
                );
        button_panel.add(button);
        if (yesNoQuestion)
        {
            // This reassigns button to No, so the focus request below only ever targets the OK
            // button of a message dialog.
            button = new JButton(Lang.instance.no);
            addEnterKeyAction(button);
            button.addActionListener
                    (
                            new ActionListener()
                            {
                                public void actionPerformed(ActionEvent e)
                                {
                                    d.setVisible(false);
                                    d.dispose();
                                }
                            }
                    );
            button_panel.add(button);
        }
        temp_panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        temp_panel.add(new JLabel(" "));
        JPanel south_panel = new JPanel(new GridLayout(2, 1, 0, 8));
        south_panel.add(button_panel);
        south_panel.add(temp_panel);
        Container c = d.getContentPane();
        c.setLayout(new BorderLayout(0, 10));
        c.add(message_panel, BorderLayout.NORTH);
        c.add(dnsaPanel, BorderLayout.CENTER);
        c.add(south_panel, BorderLayout.SOUTH);
        d.setResizable(false);
        // Pack runs before setLocationRelativeTo so centring uses the final size.
        d.pack();
        d.setLocationRelativeTo(owner);
        if (!yesNoQuestion)
            button.requestFocus();
        d.setVisible(true);
        return declined[0];
    }

    // Loads an icon from the images folder, returns null if it can't be read
    static ImageIcon loadIcon(String icon_file_name) {
        ImageIcon icon;
        Image image = loadImage(icon_file_name);
        if (image != null)
            icon = new ImageIcon(image);
        else icon = null;
        return icon;
    }

    // Loads an icon from the images folder and tints it with HFrm.orangeColour
    static ImageIcon loadTintedIcon(String icon_file_name) {
        return toImageIcon(ImUtils.tint(loadImage(icon_file_name), HFrm.orangeColour));
    }

    // Wraps an image in an ImageIcon, returns null for a null image
    private static ImageIcon toImageIcon(Image image) {
        if (image != null)
            return new ImageIcon(image);
        return null;
    }

    // Creates a JToggleButton with the normal and selected icon
    static JToggleButton createToggleButton
    (
            String icon_file_path_name, String selected_icon_file_path_name,
            int xpadd, int ypadd, String tooltip
    )
    {
        ImageIcon icon = loadIcon(icon_file_path_name);
        ImageIcon sel_icon = loadIcon(selected_icon_file_path_name);
        return createToggleButton(icon, sel_icon, xpadd, ypadd, tooltip);
    }

    // Returns a toggle button with a size based on the size of the icon and the padding
    static JToggleButton createToggleButton
    (
            Icon normal_icon, Icon selected_icon, int xpadd, int ypadd, String tooltip
    )
    {
        JToggleButton b = new JToggleButton(normal_icon);
        if (selected_icon != null)
            b.setSelectedIcon(selected_icon);

        setButtonSize(b, xpadd, ypadd);
        b.setToolTipText(tooltip);
        return b;
    }

    // Creates a JToggleButton whose selected icon is a tinted copy of the normal icon
    static JToggleButton createToggleButton
    (
            BufferedImage icon, int xpadd, int ypadd, String tooltip
    )
    {
        ImageIcon norm_icon = toImageIcon(icon);
        ImageIcon sel_icon = toImageIcon(ImUtils.tint(icon, HFrm.orangeColour));
        return createToggleButton(norm_icon, sel_icon, xpadd, ypadd, tooltip);
    }

    // Creates a JToggleButton whose selected icon is a tinted copy of the normal icon
    static JToggleButton createToggleButton
    (
            String normal_and_selected_icon_file_path_name,
            int xpadd, int ypadd, String tooltip
    )
    {
        BufferedImage icon = loadImage(normal_and_selected_icon_file_path_name);
        return createToggleButton(icon, xpadd, ypadd, tooltip);
    }

    // Loads an image from the images folder, returns null if it can't be read
    static BufferedImage loadImage(String image_file_name) {
        BufferedImage image = null;
        // A null or empty name returns null without logging. The relative path resolves against
        // HFrm's package. A missing resource yields a null URL, which makes ImageIO.read throw,
        // and that is caught and logged here. An existing file that no ImageIO reader understands
        // returns null with no message.
        if (image_file_name != null && image_file_name.length() > 0)
        {
            String path = "images/" + image_file_name;
            try {
                URL url = HFrm.class.getResource(path);
                image = ImageIO.read(url);
            }
            catch(Exception exc) {
                String error_message = Lang.instance.errorReadingImageFile + ": " + path;
                System.err.println(error_message);
                if (HFrm.debugLogging)
                    ErrorLogger.logWithCause(error_message, exc);
            }
        }
        return image;
    }

    // Loads an image and fills it with the specified paint
    static BufferedImage loadPaintedImage(String image_file_name, Paint back_colour) {
        BufferedImage image = loadImage(image_file_name);
        if (image != null)
            ImUtils.fillBehind(image, back_colour);
        return image;
    }

    // Creates a button with an icon
    static HIconSingleClickBtn createIconButton
    (
            String normal_icon_path_name, String tooltip_text, int xpadd, int ypadd)
    {
        ImageIcon icon = loadIcon(normal_icon_path_name);
        return createIconButton(icon, tooltip_text, xpadd, ypadd);
    }

    // Creates a button with an icon
    static HIconSingleClickBtn createIconButton
    (
            Icon normal_icon, String tooltip_text, int xpadd, int ypadd
    )
    {
        HIconSingleClickBtn button = new HIconSingleClickBtn(normal_icon, xpadd, ypadd);
        // A null tooltip leaves the button's tooltip unset.
        if (tooltip_text != null)
            button.setToolTipText(tooltip_text);
        return button;
    }

    // Creates a button with an icon
    static JButton createButton(String normal_icon_path_name, String tooltip_text, int xpadd, int ypadd) {
        ImageIcon icon = loadIcon(normal_icon_path_name);
        return createButton(icon, tooltip_text, xpadd, ypadd);
    }

    // Creates a button with an icon
    private static JButton createButton
    (
            Icon normal_icon, String tooltip_text, int xpadd, int ypadd)
    {
        JButton button = new JButton(normal_icon);
        setButtonSize(button, xpadd, ypadd);
        if (tooltip_text != null)
            button.setToolTipText(tooltip_text);
        return button;
    }

    // Creates a button with an icon and a disabled icon
    static JButton createButton
    (
            String normal_icon_path_name, String disabledIconPathName, String tooltip_text, int xpadd, int ypadd
    )
    {
        ImageIcon icon = loadIcon(normal_icon_path_name);
        ImageIcon disabledIcon = loadIcon(disabledIconPathName);
        return createButton(icon, disabledIcon, tooltip_text, xpadd, ypadd);
    }

    // Creates a button with an icon and a disabled icon
    private static JButton createButton
    (
            Icon normal_icon, Icon disabledIcon, String tooltip_text, int xpadd, int ypadd
    )
    {
        JButton button = new JButton(normal_icon);
        if (disabledIcon != null)
            button.setDisabledIcon(disabledIcon);
        setButtonSize(button, xpadd, ypadd);
        if (tooltip_text != null)
            button.setToolTipText(tooltip_text);
        return button;
    }

    // Sets the minimum size to the icon size and the preferred size to the icon size plus the padding
    static void setButtonSize(AbstractButton button, int xpadd, int ypadd) {
        Icon icon = button.getIcon();
        // Without an icon, neither size is set. Example: a 16x16 icon with xpadd 11 and ypadd 13
        // gives minimum 16x16 and preferred 27x29.
        if (icon != null)
        {
            button.setMinimumSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
            button.setPreferredSize(new Dimension(icon.getIconWidth() + xpadd, icon.getIconHeight() + ypadd));
        }
    }

    // Create a JPanel with a preferred size
    static JPanel createSpacerPanel(int xsize, int ysize) {
        JPanel spacer_panel = new JPanel();
        spacer_panel.setPreferredSize(new Dimension(xsize, ysize));
        return spacer_panel;
    }

    // Disables key selection on a JComboBox while its popup is closed
    static void disableKeySelection(JComboBox comboBox) {
        final JComboBox.KeySelectionManager keySelectionManager = new JComboBox.KeySelectionManager()
        {
            public int selectionForKey(char key, ComboBoxModel model) {
                // No item ever matches, so typing never changes the selection while this manager
                // is installed.
                return -1;
            }
        };
        // Restores the default key selection while the popup is open
        PopupMenuListener popupListener = new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                ((JComboBox)e.getSource()).setKeySelectionManager(null);
            }
            public void popupMenuCanceled(PopupMenuEvent e) {}
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                ((JComboBox)e.getSource()).setKeySelectionManager(keySelectionManager);
            }
        };

        // This starts in the disabled state, which assumes the popup is closed when called. Each
        // call adds another popup listener.
        comboBox.setKeySelectionManager(keySelectionManager);
        comboBox.addPopupMenuListener(popupListener);
    }

    // Returns the text field used to display a value from a JSpinner which has a NumberEditor or
    // returns null if this is not the case
    static JTextField getSpinnerTextField(JSpinner spinner) {
        JTextField field = null;
        if (spinner.getEditor() instanceof JSpinner.NumberEditor)
            field = ((JSpinner.NumberEditor)spinner.getEditor()).getTextField();
        return field;
    }

    static void setSmallFont(JComboBox comboBox) {
        // This always gives 11 point plain text, dropping any bold or italic style of the current
        // font.
        comboBox.setFont(comboBox.getFont().deriveFont(Font.PLAIN, 11));
    }

    static void setSpinnerColumns(JSpinner spinner, int columns) {
        if (spinner.getEditor() instanceof JSpinner.NumberEditor)
            ((JSpinner.NumberEditor)spinner.getEditor()).getTextField().setColumns(columns);
    }

    static HIconSingleClickBtn createRotateButton() {
        HIconSingleClickBtn b =
                createIconButton("rotate.png", Lang.instance.applyRotation, 11, 13);
        b.setApplyStyle();
        return b;
    }

    static HIconSingleClickBtn createEnterButton(String toolTip) {
        HIconSingleClickBtn b = createIconButton("enter.gif", toolTip, 11, 13);
        b.setApplyStyle();
        return b;
    }

    static JToggleButton createLockToggle() {
        return createToggleButton
                (
                        "unlocked_padlock.gif", "locked_padlock.gif",
                        11, 7, Lang.instance.lockAspectRatio
                );
    }

    // Formats a double with up to 8 decimal places and without scientific notation
    static String formatDouble(double val) {
        // Rounding is HALF_EVEN and the separator follows the default locale. Examples: 2.0 gives
        // "2", and 1.123456789 gives "1.12345679".
        return new DecimalFormat("0.########").format(val);
    }

    // Creates an underlined label that opens the address in the web browser when pressed
    static JLabel createLink(String address, boolean https, final Window parent) {
        // The address is given without a scheme, and the https flag chooses it. The cursor is
        // changed on the parent window, not on the label.
        JLabel label = new JLabel(Lang.underlineHtml(address));
        label.setBorder(null);
        label.setForeground(Color.blue);
        final String url =
                (https ? "https://" : "http://") + address;
        label.addMouseListener(new MouseAdapter()
        {
            // The link opens on press, not on release or click.
            public void mousePressed(MouseEvent e) {
                UIUtils.openUrl(url);
            }

            public void mouseEntered(MouseEvent e)
            {
                parent.setCursor(HFrm.handCursor);
            }

            public void mouseExited(MouseEvent e)
            {
                parent.setCursor(HFrm.defaultCursor);
            }
        });
        return label;
    }

    static JTextField createNumericField
    (
            String initialText, int columns, boolean hasIntegersOnly, Double minValue, Double maxValue, char[] allowed
    )
    {
        JTextField field = new JTextField(columns);
        // The document is installed before setText, so the initial text passes the same filter.
        // Text the filter rejects leaves the field empty.
        restrictInput
                (field, hasIntegersOnly, minValue, maxValue, allowed);
        field.setText(initialText);
        return field;
    }

    static void restrictInput(JTextField field, final boolean hasIntegersOnly,
                              final Double minValue, final Double maxValue, final char[] allowed)
    {
        PlainDocument doc = new PlainDocument() {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

                // Only insertions are filtered. Removals go through unchecked. Each insertion is
                // judged by the whole resulting text, so with minValue 10, typing "1" into an
                // empty field is rejected because 1 < 10.
                String text = getText(0, getLength());
                String before = text.substring(0, offs);
                String after = text.substring(offs, text.length());
                String newStr = before + str + after;

                // Lengths are measured after trimming. The 8-character integer limit keeps values
                // within int range, since 99999999 is below 2147483647.
                if (newStr.trim().length() > 20 || (hasIntegersOnly && newStr.trim().length() > 8))
                    return;

                boolean isInvalid = false;

                // Trimming only affects the checks; the inserted string keeps its spaces.
                newStr = newStr.trim();

                // Remove the allowed extra characters before parsing
                if (allowed != null)
                    for (int i = 0; i < allowed.length; i++)
                        newStr = newStr.replace(allowed[i] + "", "");

                // A lone "-" is accepted unless the minimum is non-negative
                if (minValue != null && minValue >= 0 || !"-".equals(newStr))
                {
                    double value = 0;
                    try
                    {
                        // DecimalFormat.parse reads the longest numeric prefix, so "1.5x" parses
                        // as 1.5 and is accepted. It throws only when the text does not start with
                        // a number, and the separator follows the default locale.
                        if (hasIntegersOnly)
                            value = Integer.parseInt(newStr);
                        else
                            value = new DecimalFormat("0.########").parse(newStr).doubleValue();
                    }
                    catch (NumberFormatException | ParseException ex)
                    {
                        isInvalid = true;
                    }

                    if (!isInvalid)
                        if (minValue != null && value < minValue)
                            isInvalid = true;
                        else if (maxValue != null && value > maxValue)
                            isInvalid = true;
                }

                if (isInvalid)
                    return;

                super.insertString(offs, str, a);
            }
        };

        field.setDocument(doc);
    }

}
