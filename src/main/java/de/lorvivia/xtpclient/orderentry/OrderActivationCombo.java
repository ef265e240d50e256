/*
 * Two-entry combo for order activation: index 0 holds the active text and index 1 the inactive
 * text. Any selection other than index 1, even none (-1), counts as activated.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.xtpclient.Messages;

public final class OrderActivationCombo extends OrderCombo<String> {
   public OrderActivationCombo() {
      super(new String[]{Messages.getString("OrderEntryComponents.activeValue"),
                         Messages.getString("OrderEntryComponents.inactiveValue")});
   }

   public boolean isActivated() {
      return getSelectedIndex() != 1;
   }

   public void setActivated(boolean activated) {
      setSelectedIndex(activated ? 0 : 1);
   }
}
