package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Lasso Selection Tool subtool.
 */
final class LSlTlSubTl extends SlTlSubTl
{
	LSlTlSubTl(HFrm frame, ImCanv canvas, BaseAraSlMvTl slideTool)
	{
		super(frame, canvas, slideTool);
	}

	/** The tolerance bar. */
	private ColChannelBar toleranceBar;

	/** The +/- inside selection toggle button. */
	private JToggleButton insideToggle;

	@Override
	final JPanel createPanel()
	{
		// Tolerance runs from 0 to 255 and starts from the value saved under "scissors_lasso", or
		// 0 if none is saved. The bar's minimum bound is later used as the fallback threshold.
		toleranceBar = ColChannelBFactory.createBar(128, 15, true, 0.0, 255.0, PFileManager.getInt("scissors_lasso", 0), (byte) 2, 1.0, new JLabel(UIUtils.loadIcon("small_lasso.gif")));
		toleranceBar.bindKeys(frame);
		// Every tolerance change reruns the fill on the remembered lasso shape.
		toleranceBar.setChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				reselect();
			}
		}, false);

		insideToggle = UIUtils.createToggleButton(UIUtils.loadIcon("wandlass_ins.gif"), UIUtils.loadIcon("wandlass_no_ins.gif"), 4, 4, Lang.instance.lassoAlsoInsideToOutside);
		frame.bindKeyActions(insideToggle, null);
		insideToggle.setSelected(PFileManager.getBoolean("scissors_lasso_inc_inside", false));

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(toleranceBar.getPanel());
		panel.add(UIUtils.createSpacerPanel(3, 1));
		panel.add(insideToggle);

		// Listeners.
		insideToggle.addActionListener(new ActionListener()
		{
			// The inside scan changes which pixels are deselected, so toggling it also reruns the
			// fill.
			public void actionPerformed(ActionEvent e)
			{
				reselect(); // Reselect
			}
		});

		return panel;
	}

	/**
	 * Persist the current settings so the next subtool instance starts from them.
	 */
	@Override
	final void saveSettings()
	{
		// Save slide tolerance value.
		PFileManager.setInt("scissors_lasso", toleranceBar.getRoundedValue());
		PFileManager.setBoolean("scissors_lasso_inc_inside", insideToggle.isSelected());
	}

	@Override
	final void setToleranceEnabled(boolean enable)
	{
		toleranceBar.setEnabled(enable);
	}

	@Override
	final void handleInput(PaintOpInfo info)
	{
		slideTool.applyPaintOp(info);
	}

	/**
	 * Replaces the canvas overlay with the tightened selection. If the fill returns null, the
	 * display is refreshed and the canvas selection is cleared instead.
	 */
	@Override
	final void onOverlay(GhostDashLnShapeGraphOvrl ghostDash)
	{
		// Compute select area.
		ImGraphOvrl selection = null;
		selection = floodFillSelection(canvas.getWorkingImage(), slideTool.anchorX, slideTool.anchorY, toleranceBar.getRoundedValue(), toleranceBar.getMinBound(), ghostDash, insideToggle.isSelected());

		// Check that something was selected.
		if (selection != null)
		{
			// Take the new shape.
			canvas.selection.reset(); // Drop the previous selection overlay.
			slideTool.pendingGhostShape = ghostDash; // Remember the ghost shape for reselecting.
			canvas.selection.setOverlay(selection); // Add the new overlay to canvas.
			slideTool.graphOverlays.remove(slideTool.ghostShape);

			// Update the tool state.
			slideTool.setState((byte) 2);

			// Change display.
			slideTool.refreshOverlayVisibility(false);
			canvas.repaint();
		}
		else
		{
			// Failed.
			slideTool.refreshDisplay();
			canvas.selection.reset(); // Clear the selection.
		}
	}

	@Override
	final void refreshSelection()
	{
		reselect();
	}

	/**
	 * Reruns only when a lasso has been drawn and the selection is still editable. onOverlay
	 * stores the same shape back, so repeated calls keep working.
	 */
	final void reselect()
	{
		if (slideTool.pendingGhostShape != null && slideTool.isEditable())
		{
			// Reselect.
			onOverlay(slideTool.pendingGhostShape);
		}
	}

	/**
	 * Flood fills inwards from the lasso path, deselecting pixels similar to the clicked colour. Returns null if nothing remains selected.
	 */
	private ImGraphOvrl floodFillSelection(BufferedImage imageSource, int ox, int oy, int threshhold, int fallbackThreshold, GhostDashLnShapeGraphOvrl ghostDash, boolean thoroughScan)
	{
		// The alpha buffer uses 1 for selected and 0 for deselected. Null is returned when the
		// seed is off the image, when it cannot be snapped to the path, or when the result is
		// empty.
		ImGraphOvrl selection = null;

		int pWidth = imageSource.getWidth();
		int pHeight = imageSource.getHeight();

		// getRGB throws outside the image, so the seed is checked against the image bounds first.
		if (ox >= 0 && oy >= 0 && ox < pWidth && oy < pHeight) // Must be within bounds.
		{
			// Get source colour to compare to.
			int cSource = imageSource.getRGB(ox, oy);

			int[][] neighbours = new int[4][2];

			// Work out area bounds of ghost dash shape.
			Rectangle dashRect = ghostDash.getBounds();
			// The right and bottom edges are x+width and y+height and are treated as inclusive
			// after clamping. Example: bounds x=-5, width 20 on an image 10 wide give dl 0 and dr
			// 9 (clamped from 15), so the buffer is 10 wide.
			int dl = dashRect.x;
			int dr = dashRect.x + dashRect.width;
			int dt = dashRect.y;
			int db = dashRect.y + dashRect.height;
			int maxX = pWidth - 1;
			int maxY = pHeight - 1;

			// Ensure area bounds is within canvas bounds.
			if (dl < 0)
				dl = 0;
			if (dt < 0)
				dt = 0;
			if (dr < 0)
				dr = 0;
			if (db < 0)
				db = 0;

			if (dl > maxX)
				dl = maxX;
			if (dt > maxY)
				dt = maxY;
			if (dr > maxX)
				dr = maxX;
			if (db > maxY)
				db = maxY;

			// Calculate alpha buffer area rectangle and working dimensions.
			Rectangle alphaBufferRect = new Rectangle(dl, dt, dr - dl + 1, db - dt + 1);
			int alphaBufferWidth = alphaBufferRect.width;
			int alphaBufferHeight = alphaBufferRect.height;

			// Snap initial seed co-ord to a point on shape path.
			Point snap = ghostDash.snapPointToShape(ox, oy, alphaBufferRect);

			int currentThreshhold = threshhold;

			// If the seed cannot be snapped onto the path, nothing is selected and null is
			// returned.
			if (snap != null)
			{
				// Create bounds rectangle.
				int lowX = Integer.MAX_VALUE;
				int hiX = Integer.MIN_VALUE;
				int lowY = Integer.MAX_VALUE;
				int hiY = Integer.MIN_VALUE;

				// Create queue.
				LinkedList<int[]> queue = new LinkedList<int[]>();
				// The fill starts on the path and works inwards. The start point itself is
				// deselected without a colour test.
				queue.addLast(new int[] { snap.x, snap.y }); // Add snapped start point.

				byte[] alphaBuffer = new byte[alphaBufferWidth * alphaBufferHeight];
				// The fill clears similar pixels, so whatever is still 1 afterwards is the
				// tightened lasso area.
				Arrays.fill(alphaBuffer, (byte) 1); // Start with every point selected.

				int s;
				float v;
				// Modes are 0 RGB, 1 hue, 2 brightness, 3 saturation and 4 lightness. Any other
				// value skips the fill, which leaves the whole shape selected.
				int mode = slideTool.channelHelper.getChannel();
				int px, py, off;
				int i, nx, ny;
				int nc;

				// Similarity extremes for each mode.
				int[][] range = Cols.channelRanges(cSource, currentThreshhold);
				// All ranges are computed up front, because the hue branch can fall back to
				// brightness and the thorough scan reuses them.
				int rmin = range[0][0];
				int rmax = range[0][1];
				int gmin = range[1][0];
				int gmax = range[1][1];
				int bmin = range[2][0];
				int bmax = range[2][1];

				float[] satRange = Cols.saturationRange(cSource, currentThreshhold);
				float smin = satRange[0];
				float smax = satRange[1];

				float[] briRange = Cols.brightnessRange(cSource, currentThreshhold);
				float brmin = briRange[0];
				float brmax = briRange[1];

				// Hue ranges.
				float[][] range2 = Cols.hueRanges(cSource, currentThreshhold * 0.5F);
				// Hue uses half the tolerance, and a pixel passes if its hue falls in any of the
				// three ranges.
				float hmin2_1 = range2[0][0];
				float hmax2_1 = range2[0][1];
				float hmin2_2 = range2[1][0];
				float hmax2_2 = range2[1][1];
				float hmin2_3 = range2[2][0];
				float hmax2_3 = range2[2][1];

				float[] lightRange = Cols.lightnessRange(cSource, currentThreshhold);
				float lmin = lightRange[0];
				float lmax = lightRange[1];

				if (0 == mode) // RGB.
				{
					// A pixel can be queued more than once, and the nonzero check on dequeue turns
					// later copies into no-ops. Neighbours are only taken inside the clamped
					// rectangle, so offsets stay within the buffer.
					while (!queue.isEmpty())
					{
						// Get pixel at queue head.
						int[] cor = queue.removeFirst();
						px = cor[0];
						py = cor[1];

						// Get alpha buffer offset.
						if (alphaBuffer[off = (py - dt) * alphaBufferWidth + (px - dl)] != 0)
						{
							alphaBuffer[off] = 0; // Mark as checked.

							// Add all neighbours.
							Geo.fillNeighbours(neighbours, px, py, false);

							// Neighbours that fail the test stay selected. With thoroughScan,
							// their bounding box is grown for the later pass.
							for (i = 3; i >= 0; i--)
							{
								nx = neighbours[i][0];
								ny = neighbours[i][1];

								// Bounds check.
								if (nx >= dl && ny >= dt && nx <= dr && ny <= db)
								{
									nc = imageSource.getRGB(nx, ny);
									s = (nc >> 16) & 0xFF;
									if (s >= rmin && s <= rmax)
									{
										s = (nc >> 8) & 0xFF;
										if (s >= gmin && s <= gmax)
										{
											s = nc & 0xFF;
											if (s >= bmin && s <= bmax)
											{
												// Add to queue.
												queue.addLast(new int[] { nx, ny });
											}
											else if (thoroughScan)
											{
												// Expand bounds.
												if (nx < lowX) lowX = nx;
												if (nx > hiX) hiX = nx;
												if (ny < lowY) lowY = ny;
												if (ny > hiY) hiY = ny;
											}
										}
										else if (thoroughScan)
										{
											// Expand bounds.
											if (nx < lowX) lowX = nx;
											if (nx > hiX) hiX = nx;
											if (ny < lowY) lowY = ny;
											if (ny > hiY) hiY = ny;
										}
									}
									else if (thoroughScan)
									{
										// Expand bounds.
										if (nx < lowX) lowX = nx;
										if (nx > hiX) hiX = nx;
										if (ny < lowY) lowY = ny;
										if (ny > hiY) hiY = ny;
									}
								}
							}
						}
					}
				}
				else if (3 == mode) // Saturation.
				{
					while (!queue.isEmpty())
					{
						// Get pixel at queue head.
						int[] cor = queue.removeFirst();
						px = cor[0];
						py = cor[1];

						// Get alpha buffer offset.
						if (alphaBuffer[off = (py - dt) * alphaBufferWidth + (px - dl)] != 0)
						{
							alphaBuffer[off] = 0; // Mark.

							// Add all neighbours.
							Geo.fillNeighbours(neighbours, px, py, false);

							for (i = 3; i >= 0; i--)
							{
								nx = neighbours[i][0];
								ny = neighbours[i][1];

								// Bounds check.
								if (nx >= dl && ny >= dt && nx <= dr && ny <= db)
								{
									// Compare colour.
									v = ImUtils.saturation(imageSource.getRGB(nx, ny));
									if (v >= smin && v <= smax)
									{
										// Add to queue.
										queue.addLast(new int[] { nx, ny });
									}
									else if (thoroughScan)
									{
										// Expand bounds.
										if (nx < lowX) lowX = nx;
										if (nx > hiX) hiX = nx;
										if (ny < lowY) lowY = ny;
										if (ny > hiY) hiY = ny;
									}
								}
							}
						}
					}
				}
				else if (1 == mode) // Hue.
				{
					// A grey source has no usable hue, so the mode switches to brightness. The
					// later scan then also uses brightness ranges.
					if (Cols.isGray(cSource))
					{
						// Grey source colour, switch to the brightness mode.
						mode = 2;
					}
					else
					{
						while (!queue.isEmpty())
						{
							// Get pixel at queue head.
							int[] cor = queue.removeFirst();
							px = cor[0];
							py = cor[1];

							// Get alpha buffer offset.
							if (alphaBuffer[off = (py - dt) * alphaBufferWidth + (px - dl)] != 0)
							{
								alphaBuffer[off] = 0; // Mark.

								// Add all neighbours.
								Geo.fillNeighbours(neighbours, px, py, false);

								for (i = 3; i >= 0; i--)
								{
									nx = neighbours[i][0];
									ny = neighbours[i][1];

									// Bounds check.
									if (nx >= dl && ny >= dt && nx <= dr && ny <= db)
									{
										nc = imageSource.getRGB(nx, ny);

										v = ImUtils.hue(nc);
										if ((255 == threshhold || !Cols.isGray(nc)) && // Grey pixels only pass when threshhold is max.
												((v >= hmin2_2 && v <= hmax2_2) || (v >= hmin2_3 && v <= hmax2_3) || (v >= hmin2_1 && v <= hmax2_1)))
										{
											// Add to queue.
											queue.addLast(new int[] { nx, ny });
										}
										else if (thoroughScan)
										{
											// Expand bounds for the final check later on the untouched colours.
											if (nx < lowX) lowX = nx;
											if (nx > hiX) hiX = nx;
											if (ny < lowY) lowY = ny;
											if (ny > hiY) hiY = ny;
										}
									}
								}
							}
						}
					}
				}
				else if (4 == mode) // Lightness.
				{
					while (!queue.isEmpty())
					{
						// Get pixel at queue head.
						int[] cor = queue.removeFirst();
						px = cor[0];
						py = cor[1];

						// Get alpha buffer offset.
						if (alphaBuffer[off = (py - dt) * alphaBufferWidth + (px - dl)] != 0)
						{
							alphaBuffer[off] = 0; // Mark.

							// Add all neighbours.
							Geo.fillNeighbours(neighbours, px, py, false);

							for (i = 3; i >= 0; i--)
							{
								nx = neighbours[i][0];
								ny = neighbours[i][1];

								// Bounds check.
								if (nx >= dl && ny >= dt && nx <= dr && ny <= db)
								{
									// Compare colour.
									v = ImUtils.lightness(imageSource.getRGB(nx, ny));
									if (v >= lmin && v <= lmax)
									{
										// Add to queue.
										queue.addLast(new int[] { nx, ny });
									}
									else if (thoroughScan)
									{
										// Expand bounds.
										if (nx < lowX) lowX = nx;
										if (nx > hiX) hiX = nx;
										if (ny < lowY) lowY = ny;
										if (ny > hiY) hiY = ny;
									}
								}
							}
						}
					}
				}

				// This is a separate if rather than an else-if, so the grey-hue fallback above
				// reaches it.
				if (2 == mode) // Brightness.
				{
					while (!queue.isEmpty())
					{
						// Get pixel at queue head.
						int[] cor = queue.removeFirst();
						px = cor[0];
						py = cor[1];

						// Get alpha buffer offset.
						if (alphaBuffer[off = (py - dt) * alphaBufferWidth + (px - dl)] != 0)
						{
							alphaBuffer[off] = 0; // Mark.

							// Add all neighbours.
							Geo.fillNeighbours(neighbours, px, py, false);

							for (i = 3; i >= 0; i--)
							{
								nx = neighbours[i][0];
								ny = neighbours[i][1];

								// Bounds check.
								if (nx >= dl && ny >= dt && nx <= dr && ny <= db)
								{
									// Compare colour.
									v = ImUtils.brightness(imageSource.getRGB(nx, ny));
									if (v >= brmin && v <= brmax)
									{
										// Add to queue.
										queue.addLast(new int[] { nx, ny });
									}
									else if (thoroughScan)
									{
										// Expand bounds.
										if (nx < lowX) lowX = nx;
										if (nx > hiX) hiX = nx;
										if (ny < lowY) lowY = ny;
										if (ny > hiY) hiY = ny;
									}
								}
							}
						}
					}
				}

				// Must stay within bounds of mask initially drawn.
				if (ghostDash != null)
				{
					// The buffer covers the shape's whole bounding rectangle, so any pixel still
					// selected but outside the drawn shape is cleared.
					for (int x = 0; x < alphaBufferWidth; x++)
					{
						int tx = dl + x;

						for (int y = 0; y < alphaBufferHeight; y++)
						{
							int ty = dt + y;

							if (alphaBuffer[y * alphaBufferWidth + x] != 0 && !ghostDash.containsPoint(tx, ty))
							{
								alphaBuffer[y * alphaBufferWidth + x] = 0;
							}
						}
					}
				}

				// Scan for missed pixels.
				if (thoroughScan && lowX != Integer.MAX_VALUE)
				{
					// This pass runs only when some neighbour was rejected, which is what sets
					// lowX. It deselects every still-selected pixel in the box of rejected pixels
					// that matches the source, even when it is not connected to the path. The box
					// lies within dl..dr and dt..db, so offsets stay valid.
					if (0 == mode)
					{
						for (int x = lowX; x <= hiX; x++)
						{
							int x2 = x - dl;

							for (int y = lowY; y <= hiY; y++)
							{
								nc = imageSource.getRGB(x, y);

								s = (nc >> 16) & 0xFF;
								if (s >= rmin && s <= rmax)
								{
									s = (nc >> 8) & 0xFF;
									if (s >= gmin && s <= gmax)
									{
										s = nc & 0xFF;
										if (s >= bmin && s <= bmax)
										{
											if (alphaBuffer[(y - dt) * alphaBufferWidth + x2] == 1)
											{
												// Deselect.
												alphaBuffer[(y - dt) * alphaBufferWidth + x2] = 0;
											}
										}
									}
								}
							}
						}
					}
					else if (3 == mode)
					{
						for (int x = lowX; x <= hiX; x++)
						{
							int x2 = x - dl;

							for (int y = lowY; y <= hiY; y++)
							{
								v = ImUtils.saturation(imageSource.getRGB(x, y));
								if (v >= smin && v <= smax)
								{
									if (alphaBuffer[(y - dt) * alphaBufferWidth + x2] == 1)
									{
										// Deselect.
										alphaBuffer[(y - dt) * alphaBufferWidth + x2] = 0;
									}
								}
							}
						}
					}
					else if (2 == mode)
					{
						for (int x = lowX; x <= hiX; x++)
						{
							int x2 = x - dl;

							for (int y = lowY; y <= hiY; y++)
							{
								v = ImUtils.brightness(imageSource.getRGB(x, y));
								if (v >= brmin && v <= brmax)
								{
									if (alphaBuffer[(y - dt) * alphaBufferWidth + x2] == 1)
									{
										// Deselect.
										alphaBuffer[(y - dt) * alphaBufferWidth + x2] = 0;
									}
								}
							}
						}
					}
					else if (1 == mode)
					{
						for (int x = lowX; x <= hiX; x++)
						{
							int x2 = x - dl;

							for (int y = lowY; y <= hiY; y++)
							{
								nc = imageSource.getRGB(x, y);

								v = ImUtils.hue(nc);
								if ((255 == threshhold || !Cols.isGray(nc)) &&
										((v >= hmin2_2 && v <= hmax2_2) || (v >= hmin2_3 && v <= hmax2_3) || (v >= hmin2_1 && v <= hmax2_1)))
								{
									if (alphaBuffer[(y - dt) * alphaBufferWidth + x2] == 1)
									{
										// Deselect.
										alphaBuffer[(y - dt) * alphaBufferWidth + x2] = 0;
									}
								}
							}
						}
					}
					else if (4 == mode)
					{
						for (int x = lowX; x <= hiX; x++)
						{
							int x2 = x - dl;

							for (int y = lowY; y <= hiY; y++)
							{
								v = ImUtils.lightness(imageSource.getRGB(x, y));
								if (v >= lmin && v <= lmax)
								{
									if (alphaBuffer[(y - dt) * alphaBufferWidth + x2] == 1)
									{
										// Deselect.
										alphaBuffer[(y - dt) * alphaBufferWidth + x2] = 0;
									}
								}
							}
						}
					}
				}

				// Create shape.
				selection = new ImGraphOvrl(imageSource, frame.getSelectionOpacity(), alphaBuffer, null, alphaBufferRect, canvas);

				// Empty selection: fails unless a pass with the fallback threshhold selects
				// something, and then that pass's selection is returned.
				ImGraphOvrl retry;
				// The retry passes the fallback threshold for both arguments, so it recurses at
				// most once. If the threshold already equals the fallback, there is no retry.
				if (selection.isEmpty() && (threshhold == fallbackThreshold
						|| (retry = floodFillSelection(imageSource, ox, oy, fallbackThreshold, fallbackThreshold, ghostDash, thoroughScan)) == null
						|| (selection = retry).isEmpty()))
				{
					selection = null;
				}
			}
		}

		return selection;
	}
}
