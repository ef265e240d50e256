/*
 * Debug form for typing the fields of a single news item and injecting it into the
 * NewsRequestManager as if a request had delivered it. All nine text fields share one document
 * listener, which enables Send only while every one of them holds text; the two date editors are
 * not checked. Pressing Send builds a News from the current values, advances the ID for the next
 * item and fires a started, updated, finished sequence on the manager.
 */
package de.lorvivia.xtpclient.debug;

import com.ibm.icu.text.NumberFormat;

import de.lorvivia.clienttoolkit.DateTimeEditor;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.news.News;
import de.lorvivia.xtpclient.news.NewsRequestManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewsPanel extends JPanel {
	private XTPEnvironment environment;
	private JFormattedTextField      id;
	private JTextField               provider;
	private DateTimeEditor           created;
	private DateTimeEditor           modified;
	private JFormattedTextField      priority;
	private JTextField               products;
	private JTextField               source;
	private JTextField               keywords;
	private JTextField               isins;
	private JTextField               country;
	private JTextField               headline;
	private JButton                  sendButton;
	
	/**
	 * Any edit in any of the nine text fields recomputes the Send button's state from all fields
	 * at once and ignores the event. The order of edits therefore does not matter.
	 */
	private DocumentListener documentListener = new DocumentListener() {
		public void changedUpdate(DocumentEvent e) {
			sendButton.setEnabled(!id.getText().isEmpty() && !provider.getText().isEmpty() && !priority.getText().isEmpty() && !products.getText().isEmpty() && !source.getText().isEmpty() && !keywords.getText().isEmpty() && !isins.getText().isEmpty() && !country.getText().isEmpty() && !headline.getText().isEmpty());
		}

		// Insert and remove both delegate to changedUpdate, passing null because the event is
		// never read.
		public void removeUpdate(DocumentEvent e) {
			changedUpdate(null);
		}

		public void insertUpdate(DocumentEvent e) {
			changedUpdate(null);
		}
	};
	
	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The ISINs text is split on colons, so "A:B" gives two entries and text without a
			// colon gives a one-element array. ID and priority are taken from the formatted
			// fields' values as Numbers.
			News news = new News(((Number)id.getValue()).intValue(),provider.getText(),created.getDate(),modified.getDate(),((Number)priority.getValue()).intValue(), products.getText(),source.getText(),keywords.getText(),isins.getText().split(":"),country.getText(),headline.getText());
			// Advancing the ID gives consecutive sends distinct IDs, e.g. 1 then 2. This edits the
			// document too, so the enable check runs again.
			id.setValue(((Number)id.getValue()).intValue() + 1);
			NewsRequestManager manager = environment.getNewsRequestManager();
			// These three calls mimic one full request cycle with one result: announce one item,
			// deliver it, then finish. The request arguments are null because no real request
			// exists.
			manager.fireNewsRequestStarted(null, 1);
			manager.fireNewsUpdated(null, news);
			manager.fireNewsRequestFinished(null, null, false);
		}
	};
	
	public NewsPanel(XTPEnvironment environment) {
		this.environment = environment;
		initComponents();
		
		// This must follow initComponents, which creates the field. Send starts disabled because
		// the other fields are still empty.
		id.setValue(1);
		sendButton.setEnabled(false);
	}
	
	private void initComponents() {
		// The integer format keeps ID and priority numeric, which the Number casts in the action
		// listener rely on.
		id = new JFormattedTextField(NumberFormat.getIntegerInstance());
		id.getDocument().addDocumentListener(documentListener);
		provider = new JTextField();
		provider.getDocument().addDocumentListener(documentListener);
		created = new DateTimeEditor(this,true,true);
		modified = new DateTimeEditor(this,true,true);
		priority = new JFormattedTextField(NumberFormat.getIntegerInstance());
		priority.getDocument().addDocumentListener(documentListener);
		products = new JTextField();
		products.getDocument().addDocumentListener(documentListener);
		source = new JTextField();
		source.getDocument().addDocumentListener(documentListener);
		keywords = new JTextField();
		keywords.getDocument().addDocumentListener(documentListener);
		isins = new JTextField();
		isins.getDocument().addDocumentListener(documentListener);
		country = new JTextField();
		country.getDocument().addDocumentListener(documentListener);
		headline = new JTextField();
		headline.getDocument().addDocumentListener(documentListener);
		sendButton = new JButton("Send");
		sendButton.addActionListener(actionListener);
		
		
		setLayout(new Lameout());
		GBCHelper gbc = new GBCHelper();
		Insets   insets = new Insets(2,1,2,1);
		// Each field gets one row, with the label in column 1 and the editor filling column 2.
		// Send sits alone in row 12.
		add(new JLabel("ID"),gbc.xy(1,1).insets(insets));
		add(id,gbc.xy(2,1).insets(insets).fillH());
		add(new JLabel("Provider"),gbc.xy(1,2).insets(insets));
		add(provider,gbc.xy(2,2).insets(insets).fillH());
		add(new JLabel("Created"),gbc.xy(1,3).insets(insets));
		add(created,gbc.xy(2,3).insets(insets).fillH());
		add(new JLabel("Modified"),gbc.xy(1,4).insets(insets));
		add(modified,gbc.xy(2,4).insets(insets).fillH());
		add(new JLabel("Priority"),gbc.xy(1,5).insets(insets));
		add(priority,gbc.xy(2,5).insets(insets).fillH());
		add(new JLabel("Products"),gbc.xy(1,6).insets(insets));
		add(products,gbc.xy(2,6).insets(insets).fillH());
		add(new JLabel("Source"),gbc.xy(1,7).insets(insets));
		add(source,gbc.xy(2,7).insets(insets).fillH());
		add(new JLabel("Keywords"),gbc.xy(1,8).insets(insets));
		add(keywords,gbc.xy(2,8).insets(insets).fillH());
		add(new JLabel("ISINs"),gbc.xy(1,9).insets(insets));
		add(isins,gbc.xy(2,9).insets(insets).fillH());
		add(new JLabel("Country"),gbc.xy(1,10).insets(insets));
		add(country,gbc.xy(2,10).insets(insets).fillH());
		add(new JLabel("Headline"),gbc.xy(1,11).insets(insets));
		add(headline,gbc.xy(2,11).insets(insets).fillH());
		add(sendButton,gbc.xy(1,12));
	}
}
