package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.news.News;

import java.awt.Component;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;

/**
 * We list:
 * Germany
 * Europe
 * USA and Canada
 * America
 * Asia
 * Africa
 * Other
 */
public class FilterCDRegion extends AbstractFilter implements NewsFilterer {
    /**
     * Filter on the region of a news story, based on its country code. A story passes when its
     * code falls in any selected region.
     */
    public static final String ID = "cd_region";

    /**
     * Countries are categorized using their ISO country code.
     */
    private enum CDRegion {
        /**
         * Each region holds both the two-letter and the three-letter code of each country. The
         * lookup is exact, so lower-case codes match nothing but OTHER.
         */
        GERMANY() {
            private final Set<String> codes = new HashSet<String>(Arrays.asList(
                    "DE", "DEU"
            ));

            @Override
            public String getDisplayName() {
                return Messages.getString("FilterCDRegion.GERMANY_displayName");
            }

            /**
             * Returns true if the ISO country code of a news-story qualifies that news-story
             * for acceptance by this filter. You may assume that the supplied ISO country
             * code is upper case.
             *
             * @param isoCode The ISO country code of a news-story.
             */
            @Override
            public boolean isAccepted(String isoCode) {
                return codes.contains(isoCode);
            }

            /**
             * Return the attribute name stored by saveSettings and retrieved by loadSettings.
             *
             * @return The name of the attribute used to store the is-enabled state of this filter set.
             */
            @Override
            public String getAttributeName() {
                return "GERMANY_accepted";
            }
        },
        /*
         * A list of european countries.
         * - Albania
         * - Andorra
         * - Austria
         * - Belarus
         * - Belgium
         * - Bosnia
         * - Bulgaria
         * - Croatia
         * - Cyprus
         * - Czech
         * - Denmark
         * - Estonia
         * - Faroe Islands (Denmark)
         * - Finland
         * - France
         * - Gibraltar (UK)
         * - Greece
         * - Holy See (Vatican)
         * - Hungary
         * - Iceland
         * - Ireland
         * - Isle of Man
         * - Italy
         * - Kosovo
         * - Latvia
         * - Liechtenstein
         * - Lithuania
         * - Luxembourg
         * - Macedonia
         * - Malta
         * - Moldova
         * - Monaco
         * - Montenegro
         * - Netherlands
         * - Norway
         * - Poland
         * - Portugal
         * - Romania
         * - Russia
         * - San Marino
         * - Serbia
         * - Slovakia
         * - Slovenia
         * - Spain
         * - Sweden
         * - Switzerland
         * - Ukraine
         * - UK
         */
        EUROPE() {
            // Some entries repeat codes; the HashSet drops the duplicates. The extra "UK" is
            // accepted as well as "GB" and "GBR".
            private final Set<String> codes = new HashSet<String>(Arrays.asList(
                    "AL", "ALB", // Albania
                    "AD", "AND", // Andorra
                    "AT", "AUT", // Austria
                    "BY", "BLR", // Belarus
                    "BE", "BEL", // Belgium
                    "BA", "BIH", // Bosnia
                    "BG", "BGR", // Bulgaria
                    "HR", "HRV", // Croatia
                    "CY", "CYP", // Cyprus
                    "CZ", "CZE", // Czech
                    "DK", "DNK", // Denmark
                    "EE", "EST", // Estonia
                    "FO", "FRO", // Faroe Islands (Denmark)
                    "FI", "FIN", // Finland
                    "FR", "FRA", // France
                    "GI", "GIB", // Gibraltar (UK)
                    "GR", "GRC", // Greece
                    "HU", "HUN", // Hungary
                    "IS", "ISL", // Iceland
                    "IE", "IRL", // Ireland
                    "IT", "ITA", // Italy
                    "LV", "LVA", // Latvia
                    "LI", "LIE", // Liechtenstein
                    "LT", "LTU", // Lithuania
                    "LU", "LUX", // Luxembourg
                    "MK", "MKD", // Macedonia
                    "MT", "MLT", // Malta
                    "MD", "MDA", // Moldova
                    "MC", "MCO", // Monaco
                    "NL", "NLD", // Netherlands
                    "NO", "NOR", // Norway
                    "PL", "POL", // Poland
                    "PT", "PRT", // Portugal
                    "RO", "ROU", // Romania
                    "RU", "RUS", // Russia
                    "SM", "SMR", // San Marino
                    "RS", "SRB", // Serbia
                    "SK", "SVK", // Slovakia
                    "SI", "SVN", // Slovenia
                    "ES", "ESP", // Spain
                    "SE", "SWE", // Sweden
                    "CH", "CHE", // Switzerland
                    "UA", "UKR", // Ukraine
                    "GB", "GBR", // UK

                    "VA", "VAT", // Holy See (Vatican)
                    "RS", "RSB", // Serbia
                    "IM", "IMN", // Isle of Man
                    "RS", "XKX", // Kosovo
                    "ME", "MNE", // Montenegro

                    "UK"
            ));

            @Override
            public String getDisplayName() {
                return Messages.getString("FilterCDRegion.EUROPE_displayName");
            }

            /**
             * Returns true if the ISO country code of a news-story qualifies that news-story
             * for acceptance by this filter. You may assume that the supplied ISO country
             * code is upper case.
             *
             * @param isoCode The ISO country code of a news-story.
             */
            @Override
            public boolean isAccepted(String isoCode) {
                return codes.contains(isoCode);
            }

            /**
             * Return the attribute name stored by saveSettings and retrieved by loadSettings.
             *
             * @return The name of the attribute used to store the is-enabled state of this filter set.
             */
            @Override
            public String getAttributeName() {
                return "EUROPE_accepted";
            }
        },
        USA_CANADA() {
            private final Set<String> codes = new HashSet<String>(Arrays.asList(
                    "CA", "CAN", "US", "USA"
            ));

            @Override
            public String getDisplayName() {
                return Messages.getString("FilterCDRegion.USA_CANADA_displayName");
            }

            /**
             * Returns true if the ISO country code of a news-story qualifies that news-story
             * for acceptance by this filter. You may assume that the supplied ISO country
             * code is upper case.
             *
             * @param isoCode The ISO country code of a news-story.
             */
            @Override
            public boolean isAccepted(String isoCode) {
                return codes.contains(isoCode);
            }

            /**
             * Return the attribute name stored by saveSettings and retrieved by loadSettings.
             *
             * @return The name of the attribute used to store the is-enabled state of this filter set.
             */
            @Override
            public String getAttributeName() {
                return "USA_CANADA_accepted";
            }
        },
        AMERICA() {
            // Repeated codes here are folded by the set. Since regions are checked independently,
            // a code listed in two regions would count for both.
            private final Set<String> codes = new HashSet<String>(Arrays.asList(
                    "AI", "AIA", // Anguilla
                    "AG", "ATG", // Antigua and Barbuda
                    "AW", "ABW", // Aruba
                    "BS", "BHS", // Bahamas
                    "BB", "BRB", // Barbados
                    "BZ", "BLZ", // Belize
                    "BM", "BMU", // Bermuda
                    "VG", "VGB", // BVI
                    "KY", "CYM", // Cayman Islands
                    "CR", "CRI", // Costa Rica
                    "CU", "CUB", // Cuba
                    "CW", "CUW", // Curacao
                    "DM", "DMA", // Dominica
                    "DO", "DOM", // Dominican Republic
                    "SV", "SLV", // El Salvador
                    "GL", "GRL", // Greenland
                    "GD", "GRD", // Grenada
                    "GP", "GLP", // Guadalupe
                    "GT", "GTM", // Guatemala
                    "HT", "HTI", // Haiti
                    "HN", "HND", // Honduras
                    "JM", "JAM", // Jamaica
                    "MQ", "MTQ", // Martinique
                    "MX", "MEX", // Mexico
                    "PM", "SPM", // Miquelon
                    "MS", "MSR", // Montserrat
                    "CW", "ANT", // Netherlands Antilles
                    "KN", "KNA", // Nevis and Saint Kitts
                    "NI", "NIC", // Nicaragua
                    "PA", "PAN", // Panama
                    "PR", "PRI", // Puerto Rico
                    "KN", "KNA", // Saint Kitts
                    "LC", "LCA", // Saint Lucia
                    "PM", "SPM", // Saint Pierre and Miquelon
                    "VC", "VCT", // Saint Vincent and the Grenadines
                    "TT", "TTO", // Trinidad and Tobago
                    "TC", "TCA", // Turks and Caicos
                    "VI", "VIR", // US Virgin Islands
                    "SX", "SXM", // St. Maarten
                    "AR", "ARG", // Argentina
                    "BO", "BOL", // Bolivia
                    "BR", "BRA", // Brazil
                    "CL", "CHL", // Chile
                    "CO", "COL", // Colombia
                    "EC", "ECU", // Ecuador
                    "FK", "FLK", // Falkland Islands
                    "GF", "GUF", // French Guiana
                    "GY", "GUF", // Guyana
                    "GY", "GUY", // Guyana
                    "PY", "PRY", // Paraguay
                    "PE", "PER", // Peru
                    "SR", "SUR", // Suriname
                    "UY", "URY", // Uruguay
                    "VE", "VEN" // Venezuela
            ));

            @Override
            public String getDisplayName() {
                return Messages.getString("FilterCDRegion.AMERICA_displayName");
            }

            /**
             * Returns true if the ISO country code of a news-story qualifies that news-story
             * for acceptance by this filter. You may assume that the supplied ISO country
             * code is upper case.
             *
             * @param isoCode The ISO country code of a news-story.
             */
            @Override
            public boolean isAccepted(String isoCode) {
                return codes.contains(isoCode);
            }

            /**
             * Return the attribute name stored by saveSettings and retrieved by loadSettings.
             *
             * @return The name of the attribute used to store the is-enabled state of this filter set.
             */
            @Override
            public String getAttributeName() {
                return "AMERICA_accepted";
            }
        },
        /**
         * A list of asian countries.
         * - Afghanistan
         * - Armenia
         * - Azerbaijan
         * - Bahrain
         * - Bangladesh
         * - Bhutan
         * - Brunei
         * - Cambodia
         * - China
         * - Christmas Island
         * - Cocos (Keeling) Islands
         * - Diego Garcia (UK)
         * - Georgia
         * - Hong Kong
         * - India
         * - Indonesia
         * - Iran
         * - Iraq
         * - Israel
         * - Japan
         * - Jordan
         * - Kazakhstan
         * - Korea, North
         * - Korea, South
         * - Kuwait
         * - Kyrgyzstan
         * - Laos
         * - Lebanon
         * - Macau
         * - Malaysia
         * - Maldives
         * - Mongolia
         * - Myanmar (Burma)
         * - Nepal
         * - Oman
         * - Pakistan
         * - Philippines
         * - Qatar
         * - Saudi Arabia
         * - Singapore
         * - Sri Lanka
         * - Syria
         * - Taiwan
         * - Tajikistan
         * - Thailand
         * - Turkey
         * - Turkmenistan
         * - United Arab Emirates
         * - Uzbekistan
         * - Vietnam
         * - Yemen
         * - West Bank
         */
        ASIA() {
            private final Set<String> codes = new HashSet<String>(Arrays.asList(
                    "AF", "AFG", // Afghanistan
                    "AM", "ARM", // Armenia
                    "AZ", "AZE", // Azerbaijan
                    "BH", "BHR", // Bahrain
                    "BD", "BGD", // Bangladesh
                    "BT", "BTN", // Bhutan
                    "BN", "BRN", // Brunei
                    "KH", "KHM", // Cambodia
                    "CN", "CHN", // China
                    "CX", "CXR", // Christmas Island
                    "CC", "CCK", // Cocos (Keeling)
                    "IO", "IOT", // Diego Garcia
                    "GE", "GEO", // Georgia
                    "HK", "HKG", // Hong Kong
                    "IN", "IND", // India
                    "ID", "IDN", // Indonesia
                    "IR", "IRN", // Iran
                    "IQ", "IRQ", // Iraq
                    "IL", "ISR", // Israel
                    "JP", "JPN", // Japan
                    "JO", "JOR", // Jordan
                    "KZ", "KAZ", // Kazakhstan
                    "KP", "PRK", // Korea (North)
                    "KR", "KOR", // Korea (South)
                    "KW", "KWT", // Kuwait
                    "KG", "KGZ", // Kyrgyzstan
                    "LA", "LAO", // Laos
                    "LB", "LBN", // Lebanon
                    "MO", "MAC", // Macau
                    "MY", "MYS", // Malaysia
                    "MV", "MDV", // Maldives
                    "MN", "MNG", // Mongolia
                    "MM", "MMR", // Myanmar
                    "NP", "NPL", // Nepal
                    "OM", "OMN", // Oman
                    "PK", "PAK", // Pakistan
                    "PH", "PHL", // Philippines
                    "QA", "QAT", // Qatar
                    "SA", "SAU", // Saudi Arabia
                    "SG", "SGP", // Singapore
                    "LK", "LKA", // Sri Lanka
                    "SY", "SYR", // Syria
                    "TW", "TWN", // Taiwan
                    "TJ", "TJK", // Tajikistan
                    "TH", "THA", // Thailand
                    "TR", "TUR", // Turkey
                    "TM", "TKM", // Turkmenistan
                    "AE", "ARE", // United Arab Emirates
                    "UZ", "UZB", // Uzbekistan
                    "VN", "VNM", // Vietnam
                    "YE", "YEM", // Yemen
                    "PS", "PSE" // West Bank
            ));

            @Override
            public String getDisplayName() {
                return Messages.getString("FilterCDRegion.ASIA_displayName");
            }

            /**
             * Returns true if the ISO country code of a news-story qualifies that news-story
             * for acceptance by this filter. You may assume that the supplied ISO country
             * code is upper case.
             *
             * @param isoCode The ISO country code of a news-story.
             */
            @Override
            public boolean isAccepted(String isoCode) {
                return codes.contains(isoCode);
            }

            /**
             * Return the attribute name stored by saveSettings and retrieved by loadSettings.
             *
             * @return The name of the attribute used to store the is-enabled state of this filter set.
             */
            @Override
            public String getAttributeName() {
                return "ASIA_accepted";
            }
        },
        AFRICA() {
            private final Set<String> codes = new HashSet<String>(Arrays.asList(
                    "DZ", "DZA", // Algeria
                    "AO", "AGO", // Angola
                    "SH", "SHN", // Ascension
                    "BJ", "BEN", // Benin
                    "BW", "BWA", // Botswana
                    "BF", "BFA", // Burkina Faso
                    "BI", "BDI", // Burundi
                    "CM", "CMR", // Cameroon
                    "CV", "CPV", // Cape Verde
                    "CF", "CAF", // Central Afican Rep.
                    "TD", "TCD", // Chad
                    "KM", "COM", // Comoros
                    "CG", "COG", // Congo
                    "DJ", "DJI", // Djbouti
                    "EG", "EGY", // Egypt
                    "GQ", "GNQ", // Equatorial Guinea
                    "ER", "ERI", // Eritrea
                    "ET", "ETH", // Ethiopia
                    "GA", "GAB", // Gabon
                    "GM", "GMB", // The Gambia
                    "GH", "GHA", // Ghana
                    "GW", "GNB", // Guinea-Bissau
                    "GN", "GIN", // Guinea
                    "CI", "CIV", // Côte d'Ivoire
                    "KE", "KEN", // Kenya
                    "LS", "LSO", // Lesotho
                    "LR", "LBR", // Liberia
                    "LY", "LBY", // Libya
                    "MG", "MDG", // Madagascar
                    "MW", "MWI", // Malawi
                    "ML", "MLI", // Mali
                    "MR", "MRT", // Mauritania
                    "MU", "MUS", // Mauritius
                    "YT", "MYT", // Mayotte
                    "MA", "MAR", // Morocco
                    "MZ", "MOZ", // Mozambique
                    "NA", "NAM", // Namibia
                    "NE", "NER", // Niger
                    "NG", "NGA", // Nigeria
                    "ST", "STP", // Príncipe and São Tomé
                    "RE", "REU", // Réunion
                    "RW", "RWA", // Rwanda
                    "ST", "STP", // São Tomé and Príncipe
                    "SN", "SEN", // Senegal
                    "SC", "SYC", // Seychelles
                    "SL", "SLE", // Sierra Leone
                    "SO", "SOM", // Somalia
                    "ZA", "ZAF", // South Africa
                    "SH", "SHN", // St. Helena
                    "SD", "SDN", // Sudan
                    "SZ", "SWZ", // Swaziland
                    "TZ", "TZA", // Tanzania
                    "TG", "TGO", // Togo
                    "TN", "TUN", // Tunisia
                    "UG", "UGA", // Uganda
                    "CD", "COD", // UN Mission Congo
                    "ZM", "ZMB", // Zambia
                    "TZ", "TZA", // Zanzibar
                    "ZW", "ZWE", // Zimbabwe
                    "SS", "SSD", // South Sudan
                    "CD", "COD" // Congo
            ));

            @Override
            public String getDisplayName() {
                return Messages.getString("FilterCDRegion.AFRICA_displayName");
            }

            /**
             * Returns true if the ISO country code of a news-story qualifies that news-story
             * for acceptance by this filter. You may assume that the supplied ISO country
             * code is upper case.
             *
             * @param isoCode The ISO country code of a news-story.
             */
            @Override
            public boolean isAccepted(String isoCode) {
                return codes.contains(isoCode);
            }

            /**
             * Return the attribute name stored by saveSettings and retrieved by loadSettings.
             *
             * @return The name of the attribute used to store the is-enabled state of this filter set.
             */
            @Override
            public String getAttributeName() {
                return "AFRICA_accepted";
            }
        },
        /**
         * OTHER keeps no list of its own: it takes every code that no other region accepts. That
         * includes null, empty or unrecognised codes, as long as HashSet.contains returns false
         * for them.
         */
        OTHER() {
            @Override
            public String getDisplayName() {
                return Messages.getString("FilterCDRegion.OTHER_displayName");
            }

            /**
             * Returns true if the ISO country code of a news-story qualifies that news-story
             * for acceptance by this filter. You may assume that the supplied ISO country
             * code is upper case.
             *
             * @param isoCode The ISO country code of a news-story.
             */
            @Override
            public boolean isAccepted(String isoCode) {
                // values() includes OTHER itself, so it is skipped to avoid infinite recursion.
                // Adding a region changes what OTHER covers.
                for (CDRegion region : CDRegion.values()) {
                    if (region != this) {
                        if (region.isAccepted(isoCode)) {
                            return false;
                        }
                    }
                }
                return true;
            }

            /**
             * Return the attribute name stored by saveSettings and retrieved by loadSettings.
             *
             * @return The name of the attribute used to store the is-enabled state of this filter set.
             */
            @Override
            public String getAttributeName() {
                return "OTHER_accepted";
            }
        };

