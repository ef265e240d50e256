package de.lorvivia.xtpclient.filter;

import de.lorvivia.xtpclient.Option;

/**
 * This Filter used to filter {@link Option}s.
 * 
 */
public interface OptionFilterer extends Filter {
	/**
	 * Filter a option
	 * 
	 * @param option
	 *            option which should be filtered
	 * @return true if the option should be displayed
	 */
	boolean filterOption(Option option);

	/**
	 * Narrows the return type so a cloned option filter can be used as an option filter without a
	 * cast.
	 */
	@Override
	OptionFilterer clone();
}
