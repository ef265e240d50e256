/*
 * Parses the comma-separated arguments of a CSS radial gradient (shape, extent, centre and colour
 * stops) and builds a java.awt Paint from them for each rectangle it is asked to fill. parse
 * splits the arguments and checks whether the first is a colour. If it is not, its words go to
 * parseShapeArgs and parsePosition, which fill the shape fields while the temporary CSS parser is
 * alive. createPaint later resolves centre and extent against the given rectangle. Circles go
 * straight to RadialGradientPaint, while ellipses go through RadialGradientPaintWrapper, which
 * draws a circle and squashes it with a scale transform. Parsed instances are cached per input
 * string and shared by every caller.
 */
package de.lorvivia.clienttoolkit.paintsource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.xhtmlrenderer.css.constants.CSSName;
import org.xhtmlrenderer.css.parser.CSSErrorHandler;
import org.xhtmlrenderer.css.parser.CSSParser;
import org.xhtmlrenderer.css.parser.PropertyValue;

/**
 * Radial gradient implementation. Radial gradients must be parsed using {@link #parseCSSRadialGradient(String)}.
 * The method will cache gradients and immediately return the gradient if it was parsed before.
 * 
 */
public class CSSRadialGradient extends CSSGradientPaintSource {
    
    private static final Logger L = Logger.getLogger(CSSRadialGradient.class.getName());
    
    private static final String SHAPE_CIRCLE = "circle";
    
    private static final String SHAPE_ELLIPSE = "ellipse";

    private static final String POSITION_START = "at";

    private static final String SIZE_CLOSEST_SIDE = "closest-side";

    private static final String SIZE_FARTHEST_SIDE = "farthest-side";

    private static final String SIZE_CLOSEST_CORNER = "closest-corner";

    private static final String SIZE_FARTHEST_CORNER = "farthest-corner";

    /**
     * The four CSS extent keywords; a null shapeSize instead means an explicit length was given in
     * shapeSizeX and, for ellipses, also in shapeSizeY.
     */
    private enum GradientShapeSize { closestSide, farthestSide, closestCorner, farthestCorner };
    
    
    /**
     * Keyed by the exact input string, so strings differing only in spacing get separate entries;
     * failed parses are not stored and nothing in this class removes entries.
     */
    private static Map<String, CSSRadialGradient> gradientMap = new HashMap<String, CSSRadialGradient>(10);
    
    /**
     * Wrapper for RadialGradientPaint intended to work with non-square bounds.
     * To create ellipse-like gradients, the gradient is first created as a circular shape (with radius being equal to the larger component),
     * which is then converted to fill the bounds by geometric transformation.
     */
    private static final class RadialGradientPaintWrapper implements Paint {
        
        /**
         * Underlying paint fill.
         */
        private final Paint radialGradientPaint;
        
        /**
         * Whether to scale the gradient in the horizontal direction.
         */
        private final boolean vertical;
        
        /**
         * Radius of the underlying circle, taken from the longer side of the requested size
         * because the shorter axis is squashed afterwards.
         */
        private final double radius;
        
        /**
         * Shorter side divided by longer side, between 0 and 1; for a 200 by 100 size it is 0.5,
         * and getDimension keeps both sides at 2 or more so it never reaches zero.
         */
        private final double aspectRatio;
        
        
        RadialGradientPaintWrapper(Point2D pos, Dimension size, float[] fractions, Color[] colors) {
            
            // A square size counts as not vertical and gives a ratio of 1, so no distortion.
            vertical = size.width < size.height;
            radius = vertical ? size.getHeight() : size.getWidth();
            aspectRatio = (vertical ? size.getWidth() : size.getHeight()) / radius;
            
            // The centre coordinate on the squashed axis is divided by the ratio so that the later
            // scale by the same ratio maps it back: with size 200 by 100 and centre (50, 40) the
            // centre becomes (50, 80), and scaling y by 0.5 returns it to 40 while the radius-200
            // circle becomes a 200 by 100 ellipse.
            if (vertical) {
                pos = new Point((int)(pos.getX() / aspectRatio), (int)pos.getY());
            } else {
                pos = new Point((int)pos.getX(), (int)(pos.getY() / aspectRatio));
            }
            
            radialGradientPaint = new RadialGradientPaint(pos, (float)radius, fractions, colors);
        }
        
