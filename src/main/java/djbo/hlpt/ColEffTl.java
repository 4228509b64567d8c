/*
 * Hosts a set of image filters behind a combo box, showing the selected filter's control panel and
 * only the apply and undo buttons that filter uses. createPopupWindow builds the filters, panels,
 * combo and buttons, and reset(PaintOpInfo) saves settings and then nulls them, so most other
 * methods need the popup to be open. pixelCache is a copy of the working image's pixels that is
 * shared with the filters through getPixels and written back by undo. It is dropped whenever the
 * image, the display or the chosen filter changes.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.text.StyledDocument;

/**
 * Colour & effects tool: owns the filter list, the shared pixel cache and the apply/undo buttons,
 * all of which exist only between createPopupWindow and reset(PaintOpInfo).
 */
final class ColEffTl extends Tl {
	
	/**
	 * Created by createFilters. Combo positions and filterPanels indexes follow this array's
	 * order.
	 */
	private Filt[] filters;
	/**
	 * The filter that last got onFocus. selectFilter compares against it so onBlur and onFocus
	 * fire only on a real change of filter.
	 */
	private Filt activeFilter;
	/**
	 * Holds one entry per filter, in the same order. A filter with no controls leaves a null entry
	 * so indexes stay aligned with filters.
	 */
	private List filterPanels;
	private JComboBox filterCombo;
	/**
	 * Null means no pixels have been captured yet, and the next getPixels call fills it.
	 */
	private int[] pixelCache;
	/**
	 * True only while resetFilters is calling fireReset on the filters, readable through
	 * isUpdating.
	 */
	private boolean updating = false;
	private JButton applyButton;
	private JButton undoButton;
	
	ColEffTl(HFrm frm, ImCanv canv) {
		super(frm, canv);
	}
	
	private int selectedIndex() {
		return filterCombo.getSelectedIndex();
	}
	
	private Filt selectedFilter() {
		// The combo was built from the filters array, so its selected index is also the array
		// index.
		return filters[selectedIndex()];
	}
	
	@Override
	final String getIconName() {
		return "colour_and_effects.png";
	}
	
	@Override
	final String getToolName() {
		return Lang.instance.effectsToolName;
	}
	
	@Override
	final void writeHelp(StyledDocument document) {
		DocumentUtils.appendRuns(document, new Object[][] {
			{"    "}, {getIcon()}, {"  "}, 
			{Lang.instance.colour+" & Effects Tool:", "bold_und"}, 
			{"   Changes the main image or selected area using a range of "+Lang.instance.colour.toLowerCase()+" & effect filters."},
			{"\n\n              If an area of the image is selected (the  "}, {frame.finishSelectionButton.getSelectedIcon()}, {"  button is on), then only that area the will be changed."},
			{"\n\n              The available filters are:"}
		});
		boolean needsCreate;
		// Help can be written while the popup is closed and filters is null, so they are built
		// just for the text.
		if(needsCreate = filters == null)
			createFilters();
		for(Filt filt : filters) {
			DocumentUtils.appendRuns(document, new Object[][] {
				{"\n", "small"}
			});
			filt.writeHelp(document);
		}
		//Drop the filters again if they were only created for the description
		if(needsCreate)
			filters = null;
	}
	
	@Override
	final void saveSettings() {
		// Needs filterCombo, so it works only while the popup exists. reset calls it before
		// nulling the fields.
		PFileManager.setInt("col_eff_filter", filterCombo.getSelectedIndex());
		for(Filt filt : filters)
			filt.saveSettings();
	}
	
	/**
	 * With an empty cache, fresh=true allocates a zeroed width*height array for the caller to
	 * fill, and fresh=false copies the current pixels row by row. For a 4x3 image either way gives
	 * 12 ints. Once the cache is set, the flag is ignored and the same array comes back.
	 */
	final int[] getPixels(boolean fresh) {
		if(pixelCache == null) {
			BufferedImage image = canvas.getActiveOperable().getWorkingImage();
			if(fresh)
				pixelCache = new int[image.getWidth() * image.getHeight()];
			else
				pixelCache = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		}
		return pixelCache;
	}
	
