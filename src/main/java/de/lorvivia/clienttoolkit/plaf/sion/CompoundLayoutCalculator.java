package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterGraphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.View;

/**
 * Layout calculator for compound components.
 */
public class CompoundLayoutCalculator implements SwingConstants {

    /**
     * Mac OS X uses antialiased metrics and string bounds instead of pixel bounds throughout the
     * layout.
     */
    private static final boolean WORKAROUND_MAC_OS_X_LAMENESS =
            System.getProperty("os.name").startsWith("Mac OS X");
    private static final FontRenderContext DEFAULT_FRC =
            new FontRenderContext(null, WORKAROUND_MAC_OS_X_LAMENESS, false);

    private static FontRenderContext getFRC(Graphics2D graphics) {
        FontRenderContext frc;
        if (WORKAROUND_MAC_OS_X_LAMENESS) {
            // temporarily enable text antialiasing to obtain the FRC, then restore the hints
            RenderingHints oldRenderingHints = graphics.getRenderingHints();
            SionUtilities.updateTextAntialiasingHints(graphics, true);
            frc = graphics.getFontRenderContext();
            graphics.setRenderingHints(oldRenderingHints);
        } else {
            frc = graphics.getFontRenderContext();
        }
        return frc;
    }

    private Insets tmpInsets = new Insets(0, 0, 0, 0);
    private Rectangle tmpViewR = new Rectangle();

    // input
    private boolean dirty;
    private Font font;
    private FontRenderContext frc;
    private int htmlViewPreferredHeight, htmlViewPreferredWidth;
    private String text;
    private String textTruncationString;
    private Icon icon;
    private int verticalAlignment, horizontalAlignment;
    private int horizontalTextPosition, verticalTextPosition;
    private int textIconGap;
    private Rectangle viewR = new Rectangle();

    //output
    private Rectangle iconR;
    private Rectangle textR;
    private Point textRenderPoint;
    private String renderText;
    private GlyphVector gv;

    public CompoundLayoutCalculator() {
        this.dirty = true;
        iconR = new Rectangle();
        textR = new Rectangle();
        textRenderPoint = new Point();
    }

    private int getAvailTextWidth() {
        // Text placed beside the icon shares the width with it; centered text may overlap the icon
        // and gets the full view width.
        if (horizontalTextPosition != CENTER && (icon != null)) {
            return viewR.width - (iconR.width + textIconGap);
        } else {
            return viewR.width;
        }
    }

