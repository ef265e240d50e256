/*
 * Describes one named order-line layout: which input fields it shows and in what order, which
 * field is the default, whether cancel mode is on, and which exchanges it covers. Fields are a
 * fixed set of shared OrderLineField constants identified by a stable string ID, while their shown
 * name comes from the message bundle. A config is built either fresh from a name, taking all
 * fields and the user's tradeable exchanges, or from a settings element. saveSettings writes the
 * same attributes and child elements that the element constructor reads back.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.StringPools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Encapsulates a configuration for an order line.
 */

public class OrderLineConfig {
	private static final Logger LOG = Logger.getLogger(OrderLineConfig.class.getName());

	public static final String ORDER_LINE_CONFIG_EL = "orderLineStyle";
	private static final String ORDER_LINE_CONFIG_NAME_ATTR = "name";
	private static final String ORDER_LINE_CONFIG_CANCEL_MODE_ENABLED_ATTR = "cancelModeEnabled";

	private static final String ORDER_LINE_CONFIG_DEFAULT_FIELD_ATTR = "defaultColumn";
	private static final String ORDER_LINE_CONFIG_FIELD_EL = "column";
	private static final String ORDER_LINE_CONFIG_FIELD_ID_ATTR = "name";

	private static final String ORDER_LINE_CONFIG_EXCHANGE_EL = "market";
	private static final String ORDER_LINE_CONFIG_EXCHANGE_ID_ATTR = "name";

	/**
	 * Field descriptor with a persistent id, which is written to settings, and a message key that
	 * is looked up each time the display name is needed, so the shown label follows the current
	 * message bundle.
	 */
	public static class OrderLineField {
		public final String id;
		private final String key;
		private OrderLineField(String id, String key) {
			this.id = StringPools.pool(id);
			this.key = key;
		}

		@Override
		public String toString() {
			return getDisplayName();
		}

		public String getDisplayName() {
			return Messages.getString(key);
		}
	}

	private static OrderLineField olc(String id, String name) {
		return new OrderLineField(id, name);
	}

	public static final OrderLineField TIME_FIELD = olc("Time", "OrderLineConfig.timeFieldName");
	public static final OrderLineField INSTRUMENT_FIELD = olc ("Instrument", "OrderLineConfig.instrumentFieldName");
	public static final OrderLineField CURRENCY_FIELD = olc("Currency", "OrderLineConfig.currencyFieldName");
	public static final OrderLineField SYMBOL_FIELD = olc("Contract", "OrderLineConfig.symbolFieldName");
	public static final OrderLineField SIZE_FIELD = olc("Size", "OrderLineConfig.sizeFieldName");
	public static final OrderLineField LIMIT_FIELD = olc("Limit", "OrderLineConfig.limitFieldName");
	public static final OrderLineField EXCHANGE_FIELD = olc("Market", "OrderLineConfig.exchangeFieldName");
	public static final OrderLineField ROUTE_FIELD = olc("Route", "OrderLineConfig.routeFieldName");
	public static final OrderLineField ACCOUNT_FIELD = olc("Account", "OrderLineConfig.accountFieldName");
	public static final OrderLineField MORE_FIELD = olc("More", "OrderLineConfig.moreButtonLabelText");
	public static final OrderLineField ACTIVATION_FIELD = olc("Activation", "OrderLineConfig.activationFieldName");
	public static final OrderLineField STOP_TYPE_FIELD = olc("Stop type", "OrderLineConfig.stopTypeFieldName");
	public static final OrderLineField SECONDARY_LIMIT_FIELD = olc("Secondary limit", "OrderLineConfig.secondaryLimitFieldName");
	public static final OrderLineField IF_DONE_PROFIT_FIELD = olc ("IfDone Profit", "OrderLineConfig.ifDoneProfitFieldName");
	public static final OrderLineField IF_DONE_STOP_FIELD = olc ("IfDone Stop", "OrderLineConfig.ifDoneStopFieldName");
	public static final OrderLineField IF_DONE_MOC_FIELD = olc ("IfDone MOC", "OrderLineConfig.ifDoneMOCFieldName");
	public static final OrderLineField OCO_STOP_FIELD = olc("OCO Stop", "OrderLineConfig.ocoStopFieldName");
	public static final OrderLineField EXECUTION_TYPE_FIELD = olc("Execution Type", "OrderLineConfig.executionTypeFieldName");
	public static final OrderLineField VISIBLE_SIZE_FIELD = olc("Visible Size", "OrderLineConfig.visibleSizeFieldName");
	public static final OrderLineField VALID_PHASE_FIELD = olc("Valid Phase", "OrderLineConfig.validPhaseFieldName");
	public static final OrderLineField VALID_UNTIL_FIELD = olc("Valid Until", "OrderLineConfig.validUntilFieldName");
	public static final OrderLineField COMMENT_FIELD = olc("Comment", "OrderLineConfig.commentFieldName");
	public static final OrderLineField OPEN_CLOSE_FIELD = olc("Open/Close", "OrderLineConfig.openCloseFieldName");
	public static final OrderLineField STRATEGY_FIELD = olc("Strategy", "OrderLineConfig.strategyFieldName");
	public static final OrderLineField STRATEGY_EXEC_STYLE_FIELD = olc("StrategyExecStyle", "OrderLineConfig.strategyExecStyleFieldName");
	public static final OrderLineField STRATEGY_START_TIME_FIELD = olc("StrategyStartTime", "OrderLineConfig.strategyStartTimeFieldName");
	public static final OrderLineField STRATEGY_END_TIME_FIELD = olc("StrategyEndTime", "OrderLineConfig.strategyEndTimeFieldName");
	public static final OrderLineField STRATEGY_MIN_PCT_FIELD = olc("StrategyMinPct", "OrderLineConfig.strategyMinPctFieldName");
	public static final OrderLineField STRATEGY_MAX_PCT_FIELD = olc("StrategyMaxPct", "OrderLineConfig.strategyMaxPctFieldName");
	public static final OrderLineField STRATEGY_TRIGGER_FIELD = olc("StrategyTrigger", "OrderLineConfig.strategyTriggerFieldName");

