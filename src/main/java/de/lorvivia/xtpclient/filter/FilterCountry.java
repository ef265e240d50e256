/*
 * Filters news items by country, using a filter set that accepts or rejects each known ISO country
 * code. Countries outside the known list always pass. A static map, built once per class load,
 * ties each code from Locale.getISOCountries() to a holder with its display name, and a static
 * list holds those holders sorted by name for the editor and the long text. Every string code goes
 * through getCountryHolder, which upper-cases it and maps "UK" to "GB", before it reaches the set.
 * setFilterText, loadSettings and copyFrom fire a change event; acceptCountry, rejectCountry and
 * rejectAllCountries fire none.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.news.News;

import java.awt.Component;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JScrollPane;

public class FilterCountry extends AbstractFilter implements NewsFilterer {

    public static final String ID = "country";
    
    /**
     * Wraps one ISO code with its country name. The constructor computes the name once from the
     * default locale's language, so the name does not follow later locale changes. Ordering
     * compares only these names.
     */
    private static class CountryHolder implements Comparable<CountryHolder> {
        public final String isoCode;

        public final String displayName;

        public CountryHolder(String isoCode) {
            this.isoCode = isoCode;
            this.displayName = new Locale(Locale.getDefault().getLanguage(), isoCode).getDisplayCountry();
        }

        @Override
        public String toString() {
            return this.displayName;
        }

        @Override
        public int compareTo(CountryHolder o) {
            // A Collator is fetched on every comparison, so sorting follows the default locale's
            // collation rules at sort time rather than plain character order.
            Collator collator = Collator.getInstance();
            return collator.compare(displayName, o.displayName);
        }
    }

    private static final Map<String, CountryHolder> COUNTRIES;
    static {
        // The map is keyed by upper-case ISO code. This block must stay above the SORTED_COUNTRIES
        // block, since static initialisers run in text order and that block reads this map.
        String[] isoCodes = Locale.getISOCountries();
        COUNTRIES = new HashMap<String, CountryHolder>();
        for (String isoCode : isoCodes) {
            COUNTRIES.put(isoCode, new CountryHolder(isoCode));
        }
    }

    private static final List<CountryHolder> SORTED_COUNTRIES;
    static {
        // Copies the map's values so that the list order comes only from the sort, not from
        // HashMap iteration.
        SORTED_COUNTRIES = new ArrayList<CountryHolder>(COUNTRIES.values());
        Collections.sort(SORTED_COUNTRIES);
    }

    private static CountryHolder getCountryHolder(String countryISOCode) {
        // Upper-casing with Locale.ROOT keeps the lookup independent of the default locale, so
        // "de" finds "DE". The code must not be null, since it is upper-cased before any lookup.
        // Any code that is neither known nor "UK" gives null.
        countryISOCode = countryISOCode.toUpperCase(Locale.ROOT);
        CountryHolder countryHolder = COUNTRIES.get(countryISOCode);
        if (countryHolder == null) {
            // "UK" is not an ISO code, map it to "GB"
            if ("UK".equals(countryISOCode)) {
                countryISOCode = "GB";
                countryHolder = COUNTRIES.get(countryISOCode);
            } else {
                return null;
            }
        }
        return countryHolder;
    }

    /**
     * A field initialiser runs before the constructor body, so loadSettings in the constructor
     * already finds the set.
     */
    protected AbstractFilterSet<CountryHolder> filterSet = createFilterSet();

    public FilterCountry() {
        loadSettings(null);
    }

    protected AbstractFilterSet<CountryHolder> createFilterSet() {
        return new CountryFilterSet();
    }

    public FilterSet<CountryHolder> getFilterSet() {
        return filterSet;
    }

    public boolean isExclusive() {
        return filterSet.isExclusive();
    }

    /**
     * Returns a list of all available countries in accepted/rejected states.
     * @return A collection of all available countries
     */
    public Collection<CountryHolder> getCountries() {
        // Calls setExclusive(false) before reading the collection, so calling this getter changes
        // the set's mode.
        filterSet.setExclusive(false);
        return filterSet.getCollection();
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
        return Messages.getString("FilterCountry.filterTypeName");
    }

    public void acceptCountry(String countryISOCode) {
        filterSet.accept(getCountryHolder(countryISOCode));
    }

    public void rejectCountry(String countryISOCode) {
        filterSet.reject(getCountryHolder(countryISOCode));
    }

    public void rejectAllCountries() {
        filterSet.rejectAll();
    }

    @Override
    public String getFilterText() {
        return filterSet.getText();
    }

    @Override
    public String getFilterLongText() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        if (filterSet.isFull()) {
            sb.append(Messages.getString("FilterCountry.includeAllCountriesFilterText"));
        } else if (filterSet.isFilterEmpty()) {
            sb.append(Messages.getString("FilterCountry.excludeAllCountriesFilterText"));
        } else {
            // In exclusive mode the set's size counts the rejected countries, otherwise the
            // accepted ones. With 250 countries and an exclusive set of 10 entries, 240 are
            // accepted, which exceeds 125, so the text names the 10 excluded countries instead of
            // the 240 included ones.
            int countAccepted = filterSet.isExclusive() ? (SORTED_COUNTRIES.size() - filterSet.size()) : filterSet.size();
            boolean displayExclusive = countAccepted > SORTED_COUNTRIES.size() / 2;
            sb.append(displayExclusive ?
                    Messages.getString("FilterCountry.excludeFollowingCountriesFilterText")
                    : Messages.getString("FilterCountry.includeFollowingCountriesFilterText"));

            for (CountryHolder ch : SORTED_COUNTRIES) {
                // Lists each country whose accepted state differs from the chosen mode: the
                // rejected ones in exclusive display, the accepted ones otherwise, in display-name
                // order.
                if (displayExclusive != filterSet.isAccepted(ch)) {
                    sb.append("<li>");
                    sb.append(ch.displayName);
                    sb.append("</li>");
                }
            }
            sb.append("</ul>");
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    @Override
    public void setFilterText(String text) {
        filterSet.setFilterText(text);
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }

    @Override
    public boolean supportsSetFilterText() {
        return true;
    }

    public boolean filterCountry(String countryISOCode) {
        CountryHolder countryHolder = getCountryHolder(countryISOCode);
        // A code that maps to no known country passes the filter.
        if (countryHolder == null)
            return true;
        return filterSet.filterElement(countryHolder);
    }

    @Override
    public boolean filterNews(News news) {
        return filterCountry(news.getCountry());
    }

    @Override
    public boolean isFull() {
        return filterSet.isFull();
    }

    @Override
    public void loadSettings(UElement filterEl) {
        filterSet.loadSettings(filterEl, ID);
        fireFilterChanged(CHANGETYPE_REPLACEMENT);
    }

    @Override
    public void saveSettings(UElement filterEl) {
        filterSet.saveSettings(filterEl, ID);
    }

    @Override
    public FilterCountry shallowClone() {
        return (FilterCountry)super.shallowClone();
    }

    @Override
    public FilterCountry clone() {
        FilterCountry clone = (FilterCountry)super.clone();
        // Gives the clone the result of filterSet.clone() in place of this filter's set reference.
        clone.filterSet = this.filterSet.clone();
        return clone;
    }

    @Override
    public void copyFrom(Filter f) {
        // Throws ClassCastException unless f is a FilterCountry, and always fires EXPANSION,
        // whatever the copy changed.
        FilterCountry filter = (FilterCountry)f;
        filterSet.copyFrom(filter.filterSet);
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }

    public static class CountryFilterSet extends AbstractFilterSet<CountryHolder> {

        @Override
        public Iterator<CountryHolder> getMasterIterator() {
            // Editors walk the static sorted list, so countries appear in display-name order.
            return SORTED_COUNTRIES.iterator();
        }

        @Override
        public Object getMasterLock() {
            // The lock is the filter set itself, not a shared registry lock.
            return this;
        }

        @Override
        protected String getElementDisplayName(CountryHolder element) {
            return element.displayName;
        }

        @Override
        public String getElementID(CountryHolder element) {
            return element.isoCode;
        }

        @Override
        public String getElementGroup(CountryHolder element) {
            return null;
        }

        @Override
        public CountryHolder getElement(String id) {
            // Stored IDs resolve through getCountryHolder, so lower-case codes and "UK" load too,
            // and unknown IDs give null.
            return getCountryHolder(id);
        }

    }

}
