/*
 * Sizes and paints labels with the icon and the icon-text gap scaled by the current scale factor.
 * installUI creates one reusable ScalableIcon wrapper, records the unscaled gap and registers a
 * listener shared by all labels, which rescales the wrapper and the gap when the scale factor or
 * the gap property changes. Both getPreferredSize and paint wrap the label's icon in that wrapper
 * and ask a CompoundLayoutCalculator for the icon and text rectangles. The text painters draw the
 * glyph vector prepared by paint. uninstallUI removes the listener, restores the unscaled gap and
 * drops the wrapper.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.ScalableIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.text.View;

/**
 * UI delegate for Sion Labels.
 * <ul>
 * <li>scaled icons and icon text gap</li>
 * </ul>
 */
public class SionLabelUI extends BasicLabelUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new SionLabelUI();
    }

    /**
     * Per-label scaling state: scaledIcon is the single wrapper reused for every icon this
     * delegate draws, iconTextGap is the unscaled gap, and iconTextGapLocked marks the delegate's
     * own gap writes so the listener ignores them.
     */
    protected static class LabelScaleCache extends ScalableUISupport.ScaleCache
    {
        public ScalableIcon scaledIcon;
        public int iconTextGap;
        public boolean iconTextGapLocked;
    }

    /**
     * Stores the unscaled gap and writes the rounded scaled value to the label, e.g. gap 4 at
     * factor 1.5 gives 6. The lock is held around setIconTextGap because that call fires an
     * iconTextGap change, which would otherwise be taken as a new unscaled gap and scaled a second
     * time.
     */
    protected static void setScaledIconTextGap(JLabel label, LabelScaleCache scaleCache, int iconTextGap)
    {
        scaleCache.iconTextGap=iconTextGap;
        scaleCache.iconTextGapLocked=true;
        label.setIconTextGap((int)Math.round((double)iconTextGap*scaleCache.scaleFactor));
        scaleCache.iconTextGapLocked=false;
    }

    /**
     * Besides the base handling, treats a gap change made from outside as a new unscaled value; it
     * finds the label's cache under the scaleCache client property.
     */
    protected static PropertyChangeListener propertyChangeHandler = new ScalableUISupport.PropertyChangeHandler()
    {
        @Override
        public void propertyChange(PropertyChangeEvent e)
        {
            super.propertyChange(e);
            String name = e.getPropertyName();
            JLabel label = (JLabel)e.getSource();
            LabelScaleCache scaleCache = (LabelScaleCache)label.getClientProperty("scaleCache");
            // Events fired by setScaledIconTextGap arrive while the lock is set and are skipped.
            if("iconTextGap".equals(name) && !scaleCache.iconTextGapLocked)
            {
                setScaledIconTextGap(label, scaleCache, (Integer)e.getNewValue());
            }
        }

        // Passes the new factor to the icon wrapper and reapplies the stored unscaled gap, so the
        // label's gap always derives from the base value rather than from the previous scaled one.
        @Override
        public void scaleFactorChanged(JComponent c, ScalableUISupport.ScaleCache scaleCache)
        {
            LabelScaleCache labelScaleCache = (LabelScaleCache)scaleCache;
            labelScaleCache.scaledIcon.setScaleFactor(scaleCache.scaleFactor);
            setScaledIconTextGap((JLabel)c, labelScaleCache, labelScaleCache.iconTextGap);
        }
    };

    /**
     * paint fills paintCalc, and the text painters read its glyph vector; layoutCalc serves
     * getPreferredSize only, so sizing never replaces the paint layout.
     */
    protected CompoundLayoutCalculator paintCalc = new CompoundLayoutCalculator();
    protected CompoundLayoutCalculator layoutCalc = new CompoundLayoutCalculator();
    protected Rectangle layoutViewR = new Rectangle();
    protected Insets viewInsets = new Insets(0, 0, 0, 0);
    /**
     * createUI returns a new delegate for each label, so each label gets its own cache.
     */
    protected LabelScaleCache scaleCache = new LabelScaleCache();

    @Override
    public void installUI(JComponent c)
    {
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, "Label.");
        JLabel label = (JLabel)c;
        installIcons(label);
        // The gap is captured before the listener is registered, so it is the unscaled base for
        // all later scaling.
        scaleCache.iconTextGap = label.getIconTextGap();
        ScalableUISupport.installScalableUI(c, scaleCache, propertyChangeHandler);
    }

    @Override
    public void uninstallUI(JComponent c)
    {
        ScalableUISupport.uninstallScalableUI(c, propertyChangeHandler);
        JLabel label = (JLabel)c;
        uninstallIcons(label);
        // Runs after the listener is removed, so writing back the unscaled gap is not handled as a
        // new base.
        label.setIconTextGap(scaleCache.iconTextGap);
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    /**
     * Paints the mnemonic underline using a {@link GlyphVector}.
     * @param l JLabel
     * @param g Graphics
     * @param s String
     * @param textX x to paint text
     * @param textY y to paint text
     */
    @Override
    protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY)
    {
        int mnemIndex = l.getDisplayedMnemonicIndex();
        g.setColor(SionColors.getButtonForeground(l));
        Graphics2D g2 = (Graphics2D)g;
        // The string s is not used; the text comes from the glyph vector that paintCalc prepared
        // during the current paint call.
        GlyphVector gv = paintCalc.getGlyphVector();
        SionUtilities.drawGlyphVectorUnderlineCharAt(g2, gv, textX, textY, mnemIndex);
    }

    /**
     * Paints the mnemonic underline using a {@link GlyphVector}.
     * @param l JLabel
     * @param g Graphics
     * @param s String
     * @param textX x to paint text
     * @param textY y to paint text
     */
    @Override
    protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY)
    {
        int mnemIndex = l.getDisplayedMnemonicIndex();
        Graphics2D g2 = (Graphics2D)g;
        GlyphVector gv = paintCalc.getGlyphVector();
        // Nothing is drawn when the layout produced no glyph vector; otherwise the colour lookup
        // is the same as for enabled text.
        if(gv!=null)
        {
            Color fg = SionColors.getButtonForeground(l);
            g.setColor(fg);
            SionUtilities.drawGlyphVectorUnderlineCharAt(g2, gv, textX, textY, mnemIndex);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c)
    {
        JLabel label = (JLabel)c;
        String text = label.getText();
        // The disabled icon is used when the label is disabled, and it is then wrapped so the
        // measured size reflects the scale factor.
        Icon icon = (label.isEnabled()) ? label.getIcon() : label.getDisabledIcon();
        icon = getScaledIcon(icon);
        Insets insets = label.getInsets(viewInsets);
        Font font = label.getFont();
        int dx = insets.left + insets.right;
        int dy = insets.top + insets.bottom;
        // Lays out in an almost unbounded view (Short.MAX_VALUE on each side) and takes the union
        // of the icon and text rectangles. For example, an icon at x 0..16 and text at x 20..80
        // give a width of 80 before the insets are added.
        if((text!=null) && (font != null))
        {
            // layout to get the minimum size for text and icon
            layoutViewR.x = dx;
            layoutViewR.y = dy;
            layoutViewR.height = Short.MAX_VALUE;
            layoutViewR.width = Short.MAX_VALUE;
            layoutCalc.set(label, null, layoutViewR, icon);
            // combine rectangles
            Rectangle iconR = layoutCalc.getIconR();
            Rectangle textR = layoutCalc.getTextR();
            int x1 = Math.min(iconR.x, textR.x);
            int x2 = Math.max(iconR.x + iconR.width, textR.x + textR.width);
            int y1 = Math.min(iconR.y, textR.y);
            int y2 = Math.max(iconR.y + iconR.height, textR.y + textR.height);
            // calculate width and height
            Dimension rv = new Dimension(x2 - x1, y2 - y1);
            rv.width += dx;
            rv.height += dy;
            // done
            return rv;
        }
        // Without text or font, only the icon, if any, is counted; with no icon, the size is just
        // the insets.
        if(icon == null) return new Dimension(dx, dy);
        return new Dimension(icon.getIconWidth()+dx, icon.getIconHeight()+dy);
    }

    @Override
    public void paint(final Graphics g, final JComponent c)
    {
        JLabel label = (JLabel)c;
        String text = label.getText();
        // icon depending on the enabled state
        Icon icon = (label.isEnabled()) ? label.getIcon() : label.getDisabledIcon();
        // Nothing to draw when there is neither an icon nor text.
        if ((icon == null) && (text == null))
            return;
        icon = getScaledIcon(icon);
        // get html view if available
        View v = (View)c.getClientProperty(BasicHTML.propertyKey);
        // paint label
        paintCalc.set(label, (Graphics2D)g, null, icon);
        String clippedText = paintCalc.getRenderText();
        // paint icon
        if (icon != null)
        {
            Rectangle r = paintCalc.getIconR();
            icon.paintIcon(c, g, r.x, r.y);
        }
        // paint text
        if (text != null)
        {
            if (v != null)
            {
                // install html colors and paint html
                SionUtilities.installButtonForeground(label, UIManager.getColor("Label.foreground"));
                // The view is read again after the colours are installed, so the view that gets
                // painted is the one currently on the label.
                v = (View)c.getClientProperty(BasicHTML.propertyKey);
                v.paint(g, paintCalc.getTextR());
            }
            else
            {
                int textX = paintCalc.getTextRenderPoint().x;
                int textY = paintCalc.getTextRenderPoint().y;
                if (label.isEnabled())
                    paintEnabledText(label, g, clippedText, textX, textY);
                else
                    paintDisabledText(label, g, clippedText, textX, textY);
            }
        }
    }

    @Override
    public void update(Graphics g, JComponent c)
    {
        SionUtilities.paintUI(g, c, this);
    }

    /**
     * Returns the same wrapper object on every call, rewrapped around the given icon, so each
     * result must be used before the next call. It needs installIcons to have run.
     */
    protected Icon getScaledIcon(Icon icon)
    {
        if(icon==null) return null;
        scaleCache.scaledIcon.setWrappedIcon(icon);
        return scaleCache.scaledIcon;
    }

    protected void installIcons(JLabel label)
    {
        // Starts with no icon and factor 1.0; scaleFactorChanged updates the factor.
        scaleCache.scaledIcon = new ScalableIcon(null, 1.0d);
    }

    protected void uninstallIcons(JLabel label)
    {
        scaleCache.scaledIcon = null;
    }
}