        public abstract String getDisplayName();

        /**
         * Returns true if the ISO country code of a news-story qualifies that news-story
         * for acceptance by this filter. You may assume that the supplied ISO country
         * code is upper case.
         *
         * @param isoCode The ISO country code of a news-story.
         */
        public abstract boolean isAccepted(String isoCode);

        /**
         * Return the attribute name stored by saveSettings and retrieved by loadSettings.
         *
         * @return The name of the attribute used to store the is-enabled state of this filter set.
         */
        public abstract String getAttributeName();
    }

    /**
     * The FilterSet is used to store the settings of this filter.
     */
    private AbstractFilterSet<CDRegion> filterSet = new AbstractFilterSet<CDRegion>() {
        @Override
        public Object getMasterLock() {
            // The enum class object is used as the lock for the master list.
            return CDRegion.class;
        }

        /**
         * <p>Gets an iterator over the master list. Use of this method is not
         * generally recommended, but may be of use in implementations of the
         * <code>FilterSet</code> interface. To obtain the <code>Filterable</code>
         * elements that belong to this <code>FilterSet</code>, use
         * <code>acceptedValues()</code>.</p>
         *
         * @return An iterator over the master list.
         */
        @Override
        public Iterator<CDRegion> getMasterIterator() {
            // values() returns a new array on each call, so each iterator gets a fresh list in
            // declaration order.
            return Arrays.asList(CDRegion.values()).iterator();
        }

        /**
         * <p>Gets the element associated with the specified <code>id</code>.</p>
         *
         * @param id The unique id of some <code>CDRegion</code> value.
         * @return The <code>CDRegion</code> value.
         */
        @Override
        public CDRegion getElement(String id) {
            // Throws IllegalArgumentException for an id that is not a constant name.
            return CDRegion.valueOf(id);
        }

        /**
         * <p>Gets the display name for the specified element.</p>
         *
         * @param region An element of the master list.
         * @return The display name for the specified element.
         */
        @Override
        public String getElementDisplayName(CDRegion region) {
            return region.getDisplayName();
        }
    };

