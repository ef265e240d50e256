/*
 * Turns a CSS linear-gradient argument string into a LinearGradientPaint fitted to each painted
 * rectangle. parseCSSLinearGradient caches instances by spec. parse reads an optional leading
 * angle or "to" direction and hands the color stops to the superclass. Angles are radians
 * clockwise from straight up, and corner directions stay unresolved until getAngle measures the
 * rectangle. createPaint then derives the gradient length and end points and rebuilds the stop
 * arrays with computeColorStops on every call.
 */
package de.lorvivia.clienttoolkit.paintsource;

import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.xhtmlrenderer.css.constants.CSSName;
import org.xhtmlrenderer.css.parser.CSSErrorHandler;
import org.xhtmlrenderer.css.parser.CSSParser;
import org.xhtmlrenderer.css.parser.PropertyValue;

public class CSSLinearGradient extends CSSGradientPaintSource {

    private static final Logger LOGGER = Logger.getLogger(CSSLinearGradient.class.getName());

    private static final double DEGREES_TO_RADIANS = Math.toRadians(1.0);

    private static final double GRADS_TO_RADIANS = 0.015707963267948967;

    private static final String UNITS_DEGREES = "deg";

    private static final String UNITS_GRADS = "grad";

    private static final String UNITS_RADIANS = "rad";

    private static final String DIRECTION_LEFT = "left";

    private static final String DIRECTION_RIGHT = "right";

    private static final String DIRECTION_TOP = "top";

    private static final String DIRECTION_BOTTOM = "bottom";

    /**
     * Two-keyword targets whose angle depends on the box's aspect ratio, so they are resolved per
     * paint.
     */
    private enum CornerAngle {
        toTopLeft, toTopRight, toBottomLeft, toBottomRight
    }

    // direction codes: 1 = top, 2 = left, 3 = bottom, 4 = right, 0 = invalid
    private static int parseDirection(String direction) {
        String s = direction.trim().toLowerCase();
        if (s.equals(DIRECTION_LEFT))
            return 2;
        if (s.equals(DIRECTION_RIGHT))
            return 4;
        if (s.equals(DIRECTION_TOP))
            return 1;
        if (s.equals(DIRECTION_BOTTOM))
            return 3;
        return 0;
    }

    /**
     * Returns 0 for to top, π/2 for right, π for bottom and 3π/2 for left. Corner forms instead
     * set cornerAngle on the given instance and return π, which getAngle later replaces. Most
     * invalid input yields π, but an unparseable number yields 0.
     */
    private static double parseAngle(String angle, CSSLinearGradient parser) {
        String s = angle.trim().toLowerCase();
        if (s.startsWith("to ")) {
            s = s.substring(3).trim();
            int spaceIx = s.indexOf(' ');
            if (spaceIx < 0)
                switch (parseDirection(s)) {
                    case 1: // top
                        return 0.0;
                    case 4: // right
                        return Math.PI / 2;
                    case 3: // bottom
                        return Math.PI;
                    case 2: // left
                        return 3 * Math.PI / 2;
                    default:
                        LOGGER.warning("Angle parsing error: " + angle + ". Invalid direction.");
                        return Math.PI;
                }
            int dir1 = parseDirection(s.substring(0, spaceIx));
            int dir2 = parseDirection(s.substring(spaceIx + 1));

            // Only a recognized corner pair leaves this false; an unknown pair restores true and
            // keeps π.
            parser.angleCalculated = false;
            if ((dir1 == 2 && dir2 == 1) || (dir1 == 1 && dir2 == 2)) {
                parser.cornerAngle = CornerAngle.toTopLeft;
            } else if ((dir1 == 4 && dir2 == 1) || (dir1 == 1 && dir2 == 4)) {
                parser.cornerAngle = CornerAngle.toTopRight;
            } else if ((dir1 == 2 && dir2 == 3) || (dir1 == 3 && dir2 == 2)) {
                parser.cornerAngle = CornerAngle.toBottomLeft;
            } else if ((dir1 == 4 && dir2 == 3) || (dir1 == 3 && dir2 == 4)) {
                parser.cornerAngle = CornerAngle.toBottomRight;
            } else {
                LOGGER.warning("Angle parsing error: " + angle + ". Invalid direction.");
                parser.angleCalculated = true;
            }
            return Math.PI;
        }
        double angleValue = 0;
        try {
            // Grads are tested before radians because "50grad" also ends in "rad".
            if (s.length() > 3 && s.endsWith(UNITS_DEGREES))
                angleValue = DEGREES_TO_RADIANS * Double.parseDouble(s.substring(0, s.length() - 3));
            else if (s.length() > 4 && s.endsWith(UNITS_GRADS))
                angleValue = GRADS_TO_RADIANS * Double.parseDouble(s.substring(0, s.length() - 4));
            else if (s.length() > 3 && s.endsWith(UNITS_RADIANS))
                angleValue = Double.parseDouble(s.substring(0, s.length() - 3));
            else {
                angleValue = Double.parseDouble(s);
                if (angleValue != 0) {
                    LOGGER.warning("Angle parsing error: " + angle + ". Units not specified.");
                    return Math.PI;
                }
            }
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Angle parsing error", ex);
        }
        // IEEEremainder gives [-π, π]; negatives are shifted into [0, 2π), so -90deg becomes 3π/2
        // (to left).
        angleValue = Math.IEEEremainder(angleValue, 2 * Math.PI);
        if (angleValue < 0.0)
            angleValue += 2 * Math.PI;
        return angleValue;
    }

