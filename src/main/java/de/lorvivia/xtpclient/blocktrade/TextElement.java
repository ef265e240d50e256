package de.lorvivia.xtpclient.blocktrade;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderSnapshot;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.JTextComponent;

/**
 * Ein TextElement erlaubt die Eingabe beliebiger Zeichen oder wahlweise das
 * Eintragen eines Datums.
 * <p>
 * Folgende weitere Tags gibt es:
 * <ul>
 *  <li>feature: gibt es einen vordefinierten Typ:<blockquote>
 *      <dl>
 *       <dt>date:</dt><dd> Es wird ein Datumsfeld bereitgestellt.</dd>
 *       <dt>externID:</dt><dd> Hier kann eine externe Geschaeftsnummer eingegeben
 *           werden; mit Enter wird die zugehoerige Order gesucht und uebernommen.
 *       </dd>
 *      </dl></blockquote>
 *  <li>default: Hier kann ein Default-Wert als String gespeichert werden.
 *  <li>required: Dieses Flag besagt, dass der Inhalt nicht leer sein darf.
 * </ul>
 *
 */
public class TextElement extends AbstractElement
{
	public static final String ELEMENT_TYPE = "T";

	private static final String FEATURE = "feature";
	private static final String DEFAULT = "default";
	private static final String REQUIRED = "required";

	private JTextComponent textComponent;
	private BlockTradeTemplate parent;
	private String defaultValue;
	/** Wenn true, darf das Feld nicht leer sein. */
	private boolean required = false;

	public TextElement(TMsgParser tm, BlockTradeTemplate parent)
	{
		super(tm);
		this.parent = parent;
		String formatMask = tm.getTag(FEATURE);
		defaultValue = tm.getTag(DEFAULT, "");
		required = tm.getTagAsBoolean(REQUIRED, false);
		if (formatMask != null)
		{
			if (formatMask.startsWith("date"))
			{
				// Only the prefix is checked, so any feature value starting with "date" gets a
				// date field.
				JFormattedTextField ftf = new JFormattedTextField();
				ftf.setFormatterFactory(
					new DefaultFormatterFactory(new DateFormatter()));
				textComponent = ftf;
			}
			else if (formatMask.startsWith("externID"))
			{
				JTextField tf = new JTextField();
				tf = new JTextField();
				// The listener reads textComponent at event time, which is assigned just below, so
				// Enter searches the current field text.
				tf.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						searchExternID(textComponent.getText());
					}
				});
				textComponent = tf;
			}
		}
		// With no feature tag or an unrecognised one, a plain text field is used.
		if (textComponent == null) {
			textComponent = new JTextField();
		}
		textComponent.setText(defaultValue);
	}

	protected void searchExternID(String eid)
	{
		Order o = parent.getEnvironment().getOrderManager()
			.findOrderByExternID(eid);
		// If the plain ID finds no order, the lookup is retried once with the "ATLA:" prefix; the
		// error message then shows the prefixed ID.
		if (o == null)
		{
			// zweiter Versuch mit Praefix
			eid = "ATLA:" + eid;
			o = parent.getEnvironment().getOrderManager()
				.findOrderByExternID(eid);
		}
		if (o == null)
		{
			JOptionPane.showMessageDialog(
				textComponent,
				"Meldung mit externer Geschäftsnummer " + eid + " nicht auffindbar!",
				"Suche",
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		// On a match the whole template is filled from the found order; nothing in this field is
		// changed here.
		parent.setOrder(o);
	}

	@Override
	protected void addResponseFlags(FlagBuilder flags, FlagBuilder tags)
	{
		// Elements without an id send no flag.
		if (id != null) {
			flags.addFlag(id, textComponent.getText());
		}
	}

	@Override
	public void setValue(OrderSnapshot orderSnapshot)
	{
		String s = orderSnapshot.getFlag(id, false);
		// A missing flag leaves the current text, possibly the default, unchanged.
		if (s != null) {
			textComponent.setText(s);
		}
	}

	@Override
	protected Component getComponent() {
		return textComponent;
	}

	@Override
	protected void clearField() {
		textComponent.setText(defaultValue);
	}

	@Override
	protected void setEnabled(boolean enabled) {
		textComponent.setEnabled(enabled);
	}

	@Override
	public boolean verify()
	{
		// Whitespace-only input counts as empty; focus moves to the field so it can be filled in.
		if (required && textComponent.getText().trim().isEmpty())
		{
			textComponent.requestFocusInWindow();
			Util.beep();
			return false;
		}
		return true;
	}
}
