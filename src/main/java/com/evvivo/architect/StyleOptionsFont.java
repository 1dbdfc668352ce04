package com.evvivo.architect;

/**
 * How a text label is drawn: font colour, style (0 normal, 1 bold, 2 italic) and background
 * colour; colours are ARGB ints.
 */
public class StyleOptionsFont {

	/**
	 * ARGB, for example 0xFFFF0000 for opaque red.
	 */
	private final int fontColor;
	/**
	 * Other values are stored unchecked.
	 */
	private final int fontStyle;
	private final int backgroundColor;

	public StyleOptionsFont(final int fontColor, final int fontStyle, final int backgroundColor) {
		this.fontColor = fontColor;
		this.fontStyle = fontStyle;
		this.backgroundColor = backgroundColor;
	}

	public int getFontColor() {
		return fontColor;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}
}