    /**
     * Results are cached; set() marks the layout dirty only when an input really changed, so every
     * setter must keep doing so or stale bounds are returned.
     */
    private void doLayout() {
        if (!dirty) {
            return; // no layout necessary
        }
        dirty = false;

        // first make icon and text bounds relative (icon to 0,0, text above 0,0)
        // move icon and text bounds to final position on viewR after calculating total bounds

        final Rectangle iconR = this.iconR;
        // Icon and text are first laid out relative to an icon at 0,0; the joined bounds are then
        // moved onto viewR.
        iconR.y = iconR.x = 0;
        if (icon != null) {
            iconR.width = icon.getIconWidth();
            iconR.height = icon.getIconHeight();
        } else {
            iconR.height = iconR.width = 0;
        }

        // Empty text is treated like null: it gets zero size and the gap to the icon is dropped.
        boolean textIsEmpty = text == null || text.equals("");
        int xRenderOffset = 0;
        int yRenderOffset = 0;
        // The gap counts only when both icon and text are present, so a lone icon or lone text is
        // not offset.
        int gap = !textIsEmpty && (icon != null) ? textIconGap : 0;

        // layout text rect
        if (textIsEmpty) {
            final Rectangle textR = this.textR;
            textR.height = textR.width = 0;
            renderText = "";
            gv = null;
        } else {
            renderText = text;

            // A negative preferred width means there is no HTML view; the height is then expected
            // to be negative too.
            if (htmlViewPreferredWidth >= 0) {
                assert htmlViewPreferredHeight >= 0;
                // we have a HTML-view. I.e. ask it for it's size
                textR.width = htmlViewPreferredWidth;
                textR.height = htmlViewPreferredHeight;
                // it handles texts truncation itself
                gv = null;
                // take care to not overshoot available space
                final int availTextWidth = getAvailTextWidth();
                if (textR.width > availTextWidth) {
                    textR.width = availTextWidth;
                }
            } else {
                // ensure we use a known frc
                if (frc == null) {
                    frc = DEFAULT_FRC;
                }

                // take font height
                Rectangle2D maxBounds = font.getMaxCharBounds(frc);

                // Height comes from the font's maximum character bounds rather than this text, so
                // every string in the same font gets the same height.
                int minY = (int) Math.floor(maxBounds.getMinY());
                int maxY = (int) Math.ceil(maxBounds.getMaxY());
                textR.height = maxY - minY;

                // The text is drawn from its baseline, so the render point is moved down by the
                // ascent from the top of textR.
                yRenderOffset = (int) font.getLineMetrics(renderText, frc).getAscent();

                // determine width of text
                gv = font.createGlyphVector(frc, renderText);
                Rectangle textBounds;
                if (WORKAROUND_MAC_OS_X_LAMENESS) {
                    // on Mac OS X use the string bounds instead of the pixel bounds
                    textBounds = font.getStringBounds(renderText, frc).getBounds();
                } else {
                    textBounds = gv.getPixelBounds(null, 0, 0);
                }
                textR.width = textBounds.width;
                // Pixel bounds may start left of the origin (negative x); the render point is then
                // shifted right so no pixels fall outside textR. A positive x is added to the
                // width instead, so the leading blank space is included.
                if (textBounds.x < 0) {
                    xRenderOffset = -textBounds.x;
                } else {
                    textR.width += textBounds.x;
                }

                // take care to not overshoot available space
                final int availTextWidth = getAvailTextWidth();
                if (textR.width > availTextWidth) {
                    // decrease length until it matches
                    int firstOvershootFoundLen = renderText.length();
                    int lastUndershootFoundLen = 0;

                    int lastAttemptLen = firstOvershootFoundLen;
                    int lastAttemptWidth = textR.width;
                    String lastAttemptRenderText = renderText;
                    GlyphVector lastAttemptGV = gv;
                    Rectangle lastAttemptTextBounds = textBounds;

                    String lastUndershootRenderText = null;
                    GlyphVector lastUndershootGV = null;
                    Rectangle lastUndershootTextBounds = null;

                    // try to determine the correct size
                    while (firstOvershootFoundLen - lastUndershootFoundLen > 1) {
                        // The next guess scales the last tried length by how far its width missed
                        // the target, e.g. 40 chars at 200px against 150px available gives 30. The
                        // bounds below keep every guess strictly between the known undershoot and
                        // overshoot lengths, so the loop always narrows and ends.
                        int attemptLen = (int) (lastAttemptLen * ((float) availTextWidth / lastAttemptWidth));
                        attemptLen = Math.max(lastUndershootFoundLen + 1, attemptLen);
                        attemptLen = Math.min(firstOvershootFoundLen - 1, attemptLen);
                        lastAttemptRenderText = renderText.substring(0, attemptLen) + textTruncationString;
                        lastAttemptLen = attemptLen;
                        lastAttemptGV = font.createGlyphVector(frc, lastAttemptRenderText);
                        if (WORKAROUND_MAC_OS_X_LAMENESS) {
                            // on Mac OS X use the string bounds instead of the pixel bounds
                            lastAttemptTextBounds = font.getStringBounds(lastAttemptRenderText, frc).getBounds();
                        } else {
                            lastAttemptTextBounds = lastAttemptGV.getPixelBounds(null, 0, 0);
                        }
                        lastAttemptWidth = lastAttemptTextBounds.width;
                        if (lastAttemptTextBounds.x >= 0) {
                            lastAttemptWidth += lastAttemptTextBounds.x;
                        }

                        if (lastAttemptWidth > availTextWidth) {
                            firstOvershootFoundLen = attemptLen;
                        } else {
                            lastUndershootFoundLen = attemptLen;
                            lastUndershootRenderText = lastAttemptRenderText;
                            lastUndershootGV = lastAttemptGV;
                            lastUndershootTextBounds = lastAttemptTextBounds;
                        }
                    }
                    // take the last correct text
                    Rectangle useTextBounds;
                    // No attempt fitted, so the shortest one tried is used even though it is still
                    // too wide.
                    if (lastUndershootRenderText == null) {
                        renderText = lastAttemptRenderText;
                        gv = lastAttemptGV;
                        useTextBounds = lastAttemptTextBounds;
                    } else {
                        renderText = lastUndershootRenderText;
                        gv = lastUndershootGV;
                        useTextBounds = lastUndershootTextBounds;
                    }
                    textR.width = useTextBounds.width;
                    if (useTextBounds.x < 0) {
                        xRenderOffset = -useTextBounds.x;
                    } else {
                        textR.width += useTextBounds.x;
                    }
                }
            }
        }

        // calculate position of text to icon
        if (verticalTextPosition == TOP) {
            // try to text top at the same height as the icon
            if (horizontalTextPosition != CENTER) {
                textR.y = 0;
            } else {
                textR.y = -(textR.height + gap);
            }
        } else if (verticalTextPosition == CENTER) {
            textR.y = (iconR.height / 2) - (textR.height / 2);
        } else {
            if (horizontalTextPosition != CENTER) {
                textR.y = iconR.height - textR.height;
            } else {
                textR.y = iconR.height + gap;
            }
        }

        // LEFT and RIGHT here are already resolved from LEADING and TRAILING in set().
        if (horizontalTextPosition == LEFT) {
            textR.x = -(textR.width + gap);
        } else if (horizontalTextPosition == CENTER) {
            textR.x = (iconR.width - textR.width) / 2;
        } else {
            textR.x = iconR.width + gap;
        }

        // calculate width and height
        int labelR_x = Math.min(iconR.x, textR.x);
        int labelR_width = Math.max(iconR.x + iconR.width, textR.x + textR.width) - labelR_x;
        int labelR_y = Math.min(iconR.y, textR.y);
        int labelR_height = Math.max(iconR.y + iconR.height, textR.y + textR.height) - labelR_y;

        // translate relative x, y to absolute x, y
        // plus move on viewR
        int dy;
        if (verticalAlignment == TOP) {
            dy = (viewR.y - labelR_y);
        } else if (verticalAlignment == CENTER) {
            dy = (viewR.y - labelR_y) + ((viewR.height - labelR_height) / 2);
        } else {
            dy = (viewR.y + viewR.height - (labelR_y + labelR_height));
        }

        int dx;
        if (horizontalAlignment == LEFT) {
            dx = (viewR.x - labelR_x);
        } else if (horizontalAlignment == RIGHT) {
            dx = (viewR.x + viewR.width - (labelR_x + labelR_width));
        } else {
            // Centered: block center matches viewR center, e.g. view x 0 width 100, block x -10
            // width 40 gives dx 40.
            dx = (viewR.x + (viewR.width / 2) - (labelR_x + (labelR_width / 2)));
        }

        // translate relative x, y to absolute x, y
        // plus move on viewR
        textR.x += dx;
        textR.y += dy;

        iconR.x += dx;
        iconR.y += dy;

        // calculate text position
        textRenderPoint.x = textR.x + xRenderOffset;
        textRenderPoint.y = textR.y + yRenderOffset;

    }

