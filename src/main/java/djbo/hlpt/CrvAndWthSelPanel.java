/*
 * Builds a panel that edits a shared two-entry array in place: four toggle buttons set the curve
 * in values[0] and a spinner sets the width in values[1], so callers read the choice from the
 * array. Entries are parsed through their text, so Integer or String values both work, and the
 * listeners write back the button's action command String and the spinner's value object.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class CrvAndWthSelPanel extends JPanel {

    CrvAndWthSelPanel(final int minWidth, final int maxWidth,
            final Object[] values, HFrm frm) {
        final int curveIndex = Integer.parseInt(values[0] + "");
        final int w = Integer.parseInt(values[1] + "");
        // SpinnerNumberModel throws IllegalArgumentException when the stored width lies outside
        // minWidth to maxWidth.
        final JSpinner spinner = new JSpinner(new SpinnerNumberModel(w, minWidth, maxWidth, 1));
        spinner.setToolTipText(Lang.instance.featherEdgeWidthTip);
        frm.addKeyBindingListener("EditableJComboBoxOrTextField", UIUtils.getSpinnerTextField(spinner));
        spinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                values[1] = ((JSpinner) e.getSource()).getValue();
            }
        });

        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                values[0] = e.getActionCommand();
            }
        };

        JToggleButton b0, b1, b2, b3;
        b0 = UIUtils.createToggleButton("curve_flat.gif", 5, 4, Lang.instance.edgeFeatherFlat);
        b1 = UIUtils.createToggleButton("curve_round.gif", 5, 4, Lang.instance.edgeFeatherRound);
        b2 = UIUtils.createToggleButton("curve_inv_round.gif", 5, 4, Lang.instance.edgeFeatherInverseRound);
        b3 = UIUtils.createToggleButton("curve_s.gif", 5, 4, Lang.instance.edgeFeatherSCurve);
        ButtonGroup buttonGroup = new ButtonGroup();
        JPanel p1 = new JPanel(new GridLayout(1, 4));

        JToggleButton[] buttons = { b0, b1, b2, b3 };
        for (int k = 0; k < buttons.length; k++) {
            final JToggleButton button = buttons[k];
            // Button order gives indices 0 to 3 for flat, round, inverse round and S curve, the
            // numbering Curve.create uses; an index outside 0..3 leaves every button unselected.
            button.setActionCommand(String.valueOf(k));
            button.setSelected(k == curveIndex);
            button.addActionListener(al);
            frm.bindKeyActions(button, null);
            buttonGroup.add(button);
            p1.add(button);
        }

        JPanel p0 = new JPanel(new BorderLayout());
        p0.add(new JLabel(Lang.instance.edgeFeatherCurve + ": "), BorderLayout.WEST);
        p0.add(p1, BorderLayout.CENTER);
        JPanel p2 = new JPanel(new BorderLayout());
        p2.add(new JLabel(Lang.instance.edgeFeatherWidth + ": "), BorderLayout.WEST);
        p2.add(spinner, BorderLayout.CENTER);
        setLayout(new BorderLayout());
        add(p0, BorderLayout.NORTH);
        add(p2, BorderLayout.SOUTH);

    }

}
