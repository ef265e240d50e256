/*
 * Filters options by exercise scheme: a filter set over every Option.Scheme value decides which
 * schemes pass, and the other methods read or change that one set. Instrument-exchange entries are
 * checked through the same set when their instrument is an Option and pass otherwise. The set's
 * state is shown as short and HTML text, edited through a FilterListTree, and saved as and
 * restored from one boolean attribute per scheme.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Option;

import java.awt.Component;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JScrollPane;

public class FilterOptionScheme extends AbstractFilter implements InstrumentExchangeFilterer, OptionFilterer {

    public static final String ID = "optionScheme";
    private static final String ATTRIBUTE_ACCEPTED_AMERICAN = "americanAccepted";
    private static final String ATTRIBUTE_ACCEPTED_EUROPEAN = "europeanAccepted";
    private static final String ATTRIBUTE_ACCEPTED_OTHER = "otherAccepted";

    /**
     * Fixed list of all scheme constants in enum order; it is static, so every instance iterates
     * and locks on the same object.
     */
    private static final List<Option.Scheme> OPTION_SCHEMES = Arrays.asList(Option.Scheme.values());
    /**
     * Each instance gets its own accept/reject set over OPTION_SCHEMES, replaced in clone() and
     * overwritten in copyFrom().
     */
    private AbstractFilterSet<Option.Scheme> filterSet = new AbstractFilterSet<Option.Scheme>() {


        @Override
        public Object getMasterLock() {
            // Returns the shared static list, so all FilterOptionScheme instances use one common
            // lock.
            return OPTION_SCHEMES;
        }

        @Override
        public Iterator<Option.Scheme> getMasterIterator() {
            return OPTION_SCHEMES.iterator();
        }

        @Override
        protected String getElementDisplayName(Option.Scheme element) {
            switch (element) {
                case AMERICAN:
                    return Messages.getString("FilterOptionScheme.americanOptionScheme");
                case EUROPEAN:
                    return Messages.getString("FilterOptionScheme.europeanOptionScheme");
                case OTHER:
                    return Messages.getString("FilterOptionScheme.otherOptionScheme");
                default:
                    return "?";
            }
        }

        @Override
        Option.Scheme getElement(String id) {
            return null;
        }
    };

    @Override
    public boolean filterOption(Option option) {
        // Decided only by whether the option's scheme is accepted in the set.
        return filterSet.isAccepted(option.getScheme());
    }

    @Override
    public boolean isFull() {
        return filterSet.isFull();
    }

    @Override
    public boolean filterInstrumentExchange(InstrumentExchange instrumentExchange) {
        Instrument instrument = instrumentExchange.getInstrument();
        // Non-option instruments, including a null instrument, are never filtered out here.
        if (!(instrument instanceof Option)) {
            return true;
        }
        return filterOption((Option) instrument);
    }

    @Override
    public boolean supportsCreateFilterEditor() {
        return true;
    }

    @Override
    public Component createFilterEditor(boolean forPopup) {
        return new JScrollPane(new FilterListTree(this, filterSet));
    }

    @Override
    public String getFilterType() {
        return ID;
    }

    @Override
    public String getFilterTypeName() {
        return Messages.getString("FilterOptionScheme.filterTypeName");
    }

    /**
     * Gives the "all" text when full, otherwise the first character of each accepted scheme's
     * toString() in enum order, or the "none" text when nothing is accepted. With two schemes
     * accepted the result has two characters.
     */
    @Override
    public String getFilterText() {
        if (filterSet.isFull()) {
            return Messages.getString("FilterOptionScheme.allFilterText");
        }


        String stateIncludeStr = "";
        Iterator<Option.Scheme> iter = filterSet.getMasterIterator();
        while (iter.hasNext()) {
            Option.Scheme scheme = iter.next();

            if (filterSet.isAccepted(scheme)) {
                stateIncludeStr += scheme.toString().substring(0, 1);
            }
        }

        if (stateIncludeStr.length() > 0) {
            return stateIncludeStr;
        }
        return Messages.getString("FilterOptionScheme.noneFilterText");
    }

    @Override
    public String getFilterLongText() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");

        // Three cases: all schemes accepted, none accepted, or a list item per accepted scheme in
        // enum order, using the same display names as the editor.
        if (filterSet.isFull()) {
            sb.append(Messages.getString("FilterOptionScheme.includeAllOptionSchemesFilterText"));
        } else if (filterSet.isFilterEmpty()) {
            sb.append(Messages.getString("FilterOptionScheme.excludeAllOptionSchemesFilterText"));
        } else {
            sb.append(Messages.getString("FilterOptionScheme.includeFollowingOptionSchemesFilterText"));
            for (Option.Scheme scheme : OPTION_SCHEMES) {
                if (filterSet.isAccepted(scheme)) {
                    sb.append("<li>");
                    sb.append(filterSet.getElementDisplayName(scheme));
                    sb.append("</li>");
                }
            }
            sb.append("</ul>");
        }

        sb.append("</body></html>");
        return sb.toString();
    }


    /**
     * Writes one boolean per scheme, so a filter with two schemes rejected saves two false
     * attributes and one true.
     */
    @Override
    public void saveSettings(UElement filterEl) {
        filterEl.setAttribute(ATTRIBUTE_ACCEPTED_AMERICAN, filterSet.isAccepted(Option.Scheme.AMERICAN));
        filterEl.setAttribute(ATTRIBUTE_ACCEPTED_EUROPEAN, filterSet.isAccepted(Option.Scheme.EUROPEAN));
        filterEl.setAttribute(ATTRIBUTE_ACCEPTED_OTHER, filterSet.isAccepted(Option.Scheme.OTHER));
    }

    /**
     * A missing attribute defaults to true and leaves that scheme as it is. Loading only rejects
     * and never re-accepts, so a scheme already rejected in this set stays rejected whatever the
     * element says.
     */
    @Override
    public void loadSettings(UElement filterEl) {
        if (!filterEl.getBooleanAttribute(
                ATTRIBUTE_ACCEPTED_AMERICAN, true)) {
            filterSet.reject(Option.Scheme.AMERICAN);
        }
        if (!filterEl.getBooleanAttribute(
                ATTRIBUTE_ACCEPTED_EUROPEAN, true)) {
            filterSet.reject(Option.Scheme.EUROPEAN);
        }
        if (!filterEl.getBooleanAttribute(
                ATTRIBUTE_ACCEPTED_OTHER, true)) {
            filterSet.reject(Option.Scheme.OTHER);
        }
    }

    @Override
    public FilterOptionScheme clone() {
        FilterOptionScheme clone = (FilterOptionScheme) super.clone();
        // Gives the copy the result of filterSet.clone() in place of whatever super.clone() left
        // in the field.
        clone.filterSet = filterSet.clone();
        return clone;
    }

    @Override
    public void copyFrom(Filter f) {
        // The argument must be a FilterOptionScheme; any other Filter fails the cast with
        // ClassCastException.
        FilterOptionScheme filter = (FilterOptionScheme) f;
        filterSet.copyFrom(filter.filterSet);
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }

}
