/*
 * Extends the standard colour chooser with a transparency tab, whose content callers supply
 * through addCustomTab. It restores and saves the chosen colour and selected tab under preference
 * keys ending in prefKeySuffix. Alpha does not come from the chooser itself: getChosenColor and
 * applyColor merge alphaSource's alpha with the chooser's RGB. Selection changes in the chooser's
 * model are relayed to each listener added with addListener, and saveSettings writes the same keys
 * the constructor reads.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final  class NPntColChser extends JColorChooser implements ChangeListener
{
	private JTabbedPane tabbedPane;
	private ColChser alphaSource;
	private JPanel customTab;
	private final String prefKeySuffix;
	/**
	 * Raw list whose elements are cast to ChangeListener in stateChanged, so only ChangeListeners
	 * may be added.
	 */
	private List listeners = new ArrayList (1);
	
	NPntColChser(Color startCol, ColChser alphaSource, String prefKeySuffix)
	{
		// A null start colour falls back to the colour saved for this suffix, or to black when
		// none is stored.
		if  (startCol == null)
		{
			startCol = PFileManager.getColour("col_chooser_norm_col_" + prefKeySuffix,
					Color.BLACK);
		}
		
		this.alphaSource = alphaSource;
		this.prefKeySuffix = prefKeySuffix;
		
		// A tab pane already at child 0 is reused. Otherwise that child is wrapped as the first
		// tab of a new pane placed back at index 0, so the transparency tab can sit beside it.
		if  (getComponent(0) instanceof JTabbedPane)
		{
			tabbedPane = (JTabbedPane)getComponent(0);
		}
		else
		{
			Component c = getComponent(0);
			remove(0);
			tabbedPane = new JTabbedPane(JTabbedPane.TOP);
			tabbedPane. addTab(Lang.instance.rgbHsbTabLabel, c);
			tabbedPane.setMnemonicAt(0, KeyEvent.VK_R);
			add(tabbedPane, 0);
		}
		
		int tabI = tabbedPane.getTabCount();
		customTab = new JPanel(new BorderLayout());
		tabbedPane.addTab(Lang.instance.transparency, customTab);
		tabbedPane.setMnemonicAt(tabI, KeyEvent.VK_T);
		
		// The saved tab index defaults to 0 and is bounded by 0 and the last tab index, which now
		// includes the transparency tab.
		int tabInd =  PFileManager.getIntInRange("col_chooser_norm_tab_" + prefKeySuffix,
				0, 0, tabbedPane.getTabCount()-1);
		
		tabbedPane.setSelectedIndex(tabInd);
		getSelectionModel().addChangeListener(this);
		setColor(startCol);
	}
	
	final Color getChosenColor()
	{
		// On old Java the chooser's colour is returned unchanged, without alphaSource's alpha.
		if  (HFrm.isOldJava())
			return  getColor();
		
		// Apply the alpha chosen on the custom tab to the selected colour
		Color col = getColor();
		int r = col.getRed(), g = col.getGreen(), b = col.getBlue();
		int alpha = alphaSource. getAlpha();
		
		return  new Color(r, g, b, alpha);
	}
	
	final void addCustomTab(JPanel eCtrl)
	{
		customTab. add(eCtrl, BorderLayout.CENTER);
	}
	
	final void removeCustomTab(JPanel eCtrl)
	{
		customTab.remove(eCtrl);
	}
	
	final void addListener(ChangeListener cl)
	{
		listeners.  add(cl);
	}
	
	public final void stateChanged(ChangeEvent ce)
	{
		for  (int i = 0;  i < listeners.size();  i ++)
			((ChangeListener)listeners.get(i)).stateChanged(ce);
	}
	
	final void applyColor(Color col)
	{
		// Keeps col's RGB but takes the alpha from alphaSource, so (255,0,0,255) with an alpha of
		// 128 becomes (255,0,0,128).
		col = new Color(col.getRed(), col.getGreen(), col.getBlue(), alphaSource.getAlpha());
		setColor(col);
	}
	
	final void saveSettings()
	{
		// Reads child 0 instead of the field; the constructor puts the tab pane at index 0 in both
		// branches.
		JTabbedPane tabbedPane = (JTabbedPane)getComponent(0);
		PFileManager.setInt("col_chooser_norm_tab_" + prefKeySuffix,
				tabbedPane. getSelectedIndex());
		
		PFileManager.setColour("col_chooser_norm_col_" + prefKeySuffix,
				getChosenColor());
	}
}
