/*
 * Defines the "standard" style, built from two cell styles, normal and selected, whose theme
 * values come from the current skin and the Swing UI defaults. One instance of each cell-style
 * descriptor is created in a static array that is passed to the style's constructor. The same
 * instances are also exposed through their own static fields. The normal cell style supplies
 * background, foreground, font, row alternation and a shared formatting, while the selected one
 * supplies only background, foreground and font.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.AlphaColor;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.plaf.sion.SionColors;
import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

public class StandardStyleDescriptor extends StyleDescriptor {

    public final int CELLSTYLE_NORMAL = 0;
    public final int CELLSTYLE_SELECTED = 1;

    public static class NormalCellStyleDescriptor extends CellStyleDescriptor
    {
        public NormalCellStyleDescriptor()
        {
            this(31);
        }

        public NormalCellStyleDescriptor(int settable)
        {
            super("normal", "StandardStyleDescriptor.normalCellStyleName", settable);
        }

        @Override
        protected Color getThemeBackground(Style style, int cellStyle)
        {
            return XTPSkin.getInstance().getNormalListBackground();
        }

        @Override
        protected Color getThemeForeground(Style style, int cellStyle)
        {
            return XTPSkin.getInstance().getNormalListForeground();
        }

        @Override
        protected Font getThemeFont(Style style, int cellStyle)
        {
            return UIManager.getFont("Table.font");
        }

        @Override
        protected Boolean getThemeAlternating(Style style, int cellStyle)
        {
            return true;
        }

        @Override
        protected GeneralTableCellFormatting getThemeFormatting(Style style, int cellStyle)
        {
            // The same shared instance is returned on every call, for every style.
            return defaultFormatting;
        }
    }

    public static class SelectedCellStyleDescriptor extends CellStyleDescriptor
    {
        public SelectedCellStyleDescriptor()
        {
            super("selected", "StandardStyleDescriptor.selectedCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND | CellStyleDescriptor.SETTABLE_BACKGROUND);
        }

        @Override
        protected Color getThemeBackground(Style style, int cellStyle)
        {
            Color background = UIManager.getColor("Table.selectionBackground");
            // The selection colour is rebuilt with alpha 0x80, 128 of 255, so it is about half
            // opaque over the cell beneath.
            background = new AlphaColor(background.getRed(), background.getGreen(), background.getBlue(), 0x80);
            return background;
        }

        @Override
        protected Color getThemeForeground(Style style, int cellStyle)
        {
            Color foreground = UIManager.getColor("Table.selectionForeground");
            // The adaptive marker is matched by identity; it is then replaced by white on a dark
            // default background and by black otherwise.
            if (foreground == SionColors.ADAPTIVE_FOREGROUND_COLOR)
            {
                Color background = getDefaultBackground(style, cellStyle);
                foreground = SionColors.isDark(SionColors.getBrightness(background)) ? Color.WHITE : Color.BLACK;
            }
            foreground = new AlphaColor(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), 00);
            return foreground;
        }

        @Override
        protected Font getThemeFont(Style style, int cellStyle)
        {
            return UIManager.getFont("Table.font");
        }
    }

    static GeneralTableCellFormatting defaultFormatting = new GeneralTableCellFormatting();

    /**
     * Assigned inside the array initialiser below, so these fields and the array hold the same
     * objects.
     */
    public static final NormalCellStyleDescriptor normalCellStyleDescriptor;
    public static final SelectedCellStyleDescriptor selectedCellStyleDescriptor;

    public static final CellStyleDescriptor[] standardStandardCellStyleDescriptors = new CellStyleDescriptor[] {
            normalCellStyleDescriptor = new NormalCellStyleDescriptor(),
            selectedCellStyleDescriptor = new SelectedCellStyleDescriptor()
    };

    /**
     * Declared after the array because static fields initialise in text order; the constructor's
     * super call needs the array already filled.
     */
    public static final StandardStyleDescriptor STYLE_DESCRIPTOR = new StandardStyleDescriptor();

    public StandardStyleDescriptor()
    {
        super("standard", standardStandardCellStyleDescriptors, null, null);
    }
}
