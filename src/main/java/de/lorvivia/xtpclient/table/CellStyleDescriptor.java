/*
 * Describes one kind of styleable table cell and works out its default foreground, background,
 * font, alternating flag and formatting. Each getDefaultX method first tries an explicit value on
 * the style's parent for the same cell style index. It then tries a value from an overridable
 * getThemeX hook, and for indices above 1 it finally uses the style's own index-0 value, otherwise
 * returning null. The static getThemeX helpers read theme values from UIManager through a
 * four-step key fallback and return the caller's default when no key is set. A bit mask of
 * SETTABLE_ constants records which attributes may be changed, and shared constants give own buy
 * and sell order cells a bold font with green or red text.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Style;

import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

public class CellStyleDescriptor implements Cloneable {
    private static final Logger logger = Logger.getLogger(CellStyleDescriptor.class.getName());
    /**
     * Each SETTABLE_ value is a distinct power of two, so several can be OR-ed into one mask and
     * tested together with isSettable.
     */
    public static final int SETTABLE_FOREGROUND = 1;
    public static final int SETTABLE_BACKGROUND = 2;
    public static final int SETTABLE_FONT = 4;
    public static final int SETTABLE_ALTERNATING = 8;
    public static final int SETTABLE_FORMATTING = 16;
    public static final int SETTABLE_FONT_FIXED = 32;
    public static final int SETTABLE_FONT_PROP = 64;

    /**
     * Returns the themed foreground for this style and id, or defaultValue when none of the keys
     * tried by getThemeProperty is set. The stored value is cast, so it has to be a Color.
     */
    public static Color getThemeForeground(String styleID, String id, Color defaultValue) {
        Color value = (Color) getThemeProperty(styleID, id, "foreground");
        if (value == null)
            return defaultValue;
        else
            return value;
    }

    public static Color getThemeBackground(String styleID, String id, Color defaultValue) {
        Color value = (Color) getThemeProperty(styleID, id, "background");
        if (value == null)
            return defaultValue;
        else
            return value;
    }

    public static Font getThemeFont(String styleID, String id, Font defaultValue) {
        Font value = (Font) getThemeProperty(styleID, id, "font");
        if (value == null)
            return defaultValue;
        else
            return value;
    }

    public static Boolean getThemeAlternating(String styleID, String id, Boolean defaultValue) {
        Boolean value = (Boolean) getThemeProperty(styleID, id, "alternating");
        if (value == null)
            return defaultValue;
        else
            return value;
    }

    /**
     * The Boolean is unboxed only after the null check, so a missing theme key yields defaultValue
     * rather than a NullPointerException.
     */
    public static boolean getThemeFormattingGroupingUsed(String styleID, String columnID, boolean defaultValue) {
        Boolean value = (Boolean) getThemeProperty(styleID, columnID, "groupingUsed");
        if (value == null)
            return defaultValue;
        else
            return value;
    }

    public static int getThemeFormattingFractionMinDigits(String styleID, String columnID, int defaultValue) {
        Integer value = (Integer) getThemeProperty(styleID, columnID, "fractionMinDigits");
        if (value == null)
            return defaultValue;
        else
            return value;
    }

    public static int getThemeFormattingFractionMaxDigits(String styleID, String columnID, int defaultValue) {
        Integer value = (Integer) getThemeProperty(styleID, columnID, "fractionMaxDigits");
        if (value == null)
            return defaultValue;
        else
            return value;
    }

    public static boolean getThemeFormattingHideZero(String styleID, String columnID, boolean defaultValue) {
        Boolean value = (Boolean) getThemeProperty(styleID, columnID, "hideZero");
        if (value == null)
            return defaultValue;
        else
            return value;
    }

    public static DateFormat getThemeNotTodayFormat(String styleID, String columnID, DateFormat defaultValue) {
        return getThemeDateFormatProperty(styleID, columnID, "notTodayFormat", defaultValue);
    }

    public static DateFormat getThemeTodayFormat(String styleID, String columnID, DateFormat defaultValue) {
        return getThemeDateFormatProperty(styleID, columnID, "todayFormat", defaultValue);
    }

    /**
     * The theme value is a pattern string, and a new SimpleDateFormat is built from it on every
     * call. An invalid pattern is logged as a warning and the default is returned, as when no
     * pattern is set.
     */
    private static DateFormat getThemeDateFormatProperty(String styleID, String columnID, String propertyKey, DateFormat defaultValue) {
        String formatStr = (String) getThemeProperty(styleID, columnID, propertyKey);
        if (formatStr != null) {
            try {
                return new SimpleDateFormat(formatStr);
            } catch (IllegalArgumentException e) {
                logger.log(Level.WARNING, "invalid date format specified", e);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Tries keys from most to least specific and stops at the first non-null value. For example,
     * styleID "dark", id "price" and key "font" try "dark.price#TableTheme.font", then
     * ".price#TableTheme.font", then "dark.#TableTheme.font", then "TableTheme.font".
     * UIManager.get returns null for unset keys, so null means no level is set.
     */
    private static Object getThemeProperty(String styleID, String id, String propertyKey) {
        Object value = UIManager.get(styleID + "." + id + "#TableTheme." + propertyKey);
        if (value == null)
            value = UIManager.get("." + id + "#TableTheme." + propertyKey);
        if (value == null)
            value = UIManager.get(styleID + ".#TableTheme." + propertyKey);
        if (value == null)
            value = UIManager.get("TableTheme." + propertyKey);
        return value;
    }

    /**
     * Bold font through BoldCellStyleDescriptor, with the foreground taken from the theme or else
     * the skin's green. Only foreground and font are marked settable.
     */
    public static final CellStyleDescriptor ownActiveBuyOrdersStyleDescriptor = new BoldCellStyleDescriptor("ownbuyorder", "CellStyleDescriptor.ownActiveBuyOrderCellStyleName", SETTABLE_FOREGROUND | SETTABLE_FONT) {
        @Override
        protected Color getThemeForeground(Style style, int cellStyleIndex) {
            return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getGreenForeground());
        }
    };
    public static final CellStyleDescriptor ownActiveSellOrdersStyleDescriptor = new BoldCellStyleDescriptor("ownsellorder", "CellStyleDescriptor.ownActiveSellOrderCellStyleName", SETTABLE_FOREGROUND | SETTABLE_FONT) {
        @Override
        protected Color getThemeForeground(Style style, int cellStyleIndex) {
            return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getRedForeground());
        }
    };
    /**
     * The inactive variants use the same skin colours as the active ones but made darker with
     * Color.darker, unless the theme sets a foreground.
     */
    public static final CellStyleDescriptor ownInactiveBuyOrdersStyleDescriptor = new BoldCellStyleDescriptor("ownInactiveBuyOrder", "CellStyleDescriptor.ownInactiveBuyOrderCellStyleName", SETTABLE_FOREGROUND | SETTABLE_FONT) {
        @Override
        protected Color getThemeForeground(Style style, int cellStyleIndex) {
            return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getGreenForeground().darker());
        }
    };
    public static final CellStyleDescriptor ownInactiveSellOrdersStyleDescriptor = new BoldCellStyleDescriptor("ownInactiveSellOrder", "CellStyleDescriptor.ownInactiveSellOrderCellStyleName", SETTABLE_FOREGROUND | SETTABLE_FONT) {
        @Override
        protected Color getThemeForeground(Style style, int cellStyleIndex) {
            return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getRedForeground().darker());
        }
    };

    /**
     * Overrides only the font hook: it returns the theme font, or else the style's index-0 table
     * font derived with the given Font style constant.
     */
    public static class DerivedFontCellStyleDescriptor extends CellStyleDescriptor {
        private final int style;

        public DerivedFontCellStyleDescriptor(String id, String name, int settable, int style) {
            super(id, name, settable);
            this.style = style;
        }

        @Override
        protected Font getThemeFont(Style style, int cellStyleIndex) {
            // The parameter named style hides the int field here, so this.style is needed to pass
            // the Font constant to deriveFont.
            return CellStyleDescriptor.getThemeFont(style.getDescriptor().getID(), getID(), style.getTableCellFont(0).deriveFont(this.style));
        }
    }

    public static class BoldCellStyleDescriptor extends DerivedFontCellStyleDescriptor {
        public BoldCellStyleDescriptor(String id, String name, int settable) {
            super(id, name, settable, Font.BOLD);
        }
    }

    /**
     * key and name are alternatives: getName looks up the message key while it is non-null, and
     * setName clears the key so the plain name is used instead.
     */
    private String id;
    private String key;
    private String name;
    private int settable;

    /**
     * name stays null until setName is called; until then getName relies only on the key.
     */
    public CellStyleDescriptor(String id, String key, int settable) {
        this.id = id;
        this.key = key;
        this.settable = settable;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public int getSettable() {
        return settable;
    }

    public String getName() {
        return key != null ? Messages.getString(key) : name;
    }

    public void setName(String name) {
        this.key = null;
        this.name = name;
    }

    /**
     * True only when every bit of set is present in settable. For example, with settable =
     * FOREGROUND|FONT = 5, isSettable(1) gives 1 & 5 = 1, which is true, while isSettable(3) gives
     * 3 & 5 = 1 ≠ 3, which is false. isSettable(0) is always true.
     */
    public boolean isSettable(int set) {
        return ((set & settable) == set);
    }

    /**
     * The base hook supplies no theme value, so resolution falls through to the index-0 fallback
     * unless a subclass overrides it.
     */
    protected Color getThemeBackground(Style style, int cellStyleIndex) {
        return null;
    }

    /**
     * Final, so subclasses can change only the theme step, not the order: explicit parent value
     * first, then theme, then fallback.
     */
    public final Color getDefaultBackground(Style style, int cellStyleIndex) {
        Color background = Style.getExplicitBackground(style.getParent(), cellStyleIndex);
        if (background != null)
            return background;
        background = getThemeBackground(style, cellStyleIndex);
        if (background != null)
            return background;
        // Indices above 1 inherit the style's index-0 background, while indices 0 and 1 end with
        // null. The same rule holds for the foreground, font, alternating and formatting
        // resolvers.
        if (cellStyleIndex > 1)
            return style.getTableCellBackground(0);
        else
            return null;
    }

    protected Color getThemeForeground(Style style, int cellStyleIndex) {
        return null;
    }

    public final Color getDefaultForeground(Style style, int cellStyleIndex) {
        Color foreground = Style.getExplicitForeground(style.getParent(), cellStyleIndex);
        if (foreground != null)
            return foreground;
        foreground = getThemeForeground(style, cellStyleIndex);
        if (foreground != null)
            return foreground;
        if (cellStyleIndex > 1)
            return style.getTableCellForeground(0);
        else
            return null;
    }

    protected Font getThemeFont(Style style, int cellStyleIndex) {
        return null;
    }

    public final Font getDefaultFont(Style style, int cellStyleIndex) {
        Font font = Style.getExplicitFont(style.getParent(), cellStyleIndex);
        if (font != null)
            return font;
        font = getThemeFont(style, cellStyleIndex);
        if (font != null)
            return font;
        if (cellStyleIndex > 1)
            return style.getTableCellFont(0);
        else
            return null;
    }

    protected Boolean getThemeAlternating(Style style, int cellStyleIndex) {
        return null;
    }

    /**
     * Unlike the other getDefaultX methods this one is not final, so a subclass may replace the
     * whole resolution order.
     */
    public Boolean getDefaultAlternating(Style style, int cellStyleIndex) {
        Boolean alternating = Style.getExplicitAlternating(style.getParent(), cellStyleIndex);
        if (alternating != null)
            return alternating;
        alternating = getThemeAlternating(style, cellStyleIndex);
        if (alternating != null)
            return alternating;
        if (cellStyleIndex > 1)
            return style.getTableCellAlternating(0);
        else
            return null;
    }

    protected GeneralTableCellFormatting getThemeFormatting(Style style, int cellStyleIndex) {
        return null;
    }

    public final GeneralTableCellFormatting getDefaultFormatting(Style style, int cellStyleIndex) {
        GeneralTableCellFormatting formatting = Style.getExplicitFormatting(style.getParent(), cellStyleIndex);
        if (formatting != null)
            return formatting;
        formatting = getThemeFormatting(style, cellStyleIndex);
        if (formatting != null)
            return formatting;
        if (cellStyleIndex > 1)
            return style.getTableCellFormatting(0);
        else
            return null;
    }

    /**
     * A shallow Object.clone, so the fields are shared with the original. The class implements
     * Cloneable, so the catch branch logs at SEVERE and returns null only if the clone is refused
     * anyway.
     */
    @Override
    public CellStyleDescriptor clone() {
        try {
            return (CellStyleDescriptor) super.clone();
        } catch (CloneNotSupportedException e) {
            logger.log(Level.SEVERE, "Inexplicably unable to clone a CellStyleDescriptor", e);
            return null;
        }
    }
}
