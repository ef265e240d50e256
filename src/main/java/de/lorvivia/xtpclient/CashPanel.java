/*
 * Shows, for one account or a set of accounts, a grid of labelled amounts grouped by kind and
 * currency, with sum rows below. Cash values arrive from the cash manager and are summed per
 * currency across the panel's accounts, then stored as CASH entries through updateEntry; other
 * groups are pushed in by calling updateEntry and clearEntriesForGroup. Each entry owns its
 * labels, which recreate lays out in sorted order, and recalcSum refreshes the totals after every
 * change. Cash and currency callbacks are moved onto the Swing event thread before they touch
 * labels, and an attached Style decides formatting and alignment.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ValidatedValueFormatting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel for all cash positions belonging to one or more accounts
 */
public class CashPanel extends JPanel implements Cash.Listener, Currencies.Listener {

    /**
     * The group type within which a position is displayed
     */
    @SuppressWarnings({"JavaDoc"})
    public enum GroupType {
        /**
         * The group for the cash position itself
         */
        CASH("cash", NON_TABLE_IX_CASH_FORMAT),
        /**
         * The group for the net value of short portfolio positions
         */
        PORTFOLIO_SHORT_NET_VALUE("portfolioShort", NON_TABLE_IX_PORTFOLIO_NET_VALUE_FORMAT),
        /**
         * The group for the net value of long portfolio positions
         */
        PORTFOLIO_LONG_NET_VALUE("portfolioLong", NON_TABLE_IX_PORTFOLIO_NET_VALUE_FORMAT),
        /**
         * The group for the differential due profit of the portfolio
         */
        PORTFOLIO_DIFFERENTIAL_DUE_PROFIT("dueProfit", NON_TABLE_IX_PORTFOLIO_DIFFERENTIAL_DUE_PROFIT),
        /**
         * The group for the portfolio margin
         */
        PORTFOLIO_MARGIN("margin", NON_TABLE_IX_PORTFOLIO_MARGIN_FORMAT),
        /**
         * The group for the total
         */
        TOTAL("total", NON_TABLE_IX_TOTAL_FORMAT);

        // Suffix of the message key; getDisplayName builds "CashPanel.<key>Text", e.g.
        // "CashPanel.cashText" for CASH.
        private final String displayNameKey;
        // One of the NON_TABLE_IX_* constants; getStyleIndex maps it through the current style's
        // descriptor, and a negative value means no style formatting for the group.
        private final int styleIndex;

        GroupType(String displayNameKey, int styleIndex) {
            this.displayNameKey = displayNameKey;
            this.styleIndex = styleIndex;
        }

        /**
         * Returns the name to display for this group
         * @return the name to display for this group
         */
        public String getDisplayName() {
            return Messages.getString("CashPanel." + displayNameKey + "Text");
        }

        /**
         * Returns the style index to use for this group
         * @return the style index to use for this group
         */
        public int getStyleIndex() {
            return styleIndex;
        }
    }

    /**
     * One displayed row: a value and its validity for one group and currency, plus the four labels
     * that recreate places in columns 2, 3, 4 and 6.
     */
    private static class Entry implements Comparable<Entry> {
        GroupType group;
        String currency;
        /**
         * Passed on to ValidatedValue when formatting; recalcSum counts entries equal to
         * VALIDITY_COMPLETE.
         */
        int validity;
        double value;
        JLabel groupLabel;
        JLabel currencyLabel;
        JLabel originalPriceLabel;
        JLabel convertedPriceLabel;

        /**
         * Orders rows by GroupType declaration order, then by currency text, so CASH|EUR sorts
         * before CASH|USD, and both sort before any TOTAL row.
         */
        public int compareTo(Entry other) {
            int cmp = group.compareTo(other.group);
            if (cmp != 0)
                return cmp;
            cmp = currency.compareTo(other.currency);
            return cmp;
        }
    }

    /**
     * Left gap of 8 pixels before the value columns.
     */
    private static final Insets CASH_INSETS = new Insets(0, 8, 0, 0);
    /**
     * Fallback format used by formatValue while no style is set or the group has no valid style
     * index.
     */
    private static final NumberFormat VAL_DF = Util.create2DPPriceFormat();