    /**
     * Getters return the live internal objects, which are overwritten by the next layout; callers
     * must copy them if they keep them.
     */
    public String getRenderText() {
        doLayout();
        return renderText;
    }

    public Point getTextRenderPoint() {
        doLayout();
        return textRenderPoint;
    }

    public Rectangle getIconR() {
        doLayout();
        return iconR;
    }

    public Rectangle getTextR() {
        doLayout();
        return textR;
    }

    public GlyphVector getGlyphVector() {
        doLayout();
        return gv;
    }

    public void set(JLabel label, Graphics2D graphics, Rectangle viewR, Icon icon) {
        this.set(label, graphics, label.getText(), SionUtilities.getTextTruncationPostfix(label, "Label"), icon,
                label.getVerticalAlignment(), label.getHorizontalAlignment(),
                label.getVerticalTextPosition(), label.getHorizontalTextPosition(),
                label.getIconTextGap(),
                viewR
        );
    }

    public void set(AbstractButton button, Graphics2D graphics, Rectangle viewR, Icon icon) {
        this.set(button, graphics, button.getText(), SionUtilities.getTextTruncationPostfix(button, "Button"), icon,
                button.getVerticalAlignment(), button.getHorizontalAlignment(),
                button.getVerticalTextPosition(), button.getHorizontalTextPosition(),
                button.getIconTextGap(),
                viewR
        );
    }

