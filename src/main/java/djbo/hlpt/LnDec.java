package djbo.hlpt;

/** Line decorations: the dash patterns offered for lines and outlines (null is a solid line). */
final class LnDec {

	/**
	 * Never instantiated. The line tool saves indices into dashPatterns, so reordering entries
	 * changes saved choices.
	 */
	private LnDec() {
	}

	/** Dash and gap lengths for a line 1 pixel wide; LnDashPatCmbo scales them by the line width. */
	static final float[][] dashPatterns = {
		null,
		{ 1f, 1f },
		{ 2f, 2f },
		{ 3f, 3f },
		{ 4f, 4f },
		{ 6f, 3f },
		{ 8f, 4f },
		{ 12f, 4f },
		{ 16f, 6f },
		{ 1f, 3f },
		{ 1f, 6f },
		{ 6f, 2f, 1f, 2f },
		{ 10f, 3f, 2f, 3f },
		{ 12f, 3f, 3f, 3f, 3f, 3f },
		{ 8f, 2f, 2f, 2f, 2f, 2f },
		{ 20f, 5f },
		{ 20f, 4f, 4f, 4f },
		{ 5f, 5f },
	};
}
