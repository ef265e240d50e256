/*
 * Fills a scroll pane with one CashPanel per account that passes the view's account filter,
 * stacked vertically. The list is rebuilt from scratch by updateCashPanels whenever the account
 * list, the filter or the style changes, and when the current style reports a new table cell
 * formatting. Style changes are tracked by moving one property listener from the old style to the
 * new one. The scroll pane is sized so that about one panel is visible at a time.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.filter.CompositeFilter;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.FilterAccount;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Shows the current cash status per account
 */
@SuppressWarnings({"JavaDoc"})
public class CashView extends XTPView implements AccountManager.AccountChangeListener {
    // Style ID shared by the descriptor and the view description; the descriptor exposes
    // CashPanel's non-table cell styles.
    public static final String STYLE_ID = "cashStyle";
    public static final StyleDescriptor STYLE_DESCRIPTOR = new StyleDescriptor(
            STYLE_ID, null, null, null, CashPanel.NON_TABLE_CELL_STYLES, null);

    // Flags the view as requiring an account.
    private static final Description<CashView> VIEW_DESCRIPTION = new Description<CashView>(
            "cash",
            "CashView.viewName",
            CashView.class,
            EnumSet.of(Description.Flag.REQUIRES_ACCOUNT),
            "cash", STYLE_ID);

    public static Description<CashView> getViewDescription() {
        return VIEW_DESCRIPTION;
    }

    private JScrollPane sp_vtab;
    private Style style;

    private final PropertyChangeListener stylePropertyChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("tableCellFormatting"))
                updateCashPanels();
        }
    };

    /**
     * Constructs a CashView
     *
     * @param environment the XTPEnvironment in which the view will operate
     * @param viewEl      The element describing the view settings, loaded after the components are set up
     */
    public CashView(XTPEnvironment environment, UElement viewEl) {
        // The scroll pane must exist before the account listener is added, because that listener's
        // callback rebuilds the panels into it.
        super(environment, VIEW_DESCRIPTION);
        initComponents();
        environment.getAccountManager().addAccountChangeListener(this);
        loadSettings(viewEl);
    }

    private void initComponents() {
        sp_vtab = new JScrollPane();
        sp_vtab.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(sp_vtab, BorderLayout.CENTER);
    }

    // Deferred to the Swing event thread, where the panels are rebuilt.
    public void accountListChanged() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateCashPanels();
            }
        });
    }

    public void filterChanged(Filter filter, int type) {
        updateCashPanels();
    }

    public Style getStyle() {
        return style;
    }

    // Swaps the property listener to the new style, then rebuilds the panels so they pick it up.
    public void styleChanged(Style style) {
        if (this.style != null)
            this.style.removePropertyChangeListener(stylePropertyChangeListener);
        this.style = style;
        if (this.style != null)
            this.style.addPropertyChangeListener(stylePropertyChangeListener);
        updateCashPanels();
    }

    // Creates a new vertical box holding a fresh CashPanel for each visible account and swaps it
    // into the viewport, replacing the earlier panels as a whole.
    private void updateCashPanels() {
        JPanel firstPanel = null;
        int visibleAccountCount = 0;
        Box box_cash = Box.createVerticalBox();
        // Holds the Account class lock while walking the account list.
        synchronized (Account.class) {
            for (Account a : Account.getAccountList()) {
                // The view's filter is treated as a CompositeFilter; accounts rejected by its
                // "account" sub-filter are skipped, and without that sub-filter every account
                // shows.
                if (filter != null) {
                    FilterAccount filterAccount = (FilterAccount) ((CompositeFilter) filter).getSubFilter("account");
                    if (filterAccount != null && !filterAccount.filterAccount(a))
                        continue;
                }
                CashPanel panel = new CashPanel(getEnvironment().getCashManager(), a);
                panel.setName(a.getID() + "Panel");
                if (firstPanel == null)
                    firstPanel = panel;
                // Panels receive the current style, if any, so their labels follow it.
                if (style != null)
                    panel.setStyle(style);
                box_cash.add(panel);
                visibleAccountCount++;
            }
        }
        sp_vtab.setViewportView(box_cash);
        // Sizing happens only when at least one panel was added.
        if (firstPanel != null) {
            int additionalWidth = 0;
            // With more than one account the width leaves room for the vertical scroll bar.
            if (visibleAccountCount > 1)
                additionalWidth = sp_vtab.getVerticalScrollBar().getPreferredSize().width;
            int firstPanelHeight = firstPanel.getPreferredSize().height;
            // The height is set to the first panel's height, so one panel shows at a time and each
            // scroll step moves by one panel height.
            sp_vtab.setMinimumSize(new Dimension(sp_vtab.getMinimumSize().width, firstPanelHeight));
            Insets spInsets = sp_vtab.getInsets();
            sp_vtab.setPreferredSize(new Dimension(box_cash.getPreferredSize().width + spInsets.left + spInsets.right + additionalWidth, firstPanelHeight));
            sp_vtab.getVerticalScrollBar().setUnitIncrement(firstPanelHeight);
        }
    }

    // Removes only the account listener registered in the constructor.
    public void cleanup() {
        environment.getAccountManager().removeAccountChangeListener(this);
    }
}
