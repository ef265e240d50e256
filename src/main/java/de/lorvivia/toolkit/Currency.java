/*
 * Holds a fixed registry of currencies for the whole process, keyed by code. The static
 * initializer builds it once, and static lookup methods read it. Each Currency is an immutable
 * value with a code, a display name, obsolete and unofficial flags, and, for some obsolete
 * entries, the code of a replacing currency plus a stored rate. The static block fills a HashMap
 * through the createCurrency helpers, which are the only path to the private constructors, so
 * callers cannot add instances. Lookups are exact, case-sensitive key matches, and getCurrencies
 * copies the values into a set sorted by compareTo, with every active currency before every
 * obsolete one.
 */
package de.lorvivia.toolkit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/** 
 * A class for working in an international environment.
 */
public class Currency implements Comparable<Currency>
{
    /**
     * The code is the identity of a currency: equals, hashCode, toString and the map key all use
     * it, and it is case-sensitive, so "GBP" and "GBp" are two different currencies.
     */
    private final String code;
    public String getCode() { return code; }

    /**
     * Display label only; it takes no part in equality, hashing or ordering.
     */
    private final String name;
    public String getName() { return name; }
    
    /**
     * Obsolete currencies are still returned by the one-argument getCurrency and by getCurrencies,
     * where they sort after all active ones; only the three-argument getCurrency filters them out.
     */
    private final boolean obsolete;
    public boolean isObsolete() { return obsolete; }
    
    /**
     * Set only for the entries in the last block of the static initializer; like obsolete, it is
     * filtered only by the three-argument getCurrency and otherwise only breaks ties in compareTo.
     */
    private final boolean unofficial;
    public boolean isUnofficial() {
        return unofficial;
    }
    
    /**
     * Null for every currency built through the four-argument constructor; in the shown data only
     * obsolete entries created with the six-argument helper carry a value, and each of them names
     * "EUR".
     */
    private final String replacedBy;
    /**
     * True exactly when a replacing code was supplied, so checking it first lets callers avoid
     * handling a null from replacedBy.
     */
    public boolean isReplaced() { return replacedBy != null; };
    /**
     * Returns the replacing code as a String, not a Currency; pass it to getCurrency to get the
     * object.
     */
    public String replacedBy() { return replacedBy; };
    
    /**
     * Stored and returned unchanged, since the class does no arithmetic with it. Entries without a
     * replacement hold 0, so check isReplaced before using the value: DEM returns 1.95583 while
     * DDM returns 0.
     */
    private final double replacedAtRate;
    public double replacedAtRate() { return replacedAtRate; }

    @Override
    public String toString() {
        // Returning only the code means string concatenation and logging show values like "EUR"
        // rather than the name.
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        // Exact class comparison rather than instanceof; with private constructors both sides are
        // plain Currency instances in practice.
        if (o.getClass() != getClass()) {
            return false;
        }

        final Currency c = (Currency) o;
        // Equality is on code alone, so names and flags are ignored; the registry holds one
        // instance per code, so getCurrency always hands out the same object for a given code.
        return this.code.equals(c.code);
        
    }

    @Override
    public int hashCode() {
        // Matches equals: equal codes give equal hashes, which hash-based collections rely on.
        return code.hashCode();
    }
    
    /**
     * Orders by obsolete status, then by code ignoring case, then by exact code, then official
     * before unofficial. Example: GBP and GBp are both active, compareToIgnoreCase gives 0, then
     * compareTo compares 'P' (80) with 'p' (112) and returns a negative value, so GBP sorts first.
     */
    @Override
    public int compareTo( final Currency other )
    {
        // Obsolete status is the primary key, so a sorted set lists every active currency,
        // official or not, before any obsolete one; ATS therefore sorts after ZWD.
        if ( !obsolete && other.obsolete ) return -1;
        if ( obsolete && !other.obsolete ) return 1;
        // Comparing without case first orders letters alphabetically regardless of case: ZAc sorts
        // before ZAR because c comes before r, whereas a plain compareTo would put it after, since
        // lowercase chars have higher values.
        int cmp = code.compareToIgnoreCase( other.code );
        if (cmp != 0) return cmp;
        // Reached only when codes match ignoring case, and breaks the tie by char values; distinct
        // codes therefore never compare as 0, so no map value is dropped when getCurrencies builds
        // its TreeSet.
        cmp = code.compareTo( other.code );
        if (cmp != 0) return cmp;
        
        // Reached only for identical codes; cmp is 0 here, so when the unofficial flags also match
        // the method returns 0.
        if ( !unofficial && other.unofficial ) return -1;
        if ( unofficial && !other.unofficial ) return 1;
        return cmp;
    }
    
