/*
 * Seven-part key that identifies a position row: account, instrument ID, country, currency,
 * exchange ID, an optional map of extra string properties and a buy-price-missing flag, stored in
 * MultiKey7 and read back through named getters. compareTo gives a total order, compared field by
 * field with nulls first, so keys can be sorted. saveSettings writes the key as a positionEntryKey
 * element with attributes and nested extraProperty children. loadSettings rebuilds a key from such
 * an element and resolves the account through Account.findAccount.
 */
package de.lorvivia.xtpclient.positions;

import de.lorvivia.toolkit.MultiKey7;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.Account;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class EntryKey extends MultiKey7<Account, String, String, String, String, Map<String, String>, Boolean> implements Comparable<EntryKey> {

    public static final String POSITION_ENTRY_KEY_EL = "positionEntryKey";
    public static final String ACCOUNT_ID_ATTR = "accountID";
    public static final String INSTRUMENT_ID_ATTR = "instrumentID";
    public static final String COUNTRY_ID_ATTR = "countryID";
    public static final String CURRENCY_ID_ATTR = "currencyID";
    public static final String EXCHANGE_ID_ATTR = "exchangeID";
    public static final String BUY_PRICE_MISSING_ATTR = "buyPriceMissing";
    public static final String EXTRA_PROPERTIES_EL = "extraProperties";
    public static final String EXTRA_PROPERTY_EL = "extraProperty";
    public static final String EXTRA_PROPERTY_KEY_ATTR = "key";
    public static final String EXTRA_PROPERTY_VALUE_ATTR = "value";
    
    /**
     * Returns null for a null element. Extra properties that lack a key or a value are skipped,
     * and the map is created only once a pair is kept, so a key saved without properties comes
     * back with a null map. False is passed as the default for the flag attribute.
     */
    public static EntryKey loadSettings(UElement entryKeyEl) {
        if (entryKeyEl == null) {
            return null;
        }

        String accountID = entryKeyEl.getAttributeValue(ACCOUNT_ID_ATTR);
        String instrumentID = entryKeyEl.getAttributeValue(INSTRUMENT_ID_ATTR);
        String countryID = entryKeyEl.getAttributeValue(COUNTRY_ID_ATTR);
        String currencyID = entryKeyEl.getAttributeValue(CURRENCY_ID_ATTR);
        String exchangeID = entryKeyEl.getAttributeValue(EXCHANGE_ID_ATTR);
        boolean buyPriceMissing = entryKeyEl.getBooleanAttribute(BUY_PRICE_MISSING_ATTR, false);

        Map<String, String> moreProperties = null;
        UElement extraPropertiesEl = entryKeyEl.getUElementByTagNameIndex(EXTRA_PROPERTIES_EL, 0);
        if (extraPropertiesEl != null) {
            UNodeList extraPropertyNodes = extraPropertiesEl.getUElementsByTagName(EXTRA_PROPERTY_EL);
            for (int i = 0; i < extraPropertyNodes.size(); i++) {
                UElement extraProperty = extraPropertyNodes.get(i);
                String key = extraProperty.getAttributeValue(EXTRA_PROPERTY_KEY_ATTR);
                if (key != null) {
                    String value = extraProperty.getAttributeValue(EXTRA_PROPERTY_VALUE_ATTR);
                    if (value != null) {
                        if (moreProperties == null) {
                            moreProperties = new HashMap<>();
                        }
                        moreProperties.put(key, value);
                    }
                }
            }
        }
        return new EntryKey(Account.findAccount(accountID), instrumentID, countryID, currencyID, exchangeID, moreProperties, buyPriceMissing);
    }
    
    /**
     * The same reference, including both null, is equal; otherwise null sorts before any value, so
     * a key with no country comes before one with a country.
     */
    private static <T extends Comparable<T>> int compareSubKey(T subKey, T otherSubKey) {
        if (subKey == otherSubKey) {
            return 0;
        }
        if (subKey == null) {
            return -1;
        }
        if (otherSubKey == null) {
            return 1;
        }
        return subKey.compareTo(otherSubKey);
    }

    /**
     * The flag is boxed into the seventh part, so getSubKey7 in compareTo is non-null for keys
     * built here.
     */
    public EntryKey(Account account, String instrumentID, String country, String currency, String exchangeID, Map<String, String> moreProperties, boolean buyPriceMissing) {
        super(account, instrumentID, country, currency, exchangeID, moreProperties, buyPriceMissing);
    }

    public Account getAccount() {
        return getSubKey1();
    }

    public String getInstrumentID() {
        return getSubKey2();
    }

    public String getCountry() {
        return getSubKey3();
    }

    public String getCurrency() {
        return getSubKey4();
    }

    public String getExchangeID() {
        return getSubKey5();
    }

    public Map<String, String> getMoreProperties() {
        return getSubKey6();
    }

    public boolean isBuyPriceMissing() {
        return getSubKey7();
    }

    /**
     * Compares the five simple parts in constructor order, then the property maps, then the flag,
     * and stops at the first difference.
     */
    @Override
    public int compareTo(EntryKey o) {
        if (o == this) {
            return 0;
        }
        int cmp;
        if ((cmp = compareSubKey(getSubKey1(), o.getSubKey1())) != 0) {
            return cmp;
        }
        if ((cmp = compareSubKey(getSubKey2(), o.getSubKey2())) != 0) {
            return cmp;
        }
        if ((cmp = compareSubKey(getSubKey3(), o.getSubKey3())) != 0) {
            return cmp;
        }
        if ((cmp = compareSubKey(getSubKey4(), o.getSubKey4())) != 0) {
            return cmp;
        }
        if ((cmp = compareSubKey(getSubKey5(), o.getSubKey5())) != 0) {
            return cmp;
        }
        Map<String, String> moreProperties = getMoreProperties();
        Map<String, String> otherMoreProperties = o.getMoreProperties();
        // A null map sorts before any map, even an empty one. Otherwise values are compared key by
        // key over the sorted union of both key sets, and a key absent from one side counts as
        // null; {a=1} against {a=1, b=2} returns -1 at key b.
        if (moreProperties != otherMoreProperties){
            if (moreProperties == null) {
                return -1;
            }
            if (otherMoreProperties == null) {
                return 1;
            }
            TreeSet<String> keys = new TreeSet<>();
            keys.addAll(moreProperties.keySet());
            keys.addAll(otherMoreProperties.keySet());
            for (String key : keys) {
                cmp = compareSubKey(moreProperties.get(key), otherMoreProperties.get(key));
                if (cmp != 0) {
                    return cmp;
                }
            }
        }
        // Reached only when everything else matches; Boolean ordering puts false before true.
        return getSubKey7().compareTo(o.getSubKey7());
    }

    /**
     * Attributes for null parts are left out. The properties element is written only for a
     * non-empty map, so an empty map reloads as null, while the flag attribute is always written.
     */
    public void saveSettings(UElement parentEl) {
        UElement entryKeyEl = parentEl.createChildElement(POSITION_ENTRY_KEY_EL);
        if (getAccount() != null) {
            entryKeyEl.setAttribute(ACCOUNT_ID_ATTR, getAccount().getID());
        }
        if (getInstrumentID() != null) {
            entryKeyEl.setAttribute(INSTRUMENT_ID_ATTR, getInstrumentID());
        }
        if (getCountry() != null) {
            entryKeyEl.setAttribute(COUNTRY_ID_ATTR, getCountry());
        }
        if (getCurrency() != null) {
            entryKeyEl.setAttribute(CURRENCY_ID_ATTR, getCurrency());
        }
        if (getExchangeID() != null) {
            entryKeyEl.setAttribute(EXCHANGE_ID_ATTR, getExchangeID());
        }
        Map<String, String> moreProperties = getMoreProperties();
        if (moreProperties != null && !moreProperties.isEmpty()) {
            UElement extraPropertiesEl = entryKeyEl.createChildElement(EXTRA_PROPERTIES_EL);
            for (Map.Entry<String, String> entry : moreProperties.entrySet()) {
                UElement extraPropertyEl = extraPropertiesEl.createChildElement(EXTRA_PROPERTY_EL);
                extraPropertyEl.setAttribute(EXTRA_PROPERTY_KEY_ATTR, entry.getKey());
                extraPropertyEl.setAttribute(EXTRA_PROPERTY_VALUE_ATTR, entry.getValue());
            }
        }
        entryKeyEl.setAttribute(BUY_PRICE_MISSING_ATTR, isBuyPriceMissing());
    }
}
