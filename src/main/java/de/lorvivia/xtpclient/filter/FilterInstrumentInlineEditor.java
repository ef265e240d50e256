/*
 * Provides a compact picker that edits the instrument filter as a single chosen instrument.
 * Choosing an instrument makes the filter accept only that ID. Clearing the picker makes the
 * filter accept all instruments. The filter is written on acknowledgement, on focus loss, or when
 * an item is selected. While a lookup is still running, the write is deferred through the
 * acknowledged flag. Filter events go the other way through update, which shows the single
 * accepted instrument, if there is one.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentPicker;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Inline filter editor for the instrument filter,
 * holding a single instrument as filter.
 */
public class FilterInstrumentInlineEditor extends InstrumentPicker implements Filter.FilterListener {
	private final FilterInstrument filter;
	/**
	 * Set when the user acknowledges while a lookup is still running, so the item listener applies
	 * the filter once the lookup selects an item. Any text edit clears it.
	 */
	private boolean acknowledged = false;

	public FilterInstrumentInlineEditor(FilterInstrument filter) {
		this.filter = filter;
		setDefaultPromptText();
		addAcknowledgementListener(new AcknowledgementListener() {
			@Override
			public void acknowledged(Object source) {
				// Writing now would use an unresolved instrument, so the write is deferred to the
				// item listener.
				if (isLookupInProgress()) {
					acknowledged = true;
				} else {
					updateFilter();
				}
			}
		});
		getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (isLookupInProgress())
					return;
				updateFilter();
			}
		});
		addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Applies the filter for a deferred acknowledgement, or for selections that do not
				// come from typing in the focused editor.
				if (acknowledged ||
					!getEditor().getEditorComponent().hasFocus()) {
					updateFilter();
				}
			}
		});
		((JTextComponent) getEditor().getEditorComponent())
			.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					// Any text edit invalidates an earlier acknowledgement.
					acknowledged = false;
				}
				
				@Override
				public void insertUpdate(DocumentEvent e) {
					acknowledged = false;
				}
				
				@Override
				public void changedUpdate(DocumentEvent e) {
					acknowledged = false;
				}
			});
	}

	private void updateFilter() {
		Instrument instrument = getInstrument();
		FilterSet<String> oldSet = filter.getFilterSet();
		if (instrument != null) {
			// Skips the rewrite if the filter already accepts exactly this instrument. This avoids
			// firing changes that would loop back through update.
			if (!oldSet.isExclusive() &&
				(oldSet.size() == 1 ) &&
				(oldSet.getCollection().contains(instrument.getID())))
				return;
			filter.rejectAllInstruments();
			filter.acceptInstrument(instrument);
		} else {
			if (oldSet.isExclusive() && oldSet.isEmpty())
				return;
			filter.acceptAllInstruments();
			// acceptAllInstruments fires nothing itself, so the change is announced here. On the
			// other path, acceptInstrument already fires one.
			filter.fireFilterChanged(Filter.CHANGETYPE_EXPANSION);
		}
	}
	
	@Override
	public void filterChanged(Filter filter, int change) {
		update();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		filter.addFilterListener(this);
		update();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		filter.removeFilterListener(this);
	}
	
	@Override
	public Dimension getMaximumSize() {
		Dimension d = super.getMaximumSize();
		// Caps the width at 120 pixels so the picker does not stretch in wide layouts.
		d.width = Math.min(120, d.width);
		return d;
	}

	private void update() {
		FilterSet<String> filterSet = filter.getFilterSet();
		// Only a non-exclusive set with exactly one ID can be shown as a single instrument. An
		// unknown ID is shown as raw text, and any other state clears the picker.
		if (!filterSet.isExclusive() &&
			(filterSet.size() == 1)) {
			String instrumentID = filterSet.getCollection().iterator().next();
			Instrument instrument = Instrument.findInstrument(instrumentID);
			if (instrument != null)
				setInstrument(instrument);
			else
				((JTextField) getEditor().getEditorComponent()).setText(instrumentID);
		} else {
			setInstrument (null);
		}
	}

}
