package de.lorvivia.clienttoolkit;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@code FontUtilites} class contains functions witch provide some Font manipulation functionality inclusive
 * underline.
 * @see java.awt.Font
 * @see java.awt.font.TextAttribute
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class FontUtilites {

    /**
     *  The {@code FontStyle} Enum represent the font style options.
     * @see #encodeFontStyle(EnumSet)
     * @see #decodeFontStyle(int)
     */
    public enum FontStyle {
        BOLD,
        ITALIC,
        UNDERLINE
    }

    // Bit for underline in the encoded style; it sits beside Font.BOLD (1) and Font.ITALIC (2), so
    // bold plus underline encodes as 5.
    private static final int FONT_STYLE_UNDERLINE_MASK = 0x04;
    // Stored under TextAttribute.UNDERLINE to switch underlining off, because an attribute cannot
    // simply be left out when deriving from a font that already has it.
    private static final Integer TEXT_ATTRIBUTE_UNDERLINE_OFF = -1;

    private FontUtilites() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Instances of FontUtilites can not be created.");
    }

    /**
     * Creates a new font with {@code family},{@code fontStyle} and {@code size}.<br>
     * If {@code family} is {@code null} no family attribute is set.
     * @param family name of the family.
     * @param fontStyle the style of the font.
     * @param size the size of the font.
     * @return a new {@code Font} instance.
     */
    @SuppressWarnings("SameParameterValue")
    public static Font createFont(String family, EnumSet<FontStyle> fontStyle, int size) {
        Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();

        if (family != null) {
            attributes.put(TextAttribute.FAMILY, family);
        }
        // Only styles that are present get an attribute; absent styles fall back to the defaults
        // of Font.getFont.
        if (fontStyle.contains(FontStyle.BOLD)) {
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        }
        if (fontStyle.contains(FontStyle.ITALIC)) {
            attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        if (fontStyle.contains(FontStyle.UNDERLINE)) {
            attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        attributes.put(TextAttribute.SIZE, size);

        return Font.getFont(attributes);
    }

    /**
     * Derivates a new font from a font with {@code fontStyle}.
     * @param font the font to derive from.
     * @param fontStyle the style of the new font.
     * @return a Font Instance with {@code fontStyle} style attribute.
     * @see #TEXT_ATTRIBUTE_UNDERLINE_OFF
     */
    @SuppressWarnings("unchecked")
    public static Font deriveFont(Font font, EnumSet<FontStyle> fontStyle) {
        // The cast lets the attribute map be filled; this relies on getAttributes returning a
        // fresh map each time.
        Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>) font.getAttributes();

        // Weight and posture are always written, so the result has exactly the requested bold and
        // italic state, whatever the source font had.
        attributes.put(TextAttribute.WEIGHT, (fontStyle.contains(FontStyle.BOLD)) ?
                TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
        attributes.put(TextAttribute.POSTURE, (fontStyle.contains(FontStyle.ITALIC)) ?
                TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
        // Underline is changed only when the request differs from the current state, so an
        // existing underline value is left as it is.
        if (fontStyle.contains(FontStyle.UNDERLINE) && !isFontUnderline(font)) {
            attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        } else if (!fontStyle.contains(FontStyle.UNDERLINE) && isFontUnderline(font)) {
            attributes.put(TextAttribute.UNDERLINE, TEXT_ATTRIBUTE_UNDERLINE_OFF);
        }

        return font.deriveFont(attributes);
    }

    /**
     * Returns the font styles {@link java.util.EnumSet} of the {@code font}.
     *
     * @param font a font instance
     * @return the font styles.
     * @see java.awt.Font#getStyle()
     * @see java.awt.font.TextAttribute
     */
    public static EnumSet<FontStyle> getFontStyle(Font font) {
        EnumSet<FontStyle> fontStyle = EnumSet.noneOf(FontStyle.class);

        if (font.isBold()) {
            fontStyle.add(FontStyle.BOLD);
        }
        if (font.isItalic()) {
            fontStyle.add(FontStyle.ITALIC);
        }
        if (isFontUnderline(font)) {
            fontStyle.add(FontStyle.UNDERLINE);
        }

        return fontStyle;
    }

    /**
     * Returns the underline attribute of the {@code Font}.
     * @param font the {@code Font} to inspect.
     * @return {@code true} when the {@code Font} has underline otherwise {@code false}.
     * @see #getFontStyle(Font)
     */
    public static boolean isFontUnderline(Font font) {
        Map<TextAttribute, ?> attributes = font.getAttributes();

        // Any non-null underline value counts as underlined, except
        // TEXT_ATTRIBUTE_UNDERLINE_OFF, so a font derived with underline removed reports
        // false here.
        Object underline = attributes.get(TextAttribute.UNDERLINE);
        return (underline != null) && !TEXT_ATTRIBUTE_UNDERLINE_OFF.equals(underline);
    }

    /**
     * Returns a string representation of the {@code Font}.<p>
     * The class name, the name of the font family, the name of the font, the style and the size.
     * @param font {@code Font} to convert.
     * @return a string representation of the {@code Font}.
     * @see java.awt.Font#toString()
     */
    public static String fontToString(Font font) {
        StringBuilder style = new StringBuilder();

        // Bold and italic are joined with no separator ("bolditalic"); only underline gets an "_"
        // before it.
        if (font.isBold()) {
            style.append("bold");
        }
        if (font.isItalic()) {
            style.append("italic");
        }
        if (isFontUnderline(font)) {
            if (style.length() > 0) {
                style.append("_");
            }
            style.append("underline");
        }
        if (style.length() == 0) {
            style.append("plain");
        }

        return font.getClass().getName() + "[family=" + font.getFamily() + ",name=" + font.getName()
                + ",style=" + style + ",size=" + font.getSize() + "]";
    }

    /**
     * Encode the given {@link java.util.EnumSet} of font styles into a int value.
     * @param fontStyle the font styles to encode.
     * @return a int value
     * @see #decodeFontStyle(int)
     * @see #FONT_STYLE_UNDERLINE_MASK
     */
    public static int encodeFontStyle(EnumSet<FontStyle> fontStyle) {
        // The inverse of decodeFontStyle; the result also works as a Font style value, because the
        // underline bit is outside BOLD|ITALIC.
        int style = Font.PLAIN;

        if (fontStyle.contains(FontStyle.BOLD)) {
            style |= Font.BOLD;
        }
        if (fontStyle.contains(FontStyle.ITALIC)) {
            style |= Font.ITALIC;
        }
        if (fontStyle.contains(FontStyle.UNDERLINE)) {
            style |= FONT_STYLE_UNDERLINE_MASK;
        }

        return style;
    }

    /**
     * Decode the int value into a {@link java.util.EnumSet} with {@link FontStyle}.
     * @param style the encoded font styles.
     * @return {@link java.util.EnumSet} with encoded font styles.
     * @see #encodeFontStyle(EnumSet)
     * @see #FONT_STYLE_UNDERLINE_MASK
     */
    public static EnumSet<FontStyle> decodeFontStyle(int style) {
        EnumSet<FontStyle> fontStyle = EnumSet.noneOf(FontStyle.class);

        // Bits other than the three known masks are ignored.
        if ((style & Font.BOLD) != 0) {
            fontStyle.add(FontStyle.BOLD);
        }
        if ((style & Font.ITALIC) != 0) {
            fontStyle.add(FontStyle.ITALIC);
        }
        if ((style & FONT_STYLE_UNDERLINE_MASK) != 0) {
            fontStyle.add(FontStyle.UNDERLINE);
        }

        return fontStyle;
    }

}
