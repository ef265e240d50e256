/*
 * Swing panel for an ExchangeChangeEventDefinition: at the top, a titled conditions box with a
 * label and a FilterPanel for the definition's filter, and the standard event actions editor in
 * the centre.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.xtpclient.FilterPanel;
import de.lorvivia.xtpclient.Messages;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExchangeChangeEventDefinitionEditor extends JPanel {

    public ExchangeChangeEventDefinitionEditor(ExchangeChangeEventDefinition eventDefinition) {
        setLayout(new BorderLayout());

            JPanel conditionsPanel = new JPanel(new BorderLayout());
            conditionsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("ExchangeChangeEventDefinitionEditor.conditionsTitle")));
                conditionsPanel.add(new JLabel(Messages.getString("ExchangeChangeEventDefinitionEditor.eventFilterLabelText")), BorderLayout.NORTH);
                // This is the definition's own filter instance, not a copy, so a change made to it
                // reaches the definition through its filter listener and rebuilds the trigger.
                conditionsPanel.add(new FilterPanel(eventDefinition.getFilter()), BorderLayout.CENTER);
            add(conditionsPanel, BorderLayout.NORTH);

            add(new StandardEventActionsEditor(eventDefinition.environment, eventDefinition.getStandardEventActions(), ExchangeChangeEvent.class), BorderLayout.CENTER);
    }

}
