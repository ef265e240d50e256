/*
 * A combo box listing a "none" entry followed by the names of the strategies in an ExchTradeInfo.
 * Index 0 means no strategy, and index i maps to strategies[i - 1].
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.ExchTradeInfo.Strategy;
import de.lorvivia.xtpclient.Messages;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public final class OrderStrategyCombo extends OrderCombo<String> {
	private ExchTradeInfo.Strategy[] strategies;

	public OrderStrategyCombo() {
		super(new String[] { Messages.getString("OrderEntryComponents.noneStrategyValue") });

		setEditable(false);
		((JComponent) getEditor().getEditorComponent()).getInputMap()
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "DUMMY");
	}

	public void setExchangeTradeInfo(ExchTradeInfo eti) {
		// The current id is read before the list is rebuilt, so the same strategy is reselected if
		// the new info still contains that id.
		String currentID = getStrategyID();

		// A null info leaves only the "none" entry.
		strategies = eti == null ? null : eti.strategies;

		removeAllItems();
		addSafeItem(Messages.getString("OrderEntryComponents.noneStrategyValue"));

		if (strategies != null)
			for (Strategy s: strategies) {
				addSafeItem(s.name);
				if (s.id.equals(currentID))
					setSelectedItem(s.name);
			}
	}

	public Strategy getStrategy() {
		int index = getSelectedIndex();
		if (index == 0)
			return null;
		// Subtracting 1 skips the leading "none" entry.
		return strategies[index - 1];
	}

	public String getStrategyID() {
		int index = getSelectedIndex();
		if (index == 0)
			return null;
		return strategies[index - 1].id;
	}

	public void setStrategyID(String id) {
		// With no strategies loaded, the selection is left as it is. An id that matches no
		// strategy, including null, selects "none".
		if (strategies == null)
			return;
		for (Strategy s: strategies)
			if (s.id.equals(id)) {
				setSelectedItem(s.name);
				return;
			}
		setSelectedIndex(0);
	}
}
