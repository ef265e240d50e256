package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.toolkit.UElement;

import java.awt.Component;
import java.util.Comparator;

import javax.swing.JComponent;

/**
 * Base contract for all filters; clone and copyFrom let a filter be edited on a copy and written
 * back.
 */
public interface Filter extends Cloneable {
	boolean isFull();

	boolean isUserEditable();
	/**
	 * Set whether to allow the user to edit the filter.
	 * @param userEditable whether the user may edit the filter
	 */
	void setUserEditable(boolean userEditable);

	String getFilterText();
	String getFilterLongText();
	void setFilterText(String text);

	boolean supportsSetFilterText();

	boolean supportsCreateFilterEditor();
	boolean supportsCreateInlineFilterEditor();
	String getFilterType();
	String getFilterTypeName();

	String getFilterName();
	void setFilterName(String name);

	Component createFilterEditor(boolean forPopup);
	JComponent createInlineFilterEditor();

	void addFilterListener(FilterListener listener);
	void removeFilterListener(FilterListener listener);

	Filter clone();

	/**
	 * Copies the settings from the other filter.
	 * <p>
	 *
	 * The other filter must be of the same class.
	 * @param other filter to copy the settings from
	 */
	void copyFrom(Filter other);

	/**
	 * Refinement means fewer items can pass, expansion means more, replacement means anything may
	 * change.
	 */
	int CHANGETYPE_REFINEMENT = 0;
	int CHANGETYPE_EXPANSION = 1;
	int CHANGETYPE_REPLACEMENT = 2;

	public interface FilterListener {
		/**
		 * Signal that a filter has been changed.
		 * @param predecessor the changed filter
		 * @param changeType one of CHANGETYPE_REFINEMENT, CHANGETYPE_EXPANSION
		 * or CHANGETYPE_REPLACEMENT
		 */
		void filterChanged(Filter predecessor, int changeType);
	}

	static Comparator<Filter> FILTER_NAME_COMPARATOR = new Comparator<Filter>() {
		@Override
		public int compare(Filter f1, Filter f2) {
			// Nulls sort first, for both filters and names; equal references count as equal.
			if (f1 == f2)
				return 0;
			if (f1 == null)
				return -1;
			if (f2 == null)
				return 1;

			String f1Name = f1.getFilterName();
			String f2Name = f2.getFilterName();
			if (f1Name == f2Name)
				return 0;
			if (f1Name == null)
				return -1;
			if (f2Name == null)
				return 1;

			// Uses natural order, so "Filter 2" comes before "Filter 10".
			return NaturalOrderComparator.compareStringsCaseLast(f1.getFilterName(), f2.getFilterName());
		}
	};

	/**
	 * Loads the settings from a Node of type <code>filter</code>.
	 * @param filterEl the <code>filter</code> element
	 */
	void loadSettings(UElement filterEl);

	/**
	 * Saves the settings into an Element of type <code>filter</code>
	 * @param filterEl the <code>filter</code> element
	 */
	void saveSettings(UElement filterEl);
}
