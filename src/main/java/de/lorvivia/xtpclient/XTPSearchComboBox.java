/*
 * An editable combo box that keeps recent search terms, newest first, and starts a search from the
 * editor text. Without a view, Enter in the editor searches; with a view, selection changes and
 * closing the popup on a non-first entry search, and cancelling restores the first entry.
 * triggerSearch passes the term to a SearchView or opens a search window, then records it through
 * addItemNoNotify, whose dealing counter stops the resulting selection change from searching
 * again.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.XTPComboBox;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Eine Kombobox für Suchbegriffe. Die Komponente öffnet bei Änderungen des
 * Suchbegriffs das Suchen Fenster.
 */
public class XTPSearchComboBox extends XTPComboBox {

	/**
	 * Konstruktor
	 *
	 * @param view XTPView oder <code>null</code>, falls nicht in einer view
	 *             verwendet
	 */
	public XTPSearchComboBox(XTPView view) {
		super();
		this.view = view;
		setEditable(true);
		JTextField stf = (JTextField) getEditor().getEditorComponent();
		stf.setColumns(7);

		if (view == null) {
			getEditor().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					triggerSearch();
				}
			});
		} else {
			this.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					AWTEvent currentEvent = EventQueue.getCurrentEvent();
					// Arrow keys in an open popup move the selection and fire this listener;
					// returning here keeps browsing from starting one search per step.
					if (isPopupVisible() && (currentEvent instanceof KeyEvent)
							&& ((KeyEvent) currentEvent).isActionKey()) {
						return;
					}

					if (evt.getActionCommand().equals("comboBoxChanged")) {
						triggerSearch();
					}
				}
			});
			this.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					// Index 0 holds the latest term, so closing on it does not repeat that search.
					if ((getItemCount() > 0) && (getSelectedIndex() != 0)) {
						triggerSearch();
					}
				}

				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				public void popupMenuCanceled(PopupMenuEvent e) {
					// Puts the newest entry back into both the editor text and the selection.
					if (getItemCount() > 0) {
						JTextField tf = (JTextField) getEditor()
								.getEditorComponent();
						tf.setText(getItemAt(0).toString());
						setSelectedIndex(0);
					}
				}
			});
		}

		((JComponent) this.getEditor().getEditorComponent()).putClientProperty(
				"promptText", Messages //$NON-NLS-1$
						.getString("DesktopToolbarSearch.searchLabelText")); //$NON-NLS-1$
	}

	protected XTPView view;
	protected XTPWorksheet worksheet;

	/**
	 * Setzt das worksheet, falls keine view verwendet wird.
	 *
	 * @param worksheet Das worksheet
	 */
	public void setWorksheet(XTPWorksheet worksheet) {
		this.worksheet = worksheet;
	}

	/**
	 * Fügt einen Eintrag ein und bewegt ihn ggf. nach oben.
	 *
	 * @param anObject Der Eintrag
	 */
	@Override
	public void addItem(Object anObject) {
		int numItems = getItemCount();
		for (int i = 0; i < numItems; i++) {
			// An equal entry is removed first so each term appears once; items [b, a] plus a
			// become [a, b].
			if (getItemAt(i).equals(anObject)) {
				removeItemAt(i);
				break;
			}
		}
		this.insertItemAt(anObject, 0);
		setSelectedIndex(0);
	}

	public void addItemNoNotify(Object anObject) {
		dealing++;
		addItem(anObject);
		dealing--;
	}

	int dealing = 0;

	public void triggerSearch() {
		if (dealing > 0) {
			return;
		}
		JTextField tf = (JTextField) getEditor().getEditorComponent();
		String sterm = tf.getText();
		// Empty editor text starts no search and records nothing.
		if (sterm.length() > 0) {
			if (view instanceof SearchView) {
				((SearchView) view).startSearch(sterm);
			} else {
				// With no view, the worksheet given to setWorksheet is used.
				SearchView.createSearchWin(view == null ? worksheet : view
						.getWorksheet(), sterm);
			}
			addItemNoNotify(sterm);
		}
	}
}