	private void createFilters() {
		// This order sets the combo order and the meaning of the saved "col_eff_filter" index, so
		// reordering changes which filter a saved index restores.
		filters = new Filt[] {
			new RGBFilt(this), new HSBFilt(this), new HSLFilt(this), new GammaFilt(this), new TrspFilt(this), new ChMixFilt(this),
			new TTFilt(this), new ContrastFilt(this), new GainFilt(this), new ThresFilt(this),
			new BnWFilt(this), new InvFilt(this), new SolFilt(this), new GrayFilt(this), new ColFilt(this), new SepiaFilt(this),
			new SharpFilt(this), new UnsharpFilt(this), new BlurFilt(this), new BlckBlurFilt(this), new DiffFilt(this),
			new DissFilt(this), new EdgeFthFilt(this), new EdgeDctFilt(this), new OilFilt(this), new PostrFilt(this),
			new EmbFilt(this), new ChromeFilt(this), new NoiseRedFilt(this), new EdgeWrpFilt(this), new OtGlwFilt(this)
		};
	}
	
	@Override
	final HPopupWin createPopupWindow(PaintOpInfo poi) {
		// New filter instances are made each time the popup opens.
		createFilters();
		applyButton = new JButton(Lang.instance.applyLabel, UIUtils.loadIcon("green_tick.gif"));
		applyButton.setToolTipText(Lang.instance.applyTooltip);
		frame.bindKeyActions(applyButton, null);
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				selectedFilter().applyAsync();
			}
		});
		undoButton = new JButton(Lang.instance.undoLabel, UIUtils.loadIcon("undo.png"));
		undoButton.setToolTipText(Lang.instance.undoTooltip);
		// Undo starts off. Only setUndoEnabled, or finishEdit with keepAnything true, turns it on.
		undoButton.setEnabled(false);
		frame.bindKeyActions(undoButton, null);
		undoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				requestUndo();
			}
		});
		filterCombo = new JComboBox(filters);
		filterCombo.setRenderer(new _FilterComboRenderer());
		filterCombo.setMaximumRowCount(15);
		filterCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				// Item listeners also get DESELECTED events, so checking for SELECTED makes
				// selectFilter run once per change.
				if(evt.getStateChange() == ItemEvent.SELECTED)
					selectFilter();
			}
		});
		frame.addKeyBindingListener("UneditableJComboBox", filterCombo);
		JPanel labelPnl = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		labelPnl.add(new JLabel(Lang.instance.filterLabel+":  "));
		labelPnl.add(filterCombo);
		JPanel bottomPnl = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		bottomPnl.add(undoButton);
		bottomPnl.add(applyButton);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(labelPnl, BorderLayout.NORTH);
		panel.add(UIUtils.createSpacerPanel(1, 5), BorderLayout.CENTER);
		panel.add(bottomPnl, BorderLayout.SOUTH);
		JPanel filtersPnl = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		filterPanels = new ArrayList();
		for(Filt filt : filters) {
			JPanel filterPanel = filt.createControlPanel();
			filterPanels.add(filterPanel);
			// Null panels are still listed above, so index lookups match, but they are not added
			// to the layout.
			if(filterPanel != null) {
				filterPanel.setVisible(false);
				filtersPnl.add(filterPanel);
			}
		}
		// Asks for the saved index bounded to 0 through filters.length - 1, with 0 as the default.
		filterCombo.setSelectedIndex(PFileManager.getIntInRange("col_eff_filter", 0, 0, filters.length - 1));
		// If the restored index is already 0, setSelectedIndex fires no event, so this call makes
		// sure the first panel and buttons are shown.
		selectFilter();
		overlay = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
		overlay.add(panel);
		overlay.add(UIUtils.createSpacerPanel(20, 1));
		overlay.add(filtersPnl);
		// The cache is cleared so the first getPixels call reads the image as it is now.
		pixelCache = null;
		// The controls are handed over through the inherited overlay field, not through a returned
		// window.
		return null;
	}
	
	@Override
	final void reset(PaintOpInfo poi) {
		pixelCache = null;
		// resetFilters and saveSettings use filters, the combo and undoButton, so they must run
		// before these fields are nulled.
		resetFilters();
		//Cleanup
		saveSettings();
		filters = null;
		activeFilter = null;
		filterPanels = null;
		filterCombo = null;
		applyButton = null;
		undoButton = null;
		super.reset(poi);
	}
	
	@Override
	final void reset() {
	}
	
	@Override
	final void onCancel(PaintOpInfo poi) {
		pixelCache = null;
		resetFilters();
		undoButton.setEnabled(false);
	}
	
	@Override
	final boolean isEnterPressed(PaintOpInfo poi) {
		// Enter is consumed whenever the combo has focus, even if applyFilter clicks nothing
		// because the apply button is hidden or disabled.
		if(filterCombo.hasFocus()) {
			applyFilter();
			return true;
		}
		else
			return false;
	}
	
	private void applyFilter() {
		if(applyButton.isVisible() && applyButton.isEnabled())
			applyButton.doClick();
	}
	
	private void selectFilter() {
		int index = selectedIndex();
		JPanel filterPanel = (JPanel)filterPanels.get(index);
		Filt nextActive = selectedFilter();
		if(activeFilter != nextActive) {
			if(activeFilter != null)
				activeFilter.onBlur();
			nextActive.onFocus();
			activeFilter = nextActive;
		}
		filterCombo.setToolTipText(nextActive.getDescription());
		// Hides every panel except the new one, skipping null entries.
		for(Object obj : filterPanels) {
			JPanel pnl;
			if(((pnl = (JPanel)obj) != null) && (pnl != filterPanel))
				pnl.setVisible(false);
		}
		// The new filter starts from the current image, so any pixels cached for the previous
		// filter are dropped.
		pixelCache = null;
		if(filterPanel != null)
			filterPanel.setVisible(true);
		//Reset display
		resetFilters();
		//Show only the buttons the filter uses
		undoButton.setVisible(nextActive.isRealtime());
		applyButton.setVisible(nextActive.isOneShot());
	}
	
	@Override
	final void onPaintChanged(Paint paint) {
		// Only the selected filter hears about paint changes.
		selectedFilter().onPaintChanged();
	}
	
	@Override
	final void onImageChanged(boolean external) {
		// The image changed outside the tool, so the cached pixels no longer hold it and no
		// filter's result stands on it any more.
		pixelCache = null;
		resetFilters();
	}
	
	@Override
	final void onOptionsChanged() {
		// An options change reaches the selected filter as a layer change.
		selectedFilter().onLayerChanged();
	}
	
	private void resetFilters() {
		updating = true;
		// Resetting every filter also disables undo.
		undoButton.setEnabled(false);
		for(Filt filt : filters)
			filt.fireReset();
		updating = false;
	}
	
	final boolean isUpdating() {
		return updating;
	}
	
	@Override
	final void refreshDisplay() {
		super.refreshDisplay();
		pixelCache = null;
		//Reset filters to let them refresh the display
		resetFilters();
		undoButton.setEnabled(false);
	}
	
	final void finishEdit(boolean keepAnything, boolean changed) {
		// If nothing is kept, the filters are reset, which also disables undo before the pending
		// changes are applied below.
		if(!keepAnything)
			resetFilters();
		if(changed)
			canvas.repaint();
		PntOperable op = canvas.getActiveOperable();
		op.clearArea();
		op.commitSelectionIfAny();
		op.applyChanges(false, false, true);
		// Undo is enabled exactly when keepAnything is true, so an undo or a one-shot apply, both
		// of which pass false, leaves it off.
		undoButton.setEnabled(keepAnything); //Keep undo enabled if anything kept
	}
	
	final void setUndoEnabled(boolean enabled) {
		undoButton.setEnabled(enabled);
	}
	
	private void requestUndo() {
		// undo is run through frame.runBusyAction, not directly in the button listener.
		frame.runBusyAction(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				undo();
			}
		}, null);
	}
	
	private void undo() {
		PntOperable op = canvas.getActiveOperable();
		// Writes the cached pixels over the working image. If the cache is empty, getPixels(false)
		// copies the current image, so the image is unchanged.
		op.getWorkingImage().setRGB(0, 0, op.getImageWidth(), op.getImageHeight(), getPixels(false), 0, op.getImageWidth());
		// Resets the filters, repaints and applies the restored pixels, leaving undo disabled.
		finishEdit(false, true);
	}
	
	
	/**
	 * A single label is reused for every combo row. It shows the filter's icon and title, colours
	 * itself from the list's selection state and has a fixed 130x29 preferred size.
	 */
	private static class _FilterComboRenderer extends JLabel implements ListCellRenderer {
		
		_FilterComboRenderer() {
			super();
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
			setPreferredSize(new Dimension(130, 29));
		}
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
			Filt filter = (Filt)value;
			if(selected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setIcon(filter.getIconImage());
			setText(filter.getTitle());
			setFont(list.getFont());
			return this;
		}
		
	}

}
