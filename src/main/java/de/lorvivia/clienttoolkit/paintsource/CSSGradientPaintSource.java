package de.lorvivia.clienttoolkit.paintsource;

import java.awt.Color;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.xhtmlrenderer.css.constants.CSSName;
import org.xhtmlrenderer.css.parser.CSSParser;
import org.xhtmlrenderer.css.parser.FSRGBColor;
import org.xhtmlrenderer.css.parser.PropertyValue;

/**
 * Base class for CSS gradients.
 * This class implements the common functionality: DPI detection and all functionality
 * related to a fractions-and-colors pair.
 */
public abstract class CSSGradientPaintSource extends PaintSource {

	// -------------------------------------------------------------------------
	// Static constants and methods
	// ------------------------------------------------------------------------

	private static final Logger LOGGER = Logger.getLogger(CSSGradientPaintSource.class.getName());

	private static final double DPI;

	private static final double DOTS_PER_PX;

	private static final double DOTS_PER_PT;

	private static final double DOTS_PER_PC;

	private static final double DOTS_PER_MM;

	private static final double DOTS_PER_CM;

	static {
		// Lengths are turned into device pixels at this resolution, taking 96 as one CSS px. At
		// 144 DPI, for example, 10px becomes 15 dots.
		DPI = Toolkit.getDefaultToolkit().getScreenResolution();
		DOTS_PER_PX = DPI / 96;
		DOTS_PER_PT = DPI / 72;
		DOTS_PER_PC = DPI / 6;
		DOTS_PER_MM = DPI / 25.4;
		DOTS_PER_CM = DPI / 2.54;
	}

	/**
	 * Smallest gap kept between neighboring stops, so that fractions stay strictly increasing.
	 */
	private static final double FRACTION_DELTA = 0.0001;

	/**
	 * Marks a stop given without a position. Being infinite, it never counts as smaller than a
	 * real fraction.
	 */
	private static final double FRACTION_UNSPECIFIED = Double.POSITIVE_INFINITY;

	/**
	 * Encapsulation of length value (possibly without units).
	 */
	protected static final class LengthValue {

		/**
		 * Units specified?
		 */
		protected boolean absolute;

		/**
		 * Length value.
		 */
		protected double value;

		protected LengthValue(boolean absolute, double value) {
			this.absolute = absolute;
			this.value = value;
		}
	}

	/**
	 * Parse a color.
	 *
	 * @param cssParser Parser to use.
	 * @param str       String encoding of the color.
	 * @return Corresponding color.
	 */
	protected static Color parseColor(CSSParser cssParser, String str) {
		// An unknown color is logged and drawn black rather than failing the whole gradient.
		PropertyValue val = cssParser.parsePropertyValue(CSSName.COLOR, 0, str);
		if (val == null) {
			LOGGER.warning("Color-stop parsing error: " + str + ". Unknown color.");
			return Color.black;
		}
		FSRGBColor fsColor = (FSRGBColor) val.getFSColor();
		return new Color(fsColor.getRed(), fsColor.getGreen(), fsColor.getBlue());
	}

	/**
	 * Extract a value of a length (possibly without units).
	 *
	 * @param value Property value of type {@link CSSPrimitiveValue#CSS_PERCENTAGE}
	 *              or a length unit.
	 * @return Extracted value or <code>null</code> for any invalid input.
	 */
	protected static LengthValue getLengthValue(PropertyValue value) {
		if (value == null)
			return null;
		double number = value.getFloatValue();
		// Percentages give a fraction of the gradient length (50% -> 0.5). Absolute units give
		// dots and are divided by the length later. Any other unit yields null.
		switch (value.getPrimitiveType()) {
			case CSSPrimitiveValue.CSS_PERCENTAGE:
				return new LengthValue(false, number * .01);
			case CSSPrimitiveValue.CSS_PX:
				return new LengthValue(true, number * DOTS_PER_PX);
			case CSSPrimitiveValue.CSS_CM:
				return new LengthValue(true, number * DOTS_PER_CM);
			case CSSPrimitiveValue.CSS_MM:
				return new LengthValue(true, number * DOTS_PER_MM);
			case CSSPrimitiveValue.CSS_IN:
				return new LengthValue(true, number * DPI);
			case CSSPrimitiveValue.CSS_PT:
				return new LengthValue(true, number * DOTS_PER_PT);
			case CSSPrimitiveValue.CSS_PC:
				return new LengthValue(true, number * DOTS_PER_PC);
			// todo: ems and exs
		}
		return null;
	}

