/*
 * Groups literal attribute ids into six shared int arrays; being public static arrays, a write to
 * any element is seen by every user.
 */
package app.dialogs;

public final class StyleableAttrs {

	// Styleable attribute id arrays
	public static final int[]
	singleAttr = { 2130903173 },
	androidAttrs = { 16843088, 16843296 },
	pairAttrs = { 2130903042, 2130903045 },
	secondPairAttrs = { 2130903043, 2130903044 },
	threeAttrs = { 2130903229, 2130903231, 2130903327 },
	sixAttrs = {
		2130903169, 2130903170, 2130903171,
		2130903172, 2130903174, 2130903175
	};

}
