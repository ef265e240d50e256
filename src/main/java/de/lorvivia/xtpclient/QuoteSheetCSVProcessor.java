/*
 * Reads a semicolon-separated ISO-8859-1 quote sheet on a background thread and turns each data
 * row into an instrument-exchange lookup, then reports the result to listeners on the Swing event
 * thread. Rows are skipped until a header row is found, which has exactly 19 columns, "WKN" at
 * index 2 and "Börse" at index 13. Data rows are then read until the end of the file or a row
 * whose first cell is empty. A row whose exchange name matches a known exchange becomes a symbol
 * lookup of the form "wkn.exchangeID"; any other row becomes a TickerEntryLookup over the default
 * exchange IDs. processCSV may run only once per instance, and cancelProcessing sets a flag that
 * is checked before each row and again when results are delivered.
 */
package de.lorvivia.xtpclient;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class QuoteSheetCSVProcessor {

  private static final Logger logger = Logger.getLogger(QuoteSheetCSVProcessor.class.getName());

  private static final String DEFAULT_CHARSET = "ISO-8859-1";
  private static final char DEFAULT_DELIMITER = ';';
  private static final int DEFAULT_ROW_SIZE = 19;
  private static final int DEFAULT_SKIP_LINES = 0;
  private static final String WKN_COLUMN_NAME = "WKN";
  private static final int WKN_COLUMN_INDEX = 2;
  private static final String EXCHANGE_COLUMN_NAME = "Börse";
  private static final int EXCHANGE_COLUMN_INDEX = 13;

  /**
   * Linear scan over all exchanges that returns the first one whose name matches exactly, or null
   * if none does.
   */
  private static Exchange getExchangeByName(String exchangeName) {
    Set<Exchange> exchanges = Exchange.getExchanges(Exchange.IteratorMode.ALL);
    for (Exchange exchange : exchanges) {
      final String currentExchangeName = exchange.getName();
      if (currentExchangeName != null && currentExchangeName.equals(exchangeName)) {
        return exchange;
      }
    }
    return null;
  }

  /**
   * The size check runs first, so the index lookups cannot go out of bounds on short rows.
   */
  private static boolean isHeaderRow(String[] row) {
    return isRowSizeCorrect(row) && WKN_COLUMN_NAME.equals(row[WKN_COLUMN_INDEX]) &&
        EXCHANGE_COLUMN_NAME.equals(row[EXCHANGE_COLUMN_INDEX]);
  }

  private static boolean isRowSizeCorrect(String[] row) {
    return row.length == DEFAULT_ROW_SIZE;
  }

  private static String getIncorrectFileFormatErrorMessage() {
    return Messages.getString("QuoteSheetCSVProcessor.incorrectFileFormatErrorMessage");
  }

  public enum Status {
    FINISHED,
    FAILED,
    CANCELLED
  }

  public interface CSVProcessingListener {

    void processingFinished(List<SwingInstrumentExchangeLookup> lookups, Status status, String errorMessage);

  }

  /**
   * Guarded by synchronizing on the list itself, because the worker thread reads it while other
   * threads add and remove listeners.
   */
  private final List<CSVProcessingListener> listeners;
  private final File csvFile;
  private final String defaultExchangeIDs;
  /**
   * Non-null once processing has started, which makes a second processCSV call throw.
   */
  private Thread csvProcessThread;
  /**
   * Written by any thread and read by the worker and the event thread, hence volatile.
   */
  private volatile boolean processingCancelled;

  public QuoteSheetCSVProcessor(File csvFile, String defaultExchangeIDs) {
    this.csvFile = csvFile;
    this.defaultExchangeIDs = defaultExchangeIDs;
    this.listeners = new ArrayList<CSVProcessingListener>();
  }

  public void processCSV() {
    if (csvProcessThread != null) {
      throw new IllegalStateException("CSV processing already started!");
    }
    csvProcessThread = new Thread("csvProcessThread") {
      @Override
      public void run() {
        List<SwingInstrumentExchangeLookup> lookups = null;
        Status status = null;
        String errorMessage = null;
        CSVReader csvReader = null;
        try {
          CSVParser parser = new CSVParserBuilder().withSeparator(DEFAULT_DELIMITER).build();
          csvReader = new CSVReaderBuilder(new InputStreamReader(new FileInputStream(csvFile), DEFAULT_CHARSET)).withSkipLines(DEFAULT_SKIP_LINES).withCSVParser(parser).build();
          lookups = new ArrayList<SwingInstrumentExchangeLookup>();
          boolean headerProcessed = false;
          while (!processingCancelled) {
            String[] row = csvReader.readNext();
            if (!headerProcessed) {
              // Reaching the end of the file before a header row counts as a format error.
              if (row == null) {
                throw new RuntimeException(getIncorrectFileFormatErrorMessage());
              }
              // Rows before the header are read and discarded.
              headerProcessed = isHeaderRow(row);
              continue;
            }
            if (row == null || row[0].isEmpty()) { // the second criterion is necessary because there could be an
                                                   // "empty" row in case of missing entries at the end of the list,
                                                   // like in:
                                                   // ------------
                                                   // AAA;bbb;ccc;
                                                   // ------------
              break;
            }
            // A single data row without exactly 19 columns fails the whole file; the lookups
            // collected so far are then delivered as an empty list.
            if (!isRowSizeCorrect(row)) {
              throw new RuntimeException(getIncorrectFileFormatErrorMessage());
            }
            final String wkn = row[WKN_COLUMN_INDEX];
            final Exchange exchange = getExchangeByName(row[EXCHANGE_COLUMN_INDEX]);
            SwingInstrumentExchangeLookup lookup;
            if (exchange != null) {
              // For example, WKN "ABC123" on an exchange with ID "X" gives the symbol "ABC123.X".
              lookup = new SwingInstrumentExchangeLookup(wkn + "." + exchange.getID(), QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE_SYMBOL);
            } else {
              lookup = new TickerEntryLookup(wkn, defaultExchangeIDs);
            }
            lookups.add(lookup);
          }
          status = Status.FINISHED;
        } catch (Exception ex) {
          logger.log(Level.WARNING, ex.getLocalizedMessage(), ex);
          status = Status.FAILED;
          errorMessage = ex.getLocalizedMessage();
        } finally {
          try {
            if (csvReader != null) {
              csvReader.close();
            }
          } catch (Exception ex) {
            // ignore
          }
          // Runs in finally, so listeners are told of failures as well. lookups may still be null
          // if the file could not be opened.
          notifyListeners(lookups, status, errorMessage);
        }
      }
    };
    csvProcessThread.start();
  }

  public void cancelProcessing() {
    processingCancelled = true;
  }

  public void addCSVProcessingListener(CSVProcessingListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public void removeCSVProcessingListener(CSVProcessingListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  /**
   * Copies the listeners under the lock and then calls them on the event thread. With no
   * listeners, nothing is queued.
   */
  private void notifyListeners(final List<SwingInstrumentExchangeLookup> lookups, final Status status,
                               final String errorMessage) {
    final CSVProcessingListener[] listenerArray;
    synchronized (listeners) {
      if (listeners.isEmpty()) {
        return;
      }
      listenerArray = listeners.toArray(new CSVProcessingListener[listeners.size()]);
    }
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The cancel flag is read at delivery time, so a cancel that arrives after reading has
        // finished is still reported as CANCELLED. Any status other than FINISHED delivers an
        // empty list instead of partial or null results.
        final Status resultStatus = processingCancelled ? Status.CANCELLED : status;
        final List<SwingInstrumentExchangeLookup> resultLookupList =
          resultStatus == Status.FINISHED ? lookups : Collections.<SwingInstrumentExchangeLookup>emptyList();
        for (CSVProcessingListener l : listenerArray) {
          l.processingFinished(resultLookupList, resultStatus, errorMessage);
        }
      }
    });
  }

}
