package djbo.hlpt;

import java.io.File;

final class SveFileInfo {
	File file;
	boolean modified;
	float zoom;
	boolean hasStartMark;
	boolean hasEndMark;
	boolean hasMarks;

	SveFileInfo() {
		// zoom starts at, and reset/setFile return it to, HFrm.getBestJpegQuality().
		// setFileAndClear leaves it unchanged.
		zoom = HFrm.getBestJpegQuality();
	}

	final void reset() {
		file = null;
		modified = false;
		zoom = HFrm.getBestJpegQuality();
		hasStartMark = false;
		hasEndMark = false;
		hasMarks = false;
	}

	final void setFile(File f) {
		file = f;
		modified = false;
		zoom = HFrm.getBestJpegQuality();
	}

	final void setFileAndClear(File f) {
		file = f;
		modified = false;
		hasStartMark = false;
		hasEndMark = false;
		hasMarks = false;
	}

	final void updateMarks(byte markerKind, PrecalcedPnt pnt) {
		// Kinds other than BINARY_KIND and SEMI_KIND clear both marks.
		hasStartMark = false;
		hasEndMark = false;
		if (markerKind == ImUtils.BINARY_KIND) {
			hasStartMark = true;
		}
		if (markerKind == ImUtils.SEMI_KIND) {
			hasEndMark = true;
		}
		// hasMarks is true only when a mark is present and the paint is not opaque.
		hasMarks = (hasStartMark || hasEndMark) && !pnt.isOpaque();
	}
}