    /**
     * If the parser accepts the first word as a color, the first argument is a color stop and no
     * angle was given.
     */
    private static boolean isAngleOmitted(CSSParser cssParser, String str) {
        str = str.trim();
        int spaceIx = str.indexOf(' ');
        String colorString = spaceIx < 0 ? str : str.substring(0, spaceIx);
        PropertyValue val = cssParser.parsePropertyValue(CSSName.COLOR, 0, colorString);
        return val != null;
    }

    /**
     * Keyed by the exact spec; entries are never removed, and equal specs share one instance.
     */
    private static Map<String, CSSLinearGradient> gradientMap = new HashMap<>(10);

    public static CSSLinearGradient parseCSSLinearGradient(String spec) {
        CSSLinearGradient cssLinearGradient = gradientMap.get(spec);
        if (cssLinearGradient == null) {
            cssLinearGradient = new CSSLinearGradient();
            if (!cssLinearGradient.parse(spec))
                return null;
            gradientMap.put(spec, cssLinearGradient);
        }
        return cssLinearGradient;
    }

    /**
     * Set while probing the first argument, so an angle there logs no CSS parser error.
     */
    private boolean hushUpParseErrors = false;

    /**
     * True when angle is final; false when cornerAngle must be resolved against the rectangle.
     */
    private boolean angleCalculated = false;

    private double angle;

    private CornerAngle cornerAngle;

    @Override
    public Paint createPaint(Rectangle rect, JComponent component) {
        // ignore component
        rect = new Rectangle(rect);
        // A copy is shrunk so the end points fall on the last pixel row and column; the floor of 1
        // keeps the length positive.
        rect.setSize(Math.max(1, rect.width - 1), Math.max(1, rect.height - 1));
        double hypotenuse = Math.hypot(rect.getWidth(), rect.getHeight());
        double gradientAngle = getAngle(rect);
        double distance, dx, dy;
        // Screen y grows downward, so for angle π p1 lands on the top edge and p2 on the bottom.
        if (gradientAngle == Math.PI) {
            distance = rect.getHeight();
            dx = 0;
            dy = -distance / 2;
        } else if (gradientAngle == Math.PI / 2) {
            distance = rect.getWidth();
            dx = distance / 2;
            dy = 0;
        } else {
            double sin = Math.sin(gradientAngle);
            double cos = Math.cos(gradientAngle);
            double signX = sin < 0.0 ? -1.0 : 1.0;
            double signY = cos < 0.0 ? -1.0 : 1.0;
            // The result is |w·sin θ| + |h·cos θ|, the length at which the end lines pass through
            // opposite corners; w=100, h=50, θ=π/4 gives about 106.1.
            double angle = Math.atan2(signX * rect.getWidth(), signY * rect.getHeight());
            distance = Math.cos(angle - gradientAngle) * hypotenuse;
            double delta = distance / 2;
            dx = delta * sin;
            dy = delta * cos;
        }
        Point2D p1 = new Point2D.Double(rect.getCenterX() - dx, rect.getCenterY() + dy);
        Point2D p2 = new Point2D.Double(rect.getCenterX() + dx, rect.getCenterY() - dy);
        computeColorStops(distance);
        return new LinearGradientPaint(p1, p2, getFractions(), getColors());
    }

    @Override
    protected boolean parse(String spec) {

        if (spec == null || spec.isEmpty())
            return false;
        cssParser = new CSSParser(new CSSErrorHandler() {
            @Override
            public void error(String uri, String message) {
                if (!hushUpParseErrors)
                    LOGGER.warning("CSS parser error. URI: " + uri + ". Message: " + message);
            }
        });

        // Commas inside parentheses, such as in rgb(...) colours, do not split arguments.
        String args[] = spec.split(",(?![^(]*\\))");
        int nextArg = 0;
        angle = Math.PI;
        angleCalculated = true;

        // extract angle
        hushUpParseErrors = true;
        if (!isAngleOmitted(cssParser, args[0]))
            angle = parseAngle(args[nextArg++], this);
        hushUpParseErrors = false;

        // use super class interface to parse color-stops
        parseColorStops(args, nextArg);
        cssParser = null;

        // use super class interface to fix-up color-stops
        fixupColorStops();
        return true;
    }

    /**
     * Corners give atan2(signX·h, signY·w), perpendicular to the diagonal through the other two
     * corners: to top right on 200×100 is about 0.464 rad. Left-bottom results stay negative,
     * which createPaint's sign factors absorb.
     */
    private double getAngle(Rectangle rect) {
        if (angleCalculated)
            return angle;
        double signX = +1;
        double signY = +1;
        if (cornerAngle == CornerAngle.toTopLeft || cornerAngle == CornerAngle.toBottomLeft)
            signX = -1;
        if (cornerAngle == CornerAngle.toBottomLeft || cornerAngle == CornerAngle.toBottomRight)
            signY = -1;
        angle = Math.atan2(signX * rect.getHeight(), signY * rect.getWidth());
        return angle;
    }

}
