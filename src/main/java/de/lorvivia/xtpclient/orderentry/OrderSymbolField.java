package de.lorvivia.xtpclient.orderentry;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * Text field for the symbol of an order's instrument (symbol, WKN or ISIN, optionally followed by
 * a dot and an exchange ID). Gaining the focus selects the text, so typing replaces the symbol.
 */
public class OrderSymbolField extends JTextField {

	public OrderSymbolField() {
		// 10 columns sets only the preferred width; longer text can still be typed.
		super(10);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// A temporary focus change (e.g. a popup) leaves the selection alone.
				if (!e.isTemporary()) {
					selectAll();
				}
			}
		});
	}
}
