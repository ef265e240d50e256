package de.lorvivia.xtpclient;

/**
 * An additional, separate interface for values that can
 * age, i.e. that fade in color after they have been modified.
 */
public interface AgingValue {
	/**
	 * Indicate that a value has been modified upward,
	 * i.e. that the new value is larger than the last
	 * known one.
	 */
	public static final int MODIFIED_UPWARD = 1;
	/**
	 * Indicate that a value has been modified downward,
	 * i.e. that the new value is smaller than the last
	 * known one.
	 */
	public static final int MODIFIED_DOWNWARD = -1;
	/**
	 * Means the value changed but did not move up or down.
	 */
	public static final int MODIFIED_SAME = 0;

	/**
	 * Get the birthdate of this value, i.e. the date
	 * of last modification.
	 *
	 * @param preferLocal If true, the local age value
	 * should be prefered, if possible, if false, then
	 * the remote aging time should be returned regardless
	 * of whether the local aging is available.
	 * @return The birth date as Java msec time from epoch, or 0
	 * if no birthdate is known.
	 */
	long getBirthdate(boolean preferLocal);
	/**
	 * Caveat: Do not rely on this method returning
	 * a sensible value.
	 */
	int getLastModificationDirection();
}
