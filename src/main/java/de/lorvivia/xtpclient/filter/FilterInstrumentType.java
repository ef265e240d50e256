/*
 * Filters instrument-exchange rows by the type of their instrument, keeping the accepted types in
 * an AbstractFilterSet over a fixed, ordered type list. The static list is chosen by
 * XTPMain.customer_cd when the class loads, and it feeds the set's master iterator, so it fixes
 * the display order of the editors and of both filter texts. The same flag decides whether the
 * filter is edited through a FilterListTree in a scroll pane or through an inline
 * FilterSetMenuButton. Settings are stored as one boolean attribute per type, and clone and
 * copyFrom each give the target filter its own set.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class FilterInstrumentType extends AbstractFilter implements InstrumentExchangeFilterer
{
	/** ID to identify to which filter this belongs to */
	public final static String ID = "instrumentType";


	/** attribute on element for when stock should be accepted */
	private final static String ATTRIBUTE_ACCEPTED_STOCK = "stockAccepted";
	/** attribute on element for when future should be accepted */
	private final static String ATTRIBUTE_ACCEPTED_FUTURE = "futureAccepted";
	/** attribute on element for when option should be accepted */
	private final static String ATTRIBUTE_ACCEPTED_OPTION = "optionAccepted";
	/** attribute on element for when warrant should be accepted */
	private final static String ATTRIBUTE_ACCEPTED_WARRANT = "warrantAccepted";
	/** attribute on element for when index should be accepted */
	private final static String ATTRIBUTE_ACCEPTED_INDEX = "indexAccepted";
	/** attribute on element for when crossrate FX should be accepted */
	private final static String ATTRIBUTE_ACCEPTED_CROSSRATE_FX = "crossrateFXAccepted";
	/** attribute on element for when bond should be accepted */
	private final static String ATTRIBUTE_ACCEPTED_BOND = "bondAccepted";
	/** attribute on element for when fund should be accepted */
	private final static String ATTRIBUTE_ACCEPTED_FUND = "fundAccepted";

	/** instrument type list in display order */
	private final static List<Instrument.Type> instrumentTypes = new ArrayList<>();
	/**
	 * Runs once when the class loads, so changing customer_cd afterwards changes neither the order
	 * nor the membership of the list; the customer_cd variant holds thirteen types, the other
	 * holds eight.
	 */
	static
	{
		final Instrument.Type[] types;
		if (XTPMain.customer_cd)
			types = new Instrument.Type[]
				{
					Instrument.Type.STOCK,
					Instrument.Type.FUND,
					Instrument.Type.ETF,
					Instrument.Type.WARRANT,
					Instrument.Type.CERTIFICATE,
					Instrument.Type.PARTICIPATION_CERTIFICATE,
					Instrument.Type.BOND,
					Instrument.Type.SUBSCRIPTION_RIGHT,
					Instrument.Type.CROSSRATE_FX,
					Instrument.Type.INDEX,
					Instrument.Type.OPTION,
					Instrument.Type.FUTURE,
					Instrument.Type.UNKNOWN
				};
		else
			types = new Instrument.Type[]
				{
					Instrument.Type.STOCK,
					Instrument.Type.FUTURE,
					Instrument.Type.OPTION,
					Instrument.Type.WARRANT,
					Instrument.Type.INDEX,
					Instrument.Type.CROSSRATE_FX,
					Instrument.Type.BOND,
					Instrument.Type.FUND
				};
		for (Instrument.Type type: types)
			instrumentTypes.add(type);
	}


	/** filter set */
	private AbstractFilterSet<Instrument.Type> filterSet = new AbstractFilterSet<Instrument.Type>()
	{
		// FilterListTree synchronizes on this lock while it walks the master iterator to build its
		// nodes.
		public Object getMasterLock()
		{
			return Instrument.class;
		}


		public Iterator<Instrument.Type> getMasterIterator()
		{
			return instrumentTypes.iterator();
		}


		protected String getElementDisplayName(Instrument.Type element)
		{
			return element.getDisplayName();
		}


		@Override
		Instrument.Type getElement(String id)
		{
			return null;
		}
	};


	public FilterInstrumentType()
	{
	}


	/**
	 * The decision rests solely on the instrument's type; the exchange itself plays no part.
	 */
	public boolean filterInstrumentExchange(InstrumentExchange instrumentExchange)
	{
		if (filterSet.isAccepted(instrumentExchange.getInstrument().getType()))
			return true;
		return false;
	}


	public boolean isFull()
	{
		return filterSet.isFull();
	}


	/**
	 * Exactly one of the two editor kinds is offered: the tree editor when customer_cd is false,
	 * the inline menu button when it is true.
	 */
	public boolean supportsCreateFilterEditor()
	{
		return XTPMain.customer_cd == false;
	}


	public Component createFilterEditor(boolean forPopup)
	{
		return new JScrollPane(new FilterListTree<Instrument.Type>(this, filterSet));
	}


	public boolean supportsCreateInlineFilterEditor()
	{
		return XTPMain.customer_cd == true;
	}


	public JComponent createInlineFilterEditor()
	{
		return new FilterSetMenuButton<Instrument.Type>(this, filterSet);
	}


	public String getFilterType()
	{
		return ID;
	}


	public String getFilterTypeName()
	{
		return Messages.getString("FilterInstrumentType.filterTypeName");
	}


	/**
	 * Accepted types are joined by '+' in list order, with spaces in display names replaced by
	 * underscores, so display names "A b" and "C" give "A_b+C"; an empty result means nothing is
	 * accepted and becomes the localized none text.
	 */
	public String getFilterText()
	{
		String stateIncludeStr;
		if (filterSet.isFull())
			stateIncludeStr = Messages.getString("FilterInstrumentType.allFilterText");
		else
		{
			stateIncludeStr = "";
			Iterator<Instrument.Type> iter = filterSet.getMasterIterator();
			boolean first = true;
			while (iter.hasNext())
			{
				Instrument.Type type = iter.next();
				if (filterSet.isAccepted(type))
				{
					if (first)
						first = false;
					else
						stateIncludeStr += "+";
					stateIncludeStr += type.getDisplayName().replace(' ', '_');
				}
			}
			if (stateIncludeStr.length() <= 0)
			{
				stateIncludeStr = Messages.getString("FilterInstrumentType.noneFilterText");
			}
		}

		return stateIncludeStr;
	}


	public String getFilterLongText()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("<html><body>");
		if (filterSet.isFull())
			sb.append(Messages.getString("FilterInstrumentType.includeAllInstrumentTypesFilterText"));
		else
		if (filterSet.isFilterEmpty())
		{
			sb.append(Messages.getString("FilterInstrumentType.excludeAllInstrumentTypesFilterText"));
		}
		else
		{
			// An exclusive set stores the rejected types, so the accepted count is the list size
			// minus the set size. With eight types and an exclusive set of two, six are accepted
			// and 6 > 8/2 = 4, so the two rejected types are listed under the exclude heading;
			// with an inclusive set of three, 3 > 4 is false and the three accepted types are
			// listed.
			int countAccepted = filterSet.isExclusive() ? (instrumentTypes.size() - filterSet.size()) : filterSet.size();
			boolean displayExclusive = countAccepted > instrumentTypes.size() / 2;

			sb.append(displayExclusive ? Messages.getString("FilterInstrumentType.excludeFollowingInstrumentTypesFilterText") : Messages.getString("FilterInstrumentType.includeFollowingInstrumentTypesFilterText"));
			for (Instrument.Type instrumentType : instrumentTypes)
			{
				// In exclusive display the rejected types are listed, otherwise the accepted ones.
				if (displayExclusive != filterSet.isAccepted(instrumentType))
				{
					sb.append("<li>");
					sb.append(filterSet.getElementDisplayName(instrumentType));
					sb.append("</li>");
				}
			}
			sb.append("</ul>");
		}
		sb.append("</body></html>");

		return sb.toString();
	}


	/** @return the accepted instrument types, null if all are accepted, an empty set if none */
	public Set<Instrument.Type> getAcceptedInstrumentTypes()
	{
		// A null result tells callers that no restriction applies, which is distinct from the
		// empty set, meaning nothing passes.
		if (filterSet.isFull())
			return null;
		if (filterSet.isEmpty())
			return Collections.emptySet();
		// Working on a clone lets an exclusive set be inverted into the accepted types without
		// changing the live filter; the result is a read-only copy.
		AbstractFilterSet<Instrument.Type> tmpSet = filterSet.clone();
		if (tmpSet.isExclusive())
			tmpSet.invert();
		return Collections.unmodifiableSet(new HashSet<>(tmpSet.getCollection()));
	}


	public void saveSettings(UElement filterEl)
	{
		// Only these eight types are written; the other types of the customer_cd list are not
		// stored and keep whatever state the set has when settings are loaded.
		filterEl.setAttribute(ATTRIBUTE_ACCEPTED_STOCK, filterSet.isAccepted(Instrument.Type.STOCK));
		filterEl.setAttribute(ATTRIBUTE_ACCEPTED_FUTURE, filterSet.isAccepted(Instrument.Type.FUTURE));
		filterEl.setAttribute(ATTRIBUTE_ACCEPTED_OPTION, filterSet.isAccepted(Instrument.Type.OPTION));
		filterEl.setAttribute(ATTRIBUTE_ACCEPTED_WARRANT, filterSet.isAccepted(Instrument.Type.WARRANT));
		filterEl.setAttribute(ATTRIBUTE_ACCEPTED_INDEX, filterSet.isAccepted(Instrument.Type.INDEX));
		filterEl.setAttribute(ATTRIBUTE_ACCEPTED_CROSSRATE_FX, filterSet.isAccepted(Instrument.Type.CROSSRATE_FX));
		filterEl.setAttribute(ATTRIBUTE_ACCEPTED_BOND, filterSet.isAccepted(Instrument.Type.BOND));
		filterEl.setAttribute(ATTRIBUTE_ACCEPTED_FUND, filterSet.isAccepted(Instrument.Type.FUND));
	}


	public void loadSettings(UElement filterEl)
	{
		// A missing attribute defaults to accepted. Loading only rejects types and never accepts
		// them, so a type already rejected in this set stays rejected whatever the element says.
		if (filterEl.getBooleanAttribute(ATTRIBUTE_ACCEPTED_STOCK, true) == false)
			filterSet.reject(Instrument.Type.STOCK);
		if (filterEl.getBooleanAttribute(ATTRIBUTE_ACCEPTED_FUTURE, true) == false)
			filterSet.reject(Instrument.Type.FUTURE);
		if (filterEl.getBooleanAttribute(ATTRIBUTE_ACCEPTED_OPTION, true) == false)
			filterSet.reject(Instrument.Type.OPTION);
		if (filterEl.getBooleanAttribute(ATTRIBUTE_ACCEPTED_WARRANT, true) == false)
			filterSet.reject(Instrument.Type.WARRANT);
		if (filterEl.getBooleanAttribute(ATTRIBUTE_ACCEPTED_INDEX, true) == false)
			filterSet.reject(Instrument.Type.INDEX);
		if (filterEl.getBooleanAttribute(ATTRIBUTE_ACCEPTED_CROSSRATE_FX, true) == false)
			filterSet.reject(Instrument.Type.CROSSRATE_FX);
		if (filterEl.getBooleanAttribute(ATTRIBUTE_ACCEPTED_BOND, true) == false)
			filterSet.reject(Instrument.Type.BOND);
		if (filterEl.getBooleanAttribute(ATTRIBUTE_ACCEPTED_FUND, true) == false)
			filterSet.reject(Instrument.Type.FUND);
	}


	public FilterInstrumentType clone()
	{
		// Replacing filterSet with a clone gives the copy its own set, so accepting or rejecting
		// types on one filter leaves the other unchanged.
		FilterInstrumentType clone = (FilterInstrumentType)super.clone();
		clone.filterSet = this.filterSet.clone();
		return clone;
	}


	public void copyFrom(Filter other)
	{
		// The cast throws ClassCastException when other is a different filter type; listeners are
		// notified only after the set has been copied.
		FilterInstrumentType filter = (FilterInstrumentType)other;
		this.filterSet.copyFrom(filter.filterSet);

		fireFilterChanged(CHANGETYPE_EXPANSION);
	}
}
