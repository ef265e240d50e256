package de.lorvivia.clienttoolkit;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Document listener that reports insertions, removals and attribute changes alike through
 * {@link #documentChanged(DocumentEvent)}.
 */
public abstract class SimpleDocumentAdapter implements DocumentListener {

	/**
	 * Called for insertions, removals and attribute changes alike; use e.getType() where the kind
	 * matters.
	 */
	protected abstract void documentChanged(DocumentEvent e);

	@Override
	public void insertUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		// Attribute-only changes reach documentChanged as well, though the text stays the same.
		documentChanged(e);
	}
}
