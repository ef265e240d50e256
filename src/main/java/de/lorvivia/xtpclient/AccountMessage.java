/*
 * Defines a timestamped, prioritized message tied to an account, with fixed and localized names
 * for its priority. A nested Manager appends messages to its list and tells weakly referenced
 * listeners about each new one. For priority 9 or higher, it also brings the account message view
 * to the front and beeps.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

public final class AccountMessage
{
  /**
   * Messages with a priority of 9 or above cause a beep when they happen.
   * But when there are beeps in a row quicker than this delay, the beeps
   * after the first one are suppressed.
   */
  private static final long MIN_BEEP_INTERVAL = 5 * 1000L;
  
  /**
   * Static, so the beep interval is shared by all Manager instances.
   */
  private static long lastBeepTime = 0L;

  public static class Manager
  {
    public interface Listener
    {
      public void accountMessageAdded(final AccountMessage message);
    }
    
    public void addAccountMessageListener(final Listener l)
    {
      synchronized (listeners)
      {
        if (! Util.hasListWeakReferenceTo(listeners, l))
        {
          listeners.add(new WeakReference<Listener>(l));
        }
      }
    }
    
    public boolean removeAccountMessageListener(final Listener l)
    {
      synchronized (listeners)
      {
        return Util.removeWeakReferenceTo(listeners, l);
      }
    }
    
    public List<AccountMessage> getMessages()
    {
      return unmodifiableMessages;
    }
    
    public void addAccountMessage(final Account acc, final int prio, final String msg,
        final String body)
    {
      final AccountMessage m = new AccountMessage(acc, prio, msg, body);
      // Appends while holding the lock on the read-only view; getMessages hands out that view
      // without locking.
      synchronized (unmodifiableMessages)
      {
        messages.add(m);
      }
      if (prio >= 9)
      {
        // Raising the message view is queued on the Swing event thread, while the listeners below
        // run at once on the caller's thread.
        SwingUtilities.invokeLater(new Runnable() { public void run()
        {
          XTPEnvironment.getCurrentEnvironment().findAndToFrontOrCreateAccountMessageView();
        }});
      }
      synchronized (listeners)
      {
      for (Iterator<WeakReference<Listener>> lit = listeners.iterator();
          lit.hasNext();
          )
      {
        final WeakReference<Listener> r = lit.next();
        final Listener l = r.get();
        if (l != null)
        {
          l.accountMessageAdded(m);
        }
        else
        {
          lit.remove();
        }
      }
      }
      if (prio >= 9)
      {
        final long now = System.currentTimeMillis();
        // Beeps three times, 150 ms apart, blocking the caller for about half a second. With the
        // last beeps at time 0, a message at 3000 ms is silent and one at 6000 ms beeps, since
        // 6000 > 5000.
        if ((now - lastBeepTime) > MIN_BEEP_INTERVAL)
        {
          for (int beep = 0; beep < 3; beep++)
          {
            Util.beep();
            try
            {
              Thread.sleep(150);
            } catch (final InterruptedException ie)
            {
              // Ignored
            }
          }
          lastBeepTime = now;
        }
      }
    }
    
    private final List<WeakReference<Listener>> listeners
    = new ArrayList<WeakReference<Listener>>();
    
    private final List<AccountMessage> messages = new ArrayList<AccountMessage>();
    
    private final List<AccountMessage> unmodifiableMessages = 
      Collections.unmodifiableList(messages);
  }
  
  public AccountMessage(final Account account, final int prio, 
      final String headline, final String body)
  {
    this.account = account;
    this.prio = prio;
    this.headline = headline;
    this.body = body;
    // The timestamp is taken when the message object is created, not when a manager receives it.
    ts = new Date();
  }

  public Account getAccount()
  {
    return account;
  }

  public String getHeadline()
  {
    return headline;
  }

  public String getBody()
  {
    return body;
  }
  
  /**
   * Returns fixed English names for priorities 0, 1, 2 and 9; any other value gives, for example,
   * "Unknown: 5". getPrioDisplayName gives localized names for the same cases.
   */
  public String getPrio()
  {
    switch (prio)
    {
    case 0: return "Notice";
    case 1: return "Warning";
    case 2: return "Alert";
    case 9: return "System";
    }
    return "Unknown: " + prio;
  }
  
  public String getPrioDisplayName()
  {
    switch (prio)
    {
      case 0 : return Messages.getString("AccountMessage.noticePrioName");
      case 1 : return Messages.getString("AccountMessage.warningPrioName");
      case 2 : return Messages.getString("AccountMessage.alertPrioName");
      case 9 : return Messages.getString("AccountMessage.systemPrioName");
    }
    return MessageFormat.format(Messages.getString("AccountMessage.unknownPrioFormat"), new Object[] { Integer.toString(prio) });
  }

  public Date getTime()
  {
    return ts;
  }
  
  public final Account account;
  public final String headline, body;
  public final int prio;
  public final Date ts;
}
