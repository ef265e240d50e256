package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.PopupButton;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.filter.CompositeFilter;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * This class is a JPanel which contains elements to display filters inline.
 */
public class FilterPanel extends JPanel {

	// This is a popup button for inline filters which is used for all filters which do not
	// support an inline filter editor but which support showing a popup.
	public static class FilterElementPopup extends PopupButton implements Filter.FilterListener {

		// The filter
		private final Filter filter;

		// Saves the created swing component for the popup
		private JComponent wrappedComponent;

		// Saves the created close button for the popup
		private JButton closeBut;

		/**
		 * Creates a new popup button for inline filters.
		 * @param filter The filter to configure this popup with
		 */
		public FilterElementPopup(Filter filter) {

			// set attributes and register listeners
			this.filter = filter;
			// The component name includes the filter type name, so components can be found by
			// name.
			setName(filter.getFilterTypeName() + "Popup");
			filter.addFilterListener(this);

			// set current filter state
			filterChanged(filter, Filter.CHANGETYPE_REPLACEMENT);

			// place text to the left of the icon
			setHorizontalTextPosition(SwingConstants.LEFT);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected JComponent createPopup() {

			// check if the popup has not been constructed yet
			if (wrappedComponent == null) {

				// construct close button
				{
					// create button
					closeBut = new JButton(Messages.getString("FilterPanel.closeButtonText"));

					// configure Escape key to press the button
					closeBut.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "pressed");
					// Both press and release are mapped so that Escape behaves like a full click
					// of the close button.
					closeBut.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "released");

					// set name of button
					closeBut.setName("closeBut");

					// add listener to close the popup when the button was pushed
					closeBut.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							closePopup();
						}
					});
				}

				// wrap the filter editor with the close button to create properly resizing popup
				wrappedComponent = FilterSettingsEditor.wrapElement(filter, closeBut, true);
			}

			// return constructed popup component
			return wrappedComponent;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void setupPopupWindow() {
			// popWindow is only used here, once the popup window exists.
			popWindow.setName(filter.getFilterTypeName() + "PopupFrame");
			popWindow.getRootPane().setDefaultButton(closeBut);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Dimension getPreferredSize() {

			// get original size
			Dimension preferredSize = super.getPreferredSize();

			// calculate new size
			preferredSize.width = Math.min(preferredSize.width, 40);

			// return new size
			return preferredSize;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Dimension getMinimumSize() {

			// get original size
			Dimension minimumSize = super.getMinimumSize();

			// calculate new size
			minimumSize.width = Math.min(minimumSize.width, 10);

			// return new size
			return minimumSize;
		}

		/**
		 * {@inheritDoc}
		 */
		public void filterChanged(Filter filter, int changeType) {

			// set text and tooltip of button
			setText(XTPMain.customer_cd ? filter.getFilterTypeName() : filter.getFilterText());
			setToolTipText(filter.getFilterLongText());

			// set icon based on whether or not the filter is set
			setIcon(XTPSkin.getInstance().getFilterStateIcon(!filter.isFull()));
		}
	}

	// Returns whether a filterElement can be found as a user editable sub filter of a Filter, or is the Filter itself
	private static boolean containsFilterElement(Filter filter, Filter filterElement) {

		// Only the direct sub filters of a CompositeFilter are checked. A filter that is not user
		// editable is treated as absent even when it is equal.
		if (filter instanceof CompositeFilter<?>) {

			CompositeFilter<?> cFilter = (CompositeFilter<?>)filter;

			Collection<? extends Filter> subFilters = cFilter.getSubFilters();

			if (subFilters != null) {

				// iterate over sub filters
				for (Filter subFilter : subFilters) {

					// check if a sub filter is the queried sub filter
					if (subFilter.isUserEditable() && subFilter.equals(filterElement)) {
						return true;
					}
				}
			}
		} else {

			if (filter != null) {
				// For a single filter, the filter itself is the only element that counts.
				return filter.equals(filterElement);
			}
		}

		return false;
	}

	// This creates an inline filter editor for a FilterElement. If
	// the filter does not support an inline filter editor, a wrapped button is
	// returned which opens a popup with the created editor.
	public static JComponent createInlineFilterComponent(Filter filterElement) {

		// The editor choice goes in order of preference: an inline editor, then a popup holding
		// the full editor, then a plain text editor.
		if (filterElement.supportsCreateInlineFilterEditor()) {
			// the filter supports directly creating an inline filter component.
			return filterElement.createInlineFilterEditor();
		} else if (filterElement.supportsCreateFilterEditor()) {
			// the filter does not support creating an inline filter component
			// but at least supports creating a normal filter editor. In this case
			// the filter editor is wrapped into a popup button.
			return new FilterElementPopup(filterElement);
		} else { // filter supports at least setting a filter string
			return new FilterSettingsEditor.FilterTextEditor(filterElement);
		}
	}

	// This is a layout manager for the interior panel of the FilterPanel.
	// The requirements of the layout is that the components should never exceed the available
	// space bounds of the panel, but rather make the single components smaller.
	// This takes into account the minimum and maximum width of the components, so 
	// that each element does not shrink below a minimum size and does not exceed 
	// the maximum size.
	private class FPLayout implements LayoutManager {

		// the spacing used to divide components
		public static final int SPACING = 2;

		/**
		 * {@inheritDoc}
		 */
		public void addLayoutComponent(String name, Component comp) {
		}

		/**
		 * Removes the given component from the layout.
		 * @param comp The component to remove.
		 */
		public void removeLayoutComponent(Component comp) {
		}

		/**
		 * {@inheritDoc}
		 */
		public void layoutContainer(Container parent) {

			// get all child components
			Component[] components = parent.getComponents();

			// check if this should be the empty container
			if (components.length == 0) {
				return;
			}

			// sort the components according to priorities
			Arrays.sort(components, new Comparator<Component>() {
				public int compare(Component comp1, Component comp2) {
					Map<Filter, Integer> filterPriority = FilterPanel.this.filterPriority;
					Map<JComponent, Filter> componentFilters = FilterPanel.this.componentFilters;
					Integer priority1 = filterPriority.get(componentFilters.get(comp1));
					Integer priority2 = filterPriority.get(componentFilters.get(comp2));
					// This throws a NullPointerException if a component has no priority, because
					// priority1 is then null. setFilter asserts this cannot happen. A label and
					// its editor share one Filter and so one priority, and a stable sort keeps the
					// label in front of its editor.
					return priority1.compareTo(priority2);
				}
			});

			// get my widths
			// The minimum (and at max the maximum) widths of the components will be used,
			// but this can be overriden if there's not enough space
			int[] widths = new int[components.length];

			// also get the maximal widths and minimal widths of the components
			int[] mins = new int[components.length];
			int[] maxs = new int[components.length];

			// the total min width of all components, including spacing
			int totalMin = SPACING;

			// construct initial information
			for (int i = 0; i < components.length; i++) {
				// Every width starts at -1, so each width is set exactly once by the loop below.
				widths[i] = -1; // -1 means that we still need to calculate this
				mins[i] = components[i].getMinimumSize().width;
				maxs[i] = components[i].getMaximumSize().width;
				totalMin += mins[i] + SPACING;
			}

			// get available width
			Dimension availSize = parent.getSize();
			int availWidth = availSize.width;

			// remove spacing width from available width
			availWidth -= totalMin;

			// there are currently *components.length* undefined component sizes
			int remainingComps = components.length;

			// loop until all component sizes are defined
			boolean lastRun = false; // if true, all remaining components will get the share
			// The loop ends only when every width is set. A run that hits a component's maximum
			// fixes that width, lowers availWidth and starts again with a new share. A run that
			// hits no maximum sets lastRun, and the next run gives all remaining components min +
			// share.
			outer:
					while (remainingComps > 0) {

				// this is the maximal available size per component that should remain for all components
				// with undefined sizes
				int share = availWidth / remainingComps;

				// iterate over the components in a single run
				for (int i = 0; i < components.length; i++) {
					if (widths[i] == -1) { // component's size still needs to be set

						int compMin = mins[i];
						int compMax = maxs[i];

						if (lastRun) {
							// this is the last run, so all remaining components will
							// be switched to *share* size, without verifying maximum size.
							widths[i] = compMin + share;
							// The maximum width is not checked here, so a component can end up
							// wider than its maximum. This can only happen if a maximum was
							// reached in an earlier run.
							remainingComps--;
						} else {
							// this is not the last run so the maximum sizes need to be verified
							if (compMin + share >= compMax) {
								// maximum size is reached here, so take that one
								widths[i] = compMax;
								remainingComps--;

								// subtract additional offset of the maximum size
								// this means that in the next run, the same share will be assigned to more elements,
								// because this has switched to maximum size
								availWidth -= compMax - compMin;

								// this run needs to be aborted
								continue outer;
							}
						}
					}
				}

				// completed a run without reaching a maximum size.
				// So the next run will use the share for all of the remaining elements.
				lastRun = true;
			}

			// calculate bounds and pass them to components
			int currentX = SPACING;
			// Components are placed left to right in priority order, with SPACING before the first
			// and between each pair. The height is the panel height minus SPACING at the top and
			// bottom.
			for (int i = 0; i < components.length; i++) {

				// set bounds
				components[i].setBounds(currentX, SPACING, widths[i], availSize.height - (2 * SPACING));

				// advance offset
				currentX += widths[i] + SPACING;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public Dimension minimumLayoutSize(Container parent) {

			// get all child components
			Component[] components = parent.getComponents();

			// check if this should be the empty container
			if (components.length == 0) {
				return new Dimension();
			}

			// amount of pixels this container requires
			Dimension size = new Dimension(SPACING, SPACING);

			// calculate sizes for all components
			for (int i = 0; i < components.length; i++) {

				// get components minimum size
				Dimension compSize = components[i].getMinimumSize();

				// add height and width to calculation
				size.height = Math.max(compSize.height + (2 * SPACING), size.height);
				// The starting value SPACING plus one SPACING per component gives the same total
				// spacing that layoutContainer reserves.
				size.width += compSize.width + SPACING;
			}

			// return calculated value
			return size;
		}

		/**
		 * {@inheritDoc}
		 */
		public Dimension preferredLayoutSize(Container parent) {

			// get all child components
			Component[] components = parent.getComponents();

			// check if this should be the empty container
			if (components.length == 0) {
				return new Dimension();
			}

			// amount of pixels this container requires
			Dimension size = new Dimension(SPACING, SPACING);

			// calculate sizes for all components
			for (int i = 0; i < components.length; i++) {

				// get components preferred size
				Dimension compSize = components[i].getPreferredSize();

				// add height and width to calculation
				size.height = Math.max(compSize.height + (2 * SPACING), size.height);
				size.width += compSize.width + SPACING;
			}

			// return calculated value
			return size;
		}
	}

	// Holds the priorities of sub filter objects
	private final Map<Filter, Integer> filterPriority = new HashMap<Filter, Integer>();

	// Holds JComponents representing the editor objects for filters
	private final Map<JComponent, Filter> componentFilters = new HashMap<JComponent, Filter>();

	// The panel in this component to place the components on
	private JPanel panel = new JPanel(new FPLayout());

	/**
	 * Creates a new FilterPanel for the given filter.
	 * @param filter the filter to create the component for.
	 */
	public FilterPanel(Filter filter) {

		// configure this layout
		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);

		// add separator at the bottom if not disabled. This is enabled by default.
		if (UIManager.get("FilterPanel.showLowerSeparator") != Boolean.FALSE) {
			add(new JSeparator(), BorderLayout.SOUTH);
		}

		// create initial filter elements
		setFilter(filter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOpaque(boolean isOpaque) {

		super.setOpaque(isOpaque);

		// pass any changes to the internal panel
		if (panel != null) {
			panel.setOpaque(isOpaque);
		}
	}

	/**
	 * Updates the filter shown by this component.
	 * @param filter The new filter to display.
	 */
	public void setFilter(Filter filter) {

		// remove no longer neccessary filter components
		{
			Iterator<Map.Entry<JComponent, Filter>> it = componentFilters.entrySet().iterator();
			while (it.hasNext()) {

				Map.Entry<JComponent, Filter> entry = it.next();

				// Entries whose filter is not in the new filter are removed from all three places
				// at once: the priority, the panel component and the map entry. Removing through
				// the iterator keeps the iteration valid.
				if (!containsFilterElement(filter, entry.getValue())) {
					filterPriority.remove(entry.getValue());
					panel.remove(entry.getKey());
					it.remove();
				}
			}
		}

		// priority of currently processed sub filter
		int priority = 0;

		// add new composite sub filters
		if (filter instanceof CompositeFilter<?>) {

			CompositeFilter<?> cFilter = (CompositeFilter<?>)filter;

			Collection<? extends Filter> subFilters = cFilter.getSubFilters();

			if (subFilters != null) {
				// iterate over sub filters
				for (Filter subFilter : subFilters) {
					if (subFilter.isUserEditable()) { // process all user editable filters

						// A filter that already has a priority is already shown, so it is not
						// added a second time. Its components stay where they are and only its
						// priority is renewed.
						if (!filterPriority.containsKey(subFilter)) { // add filter element which is not already displayed
							addFilterElement(subFilter);
						}

						// set priority for current filter
						filterPriority.put(subFilter, priority);
						// The priority counts only user editable sub filters, so the layout order
						// follows their order in getSubFilters.
						priority++;
					}
				}
			}
		} else { // process single filter
			if (filter != null) { // the filter is a single filter

				// create new popup element for single filter element which is not already displayed
				if (!filterPriority.containsKey(filter)) {
					FilterElementPopup popup = new FilterElementPopup(filter);

					// register popup
					componentFilters.put(popup, filter);

					// add popup to panel
					panel.add(popup);
				}

				// set priority
				// The single filter always gets priority 0. It is added without the label that
				// addFilterElement would create.
				filterPriority.put(filter, priority);
			}
		}
		// every component needs a priority for sorting in the layout
		assert (checkAllComponentsHavePriorities());

		// revalidate and repaint the panel after filter components have been changed
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Adds and shows a new filter element to the panel.
	 * 
	 * @param filterElement The element to add to the panel.
	 */
	public void addFilterElement(Filter filterElement) {

		// check if the filter really supports any edit capabilities
		if (filterElement.supportsSetFilterText() || filterElement.supportsCreateFilterEditor()
				|| filterElement.supportsCreateInlineFilterEditor()) { // filter does support a creation capability

			// Create label and add it in front of the filter
			if (!XTPMain.customer_cd) {
				JLabel label = new JLabel(filterElement.getFilterTypeName() + ": ");
				componentFilters.put(label, filterElement);
				panel.add(label);
			}

			// Create inline filter either as pure component or wrapped in popup
			JComponent component = createInlineFilterComponent(filterElement);
			componentFilters.put(component, filterElement);
			panel.add(component);
		}
	}

	public JComponent getFilterComponent(Filter filter) {
		// The value is compared by identity. The first match wins, which can be the label instead
		// of the editor, because the map has no order.
		for (Map.Entry<JComponent, Filter> e : componentFilters.entrySet())
			if (e.getValue() == filter)
				return e.getKey();
		return null;
	}

	// Checks that all components have priorities, see how equality is checked for filterPriority.get in LayoutManager#layoutContainer
	// if this fails for whatever reason the sorting of components in LayoutManager#layoutContainer
	// will throw a NPE
	// This method might need updating if the equality check changes
	private boolean checkAllComponentsHavePriorities() {

		for (Component component : panel.getComponents()) {
			// The same lookup chain as the layout comparator, component to filter to priority, is
			// checked here.
			if (filterPriority.get(componentFilters.get(component)) == null) {
				return false; // found a component without a priority
			}
		}

		return true;
	}
}