    @Override
    public String getFilterType() {
        return ID;
    }

    /**
     * Gets the name of this filter, suitable for display to the
     * user.
     *
     * @return The name of this filter, suitable for display to the
     * user.
     */
    @Override
    public String getFilterTypeName() {
        return Messages.getString("FilterCDRegion.filterTypeName");
    }

    /**
     * @return true if the supplied {@code News} object is accepted by this {@code Filterer}
     */
    @Override
    public boolean filterNews(News news) {
        // The country code is passed through as it is; no case is changed here, so the caller must
        // already supply an upper-case code.
        return filterCountry(news.getCountry());
    }

    /**
     * Returns true if the supplied country is accepted by this filter.
     *
     * @param isoCode - An upper-case ISO 3166-1 alpha 2 or 3 code for the country.
     */
    public boolean filterCountry(String isoCode) {
        // Since OTHER takes every code the other regions reject, any code passes when OTHER is
        // selected. With nothing selected, no story passes.
        for (CDRegion region1 : CDRegion.values()) {
            if (filterSet.isAccepted(region1)) {
                if (region1.isAccepted(isoCode)) return true;
            }
        }
        return false;
    }

    @Override
    public boolean supportsCreateInlineFilterEditor() {
        return true;
    }

    @Override
    public JComponent createInlineFilterEditor() {
        return new FilterSetMenuButton<CDRegion>(this, filterSet);
    }

