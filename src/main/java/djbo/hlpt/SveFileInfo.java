package djbo.hlpt;

import java.io.File;

final class SveFileInfo {
	File file;
	boolean modified;
	float jpegQuality;
	boolean hasBinaryAlpha;
	boolean hasPartialAlpha;
	boolean transparencyShows;

	SveFileInfo() {
		// jpegQuality starts at, and reset/setFile return it to, HFrm.getBestJpegQuality().
		// setFileAndClear leaves it unchanged.
		jpegQuality = HFrm.getBestJpegQuality();
	}

	final void reset() {
		file = null;
		modified = false;
		jpegQuality = HFrm.getBestJpegQuality();
		hasBinaryAlpha = false;
		hasPartialAlpha = false;
		transparencyShows = false;
	}

	final void setFile(File f) {
		file = f;
		modified = false;
		jpegQuality = HFrm.getBestJpegQuality();
	}

	final void setFileAndClear(File f) {
		file = f;
		modified = false;
		hasBinaryAlpha = false;
		hasPartialAlpha = false;
		transparencyShows = false;
	}

	final void updateTransparency(byte alphaKind, PrecalcedPnt background) {
		// Kinds other than BINARY_KIND and SEMI_KIND clear both flags.
		hasBinaryAlpha = false;
		hasPartialAlpha = false;
		if (alphaKind == ImUtils.BINARY_KIND) {
			hasBinaryAlpha = true;
		}
		if (alphaKind == ImUtils.SEMI_KIND) {
			hasPartialAlpha = true;
		}
		// transparencyShows is true only when a flag is set and the background is not opaque.
		transparencyShows = (hasBinaryAlpha || hasPartialAlpha) && !background.isOpaque();
	}
}
