/*
 * Filters exchanges by state with two flags, one for active and one for inactive exchanges; a
 * quote-only exchange counts as inactive. Both flags start true, so at first nothing is filtered
 * out. Each setter fires a change event only when its flag really changes. setFilter changes both
 * flags inside a suppression window. While noNotify is set, fireFilterChanged tracks the strongest
 * change type in quietNotification, and closing the window fires that held type once more. The
 * editor panel is a pair of check boxes: it pushes user choices through setFilter and re-reads the
 * flags on every change event while it is displayed.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Messages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class FilterExchangeState extends AbstractFilter implements ExchangeFilterer {

    public static final String ID = "exchangeState";

    private boolean activeAccepted = true;

    private boolean inactiveAccepted = true;

    private boolean noNotify;

    /**
     * Holds the strongest change type seen while noNotify is set, or 0 when nothing is held;
     * setNoNotify resets it when it flushes.
     */
    private int quietNotification;

    private class FilterExchangeStateEditor extends JPanel implements Filter.FilterListener, ActionListener {

        private JCheckBox allowActiveCheck;
        private JCheckBox allowInactiveCheck;
        /**
         * True while update writes the check boxes. It makes actionPerformed ignore any action
         * raised meanwhile and stops update from re-entering.
         */
        private boolean guiNoNotify;

        public FilterExchangeStateEditor() {
            initComponents();
        }

        @Override
        public void addNotify() {
            super.addNotify();
            // Listens only while the panel is in a displayed hierarchy and re-reads the flags on
            // attach, so a reopened editor shows the current state. removeNotify drops the
            // listener, so the filter stops calling back into a removed panel.
            FilterExchangeState.this.addFilterListener(this);
            this.update();
        }

        @Override
        public void removeNotify() {
            super.removeNotify();
            FilterExchangeState.this.removeFilterListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (this.guiNoNotify)
                return;
            // Passes both boxes at once, so one user click goes through a single setFilter
            // suppression window.
            FilterExchangeState.this.setFilter(this.allowActiveCheck.isSelected(), this.allowInactiveCheck.isSelected());
        }

        private void initComponents() {
            this.setLayout(new Lameout());
            this.allowInactiveCheck = new JCheckBox(Messages.getString("FilterExchangeState.allowInactiveCheckBoxText"));
            this.allowInactiveCheck.addActionListener(this);
            this.allowActiveCheck = new JCheckBox(Messages.getString("FilterExchangeState.allowActiveCheckBoxText"));
            this.allowActiveCheck.addActionListener(this);

            // The active box sits in row 0, above the inactive box in row 1, whatever order they
            // were created in.
            this.add(this.allowActiveCheck, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            this.add(this.allowInactiveCheck, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        public void update() {
            if (guiNoNotify)
                return;

            guiNoNotify = true;

            allowInactiveCheck.setSelected(isInactiveAccepted());
            allowActiveCheck.setSelected(isActiveAccepted());

            guiNoNotify = false;
        }

        @Override
        public void filterChanged(Filter filter, int changeType) {
            this.update();
        }

    }

    public void rejectAll() {
        this.setFilter(false, false);
    }

    public void acceptAll() {
        this.setFilter(true, true);
    }

    public boolean isActiveAccepted() {
        return this.activeAccepted;
    }

    public void setActiveAccepted(boolean activeAccepted) {
        if (activeAccepted != this.activeAccepted) {
            this.activeAccepted = activeAccepted;
            // Fires only on a real change; enabling a state widens the filter, disabling
            // narrows it.
            fireFilterChanged(activeAccepted ? CHANGETYPE_EXPANSION : CHANGETYPE_REFINEMENT);
        }
    }

    public boolean isInactiveAccepted() {
        return this.inactiveAccepted;
    }

    public void setInactiveAccepted(boolean inactiveAccepted) {
        if (inactiveAccepted != this.inactiveAccepted) {
            this.inactiveAccepted = inactiveAccepted;
            fireFilterChanged(inactiveAccepted ? CHANGETYPE_EXPANSION : CHANGETYPE_REFINEMENT);
        }
    }

    public void setFilter(boolean activeAccepted, boolean inactiveAccepted) {
        // Saves and restores the previous noNotify. A call nested inside another suppression
        // window therefore leaves that window open, and only the outermost call flushes.
        boolean wasNoNotify = this.noNotify;
        this.setNoNotify(true);
        this.setActiveAccepted(activeAccepted);
        this.setInactiveAccepted(inactiveAccepted);
        this.setNoNotify(wasNoNotify);
    }

    public FilterSet<String> getFilterSet() {
        return null;
    }

    @Override
    public boolean filterExchange(Exchange exchange) {
        // quote-only exchanges count as inactive
        boolean active = !exchange.isQuoteOnly();
        return active ? this.isActiveAccepted() : this.isInactiveAccepted();
    }

    @Override
    public boolean isFull() {
        // Full only when both states pass; with either flag false, some exchange can be filtered
        // out.
        return this.isActiveAccepted() && this.isInactiveAccepted();
    }

    @Override
    public boolean supportsCreateFilterEditor() {
        return true;
    }

    @Override
    public Component createFilterEditor(boolean forPopup) {
        return new FilterExchangeStateEditor();
    }

    @Override
    public String getFilterType() {
        return ID;
    }

    @Override
    public String getFilterTypeName() {
        return Messages.getString("FilterExchangeState.filterTypeName");
    }

    @Override
    public String getFilterText() {
        if (this.activeAccepted && this.inactiveAccepted)
            return Messages.getString("FilterExchangeState.allFilterText");
        
        if (!this.activeAccepted && !this.inactiveAccepted)
            return Messages.getString("FilterExchangeState.noneFilterText");

        // Reached only with exactly one flag set. The result is then the single letter "A" when
        // only active exchanges pass, or "I" when only inactive ones do.
        String stateIncludeStr = "";
        if (activeAccepted) {
            stateIncludeStr += "A";
        }
        if (inactiveAccepted) {
            stateIncludeStr += "I";
        }
        return stateIncludeStr;
    }

    @Override
    public String getFilterLongText() {
        // The long text is the same as the short text.
        return this.getFilterText();
    }

    @Override
    public FilterExchangeState shallowClone() {
        return (FilterExchangeState)super.shallowClone();
    }

    @Override
    public FilterExchangeState clone() {
        return (FilterExchangeState)super.clone();
    }

    @Override
    public void copyFrom(Filter f) {
        FilterExchangeState filter = (FilterExchangeState)f;

        // Copies fields directly, bypassing the setters, so a single CHANGETYPE_EXPANSION event is fired
        // whatever changed.
        this.activeAccepted = filter.activeAccepted;
        this.inactiveAccepted = filter.inactiveAccepted;

        fireFilterChanged(CHANGETYPE_EXPANSION);
    }

    private void setNoNotify(boolean noNotify) {
        // Acts only on a real change of the flag, so setting it to its current value never
        // flushes.
        if (noNotify != this.noNotify) {
            this.noNotify = noNotify;
            // Flushes the held event once suppression ends; quietNotification is reset first,
            // so the next suppression starts with nothing held.
            if (!noNotify && this.quietNotification != 0) {
                int held = this.quietNotification;
                this.quietNotification = 0;
                fireFilterChanged(held);
            }
        }
    }

    @Override
    public void fireFilterChanged(int changeType) {
        if (this.noNotify) {
            // REPLACEMENT is strongest: once held, nothing more is recorded; a held EXPANSION is
            // replaced only by a REPLACEMENT, so REFINEMENT, EXPANSION, REPLACEMENT leaves REPLACEMENT.
            switch (this.quietNotification) {
            case CHANGETYPE_EXPANSION:
                if (changeType != CHANGETYPE_REPLACEMENT)
                    return;
                break;
            case CHANGETYPE_REPLACEMENT:
                return;
            default:
                break;
            }
            this.quietNotification = changeType;
        }
        // Any change not dropped above is recorded and also passed to listeners at once, even
        // inside the window. Starting with both flags true, setFilter(false, false) therefore
        // passes REFINEMENT on twice inside the window and once more when setNoNotify(false)
        // flushes it.
        super.fireFilterChanged(changeType);
    }

    @Override
    public void saveSettings(UElement filterEl) {
        // Only the two flags are written; noNotify and quietNotification are not saved.
        filterEl.setAttribute("activeAccepted", this.activeAccepted);
        filterEl.setAttribute("inactiveAccepted", this.inactiveAccepted);
    }

    @Override
    public void loadSettings(UElement filterEl) {
        // Missing attributes default to true, which is the full filter. filterEl must not be null,
        // and unlike the setters this fires no change event.
        this.activeAccepted = filterEl.getBooleanAttribute("activeAccepted", true);
        this.inactiveAccepted = filterEl.getBooleanAttribute("inactiveAccepted", true);
    }

}
