/*
 * Keeps a set of instrument IDs that decides which orders and news pass, and offers two editors
 * for it. The anonymous filter set stores the IDs and an exclusive flag. Orders are checked by
 * their instrument ID. News items are checked by their ISINs, under a rule that depends on the
 * exclusive flag. Only one of the two editor kinds reports support, chosen by XTPMain.customer_cd.
 * Mutators that go through acceptInstrumentID or copyFrom fire a change event themselves. Callers
 * of the other mutators fire it on their own, as both editors do.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.news.News;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JComponent;

public class FilterInstrument extends AbstractFilter implements OrderFilterer, NewsFilterer {

	public static final String ID = "instrument";
	
	/**
	 * Elements are the instrument IDs themselves, so getElementID and getElement are identity
	 * mappings and no element has a group.
	 */
	private AbstractFilterSet<String> filterSet =
		new AbstractFilterSet<String>() {
		
		@Override
		public String getElementID(String element) {
			return element;
		}
		
		@Override
		public boolean accept(String element) {
			// When the set is empty, exclusive is cleared before the element is handled. The call
			// also reports a change if that flag flipped, even when the super call reports none.
			// For example, accepting "X" on an empty exclusive set clears the flag and returns
			// true.
			boolean twiddled = false;
			if (list == null || list.isEmpty()) {
				twiddled = exclusive;
				exclusive = false;
			}
			return super.accept(element) || twiddled;
		}
		
		@Override
		public boolean addElement(String element) {
			boolean twiddled = false;
			if (list == null || list.isEmpty()) {
				twiddled = exclusive;
				exclusive = false;
			}
			return super.addElement(element) || twiddled;
		}
	
		@Override
		public boolean reject(String element) {
			boolean twiddled = false;
			if (list == null || list.isEmpty()) {
				twiddled = exclusive;
				exclusive = false;
			}
			return super.reject(element) || twiddled;
		}
				
		@Override
		public boolean removeElement(String element) {
			// This is the counterpart of the add paths. Once the last ID is removed, an empty set
			// falls back to exclusive, and the call reports true because that flag changed.
			boolean removed = super.removeElement(element);
			if ((list == null || list.isEmpty()) && !exclusive) {
				exclusive = true;
				return true;
			} else {
				return removed;
			}
		}
		
		@Override
		public String getElementGroup(String element) {
			return null;
		}
		
		@Override
		public String getElement(String id) {
			return id;
		}
		
	};
	
	public FilterSet<String> getFilterSet() {
		return filterSet;
	}
	
	@Override
	public boolean supportsCreateFilterEditor() {
		// This is the inverse of supportsCreateInlineFilterEditor, so exactly one editor kind is
		// offered for a given customer_cd value.
		return !XTPMain.customer_cd;
	}

	@Override
	public boolean supportsCreateInlineFilterEditor() {
		return XTPMain.customer_cd;
	}

	@Override
	public Component createFilterEditor(boolean forPopup) {
		return new FilterInstrumentEditor (this, forPopup);
	}

	@Override
	public JComponent createInlineFilterEditor() {
		return new FilterInstrumentInlineEditor(this);
	}
	
	public void removeAllInstrumentIDs (Collection<String> instrumentIDs) {
		filterSet.removeAll(instrumentIDs);
	}
	
	public boolean rejectAllInstruments () {
		filterSet.rejectAll();
		return true;
	}
	
	public boolean acceptInstrument(Instrument instrument) {
		return acceptInstrumentID (instrument.getID());
	}
	
	public boolean acceptInstrumentID(String instrumentID) {
		// Exclusive is cleared before the ID is accepted, so the ID joins a non-exclusive set. The
		// expansion event then makes listening editors refresh.
		filterSet.setExclusive(false);
		filterSet.accept(instrumentID);
		fireFilterChanged(CHANGETYPE_EXPANSION);
		return true;
	}
	
	public boolean acceptAllInstruments () {
		filterSet.acceptAll();
		return true;
	}
	
	public Collection<String> getInstrumentIDs () {
		return filterSet.getCollection();
	}
	
	public String getFilterText () {
		return filterSet.getText();
	}
	
	public String getFilterLongText () {
		StringBuilder sb = new StringBuilder ();
		sb.append("<html><body>");
		// An empty set yields only the include-all message, with no list.
		if (filterSet.isEmpty()) {
			sb.append(Messages.getString("FilterInstrument.includeAllInstrumentsFilterText"));
		} else {
			sb.append("<html><body><p><b>");
			sb.append(Messages.getString("FilterInstrument.includeFollowingInstrumentsFilterText"));
			sb.append("</b></p><ul>");
			for (String i : filterSet.getCollection()) {
				sb.append("<li>");
				sb.append(filterSet.getElementDisplayName(i));
				// The bracketed name is added only when the ID resolves to a known instrument;
				// otherwise just the display name is shown.
				Instrument instrument = Instrument.findInstrument(i);
				if (instrument != null) {
					sb.append(" [");
					sb.append(instrument.getName());
					sb.append("]");
				}
				sb.append("</li>");
			}
			sb.append("</ul>");
		}
		sb.append("</body></html>");
		return sb.toString();
	}

	public String getFilterType() {
		return ID;
	}
	
	public String getFilterTypeName() {
		return Messages.getString("FilterInstrument.filterTypeName");
	}

	public void loadSettings(UElement filterEl) {
		filterSet.loadSettings(filterEl, ID);
	}

	public void saveSettings(UElement filterEl) {
		filterSet.saveSettings(filterEl, ID);
	}
	
	public boolean filterInstrumentID (String instrumentID) {
		return filterSet.filterElement(instrumentID);
	}

	public boolean filterOrder(Order o) {
		return filterInstrumentID(o.getInstrumentID());
	}

	public boolean filterNews(News n) {
		String[] isins = n.getISINs();
		// A news item without ISINs is judged by whether the set accepts a null ID.
		if (isins == null || isins.length == 0)
			return filterSet.isAccepted(null);
		for (String instrumentID : isins) {
			// In exclusive mode, every ISIN must be accepted. Otherwise one accepted ISIN is
			// enough. With ISINs [A, B] where only A is accepted, exclusive mode returns false at
			// B, and non-exclusive mode returns true at A. If the loop finishes, the result is the
			// exclusive flag itself.
			if (filterSet.isExclusive()) {
				if (!filterSet.isAccepted(instrumentID))
					return false;
			} else {
				if (filterSet.isAccepted(instrumentID))
					return true;
			}
		}
		return filterSet.isExclusive();
	}

	public boolean isFull () {
		return filterSet.isFull();
	}

	@Override
	public FilterInstrument shallowClone() {
		return (FilterInstrument) super.shallowClone();
	}
	
	@Override
	public FilterInstrument clone() {
		FilterInstrument clone = (FilterInstrument) super.clone();
		// The clone gets its own copy of the filter set, so edits to the clone do not change this
		// filter. shallowClone does not replace this field.
		clone.filterSet = this.filterSet.clone();
		return clone;
	}
	
	@Override
	public void copyFrom(Filter f) {
		// Passing a filter of another class fails with ClassCastException. Listeners are told of
		// the change after the set is copied.
		FilterInstrument filter = (FilterInstrument) f;
		this.filterSet.copyFrom(filter.filterSet);
		fireFilterChanged(CHANGETYPE_EXPANSION);
	}


}