	/**
	 * Parse length and return its value. Error reporting is not accurate.
	 *
	 * @param cssParser Parser to use.
	 * @param str       String encoding of the length.
	 * @return Extracted value or <code>null</code> for any invalid input.
	 */
	protected static LengthValue parseLength(CSSParser cssParser, String str) {
		return parseLength(cssParser, str, false);
	}

	/**
	 * Parse length and return its value. Error reporting is not accurate.
	 *
	 * @param cssParser   Parser to use.
	 * @param str         String encoding of the length.
	 * @param nonNegative Optional requirement for the length to be nonnegative.
	 * @return Extracted value or <code>null</code> for any invalid input.
	 */
	protected static LengthValue parseLength(CSSParser cssParser, String str,
											 boolean nonNegative) {
		// The property name only controls validation: min-width refuses negative lengths, and
		// text-indent accepts them.
		CSSName cssName = nonNegative ? CSSName.MIN_WIDTH : CSSName.TEXT_INDENT;
		PropertyValue val = cssParser.parsePropertyValue(cssName, 0, str);
		return getLengthValue(val);
	}

	/**
	 * Calculate intermediate color with linear interpolation.
	 *
	 * @param col1  First color.
	 * @param col2  Second color.
	 * @param frac1 First fraction.
	 * @param frac2 Second fraction.
	 * @param frac  Required fraction.
	 * @return Intermediate color with the required fraction.
	 */
	private static Color interpolateColors(Color col1, Color col2,
										   double frac1, double frac2, double frac) {
		float c1[] = col1.getRGBColorComponents(null);
		float c2[] = col2.getRGBColorComponents(null);
		// Gives the position of frac between frac1 and frac2. It may lie outside 0..1, which
		// extrapolates the color beyond the given stops.
		double r = (frac - frac1) / (frac2 - frac1);
		for (int j = 0; j < 3; j++)
			c1[j] += (c2[j] - c1[j]) * r;
		return new Color(c1[0], c1[1], c1[2]);
	}

	// -------------------------------------------------------------------------
	// Instance data
	// ------------------------------------------------------------------------

	/**
	 * Fractions - as read from the string.
	 */
	protected List<LengthValue> fractions = new ArrayList<>();

	/**
	 * Colors - as read from the string.
	 */
	protected List<Color> colors = new ArrayList<>();

	/**
	 * Fractions - as float values.
	 */
	private float floatFractions[];

	/**
	 * Colors - as array.
	 */
	private Color colorsArray[];

	/**
	 * Parser used during the parse phase.
	 */
	protected CSSParser cssParser = null;

	// -------------------------------------------------------------------------
	// Instance methods
	// ------------------------------------------------------------------------

	/**
	 * Compute the arrays with unspecified fractions replaced
	 * by calculated values.
	 *
	 * @param deltaLength Corresponding distance for "100%". This is needed
	 *                    to handle absolutely specified fractions.
	 */
	public void computeColorStops(double deltaLength) {

		// convert to number array
		double frac[] = new double[fractions.size()];
		for (int ix = 0; ix < frac.length; ix++) {
			LengthValue fraction = fractions.get(ix);
			frac[ix] = fraction == null ? FRACTION_UNSPECIFIED :
					fraction.absolute ? fraction.value / deltaLength : fraction.value;
		}

		// Every defined stop must exceed all earlier defined stops. With 0.5 followed by 0.3, the
		// second becomes 0.5001.
		for (int ix = 1; ix < frac.length; ix++) {
			// raise any fraction not greater than an earlier defined one
			// to just above it

			if (frac[ix] == FRACTION_UNSPECIFIED)
				continue;

			for (int ixx = 0; ixx < ix; ixx++) {
				if (frac[ixx] == FRACTION_UNSPECIFIED)
					continue;
				if (frac[ixx] >= frac[ix])
					frac[ix] = frac[ixx] + FRACTION_DELTA;
			}
		}

		// Gaps between defined stops are spread evenly. For 0, ?, ?, 0.9 the step is 0.3, giving
		// 0, 0.3, 0.6, 0.9. The first and last stops are always defined after fixupColorStops.
		for (int ix = 1; ix < frac.length - 1; ix++) {

			// interpolate any unspecified fraction
			if (frac[ix] != FRACTION_UNSPECIFIED)
				continue;

			// determine interpolation interval
			for (int ixx = ix + 1; ixx < frac.length; ixx++)
				if (frac[ixx] != FRACTION_UNSPECIFIED) {
					double frac1 = frac[ix - 1];
					double frac2 = frac[ixx];
					double d = (frac2 - frac1) / (ixx - ix + 1);
					for (int fillIx = ix; fillIx < ixx; fillIx++)
						frac[fillIx] = frac1 + (fillIx - ix + 1) * d;
					break;
				}
		}

		// convert color list to an array
		colorsArray = colors.toArray(new Color[colors.size()]);

		// too small fractions
		for (int ix = frac.length - 1; ix >= 0; ix--) {
			// The last stop at or below 0 and every stop before it collapse onto 0, 0.0001, and so
			// on. They take the color at 0, interpolated toward the next stop.
			if (0 < frac[ix])
				continue;
			Color col1;
			if (ix == frac.length - 1 || frac[ix] == 0)
				col1 = colorsArray[ix];
			else {
				Color col2 = colorsArray[ix + 1];
				double frac2 = frac[ix + 1];
				col1 = interpolateColors(colorsArray[ix], col2, frac[ix], frac2, 0);
			}
			double d = 0;
			for (int ixx = 0; ixx <= ix; ixx++) {
				colorsArray[ixx] = col1;
				frac[ixx] = d;
				d += FRACTION_DELTA;
			}
			break;
		}

		// too large fractions
		for (int ix = 0; ix < frac.length; ix++) {
			// The first stop at or above 1 and every stop after it collapse onto 1, 0.9999, and so
			// on, using the color interpolated at 1. LinearGradientPaint requires fractions
			// strictly increasing within 0..1.
			if (frac[ix] < 1)
				continue;
			double frac1 = frac[ix];
			Color col1;
			if (frac[ix] == 1 || ix == 0)
				col1 = colorsArray[ix];
			else {
				Color col0 = colorsArray[ix - 1];
				double frac0 = frac[ix - 1];
				col1 = interpolateColors(col0, colorsArray[ix], frac0, frac1, 1);
			}
			double d = 1;
			for (int ixx = frac.length - 1; ix <= ixx; ixx--) {
				colorsArray[ixx] = col1;
				frac[ixx] = d;
				d -= FRACTION_DELTA;
			}
			break;
		}

		// return as float array
		floatFractions = new float[frac.length];
		for (int ix = 0; ix < floatFractions.length; ix++)
			floatFractions[ix] = (float) frac[ix];
	}