        @Override
        public int getTransparency() {
            
            return radialGradientPaint.getTransparency();
        }
        
        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
            
            // The scale is applied to the transform passed in before delegating, which compresses
            // the circle along the shorter axis into the coordinate space prepared by the
            // constructor.
            if (vertical) {
                xform.scale(aspectRatio, 1);
            } else {
                xform.scale(1, aspectRatio);
            }

            PaintContext context = radialGradientPaint.createContext(cm, deviceBounds, userBounds, xform, hints);

            return context;
        }
    }
    
    
    
    /**
     * Returns the cached instance for this string or parses and caches a new one; null comes back
     * only when parse returns false, which in this class means a null or empty string.
     */
    public static CSSRadialGradient parseCSSRadialGradient(String s) {
    
        CSSRadialGradient paintSource = gradientMap.get(s);

        if (paintSource == null) {

            paintSource = new CSSRadialGradient();

            if (!paintSource.parse(s)) {

                // parse execution failed
                return null;
            }

            gradientMap.put(s, paintSource);
        }

        return paintSource;
    }
    
    
    
    /**
     * Read by the error handler created in parse and raised around speculative parses whose
     * failure is expected, so that those failures are not logged.
     */
    private boolean hushUpParseErrors = false;

    private boolean circleShape = false;
    
    private GradientShapeSize shapeSize;

    private LengthValue shapeSizeX;

    private LengthValue shapeSizeY;
    
    /**
     * Offsets of the centre from the rectangle's top-left corner; if either is null the
     * rectangle's centre is used.
     */
    private LengthValue positionX;

    private LengthValue positionY;
    
    
    @Override
    public Paint createPaint(Rectangle rect, JComponent component) {

        // One cached instance can serve many rectangles, so the stops are recomputed for this
        // rectangle's radius on every call, before getFractions and getColors are read.
        Point2D pos = getPosition(rect);

        if (circleShape) {

            double radius = getRadius(pos, rect);

            computeColorStops(radius);

            return new RadialGradientPaint(pos, (float)radius, getFractions(), getColors());

        } else {

            Dimension size = getDimension(pos, rect);

            // Colour stop lengths are resolved against the longer side, which is the wrapper's radius.
            computeColorStops(Math.max(size.width, size.height));

            return new RadialGradientPaintWrapper(pos, size, getFractions(), getColors());
        }
    }

    @Override
    protected boolean parse(String s) {

        // This is the only input parse rejects; problems in the shape part are logged and replaced
        // by defaults instead.
        if (s == null || s.isEmpty()) {
            return false;
        }

        // The parser lives only while parse runs; its handler logs each error unless
        // hushUpParseErrors is set.
        cssParser = new CSSParser(new CSSErrorHandler() {
            @Override
            public void error(String uri, String message) {
                if (!hushUpParseErrors) {
                    L.warning("CSS parser error. URI: " + uri + ". Message: " + message);
                }
            }
        });

        // Commas inside parentheses, such as in rgba(...) colours, do not split arguments. The first
        // piece is used before the empty check below, so an input such as "," still yields an
        // empty args[0] here.
        String[] args = s.split(",(?![^(]*\\))");
        int argIx = 0;

        // parse radial gradient shape, size and position
        String[] arg0 = args[0].trim().split("\\s+");

        // set default values for radial-gradient
        circleShape = false;
        // CSS defaults: an ellipse reaching the farthest corner, with no centre, which getPosition
        // turns into the rectangle's centre.
        shapeSize = GradientShapeSize.farthestCorner;
        shapeSizeX = null;
        shapeSizeY = null;
        positionX = null;
        positionY = null;

        // temporarily hush up parsing errors
        hushUpParseErrors = true;
        // if the parsePropertyValue succeeds, then the first argument is a color stop and not shape/position
        PropertyValue maybeColorValue = cssParser.parsePropertyValue(CSSName.COLOR, 0, arg0[0]);
        // show parsing error from now on as usual
        hushUpParseErrors = false;

        // A first word that is not a colour makes the first piece the shape part, so the stops
        // start at the second piece; for "red, blue" argIx stays 0.
        if (maybeColorValue == null) {

            parseShapeArgs(arg0);

            argIx++;
        }

        parseColorStops(args, argIx);

        // parseShapeArgs and parsePosition both use this parser, so they must run before it is
        // released here.
        cssParser = null;

        fixupColorStops();

        return true;
    }

    /**
     * Reads the words left to right. The first shape keyword sets circle or ellipse and a
     * conflicting later one is ignored. The first extent word, keyword or length, wins and later
     * ones are logged. "at" hands every remaining word to parsePosition and ends the loop.
     */
    private void parseShapeArgs(String[] shapeArgs) {
        
        boolean shapeDefined = false;
        boolean shapeSizeDefined = false;
        
        for (int i=0; i<shapeArgs.length; i++) {
            
            if (shapeArgs[i].equals(SHAPE_CIRCLE)) {
                
                if (shapeDefined && !circleShape) {

                    L.warning("Gradient shape redefinition: " + shapeArgs[i] + ". Ignored.");

                } else {

                    shapeDefined = true;
                    circleShape = true;
                }
                
            } else if (shapeArgs[i].equals(SHAPE_ELLIPSE)) {
                
                if (shapeDefined && circleShape) {

                    L.warning("Gradient shape redefinition: " + shapeArgs[i] + ". Ignored.");

                } else {

                    shapeDefined = true;
                    circleShape = false;
                }
                
            } else if (shapeArgs[i].equals(POSITION_START)) {
                
                // The remaining words are joined with single spaces (leaving a trailing one) and
                // parsed as one position.
                String position = "";
                
                while (++i < shapeArgs.length) {
                    
                    position += shapeArgs[i] + " ";
                }
                
                parsePosition(position);
                
                break;

            } else {
                
                if (shapeSizeDefined) {

                    L.warning("Gradient shape size parsing error: " + shapeArgs[i] + ". Size already defined.");

                } else {
                    
                    shapeSizeDefined = true;

                    if (shapeArgs[i].equals(SIZE_CLOSEST_SIDE)) {

                        shapeSize = GradientShapeSize.closestSide;

                    } else if (shapeArgs[i].equals(SIZE_FARTHEST_SIDE)) {

                        shapeSize = GradientShapeSize.farthestSide;

                    } else if (shapeArgs[i].equals(SIZE_CLOSEST_CORNER)) {

                        shapeSize = GradientShapeSize.closestCorner;

                    } else if (shapeArgs[i].equals(SIZE_FARTHEST_CORNER)) {

                        shapeSize = GradientShapeSize.farthestCorner;

                    } else {
                        
                        // null marks an explicit length; each failure path below puts back
                        // farthest-corner.
                        shapeSize = null;

                        shapeSizeX = parseLength(cssParser, shapeArgs[i], true);

                        if (shapeSizeX == null) {

                            shapeSize = GradientShapeSize.farthestCorner;

                        } else if (shapeDefined) {
            
                            if (circleShape) {
                            
                                // Circles need an absolute radius, so "circle 50%" drops the
                                // length and falls back to farthest-corner.
                                if (!shapeSizeX.absolute) {

                                    shapeSize = GradientShapeSize.farthestCorner;
                                    shapeSizeX = null;

                                    L.warning("Gradient shape size parsing error: " + shapeArgs[i] + ". Percentage is unsupported size type for circle shapes.");
                                }
                                
                            } else {

                                // An ellipse needs a second length; without one the extent falls
                                // back to farthest-corner, and getDimension then ignores
                                // shapeSizeX because shapeSize is no longer null.
                                if (i + 1 < shapeArgs.length) {
                                    shapeSizeY = parseLength(cssParser, shapeArgs[i+1], true);
                                }

                                if (shapeSizeY == null) {

                                    shapeSize = GradientShapeSize.farthestCorner;

                                } else {

                                    // Skipping the consumed word stops it from being read as a
                                    // second extent.
                                    i++; // shapeSizeY successfully read
                                }
                            }

                        } else {
                            
                            // With no shape keyword yet, one length means a circle and two mean an
                            // ellipse: "40px" is a circle of radius 40 and "40px 20px" a 40 by 20
                            // ellipse. The next word is tried quietly because it may not be a
                            // length.
                            if (i+1 < shapeArgs.length) {
                                
                                // we cannot tell yet, if it will be a circle or an ellipse. Hush up parse errors
                                hushUpParseErrors = true;
                                
                                shapeSizeY = parseLength(cssParser, shapeArgs[i+1], true);
                                
                                // show parsing errors again
                                hushUpParseErrors = false;
                            }

                            // Marks the shape as fixed, so in "40px 20px circle" the later circle
                            // keyword is ignored.
                            shapeDefined = true;

                            if (shapeSizeY == null) {
                                
                                circleShape = true;

                                // A lone relative length such as "50%" would be a circle radius,
                                // which is refused as above.
                                if (!shapeSizeX.absolute) {

                                    shapeSize = GradientShapeSize.farthestCorner;
                                    shapeSizeX = null;

                                    L.warning("Gradient shape size parsing error: " + shapeArgs[i] + ". Percentage is unsupported size type for circle shapes.");
                                }

                            } else {

                                i++; // shapeSizeY successfully read
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reads the position with the CSS background-position grammar and keeps it only if exactly two
     * values come back and both convert to lengths; otherwise both stay null, the centre is used
     * and a warning is logged.
     */
    private void parsePosition(String s) {
        
        positionX = null;
        positionY = null;

        PropertyValue propertyValue = cssParser.parsePropertyValue(CSSName.BACKGROUND_POSITION, 0, s);

        if (propertyValue != null) {

            List<?> values = propertyValue.getValues();

            if (values.size() == 2) {

                PropertyValue valueX = (PropertyValue)values.get(0);
                PropertyValue valueY = (PropertyValue)values.get(1);

                if ((valueX != null) && (valueY != null)) {

                    positionX = getLengthValue(valueX);
                    positionY = getLengthValue(valueY);

                    if ((positionX != null) && (positionY != null)) {
                        // everything is set, finally :)
                        return;
                    }
                }
            }
        }

        L.warning("Gradient position parsing error: " + s + ". Invalid position specified.");
    }

    /**
     * Absolute values are added to the rectangle's origin and relative ones are multiplied by its
     * width or height first; with x 10 and width 200, a relative 0.5 gives 110 and an absolute 30
     * gives 40. The result is truncated to whole pixels.
     */
    private Point2D getPosition(Rectangle rect) {
        
        if ((positionX == null) || (positionY == null)) {
            // position not specified at all, or was not parsed without errors
            return new Point((int)rect.getCenterX(), (int)rect.getCenterY());
        }
        
        double x = rect.getX();
        double y = rect.getY();
        
        if (positionX.absolute) {
            x += positionX.value;
        } else {
            x += rect.getWidth() * positionX.value;
        }
        
        if (positionY.absolute) {
            y += positionY.value;
        } else {
            y += rect.getHeight() * positionY.value;
        }
        
        return new Point((int)x, (int)y);
    }
    
    private double getRadius(Point2D position, Rectangle rect) {
        
        // RadialGradientPaint rejects a non-positive radius, so an explicit zero becomes 1.
        if (shapeSize == null) {
        
            // only fixed radius size specified

            return shapeSizeX.value == 0 ? 1 : shapeSizeX.value;
        }
        
        // Distances turn negative when the centre lies outside the rectangle.
        double leftDist = position.getX() - rect.getX();
        double rightDist = (rect.getX() + rect.getWidth()) - position.getX();
        
        double topDist = position.getY() - rect.getY();
        double bottomDist = (rect.getY() + rect.getHeight()) - position.getY();
        
        double radius = 0;
        
        switch (shapeSize) {
            
            case closestSide:
                
                radius = Math.min(Math.min(leftDist, rightDist), Math.min(topDist, bottomDist));
                
                break;
                
            case farthestSide:
                
                radius = Math.max(Math.max(leftDist, rightDist), Math.max(topDist, bottomDist));
                
                break;
                
            // The corner is picked per axis from the nearer edge: in a 200 by 100 rectangle at the
            // origin with centre (50, 30) that is (0, 0), giving radius hypot(50, 30), about 58.3,
            // while farthest-corner picks (200, 100) for hypot(150, 70), about 165.5.
            case closestCorner:
                
                double cornerX = leftDist < rightDist ? rect.getX() : rect.getX() + rect.getWidth();
                double cornerY = topDist < bottomDist ? rect.getY() : rect.getY() + rect.getHeight();
                
                radius = Math.hypot(position.getX() - cornerX, position.getY() - cornerY);
                
                break;

            case farthestCorner:
                
                cornerX = leftDist > rightDist ? rect.getX() : rect.getX() + rect.getWidth();
                cornerY = topDist > bottomDist ? rect.getY() : rect.getY() + rect.getHeight();
                
                radius = Math.hypot(position.getX() - cornerX, position.getY() - cornerY);
                
                break;
        }

        // Zero or negative results, e.g. closest-side with the centre on an edge, become 1 for the
        // same reason as above.
        return 0 < radius ? radius : 1;
    }
    
    /**
     * Returns the two half-axes of the ellipse, which the wrapper uses as its size.
     */
    private Dimension getDimension(Point2D position, Rectangle rect) {
        
        double width = 0;
        double height = 0;

        if (shapeSize == null) {

            // dimension specified
            
            // fixed width
            width = shapeSizeX.absolute ? shapeSizeX.value : shapeSizeX.value * rect.getWidth();
            
            // fixed height
            height = shapeSizeY.absolute ? shapeSizeY.value : shapeSizeY.value * rect.getHeight();
            
        } else {

            // dimension size specified via keyword
            
            // width and height for farthest side / closest side
         
            double leftDist = position.getX() - rect.getX();
            double rightDist = (rect.getX() + rect.getWidth()) - position.getX();

            double topDist = position.getY() - rect.getY();
            double bottomDist = (rect.getY() + rect.getHeight()) - position.getY();

            if (shapeSize.equals(GradientShapeSize.closestSide) || 
                    shapeSize.equals(GradientShapeSize.closestCorner)) {
            
                // Absolute values keep the half-axes positive when the centre lies outside the
                // rectangle.
                width = Math.abs(Math.min(leftDist, rightDist));
                height = Math.abs(Math.min(topDist, bottomDist));
                
                if (shapeSize.equals(GradientShapeSize.closestCorner)) {
                    // scale dimension to reach the closest corner
                    
                    double cornerX = leftDist < rightDist ? rect.getX() : rect.getX() + rect.getWidth();
                    double cornerY = topDist < bottomDist ? rect.getY() : rect.getY() + rect.getHeight();
                    
                    // Both terms have magnitude 1 whenever width and height are nonzero, because
                    // the chosen corner lies exactly that far away, so the factor is the square
                    // root of 2: centre (50, 30) in a 200 by 100 rectangle at the origin gives 50
                    // by 30, scaled to about 70.7 by 42.4.
                    double scaleFactor = Math.hypot((position.getX() - cornerX) / width, (position.getY() - cornerY) / height);
                
                    width *= scaleFactor;
                    height *= scaleFactor;
                }

            } else if (shapeSize.equals(GradientShapeSize.farthestSide) || 
                    shapeSize.equals(GradientShapeSize.farthestCorner)) {
            
                width = Math.max(leftDist, rightDist);
                height = Math.max(topDist, bottomDist);
                
                if (shapeSize.equals(GradientShapeSize.farthestCorner)) {
                    // scale dimension to reach the farthest corner
                    
                    double cornerX = leftDist > rightDist ? rect.getX() : rect.getX() + rect.getWidth();
                    double cornerY = topDist > bottomDist ? rect.getY() : rect.getY() + rect.getHeight();
                    
                    // Same factor as for the closest corner: the example centre gives 150 by 70,
                    // scaled to about 212.1 by 99.0, which truncates to 212 by 98.
                    double scaleFactor = Math.hypot((position.getX() - cornerX) / width, (position.getY() - cornerY) / height);
                
                    width *= scaleFactor;
                    height *= scaleFactor;
                }
            }
        }
        
        // prevent division by zero later on
        return new Dimension(2 < width ? (int)width : 2, 2 < height ? (int)height : 2);
    }
}
