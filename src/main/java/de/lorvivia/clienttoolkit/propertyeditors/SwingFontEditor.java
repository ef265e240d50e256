/*
 * Edits a java.awt.Font property with a panel of widgets: a family combo box, a numeric size
 * field, four style toggles (plain, italic, bold, underline) and a preview label. User edits come
 * from combo actions, toggle clicks and every change to the size text, and go through
 * actionPerformed or updateValue. There a new Font is built with FontUtilites.createFont and
 * stored with super.setValue. Values set from outside flow the other way through
 * editorChangeValue, which moves the widgets to match. The valueSet flag is raised around that
 * update so the listeners ignore the events those widget changes fire. Nested subclasses limit the
 * family list to fixed-width or proportional installed fonts.
 */
package de.lorvivia.clienttoolkit.propertyeditors;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.FontUtilites;
import de.lorvivia.clienttoolkit.NumericTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.beans.PropertyEditorSupport;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SwingFontEditor extends PropertyEditorSupport implements ActionListener {

    /**
     * Family combo is 120x20 and size field 50x20. Each is pinned as preferred, minimum and
     * maximum size so BoxLayout neither stretches nor shrinks it.
     */
    protected static final Dimension MEDIUM_DIMENSION = new Dimension(120, 20);
    protected static final Dimension SMALL_DIMENSION = new Dimension(50, 20);
    /**
     * Each style toggle and its FontDisplay icon share this 20x30 size.
     */
    private final static int BUTTON_WIDTH = 20;
    private final static int BUTTON_HEIGHT = 30;
    private final static Dimension BUTTON_SIZE = new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);
    /**
     * Family names offered by the combo, in list order. editorChangeValue searches this array to
     * turn a font's name into a combo index.
     */
    private String[] fonts;

    /**
     * Centers the component on both axes within its BoxLayout row.
     */
    protected static final void setAlignment(JComponent c) {
        c.setAlignmentX(0.5F);
        c.setAlignmentY(0.5F);
    }
    /**
     * Styles picked on the toggles or taken from the last set font; an empty set means plain.
     */
    private EnumSet<FontUtilites.FontStyle> selectedStyle = EnumSet.noneOf(FontUtilites.FontStyle.class);
    private JComboBox familyNameCombo;
    private NumericTextField fontSizeSpinner;
    private JToggleButton pButton;
    private JToggleButton iButton;
    private JToggleButton bButton;
    private JToggleButton uButton;
    private FontDisplay iDisplay;
    private FontDisplay pDisplay;
    private FontDisplay bDisplay;
    private FontDisplay uDisplay;
    private JLabel labelDisplay;
    protected JPanel panel;
    /**
     * True only while setValue updates the widgets; during that time actionPerformed and
     * updateValue return at once.
     */
    private boolean valueSet;

    // A font counts as fixed width when all ASCII letters and digits with a non-zero width share the same width.
    private static List<String> filterFontsByFixedWidthness(List<String> allFonts, boolean wantFixedWidth) {
        List<String> filteredFamilyNames = new ArrayList<>();
        // The 1x1 image only supplies a Graphics that can report font metrics.
        BufferedImage bufferedImage = new BufferedImage(1, 1, 2);
        Graphics graphics = bufferedImage.createGraphics();

        for (String fontFamilyName : allFonts) {
            boolean isFixedWidth = true;
            int fontStyle = 0;
            int fontSize = 12;
            Font font = new Font(fontFamilyName, fontStyle, fontSize);
            FontMetrics fontMetrics = graphics.getFontMetrics(font);
            int firstWidth = -1;
            int[] widths = fontMetrics.getWidths();

            // Code points 0 to 127 cover the ten digits and both alphabets, and '0' comes first,
            // so its width is the reference. Later glyphs of width zero are skipped. Example:
            // widths of 7 for '0' and 'A' but 3 for 'i' mark the family proportional at 'i'.
            for (int codePoint = 0; codePoint < 128; ++codePoint) {
                if (Character.isValidCodePoint(codePoint) && Character.isLetterOrDigit(codePoint)) {
                    int charWidth = widths[codePoint];
                    if (firstWidth == -1) {
                        firstWidth = charWidth;
                    } else if (charWidth != firstWidth && charWidth != 0) {
                        isFixedWidth = false;
                        break;
                    }
                }
            }

            // One pass serves both filters: a family is kept when its measured result equals
            // wantFixedWidth.
            if (isFixedWidth == wantFixedWidth) {
                filteredFamilyNames.add(fontFamilyName);
            }
        }

        graphics.dispose();
        return filteredFamilyNames;
    }

    public static class FixedFont {
    }

    public static class PropFont {
    }

    /**
     * Offers only families that pass the fixed-width test. Each construction measures every
     * installed family again.
     */
    public static class SwingFixedFontEditor extends SwingFontEditor {

        public SwingFixedFontEditor() {
            super(SwingFontEditor.filterFontsByFixedWidthness(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()), true));
        }
    }

    /**
     * Proportional counterpart: keeps the families that fail the fixed-width test.
     */
    public static class SwingPropFontEditor extends SwingFontEditor {

        public SwingPropFontEditor() {
            super(SwingFontEditor.filterFontsByFixedWidthness(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()), false));
        }
    }

    public SwingFontEditor() {
        this(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
    }

    /**
     * The list is copied into the array behind the combo. It must hold at least one name, because
     * the preview label starts out showing the first entry.
     */
    public SwingFontEditor(List<String> fonts) {
        this.fonts = fonts.toArray(new String[fonts.size()]);
        // A null style gives the plain toggle an icon with no style added.
        pDisplay = new FontDisplay(null);
        pButton = new JToggleButton(pDisplay);
        pButton.setToolTipText(CTMessages.getString("SwingFontEditor.plainStyleTooltipText"));
        iDisplay = new FontDisplay(FontUtilites.FontStyle.ITALIC);
        iButton = new JToggleButton(iDisplay);
        iButton.setToolTipText(CTMessages.getString("SwingFontEditor.italicStyleTooltipText"));
        bDisplay = new FontDisplay(FontUtilites.FontStyle.BOLD);
        bButton = new JToggleButton(bDisplay);
        bButton.setToolTipText(CTMessages.getString("SwingFontEditor.boldStyleTooltipText"));
        uDisplay = new FontDisplay(FontUtilites.FontStyle.UNDERLINE);
        uButton = new JToggleButton(uDisplay);
        uButton.setToolTipText(CTMessages.getString("SwingFontEditor.underlineStyleTooltipText"));
        initializeButton(pButton);
        initializeButton(iButton);
        initializeButton(bButton);
        initializeButton(uButton);
        labelDisplay = new JLabel(fonts.get(0));
        labelDisplay.setAlignmentX(0.0F);
        labelDisplay.setPreferredSize(new Dimension(250, 30));
        labelDisplay.setMinimumSize(new Dimension(250, 30));
        initializeComboBoxes();
        // Top row holds family, gap, size, gap, then the four toggles. The vertical panel puts the
        // preview label below it, and both are left aligned with alignment X of 0.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(familyNameCombo);
        p.add(Box.createRigidArea(new Dimension(5, 0)));
        p.add(fontSizeSpinner);
        p.add(Box.createRigidArea(new Dimension(5, 0)));
        p.add(pButton);
        p.add(iButton);
        p.add(bButton);
        p.add(uButton);
        p.setAlignmentX(0.0F);
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(p);
        panel.add(labelDisplay);
    }

    /**
     * Border, focus ring and fill are turned off, so the icon's grey or black text is the only
     * selection cue. Clicks go to actionPerformed.
     */
    private void initializeButton(JToggleButton b) {
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setContentAreaFilled(false);
        b.setPreferredSize(BUTTON_SIZE);
        b.setMaximumSize(BUTTON_SIZE);
        b.setMinimumSize(BUTTON_SIZE);
        b.addActionListener(this);
        setAlignment(b);
    }

    private void initializeComboBoxes() {
        familyNameCombo = new JComboBox<>(fonts);
        fontSizeSpinner = new NumericTextField(false, false, false);
        fontSizeSpinner.setMinValue(1.0);
        familyNameCombo.setPreferredSize(MEDIUM_DIMENSION);
        familyNameCombo.setMinimumSize(MEDIUM_DIMENSION);
        familyNameCombo.setMaximumSize(MEDIUM_DIMENSION);
        familyNameCombo.addActionListener(this);
        setAlignment(familyNameCombo);
        fontSizeSpinner.setPreferredSize(SMALL_DIMENSION);
        fontSizeSpinner.setMaximumSize(SMALL_DIMENSION);
        fontSizeSpinner.setMinimumSize(SMALL_DIMENSION);
        // Every insert, removal or attribute change in the size text builds a new Font, so typing
        // a two-digit size stores two fonts in turn.
        fontSizeSpinner.getDocument().addDocumentListener(new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                updateValue();
            }

            public void insertUpdate(DocumentEvent e) {
                updateValue();
            }

            public void changedUpdate(DocumentEvent e) {
                updateValue();
            }
        });
        setAlignment(fontSizeSpinner);
    }

    /**
     * Toggle clicks rebuild the style set. Combo actions skip that block, keep the current style
     * and only re-read family and size.
     */
    public void actionPerformed(ActionEvent evt) {
        if (valueSet) {
            return;
        }
        Object obj = evt.getSource();
        if (obj instanceof AbstractButton) {
            selectedStyle.clear();
            // Plain clears the other three toggles and leaves the set empty. Any other toggle
            // turns plain off and rebuilds the set from the three: with bold on, clicking italic
            // yields {ITALIC, BOLD}.
            if (obj == pButton) {
                iButton.setSelected(false);
                bButton.setSelected(false);
                uButton.setSelected(false);
            } else {
                pButton.setSelected(false);
                if (iButton.isSelected()) {
                    selectedStyle.add(FontUtilites.FontStyle.ITALIC);
                }
                if (bButton.isSelected()) {
                    selectedStyle.add(FontUtilites.FontStyle.BOLD);
                }
                if (uButton.isSelected()) {
                    selectedStyle.add(FontUtilites.FontStyle.UNDERLINE);
                }
            }
        }
        updateValue();
    }

    /**
     * Builds a font from the widgets and stores it via super.setValue, which notifies property
     * listeners without running this class's setValue. The widgets are therefore not reset from
     * inside their own events. family is null when no combo item is selected.
     */
    private void updateValue() {
        if (valueSet) {
            return;
        }
        String family = (String) familyNameCombo.getSelectedItem();
        int size = fontSizeSpinner.getIntValue();
        super.setValue(FontUtilites.createFont(family, selectedStyle, size));
    }

    @Override
    public Component getCustomEditor() {
        return panel;
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    /**
     * Moves the widgets to match a font. A null font clears the combo selection, sets the size to
     * 0 and shows placeholder text. Toggles, icons and selectedStyle are left as they were.
     */
    private void editorChangeValue(Font font) {
        if (font == null) {
            this.familyNameCombo.setSelectedIndex(-1);
            this.fontSizeSpinner.setIntValue(0);
            this.labelDisplay.setText(CTMessages.getString("SwingFontEditor.nullFontLabelText"));
        } else {
            // Matches on getName, while the icons and label use getFamily. A name missing from the
            // array leaves the combo on its previous item.
            for (int i = 0; i < this.fonts.length; ++i) {
                if (this.fonts[i].equals(font.getName())) {
                    this.familyNameCombo.setSelectedIndex(i);
                    break;
                }
            }

            this.fontSizeSpinner.setIntValue(font.getSize());
            // Replaces the style set with the font's own, so a later combo action or size edit
            // keeps these styles.
            selectedStyle = FontUtilites.getFontStyle(font);
            List<String> styleNames = new ArrayList<>();
            if (this.selectedStyle.isEmpty()) {
                // Each toggle is set to match the new font's styles.
                this.pButton.setSelected(true);
                this.iButton.setSelected(false);
                this.bButton.setSelected(false);
                this.uButton.setSelected(false);
                styleNames.add(CTMessages.getString("SwingFontEditor.plainFontStyleName"));
            } else {
                // All toggles are cleared first. Each style present then turns its toggle back on
                // and adds its display name, in italic, bold, underline order.
                this.pButton.setSelected(false);
                this.iButton.setSelected(false);
                this.bButton.setSelected(false);
                this.uButton.setSelected(false);
                if (this.selectedStyle.contains(FontUtilites.FontStyle.ITALIC)) {
                    this.iButton.setSelected(true);
                    styleNames.add(CTMessages.getString("SwingFontEditor.italicFontStyleName"));
                }

                if (this.selectedStyle.contains(FontUtilites.FontStyle.BOLD)) {
                    this.bButton.setSelected(true);
                    styleNames.add(CTMessages.getString("SwingFontEditor.boldFontStyleName"));
                }

                if (this.selectedStyle.contains(FontUtilites.FontStyle.UNDERLINE)) {
                    this.uButton.setSelected(true);
                    styleNames.add(CTMessages.getString("SwingFontEditor.underlineFontStyleName"));
                }
            }
            String style = "";

            // Joins the names by applying the list format to the text so far and the next name,
            // starting from an empty string.
            for (String styleName : styleNames) {
                style = MessageFormat.format(CTMessages.getString("SwingFontEditor.fontStyleListFormat"), style, styleName);
            }
            String family = font.getFamily();
            this.iDisplay.setFamily(family);
            this.pDisplay.setFamily(family);
            this.bDisplay.setFamily(family);
            this.uDisplay.setFamily(family);
            this.labelDisplay.setFont(font);
            // The label is drawn in the font itself and reads family, style list and size.
            this.labelDisplay.setText(MessageFormat.format(CTMessages.getString("SwingFontEditor.fontLabelFormat"), family, style, Integer.toString(font.getSize())));
            this.panel.revalidate();
            this.panel.repaint();
        }

    }

    /**
     * super.setValue runs first, so listeners see the new value before the widgets move. valueSet
     * is raised only for the widget update.
     */
    public void setValue(Object value) {
        super.setValue(value);
        this.valueSet = true;
        this.editorChangeValue((Font) value);
        this.valueSet = false;
    }

    public boolean isPaintable() {
        return true;
    }

    public void paintValue(Graphics g, Rectangle rect) {
        Font oldFont = g.getFont();
        Font font;
        // A null value paints nothing, since TextLayout needs a font.
        font = (Font) this.getValue();
        if (font == null) {
            return;
        }
        g.setFont(font);
        // Centers the sample vertically. With a rect height of 20 and a text height of 10,
        // topInset is 5 and the baseline is drawn at y 15.
        TextLayout tl = new TextLayout(CTMessages.getString("SwingFontEditor.sampleText"), font, g.getFontMetrics().getFontRenderContext());
        float textHeight = (float) tl.getBounds().getHeight();
        float topInset = (rect.height - textHeight) / 2.0F;
        tl.draw((Graphics2D) g, 0.0F, topInset + textHeight);
        g.setFont(oldFont);
    }

    /**
     * The style is written as its int constant: bold Serif at 12 gives new java.awt.Font("Serif",
     * 1, 12).
     */
    public String getJavaInitializationString() {
        Font font = (Font) this.getValue();
        return "new java.awt.Font(\"" + font.getFamily() + "\", " + font.getStyle() + ", " + font.getSize() + ")";
    }

    /**
     * Toggle icon: an "A" at size 24 in one fixed style (none for plain), drawn in the family last
     * given through setFamily.
     */
    private class FontDisplay implements Icon {

        private Font font;
        private final EnumSet<FontUtilites.FontStyle> fontStyle = EnumSet.noneOf(FontUtilites.FontStyle.class);
        private int size = 24;
        private String label = "A";
        private int iconWidth = BUTTON_WIDTH;
        private int iconHeight = BUTTON_HEIGHT;

        public FontDisplay(FontUtilites.FontStyle fontStyle) {
            if (fontStyle != null) {
                this.fontStyle.add(fontStyle);
            }
            // Starts in Dialog until editorChangeValue supplies the edited font's family.
            font = FontUtilites.createFont("Dialog", this.fontStyle, size);
        }

        public void setFamily(String family) {
            font = FontUtilites.createFont(family, fontStyle, size);
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            JComponent component = (JComponent) c;
            Font oldFont = g.getFont();
            g.setFont(font);
            if (component instanceof JToggleButton) {
                AbstractButton b = (AbstractButton) component;
                ButtonModel model = b.getModel();
                // Grey while the toggle is neither pressed nor selected, black otherwise.
                // Non-toggle components keep the Graphics' current color.
                if (!model.isPressed() && !model.isSelected()) {
                    g.setColor(Color.gray);
                } else {
                    g.setColor(Color.black);
                }
            }

            // Baseline sits 7 pixels above the icon's bottom edge, at y + 23 for the 30-pixel
            // height.
            g.drawString(label, x, y + iconHeight - 7);
            g.setFont(oldFont);
        }

        @Override
        public int getIconWidth() {
            return iconWidth;
        }

        @Override
        public int getIconHeight() {
            return iconHeight;
        }
    }
}
