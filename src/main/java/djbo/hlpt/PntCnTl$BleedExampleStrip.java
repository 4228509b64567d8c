package djbo.hlpt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Preview strip for the bleed tool: each column shows a colour, drawn through the canvas preview
 * where it falls inside the tolerance range of the background colour.
 */
class PntCnTl$BleedExampleStrip extends JPanel {
	
	private final BufferedImage image;
	private final int width;
	private final int height;
	
	int backgroundRgb = Color.black.getRGB();
	
	final PntCnTl owner;

	PntCnTl$BleedExampleStrip(PntCnTl owner,final int width, final int height) {
		super();
		this.owner = owner;
		this.width = width;
		this.height = height;
		this.setPreferredSize(new Dimension(this.width, this.height));
		this.image = ImUtils.createRgb(this.width, this.height);
	}
	
	/**
	 * Redraws the whole image for the selected channel mode and repaints; modes other than 0 to 4
	 * leave the image unchanged.
	 */
	final void updatePreview() {
		
		final int rgb = this.backgroundRgb;
		final int red = (rgb >> 16) & 0xFF;
		final int green = (rgb >> 8) & 0xFF;
		final int blue = rgb & 0xFF;
		
		final int mode = owner.bleedChannel.getSelectedMode();
		final float[] hsb = new float[3];
		
		//RGB:
		if (0 == mode) {
			final int[][] rgbRanges = Cols.channelRanges(rgb
				, this.owner.tolerance);
			final int redMin = rgbRanges[0][0];
			final int redMax = rgbRanges[0][1];
			final int greenMin = rgbRanges[1][0];
			final int greenMax = rgbRanges[1][1];
			final int blueMin = rgbRanges[2][0];
			final int blueMax = rgbRanges[2][1];

			// Column where the ramp reaches the background colour, in proportion to its channel
			// sum out of 765. Example: width 256, rgb (255,0,0) gives round(256/765*255) = 85.
			final int gradationPoints = Math.round(1f * this.width / 765
				* (red + green + blue));
			
			float pixelsRed = red * 1f;
			float pixelsGreen = green * 1f;
			float pixelsBlue = blue * 1f;
			// With a black background gradationPoints is 0, so the per-column steps stay at the
			// full channel values, but the first loop then runs zero times.
			if (gradationPoints > 0) {
				pixelsRed = pixelsRed / gradationPoints;
				pixelsGreen = pixelsGreen / gradationPoints;
				pixelsBlue = pixelsBlue / gradationPoints;
			}
			// Step per column from the colour towards white; the divisor assumes about 255
			// columns, so on wider strips the channels pass 255 and their bits spill into
			// neighbouring fields of the packed pixel.
			final float increaseRed = (255f - red) / (255f - gradationPoints);
			final float increaseGreen = (255f - green) / (255f - gradationPoints);
			final float increaseBlue = (255f - blue) / (255f - gradationPoints);
			
			//First stage -- from black up to the color:
			float currentPointRed = 0f, currentPointGreen = 0f
				, currentPointBlue = 0f;
			int basePxRed, basePxGreen, basePxBlue, basePx;
			for (int i = 0; i < gradationPoints; i++) {
				basePxRed = Math.round(currentPointRed);
				basePxGreen = Math.round(currentPointGreen);
				basePxBlue = Math.round(currentPointBlue);
				basePx = ((255 << 24) | (basePxRed << 16) | (basePxGreen << 8)
					| (basePxBlue));
				// A column is shown through the preview only when all three channels lie inside
				// their tolerance ranges.
				if (basePxRed >= redMin && basePxRed <= redMax
						&& basePxGreen >= greenMin && basePxGreen <= greenMax
						&& basePxBlue >= blueMin && basePxBlue <= blueMax) {
					for (int y = 0; y < this.height; y++) {
						this.image.setRGB(i, y, this.owner.canvas.previewPixel(basePx,
							i, y));
					}
				}
				else {
					for (int y = 0; y < this.height; y++) {
						this.image.setRGB(i, y, basePx);
					}
				}
				currentPointRed = currentPointRed + pixelsRed;
				currentPointGreen = currentPointGreen + pixelsGreen;
				currentPointBlue = currentPointBlue + pixelsBlue;
			}
			//Second stage -- from the color up towards white:
			currentPointRed = red * 1f;
			currentPointGreen = green * 1f;
			currentPointBlue = blue * 1f;
			// Restarts exactly at the background colour so the join column holds it unrounded.
			for (int i = gradationPoints; i < this.width; i++) {
				basePxRed = Math.round(currentPointRed);
				basePxGreen = Math.round(currentPointGreen);
				basePxBlue = Math.round(currentPointBlue);
				basePx = ((255 << 24) | (basePxRed << 16) | (basePxGreen << 8)
					| (basePxBlue));
				if (basePxRed >= redMin && basePxRed <= redMax
						&& basePxGreen >= greenMin && basePxGreen <= greenMax
						&& basePxBlue >= blueMin && basePxBlue <= blueMax) {
					for (int y = 0; y < this.height; y++) {
						this.image.setRGB(i, y, this.owner.canvas.previewPixel(basePx, i, y));
					}
				}
				else {
					for (int y = 0; y < this.height; y++) {
						this.image.setRGB(i, y, basePx);
					}
				}
				currentPointRed = currentPointRed + increaseRed;
				currentPointGreen = currentPointGreen + increaseGreen;
				currentPointBlue = currentPointBlue + increaseBlue;
			}
		}
		
		//HSV/SB:
		else if (3 == mode) {
			Color.RGBtoHSB(red, green, blue, hsb);
			final float[] bgSatLevels = Cols.saturationRange(rgb
				, this.owner.tolerance);
			final float bgSatMin = bgSatLevels[0];
			final float bgSatMax = bgSatLevels[1];
			
			float currentSaturationLevel = 0f;
			int rgbPx;
			// Each column steps by 1/255, so brightness reaches 1 only when the strip is 256
			// pixels wide.
			final float increaseStep = 1f / 255f;
			for (int i = 0; i < this.width; i++) {
				rgbPx = Color.HSBtoRGB(0f, 0f, currentSaturationLevel);
				if (currentSaturationLevel >= bgSatMin
						&& currentSaturationLevel <= bgSatMax) {
					for (int y = 0; y < this.height; y++) {
						this.image.setRGB(i, y, this.owner.canvas.previewPixel(rgbPx, i, y));
					}
				}
				else {
					for (int y = 0; y < this.height; y++) {
						this.image.setRGB(i, y, rgbPx);
					}
				}
				currentSaturationLevel = currentSaturationLevel + increaseStep;
			}
			
			//set up point of current color level:
			final int pnt = Math.round((this.width - 1) * hsb[2]);
			int rgbPoint = Color.HSBtoRGB(0f, 0f, hsb[2]);
			for (int y = 0; y < this.height; y++) {
				this.image.setRGB(pnt, y, this.owner.canvas.previewPixel(rgbPoint, pnt, y));
			}
		}
		
		//HSL/SBL:
		else if (4 == mode) {
			// hsb is reused here as the HSL output; index 2 is taken as lightness.
			ImUtils.rgbToHsl(rgb, hsb);
			final float[] bgSatLevels = Cols.brightnessRange(rgb
				, this.owner.tolerance);
			final float bgSatMin = bgSatLevels[0];
			final float bgSatMax = bgSatLevels[1];
			
			float currentSaturationLevel = 0f;
			int rgbPx;
			final float increaseStep = 1f / 255f;
			for (int i = 0; i < this.width; i++) {
				rgbPx = ImUtils.hslToRgb(new float[] { 0f, 0f
					, currentSaturationLevel }, 255);
				if (currentSaturationLevel >= bgSatMin
						&& currentSaturationLevel <= bgSatMax) {
					for (int y = 0; y < this.height; y++) {
						this.image.setRGB(i, y, this.owner.canvas.previewPixel(rgbPx, i, y));
					}
				}
				else {
					for (int y = 0; y < this.height; y++) {
						this.image.setRGB(i, y, rgbPx);
					}
				}
				currentSaturationLevel = currentSaturationLevel + increaseStep;
			}
			
			//set up point of current color level:
			final int pnt = Math.round((this.width - 1) * hsb[2]);
			int rgbPoint = ImUtils.hslToRgb(new float[] { 0f, 0f
				, hsb[2] }, 255);
			for (int y = 0; y < this.height; y++) {
				this.image.setRGB(pnt, y, this.owner.canvas.previewPixel(rgbPoint, pnt, y));
			}
		}
		
		//HSV/SV:
		else if (2 == mode) {
			Color.RGBtoHSB(red, green, blue, hsb);
			final float[] bgSatLevels = Cols.hueRange(rgb, this.owner.tolerance);
			final float bgSatMin = bgSatLevels[0];
			final float bgSatMax = bgSatLevels[1];
			
			float currentSaturationLevel = 0f;
			float currentHue;
			int rgbPx;
			final float increaseStep = 1f / 255f;
			// Rows sweep hue from 0 upwards, so in this mode the strip is a two-dimensional hue by
			// saturation field at full brightness.
			final float hueIncreaseStep = 1f / this.height;
			for (int i = 0; i < this.width; i++) {
				currentHue = 0f;
				for (int y = 0; y < this.height; y++) {
					rgbPx = Color.HSBtoRGB(currentHue, currentSaturationLevel, 1f);
					if (currentSaturationLevel >= bgSatMin
							&& currentSaturationLevel <= bgSatMax) {
						// Goes through canvas.canvas, unlike the other modes which call
						// owner.canvas directly.
						rgbPx = this.owner.canvas.canvas.previewPixel(rgbPx, i, y);
					}
					this.image.setRGB(i, y, rgbPx);
					currentHue = currentHue + hueIncreaseStep;
				}
				currentSaturationLevel = currentSaturationLevel + increaseStep;
			}
			
			//set up point of current color level:
			final int pnt = Math.round((this.width - 1) * hsb[1]);
			int rgbPoint;
			currentHue = 0f;
			for (int y = 0; y < this.height; y++) {
				rgbPoint = Color.HSBtoRGB(currentHue, hsb[1], 1f);
				this.image.setRGB(pnt, y, this.owner.canvas.previewPixel(rgbPoint, pnt, y));
				currentHue = currentHue + hueIncreaseStep;
			}
		}
		
		//HSV/H:
		else if (1 == mode) {
			float[] hsbValues = new float[3];
			Color.RGBtoHSB(red, green, blue, hsbValues);
			
			//Set up a list of hue tolerance ranges:
			final float hueRangeFactor = 0.5f;
			final float[][] hueTolerances = Cols.hueRanges(rgb
				, this.owner.tolerance * hueRangeFactor);
			final float topMin = hueTolerances[0][0];
			final float topMax = hueTolerances[0][1];
			final float middleMin = hueTolerances[1][0];
			final float middleMax = hueTolerances[1][1];
			final float bottomMin = hueTolerances[2][0];
			final float bottomMax = hueTolerances[2][1];
			
			float currentHue = 0f;
			int rgbPx;
			final float increaseStep = 1f / 255f;
			for (int i = 0; i < this.width; i++) {
				rgbPx = Color.HSBtoRGB(currentHue, 1f, 1f);
				if ((currentHue >= middleMin && currentHue <= middleMax)
						|| (currentHue >= bottomMin && currentHue <= bottomMax)
						|| (currentHue >= topMin && currentHue <= topMax)) {
					for (int y = 0; y < this.height; y++) {
						this.image.setRGB(i, y, this.owner.canvas.previewPixel(rgbPx, i, y));
					}
				}
				else {
					for (int y = 0; y < this.height; y++) {
						this.image.setRGB(i, y, rgbPx);
					}
				}
				currentHue = currentHue + increaseStep;
			}
			
			//set up point of current color level:
			final int pnt = Math.round((this.width - 1) * hsbValues[0]);
			final int rgbPoint = Color.HSBtoRGB(hsbValues[0], 1f, 1f);
			for (int y = 0; y < this.height; y++) {
				this.image.setRGB(pnt, y, this.owner.canvas.previewPixel(rgbPoint, pnt, y));
			}
		}
		
		// Only repaints; the image is filled entirely above.
		this.repaint();
	}
	
	@Override
	protected void paintComponent(Graphics graphics) {
		graphics.drawImage(this.image, 0, 0, this);
	}

}
