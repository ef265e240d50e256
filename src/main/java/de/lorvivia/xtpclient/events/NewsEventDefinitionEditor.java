/*
 * Builds the editing panel for a news event definition: a titled conditions area with a label and
 * a query text field at the top, and the standard actions editor below. The field writes straight
 * into the definition on every document change, so there is no separate apply step. The definition
 * reparses the text each time, and a blank or unparsable query leaves it with no trigger.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.clienttoolkit.SimpleDocumentAdapter;
import de.lorvivia.xtpclient.LuceneUtilities;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.news.News;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/** {@link JPanel} to edit {@link NewsEventDefinition}s. */
public class NewsEventDefinitionEditor extends JPanel
{
	public NewsEventDefinitionEditor(NewsEventDefinition definition)
	{
		// Conditions
		JPanel conditionsPanel = new JPanel(new BorderLayout());
		conditionsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("NewsEventDefinitionEditor.conditionsTitle"))); //$NON-NLS-1$
		
		conditionsPanel.add(new JLabel(Messages.getString("NewsEventDefinitionEditor.eventFilterLabelText")), BorderLayout.NORTH); //$NON-NLS-1$
		
		final JTextField queryField = new JTextField();
		queryField.setToolTipText(LuceneUtilities.getQueryLanguageExplanation(News.LUCENE_FIELDS.fieldDefs));
		// The current query is filled in before the listener is attached, so this initial text
		// does not call setTrigger.
		queryField.setText(definition.getQueryStr());
		queryField.getDocument().addDocumentListener(new SimpleDocumentAdapter()
		{
			@Override
			protected void documentChanged(DocumentEvent e)
			{
				// Every keystroke reparses the whole text. Partial input that fails to parse
				// clears the trigger, so no news events fire until the query is valid again.
				definition.setTrigger(queryField.getText());
			}
		});
		
		conditionsPanel.add(queryField, BorderLayout.CENTER);
		
		// Main
		setLayout(new BorderLayout());
		
		add(conditionsPanel, BorderLayout.NORTH);
		
		// The actions editor works on the definition's own standard actions object, with
		// NewsEvent.class as the event type.
		add(new StandardEventActionsEditor(definition.environment, definition.getStandardEventActions(), NewsEvent.class), BorderLayout.CENTER);
	}
}
