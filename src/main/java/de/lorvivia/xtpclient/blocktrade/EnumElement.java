/*
 * Offers a fixed choice as a combo box. The choices come either from the lines of a text resource
 * named by the itemURL tag or from numbered item tags, and the default tag is preselected. The
 * selected item is sent back under the element's id and restored from a matching flag in an order
 * snapshot.
 */
package de.lorvivia.xtpclient.blocktrade;

import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.xtpclient.orders.OrderSnapshot;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;

public class EnumElement extends AbstractElement {

  private static final Logger L = Logger.getLogger(EnumElement.class.getName());
  
  public static final String ELEMENT_TYPE = "E";
  private static final String DEFAULT = "default";
  private static final String ITEM = "item.";
  /**
   * Item tags run from item.0 to item.(icnt-1). icnt defaults to 0, which gives an empty list.
   */
  private static final String ITEM_COUNT = "icnt";
  private static final String ITEM_URL = "itemURL";

  private JComboBox combobBox;
  private String defaultValue;
  
  public EnumElement(TMsgParser tm) {
    super(tm);
    defaultValue = tm.getTag(DEFAULT);
    String itemURL = tm.getTag(ITEM_URL);
    String[] items;
    // A URL, when present, takes precedence over the item tags.
    if (itemURL != null) {
      items = getItemsFromURL(itemURL);
    } else {
      int itemCount = tm.getTagAsInt(ITEM_COUNT, 0);
      items = new String[itemCount];
      for (int i=0; i<itemCount; i++) {
        items[i] = tm.getTag(ITEM + i);
      }
    }
    combobBox = new JComboBox(items);
    combobBox.setSelectedItem(defaultValue);
  }
  
  /**
   * Every line becomes one item, including empty lines. Items are sorted in natural String order,
   * which is case-sensitive, e.g. "Zeta" comes before "alpha". Any IOException, including a
   * malformed URL, leaves a single message entry as the only choice.
   */
  private String[] getItemsFromURL(String url) {
    ArrayList<String> foundItemsList = new ArrayList<String>();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
      String line;
      while ((line = reader.readLine()) != null) {
        foundItemsList.add(line);
      }
      reader.close();
      Collections.sort(foundItemsList);
      return foundItemsList.toArray(new String[foundItemsList.size()]);
    } catch (IOException e) {
      if (L.isLoggable(Level.SEVERE)) {
        L.log(Level.SEVERE, "Unable to get String from URL.", e);
      }
    }
    return new String[]{"Unable to download list"};
  }

  @Override
  protected void addResponseFlags(FlagBuilder flags, FlagBuilder tags) {
    if (id != null) {
      // This goes through the Object overload, which writes nothing when no item is selected.
      flags.addFlag(id, combobBox.getSelectedItem());
    }
  }

  @Override
  public void setValue(OrderSnapshot orderSnapshot) {
    String s = orderSnapshot.getFlag(id, false);
    if (s != null) {
      // A missing flag keeps the current selection.
      combobBox.setSelectedItem(s);
    }
  }

  @Override
  protected void clearField() {
    combobBox.setSelectedItem(defaultValue);
  }

  @Override
  protected void setEnabled(boolean enabled) {
    combobBox.setEnabled(enabled);
  }

  @Override
  protected Component getComponent() {
    return combobBox;
  }

}
