/*
 * Sprays the primary paint into the active operable from a background thread while the mouse is
 * held. onPress stores the point and starts one daemon worker running run, which sprays at that
 * point, or over the whole image when Global spray is ticked, every 130 ms until onRelease or
 * reset drops it. Each pass paints random pixels at random density and records the coverage
 * reached per pixel in a shared byte mask. onRelease joins the worker before applying the changes,
 * and flushMask hands the mask to applyMask.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

final class SpCnTl extends SizeableBmTl implements Runnable {

	/**
	 * Null when idle. run checks after each pass and each sleep whether it is still this thread,
	 * so setting the field to null ends the loop; volatile makes that write visible to the worker.
	 */
	private volatile Thread worker;
	private HitRteCmbo hitRateCombo;
	private ColChannelValueRangeBar densityBar;
	private JCheckBox globalCheck;
	/**
	 * Coverage reached so far, one byte per image pixel at index y * imageWidth + x; run creates
	 * it on the worker, and clearBuffers and reset set it to null.
	 */
	private byte[] mask;
	/**
	 * Bounds of the affected area, captured in onRelease and handed with the mask to applyMask in
	 * flushMask.
	 */
	private Rectangle dirtyRect;
	/**
	 * Set by reset so run and both spray methods stop early; cleared by flushMask and
	 * createPopupWindow.
	 */
	private boolean stopRequested;

	SpCnTl(HFrm hFrm, ImCanv imCanv) {
		super(hFrm, imCanv);
	}

	@Override
	final String getIconName() {
		return "spray_can.png";
	}

	@Override
	final String getToolName() {
		return Lang.instance.toolSprayCan;
	}

	@Override
	final void writeHelp(StyledDocument doc) {
		DocumentUtils.appendRuns(doc,
				new Object[][] { { "    " }, { getIcon() }, { "  " },
						{ "Spray Can Tool:", "bold_und" },
						{
								"   Sprays paint wherever you click in a resizable square, circle or diamond shape." },
						{ "\n\n              If the [ " },
						{ UIUtils.loadIcon("locked_padlock.gif") },
						{
								" ] button is on, then the relative width and height of the spray is kept the same." },
						{ "\n              If " }, { "Global spray", "regular_und" },
						{ " is ticked then everywhere is sprayed." },
						{ "\n\n              Use a low spray " }, { "Hit Rate", "regular_und" },
						{ "  to leave gaps in the spray and a high hit rate to fill everywhere." },
						{ "\n              Use a low spray " },
						{ "Density", "regular_und" },
						{ "  to spray lightly and a high density to spray heavily." },
						{
								"\n\n              Hold down the [ Ctrl ] key to paint straight lines up, down, left, right only." },
						{ "\n\n              If an area of the image is selected (the  " },
						{ frame.finishSelectionButton.getSelectedIcon() }, { "  button is on), then only that area can be sprayed." } });
	}

	@Override
	final void saveSettings() {
		// These keys are read back in createExtraControls and createPopupWindow; the hit rate is
		// saved as the combo's index.
		PFileManager.setInt("spray_can_tool_width", brushWidth);
		PFileManager.setInt("spray_can_tool_height", brushHeight);
		PFileManager.setInt("spray_can_shape", getBrushShape());
		PFileManager.setBoolean("spray_can_lock_aspect", isAspectLocked());
		PFileManager.setInt("spray_can_hit_rate", hitRateCombo.getSelectedIndex());
		PFileManager.setInt("spray_can_density_min", densityBar.getLowValue());
		PFileManager.setInt("spray_can_density_max", densityBar.getHighValue());
		PFileManager.setBoolean("spray_can_global", globalCheck.isSelected());
		PFileManager.setBoolean("spray_can_feather", isFeathered());
		PFileManager.setInt("spray_can_feath_width", getFeatherWidth());
		PFileManager.setInt("spray_can_max_width_height", maxBrushSize);
	}

	@Override
	protected final void createExtraControls() {
		hitRateCombo = new HitRteCmbo(frame);
		hitRateCombo.setSelectedIndex(PFileManager.getIntInRange("spray_can_hit_rate", 20, 0, 99));
		globalCheck = new JCheckBox(" " + Lang.instance.globalSpray);
		frame.bindKeyActions(globalCheck, null);
		globalCheck.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				setOptionsEnabled(globalCheck.isSelected());
			}
		});
		globalCheck.setSelected(PFileManager.getBoolean("spray_can_global", false));
		// Density range 1 to 255, with stored ends defaulting to 1 and 50; the spray methods
		// divide by 255, so with the defaults each hit gets a density between about 0.004 and
		// 0.196.
		densityBar = ColChannelBFactory.createRangeBar(254, 18, true, Color.green, Color.cyan, 1.0, 255.0, PFileManager.getIntInRange("spray_can_density_min", 1, 1, 255),
				PFileManager.getIntInRange(
						"spray_can_density_max", 50, 1, 255),
				null, frame, new StripImagePainter() {
					@Override
					final void paintStrip(BufferedImage image, Object states) {
						int width = image.getWidth();
						int height = image.getHeight();
						Graphics2D g2 = image.createGraphics();
						g2.setColor(Color.white);
						g2.fillRect(0, 0, width, height);
						g2.setColor(Color.gray);
						g2.fillRect(0, 5, width, height - 10);
						g2.setColor(Color.gray);
						g2.drawRect(0, 0, width - 1, height - 1);
						g2.dispose();
						// Column 1 gets alpha 0, and alpha rises evenly by 255 / (width - 2) per
						// column toward the right border.
						double maxIndex = width - 2;
						// alpha rises from left to right over a brown tint
						for (int x = 1; x < width - 1; x++) {
							for (int y = 1; y < height - 1; y++) {
								int argb = image.getRGB(x, y);
								double d = (x - 1) / maxIndex;
								int alpha = (int) (d * 255.0);
								image.setRGB(x, y,
										Cols.alphaBlend(argb, alpha << 24
												| (0x99 << 16) | (0x33 << 8)));
							}
						}
					}
				});
		extraOptionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		extraOptionsPanel.add(new JLabel(Lang.instance.sprayDensity + ": "));
		extraOptionsPanel.add(densityBar.getPanel());
		JPanel spacer = new JPanel(new BorderLayout());
		spacer.add(globalCheck, BorderLayout.NORTH);
		spacer.add(hitRateCombo.getPanel(), BorderLayout.CENTER);
		// Called directly as well, since selecting false on an unticked box fires no item event.
		setOptionsEnabled(globalCheck.isSelected());
		optionsPanel = spacer;
	}

	@Override
	final void onPress(PaintOpInfo input, boolean refresh) {
		prepareBrush();
		Point point = input.getPoint();
		x = point.x;
		y = point.y;
		if (worker == null) {
			synchronized (this) {
				// Checked again under the lock so a second press cannot start a second worker; the
				// daemon flag keeps it from holding the JVM open.
				if (worker == null) {
					worker = new Thread(this);
					worker.setDaemon(true);
					worker.start();
				}
			}
		}
	}

	@Override
	final void onRelease(PaintOpInfo input) {
		if (worker != null) {
			// Dropping the worker ends its loop after the spray it is on, so even a short click
			// sprays once. Joining ensures no spray runs while the changes are applied below.
			Thread sprayer = worker;
			synchronized (this) {
				worker = null;
			}
			try {
				sprayer.join();
			} catch (InterruptedException ex) {}
			dirtyRect = input.getOperable().getAffArea().getBounds();
			input.getOperable().applyChanges(false, false, true);
			flushMask();
		}
	}

	@Override
	final void flushMask() {
		// Hands this stroke's mask and affected bounds to applyMask; clearing stopRequested
		// afterwards lets the next stroke spray.
		applyMask(mask, dirtyRect);
		dirtyRect = null;
		super.flushMask();
		stopRequested = false;
	}

	@Override
	final HPopupWin createPopupWindow(PaintOpInfo input) {
		// Restores the brush options, with defaults of 100 by 100, shape 0, locked aspect and a
		// 20-pixel feather; this method creates no popup window and returns null.
		setBrushOptions(PFileManager.getInt("spray_can_tool_width", 100),
				PFileManager.getInt("spray_can_tool_height", 100),
				PFileManager.getInt("spray_can_shape", 0),
				PFileManager.getBoolean("spray_can_lock_aspect", true),
				PFileManager.getBoolean("spray_can_feather", true),
				PFileManager.getInt("spray_can_feath_width", 20));
		maxBrushSize = PFileManager.getInt("spray_can_max_width_height", 1000);
		stopRequested = false;
		return null;
	}

	@Override
	final void reset(PaintOpInfo input) {
		// Set first so a running worker stops at its next check. It is dropped and joined, as in
		// onRelease, so it has ended before the controls it reads are cleared below; sprayAt
		// treats missing bars as a zero hit rate and zero density.
		stopRequested = true;
		Thread sprayer = worker;
		worker = null;
		if (sprayer != null)
			try {
				sprayer.join();
			} catch (InterruptedException ex) {}
		super.reset(input);
		mask = null;
		dirtyRect = null;
		hitRateCombo = null;
		worker = null;
		globalCheck = null;
		densityBar = null;
	}

	@Override
	final void clearBuffers() {
		mask = null;
		dirtyRect = null;
	}

	final void setOptionsEnabled(boolean enabled) {
		// true, which the global check passes when ticked, hides the size, shape and feather
		// panels, as sprayAll uses no brush.
		sizePanel.setVisible(!enabled);
		shapePanel.setVisible(!enabled);
		featherPanel.setVisible(!enabled);
	}

	public final void run() {
		// Rebuilds the brush shape on the worker before its first pass when shapeDirty is set.
		if (shapeDirty) {
			updateShape();
		}
		try {
			for (;;) {
				if (stopRequested) {
					return;
				}
				// Allocated on first use at the active image's size, e.g. 800 by 600 gives 480000
				// bytes, and reused by later passes until cleared.
				if (mask == null) {
					PntOperable operable = canvas.getActiveOperable();
					mask = new byte[operable.getImageWidth() * operable.getImageHeight()];
				}
				if (globalCheck.isSelected()) {
					sprayAll();
				} else {
					sprayAt(x, y);
				}
				canvas.repaint();
				// Tested both before and after the 130 ms sleep, so a release during the sleep
				// ends the loop without one more pass.
				if (Thread.currentThread() != worker) {
					break;
				}
				Thread.sleep(130L);
				if (Thread.currentThread() != worker) {
					break;
				}
			}
		} catch (InterruptedException ex) {}
	}

	private void sprayAt(int x, int y) {
		float density;
		float alphaF;
		Point point = new Point(x, y);
		// With Ctrl held, the line constraint may move the point onto a straight line, and update
		// records it for the next pass.
		byte kind = lineConstraint.constrain(canvas.ctrlDown, point);
		x = point.x;
		y = point.y;
		lineConstraint.update(kind, x, y);
		PntOperable provider = canvas.getActiveOperable();
		PrecalcedPnt pnt = canvas.primaryPaint;
		int imgW = provider.getImageWidth();
		int imgH = provider.getImageHeight();
		double halfW = halfWidth;
		double halfH = halfHeight;
		PntOpAffArea area = provider.getAffArea();
		boolean evenW = brushWidth % 2 == 0;
		boolean evenH = brushHeight % 2 == 0;
		int featherWidth = getFeatherWidth();
		boolean doFeather = isFeathered() && featherWidth > 0;
		// Feather weight is (distance from edge + 1) / (featherWidth + 1), capped at 1; with a
		// width of 20 an edge pixel gets 1/21 of its density and pixels 20 or more in get all of
		// it.
		double waveWidth = featherWidth + 1;
		var brush = getBrushMask((int) Math.ceil(x - halfW), (int) Math.ceil(y - halfH));
		byte[] maskData = mask;
		int vMax = (int) Math.ceil(halfH);
		int width = brushWidth - 1;
		int height = brushHeight - 1;
		// After reset has nulled the controls, these fall back to a zero hit rate and zero
		// density.
		double hitRate = hitRateCombo != null ? hitRateCombo.getHitRate() : 0.0;
		double densityMin = densityBar != null ? densityBar.getLowValue() / 255.0 : 0.0;
		double densityMax = densityBar != null ? densityBar.getHighValue() / 255.0 : 0.0;
		double densityRange = densityMax - densityMin;
		if (stopRequested || maskData == null) {
			provider.commitSelectionIfAny();
			return;
		}
		for (int sx = 0; sx <= width; sx++) {
			for (int sy = 0; sy <= height; sy++) {
				if (!(Math.random() <= hitRate)) {
					continue;
				}
				double ax = x - halfW + sx;
				double ay = y - halfH + sy;
				int dx = evenW ? (int) Math.floor(ax) : (int) Math.round(ax);
				int dy = evenH ? (int) Math.floor(ay) : (int) Math.round(ay);
				if (dx < 0 || dx >= imgW ||
						dy < 0 || dy >= imgH) {
					continue;
				}
				boolean insideBrush = brush.contains(dx, dy);
				if (!insideBrush) {
					// past the middle of the brush, the rest of this column is outside too
					if (sy > vMax) {
						break;
					}
					// Positions inside the image but outside the brush are still added to the
					// affected area, though nothing is painted there.
					area.add(dx, dy);
					continue;
				}
				int idx = dy * imgW + dx;
				int oldGray = maskData[idx] & 0xFF;
				density = (float) (densityMin + densityRange * Math.random());
				float weight = density;
				if (doFeather) {
					double distance = brush.distanceFromEdge((float) dx, (float) dy);
					float featherFactor = (float) ((distance + 1) / waveWidth);
					if (featherFactor > 1.0F) {
						featherFactor = 1.0F;
					}
					weight = density * featherFactor;
				}
				// The hit's weight is screen-blended onto the coverage so far; the pixel is
				// repainted at the combined alpha only when the rounded value rises, so further
				// hits never lower it.
				alphaF = Cols.screenBlend(oldGray / 255.0F, weight);
				int newGray = Math.round(alphaF * 255.0F);
				if (newGray > oldGray) {
					maskData[idx] = (byte) newGray;
					provider.drawPointBlended(dx, dy, pnt, alphaF);
				}
				area.add(dx, dy);
			}
		}
		provider.commitSelectionIfAny();
	}

	private void sprayAll() {
		PntOperable provider = canvas.getActiveOperable();
		PrecalcedPnt pnt = canvas.primaryPaint;
		int imgW = provider.getImageWidth();
		int imgH = provider.getImageHeight() - 1;
		boolean first = true;
		byte[] maskData = mask;
		double hitRate = hitRateCombo != null ? hitRateCombo.getHitRate() : 0.0;
		double densityMin = densityBar != null ? densityBar.getLowValue() / 255.0 : 0.0;
		double densityMax = densityBar != null ? densityBar.getHighValue() / 255.0 : 0.0;
		double densityRange = densityMax - densityMin;
		if (stopRequested || maskData == null) {
			return;
		}
		// Walks every pixel from the bottom-right corner, with no brush, feathering or line
		// constraint.
		for (int x = imgW - 1; x >= 0; x--) {
			for (int y = imgH; y >= 0; y--) {
				if (!(Math.random() <= hitRate)) {
					continue;
				}
				int idx = y * imgW + x;
				int oldGray = maskData[idx] & 0xFF;
				float density = (float) (densityMin + densityRange * Math.random());
				float alphaF = Cols.screenBlend(oldGray / 255.0F, density);
				int newGray = Math.round(alphaF * 255.0F);
				if (newGray > oldGray) {
					maskData[idx] = (byte) newGray;
					provider.drawPointBlended(x, y, pnt, alphaF);
				}
				// Runs once per pass, after the first position that passes the hit test, whether
				// or not it was painted.
				if (first) {
					provider.clearArea();
					provider.commitSelectionIfAny();
					first = false;
				}
			}
		}
	}

	@Override
	final void onDrag(PaintOpInfo input, boolean mouseDown) {
		// With Global spray ticked the whole image is sprayed regardless of the pointer, so drags
		// are ignored.
		if (!globalCheck.isSelected()) {
			super.onDrag(input, mouseDown);
		}
	}
}
