package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class represents a unique account. The natural order of a set of
 * Account components looks at the common prefix of the IDs of the whole
 * account list. If the remaining postfix text of every account is numeric,
 * the numeric value of the postfix is used, otherwise a natural order
 * comparison.
 */
public final class Account implements Comparable<Account> {

    private static final Logger logger = Logger.getLogger(Account.class.getName());

    /**
     * Tries an exact match first, then the upper-cased ID. When several IDs differ only by case,
     * the account registered last wins the case-insensitive lookup.
     */
    public static synchronized Account findAccountIgnoreCase(String id) {
        if (id == null) {
            return null;
        }
        Account a = findAccount(id);
        if (a == null) {
            a = caseInsensitiveAccountMap.get(id.toUpperCase());
        }
        return a;
    }

    public static synchronized Account findAccount(String id) {
        return accountmap.get(id);
    }

    /**
     * Simple alias
     */
    public static Account valueOf(String id) {
        return Account.findAccount(id);
    }

    public static Account getAccount(String id) {
        return getAccount(id, null, null, null);
    }

    public static synchronized Set<String> getAllFXGroups() {
        HashSet<String> fxg = new HashSet<String>();
        for (Account a : getAccountList()) {
            fxg.add(a.getFXGroup());
        }
        return fxg;
    }

    private static final String UNKNOWN_ACCOUNT = StringPools.poolAccount("UNKNOWN");

    private static final String INVALID_ACCOUNT = StringPools.poolAccount("INVALID");

    /**
     * Returns an existing account unchanged, ignoring the other arguments. An account dropped by
     * resetList gets its old instance back, so identity-based equals still holds across reloads.
     * Its desc, fxg and parentID are then overwritten, with null where null is passed.
     */
    public static synchronized Account getAccount(String id, String desc, String fxg,
            String parentID) {
        if (id == null) {
            Account.logger.warning("id is null, changing to 'UNKNOWN'.");
            id = UNKNOWN_ACCOUNT;
        }
        Account a = accountmap.get(id);
        if (a != null) {
            return a;
        }
        // Look if we already have seen this account ID
        a = removedAccountMap.get(id);
        if (a == null) {
            a = new Account(id);
        }
        a.desc = desc;
        a.fxg = fxg;
        a.parentID = parentID;
        accountmap.put(id, a);
        String upcaseId = id.toUpperCase(); // For case-insensitive lookups
        caseInsensitiveAccountMap.put(upcaseId, a);
        // INVALID account and empty IDs are not added to the account list
        if (!INVALID_ACCOUNT.equals(id) && id.length() > 0) {
            accountlist.add(a);
        }
        prefixCalculationDirty = true;
        sortOrderDirty = true;
        return a;
    }

    private final String id;

    private String desc;

    private String fxg;

    private String parentID;

    private Account(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return this.id;
    }

    public String getID() {
        return this.id;
    }

    public String getDescription() {
        return this.desc;
    }

    public String getFXGroup() {
        return this.fxg;
    }

    /**
     * If the accounts are arranged in a hierarchy, this is the parent node. May
     * be null.
     */
    public String getParentID() {
        return this.parentID;
    }

    @Override
    public boolean equals(Object cmp) {
        if (cmp == null) {
            return false;
        }
        // If both sides are accounts, they should be the one of the same
        if (cmp instanceof Account) {
            return cmp == this;
        }
        return id.equals(cmp.toString());
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Used for ordering when the account postfixes are not all numeric.
     */
    public static final NaturalOrderComparator<Account> NATURAL_ACCOUNT_COMPARATOR = new NaturalOrderComparator<Account>();

    private long numericPart;

    public int compareTo(Account a) {
        // The numeric ordering depends on numericPart and postfixNumeric, so the prefix must be
        // current before comparing.
        if (prefixCalculationDirty) {
            calculatePrefixLength();
        }
        if (!postfixNumeric) {
            return NATURAL_ACCOUNT_COMPARATOR.compare(this, a);
        }
        return Long.compare(numericPart, a.numericPart);
    }

    /**
     * Keeps the old instances in removedAccountMap so that getAccount can reuse them.
     */
    public static synchronized void resetList() {
        removedAccountMap.putAll(accountmap);
        accountmap.clear();
        caseInsensitiveAccountMap.clear();
        accountlist.clear();
    }

    /**
     * Returns a read-only view of the live list, not a snapshot. It reflects later additions and
     * resets.
     */
    public static synchronized List<Account> getAccountList() {
        if (prefixCalculationDirty) {
            calculatePrefixLength();
            Collections.sort(accountlist);
        }
        if (sortOrderDirty) {
            Collections.sort(accountlist);
            sortOrderDirty = false;
        }
        return unmodifiableAccountList;
    }

    private static List<Account> accountlist = new ArrayList<Account>();

    private static List<Account> unmodifiableAccountList = Collections.unmodifiableList(accountlist);

    /**
     * Each account ever seen shall have an equivalent
     * <code>Account</code> instance, which is valid across the
     * application.
     */
    private static Map<String, Account> accountmap = new HashMap<String, Account>();

    private static Map<String, Account> caseInsensitiveAccountMap = new HashMap<String, Account>();

    private static Map<String, Account> removedAccountMap = new HashMap<String, Account>();

    /**
     * Length of the sample prefix text of every member
     */
    private static int prefixLength;

    /**
     * If the remaining postfix text is numeric
     */
    private static boolean postfixNumeric = true;

    private static boolean prefixCalculationDirty = true;

    private static boolean sortOrderDirty = true;

    /**
     * Calculate the prefix length
     */
    private static synchronized void calculatePrefixLength() {
        String pretxt = null;
        Account cmpa;
        postfixNumeric = true;
        // Calculate the prefix-length of the whole list
        for (int c = 0; c < accountlist.size(); c++) {
            cmpa = accountlist.get(c);
            String txt = cmpa.id;
            if (pretxt != null) {
                for (int n = 0; n < pretxt.length(); n++) {
                    if ((n >= txt.length()) || (txt.charAt(n) != pretxt.charAt(n))) {
                        pretxt = pretxt.substring(0, n);
                        break;
                    }
                }
            } else {
                pretxt = txt;
            }
        }
        // With an empty list, prefixLength keeps its previous value, while prefixText becomes
        // null.
        if (pretxt != null) {
            prefixLength = pretxt.length();
        }
        // Look if the postfix is a valid numeric value
        postfixNumeric = true;
        for (int c = 0; c < accountlist.size(); c++) {
            cmpa = accountlist.get(c);
            String sub = cmpa.id.substring(prefixLength);
            try {
                // Stops at the first non-numeric postfix. numericPart is then left stale on the
                // remaining accounts, but it is read only when every postfix is numeric.
                cmpa.numericPart = Long.parseLong(sub);
            } catch (NumberFormatException nfe) {
                postfixNumeric = false;
                break;
            }
        }
        prefixCalculationDirty = false;
        prefixText = pretxt;
    }

    public static int getPrefixLength() {
        if (prefixCalculationDirty) {
            calculatePrefixLength();
        }
        return prefixLength;
    }

    private static String prefixText;

    /**
     * Returns the common prefix of the IDs of all accounts in the list
     */
    public static String getPrefix() {
        if (prefixCalculationDirty) {
            calculatePrefixLength();
        }
        return prefixText;
    }

    static boolean isPostfixNumeric() {
        return postfixNumeric;
    }

    public static synchronized int getAccountCount() {
        return accountmap.size();
    }
}
