/*
 * Keeps the latest margin per account and instrument and tells listeners when a stored value
 * changes. storeMargin resolves the account, updates the entry under the map lock, snapshots the
 * listeners under their own lock, and calls them with no lock held. Unknown pairs read as 0.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.MultiKey2;
import de.lorvivia.toolkit.MultiKeyHashMap2;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Simple Margin handler. Stores margins per account and instrument and notifies listeners on changes.
 */
public final class MarginManager {
    private static final Logger logger = Logger.getLogger(MarginManager.class.getName());

    /**
     * Called on the thread that runs storeMargin, after the map is updated. It fires only for a
     * new pair or a changed value.
     */
    interface Listener {

        void marginChanged(Account account, String instrument, double margin);
    }

    /**
     * This mutable holder is updated in place, so each pair gets one map entry for its whole
     * lifetime.
     */
    private static class Margin {

        double value;
    }
    private List<Listener> listeners = new ArrayList<Listener>();

    public void addMarginListener(Listener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeMarginListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }
    private MultiKeyHashMap2<Account, String, Margin> mmap = new MultiKeyHashMap2<Account, String, Margin>();

    /**
     * Returns 0 for a pair never stored, which cannot be told apart from a stored 0.
     */
    public double getMargin(Account account, String isin) {
        synchronized (mmap) {
            Margin m = mmap.get(new MultiKey2<Account, String>(account, isin));
            if (m == null) {
                return 0;
            } else {
                return m.value;
            }
        }
    }

    /**
     * Margins for an account string that findAccount cannot resolve are logged and dropped without
     * notification.
     */
    public void storeMargin(String accountStr, String isin, double v) {
        Account account = Account.findAccount(accountStr);
        if (account == null) {
            logger.warning("Ignoring margin received for unknown account " + accountStr + ": isin=" + isin + ", v=" + v);
            return;
        }
        MultiKey2<Account, String> mk = new MultiKey2<Account, String>(account, isin);
        synchronized (mmap) {
            Margin m = mmap.get(mk);
            if (m != null) {
                // Comparison uses exact double equality. A repeated value is ignored, but the
                // first value for a pair always notifies, even when it is 0.
                if (m.value == v) {
                    return;
                }
            } else {
                m = new Margin();
                mmap.put(mk, m);
            }
            m.value = v;
        }
        // The snapshot lets listeners add or remove listeners during the callback without
        // disturbing the iteration.
        Listener[] l;
        synchronized (listeners) {
            l = listeners.toArray(new Listener[listeners.size()]);
        }
        for (int c = 0; c < l.length; c++) {
            l[c].marginChanged(account, isin, v);
        }
    }
}
