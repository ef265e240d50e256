package de.lorvivia.clienttoolkit;

import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * DocumentFilter to allow text only up to a certain length and without
 * forbidden characters.
 */
public class FilteredLengthLimitedDocumentFilter extends DocumentFilter {

    private int maxLength;
    private final Pattern forbiddenCharactersPattern;

    /**
     * Sets the maximum length to Integer.MAX_VALUE and allows to set some
     * forbidden characters.
     * @param forbiddenCharactersPattern Forbidden characters of this
     * pattern will not be allowed to be added.
     */
    public FilteredLengthLimitedDocumentFilter(final Pattern forbiddenCharactersPattern) {
        this.forbiddenCharactersPattern = forbiddenCharactersPattern;
        this.maxLength = Integer.MAX_VALUE;
    }

    /**
     * Create a length-limit document filter.
     * @param forbiddenCharactersPattern Forbidden characters of this
     * pattern will not be allowed to be added.
     * @param maxLength the max length of the document
     */
    public FilteredLengthLimitedDocumentFilter(final Pattern forbiddenCharactersPattern, int maxLength) {
        this.forbiddenCharactersPattern = forbiddenCharactersPattern;
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String text,
            AttributeSet attSet) throws BadLocationException {
        // Null text inserts nothing.
        if (text == null) {
            return;
        }
        // Forbidden characters are removed before the length check, so only the characters that
        // remain count toward the limit.
        text = NetHandler.filterForbiddenCharacters(text, forbiddenCharactersPattern);

        int length = fb.getDocument().getLength();
        if (length == maxLength) {
            return;
        }
        // Text is cut to fit, for example with a limit of 10 and 8 characters present only the
        // first 2 inserted characters are kept.
        if ((length + text.length()) > maxLength) {
            text = text.substring(0, maxLength - length);
        }

        super.insertString(fb, offset, text, attSet);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text,
            AttributeSet attSet) throws BadLocationException {
        // The replaced range is freed before the new text is measured; with limit 10, length 10
        // and 3 characters replaced, at most 3 new characters fit.
        text = NetHandler.filterForbiddenCharacters(text, forbiddenCharactersPattern);
        int documentLength = fb.getDocument().getLength();
        if ((text != null) &&
                ((documentLength + text.length() - length) > maxLength)) {
            text = text.substring(0, maxLength - documentLength + length);
        }

        super.replace(fb, offset, length, text, attSet);
    }
}
