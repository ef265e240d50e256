package de.lorvivia.xtpclient.orderentry;

import java.text.ParseException;
import java.util.logging.Logger;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listener that will call <code>commitEdit</code> on the text within the
 * specified <code>JFormattedTextField</code> after deleting, inserting or
 * editing some text. SwingUtilities.invokeLater is used instead
 * of <code>commitEdit</code> being directly called on document changes.
 */
public class AutoCommitDocumentListener implements DocumentListener {
   private static final Logger LOG = Logger.getLogger(AutoCommitDocumentListener.class.getName());
   public final JFormattedTextField textField;
   private boolean commitPending;

   public AutoCommitDocumentListener(JFormattedTextField textField) {
      this.textField = textField;
   }

   /**
    * Coalesces a burst of document events into one deferred commit; the flag stays set until the
    * queued task has run.
    */
   private void tryCommitLater() {
      if (commitPending) {
         return;
      }
      commitPending = true;
      // Committing inside the listener would modify the field while the document is still
      // notifying, so the commit is queued on the event thread.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            try {
               textField.commitEdit();
            } catch (ParseException e) {
               // Unparseable text is only logged; the field keeps its previous committed value.
               LOG.info("Parsing '" + textField.getText() + "' failed: " + e.getMessage());
            }
            // Cleared after the attempt, whether or not parsing succeeded, so the next edit
            // schedules a new commit.
            commitPending = false;
         }
      });
   }

   public void changedUpdate(DocumentEvent e) {
      tryCommitLater();
   }

   public void insertUpdate(DocumentEvent e) {
      tryCommitLater();
   }

   public void removeUpdate(DocumentEvent e) {
      tryCommitLater();
   }
}
