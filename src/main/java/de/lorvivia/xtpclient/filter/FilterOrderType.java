/*
 * Filters orders by the combination of group type (none, OCO or NEO) and buy/sell side. It hands a
 * list of all six combinations to the shared base class, which holds the filter set. Each enum
 * constant supplies its settings attribute name, its group, its display text and its side.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.orders.OrderGroupType;

import java.util.Arrays;

public class FilterOrderType extends AbstractFilterOrderType<FilterOrderType.NonCDOrderType> {
	/**
	 * Six constants, one for each pairing of group type and side. A null group type marks a plain
	 * order.
	 */
	enum NonCDOrderType implements AbstractFilterOrderType.OrderType {
		NORMAL_BUY("buyAccepted", null, BuySell.BUY),
		NORMAL_SELL("sellAccepted", null, BuySell.SELL),
		OCO_BUY("ocoBuyAccepted", OrderGroupType.OCO, BuySell.BUY),
		OCO_SELL("ocoSellAccepted", OrderGroupType.OCO, BuySell.SELL),
		NEO_BUY("neoBuyAccepted", OrderGroupType.NEO, BuySell.BUY),
		NEO_SELL("neoSellAccepted", OrderGroupType.NEO, BuySell.SELL);
		
		private NonCDOrderType(String settingsAttr, OrderGroupType groupType, BuySell buySell) {
			this.settingsAttr = settingsAttr;
			this.groupType = groupType;
			this.buySell = buySell;
		}
		
		@Override
		public String getSettingsAttr() {
			return settingsAttr;
		}
		
		public boolean isAllGroupsAccepted() {
			return false;
		}
		
		@Override
		public OrderGroupType getGroupType() {
			return groupType;
		}
		
		@Override
		public String getGroupText() {
			// Plain orders use a localized label, while grouped ones use the group type's symbol.
			if (groupType == null)
				return Messages.getString("FilterOrderType.normalGroup"); //$NON-NLS-1$
			else
				return groupType.getSymbol(-1);
		}
		
		@Override
		public BuySell getBuySell() {
			return buySell;
		}		
		
		public final String settingsAttr;		
		private final OrderGroupType groupType;
		private final BuySell buySell;
	}
	
	public FilterOrderType() {
		// The list holds every constant in declaration order, so all six combinations reach the
		// base class.
		super(Arrays.asList(NonCDOrderType.values()));
	}

	@Override
	public String getFilterType() {
		return ID;
	}

	/**
	 * Copies the shared filter set and always fires CHANGETYPE_EXPANSION, even when nothing changed.
	 */
	public void copyFrom(Filter f) {
		FilterOrderType filter = (FilterOrderType)f;
		this.filterSet.copyFrom(filter.filterSet);
		fireFilterChanged(CHANGETYPE_EXPANSION);		
	}
	
	public static final String ID = "orderType"; //$NON-NLS-1$
}
