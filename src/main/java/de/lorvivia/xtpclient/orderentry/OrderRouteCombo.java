/*
 * A combo box for choosing an order route: item 0 is a localized default-route label, followed by
 * the route IDs of the chosen exchange. An empty string means the default route in both getRouteID
 * and setRouteID.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Messages;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public final class OrderRouteCombo extends OrderCombo<String> {

	public OrderRouteCombo() {
		super(new String[] {Messages.getString("OrderEntryComponents.defRouteValue")});
		setEditable(false);
		JComponent editorComp = (JComponent) getEditor().getEditorComponent();
		// Rebinds Enter in the editor's input map to the name DUMMY, replacing the action Enter
		// had there.
		editorComp.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "DUMMY");
	}

	public String getRouteID() {
		if (getSelectedIndex() <= 0) {
			return "";
		}
		else {
			return getSelectedItem().toString();
		}
	}

	public void setRouteID(String routeID) {
		if (routeID == null || routeID.length() == 0) {
			setSelectedIndex(0);
		}
		else {
			// For a non-editable JComboBox, an ID not in the list leaves the selection unchanged.
			setSelectedItem(routeID);
		}
	}

	public void setExchange(Exchange exchange) {
		// Rebuilds the list each time, with the default entry always first; a null exchange or
		// null routes leave only that entry.
		removeAllItems();
		addSafeItem(Messages.getString("OrderEntryComponents.defRouteValue"));
		if (exchange != null) {
			Exchange.Route[] routes = exchange.getRoutes();
			if (routes != null) {
				for (Exchange.Route route : routes) {
					addSafeItem(route.id);
				}
			}
		}
	}

}