    @Override
    public boolean supportsCreateFilterEditor() {
        return true;
    }

    @Override
    public Component createFilterEditor(boolean forPopup) {
        return new FilterListTree<CDRegion>(this, filterSet);
    }

    @Override
    public String getFilterText() {
        if (filterSet.isFull())
            return Messages.getString("FilterCDRegion.allFilterText");
        if (filterSet.isFilterEmpty())
            return Messages.getString("FilterCDRegion.noneFilterText");
        StringBuilder builder = new StringBuilder();

        for (CDRegion region : CDRegion.values()) {
            if (filterSet.isAccepted(region)) {
                if (builder.length() > 0)
                    builder.append(",");
                // The short text uses the enum names, such as USA_CANADA, not the localized
                // display names used in the long text.
                builder.append(region.toString());
            }
        }
        return builder.toString();
    }

    /**
     * <p>Returns a detailed text-description of this {@code Filterer},
     * suitable for display to the user. Typically, the string begins with an html-tag, so
     * any plaintext should be escaped.</p>
     *
     * @return A detailed text-description of this {@code Filterer},
     * suitable for display to the user.
     */
    @Override
    public String getFilterLongText() {
        StringBuilder builder = new StringBuilder();
        builder.append("<html><body>");
        if (filterSet.isFull())
            builder.append(Messages.getString("FilterCDRegion.includeAllRegionsFilterText"));
        else if (filterSet.isFilterEmpty())
            builder.append(Messages.getString("FilterCDRegion.excludeAllRegionsFilterText"));
        else {
            builder.append(Messages.getString("FilterCDRegion.includedListFilterText"));
            for (CDRegion region1 : CDRegion.values()) {
                if (filterSet.isAccepted(region1)) {
                    builder.append("<li>");
                    builder.append(region1.getDisplayName());
                    builder.append("</li>");
                }
            }
        }
        builder.append("</body></html>");
        return builder.toString();
    }

