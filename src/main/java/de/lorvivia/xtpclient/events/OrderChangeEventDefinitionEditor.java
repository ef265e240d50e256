/*
 * Builds the editing panel for an order change event definition, with filter conditions on top and
 * standard actions below. If the definition has no filter yet, opening the editor installs a new
 * OrderBookFilter, so the panel always edits a non-null filter. That filter is the same instance
 * the definition listens to. Filter changes reported through its listeners therefore make the
 * definition rebuild its trigger.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.xtpclient.FilterPanel;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.OrderBookFilter;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** {@link JPanel} to edit {@link OrderChangeEventDefinition OrderChangeEventDefinitions}. */
public class OrderChangeEventDefinitionEditor extends JPanel
{
	/**
	 * This is assigned first in the constructor, because createActionPanel reads it.
	 */
	private final OrderChangeEventDefinition definition;

	private JPanel createActionPanel()
	{
		return new StandardEventActionsEditor(definition.environment, definition.getStandardEventActions(), OrderChangeEvent.class);
	}

	public OrderChangeEventDefinitionEditor(OrderChangeEventDefinition definition)
	{
		this.definition = definition;

		setLayout(new BorderLayout());

		// Filters
		
		CompositeOrderFilterer filter = definition.getOrderFilter();
		if (filter == null)
		{
			// setOrderFilter registers the definition's listener on this filter and builds a
			// trigger by matching it against all current orders.
			filter = new OrderBookFilter();
			definition.setOrderFilter(filter);
		}
		
		JPanel conditionsPanel = new JPanel(new BorderLayout());
		conditionsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("OrderChangeEventDefinitionEditor.conditionsTitle"))); //$NON-NLS-1$

		conditionsPanel.add(new JLabel(Messages.getString("OrderChangeEventDefinitionEditor.eventFilterLabelText")), BorderLayout.NORTH); //$NON-NLS-1$
		// The panel receives the definition's own filter object, not a copy.
		conditionsPanel.add(new FilterPanel(filter), BorderLayout.CENTER);

		// Main
		add(conditionsPanel, BorderLayout.NORTH);
		// This call depends on definition already being set above.
		add(createActionPanel(), BorderLayout.CENTER);
	}
}