    /**
     * Used for entries without a replacement; it delegates with a null replacing code and rate 0,
     * which is what makes isReplaced false.
     */
    private Currency( final String code, final String name, final boolean obsolete, final boolean unofficial )
    {
        this( code, name, obsolete, unofficial, null, 0 );
    }
    
    /**
     * Private, so instances only come from createCurrency in the static initializer and the set of
     * currencies is fixed once the class is loaded; every field is final and assigned here.
     */
    private Currency( final String code, final String name, final boolean obsolete, final boolean unofficial,
                      final String replacedBy, final double replacedAtRate )
    {
        this.code = code;
        this.name = name;
        this.obsolete = obsolete;
        this.unofficial = unofficial;
        this.replacedBy = replacedBy;
        this.replacedAtRate = replacedAtRate;
    }
    
    /**
     * Returns a read-only view of the registry keyed by exact code; writes through it throw
     * UnsupportedOperationException. The map is filled only in the static initializer, so its
     * contents do not change afterwards, but its iteration order is that of a HashMap.
     */
    public static Map<String, Currency> getCurrencyMap()
    {
        return Collections.unmodifiableMap( currencyMap );
    }
    
    /**
     * Builds a new TreeSet on every call, copying and sorting all entries by compareTo: active
     * codes first in case-insensitive alphabetical order, then obsolete ones. Callers may modify
     * the returned set without affecting the registry.
     */
    public static SortedSet<Currency> getCurrencies()
    {
        return new TreeSet<Currency>( currencyMap.values() );
    }
    
    public static Currency getCurrency( final String code )
    {
        // Exact, case-sensitive key lookup: "gbp" yields null, while "GBp" yields the pence entry.
        // Unknown codes return null, and obsolete and unofficial entries come back like any other.
        return currencyMap.get( code );
    }

    public static Currency getCurrency( final String code,
                                        final boolean allowObsolete, final boolean allowUnofficial )
    {
        final Currency c = currencyMap.get( code );
        // A found entry is rejected when its flag is set but not allowed, while a missing code
        // stays null. Example: getCurrency("DEM", false, true) returns null because DEM is
        // obsolete, whereas getCurrency("DEM", true, false) returns it because DEM is official.
        if ( c != null && c.obsolete && !allowObsolete ) return null;
        // Checked separately from obsolete, so an entry with both flags would need both
        // permissions; none of the shown data sets both.
        if ( c != null && c.unofficial && !allowUnofficial) return null;
        return c;
    }
    
    private static void createCurrency( final String code, final String name, final boolean obsolete,
                                        final boolean unofficial )
    {
        // Registers under the same code the instance holds, so the map key and getCode always
        // agree; a second call with an existing code would replace the earlier entry.
        Currency c = new Currency( code, name, obsolete, unofficial );
        currencyMap.put( code, c );
    }
    
    private static void createCurrency( final String code, final String name, final boolean obsolete,
                                        final boolean unofficial, final String replacedBy, final double replacedAtRate )
    {
        // Same registration as the four-argument helper, but it also stores the replacing code and
        // rate for isReplaced, replacedBy and replacedAtRate.
        Currency c = new Currency( code, name, obsolete, unofficial, replacedBy, replacedAtRate );
        currencyMap.put( code, c );
    }
    
    /**
     * Written only in the static block and never modified afterwards.
     */
    private static Map<String, Currency> currencyMap;
    
