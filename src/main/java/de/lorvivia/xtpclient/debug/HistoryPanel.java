/*
 * Inspects the history cache behind one instrument's ticker. Choosing an instrument in the
 * contract picker, or pressing Refresh, runs the same refresh action. That action looks up the
 * ticker through the environment, fills four labels with its subscription state, and rebuilds the
 * table with one row per history held in the ticker's cache. createRow turns each history into the
 * eight cells that match the table's columns.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.toolkit.history.FeedableHistory;
import de.lorvivia.toolkit.history.History;
import de.lorvivia.toolkit.history.HistoryCache;
import de.lorvivia.toolkit.history.TickHistory;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.XTPContractPicker;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.marketdata.Ticker;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class HistoryPanel extends JPanel
{
  /**
   * Cell order must match the columns added in the constructor; the trailing comments name each
   * column. A prefix marks live, delayed and endless histories: for example, prefix "LIVE: " with
   * a request ID of 7 gives "LIVE: 7". A null prefix yields the bare ID, as used for cached
   * chunks.
   */
  private static Object[] createRow(History<?> history, String prefix)
  {
    int sourceCount;
    // Only feedable histories have sources; any other history reports a source count of 0.
    if (history instanceof FeedableHistory)
    {
      sourceCount = ((FeedableHistory)history).getSources().size();
    }
    else
    {
      sourceCount = 0;
    }

    return new Object[] {
      ( prefix == null ? "" : prefix) + history.getRequestID(), // "ID"
      history.getPeriod().getText(), // "Period"
      history.getRange().getStart(), // "Start"
      history.getRange().getEnd(), // "End"
      history.getEntries().size(), // "Size"
      history.isCached(), // "Cached"
      history.isWaiting(), // "Waiting"
      sourceCount, // "Source count"
    };
  }

  public HistoryPanel(final XTPEnvironment environment)
  {
    super();
    setLayout(new Lameout());

    final GeneralTable table = new GeneralTable();
    // With auto-resize off, columns keep their own widths and the scroll pane scrolls horizontally
    // instead of squeezing all eight columns into the visible width.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    DefaultTableModel model = (DefaultTableModel)table.getModel();
    final XTPContractPicker picker = new XTPContractPicker();
    final JLabel liveHistoryUserCountLabel = new JLabel();
    final JLabel subscriptionLevelRequestedLabel = new JLabel();
    final JLabel l1SubscriptionErrorLabel = new JLabel();
    final JLabel l2SubscriptionErrorLabel = new JLabel();

    model.setColumnCount(0);
    model.addColumn("ID");
    model.addColumn("Period");
    model.addColumn("Start");
    model.addColumn("End");
    model.addColumn("Size");
    model.addColumn("Cached");
    model.addColumn("Waiting");
    model.addColumn("Source count");

    final Action refreshAction = new AbstractAction("Refresh")
    {
      public void actionPerformed(ActionEvent event)
      {
        // The count label and table are cleared before the lookups, so an unset picker or an
        // unknown ticker leaves an empty table instead of the previous instrument's rows.
        liveHistoryUserCountLabel.setText("");
        model.setRowCount(0);
        InstrumentExchange instrumentExchange = picker.getInstrumentExchange();
        if (instrumentExchange == null)
        {
          return;
        }
        Ticker t = environment.findTicker(instrumentExchange);
        if (t == null)
        {
          return;
        }
        subscriptionLevelRequestedLabel.setText(
          t.getSubscriptionLevelRequested() + " (" + t.isHighPrioritySubscriptionRequested() + ")");
        l1SubscriptionErrorLabel.setText(t.getL1SubscriptionShortError() + ": " + t.getL1SubscriptionLongError());
        l2SubscriptionErrorLabel.setText(t.getL2SubscriptionShortError() + ": " + t.getL2SubscriptionLongError());
        HistoryCache cache = t.debugGetHistoryCache();
        if (cache != null)
        {
          // The user count and all four collections are read while holding the cache's monitor, so
          // they come from one locked snapshot. Rows appear as live first, then delayed, endless,
          // and finally cached chunks.
          synchronized (cache)
          {
            liveHistoryUserCountLabel.setText(Integer.toString(cache.debugGetLiveHistoryUserCount()));
            TickHistory history = cache.debugGetLiveHistory();
            if (history != null)
            {
              model.addRow(createRow(history, "LIVE: "));
            }
            for (History<?> h: cache.debugGetDelayedHistories())
            {
              model.addRow(createRow(h, "DELAYED: "));
            }
            for (History<?> h: cache.debugGetPendingChunksWithoutEnd())
            {
              model.addRow(createRow(h, "ENDLESS: "));
            }
            for (History<?> h: cache.debugGetCachedChunks())
            {
              model.addRow(createRow(h, null));
            }
          }
        }
      }
    };

    // Picking a new instrument refreshes at once; the action never reads its event argument, so
    // null is passed.
    picker.addPropertyChangeListener("instrumentExchangeLookup", new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        refreshAction.actionPerformed(null);
      }
    });

    // One shared constraints object lays the panel out: labels in column 0 and values in column 1,
    // each pair one row below the last, with the table and button spanning both columns
    // underneath.
    GBCHelper gbc = new GBCHelper().fillH().weightx(1).insets(1, 1, 1, 1);
    add(picker, gbc.w(2));
    add(new JLabel("Live history user count:"), gbc.xy(0, 1).w(1).copy().weightx(0).fillNone().west());
    add(liveHistoryUserCountLabel, gbc.x(1));
    add(new JLabel("Subscription requested:"), gbc.x(0).addY(1));
    add(subscriptionLevelRequestedLabel, gbc.x(1));
    add(new JLabel("L1 subscription error:"), gbc.x(0).addY(1));
    add(l1SubscriptionErrorLabel, gbc.x(1));
    add(new JLabel("L2 subscription error:"), gbc.x(0).addY(1));
    add(l2SubscriptionErrorLabel, gbc.x(1));
    add(new GeneralTableScrollPane(table), gbc.x(0).addY(1).w(2));
    add(new JButton(refreshAction), gbc.addY(1));
  }
}
