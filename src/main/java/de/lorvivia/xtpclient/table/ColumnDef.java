/*
 * ColumnDef describes one table column by its id, message keys for name and description, value
 * class, optional comparator, flag set and default background. Static helpers turn an array of
 * column definitions into ColumnCellStyleDescriptors at matching indices, and build row sorters
 * whose comparators are installed by column index. ColumnCellStyleDescriptor reads the flags once
 * in its constructor. The first time its theme formatting is asked for, it builds a suitable
 * formatting (account list, single account, compact date, time, whole or fractional number) and
 * caches it.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralDefaultRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Style;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPUtilities;
import de.lorvivia.xtpclient.groupingtable.GroupingTableModel;
import de.lorvivia.xtpclient.groupingtable.GroupingTableRowComparator;

import java.awt.Color;
import java.awt.Font;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.SwingConstants;

public class ColumnDef<T> {

    /**
     * Flags are combined freely in a Set. ColumnCellStyleDescriptor maps them to booleans and
     * decides the formatting from them; LONG and DOUBLE both mark a column as numeric.
     */
    public enum Flag {BOLD, LONG, DOUBLE, DOUBLE_FRACTION_MIN_DIGITS_0, DOUBLE_HIDE_ZERO, PERCENT, ALIGN_RIGHT, TIME, COMPACTDATE, ACCOUNT, ACCOUNTS}

    /**
     * Shared preset flag sets. The constructor stores the given set by reference, so these
     * instances are held by every ColumnDef that uses them.
     */
    public final static Set<Flag> FLAGS_PRICE = EnumSet.of(Flag.DOUBLE, Flag.DOUBLE_HIDE_ZERO);
    public final static Set<Flag> FLAGS_PRICE_BOLD = EnumSet.of(Flag.DOUBLE, Flag.DOUBLE_HIDE_ZERO, Flag.BOLD);
    public final static Set<Flag> FLAGS_RATIONAL_SIZE = EnumSet.of(Flag.DOUBLE, Flag.DOUBLE_FRACTION_MIN_DIGITS_0);
    public final static Set<Flag> FLAGS_SIZE = EnumSet.of(Flag.LONG);
    public final static Set<Flag> FLAGS_SIZE_BOLD = EnumSet.of(Flag.LONG, Flag.BOLD);
    public final static Set<Flag> FLAGS_BOLD = EnumSet.of(Flag.BOLD);
    public final static Set<Flag> FLAGS_TIME = EnumSet.of(Flag.TIME);
    public final static Set<Flag> FLAGS_COMPACTDATE = EnumSet.of(Flag.COMPACTDATE);
    public final static Set<Flag> FLAGS_ACCOUNT = EnumSet.of(Flag.ACCOUNT);
    public final static Set<Flag> FLAGS_ACCOUNTS = EnumSet.of(Flag.ACCOUNTS);
    /**
     * Fixed when the class is initialised: PERCENT is added only if XTPMain.customer_cd is true at
     * that moment.
     */
    public final static Set<Flag> FLAGS_CD_PERCENT = XTPMain.customer_cd ? EnumSet.of(Flag.DOUBLE, Flag.PERCENT) : EnumSet.of(Flag.DOUBLE);

    public final String id;
    private final String nameKey;
    private final String descriptionKey;
    public final String ddepostfix;
    private final Set<Flag> flags;
    public final Class<?> columnClass;
    private final Comparator<?> comparator;
    private final Color defaultBackground;

    /**
     * Style descriptor for one column, built from a ColumnDef's flags. It overrides the theme
     * hooks so that per-column theme keys and flag-based defaults feed into CellStyleDescriptor's
     * resolution order.
     */
    public static class ColumnCellStyleDescriptor extends CellStyleDescriptor {
        private final String descriptionKey;
        private final boolean bold;
        private final boolean number;
        private final boolean time;
        private final boolean compactdate;
        private final boolean account;
        private final boolean accounts;
        private final int doubleFractionMinDigits;
        private final boolean doubleHideZero;
        private final boolean noFraction;
        private final boolean rightAlign;
        private final boolean percent;
        private final Color defaultBackground;

        /**
         * Cached formatting, not final. It is set up front for plain right-aligned columns,
         * replaced by setDefaultFormatting, or else built lazily in getThemeFormatting. Clone
         * copies it deeply.
         */
        private GeneralTableCellFormatting defaultFormatting;

        public ColumnCellStyleDescriptor(String id, String name, String description, int settable, Set<Flag> flags, Color defaultBackground) {
            super(id, name, settable);
            this.descriptionKey = description;
            account = flags.contains(Flag.ACCOUNT);
            accounts = flags.contains(Flag.ACCOUNTS);
            bold = flags.contains(Flag.BOLD);
            number = flags.contains(Flag.LONG) || flags.contains(Flag.DOUBLE);
            time = flags.contains(Flag.TIME);
            compactdate = flags.contains(Flag.COMPACTDATE);
            // Two minimum fraction digits by default, and zero when DOUBLE_FRACTION_MIN_DIGITS_0
            // is present, as in FLAGS_RATIONAL_SIZE.
            doubleFractionMinDigits = flags.contains(Flag.DOUBLE_FRACTION_MIN_DIGITS_0) ? 0 : 2;
            doubleHideZero = flags.contains(Flag.DOUBLE_HIDE_ZERO);
            // True unless DOUBLE is set without LONG. For example, {LONG, DOUBLE} gives noFraction
            // = true and hence a LongCellFormatting, while {DOUBLE} gives false and a
            // DoubleCellFormatting.
            noFraction = !flags.contains(Flag.DOUBLE) || flags.contains(Flag.LONG);
            rightAlign = flags.contains(Flag.ALIGN_RIGHT);
            percent = flags.contains(Flag.PERCENT);
            // Only a right-aligned column that is not a number, time, compact date or single
            // account gets a formatting here. The others are built lazily in getThemeFormatting,
            // which needs a Style.
            if (!number && !time && !compactdate && !account && rightAlign) {
                defaultFormatting = new GeneralTableCellFormatting();
                defaultFormatting.setHorizontalAlignment(SwingConstants.RIGHT);
            }
            this.defaultBackground = defaultBackground;
        }

        public String getDescription() {
            return Messages.getString(descriptionKey);
        }

        public void setDefaultFormatting(GeneralTableCellFormatting defaultFormatting) {
            this.defaultFormatting = defaultFormatting;
        }

        /**
         * Returns the theme background, or else the column's defaultBackground. If that is null
         * too, getDefaultBackground falls through to the index-0 rule.
         */
        @Override
        protected Color getThemeBackground(Style style, int cellStyle) {
            return CellStyleDescriptor.getThemeBackground(style.getDescriptor().getID(), getID(), defaultBackground);
        }

        @Override
        protected Color getThemeForeground(Style style, int cellStyleIndex) {
            return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(), null);
        }

        @Override
        protected Boolean getThemeAlternating(Style style, int cellStyleIndex) {
            return CellStyleDescriptor.getThemeAlternating(style.getDescriptor().getID(), getID(), null);
        }

        /**
         * The branches are checked in order: accounts, account, compact date, time, then number. A
         * column matching none keeps a null formatting. The result is cached, so the style ID
         * given to the date and number formattings comes from the first Style passed in.
         */
        @Override
        protected GeneralTableCellFormatting getThemeFormatting(Style style, int cellStyle) {
            if (defaultFormatting == null) {
                if (accounts) {
                    defaultFormatting = new GeneralTableCellFormatting() {
                        @Override
                        public Object processValue(Object value) {
                            // Null becomes an empty string and a non-Iterable value is returned
                            // unchanged. Otherwise the display texts of the accounts are joined
                            // with commas and no spaces, so two accounts give "A,B" and an empty
                            // collection gives "".
                            if (value == null) {
                                return "";
                            } else {
                                boolean first = true;
                                String str = "";
                                if (value instanceof Iterable == false) {
                                    return value;
                                }
                                for (Account account : (Iterable<Account>) value) {
                                    if (first) {
                                        first = false;
                                    } else {
                                        str += ",";
                                    }
                                    str += XTPUtilities.makeAccountDisplayText(account);
                                }
                                return str;
                            }
                        }
                    };
                    if (rightAlign)
                        defaultFormatting.setHorizontalAlignment(SwingConstants.RIGHT);
                } else if (account) {
                    defaultFormatting = new GeneralTableCellFormatting() {
                        @Override
                        public Object processValue(Object value) {
                            if (value == null) {
                                return "";
                            } else {
                                return XTPUtilities.makeAccountDisplayText((Account) value);
                            }
                        }
                    };
                    if (rightAlign)
                        defaultFormatting.setHorizontalAlignment(SwingConstants.RIGHT);
                } else if (compactdate) {
                    // Date and number formattings receive the style and column IDs, while the time
                    // formatting is built without them.
                    defaultFormatting = new DateFormatCellFormatting(style.getDescriptor().getID(), getID());
                    if (rightAlign)
                        defaultFormatting.setHorizontalAlignment(SwingConstants.RIGHT);
                } else if (time) {
                    TickDateCellFormatting tcf = new TickDateCellFormatting();
                    if (rightAlign)
                        tcf.setHorizontalAlignment(SwingConstants.RIGHT);
                    defaultFormatting = tcf;
                } else if (number) {
                    NumberCellFormatting ncf;
                    if (noFraction) {
                        ncf = new LongCellFormatting(style.getDescriptor().getID(), getID());
                    } else {
                        int maxintd = 6;
                        ncf = new DoubleCellFormatting(style.getDescriptor().getID(), getID(), false, doubleFractionMinDigits, maxintd, doubleHideZero, percent);
                    }
                    defaultFormatting = ncf;
                }
            }
            return defaultFormatting;
        }

        /**
         * Returns the theme font for this column, or else the style's index-0 table font, made
         * bold when the BOLD flag is set. Because the fallback is always non-null here,
         * getDefaultFont never reaches its own index-0 step through this override.
         */
        @Override
        protected Font getThemeFont(Style style, int cellStyle) {
            Font font = CellStyleDescriptor.getThemeFont(style.getDescriptor().getID(), getID(), null);
            if (font == null) {
                font = style.getTableCellFont(0);
                if (bold)
                    font = font.deriveFont(Font.BOLD);
            }
            return font;
        }

        /**
         * Copies the cached formatting so the clone's formatting can be changed without touching
         * the original's. The other fields are final or immutable and remain shared.
         */
        @Override
        public CellStyleDescriptor clone() {
            ColumnCellStyleDescriptor clone = (ColumnCellStyleDescriptor) super.clone();
            clone.defaultFormatting = defaultFormatting == null ? null : defaultFormatting.clone();
            return clone;
        }
    }

    /**
     * Entry i of the result describes columnDefs[i], and every descriptor gets the same settable
     * mask.
     */
    public static ColumnCellStyleDescriptor[] createColumnCellStyleDescriptors(ColumnDef<?>[] columnDefs, int settable) {
        ColumnCellStyleDescriptor[] columnStyleDescriptors = new ColumnCellStyleDescriptor[columnDefs.length];
        for (int i = 0; i < columnDefs.length; i++)
            columnStyleDescriptors[i] = new ColumnCellStyleDescriptor(columnDefs[i].id, columnDefs[i].nameKey, columnDefs[i].descriptionKey, settable, columnDefs[i].flags, columnDefs[i].defaultBackground);
        return columnStyleDescriptors;
    }

    public static ColumnCellStyleDescriptor[] createColumnCellStyleDescriptors(ColumnDef<?>[] columnDefs) {
        // Default mask: background, font, alternating and formatting are settable. Foreground and
        // the fixed and proportional font bits are not.
        int settable = CellStyleDescriptor.SETTABLE_BACKGROUND | CellStyleDescriptor.SETTABLE_FONT | CellStyleDescriptor.SETTABLE_ALTERNATING | CellStyleDescriptor.SETTABLE_FORMATTING;
        return createColumnCellStyleDescriptors(columnDefs, settable);
    }


    public static <T extends GeneralTableModel> GeneralRowSorter<T> createRowSorter(T model, ColumnDef<?>[] columnDefs) {
        GeneralDefaultRowSorter<T> rowSorter = new GeneralDefaultRowSorter<T>(model);
        configureRowSorter(rowSorter, columnDefs);
        return rowSorter;
    }

    /**
     * A row sorter that orders rows through a GroupingTableRowComparator for the given group
     * level. The comparator is created on first use and wraps the sorter's default row comparator.
     */
    public static <T extends GeneralTableModel & GroupingTableModel> GeneralRowSorter<T> createGroupingRowSorter(T model, final int groupLevel, ColumnDef<?>[] columnDefs) {
        GeneralDefaultRowSorter<T> rowSorter = new GeneralDefaultRowSorter<T>(model) {
            private GroupingTableRowComparator<T> comparator;

            @Override
            protected Comparator<Integer> getRowComparator() {
                if (comparator == null)
                    comparator = new GroupingTableRowComparator<T>(this, groupLevel, super.getRowComparator());
                return comparator;
            }
        };
        configureRowSorter(rowSorter, columnDefs);
        return rowSorter;
    }

    /**
     * Comparators are installed by array index, so the order of columnDefs must match the model's
     * column order. Columns without a comparator keep the sorter's default. Sorting on updates is
     * switched on for every sorter built here.
     */
    public static void configureRowSorter(GeneralDefaultRowSorter<?> rowSorter, ColumnDef<?>[] columnDefs) {
        for (int i = 0; i < columnDefs.length; i++) {
            if (columnDefs[i].getComparator() != null)
                rowSorter.setComparator(i, columnDefs[i].getComparator());
        }
        rowSorter.setSortsOnUpdates(true);
    }

    /**
     * The shorter constructors pass null for whatever they omit and delegate to the full
     * constructor.
     */
    public ColumnDef(String id, String nameKey, String descriptionKey, Class<?> columnClass) {
        this(id, nameKey, descriptionKey, columnClass, null, null, null, null);
    }

    public ColumnDef(String id, String nameKey, String descriptionKey, Class<?> columnClass, Comparator<?> comparator) {
        this(id, nameKey, descriptionKey, columnClass, comparator, null, null, null);
    }

    public ColumnDef(String id, String nameKey, String descriptionKey, Class<?> columnClass, Comparator<?> comparator, Set<Flag> flags) {
        this(id, nameKey, descriptionKey, columnClass, comparator, null, flags, null);
    }

    public ColumnDef(String id, String nameKey, String descriptionKey, Class<?> columnClass, Comparator<?> comparator, Set<Flag> flags, Color defaultBackground) {
        this(id, nameKey, descriptionKey, columnClass, comparator, null, flags, defaultBackground);
    }

    /**
     * Note the different parameter order in this overload: ddepostfix and flags come before the
     * comparator.
     */
    public ColumnDef(String id, String nameKey, String descriptionKey, Class<?> columnClass, String ddepostfix, Set<Flag> flags, Comparator<?> comparator) {
        this(id, nameKey, descriptionKey, columnClass, comparator, ddepostfix, flags, null);
    }

    public ColumnDef(String id, String nameKey, String descriptionKey, Class<?> columnClass, Comparator<?> comparator, String ddepostfix, Set<Flag> flags, Color defaultBackground) {
        this.id = id;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.ddepostfix = ddepostfix;
        this.columnClass = columnClass;
        this.comparator = comparator;
        // A null flag set becomes an empty EnumSet, so ColumnCellStyleDescriptor can call contains
        // without a null check. A non-null set is stored as given.
        if (flags == null)
            flags = EnumSet.noneOf(Flag.class);
        this.flags = flags;
        this.defaultBackground = defaultBackground;
    }

    public Comparator<?> getComparator() {
        return comparator;
    }

    /**
     * By default the value comes straight from the model at the same row and column. Subclasses
     * can override this to compute or adapt it.
     */
    public Object getValueAt(GeneralTableModel model, int row, int column) {
        return model.getValueAt(row, column);
    }

    public String getDisplayName() {
        return Messages.getString(nameKey);
    }

    public String getDescription() {
        return Messages.getString(descriptionKey);
    }

    /**
     * Calls getDisplayName, so the text depends on the current message lookup.
     */
    @Override
    public String toString() {
        return "[ColumnDef: id=" + id + ", name=" + getDisplayName() + "]";
    }
}