    static
    {
        // Must be assigned before the first createCurrency call below: both helpers put into this
        // map and would throw NullPointerException on a null field.
        currencyMap = new HashMap<String, Currency>();
        
        // Active, official currencies: both flags are false and there is no replacement. The order
        // of calls does not matter, because the map is unordered and getCurrencies sorts.
        createCurrency( "AED", "United Arab Emirates, Dirhams", false, false );
        createCurrency( "AFN", "Afghanistan, Afghanis", false, false );
        createCurrency( "ALL", "Albania, Leke", false, false );
        createCurrency( "AMD", "Armenia, Drams", false, false );
        createCurrency( "ANG", "Netherlands Antilles, Guilders (also called Florins)", false, false );
        createCurrency( "AOA", "Angola, Kwanza", false, false );
        createCurrency( "ARS", "Argentina, Pesos", false, false );
        createCurrency( "AUD", "Australia, Dollars", false, false );
        createCurrency( "AWG", "Aruba, Guilders (also called Florins)", false, false );
        createCurrency( "AZN", "Azerbaijan, Manats", false, false );
        createCurrency( "BAM", "Bosnia and Herzegovina, Convertible Marka", false, false );
        createCurrency( "BBD", "Barbados, Dollars", false, false );
        createCurrency( "BDT", "Bangladesh, Taka", false, false );
        createCurrency( "BGN", "Bulgaria, Leva", false, false );
        createCurrency( "BHD", "Bahrain, Dinars", false, false );
        createCurrency( "BIF", "Burundi, Francs", false, false );
        createCurrency( "BMD", "Bermuda, Dollars", false, false );
        createCurrency( "BND", "Brunei Darussalam, Dollars", false, false );
        createCurrency( "BOB", "Bolivia, Bolivianos", false, false );
        createCurrency( "BOV", "Bolivia, Mvdol", false, false );
        createCurrency( "BRL", "Brazil, Brazil Real", false, false );
        createCurrency( "BSD", "Bahamas, Dollars", false, false );
        createCurrency( "BTN", "Bhutan, Ngultrum", false, false );
        createCurrency( "BWP", "Botswana, Pulas", false, false );
        createCurrency( "BYR", "Belarus, Rubles", false, false );
        createCurrency( "BZD", "Belize, Dollars", false, false );
        createCurrency( "CAD", "Canada, Dollars", false, false );
        createCurrency( "CDF", "Congo/Kinshasa, Congolese Francs", false, false );
        createCurrency( "CHE", "Switzerland, WIR Euro (complementary currency)", false, false );
        createCurrency( "CHF", "Switzerland, Liechtenstein, Francs", false, false );
        createCurrency( "CHW", "Switzerland, WIR Franc (complementary currency)", false, false );
        createCurrency( "CLF", "Unidades de formento", false, false );
        createCurrency( "CLP", "Chile, Pesos", false, false );
        createCurrency( "CNY", "China, Yuan Renminbi", false, false );
        createCurrency( "COP", "Colombia, Pesos", false, false );
        createCurrency( "COU", "Colombia, Unidad de Valor Real", false, false );
        createCurrency( "CRC", "Costa Rica, Colones", false, false );
        createCurrency( "CUP", "Cuba, Pesos", false, false );
        createCurrency( "CVE", "Cape Verde, Escudos", false, false );
        createCurrency( "CZK", "Czech Republic, Koruny", false, false );
        createCurrency( "DJF", "Djibouti, Francs", false, false );
        createCurrency( "DKK", "Denmark, Kroner", false, false );
        createCurrency( "DOP", "Dominican Republic, Pesos", false, false );
        createCurrency( "DZD", "Algeria, Algeria Dinars", false, false );
        createCurrency( "EGP", "Egypt, Pounds", false, false );
        createCurrency( "ERN", "Eritrea, Nakfa", false, false );
        createCurrency( "ETB", "Ethiopia, Birr", false, false );
        createCurrency( "EUR", "Euro Member Countries, Euro", false, false );
        createCurrency( "FJD", "Fiji, Dollars", false, false );
        createCurrency( "FKP", "Falkland Islands (Malvinas), Pounds", false, false );
        createCurrency( "GBP", "United Kingdom, Pounds", false, false );
        createCurrency( "GEL", "Georgia, Lari", false, false );
        createCurrency( "GHS", "Ghana, Cedis", false, false );
        createCurrency( "GIP", "Gibraltar, Pounds", false, false );
        createCurrency( "GMD", "Gambia, Dalasi", false, false );
        createCurrency( "GNF", "Guinea, Francs", false, false );
        createCurrency( "GTQ", "Guatemala, Quetzales", false, false );
        createCurrency( "GYD", "Guyana, Dollars", false, false );
        createCurrency( "HKD", "Hong Kong, Dollars", false, false );
        createCurrency( "HNL", "Honduras, Lempiras", false, false );
        createCurrency( "HRK", "Croatia, Kuna", false, false );
        createCurrency( "HTG", "Haiti, Gourdes", false, false );
        createCurrency( "HUF", "Hungary, Forint", false, false );
        createCurrency( "IDR", "Indonesia, Rupiahs", false, false );
        createCurrency( "ILS", "Israel, New Shekels", false, false );
        createCurrency( "INR", "India, Rupees", false, false );
        createCurrency( "IQD", "Iraq, Dinars", false, false );
        createCurrency( "IRR", "Iran, Rials", false, false );
        createCurrency( "ISK", "Iceland, Kronur", false, false );
        createCurrency( "JMD", "Jamaica, Dollars", false, false );
        createCurrency( "JOD", "Jordan, Dinars", false, false );
        createCurrency( "JPY", "Japan, Yen", false, false );
        createCurrency( "KES", "Kenya, Shillings", false, false );
        createCurrency( "KGS", "Kyrgyzstan, Soms", false, false );
        createCurrency( "KHR", "Cambodia, Riels", false, false );
        createCurrency( "KMF", "Comoros, Francs", false, false );
        createCurrency( "KPW", "Korea (North), Won", false, false );
        createCurrency( "KRW", "Korea (South), Won", false, false );
        createCurrency( "KWD", "Kuwait, Dinars", false, false );
        createCurrency( "KYD", "Cayman Islands, Dollars", false, false );
        createCurrency( "KZT", "Kazakhstan, Tenge", false, false );
        createCurrency( "LAK", "Laos, Kips", false, false );
        createCurrency( "LBP", "Lebanon, Pounds", false, false );
        createCurrency( "LKR", "Sri Lanka, Rupees", false, false );
        createCurrency( "LRD", "Liberia, Dollars", false, false );
        createCurrency( "LSL", "Lesotho, Maloti", false, false );
        createCurrency( "LTL", "Lithuania, Litai", false, false );
        createCurrency( "LVL", "Latvia, Lati", false, false );
        createCurrency( "LYD", "Libya, Dinars", false, false );
        createCurrency( "MAD", "Morocco, Dirhams", false, false );
        createCurrency( "MDL", "Moldova, Lei", false, false );
        createCurrency( "MGA", "Madagascar, Ariary", false, false );
        createCurrency( "MKD", "Macedonia, Denars", false, false );
        createCurrency( "MMK", "Myanmar (Burma), Kyats", false, false );
        createCurrency( "MNT", "Mongolia, Tugriks", false, false );
        createCurrency( "MOP", "Macau, Patacas", false, false );
        createCurrency( "MRO", "Mauritania, Ouguiyas", false, false );
        createCurrency( "MUR", "Mauritius, Rupees", false, false );
        createCurrency( "MVR", "Maldives (Maldive Islands), Rufiyaa", false, false );
        createCurrency( "MWK", "Malawi, Kwachas", false, false );
        createCurrency( "MXN", "Mexico, Pesos", false, false );
        createCurrency( "MXV", "Mexico, Unidad de Inversion", false, false );
        createCurrency( "MYR", "Malaysia, Ringgits", false, false );
        createCurrency( "MZN", "Mozambique, Meticals", false, false );
        createCurrency( "NAD", "Namibia, Dollars", false, false );
        createCurrency( "NGN", "Nigeria, Nairas", false, false );
        createCurrency( "NIO", "Nicaragua, Cordobas", false, false );
        createCurrency( "NOK", "Norway, Krone", false, false );
        createCurrency( "NPR", "Nepal, Nepal Rupees", false, false );
        createCurrency( "NZD", "New Zealand, Dollars", false, false );
        createCurrency( "OMR", "Oman, Rials", false, false );
        createCurrency( "PAB", "Panama, Balboa", false, false );
        createCurrency( "PEN", "Peru, Nuevos Soles", false, false );
        createCurrency( "PGK", "Papua New Guinea, Kina", false, false );
        createCurrency( "PHP", "Philippines, Pesos", false, false );
        createCurrency( "PKR", "Pakistan, Rupees", false, false );
        createCurrency( "PLN", "Poland, Zlotych", false, false );
        createCurrency( "PYG", "Paraguay, Guarani", false, false );
        createCurrency( "QAR", "Qatar, Rials", false, false );
        createCurrency( "RON", "Romania, New Lei", false, false );
        createCurrency( "RSD", "Serbia, Dinar", false, false );
        createCurrency( "RUB", "Russia, Rubles", false, false );
        createCurrency( "RWF", "Rwanda, Rwanda Francs", false, false );
        createCurrency( "SAR", "Saudi Arabia, Riyals", false, false );
        createCurrency( "SBD", "Solomon Islands, Dollars", false, false );
        createCurrency( "SCR", "Seychelles, Rupees", false, false );
        createCurrency( "SDG", "Sudan, Pounds", false, false );
        createCurrency( "SEK", "Sweden, Kronor", false, false );
        createCurrency( "SGD", "Singapore, Dollars", false, false );
        createCurrency( "SHP", "Saint Helena, Pounds", false, false );
        createCurrency( "SLL", "Sierra Leone, Leones", false, false );
        createCurrency( "SOS", "Somalia, Shillings", false, false );
        createCurrency( "SRD", "Suriname, Dollars", false, false );
        createCurrency( "STD", "São Tome and Principe, Dobras", false, false );
        createCurrency( "SYP", "Syria, Pounds", false, false );
        createCurrency( "SZL", "Swaziland, Emalangeni", false, false );
        createCurrency( "THB", "Thailand, Baht", false, false );
        createCurrency( "TJS", "Tajikistan, Somoni", false, false );
        createCurrency( "TMM", "Turkmenistan, Manats", false, false );
        createCurrency( "TND", "Tunisia, Dinars", false, false );
        createCurrency( "TOP", "Tonga, Pa'anga", false, false );
        createCurrency( "TRY", "Turkey, New Lira", false, false );
        createCurrency( "TTD", "Trinidad and Tobago, Dollars", false, false );
        createCurrency( "TWD", "Taiwan, New Dollars", false, false );
        createCurrency( "TZS", "Tanzania, Shillings", false, false );
        createCurrency( "UAH", "Ukraine, Hryvnia", false, false );
        createCurrency( "UGX", "Uganda, Shillings", false, false );
        createCurrency( "USD", "United States of America, Dollars", false, false );
        createCurrency( "USN", "United States of America, Dollars [Next Day]", false, false );
        createCurrency( "USS", "United States of America, Dollars [Same Day]", false, false );
        createCurrency( "UYU", "Uruguay, Pesos", false, false );
        createCurrency( "UZS", "Uzbekistan, Sums", false, false );
        createCurrency( "VEB", "Venezuela, Bolivares", false, false );
        createCurrency( "VND", "Viet Nam, Dong", false, false );
        createCurrency( "VUV", "Vanuatu, Vatu", false, false );
        createCurrency( "WST", "Samoa, Tala", false, false );
        createCurrency( "XAF", "Communauté Financière Africaine BEAC, Francs", false, false );
        createCurrency( "XAG", "Silver, Ounces", false, false );
        createCurrency( "XAU", "Gold, Ounces", false, false );
        createCurrency( "XBA", "European Composite Unit (EURCO) [Bonds market unit]", false, false );
        createCurrency( "XBB", "European Monetary Unit (EMU-6) [Bonds market unit]", false, false );
        createCurrency( "XBC", "European Unit of Account 9 (EUA-9) [Bonds market unit]", false, false );
        createCurrency( "XBD", "European Unit of Account 17 (EUA-17) [Bonds market unit]", false, false );
        createCurrency( "XCD", "East Caribbean Dollars", false, false );
        createCurrency( "XDR", "International Monetary Fund (IMF) Special Drawing Rights", false, false );
        createCurrency( "XFO", "Bank for International Settlements, Gold Francs", false, false );
        createCurrency( "XFU", "International Union of Railways, UIC Francs", false, false );
        createCurrency( "XOF", "Communauté Financière Africaine BCEAO, Francs", false, false );
        createCurrency( "XPD", "Palladium Ounces", false, false );
        createCurrency( "XPF", "Comptoirs Français du Pacifique Francs", false, false );
        createCurrency( "XPT", "Platinum, Ounces", false, false );
        // XTS and XXX are registered as ordinary active entries, so lookups and getCurrencies
        // return them like every other active code.
        createCurrency( "XTS", "Code reserved for testing purposes", false, false );
        createCurrency( "XXX", "No currency", false, false );
        createCurrency( "YER", "Yemen, Rials", false, false );
        createCurrency( "ZAR", "South Africa, Rand", false, false );
        createCurrency( "ZMK", "Zambia, Kwacha", false, false );
        createCurrency( "ZWD", "Zimbabwe, Zimbabwe Dollars", false, false );
        
        // obsolete
        createCurrency( "ADF", "Andorra, Franc", true, false );
        // This block sets only the obsolete flag; entries created without a replacing code report
        // isReplaced false and a rate of 0.
        createCurrency( "ADP", "Andorra, Peseta", true, false );
        createCurrency( "AFA", "Afghanistan, Old Afghanis", true, false );
        createCurrency( "ALK", "Albania, Old Leks", true, false );
        createCurrency( "AON", "Angola, New Kwanza", true, false );
        createCurrency( "AOR", "Angola, Kwanza Readjustado", true, false );
        createCurrency( "ARA", "Argentina, Australs", true, false );
        createCurrency( "ARM", "Argentina, Peso Moneda Nacional", true, false );
        createCurrency( "ARL", "Argentina, Peso Ley", true, false );
        createCurrency( "ARP", "Argentina, Peso Argentino", true, false );
        // First entry built with the six-argument helper: obsolete, replaced by EUR, with a rate
        // that replacedAtRate returns as is.
        createCurrency( "ATS", "Austria, Schilling", true, false, "EUR", 13.7603 );
        createCurrency( "AZM", "Azerbaijan, Old Manats", true, false );
        createCurrency( "BEC", "Belgium, Convertible Francs", true, false );
        createCurrency( "BEF", "Belgium, Francs", true, false, "EUR", 40.3399 );
        createCurrency( "BEL", "Belgium, Financial Francs", true, false );
        createCurrency( "BGJ", "Bulgaria, Lev A/52", true, false );
        createCurrency( "BGK", "Bulgaria, Lev A/62", true, false );
        createCurrency( "BGL", "Bulgaria, Lev A/99", true, false );
        createCurrency( "BOP", "Bolivia, Pesos", true, false );
        createCurrency( "BRB", "Brazil, Cruzeiros", true, false );
        createCurrency( "BRC", "Brazil, Cruzados", true, false );
        createCurrency( "CFP", "France, Change Franc Pacifique", true, false );
        createCurrency( "CNX", "Chinese People's Bank Dollar", true, false );
        createCurrency( "CSD", "Serbia, Old Dinars", true, false );
        createCurrency( "CSJ", "Czechoslovakia, Koruna A/53", true, false );
        createCurrency( "CSK", "Czechoslovakia, Koruna", true, false );
        createCurrency( "DDM", "East Germany, Marks", true, false );
        createCurrency( "DEM", "Germany, Marks", true, false, "EUR", 1.95583 );
        createCurrency( "ECS", "Ecuador, Sucre", true, false );
        createCurrency( "ECV", "Ecuador, Unidad de Valor Constante", true, false );
        createCurrency( "EEK", "Estonia, Krooni", true, false, "EUR", 15.6466 );
        createCurrency( "EQE", "Equatorial Guinea, Ekwele", true, false );
        createCurrency( "ESA", "Spain, Peseta [Account A]", true, false );
        createCurrency( "ESB", "Spain, Peseta [Account B]", true, false );
        createCurrency( "ESP", "Spain, Peseta", true, false, "EUR", 166.386 );
        createCurrency( "FIM", "Finland, Markka", true, false, "EUR", 5.94573 );
        createCurrency( "FRF", "France, Francs", true, false, "EUR", 6.55957 );
        createCurrency( "GHC", "Ghana, Old Cedis", true, false );
        createCurrency( "GNE", "Guinea, Sylis", true, false );
        createCurrency( "GRD", "Greece, Drachma", true, false, "EUR", 340.75 );
        createCurrency( "GWP", "Guinea, Pesos", true, false );
        createCurrency( "IEP", "Ireland, Punts/Pounds", true, false, "EUR", 0.787564 );
        createCurrency( "ILP", "Israel, Lira", true, false );
        createCurrency( "ILR", "Israel, Old Shekel", true, false );
        createCurrency( "ISJ", "Iceland, Old Krona", true, false );
        createCurrency( "ITL", "Italy, Lira", true, false, "EUR", 1936.27 );
        createCurrency( "LAJ", "Lao kip, Pol Pot", true, false );
        createCurrency( "LUF", "Luxembourg, Francs", true, false, "EUR", 40.3399 );
        createCurrency( "MAF", "Mali, Francs", true, false );
        createCurrency( "MCF", "Monaco, Francs", true, false );
        createCurrency( "MGF", "Madagascar, Francs", true, false );
        createCurrency( "MKN", "FYR Macedonia, Denar A/93", true, false );
        createCurrency( "MVQ", "Maldives, Rupee", true, false );
        createCurrency( "MTL", "Malta, Liri", true, false, "EUR", 0.4293 );
        createCurrency( "MXP", "Mexico, Peso", true, false );
        createCurrency( "MZM", "Mozambique, Meticais", true, false );
        createCurrency( "NLG", "Netherlands, Guilder", true, false, "EUR", 2.20371 );
        createCurrency( "PEH", "Peru, Sol", true, false );
        createCurrency( "PEI", "Peru, Inti", true, false );
        createCurrency( "PLZ", "Poland, Zloty A/94", true, false );
        createCurrency( "PTG", "Portugal, Escudos", true, false, "EUR", 200.482 );
        // PTG and PTE are separate keys with the same name and rate, so both show up in lookups
        // and in getCurrencies.
        createCurrency( "PTE", "Portugal, Escudos", true, false, "EUR", 200.482 );
        createCurrency( "ROK", "Romania, Leu A/52", true, false );
        createCurrency( "ROL", "Romania, Leu A/05", true, false );
        createCurrency( "RUR", "Russia, Old Rubles", true, false );
        createCurrency( "SDD", "Sudan, Dinars", true, false );
        createCurrency( "SKK", "Slovakia, Koruny", true, false, "EUR", 30.126 );
        createCurrency( "SIT", "Slovenia, Tolars", true, false, "EUR", 239.64 );
        createCurrency( "SRG", "Surinam, Guilder", true, false );
        createCurrency( "SUR", "Soviet Union, Ruble", true, false );
        createCurrency( "SVC", "El Salvador, Colones", true, false );
        createCurrency( "TJR", "Tajikstan Ruble", true, false );
        createCurrency( "TPE", "Portugese Timor, Escudos", true, false );
        createCurrency( "TRL", "Turkey, Old Lira", true, false );
        createCurrency( "UAK", "Ukraine, Karbovanets", true, false );
        createCurrency( "UGW", "Uganda, Old Shilling", true, false );
        createCurrency( "UYN", "Uruguay, Old Peso", true, false );
        createCurrency( "VNC", "Vietnam, Old Dong", true, false );
        createCurrency( "XEU", "European Currency Unit [=1EUR]", true, false );
        createCurrency( "YDD", "South Yemen, Dollar", true, false );
        createCurrency( "YUD", "Yugoslavia, New Dinar", true, false );
        createCurrency( "ZAL", "South Africa, Financial Rand", true, false );
        createCurrency( "ZRN", "Zaire, New Zaire", true, false );
        createCurrency( "ZRZ", "Zaire, Zaire", true, false );
        createCurrency( "ZWC", "Zimbabwe, Rhodesian Dollar", true, false );
        // Appended after the Z codes; insertion order affects neither lookups nor the sorted
        // output, where CYP lands among the obsolete C codes.
        createCurrency( "CYP", "Cyprus, Pounds", true, false, "EUR", 0.585274 );
        
        // unofficial 
        createCurrency( "CNH", "China, RMB traded in HK", false, true );
        // Differs from GBP only in the case of its last letter, so lookups keep the two apart, and
        // compareTo places GBP directly before GBp.
        createCurrency( "GBp", "United Kingdom, Pence", false, true );
        createCurrency( "GGP", "Guernsey, Pounds", false, true );
        createCurrency( "IMP", "Isle of Man, Pounds", false, true );
        createCurrency( "JEP", "Jersey, Pounds", false, true );
        createCurrency( "SPL", "Seborga, Luigini", false, true );
        createCurrency( "TVD", "Tuvalu, Tuvalu Dollars", false, true );
        // Active though unofficial, so in getCurrencies it sorts among the active codes, just
        // before ZAR.
        createCurrency( "ZAc", "South Africa, Rand Cents", false, true );
    }
}
