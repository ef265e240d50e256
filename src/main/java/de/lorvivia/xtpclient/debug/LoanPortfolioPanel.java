/*
 * Shows the loan portfolio's entries in a table while the Listen checkbox is ticked. Ticking
 * registers a listener and draws the current entries; each portfolio update then posts a full
 * table refresh to the Swing event thread. Unticking removes the listener. While the portfolio
 * reports it is waiting, the table is left empty and the progress bar runs indeterminately.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.table.GeneralDefaultTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.loans.LoanPortfolio;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class LoanPortfolioPanel extends JPanel
{
  private final LoanPortfolio loanPortfolio;
  /**
   * Tracks whether the listener is registered, so repeated item events never add or remove it
   * twice.
   */
  private boolean listening = false;
  private final JProgressBar progressBar = new JProgressBar();
  private final GeneralDefaultTableModel tableModel;

  private final LoanPortfolio.Listener loanPortfolioListener = new LoanPortfolio.Listener()
  {
    @Override
    public void loanPortfolioUpdated(boolean waiting, LoanPortfolio.EntryKey updated, Order updatedOrder)
    {
      // Update callbacks may arrive off the event thread, and invokeLater moves the table change
      // onto it. The callback's arguments are unused, and every update rebuilds the whole table.
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          refreshTable();
        }
      });
    }
  };

  public LoanPortfolioPanel(XTPEnvironment environment)
  {
    loanPortfolio = environment.getLoanPortfolio();
    setLayout(new Lameout());
    final JCheckBox listenCheckBox = new JCheckBox("Listen");
    listenCheckBox.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        boolean shouldListen = listenCheckBox.isSelected();
        if (listening != shouldListen)
        {
          if (listening )
          {
            loanPortfolio.removeListener(loanPortfolioListener);
            listening = false;
            // Stops the waiting animation; the table keeps its last rows.
            progressBar.setIndeterminate(false);
          }
          else
          {
            // Registration and the first refresh happen under the portfolio's monitor, the same
            // lock refreshTable reads under.
            synchronized (loanPortfolio)
            {
              loanPortfolio.addListener(loanPortfolioListener);
              refreshTable();
            }
            listening = true;
          }
        }
      }
    });
    GeneralTable table = new GeneralTable();
    tableModel = (GeneralDefaultTableModel)table.getModel();
    tableModel.setColumnIdentifiers(new String[]{
      "Account",
      "InstrumentID",
      "LenderID",
      "CustodianID",
      "OpenSize",
      "OrderIDs",
    });
    GBCHelper gbc = new GBCHelper();
    add(listenCheckBox, gbc.xy(0,0));
    add(new GeneralTableScrollPane(table), gbc.xy(0,1).fillBoth().weightxy(1.0, 1.0));
    add(progressBar, gbc.xy(0,2).fillH().weightxy(1.0, 0.0));
  }

  private void refreshTable()
  {
    // Rows are cleared before the waiting check, so a waiting portfolio shows an empty table.
    tableModel.setRowCount(0);
    synchronized (loanPortfolio)
    {
      boolean waiting = loanPortfolio.isWaiting();
      progressBar.setIndeterminate(waiting);
      if (waiting)
      {
        return;
      }
      Map<LoanPortfolio.EntryKey, LoanPortfolio.Entry> loanPortfolioMap = loanPortfolio.getEntryMap();
      for (LoanPortfolio.Entry entry: loanPortfolioMap.values())
      {
        // Cells follow the column identifiers set in the constructor, with one row per map entry
        // in the map's iteration order.
        tableModel.addRow(new Object[] {
          entry.entryKey.account,
          entry.entryKey.instrumentID,
          entry.entryKey.lenderID,
          entry.entryKey.custodianID,
          entry.openSize,
          entry.orderIDs,
        });
      }
    }
  }
}