	/**
	 * The selectable fields, in the default order of a new config; findField searches only this
	 * list, so the ids of TIME_FIELD, INSTRUMENT_FIELD and CURRENCY_FIELD are never found by it.
	 */
	private static final List<OrderLineField> ALL_FIELDS = Collections.unmodifiableList(Arrays.asList(
			SYMBOL_FIELD,
			SIZE_FIELD,
			LIMIT_FIELD,
			EXCHANGE_FIELD,
			ROUTE_FIELD,
			ACCOUNT_FIELD,
			MORE_FIELD,
			ACTIVATION_FIELD,
			STOP_TYPE_FIELD,
			SECONDARY_LIMIT_FIELD,
			IF_DONE_PROFIT_FIELD,
			IF_DONE_STOP_FIELD,
			IF_DONE_MOC_FIELD,
			OCO_STOP_FIELD,
			EXECUTION_TYPE_FIELD,
			VISIBLE_SIZE_FIELD,
			VALID_PHASE_FIELD,
			VALID_UNTIL_FIELD,
			COMMENT_FIELD,
			OPEN_CLOSE_FIELD,
			STRATEGY_FIELD,
			STRATEGY_EXEC_STYLE_FIELD,
			STRATEGY_START_TIME_FIELD,
			STRATEGY_END_TIME_FIELD,
			STRATEGY_MIN_PCT_FIELD,
			STRATEGY_MAX_PCT_FIELD,
			STRATEGY_TRIGGER_FIELD
	));
	/**
	 * The first four entries of ALL_FIELDS, exposed through getPermanentFields.
	 */
	private static final List<OrderLineField> ALWAYS_FIELDS = Collections.unmodifiableList(Arrays.asList(
			SYMBOL_FIELD, SIZE_FIELD, LIMIT_FIELD, EXCHANGE_FIELD
	));

	public static List<OrderLineField> getAllFields() {
		return ALL_FIELDS;
	}

	public static List<OrderLineField> getPermanentFields() {
		return ALWAYS_FIELDS;
	}

	/**
	 * Linear search by exact, case-sensitive id; an unknown or null id yields null, which both
	 * loaders below log and skip.
	 */
	public static OrderLineField findField(String id) {
		for (OrderLineField field : ALL_FIELDS) {
			if (field.id.equals(id))
				return field;
		}
		return null;
	}

	public String name;
	public boolean cancelModeEnabled;
	/**
	 * Each instance starts with its own modifiable copy of ALL_FIELDS; the element constructor
	 * clears it and rebuilds it from the saved columns.
	 */
	public List<OrderLineField> fields = new ArrayList<>(ALL_FIELDS);
	public Collection<String> exchangeIDs;
	/**
	 * Initialised before either constructor body runs, so the element constructor can use its id
	 * as the fallback attribute value.
	 */
	public OrderLineField defaultField = LIMIT_FIELD;

