/*
 * Swing panel for an ExecutionEventDefinition: at the top, a titled conditions box with a
 * FilterPanel for its trades filter, and the standard event actions editor in the centre.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.xtpclient.FilterPanel;
import de.lorvivia.xtpclient.Messages;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExecutionEventDefinitionEditor extends JPanel {

    public ExecutionEventDefinitionEditor(ExecutionEventDefinition eventDefinition) {
        setLayout(new BorderLayout());

            JPanel conditionsPanel = new JPanel(new BorderLayout());
            conditionsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("ExecutionEventDefinitionEditor.conditionsTitle")));
                conditionsPanel.add(new JLabel(Messages.getString("ExecutionEventDefinitionEditor.eventFilterLabelText")), BorderLayout.NORTH);
                // Gets the definition's editable filter itself, so a change made to it is
                // re-cloned into the filter that process reads.
                conditionsPanel.add(new FilterPanel(eventDefinition.getFilter()), BorderLayout.CENTER);
            add(conditionsPanel, BorderLayout.NORTH);

            add(new StandardEventActionsEditor(eventDefinition.environment, eventDefinition.getStandardEventActions(), ExecutionEvent.class), BorderLayout.CENTER);
    }

}
