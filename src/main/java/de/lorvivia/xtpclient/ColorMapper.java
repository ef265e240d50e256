/*
 * Builds a table of colors that runs from a base color to a target color along a gamma curve. It
 * maps a fraction, or a value over a maximum, to the nearest level in that table.
 */
package de.lorvivia.xtpclient;

import java.awt.Color;

public class ColorMapper {
	private final Color[] colors;
	
	/**
	 * Averages each channel with integer division, so 255 and 0 give 127.
	 */
	public static Color mix(Color colA, Color colB) {
		int r = (colA.getRed() + colB.getRed()) / 2;
		int g = (colA.getGreen() + colB.getGreen()) / 2;
		int b = (colA.getBlue() + colB.getBlue()) / 2;
		return new Color(r, g, b);
	}
	
	/**
	 * Level 0 is the base color and level i adds (i/(levels-1))^gamma of the difference to the
	 * target, rounded. For example, black to (255,0,0) with 3 levels and gamma 1 gives 0, 128 and
	 * 255 red. levels must be at least 1.
	 */
	private static Color[] buildColorTable(Color baseColor, Color targetColor, int levels, double gamma) {
		Color[] colors = new Color[levels];
		colors[0] = baseColor;
		double rDiff = targetColor.getRed()-baseColor.getRed();
		double gDiff = targetColor.getGreen()-baseColor.getGreen();
		double bDiff = targetColor.getBlue()-baseColor.getBlue();
		for (int i=1; i < colors.length; i++) {
			double dx = (double)i / (levels-1);
			double intensity = Math.pow(dx, gamma);
			colors[i] = new Color(baseColor.getRed()+(int)((intensity*rDiff)+0.5),
								  baseColor.getGreen()+(int)((intensity*gDiff)+0.5),
								  baseColor.getBlue()+(int)((intensity*bDiff)+0.5));
		}
		return colors;
	}
	
	public ColorMapper(Color base, Color target, int levels, double gamma) {
		colors = buildColorTable(base, target, levels, gamma);
	}
	
	public Color getLevelColor(int l) {
		return colors[l];
	}
	
	/**
	 * Rounds to the nearest level and clamps out-of-range values: v=0.4 with 5 levels gives
	 * 0.4*4+0.5=2.1, which is level 2.
	 */
	public Color getValueColor(double v) {
		// v is a fraction in [0, 1] mapped onto the available levels
		int l = (int)((v*(colors.length-1))+0.5);
		l = Math.max(0, Math.min(colors.length-1, l));
		return getLevelColor(l);
	}
	
	public Color getValueColor(int value, int maxValue) {
		return getValueColor((double)value / (double)maxValue);
	}
}
