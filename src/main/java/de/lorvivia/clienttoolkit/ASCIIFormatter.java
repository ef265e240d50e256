/*
 * Formatter for JFormattedTextField that keeps the value as the raw text string, turns a null
 * value into null, and installs the shared ASCII filter on the field's document.
 */
package de.lorvivia.clienttoolkit;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DocumentFilter;

public class ASCIIFormatter extends JFormattedTextField.AbstractFormatter {

  @Override
  protected DocumentFilter getDocumentFilter() {
    return ASCIIDocumentFilter.INSTANCE;
  }

  @Override
  public String valueToString(Object val) throws ParseException {
    return (val == null) ? null : val.toString();
  }

  @Override
  public Object stringToValue(String str) {
    return str;
  }
}
