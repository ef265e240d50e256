/*
 * Look-and-feel delegate for scroll bars that scales the bar and its arrow buttons by a per-bar
 * scale factor and paints in either a solid or a line-and-dimple style. Install runs the basic
 * setup, may clear opacity, adds the "ScrollBar." defaults and then registers the shared listener
 * with this bar's scale cache; uninstall reverses those steps. Every preferred-size query reads
 * the cached factor, and only factors above one change a size. The ScrollBar.solidThumb flag is
 * read on each paint and picks the style for both track and thumb.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.paintsource.PaintSource;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Sion UI for Scroll Bar.
 * <p/>
 */
public class SionScrollBarUI extends BasicScrollBarUI
{
    private static final Logger L = Logger.getLogger(SionScrollBarUI.class.getName());

    protected static final Dimension MINIMUM_THUMB_SIZE =
        new Dimension(12, 12);

    /**
     * One listener object serves every scroll bar; the per-bar scale lives in each delegate's own
     * scaleCache.
     */
    private static final PropertyChangeListener propertyChangeHandler = new ScalableUISupport.PropertyChangeHandler();

    public static ComponentUI createUI(JComponent c) {
        return new SionScrollBarUI();
    }

    /**
     * Holds the current scale factor of the scroll bar.
     */
    private ScalableUISupport.ScaleCache scaleCache = new ScalableUISupport.ScaleCache(false);

    public void installUI(JComponent c) {
        super.installUI(c);

        // Only an explicit FALSE for this key clears opacity, and a missing key keeps what the
        // basic setup chose; installProperty leaves alone a value the application set itself.
        if (UIManager.get("ScrollBar.opaque") == Boolean.FALSE) {
            LookAndFeel.installProperty(c, "opaque", Boolean.FALSE);
        }

        SionUtilities.installStandardDefaults(c, "ScrollBar.");
        ScalableUISupport.installScalableUI(c, scaleCache, propertyChangeHandler);
    }

