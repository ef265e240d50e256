package de.lorvivia.clienttoolkit;

import javax.swing.DefaultListSelectionModel;

/**
 * FixedListSelectionModel is a JList Model fix whiche allow to switch off the auto select
 * after inserted in the lsit in another range
 */
public class FixedListSelectionModel extends DefaultListSelectionModel {
  /**
   * property(?) to shown if inserted item should automatically selected
   */
  private boolean insertedAutoselected;

  /**
   * Create a new Model with inserted are not autoselected
   */
  public FixedListSelectionModel() {
    insertedAutoselected = false;
  }

  /**
   * Creating a new {@code FixedListSelectionModel} with the possibility to
   * allow to auto select inrted items
   *
   * @param insertedAutoselected items are autoselected after insert in list
   */
  public FixedListSelectionModel(boolean insertedAutoselected) {
    this.insertedAutoselected = insertedAutoselected;
  }

  /**
   * Unless auto-select is enabled, indices inserted into the list are deselected instead of
   * inheriting the selection, inside one adjusting phase so listeners see a single change.
   */
  @Override
  public void insertIndexInterval(int index, int length, boolean before) {
    if (insertedAutoselected) {
      super.insertIndexInterval(index,length,before);
      return;
    }
    boolean wasAdjusting = getValueIsAdjusting();
    if (!wasAdjusting)
      setValueIsAdjusting(true);
    super.insertIndexInterval(index, length, before);
    // The inserted range starts at index when inserting before it, otherwise just after it.
    int index0 = before ? index : index + 1;
    // Keep the anchor and lead selection indices unchanged while the
    // inserted indices are deselected.
    int lead = getLeadSelectionIndex();
    int anchor = getAnchorSelectionIndex();
    removeSelectionInterval(index0,index0+length-1);
    // Lead and anchor notifications are suspended while both are restored, so deselecting the
    // inserted rows causes no extra lead or anchor events.
    boolean wasleadAnchor = isLeadAnchorNotificationEnabled();
    setLeadAnchorNotificationEnabled(false);
    setAnchorSelectionIndex(anchor);
    moveLeadSelectionIndex(lead);
    setLeadAnchorNotificationEnabled(wasleadAnchor);
    if (!wasAdjusting)
      setValueIsAdjusting(false);
  }

  /**
   * Removes the index range from 0 to the highest selected index, which shifts later indices down,
   * instead of only deselecting; an empty selection is left untouched.
   */
  @Override
  public void clearSelection() {
    if (getMaxSelectionIndex() != -1)
      removeIndexInterval(0, getMaxSelectionIndex());
  }
}
