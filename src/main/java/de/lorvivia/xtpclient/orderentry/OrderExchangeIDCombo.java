/*
 * Combo box of exchange ID strings that shows a localized invalid-exchange message for a null
 * entry and every other ID as is.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.stringifier.Stringifier;

@SuppressWarnings("serial")
public final class OrderExchangeIDCombo extends OrderItemCombo<String> {

	public OrderExchangeIDCombo() {
		super(new Stringifier<String>() {
			@Override
			public String stringify(String item) {
				if (item == null)
					return Messages.getString("OrderExchangeIDCombo.invalidExchangeID");
				return item;
			}
		});
	}

}