    /**
     * Style index for the cash group
     */
    public static final int NON_TABLE_IX_CASH_FORMAT = 0;
    /**
     * style index for portfolio groups
     */
    public static final int NON_TABLE_IX_PORTFOLIO_NET_VALUE_FORMAT = 1;
    /**
     * style index for the due profit group
     */
    public static final int NON_TABLE_IX_PORTFOLIO_DIFFERENTIAL_DUE_PROFIT = 2;
    /**
     * style index for the margin group
     */
    public static final int NON_TABLE_IX_PORTFOLIO_MARGIN_FORMAT = 3;
    /**
     * Style index for the total group
     */
    public static final int NON_TABLE_IX_TOTAL_FORMAT = 4;
    /**
     * Style descriptors for non table elements of a cash panel
     */
    public static final CellStyleDescriptor[] NON_TABLE_CELL_STYLES = {
            new CellStyleDescriptor("cashStyle", "CashPanel.cashCellStyleName", CellStyleDescriptor.SETTABLE_FORMATTING) {
                // The descriptors are listed in the order of the NON_TABLE_IX_* constants 0 to 4;
                // each builds a ValidatedValueFormatting from identical literal arguments plus its
                // own ID.
                public GeneralTableCellFormatting getThemeFormatting(Style style, int cellStyleIndex) {
                    return new ValidatedValueFormatting("cashStyle", getID(), true, 2, 2);
                }
            },
            new CellStyleDescriptor("depotStyle", "CashPanel.portfolioCellStyleName", CellStyleDescriptor.SETTABLE_FORMATTING) {
                public GeneralTableCellFormatting getThemeFormatting(Style style, int cellStyleIndex) {
                    return new ValidatedValueFormatting("cashStyle", getID(), true, 2, 2);
                }
            },
            new CellStyleDescriptor("portfolioDifferentialProfitStyle", "CashPanel.dueProfitCellStyleName", CellStyleDescriptor.SETTABLE_FORMATTING) {
                public GeneralTableCellFormatting getThemeFormatting(Style style, int cellStyleIndex) {
                    return new ValidatedValueFormatting("cashStyle", getID(), true, 2, 2);
                }
            },
            new CellStyleDescriptor("portfolioMarginStyle", "CashPanel.marginCellStyleName", CellStyleDescriptor.SETTABLE_FORMATTING) {
                public GeneralTableCellFormatting getThemeFormatting(Style style, int cellStyleIndex) {
                    return new ValidatedValueFormatting("cashStyle", getID(), true, 2, 2);
                }
            },
            new CellStyleDescriptor("totalStyle", "CashPanel.totalCellStyleName", CellStyleDescriptor.SETTABLE_FORMATTING) {
                public GeneralTableCellFormatting getThemeFormatting(Style style, int cellStyleIndex) {
                    return new ValidatedValueFormatting("cashStyle", getID(), true, 2, 2);
                }
            }
    };

    /**
     * Accounts whose cash this panel sums; cashChanged drops events for any other account.
     */
    private final Set<Account> accounts = new HashSet<Account>();
    /**
     * Key of entryByCurrency built from the enum name, e.g. CASH and "EUR" give "CASH|EUR";
     * updateFormatting splits on the bar to recover the group, so the first part must stay the
     * enum name.
     */
    private static String getEntryID(GroupType group, String currency) {
        return group + "|" + currency;
    }

    /**
     * Key of cashMap: currency first, then the account's string form, joined by a bar.
     */
    private static String getCashMapKey(Account account, String currency) {
        return currency + "|" + account;
    }

    /**
     * Last non-zero cash value per account and currency; zero values are removed rather than
     * stored, so a missing key counts as zero in updateCashSum.
     */
    private Map<String, Double> cashMap = new HashMap<String, Double>();
    // key is group and currency
    private Map<String, Entry> entryByCurrency = new HashMap<String, Entry>();
    /**
     * Cash-only sum; null unless the panel is in portfolio mode and
     * portfolio_showCashSumMinEntries is not negative.
     */
    private final JLabel cashSumLabel;
    private final JLabel totalSumLabel;
    /**
     * Line drawn between the entry rows and the sum rows.
     */
    private final JComponent totalSumSeparator;
    /**
     * Null until setStyle is called; while null, values use VAL_DF and alignment is right.
     */
    private Style style;

