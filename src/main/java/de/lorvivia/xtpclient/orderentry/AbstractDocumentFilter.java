/*
 * Filters every insertion and replacement through getInsertionString, which sees the current
 * document text and returns the string to insert, or null to reject the edit.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.clienttoolkit.Util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

abstract class AbstractDocumentFilter extends DocumentFilter {
   @Override
   public void insertString(DocumentFilter.FilterBypass filterBypass, int offset, String text, AttributeSet attributes) throws BadLocationException {
      if (text == null) {
         return;
      }
      // Subclasses get the whole text as it is before the insertion and may shorten or change the
      // inserted string.
      text = getInsertionString(Util.getExistingText(filterBypass), offset, text);
      if (text == null) {
         return;
      }
      super.insertString(filterBypass, offset, text, attributes);
   }

   @Override
   public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
      if (length > 0) {
         String existingText = Util.getExistingText(fb);
         // The check runs on the text as it would look after the deletion; for example "12345"
         // with offset 1 and length 2 gives "145".
         existingText = existingText.substring(0, offset) + existingText.substring(offset + length, existingText.length());
         String insertString = getInsertionString(existingText, offset, text);
         if (insertString == null) {
            return;
         }
         // Nothing is removed until the check passes, so a rejected replace leaves the document as
         // it was; insertString then filters the text again against the shortened document.
         remove(fb, offset, length);
         insertString(fb, offset, text, attrs);
      } else {
         insertString(fb, offset, text, attrs);
      }
   }

   protected abstract String getInsertionString(String existingText, int offset, String text);
}
