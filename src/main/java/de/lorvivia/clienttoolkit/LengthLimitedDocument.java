package de.lorvivia.clienttoolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain document holding at most a given number of characters. Inserted text that does not fit
 * is cut to the room left.
 */
public class LengthLimitedDocument extends PlainDocument {

	private final int maxLength;

	public LengthLimitedDocument(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null)
			return;
		// Room is counted against the current length, e.g. maxLength 10, length 8, inserting
		// "abcd" keeps "ab".
		int room = maxLength - getLength();
		// A full document, or a limit of 0 or less, drops the insert silently.
		if (room <= 0)
			return;
		if (str.length() > room)
			str = str.substring(0, room);
		super.insertString(offs, str, a);
	}
}
