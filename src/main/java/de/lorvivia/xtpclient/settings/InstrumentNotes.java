/*
 * Keeps a free-text note per instrument, keyed by the instrument's ID, and notifies registered
 * listeners whenever setInstrumentNote adds, changes or removes a note. The notes are written to
 * the settings tree and read back from it as one container element. That container holds a child
 * element per note, with the ID and the text as attributes. Loading fills the map directly and
 * fires no change events.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.XTPSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class InstrumentNotes implements XTPSettings.SettingsStorable {
	private static final Logger LOG = Logger.getLogger(InstrumentNotes.class.getName());

	private static final String INSTRUMENT_NOTES_EL = "instrumentNotes";
	private static final String INSTRUMENT_NOTES_NOTE_EL = "note";
	private static final String INSTRUMENT_NOTES_NOTE_INSTRUMENT_ID_ATTR = "instrumentID";
	private static final String INSTRUMENT_NOTES_NOTE_TEXT_ATTR = "text";

	public interface ChangeListener {
		void instrumentNoteChanged(Instrument instrument);
	}

	/**
	 * Holds only non-empty notes; an absent key means the instrument has no note.
	 */
	private Map<String,String> instrumentNotesByInstrumentID = new HashMap<>();
	private List<ChangeListener> listeners = new ArrayList<>();

	public void setInstrumentNote(Instrument instrument, String note) {
		String instrumentID = instrument.getID();
		// An empty note is treated as removal, so "" and null both clear the entry.
		if (note != null && note.isEmpty())
			note = null;
		String oldNote = instrumentNotesByInstrumentID.get(instrumentID);
		// The identity check covers the case where both are null, and equals covers equal text, so
		// setting the same note again fires nothing.
		if (oldNote == note || (oldNote != null && oldNote.equals(note)))
			return;
		if (note == null)
			instrumentNotesByInstrumentID.remove(instrumentID);
		else
			instrumentNotesByInstrumentID.put(instrumentID, note);
		fireInstrumentNoteChanged(instrument);
	}

	public String getInstrumentNote(Instrument instrument) {
		return instrumentNotesByInstrumentID.get(instrument.getID());
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	private void fireInstrumentNoteChanged(Instrument instrument) {
		for (ChangeListener listener : listeners)
			listener.instrumentNoteChanged(instrument);
	}

	@Override
	public void save(UElement parentEl) {
		// With no notes, no container element is written at all.
		if (instrumentNotesByInstrumentID.isEmpty())
			return;
		UElement cdInstrumentNotesEl = parentEl.createChildElement(INSTRUMENT_NOTES_EL);
		for (Map.Entry<String,String> entry : instrumentNotesByInstrumentID.entrySet()) {
			UElement noteEl = cdInstrumentNotesEl.createChildElement(INSTRUMENT_NOTES_NOTE_EL);
			noteEl.setAttribute(INSTRUMENT_NOTES_NOTE_INSTRUMENT_ID_ATTR, entry.getKey());
			noteEl.setAttribute(INSTRUMENT_NOTES_NOTE_TEXT_ATTR, entry.getValue());
		}
	}

	@Override
	public boolean load(UElement cdInstrumentNotesEl) {
		if (!INSTRUMENT_NOTES_EL.equals(cdInstrumentNotesEl.getNodeName()))
			return false;
		// Entries are merged into the existing map rather than replacing it, so a loaded note for
		// an ID already present overwrites it while other entries stay.
		for (UElement noteEl : cdInstrumentNotesEl.getUElementsByTagName(INSTRUMENT_NOTES_NOTE_EL)) {
			String instrumentID = noteEl.getAttributeValue(INSTRUMENT_NOTES_NOTE_INSTRUMENT_ID_ATTR);
			String text = noteEl.getAttributeValue(INSTRUMENT_NOTES_NOTE_TEXT_ATTR);
			// A note element missing either attribute is logged and skipped instead of storing a
			// null.
			if (instrumentID == null || text == null) {
				LOG.info("Ignored instrument note: instrument=" + instrumentID + ", note=" + text);
				continue;
			}
			instrumentNotesByInstrumentID.put(instrumentID, text);
		}
		return true;
	}

}