	public OrderLineConfig(String name) {
		this.name = name;
		// A fresh config covers every exchange returned for the ever-tradeable, non-loan mode at
		// construction time.
		this.exchangeIDs = Exchange.getExchangeIDs(Exchange.getExchanges(Exchange.IteratorMode.EVER_TRADEABLE_BY_USER_NON_LOAN));
	}

	public OrderLineConfig(UElement orderLineConfigEl) {
		// Missing attributes fall back to the name "?" and to cancel mode off.
		this.name = orderLineConfigEl.getAttribute(ORDER_LINE_CONFIG_NAME_ATTR, "?");
		this.cancelModeEnabled = orderLineConfigEl.getBooleanAttribute(ORDER_LINE_CONFIG_CANCEL_MODE_ENABLED_ATTR, false);
		// If the attribute is absent, the id of LIMIT_FIELD, "Limit", is looked up; an unknown id
		// is only logged, and LIMIT_FIELD stays the default.
		String defaultFieldID = orderLineConfigEl.getAttribute(ORDER_LINE_CONFIG_DEFAULT_FIELD_ATTR, defaultField.id);
		OrderLineField settingsDefaultField = findField(defaultFieldID);
		if (settingsDefaultField == null)
			LOG.warning("Unknown Order Line Field for default" + defaultFieldID);
		else
			this.defaultField = settingsDefaultField;
		// Columns are rebuilt in document order with no duplicate check: columns named Size, Foo
		// and Limit give [SIZE_FIELD, LIMIT_FIELD] plus a warning for Foo. With no column elements
		// the list stays empty rather than falling back to ALL_FIELDS.
		this.fields.clear();
		for (UElement colEl : orderLineConfigEl.getUElementsByTagName(ORDER_LINE_CONFIG_FIELD_EL)) {
			String colName = colEl.getAttributeValue(ORDER_LINE_CONFIG_FIELD_ID_ATTR);
			// Column elements without a name attribute are skipped silently, unlike unknown names,
			// which are logged.
			if (colName == null)
				continue;
			OrderLineField field = findField(colName);
			if (field == null)
				LOG.warning("Unknown Order Line Field, skipping: " + colName);
			else
				this.fields.add(field);
		}
		// Exchange IDs come only from the saved market elements; an element without a name adds
		// none, and no check is made that the exchange still exists.
		this.exchangeIDs = new ArrayList<>();
		for (UElement exchangeEl : orderLineConfigEl.getUElementsByTagName(ORDER_LINE_CONFIG_EXCHANGE_EL)) {
			String exchangeName = exchangeEl.getAttributeValue(ORDER_LINE_CONFIG_EXCHANGE_ID_ATTR);
			if (exchangeName == null)
				continue;
			this.exchangeIDs.add(StringPools.poolExchangeID(exchangeName));
		}
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean isCancelModeEnabled() {
		return cancelModeEnabled;
	}

	public void setCancelModeEnabled(boolean cancelModeEnabled) {
		this.cancelModeEnabled = cancelModeEnabled;
	}

	public void saveSettings(UElement orderLineConfigEl) {
		// Writes the same attribute and element names the element constructor reads; column and
		// market elements both use a name attribute and are told apart by element name.
		orderLineConfigEl.setAttribute(ORDER_LINE_CONFIG_NAME_ATTR, name);
		orderLineConfigEl.setAttribute(ORDER_LINE_CONFIG_CANCEL_MODE_ENABLED_ATTR, cancelModeEnabled);
		orderLineConfigEl.setAttribute(ORDER_LINE_CONFIG_DEFAULT_FIELD_ATTR, defaultField.id);
		// Columns are written in list order, which is the order the element constructor restores.
		for (OrderLineField orderLineField : fields) {
			UElement colEL = orderLineConfigEl.createChildElement(ORDER_LINE_CONFIG_FIELD_EL);
			colEL.setAttribute(ORDER_LINE_CONFIG_FIELD_ID_ATTR, orderLineField.id);
		}
		for (String exchangeID : exchangeIDs) {
			UElement exchangeEl = orderLineConfigEl.createChildElement(ORDER_LINE_CONFIG_EXCHANGE_EL);
			exchangeEl.setAttribute(ORDER_LINE_CONFIG_EXCHANGE_ID_ATTR, exchangeID);
		}
	}

}
