/*
 * Holds order-handling flags and persists them as attributes of one cdOrderConfirmationSettings
 * element. Single-click and confirmation flags for creation, modification and cancellation are
 * kept in two boolean arrays indexed by OrderActionType ordinal. Each enum constant supplies the
 * attribute names under which its two flags are stored, so save and load loop over the constants
 * instead of naming each attribute. Three scalar flags cover the CDOEV-open-after-sending option
 * and the two reverse-order options. The setters only assign values, and save writes every
 * attribute unconditionally.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.XTPSettings;

/**
 * Holds the order confirmation related settings.
 */
public class CDOrderConfirmationSettings implements XTPSettings.SettingsStorable {
	/**
	 * Each constant's ordinal indexes both three-element arrays, so the number of constants must
	 * match the array length. The persisted attribute names belong to each constant, not to its
	 * position.
	 */
	public enum OrderActionType {
		CREATION {

			@Override
			public String getSingleClickEnabledSettingAttributeName() {
				return CD_ORDER_CONFIRMATION_SINGLE_CLICK_ORDER_CREATION_ENABLED_ATTR;
			}

			@Override
			public String getConfirmationEnabledSettingAttributeName() {
				return CD_ORDER_CONFIRMATION_ORDER_CREATION_CONFIRMATION_ENABLED_ATTR;
			}
		},
		MODIFICATION {

			@Override
			public String getSingleClickEnabledSettingAttributeName() {
				return CD_ORDER_CONFIRMATION_SINGLE_CLICK_ORDER_MODIFICATION_ENABLED_ATTR;
			}

			@Override
			public String getConfirmationEnabledSettingAttributeName() {
				return CD_ORDER_CONFIRMATION_ORDER_MODIFICATION_CONFIRMATION_ENABLED_ATTR;
			}
		},
		CANCELLATION {

			@Override
			public String getSingleClickEnabledSettingAttributeName() {
				return CD_ORDER_CONFIRMATION_SINGLE_CLICK_ORDER_CANCELLATION_ENABLED_ATTR;
			}

			@Override
			public String getConfirmationEnabledSettingAttributeName() {
				return CD_ORDER_CONFIRMATION_ORDER_CANCELLATION_CONFIRMATION_ENABLED_ATTR;
			}
		};

		/**
		 * Every constant must return distinct names; otherwise one attribute would overwrite
		 * another during save.
		 */
		public abstract String getSingleClickEnabledSettingAttributeName();

		public abstract String getConfirmationEnabledSettingAttributeName();
	}

	private static final String CD_ORDER_CONFIRMATION_EL = "cdOrderConfirmationSettings"; //$NON-NLS-1$
	private static final String CD_ORDER_CONFIRMATION_SINGLE_CLICK_ORDER_CREATION_ENABLED_ATTR = "singleClickOrderCreationEnabled"; //$NON-NLS-1$
	private static final String CD_ORDER_CONFIRMATION_SINGLE_CLICK_ORDER_MODIFICATION_ENABLED_ATTR = "singleClickOrderModificationEnabled"; //$NON-NLS-1$
	private static final String CD_ORDER_CONFIRMATION_SINGLE_CLICK_ORDER_CANCELLATION_ENABLED_ATTR = "singleClickOrderCancellationEnabled"; //$NON-NLS-1$
	private static final String CD_ORDER_CONFIRMATION_ORDER_CREATION_CONFIRMATION_ENABLED_ATTR = "orderCreationConfirmationEnabled"; //$NON-NLS-1$
	private static final String CD_ORDER_CONFIRMATION_ORDER_MODIFICATION_CONFIRMATION_ENABLED_ATTR = "orderModificationConfirmationEnabled"; //$NON-NLS-1$
	private static final String CD_ORDER_CONFIRMATION_ORDER_CANCELLATION_CONFIRMATION_ENABLED_ATTR = "orderCancellationConfirmationEnabled"; //$NON-NLS-1$
	private static final String CD_ORDER_CONFIRMATION_CDOEV_OPEN_AFTER_ORDER_SENDING_ENABLED_ATTR = "cdoevOpenAfterOrderSendingEnabled"; //$NON-NLS-1$
	private static final String CD_ORDER_CONFIRMATION_REVERSE_ORDER_ENABLED_ATTR = "reverseOrderEnabled"; //$NON-NLS-1$
	private static final String CD_ORDER_CONFIRMATION_REVERSE_ORDER_REQUEST_QUOTE_ENABLED_ATTR = "reverseOrderRequestQuoteEnabled"; //$NON-NLS-1$

	// default values: false, false, false
	private boolean[] singleClickOrderActionEnabled = { false, false, false };
	// default values: true, true, true
	private boolean[] orderActionConfirmationEnabled = { true, true, true };

	/**
	 * All three scalar flags default to false.
	 */
	private boolean cdoevOpenAfterOrderSendingEnabled = false;

	private boolean reverseOrderEnabled = false;
	private boolean reverseOrderRequestQuoteEnabled = false;

