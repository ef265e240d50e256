package de.lorvivia.xtpclient.filter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Filter set with two elements. Terminated and Unterminated. A {@link String}
 * object is used as element of this filter set.
 * 
 */
public class TerminatedUnterminatedFilterSet extends AbstractFilterSet<String> {
	public final static String UNTERMINATED_OBJ = "Unterminated";
	public final static String TERMINATED_OBJ = "Terminated";
	/**
	 * A fixed two-element list: iteration always yields UNTERMINATED_OBJ, then TERMINATED_OBJ.
	 */
	private static final List<String> MASTER = Arrays.asList(UNTERMINATED_OBJ,
			TERMINATED_OBJ);

	@Override
	public Object getMasterLock() {
		// The shared immutable list serves as the lock, so every instance synchronizes on the same
		// object.
		return MASTER;
	}

	@Override
	public Iterator<String> getMasterIterator() {
		return MASTER.iterator();
	}

	@Override
	String getElement(String id) {
		// Elements are their own IDs, so any string passes through unchanged, even one not in
		// MASTER.
		return id;
	}

}
