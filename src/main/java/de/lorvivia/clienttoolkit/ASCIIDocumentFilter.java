/*
 * Rejects any insert or replace whose text has a character above 127, or a control character 2,
 * newline or carriage return, and beeps instead of changing the document. Allowed text passes
 * unchanged to the default filter, and the shared INSTANCE can serve any number of documents.
 */
package de.lorvivia.clienttoolkit;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class ASCIIDocumentFilter extends DocumentFilter {
  public static final ASCIIDocumentFilter INSTANCE = new ASCIIDocumentFilter();

  /**
   * A null text counts as allowed, so a replace that carries no new text still goes through to the
   * default filter.
   */
  private static boolean containsOnlyASCII(String str) {
    if (str == null) {
      return true;
    }

    for (char ch : str.toCharArray()) {
      if (ch > 127) {
        return false;
      }
      switch (ch) {
        case 2:  // STX
        case '\n':
        case '\r':
        return false;

        default:
      }
    }

    return true;
  }

  @Override
  public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
      throws BadLocationException {
    // A rejected replace also leaves the selected range in place, because nothing reaches the
    // bypass.
    if (!containsOnlyASCII(text)) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    super.replace(fb, offset, length, text, attrs);
  }

  @Override
  public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
      throws BadLocationException {
    if (!containsOnlyASCII(string)) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    super.insertString(fb, offset, string, attr);
  }
}
