/*
 * Shows a two-row free-text area, prefilled from the default tag or empty, whose text is sent back
 * under the element's id, restored from an order snapshot's flag, and reset to the default text
 * when cleared.
 */
package de.lorvivia.xtpclient.blocktrade;

import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.xtpclient.orders.OrderSnapshot;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class InfoElement extends AbstractElement {

  public static final String ELEMENT_TYPE = "I";
  private static final String DEFAULT = "default";

  private JTextArea textArea;
  private String defaultValue;

  public InfoElement(TMsgParser tm) {
    super(tm);
    defaultValue = tm.getTag(DEFAULT, "");
    textArea = new JTextArea(2, 0);
    textArea.setBorder(null);
    textArea.setText(defaultValue);
  }

  @Override
  protected void addResponseFlags(FlagBuilder flags, FlagBuilder tags) {
    if (id != null) {
      flags.addFlag(id, textArea.getText());
    }
  }

  @Override
  public void setValue(OrderSnapshot orderSnapshot) {
    String s = orderSnapshot.getFlag(id, false);
    if (s != null) {
      textArea.setText(s);
    }
  }

  @Override
  protected void clearField() {
    textArea.setText(defaultValue);
  }

  @Override
  protected void setEnabled(boolean enabled) {
    textArea.setEnabled(enabled);
  }

  @Override
  protected Component getComponent() {
    // Each call wraps the same text area in a new scroll pane. Since a Swing component has only
    // one parent, the text area ends up in the most recent one.
    return new JScrollPane(textArea);
  }

}