	public boolean isSingleClickOrderActionEnabled(OrderActionType type) {
		// For example, MODIFICATION has ordinal 1, which selects the second slot: false by default
		// here and true in the confirmation array.
		return singleClickOrderActionEnabled[type.ordinal()];
	}

	public void setSingleClickOrderActionEnabled(OrderActionType type, boolean enable) {
		// There is no validation; a null type throws NullPointerException when ordinal() is
		// called.
		singleClickOrderActionEnabled[type.ordinal()] = enable;
	}

	public boolean isOrderActionConfirmationEnabled(OrderActionType type) {
		return orderActionConfirmationEnabled[type.ordinal()];
	}

	public void setOrderActionConfirmationEnabled(OrderActionType type, boolean enable) {
		orderActionConfirmationEnabled[type.ordinal()] = enable;
	}

	public boolean isCDOEVOpenAfterOrderSendingEnabled() {
		return cdoevOpenAfterOrderSendingEnabled;
	}

	public void setCDOEVOpenAfterOrderSendingEnabled(boolean enable) {
		cdoevOpenAfterOrderSendingEnabled = enable;
	}

	public boolean isReverseOrderEnabled() {
		return reverseOrderEnabled;
	}

	public void setReverseOrderEnabled(boolean reverseOrderEnabled) {
		this.reverseOrderEnabled = reverseOrderEnabled;
	}

	public boolean isReverseOrderRequestQuoteEnabled() {
		return reverseOrderRequestQuoteEnabled;
	}

	public void setReverseOrderRequestQuoteEnabled(boolean reverseOrderRequestQuoteEnabled) {
		this.reverseOrderRequestQuoteEnabled = reverseOrderRequestQuoteEnabled;
	}

	@Override
	public void save(UElement parentEl) {
		UElement cdOrderConfirmationEl = parentEl.createChildElement(CD_ORDER_CONFIRMATION_EL);
		// Each type writes two attributes, six in all, and the scalar flags add three more, for
		// nine attributes.
		for (OrderActionType type : OrderActionType.values()) {
			cdOrderConfirmationEl.setAttribute(type.getSingleClickEnabledSettingAttributeName(),
					singleClickOrderActionEnabled[type.ordinal()]);
			cdOrderConfirmationEl.setAttribute(type.getConfirmationEnabledSettingAttributeName(),
					orderActionConfirmationEnabled[type.ordinal()]);
		}
		cdOrderConfirmationEl.setAttribute(CD_ORDER_CONFIRMATION_CDOEV_OPEN_AFTER_ORDER_SENDING_ENABLED_ATTR,
				cdoevOpenAfterOrderSendingEnabled);
		cdOrderConfirmationEl.setAttribute(CD_ORDER_CONFIRMATION_REVERSE_ORDER_ENABLED_ATTR,
				reverseOrderEnabled);
		cdOrderConfirmationEl.setAttribute(CD_ORDER_CONFIRMATION_REVERSE_ORDER_REQUEST_QUOTE_ENABLED_ATTR,
				reverseOrderRequestQuoteEnabled);
	}

	@Override
	public boolean load(UElement cdOrderConfirmationEl) {
		// Any other element name returns false and leaves every flag unchanged.
		if (!CD_ORDER_CONFIRMATION_EL.equals(cdOrderConfirmationEl.getNodeName())) {
			return false;
		}
		for (OrderActionType type : OrderActionType.values()) {
			// Current values serve as fallbacks, so missing attributes keep what is in memory. For
			// example, an element holding only singleClickOrderCreationEnabled="true" enables
			// single-click creation and keeps every confirmation flag true.
			setSingleClickOrderActionEnabled(type, cdOrderConfirmationEl
					.getBooleanAttribute(type.getSingleClickEnabledSettingAttributeName(),
							singleClickOrderActionEnabled[type.ordinal()]));
			setOrderActionConfirmationEnabled(type, cdOrderConfirmationEl
					.getBooleanAttribute(type.getConfirmationEnabledSettingAttributeName(),
							orderActionConfirmationEnabled[type.ordinal()]));
		}
		// The scalar flags use the same fallback, keeping their current values when an attribute
		// is absent.
		setCDOEVOpenAfterOrderSendingEnabled(cdOrderConfirmationEl.getBooleanAttribute(
				CD_ORDER_CONFIRMATION_CDOEV_OPEN_AFTER_ORDER_SENDING_ENABLED_ATTR, cdoevOpenAfterOrderSendingEnabled));
		setReverseOrderEnabled(cdOrderConfirmationEl
				.getBooleanAttribute(CD_ORDER_CONFIRMATION_REVERSE_ORDER_ENABLED_ATTR, reverseOrderEnabled));
		setReverseOrderRequestQuoteEnabled(cdOrderConfirmationEl.getBooleanAttribute(
				CD_ORDER_CONFIRMATION_REVERSE_ORDER_REQUEST_QUOTE_ENABLED_ATTR, reverseOrderRequestQuoteEnabled));
		// Returns true for a matching element even when none of its attributes are present.
		return true;
	}
}
