/*
 * Non-modal frame that wraps a ColChser, passes calls through to it and stores the window
 * position. The constructor builds the chooser under the key "pri_" plus prefKey and enlarges the
 * frame to at least 563×430. It restores the position saved under "col_chooser_sc" plus prefKey,
 * using 100,100 as the default, and registers itself and the caller's listener with the chooser.
 * saveState writes the position and chooser state, and dispose calls it before releasing the
 * chooser.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Floating JFrame holding a ColChser object.<br>
 * <br>
 * Unlike a modal dialog, this floating color selector does not block the
 * events in other windows when it is visible on screen.<br>
 */
final class PrScColChser extends JFrame implements ChangeListener {

	private ColChser chooser;
	/**
	 * Receivers of the events that stateChanged re-sends.
	 */
	private List listeners = new ArrayList(1);
	private int minWidth = 563;
	private int minHeight = 430;
	private final String prefKey;

	PrScColChser(final PrecalcedPnt precalcedPaint, final String title,
			final Image frameIcon, final String prefKey, final boolean fillEnabled,
			boolean onTop, final ChangeListener listener, final HFrm frame) {
		super(title);
		this.prefKey = prefKey;
		this.chooser = new ColChser(precalcedPaint, "pri_" + this.prefKey,
			fillEnabled, onTop, frame);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(this.chooser, BorderLayout.CENTER);
		this.setIconImage(frameIcon);
		Dimension frameSize;
		// Each dimension is only raised to its minimum: a preferred size of 500×450 becomes
		// 563×450.
		if ((frameSize = this.getPreferredSize()).width < this.minWidth
				|| frameSize.height < this.minHeight) {
			//set new size:
			this.setPreferredSize(new Dimension(Math.max(frameSize.width,
				this.minWidth), Math.max(frameSize.height, this.minHeight)));
		}
		// The frame is packed after the preferred size is set so the new size takes effect.
		this.pack();
		this.setLocation(PFileManager.getPoint("col_chooser_sc"
			+ this.prefKey, new java.awt.Point(100, 100)));
		// This frame is registered first and the caller's listener second, so the caller receives
		// chooser events directly.
		this.chooser.addChangeListener(this);
		this.chooser.addChangeListener(listener);
	}
	
	final void setSelectedColor(final Color colorToSelect,
			final boolean intoMainColor) {
		this.chooser.setSelectedColor(colorToSelect, intoMainColor);
	}
	
	final void resetChooser() {
		this.chooser.reset();
	}
	
	final int getMode() {
		return this.chooser.getMode();
	}
	
	final Paint getChosenColour() {
		return this.chooser.getPaint();
	}
	
	final boolean isNoColourChosen() {
		return this.chooser.getMode() == ColChser.noColourMode;
	}
	
	final Object getCurrentSelection() {
		return this.chooser.getCurrentSelection();
	}
	
	//Ligthingly crude event passing:
	public final void stateChanged(ChangeEvent e) {
		// A new event is sent with this frame as its source, so receivers see the frame and not
		// the chooser.
		ChangeEvent newEv = new ChangeEvent(this);
		for (int i = 0; i < this.listeners.size(); i++) {
			((ChangeListener) this.listeners.get(i)).stateChanged(newEv);
		}
	}
	
	final void setOption(boolean enableAlphaChannel) {
		this.chooser.setOption(enableAlphaChannel);
	}
	
	final boolean hasValidChoice() {
		// Returns false whenever this frame is not the active window, whatever the chooser holds.
		if (this.isActive()) {
			return this.chooser.hasValidChoice();
		}
		return false;
	}
	
	final void setPreviewImages(Image[] images, boolean fromClipboard) {
		this.chooser.setPreviewImages(images, fromClipboard);
	}
	
	final void saveState() {
		PFileManager.setPoint("col_chooser_sc" + this.prefKey,
			this.getLocation());
		this.chooser.saveState();
	}
	
	@Override
	public final void dispose() {
		// State is saved before the chooser is released, so the position and choices persist after
		// the window closes.
		this.saveState();
		this.chooser.release();
		super.dispose();
	}
	
}