    /**
     * Set the component for the layout calculation. The font, font render context, htmlViewPreferred width/height,
     * componentOrientation.isLeftToRight, and viewR (if not given) will be taken from the component.
     *
     * @param component            the component
     * @param graphics             the graphic to calculate the actual font metrics data, can be null
     * @param text                 the text
     * @param textTruncationString the string to be appended to a truncated text -> Is not taken from the component
     * @param icon                 the icon
     */
    public void set(JComponent component, Graphics2D graphics, String text, String textTruncationString, Icon icon,
                    int verticalAlignment, int horizontalAlignment,
                    int verticalTextPosition, int horizontalTextPosition,
                    int textIconGap,
                    Rectangle viewR
    ) {
        // ensure a graphics object for the render context is set
        if (graphics == null && component.isDisplayable()) {
            Component root = SwingUtilities.getRoot(component);
            if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
                // we can try to create a graphics object
                // requires the component to be in a top-level window and it to be displayed
                graphics = (Graphics2D) component.getGraphics();
            }
        }

        // Printer graphics have metrics that differ from the screen, so the default context is
        // used instead.
        FontRenderContext frc = (graphics != null && !(graphics instanceof PrinterGraphics)) ? getFRC(graphics) : null;

        // derive the view rectangle from the component bounds and insets
        if (viewR == null) {
            // tmpInsets and tmpViewR are reused to avoid allocation, so the derived view rectangle
            // is only valid until the next call.
            Insets insets = component.getInsets(tmpInsets);
            viewR = tmpViewR;
            viewR.x = insets.left;
            viewR.y = insets.top;
            viewR.width = component.getWidth() - (insets.left + insets.right);
            viewR.height = component.getHeight() - (insets.top + insets.bottom);
        }

