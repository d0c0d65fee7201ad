/*
 * Holds one fixed, shared array of three style resource ids.
 */
package app.report;

public final class ThemeStyles {
	public static final int[] styleIds = new int[] {
			2130903040,
			2130903041,
			2130903046
	};
}