    /**
     * <p>Gets a value indicating whether this filter
     * accepts all possible values, therefore would not do any filtering.</p>
     *
     * @return true if this filter accepts
     * all possible values.
     */
    @Override
    public boolean isFull() {
        return filterSet.isFull();
    }

    @Override
    public void saveSettings(UElement filterEl) {
        for (CDRegion region : CDRegion.values()) {
            boolean accepted = filterSet.isAccepted(region);
            filterEl.setAttribute(region.getAttributeName(), accepted);
        }
    }

    @Override
    public void loadSettings(UElement filterEl) {
        // Rejects everything first so that only the stored or missing attributes decide the
        // selection; a missing attribute counts as accepted.
        filterSet.rejectAll();

        for (CDRegion region : CDRegion.values()) {
            if (filterEl.getBooleanAttribute(region.getAttributeName(), true))
                filterSet.accept(region);
        }
    }

    @Override
    public void copyFrom(Filter f) {
        // Throws ClassCastException unless the argument is a FilterCDRegion. Listeners are
        // notified after the copy.
        FilterCDRegion filter = (FilterCDRegion) f;
        filterSet.copyFrom(filter.filterSet);
        fireFilterChanged(CHANGETYPE_EXPANSION);
    }

    @Override
    public FilterCDRegion clone() {
        FilterCDRegion clone = (FilterCDRegion) super.clone();
        // The copy gets its own filter set so that editing one filter's selection does not change
        // the other's.
        clone.filterSet = filterSet.clone();
        return clone;
    }

    @Override
    public FilterCDRegion shallowClone() {
        return (FilterCDRegion) super.shallowClone();
    }
}
