/*
 * Base for a labelled combo box. The main constructor asks the subclass for items, renderer, row
 * count, label text and default tooltip, then assembles a JComboBox and an optional JLabel in a
 * FlowLayout panel that callers place through getPanel. Other code drives the box through the
 * delegating methods. These abstract methods run during this constructor, before any subclass
 * field initializers, so they must not rely on subclass fields.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

abstract class AbstractHlCmbo {
    private JComboBox comboBox;

    private JLabel label;

    private JPanel panel;

    /**
     * Defaults: a 2 pixel horizontal gap, left alignment and the subclass's default tooltip.
     */
    AbstractHlCmbo(final HFrm frame) {
        this(frame, 2, null);
    }

    AbstractHlCmbo(final HFrm frame, final int hgap) {
        this(frame, hgap, null);
    }

    AbstractHlCmbo(final HFrm frame, final String tip) {
        this(frame, 2, tip);
    }

    AbstractHlCmbo(final HFrm frame, final int hgap, final String tip) {
        this(frame, hgap, FlowLayout.LEFT, tip);
    }

    /**
     * The items are created first because the box is constructed from them; the key binding is
     * registered on the finished box.
     */
    AbstractHlCmbo(final HFrm frame, final int hgap, final int align, final String tip) {
        this.comboBox = new JComboBox(this.createItems());
        UIUtils.setSmallFont(this.comboBox);
        this.comboBox.setRenderer(this.createRenderer());
        this.comboBox.setMaximumRowCount(this.getMaxRowCount());
        frame.addKeyBindingListener("UneditableJComboBox", this.comboBox);
        final String labelTag = this.getLabelText();
        // A null label text leaves label null, so the panel holds only the combo box and the later
        // methods skip the label.
        if (labelTag != null) {
            this.label = new JLabel(labelTag);
        }
        this.panel = new JPanel(new FlowLayout(align, hgap, 0));
        if (this.label != null) {
            this.panel.add(this.label);
        }
        this.panel.add(this.comboBox);
        String content = tip;
        // getDefaultToolTip is consulted only when no explicit tip was given.
        if (content == null) {
            content = this.getDefaultToolTip();
        }
        this.setToolTip(content);
    }

    final void setToolTip(final String text) {
        this.comboBox.setToolTipText(text);
    }

    abstract String getDefaultToolTip();

    abstract String getLabelText();

    abstract int getMaxRowCount();

    abstract ListCellRenderer createRenderer();

    abstract Object[] createItems();

    final void setSelectedIndex(final int index) {
        this.comboBox.setSelectedIndex(index);
    }

    final int getSelectedIndex() {
        return this.comboBox.getSelectedIndex();
    }

    final void addItemListener(final ItemListener listener) {
        this.comboBox.addItemListener(listener);
    }

    final JPanel getPanel() {
        return this.panel;
    }

    /**
     * Applies to the label and the panel as well, so the label greys out and hides together with
     * the box.
     */
    final void setEnabled(final boolean enabled) {
        this.comboBox.setEnabled(enabled);
        if (this.label != null) {
            this.label.setEnabled(enabled);
        }
        this.panel.setEnabled(enabled);
    }

    final void setVisible(final boolean visible) {
        this.comboBox.setVisible(visible);
        if (this.label != null) {
            this.label.setVisible(visible);
        }
        this.panel.setVisible(visible);
    }

    final JComboBox getComboBox() {
        return this.comboBox;
    }
}
