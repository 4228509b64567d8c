package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chooser of the colour channel by which pixels are compared (the paint can's bleed, the lasso
 * and wand selections): 0 RGB, 1 hue, 2 brightness, 3 saturation, 4 lightness. The choice is kept
 * in the settings under the key given.
 */
final class PxlGrbCChanHelper
{
	/**
	 * Label and chooser, for the tool's options panel.
	 */
	final JPanel panel;
	/**
	 * Source of the item events given to addItemListener.
	 */
	final JComboBox channelSelector;
	private final String settingsKey;

	PxlGrbCChanHelper(HFrm frame, String label, String tooltip, String settingsKey)
	{
		this.settingsKey = settingsKey;
		// The order is the channel number the callers test.
		channelSelector = new JComboBox(new String[] {
			Lang.instance.rgbLabel, Lang.instance.hue, Lang.instance.brightness,
			Lang.instance.saturation, Lang.instance.luminance
		});
		// The stored channel, kept within the five items' indexes 0..4 with 0 (RGB) as the
		// default.
		channelSelector.setSelectedIndex(PFileManager.getIntInRange(settingsKey, 0, 0, 4));
		channelSelector.setToolTipText(tooltip);
		frame.addKeyBindingListener("UneditableJComboBox", channelSelector);
		JLabel jLabel = new JLabel(label + " ");
		jLabel.setToolTipText(tooltip);
		panel = new JPanel(new BorderLayout(2, 0));
		panel.add(jLabel, BorderLayout.WEST);
		panel.add(channelSelector, BorderLayout.CENTER);
	}

	final int getChannel()
	{
		return channelSelector.getSelectedIndex();
	}

	final void addItemListener(ItemListener l)
	{
		channelSelector.addItemListener(l);
	}

	final void saveChannelSetting()
	{
		// Saved only when this is called, not on each change of the chooser.
		PFileManager.setInt(settingsKey, getChannel());
	}

	final void setEnabled(boolean enabled)
	{
		// Only the chooser is enabled or disabled; the label stays as it is.
		channelSelector.setEnabled(enabled);
	}

	final void setShown(boolean shown)
	{
		panel.setVisible(shown);
	}
}