        // Swing keeps the rendered HTML view in the "html" client property; its preferred spans
        // replace font measuring.
        View view = (View) component.getClientProperty("html");
        int htmlViewPreferredWidth = -1;
        int htmlViewPreferredHeight = -1;
        if (view != null) {
            htmlViewPreferredWidth = Math.max(0, (int) view.getPreferredSpan(View.X_AXIS));
            htmlViewPreferredHeight = Math.max(0, (int) view.getPreferredSpan(View.Y_AXIS));
        }
        this.set(component.getFont(), frc,
                htmlViewPreferredWidth, htmlViewPreferredHeight,
                text,
                textTruncationString,
                icon,
                verticalAlignment, horizontalAlignment, verticalTextPosition, horizontalTextPosition, textIconGap,
                component.getComponentOrientation().isLeftToRight(),
                viewR
        );
    }

    /**
     * Set the values for the layout calculation.
     *
     * @param font                         the font
     * @param frc                          the font render context; can be null, a default one is used then
     * @param htmlViewPreferredWidth       preferred width for html views or -1
     * @param htmlViewPreferredHeight      preferred height for html views or -1
     * @param text                         the text
     * @param textTruncationString         the string to be appended to a truncated text
     * @param icon                         the icon
     * @param orientationIsLeftToRight     the component orientation <code>true</code> for component orientation left to right, <code>false</code> otherwise
     * @param viewR                        the view rectangle containing the bounds within the childs can be placed
     */
    public void set(
            Font font, FontRenderContext frc,
            int htmlViewPreferredWidth, int htmlViewPreferredHeight,
            String text, String textTruncationString, Icon icon,
            int verticalAlignment, int horizontalAlignment,
            int verticalTextPosition, int horizontalTextPosition,
            int textIconGap,
            boolean orientationIsLeftToRight,
            Rectangle viewR
    ) {
        if (font != this.font) {
            this.font = font;
            dirty = true;
        }
        // Contexts are compared by equality, so a fresh but equal context from each paint does not
        // force a new layout.
        if (frc != this.frc && (this.frc == null || !this.frc.equals(frc))) {
            this.frc = frc;
            dirty = true;
        }
        if (htmlViewPreferredWidth != this.htmlViewPreferredWidth) {
            this.htmlViewPreferredWidth = htmlViewPreferredWidth;
            dirty = true;
        }
        if (htmlViewPreferredHeight != this.htmlViewPreferredHeight) {
            this.htmlViewPreferredHeight = htmlViewPreferredHeight;
            dirty = true;
        }
        if (text != this.text) {
            this.text = text;
            dirty = true;
        }
        if (icon != this.icon) {
            this.icon = icon;
            dirty = true;
        }
        if (verticalAlignment != this.verticalAlignment) {
            this.verticalAlignment = verticalAlignment;
            dirty = true;
        }
        // LEADING and TRAILING are resolved with the orientation before comparing, so a change of
        // orientation alone also marks the layout dirty.
        switch (horizontalAlignment) {
            case LEADING:
                horizontalAlignment = orientationIsLeftToRight ? LEFT : RIGHT;
                break;
            case TRAILING:
                horizontalAlignment = orientationIsLeftToRight ? RIGHT : LEFT;
                break;
            case LEFT:
            case RIGHT:
            case CENTER:
            default:
        }
        if (horizontalAlignment != this.horizontalAlignment) {
            this.horizontalAlignment = horizontalAlignment;
            dirty = true;
        }
        switch (horizontalTextPosition) {
            case LEADING:
                horizontalTextPosition = orientationIsLeftToRight ? LEFT : RIGHT;
                break;
            case TRAILING:
                horizontalTextPosition = orientationIsLeftToRight ? RIGHT : LEFT;
                break;
            case LEFT:
            case RIGHT:
            case CENTER:
            default:
        }
        if (horizontalTextPosition != this.horizontalTextPosition) {
            this.horizontalTextPosition = horizontalTextPosition;
            dirty = true;
        }
        if (verticalTextPosition != this.verticalTextPosition) {
            this.verticalTextPosition = verticalTextPosition;
            dirty = true;
        }
        if (textIconGap != this.textIconGap) {
            this.textIconGap = textIconGap;
            dirty = true;
        }
        // The rectangle is copied into an own instance, so later changes to the caller's rectangle
        // do not affect the cached layout.
        if (viewR != this.viewR && (this.viewR == null || !this.viewR.equals(viewR))) {
            this.viewR.setBounds(viewR);
            dirty = true;
        }
        // The truncation string must not be null here.
        if (!textTruncationString.equals(this.textTruncationString)) {
            this.textTruncationString = textTruncationString;
            dirty = true;
        }
    }
}