	/**
	 * Retrieve fractions with no unspecified values.
	 *
	 * @return Fractions to pass to {@link java.awt.LinearGradientPaint} or similar.
	 */
	public float[] getFractions() {
		// Null until computeColorStops has run.
		return floatFractions;
	}

	/**
	 * Retrieve colors.
	 *
	 * @return Colors to pass to {@link java.awt.LinearGradientPaint} or similar.
	 */
	public Color[] getColors() {
		return colorsArray;
	}

	/**
	 * Subclass interface: parse color-stop list.
	 *
	 * @param args     Split argument array.
	 * @param firstArg Index of the first color-stop argument.
	 */
	protected void parseColorStops(String args[], int firstArg) {
		// With no parser, both lists are left empty.
		fractions.clear();
		colors.clear();
		if (cssParser == null)
			return;
		for (int argIx = firstArg; argIx < args.length; argIx++) {

			// isolate the color-stop
			String arg = args[argIx].trim();
			// The first space separates the color from an optional position. Colors containing
			// spaces are therefore not supported.
			int spaceIx = arg.indexOf(' ');

			// parse the color
			String colorString = spaceIx < 0 ? arg : arg.substring(0, spaceIx);
			colors.add(parseColor(cssParser, colorString));

			// parse the fraction, whether it exists
			String fractionString = spaceIx < 0 ? "" : arg.substring(spaceIx).trim();
			if (fractionString.isEmpty()) {
				// Null marks the position as unspecified, to be filled in later.
				fractions.add(null);
				continue;
			}

			LengthValue fraction = parseLength(cssParser, fractionString);
			if (fraction == null)
				LOGGER.warning("Color-stop parsing error: " + fractionString + ". Unsupported length type.");
			fractions.add(fraction);
		}
	}

	/**
	 * Subclass interface: additional fix-up of fractions.
	 */
	protected void fixupColorStops() {

		// ensure that the first color is present
		if (fractions.get(0) == null)
			fractions.set(0, new LengthValue(false, 0));

		// ensure that there are at least two fractions
		if (fractions.size() < 2) {
			// A single stop is duplicated so that the gradient paints one solid color across 0..1.
			colors.add(colors.get(0));
			fractions.add(new LengthValue(false, 1));
		}

		// ensure that the last color is present
		if (fractions.get(fractions.size() - 1) == null)
			fractions.set(fractions.size() - 1, new LengthValue(false, 1));

		// there must be the same number of colors and fractions
		assert colors.size() == fractions.size();
	}

	/**
	 * Parse method that must be implemented in subclasses.
	 *
	 * @param spec Specification string.
	 * @return <code>true</code> for successful parse.
	 */
	protected abstract boolean parse(String spec);
}