    public void uninstallUI(JComponent c) {
        ScalableUISupport.uninstallScalableUI(c, propertyChangeHandler);
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    protected Dimension getMinimumThumbSize(JComponent c) {
        L.info("Requested minimum thumb size");
        // The same Dimension object goes to every caller and to getPreferredSize, which copies it,
        // so it must not be changed in place.
        return MINIMUM_THUMB_SIZE;
    }

    protected JButton createDecreaseButton(int orientation) {

        // The arrow button's preferred size follows the scale factor.
        SionArrowButton but = new SionArrowButton(orientation,
            UIManager.getColor("ScrollBar.thumb"),
            UIManager.getColor("ScrollBar.thumbShadow"),
            UIManager.getColor("ScrollBar.thumbDarkShadow"),
            UIManager.getColor("ScrollBar.thumbHighlight")) {

                @Override
                public Dimension getPreferredSize() {
                    // Copied so that scaling cannot alter the object the superclass returned.
                    Dimension preferredSize = new Dimension(super.getPreferredSize());

                    // Only enlarge, never shrink.
                    if (scaleCache.scaleFactor > 1) {
                        // setSize with doubles rounds up, so a factor of 1.3 turns a 12 by 12 size
                        // into 16 by 16.
                        preferredSize.setSize(
                                scaleCache.scaleFactor * preferredSize.width,
                                scaleCache.scaleFactor * preferredSize.height);
                    }

                    return preferredSize;
                }
            };
        but.setOpaque(false);

        return but;
    }

    /**
     * Built the same way as the decrease button; the orientation argument alone sets the arrow
     * direction, and each call makes a new button.
     */
    protected JButton createIncreaseButton(int orientation) {
        return createDecreaseButton(orientation);
    }

    public Dimension getPreferredSize(JComponent c) {
        Dimension preferredSize = new Dimension(MINIMUM_THUMB_SIZE);

        // Only enlarge, never shrink.
        if (scaleCache.scaleFactor > 1.0) {
            // With a factor of 2 the result is 24 by 24; at a factor of one or below it stays 12
            // by 12.
            preferredSize.setSize(
                    scaleCache.scaleFactor * preferredSize.width,
                    scaleCache.scaleFactor * preferredSize.height);
        }

        return preferredSize;
    }

    /**
     * The track color can be overridden with a <code>PaintSource</code> object.
     * The key
     * <code>ScrollBar.trackHBackgroundPaintSource</code> or
     * <code>ScrollBar.trackVBackgroundPaintSource</code> should be used, depending on the orientation.
     * <p>
     * @see de.lorvivia.clienttoolkit.paintsource.PaintSource
     */
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {

        if (UIManager.getBoolean("ScrollBar.solidThumb")) {
            Graphics2D g2D = (Graphics2D) g;
            Paint oldPaint = g2D.getPaint();

            // Fill the track, inset by 2 pixels across the scroll direction.
            Rectangle paintRect = new Rectangle(trackBounds);
            if (((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL) {
                // A vertical track 17 wide becomes x+2 and 14 wide, leaving 2 pixels free on the
                // left and 1 on the right.
                paintRect.x += 2;
                paintRect.width -= 3;
            } else {
                paintRect.y += 2;
                paintRect.height -= 3;
            }

            PaintSource ps;
            if (((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL) {
                ps = (PaintSource) UIManager.get("ScrollBar.trackVBackgroundPaintSource");
            } else {
                ps = (PaintSource) UIManager.get("ScrollBar.trackHBackgroundPaintSource");
            }

            // Without a PaintSource under the orientation's key, the plain trackColor is used;
            // with one, the paint is built for the inset rectangle so it spans exactly the filled
            // area.
            g2D.setPaint(ps == null ? trackColor : ps.createPaint(paintRect, c));
            g2D.fillRect(paintRect.x, paintRect.y, paintRect.width, paintRect.height);

            // Restores the caller's paint so later painting is not affected.
            g2D.setPaint(oldPaint);

        } else {

            g.setColor(thumbColor);
            if (((JScrollBar) c).getOrientation() == JScrollBar.VERTICAL) {
                // A one-pixel line through the track's middle; a track 15 wide at x=0 gets its
                // line at x=7.
                g.drawLine(trackBounds.x + trackBounds.width / 2, trackBounds.y,
                    trackBounds.x + trackBounds.width / 2, trackBounds.y + trackBounds.height);
            } else {
                g.drawLine(trackBounds.x, trackBounds.y + trackBounds.height/2,
                    trackBounds.x + trackBounds.width, trackBounds.y + trackBounds.height/2);
            }
        }
    }

    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {

        // Make sure we should actually paint something
        if (thumbBounds.isEmpty() || !scrollbar.isEnabled()) {
            // A disabled bar shows no thumb at all, only the track.
            return;
        }

        g.setColor(thumbColor);
        if (UIManager.getBoolean("ScrollBar.solidThumb")) {
            // Draw the thumb, inset by 2 pixels across the scroll direction.
            if (((JScrollBar)c).getOrientation() == JScrollBar.VERTICAL) {
                // Uses the same 2-pixel and 3-pixel trims as the solid track so thumb and track
                // line up.
                g.fillRect(thumbBounds.x + 2, thumbBounds.y,
                    thumbBounds.width - 3, thumbBounds.height);
                // Highlight
                if (thumbLightShadowColor != null) {
                    g.setColor(thumbLightShadowColor);
                    g.drawLine(thumbBounds.x + 2, thumbBounds.y,
                        thumbBounds.width - 2, thumbBounds.y);
                }
            } else {
                g.fillRect(thumbBounds.x, thumbBounds.y + 2,
                    thumbBounds.width, thumbBounds.height - 3);
                if (thumbLightShadowColor != null) {
                    g.setColor(thumbLightShadowColor);
                    g.drawLine(thumbBounds.x + thumbBounds.width - 1, thumbBounds.y + 2,
                        thumbBounds.x + thumbBounds.width - 1, thumbBounds.y + thumbBounds.height - 2);
                }
            }
        } else {
            int w = thumbBounds.width;
            int h = thumbBounds.height;

            g.translate(thumbBounds.x, thumbBounds.y);

            // Draw the dimples
            if (((JScrollBar)c).getOrientation() == JScrollBar.VERTICAL) {

                // Every second row gets a line from x=2 to w-3; a thumb 6 high gets rows 0, 2 and
                // 4.
                for(int i = 0; i < h; i += 2) {
                    g.drawLine(2, i, w - 1 - 2, i);
                }

            } else {  // JScrollBar.HORIZONTAL

                for(int i = 0; i < w; i += 2) {
                    g.drawLine(i, 2, i, h - 1 - 2);
                }
            }

            // Restores the origin so the caller's later painting is not shifted.
            g.translate(-thumbBounds.x, -thumbBounds.y);
        }
    }

    public void update(Graphics g, JComponent c) {
        SionUtilities.paintUI(g, c, this);
    }
}
