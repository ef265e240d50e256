/*
 * Holds the default account choice and a weakly referenced set of listeners told about account
 * list changes. An account update is expected to run beginAccounts, then addAccount for each
 * account, then finishAccounts, which notifies the listeners. Account lookups lock Account.class,
 * the same lock Account's static synchronized methods use.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A manager for account related objects. Right now holds the
 * default account and the account change listeners.
 *   
 */
public class AccountManager
{
  /**
   * An interface for account change listeners
   */
  public static interface AccountChangeListener
  {
    public void accountListChanged();
  }

  public void setDefaultAccount(final Account defaultAccount)
  {
    this.defaultAccount = defaultAccount;
  }

  public Account getDefaultAccount()
  {
    // Chooses, in order: null when there are no accounts, the explicitly set default if it is
    // still listed, the account with ID "KTO1337" if present, otherwise the first account in the
    // sorted list.
    synchronized (Account.class)
    {
      final List<Account> accountList = Account.getAccountList();
      if (accountList.isEmpty())
      {
        return null;
      } else if ((defaultAccount != null) && accountList.contains(defaultAccount))
      {
        return defaultAccount;
      } else
      {
        final Account kto1337 = Account.findAccount("KTO1337");
        if (kto1337 != null)
        {
          return kto1337;
        } else
        {
          return accountList.get(0);
        }
      }
    }
  }


  /**
   * Same as isAccountless
   */
  public boolean isQuoteOnly()
  {
    return isAccountless();
  }
  
  public boolean isAccountless()
  {
    synchronized (Account.class)
    {
      return Account.getAccountList().isEmpty();
    }
  }
  
  public void beginAccounts()
  {
    Account.resetList();
  }

  public void addAccount(final String id, final String txt, final String fxg, final String parentID)
  {
    Account.getAccount(id, txt, fxg, parentID);
  }
  
  public void finishAccounts()
  {
    final AccountChangeListener[] listeners;
    // Listeners are copied under the lock and called outside it, so a callback may add or remove
    // listeners without deadlock. Cleared references are pruned on the way.
    synchronized (accountChangeListeners)
    {
      int ix = 0;
      listeners = new AccountChangeListener[accountChangeListeners.size()];
      for (final Iterator<WeakReference<AccountChangeListener>> it = accountChangeListeners
          .iterator(); it.hasNext();)
      {
        final WeakReference<AccountChangeListener> w = it.next();
        final AccountChangeListener l = w.get();
        if (l != null)
        {
          listeners[ix++] = l;
        } else
        {
          it.remove();
        }
      }
    }
    for (AccountChangeListener l : listeners)
    {
      // The array is sized before pruning, so slots left by cleared references stay null at the
      // end; the first null marks the end of the live listeners.
      if (l == null)
      {
        break;
      }
      l.accountListChanged();
    }
  }
  
  public void addAccountChangeListener(final AccountChangeListener l)
  {
    synchronized (accountChangeListeners)
    {
      // Only a weak reference is kept, so the caller must hold its own strong reference or the
      // listener is silently dropped.
      if (! Util.hasListWeakReferenceTo(accountChangeListeners, l))
      {
        accountChangeListeners.add(new WeakReference<AccountChangeListener>(l));
      }
    }
  }
  
  public boolean removeAccountChangeListener(final AccountChangeListener l)
  {
    synchronized (accountChangeListeners)
    {
      return Util.removeWeakReferenceTo(accountChangeListeners, l);
    }
  }
  
  private Account defaultAccount;
  
  private List<WeakReference<AccountChangeListener>> accountChangeListeners
  = new ArrayList<WeakReference<AccountChangeListener>>();
}
