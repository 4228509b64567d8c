package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The zoom level combo: preset percentages to pick from, or a typed value ("150", "150%",
 * "37.5%"). A chosen value is clamped to the limits and handed to the zoom listeners as a Float
 * zoom factor (1.0 is 100%). The combo follows the canvas: when the canvas zoom changes by other
 * means (zoom buttons, fit), the text shows the new value.
 */
final class ZoomCombo {

    private final JComboBox comboBox;

    /** The combo, or a panel holding the label and the combo. */
    private final JComponent component;

    private final HFrm frame;

    private final float minZoom;
    private final float maxZoom;

    /** The zoom factor the combo shows. */
    private float zoom;

    private final List listeners = new ArrayList();

    /** Set while the text is changed from code, so no listener is told. */
    private boolean updating;

    private boolean followingCanvas;

    /**
     * @param values the preset percentages, e.g. "200%"
     * @param initialValue the preset shown first
     * @param minZoom smallest zoom factor allowed (a zoom is always above 0)
     * @param maxZoom largest zoom factor allowed
     * @param label a label shown before the combo, or null for none
     * @param toolTip the combo's tool tip
     * @param editable whether a value can be typed
     */
    ZoomCombo(String[] values, String initialValue, float minZoom, float maxZoom, String label, String toolTip, boolean editable, HFrm frame) {
        this.frame = frame;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;

        comboBox = new JComboBox(values);
        comboBox.setEditable(editable);
        // All presets show at once, with no scroll bar.
        comboBox.setMaximumRowCount(values.length);
        comboBox.setToolTipText(toolTip);
        UIUtils.setSmallFont(comboBox);

        if (label != null) {
            JPanel panel = new JPanel(new BorderLayout(2, 0));
            panel.add(new JLabel(label), BorderLayout.WEST);
            panel.add(comboBox, BorderLayout.CENTER);
            component = panel;
        }
        else {
            component = comboBox;
        }

        Float initial = parseZoom(initialValue);
        // An initial value that cannot be read falls back to 100%.
        zoom = clampZoom(initial != null ? initial.floatValue() : 1.0f);
        setZoomText(initialValue);

        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // setSelectedItem also fires actionPerformed. Without this guard, every text
                // change made from code would run zoomChosen.
                if (!updating) {
                    zoomChosen();
                }
            }
        });

        // Follows the canvas zoom once the combo is on screen, by then the canvas exists.
        comboBox.addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                // Ancestor events can come more than once. followingCanvas makes sure the canvas
                // listener is added only once, and while there is no canvas the next ancestor
                // event tries again.
                followCanvas();
            }

            public void ancestorRemoved(AncestorEvent event) {
            }

            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

    private void followCanvas() {
        if (!followingCanvas && frame.canvas != null) {
            followingCanvas = true;
            frame.canvas.addPropertyChangeListener("zoom", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // The zoom is taken on the thread that fired the event, and the combo text is
                    // changed only on the event thread.
                    zoom = ((Float)evt.getNewValue()).floatValue();
                    if (SwingUtilities.isEventDispatchThread()) {
                        updateZoomText();
                    }
                    else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                updateZoomText();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The text was picked or typed: a valid value becomes the zoom and the listeners are told;
     * anything else puts back the current value.
     */
    private void zoomChosen() {
        Object item = comboBox.getSelectedItem();
        // An editable combo gives the typed string here, and it need not be one of the presets.
        Float value = (item == null) ? null : parseZoom(item.toString());
        if (value == null) {
            updateZoomText();
            return;
        }
        zoom = clampZoom(value.floatValue());

        ChangeEvent event = new ChangeEvent(Float.valueOf(zoom));
        // The loop goes over a copy, so a listener that adds listeners does not disturb it.
        for (Iterator i = new ArrayList(listeners).iterator(); i.hasNext();) {
            ((ChangeListener)i.next()).stateChanged(event);
        }
        // After the listeners, since the text follows the canvas's zoom.
        updateZoomText();
    }

    /**
     * "150%", "150" and " 37.5 % " give 1.5, 1.5 and 0.375; text that is no number gives null.
     */
    static Float parseZoom(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.endsWith("%")) {
            value = value.substring(0, value.length() - 1).trim();
        }
        try {
            float percent = Float.parseFloat(value);
            // parseFloat accepts "NaN" and "Infinity", so these are turned away together with 0
            // and negative values.
            if (Float.isNaN(percent) || Float.isInfinite(percent) || percent <= 0) {
                return null;
            }
            return Float.valueOf(percent / 100f);
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * A zoom as text: whole percentages without decimals, others with one. 1.5 gives "150%",
     * 0.3333 gives "33.3%".
     */
    static String formatZoom(float zoom) {
        float percent = zoom * 100f;
        // Values within 0.05 of a whole percent show without decimals: 149.97 shows as "150%".
        if (Math.abs(percent - Math.round(percent)) < 0.05f) {
            return Math.round(percent) + "%";
        }
        // Example: 33.333 becomes 333.33, which rounds to 333 and then divides back to 33.3.
        return (Math.round(percent * 10f) / 10f) + "%";
    }

    final void addZoomListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * The zoom kept within the limits; never 0 or below (the smallest is 1%).
     */
    final float clampZoom(float zoomLevel) {
        // A minZoom of 0.01 or less, including 0 or a negative value, is raised to 0.01.
        float min = (minZoom > 0.01f) ? minZoom : 0.01f;
        if (zoomLevel < min) {
            return min;
        }
        if (zoomLevel > maxZoom) {
            return maxZoom;
        }
        return zoomLevel;
    }

    final float getZoom() {
        return zoom;
    }

    final JComponent getComponent() {
        return component;
    }

    /**
     * Shows the text without telling the listeners; a percentage text also becomes the zoom.
     */
    final void setZoomText(String text) {
        Float value = parseZoom(text);
        if (value != null) {
            zoom = clampZoom(value.floatValue());
        }
        updating = true;
        try {
            // Text that is not a preset is shown in an editable combo as it is.
            comboBox.setSelectedItem(text);
        }
        finally {
            updating = false;
        }
    }

    /**
     * Shows the current zoom (the canvas's once it exists) as text.
     */
    final void updateZoomText() {
        if (frame.canvas != null) {
            // Once the canvas exists, its zoom replaces the combo's own value, so the text shows
            // the zoom as the canvas clamped it.
            zoom = frame.canvas.getZoom();
        }
        updating = true;
        try {
            comboBox.setSelectedItem(formatZoom(zoom));
        }
        finally {
            updating = false;
        }
    }

    /**
     * Takes on the new look and feel.
     */
    final void refreshLookAndFeel() {
        SwingUtilities.updateComponentTreeUI(component);
        UIUtils.setSmallFont(comboBox);
    }
}