    /**
     * Reformats every label when the attached style reports a tableCellFormatting change.
     */
    private final PropertyChangeListener stylePropertyChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("tableCellFormatting"))
                updateFormatting();
        }
    };
    /**
     * Present, in the top row, only outside portfolio mode.
     */
    private final JLabel accountLabel;
    private final JLabel cashSumPrefixLabel;
    private final JLabel cashSumCurrencyLabel;

    private final JLabel totalSumPrefixLabel;
    private final JLabel totalSumCurrencyLabel;

    /**
     * Constructs a new panel for the given account
     *
     * @param cashManager the cash manager to receive and update cash values
     * @param account     the account for which the panel should display values
     */
    public CashPanel(Cash.Manager cashManager, Account account) {
        // Single-account panels built here are never in portfolio mode, so they show an account
        // label and no total prefix.
        this(cashManager, Collections.singleton(account), false);
    }

    /**
     * Constructs a new panel for the given account
     *
     * @param cashManager   the cash manager to receive and update cash values
     * @param account       the account for which the panel should display values
     * @param portfolioMode if true the panel is created in portfolio mode
     */
    public CashPanel(Cash.Manager cashManager, Account account, boolean portfolioMode) {
        this(cashManager, Collections.singleton(account), portfolioMode);
    }

    /**
     * Constructs a new panel for the given accounts
     *
     * @param cashManager   the cash manager to receive and update cash values
     * @param accounts      the accounts for which the panel should display values
     * @param portfolioMode if true the panel is created in portfolio mode
     */
    public CashPanel(Cash.Manager cashManager, Collection<Account> accounts, boolean portfolioMode) {
        super(new Lameout());
        setBorder(BorderFactory.createLoweredBevelBorder());
        // Copied into the panel's own set, so later changes to the given collection do not change
        // which accounts are summed.
        this.accounts.addAll(accounts);
        // Two pixels minimum and preferred size, free to stretch up to 2048 so that recreate can
        // spread it across the sum columns.
        this.totalSumSeparator = new Box.Filler(new Dimension(2, 2), new Dimension(2, 2), new Dimension(2048, 2048));
        totalSumSeparator.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        String sumCurrencyLabelText = Currencies.getSystemCurrency();
        // In portfolio mode the cash sum prefix ends in "(", and the currency label closes that
        // bracket.
        if (portfolioMode)
            sumCurrencyLabelText = sumCurrencyLabelText + ")";
        cashSumCurrencyLabel = new JLabel(sumCurrencyLabelText);
        totalSumCurrencyLabel = new JLabel(sumCurrencyLabelText);
        Font boldFont = cashSumCurrencyLabel.getFont().deriveFont(Font.BOLD);
        cashSumCurrencyLabel.setFont(boldFont);
        totalSumCurrencyLabel.setFont(boldFont);
        // The cash sum row exists only in portfolio mode and only when the minimum entry setting
        // is not negative; recreate later compares the actual CASH row count with that setting.
        if (portfolioMode && XTPMain.portfolio_showCashSumMinEntries >= 0) {
            cashSumPrefixLabel = new JLabel("\u2211Cash(");
            cashSumPrefixLabel.setFont(boldFont);
            // Style is still null at this point, so getAlignment yields JLabel.RIGHT; setStyle
            // realigns later.
            cashSumLabel = new JLabel("0", getAlignment(GroupType.TOTAL));
            cashSumLabel.setFont(boldFont);
            cashSumLabel.setName("cashSum");
        } else {
            cashSumPrefixLabel = null;
            cashSumLabel = null;
        }
        if (portfolioMode) {
            accountLabel = null;
            totalSumPrefixLabel = new JLabel(Messages.getString("CashPanel.totalSumPrefixLabelText"));
            totalSumPrefixLabel.setFont(boldFont);
        } else {
            // Outside portfolio mode the label names the first account of the given collection,
            // which therefore must not be empty.
            accountLabel = new JLabel(XTPUtilities.makeAccountDisplayText(accounts.iterator().next()));
            totalSumPrefixLabel = null;
        }
        totalSumLabel = new JLabel("0", getAlignment(GroupType.TOTAL));
        totalSumLabel.setFont(boldFont);
        totalSumLabel.setName("totalSum");
        // Every label must already exist before this point, because the loading loop below reaches
        // updateEntry, recreate and recalcSum, which use them.
        cashManager.addListener(this);
        Currencies.addListener(this);
        // Seeds cashMap and the CASH entries from the manager's current values for each account.
        for (Account account : accounts) {
            java.util.List<Cash.Entry> cl = cashManager.getCashForAccount(account);
            for (Cash.Entry ce : cl) {
                updateCashForAccount(account, ce.currency, ce.getVal());
            }
        }
        // Computed and laid out once more so that a panel without any cash still shows its
        // separator and total row.
        recalcSum();
        recreate();
    }


    /**
     * Rebuilds the whole grid from entryByCurrency: an optional account row at y 0, one row per
     * sorted entry, the separator, an optional cash sum row and the total row. It runs whenever a
     * new entry appears, because row positions depend on sort order.
     */
    private void recreate() {
        List<Entry> sortedEntries = new ArrayList<Entry>(entryByCurrency.values());
        Collections.sort(sortedEntries);
        removeAll();

        GBCHelper gc = new GBCHelper().xy(0, 0).weightx(1.0).fillBoth().west();

        if (accountLabel != null) {
            add(accountLabel, gc.weightx(1.0).fillBoth().west());
            add(Box.createHorizontalGlue(), gc.weightx(1.0).fillBoth());
        }

        // Entry rows are anchored right; group and currency labels keep their natural size while
        // value labels fill horizontally.
        gc.east();
        int cashCount = 0;
        // Counts CASH rows while placing them, for the check that decides whether the cash sum row
        // appears.
        for (Entry entry : sortedEntries) {
            if (entry.group == GroupType.CASH)
                cashCount++;
            gc.addY(1).weightx(0).fillNone().insets(null);
            add(entry.groupLabel, gc.x(2));
            add(entry.currencyLabel, gc.x(3));
            gc.fillH().insets(CASH_INSETS);
            add(entry.originalPriceLabel, gc.x(4));
            // Glue in column 5 takes the spare width and pushes the converted value to the right
            // edge.
            add(Box.createGlue(), gc.x(5).weightx(1).fillBoth());
            add(entry.convertedPriceLabel, gc.x(6).weightx(0));
        }
        // separator between the entries and the sums
        add(totalSumSeparator, gc.x(2).addY(1).w(5).weightx(1).fillH().east().insets(null));
        // Sum rows reset the width to one column and drop fill before placing their labels.
        gc.addY(1).w(1).weightx(0).fillNone();
        // Example: with portfolio_showCashSumMinEntries at 2 and one CASH row the cash sum row is
        // skipped; with two CASH rows it is shown.
        if (cashSumLabel != null && cashCount >= XTPMain.portfolio_showCashSumMinEntries) {
            if (cashSumPrefixLabel != null)
                add(cashSumPrefixLabel, gc.x(2));
            add(cashSumCurrencyLabel, gc.x(3));
            add(cashSumLabel, gc.x(6).insets(CASH_INSETS));
            // Moves to the next row only when the cash sum row was used, so the total row follows
            // directly below.
            gc.addY(1).insets(null);
        }
        if (totalSumPrefixLabel != null)
            add(totalSumPrefixLabel, gc.x(2));
        add(totalSumCurrencyLabel, gc.x(3));
        add(totalSumLabel, gc.x(6).insets(CASH_INSETS));

        // Needed because all components were removed and added again.
        revalidate();
        repaint();
    }

    /**
     * Stores one account's value for a currency, then rebuilds that currency's sum over all of the
     * panel's accounts.
     */
    private void updateCashForAccount(Account account, String currency, double newValue) {
        String key = getCashMapKey(account, currency);
        // An exact zero removes the key, so a currency that drops to zero on every account loses
        // its CASH row.
        if (newValue == 0)
            cashMap.remove(key);
        else
            cashMap.put(key, newValue);
        updateCashSum(currency);
    }

    /**
     * Sums the currency over this panel's accounts, skipping accounts with no stored value; a zero
     * sum clears the row, otherwise the sum is stored with validity 2. Example: 100 on one account
     * and -100 on another give 0, which clears the row although both values are non-zero.
     */
    private void updateCashSum(String currency) {
        double sum = 0.0;
        for (Account account : accounts) {
            Double val = cashMap.get(getCashMapKey(account, currency));
            if (val != null)
                sum += val;
        }
        if (sum == 0)
            clearEntry(GroupType.CASH, currency);
        else
            updateEntry(GroupType.CASH, currency, 2, sum);
    }

    /**
     * Detaches the four labels of an entry from the panel; entryByCurrency is left to the caller.
     */
    private void cleanupEntry(Entry e) {
        remove(e.groupLabel);
        remove(e.currencyLabel);
        remove(e.convertedPriceLabel);
        remove(e.originalPriceLabel);
    }

    /**
     * Removes one entry and its labels without a full recreate, while the remaining labels keep
     * their grid constraints; if no entry exists, only the sums are refreshed.
     */
    private void clearEntry(GroupType group, String currency) {
        Entry e = entryByCurrency.remove(getEntryID(group, currency));
        if (e != null) {
            cleanupEntry(e);
        }
        recalcSum();
        revalidate();
        repaint();
    }

    /**
     * Remove all entries for the given group
     *
     * @param group the group for which all entries should be deleted
     */
    public void clearEntriesForGroup(GroupType group) {
        // Removing through the iterator lets entries be dropped during the walk without a
        // ConcurrentModificationException.
        for (Iterator<Entry> it = entryByCurrency.values().iterator(); it.hasNext();) {
            Entry e = it.next();
            if (e != null && e.group != null && e.group == group) {
                cleanupEntry(e);
                it.remove();
            }
        }
        recalcSum();
        revalidate();
        repaint();
    }

    /**
     * Returns the existing entry, or builds one with new labels, registers it and calls recreate
     * so the new row appears in sorted position; its value labels read "0" until the caller sets
     * them.
     */
    private Entry getEntryFor(GroupType group, String currency) {
        String id = getEntryID(group, currency);
        Entry e = entryByCurrency.get(id);
        if (e == null) {
            e = new Entry();
            e.group = group;
            e.currency = currency;
            // Group and currency labels render as "<group name>(" and e.g. "EUR)", so the row
            // reads as name(currency).
            e.groupLabel = new JLabel(group.getDisplayName() + "(");
            e.groupLabel.setName("group_" + id);
            e.currencyLabel = new JLabel(currency + ")");
            e.currencyLabel.setName("currency_" + id);
            e.originalPriceLabel = new JLabel("0");
            e.originalPriceLabel.setName("originalPrice_" + id);
            e.convertedPriceLabel = new JLabel("0");
            e.convertedPriceLabel.setName("convertedPrice_" + id);
            // Alignment comes from the current style, or right while none is set.
            int hAlign = getAlignment(group);
            e.originalPriceLabel.setHorizontalAlignment(hAlign);
            e.convertedPriceLabel.setHorizontalAlignment(hAlign);

            entryByCurrency.put(id, e);
            recreate();
        }
        return e;
    }

    /**
     * Converts the entry's value with convertCurrency using null as the target and formats it with
     * the entry's group and validity.
     */
    private void updateConvertedPrice(Entry e) {
        String convertedStr = formatValue(e.group, e.validity, Currencies.convertCurrency(e.currency, null, e.value));
        e.convertedPriceLabel.setText(convertedStr);
    }

    /**
     * Update the given entry with the new values
     *
     * @param group       the group to which the entry belongs
     * @param currency    the currency of the entry, or null for the system currency
     * @param newValidity the new validity
     * @param newValue    the new value
     */
    public void updateEntry(GroupType group, String currency, int newValidity, double newValue) {
        // A null currency becomes the system currency before lookup, so such updates share the
        // entry for that currency.
        if (currency == null)
            currency = Currencies.getSystemCurrency();
        // May create the entry and relayout the panel; the values are then set on the returned
        // entry.
        Entry e = getEntryFor(group, currency);
        e.validity = newValidity;
        e.value = newValue;
        e.originalPriceLabel.setText(formatValue(group, newValidity, newValue));
        updateConvertedPrice(e);
        // Totals are refreshed after every single update.
        recalcSum();
    }

    /**
     * Called by the cash manager; updates for accounts outside this panel are dropped, and the
     * rest run later on the Swing event thread, where the labels are changed.
     */
    public void cashChanged(final Account account, final String currency, final double newValue) {
        if (accounts.contains(account)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateCashForAccount(account, currency, newValue);
                }
            });
        }
    }

    /**
     * Converts each entry with convertCurrency and adds it to the total; CASH entries also feed
     * the cash sum.
     */
    private void recalcSum() {
        double cashSum = 0.0;
        double sum = 0.0;
        Collection<Entry> entries = entryByCurrency.values();
        int validEntries = 0;
        for (Entry entry : entries) {
            double convertedValue = Currencies.convertCurrency(entry.currency, null, entry.value);
            if (entry.group == GroupType.CASH)
                cashSum += convertedValue;
            sum += convertedValue;
            if (entry.validity == ValidatedValue.VALIDITY_COMPLETE) {
                validEntries++;
            }
        }
        // All entries complete gives VALIDITY_COMPLETE, none gives VALIDITY_NONE, anything else
        // VALIDITY_PARTIAL; an empty panel has 0 of 0 complete, so the first test makes it
        // VALIDITY_COMPLETE. Example: 3 entries with 2 complete give VALIDITY_PARTIAL.
        int validity = validEntries == entries.size() ? ValidatedValue.VALIDITY_COMPLETE : validEntries == 0 ? ValidatedValue.VALIDITY_NONE : ValidatedValue.VALIDITY_PARTIAL;
        if (cashSumLabel != null) {
            // The cash sum is formatted as complete in every case, using the TOTAL style.
            cashSumLabel.setText(formatValue(GroupType.TOTAL, ValidatedValue.VALIDITY_COMPLETE, cashSum));
        }
        totalSumLabel.setText(formatValue(GroupType.TOTAL, validity, sum));
    }

    /**
     * Any rate change reconverts every entry's converted label and the totals; the given currency
     * and rate are not read.
     */
    public void currencyChanged(String dest, double val) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (Entry e : entryByCurrency.values())
                    updateConvertedPrice(e);
                recalcSum();
            }
        });
    }


    /**
     * Uses the style's formatting at the group's mapped index when a style is set and the index is
     * not negative, otherwise VAL_DF through ValidatedValue.getText.
     */
    private String formatValue(GroupType type, int validity, double sum) {
        if (style != null) {
            int styleIndex = getStyleIndex(type);
            if (styleIndex > -1) {
                return (String) style.getTableCellFormatting(styleIndex).processValue(new ValidatedValue(validity, sum));
            }
        }
        return ValidatedValue.getText(validity, sum, VAL_DF);
    }

    private int getAlignment(GroupType type) {
        if (style != null) {
            int styleIndex = getStyleIndex(type);
            if (styleIndex > -1) {
                return style.getTableCellFormatting(styleIndex).getHorizontalAlignment();
            }
        }
        return JLabel.RIGHT;
    }

    /**
     * Returns -1 for a null group or a negative group index; otherwise asks the style's descriptor
     * to map the group's index, so it must only run while style is non-null, as formatValue and
     * getAlignment ensure.
     */
    private int getStyleIndex(GroupType type) {
        if (type == null)
            return -1;
        int styleIndex = type.getStyleIndex();
        if (styleIndex < 0)
            return -1;
        return style.getDescriptor().getNonTableCellStyleIndex(styleIndex);
    }

    /**
     * Reapplies alignment to the sum labels and reformats each entry by feeding its stored values
     * back into updateEntry; since every entry already exists, updateEntry creates nothing and the
     * map stays unchanged during the loop.
     */
    private void updateFormatting() {
        if (cashSumLabel != null)
            cashSumLabel.setHorizontalAlignment(getAlignment(GroupType.TOTAL));
        totalSumLabel.setHorizontalAlignment(getAlignment(GroupType.TOTAL));
        for (Map.Entry<String, Entry> e : entryByCurrency.entrySet()) {
            Entry entry = e.getValue();
            // The group is recovered from the key part before the bar, which is the enum name
            // written by getEntryID.
            updateEntry(GroupType.valueOf(e.getKey().split("\\|")[0]), entry.currency, entry.validity, entry.value);
        }
    }

    /**
     * Sets the style to be used by this panel
     *
     * @param style the style
     */
    public void setStyle(Style style) {
        // The listener moves from the old style to the new one, so only the current style can
        // trigger reformatting; formatting is refreshed once before listening starts.
        if (this.style != null)
            this.style.removePropertyChangeListener(stylePropertyChangeListener);
        this.style = style;
        updateFormatting();
        if (this.style != null)
            this.style.addPropertyChangeListener(stylePropertyChangeListener);
    }
}
