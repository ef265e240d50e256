/*
 * Holds the order-entry, cancel and logout safety settings, grouped into six holders with final
 * fields, and converts them to and from attributes of one "priceCheckSettings" element. Each
 * holder has its own DEFAULT instance, a constructor that reads its attributes from the element,
 * and a save method that writes them back. The outer object keeps one volatile reference per
 * group, and setters swap a whole holder instead of changing fields. Loading parses the element
 * only when its node name matches; otherwise construction uses the defaults. Cancel-on-logout
 * changes are also pushed into TradeNetHandler.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.net.TradeNetHandler;

import java.util.logging.Logger;

/**
 * Saved as a child of a parent element passed in by the settings framework, and restored through
 * the constructor or load; every group reference is non-null after either path succeeds.
 */
public final class PriceCheckSettings implements XTPSettings.SettingsStorable {
	/**
	 * Used only to report a missing confirmInactive value in
	 * CreateCheckSettings.getConfirmInactive.
	 */
	private static final Logger L = Logger.getLogger(PriceCheckSettings.class.getName());

	/**
	 * Node name checked by isAppropriateSettingsEl before loading, and used when save creates the
	 * child element.
	 */
	public static final String PRICE_CHECK_SETTINGS_EL = "priceCheckSettings";

	/**
	 * Attribute keys are the stored format: renaming one means values saved under the old key are
	 * no longer found, so that setting silently reverts to its default on the next load.
	 */
	private static final String CREATE_WARN_MARKET_ATTR                   = "createWarnMarket";
	private static final String CREATE_WARN_IMM_FILLED_ATTR               = "gridViewCreateWarnImmFilled";
	private static final String CREATE_CLICKTRADING_MAX_ORDER_SIZE_ATTR   = "createClickTradingMaxOrderSize";
	private static final String CREATE_CLICKTRADING_MAX_ORDER_VOLUME_ATTR = "createClickTradingMaxOrderVolume";
	private static final String CREATE_REJECT_MAX_ORDER_VOLUME_ATTR       = "createRejectMaxOrderVolume";
	private static final String CREATE_REJECT_MAX_ORDER_VOLUME_ENABLED_ATTR = "createRejectMaxOrderVolumeEnabled";
	private static final String CONFIRM_INACTIVE_ATTR                     = "confirmInactive";
	private static final String CREATE_WARN_ONLY_ON_OPENING_ATTR          = "confirmOnlyOnOpening";
	private static final String CREATE_WARN_ATTR                          = "createWarn";
	private static final String MAX_ORDER_VOLUME_ATTR                     = "maxOrderVolume";
	private static final String MAX_PRICE_DIFF_ATTR                       = "maxPriceDiff";
	private static final String NEAR_ONLY_ATTR                            = "nearOnly";
	private static final String NO_MARKET_ORDERS_ATTR                     = "noMarketOrders";
	private static final String LAST_DAY_TOTAL_SIZE_CHECKED_ATTR          = "lastDayTotalSizeChecked";
	private static final String CANCEL_ALL_ORDERS_WARN_ATTR               = "caoWarn";
	private static final String CANCEL_WARN_ATTR                          = "cancelWarn";
	private static final String CANCEL_WARN_MAX_ORDERS_ATTR               = "cancelWarnMaxOrders";
	private static final String FX_WARN_ATTR                              = "fxWarn";
	private static final String GRID_VIEW_WARN_ATTR                       = "gridViewWarn";
	private static final String CANCEL_ON_LOGOUT_ATTR                     = "cancelOnLogout";
	private static final String CANCEL_LOGOUT_DELAY_ATTR                  = "cancelOnLogoutDelay";

	/**
	 * Shared three-way confirmation policy used by the create, cancel, grid and FX groups; as
	 * shouldWarnAboutCancels shows, CONDITIONAL asks only past a threshold.
	 */
	public enum ConfirmMode {
		@SuppressWarnings("unused")
		ALWAYS("always"),
		@SuppressWarnings("unused")
		CONDITIONAL("conditional"),
		@SuppressWarnings("unused")
		NEVER("never");

		/**
		 * Persisted string read back by idToWarn; this, not the constant name, is what appears in
		 * the settings element, so constants can be renamed but these strings cannot.
		 */
		private String settingsID;

		private ConfirmMode(String settingsID) {
			this.settingsID=settingsID;
		}
	}

	/**
	 * Stored by name() and read back with valueOf, so renaming a constant turns older saved values
	 * into the default; toString supplies the localized label for display.
	 */
	public enum ConfirmInactive {
		CREATE_CHANGE_ACTIVATE {
			@Override
			public String toString() {
				return Messages.getString("PriceCheckSettings.allConfirmInactiveModeName"); //$NON-NLS-1$
			}
		},
		CREATE_CHANGE {
			@Override
			public String toString() {
				return Messages.getString("PriceCheckSettings.creatingChangingConfirmInactiveModeName"); //$NON-NLS-1$
			}
		},
		@SuppressWarnings("unused")
		ACTIVATE {
			@Override
			public String toString() {
				return Messages.getString("PriceCheckSettings.activatingConfirmInactiveModeName"); //$NON-NLS-1$
			}
		}
	}

	public final static class ClickTradingLimitSettings {
		/**
		 * Both limits are one million: 100*10000 for order size and 1000000 for order volume.
		 */
		private static final ClickTradingLimitSettings DEFAULT = new ClickTradingLimitSettings(100*10000, 1000000);

		public final long clickTradingMaxSize;
		public final double clickTradingMaxVolume;

		/**
		 * A missing or unreadable attribute takes the matching DEFAULT value, so an empty element
		 * yields the default limits.
		 */
		public ClickTradingLimitSettings(UElement pcEl) {
			clickTradingMaxSize   = pcEl.getLongAttribute  (CREATE_CLICKTRADING_MAX_ORDER_SIZE_ATTR,   DEFAULT.clickTradingMaxSize);
			clickTradingMaxVolume = pcEl.getDoubleAttribute(CREATE_CLICKTRADING_MAX_ORDER_VOLUME_ATTR, DEFAULT.clickTradingMaxVolume);
		}

		public ClickTradingLimitSettings(long clickTradingMaxSize, double clickTradingMaxVolume) {
			this.clickTradingMaxSize=clickTradingMaxSize;
			this.clickTradingMaxVolume=clickTradingMaxVolume;
		}

		/**
		 * Caps the size first by clickTradingMaxSize, then by volume. If calcSystemVolume for the
		 * capped size exceeds clickTradingMaxVolume, the size is recomputed from the volume limit.
		 * Example: max volume 1000000, price 50, price factor 1 gives 1000000/(50*1) = 20000.
		 */
		public long limitedClicktradingSize(InstrumentExchange instrumentExchange, long size, double price) {
			size=Math.min(size, clickTradingMaxSize);
			double vol=OrderCheck.calcSystemVolume(instrumentExchange, size, price);
			if(vol > clickTradingMaxVolume) {
				// The cast truncates toward zero, so the resulting volume stays at or just under
				// the limit rather than over it.
				size=(long)(clickTradingMaxVolume/(price*instrumentExchange.getInstrument().getPriceFactor()));
			}
			// Checked only when assertions are enabled at runtime.
			assert(size <= clickTradingMaxSize);
			return size;
		}

		/**
		 * Writes the same two keys the element constructor reads, so a save followed by load
		 * reproduces the limits.
		 */
		public void save(UElement pcEl) {
			pcEl.setAttribute(CREATE_CLICKTRADING_MAX_ORDER_SIZE_ATTR,   clickTradingMaxSize);
			pcEl.setAttribute(CREATE_CLICKTRADING_MAX_ORDER_VOLUME_ATTR, clickTradingMaxVolume);
		}
	}

	/**
	 * Settings for confirming or rejecting new orders; instances are replaced whole through
	 * setCreateCheckSettings, never changed in place.
	 */
	public static class CreateCheckSettings {
		/**
		 * Built from the private no-arg constructor at class initialization, before any
		 * element-based instance reads it for fallbacks.
		 */
		private static CreateCheckSettings DEFAULT=new CreateCheckSettings();

		public final ConfirmInactive    confirmInactive;
		public final ConfirmMode        createWarn;
		public final boolean            nearMarketOnly;
		public final boolean            lastDayTotalSizeChecked;
		public final boolean            openingOnly;
		public final double             maxOrderVol;
		public final double             maxPriceDiff;
		public final boolean            createWarnMarket;
		public final boolean            createRejectMaxOrderVolumeEnabled;
		public final double             createRejectMaxOrderVolume;
		public final boolean            noMarketOrders;

		/**
		 * Public constructor for callers assembling new settings; the values are stored as given,
		 * without range checks.
		 */
		public CreateCheckSettings(ConfirmInactive confirmInactive, ConfirmMode createWarn, boolean nearMarketOnly, boolean lastDayTotalSizeChecked, boolean openingOnly, double maxOrderVol, double maxPriceDiff, boolean createWarnMarket,
				boolean createRejectMaxOrderVolumeEnabled, double createRejectMaxOrderVolume, boolean noMarketOrders) {
			this.confirmInactive               = confirmInactive;
			this.createWarn                    = createWarn;
			this.nearMarketOnly                = nearMarketOnly;
			this.lastDayTotalSizeChecked       = lastDayTotalSizeChecked;
			this.openingOnly                   = openingOnly;
			this.maxOrderVol                   = maxOrderVol;
			this.maxPriceDiff                  = maxPriceDiff;
			this.createWarnMarket              = createWarnMarket;
			this.createRejectMaxOrderVolumeEnabled  = createRejectMaxOrderVolumeEnabled;
			this.createRejectMaxOrderVolume         = createRejectMaxOrderVolume;
			this.noMarketOrders                = noMarketOrders;
		}

		/**
		 * The default values: always confirm, warn on market orders, volume limits of one million,
		 * a price difference of 3.5, rejection above the volume limit enabled.
		 */
		private CreateCheckSettings() {
			createWarn                   = ConfirmMode.ALWAYS;
			createWarnMarket             = true;
			nearMarketOnly               = false;
			noMarketOrders               = false;
			lastDayTotalSizeChecked      = false;
			maxOrderVol                  = 1000000;
			maxPriceDiff                 = 3.5;
			createRejectMaxOrderVolumeEnabled  = true;
			createRejectMaxOrderVolume         = 1000000;
			confirmInactive              = ConfirmInactive.CREATE_CHANGE_ACTIVATE;
			openingOnly                  = false;
		}

		/**
		 * Each field falls back to the DEFAULT value when its attribute is absent or, for the enum
		 * fields, not a recognised stored value.
		 */
		private CreateCheckSettings(UElement pcEl) {
			createWarn                   = idToWarn       (pcEl.getAttributeValue(CREATE_WARN_ATTR),                  DEFAULT.createWarn);
			createWarnMarket             =                 pcEl.getBooleanAttribute    (CREATE_WARN_MARKET_ATTR,    DEFAULT.createWarnMarket);
			nearMarketOnly               =                 pcEl.getBooleanAttribute    (NEAR_ONLY_ATTR,             DEFAULT.nearMarketOnly);
			noMarketOrders               =                 pcEl.getBooleanAttribute    (NO_MARKET_ORDERS_ATTR,      DEFAULT.noMarketOrders);
			lastDayTotalSizeChecked      =                 pcEl.getBooleanAttribute    (LAST_DAY_TOTAL_SIZE_CHECKED_ATTR, DEFAULT.lastDayTotalSizeChecked);
			maxOrderVol                  =                 pcEl.getDoubleAttribute     (MAX_ORDER_VOLUME_ATTR,      DEFAULT.maxOrderVol);
			maxPriceDiff                 =                 pcEl.getDoubleAttribute     (MAX_PRICE_DIFF_ATTR,        DEFAULT.maxPriceDiff);
			createRejectMaxOrderVolumeEnabled  =           pcEl.getBooleanAttribute    (CREATE_REJECT_MAX_ORDER_VOLUME_ENABLED_ATTR, DEFAULT.createRejectMaxOrderVolumeEnabled);
			createRejectMaxOrderVolume         =           pcEl.getDoubleAttribute     (CREATE_REJECT_MAX_ORDER_VOLUME_ATTR,         DEFAULT.createRejectMaxOrderVolume);
			// Read by constant name, matching the name() call in saveSettings.
			confirmInactive              = idToConfirmInactive(pcEl.getAttributeValue(CONFIRM_INACTIVE_ATTR),     DEFAULT.confirmInactive);
			openingOnly                  =                 pcEl.getBooleanAttribute    (CREATE_WARN_ONLY_ON_OPENING_ATTR, DEFAULT.openingOnly);
		}

		/**
		 * The element and no-arg constructors always set confirmInactive; null can only come from
		 * the public constructor, and this getter maps it to CREATE_CHANGE_ACTIVATE with a
		 * warning.
		 */
		public ConfirmInactive getConfirmInactive() {
			if(confirmInactive == null) {
				L.warning("confirmInactive not set - defaulting to CREATE_CHANGE_ACTIVATE"); //$NON-NLS-1$
				return ConfirmInactive.CREATE_CHANGE_ACTIVATE;
			}
			return confirmInactive;
		}

		/**
		 * Writes every field under the key its element constructor reads; createWarn goes out as
		 * settingsID and confirmInactive as name(), matching idToWarn and idToConfirmInactive.
		 */
		private void saveSettings(UElement pcEl) {
			pcEl.setAttribute(CREATE_WARN_ATTR,                    createWarn.settingsID);
			pcEl.setAttribute(CREATE_WARN_MARKET_ATTR,             createWarnMarket);
			pcEl.setAttribute(MAX_ORDER_VOLUME_ATTR,               maxOrderVol);
			pcEl.setAttribute(MAX_PRICE_DIFF_ATTR,                 maxPriceDiff);
			pcEl.setAttribute(CREATE_REJECT_MAX_ORDER_VOLUME_ENABLED_ATTR,  createRejectMaxOrderVolumeEnabled);
			pcEl.setAttribute(CREATE_REJECT_MAX_ORDER_VOLUME_ATTR,          createRejectMaxOrderVolume);
			pcEl.setAttribute(CONFIRM_INACTIVE_ATTR,               confirmInactive.name());
			pcEl.setAttribute(NEAR_ONLY_ATTR,                      nearMarketOnly);
			pcEl.setAttribute(NO_MARKET_ORDERS_ATTR,               noMarketOrders);
			pcEl.setAttribute(LAST_DAY_TOTAL_SIZE_CHECKED_ATTR,    lastDayTotalSizeChecked);
			pcEl.setAttribute(CREATE_WARN_ONLY_ON_OPENING_ATTR,    openingOnly);
		}
	}

	/**
	 * Confirmation settings for cancelling orders; defaults confirm cancel-all and every cancel.
	 */
	public static class CancelCheckSettings {
		private static CancelCheckSettings DEFAULT = new CancelCheckSettings();

		public final boolean     confirmCancelAllOrders;
		public final ConfirmMode cancelConfirmMode;
		public final int         cancelConfirmMaxOrders;

		public CancelCheckSettings(boolean confirmCancelAllOrders, ConfirmMode cancelConfirmMode, int cancelConfirmMaxOrders) {
			this.confirmCancelAllOrders    = confirmCancelAllOrders;
			this.cancelConfirmMode         = cancelConfirmMode;
			this.cancelConfirmMaxOrders    = cancelConfirmMaxOrders;
		}

		private CancelCheckSettings() {
			confirmCancelAllOrders    = true;
			cancelConfirmMode         = ConfirmMode.ALWAYS;
			cancelConfirmMaxOrders    = 1;
		}

		/**
		 * An unrecognised or absent cancel mode falls back to ALWAYS, and an absent threshold to
		 * 1.
		 */
		private CancelCheckSettings(UElement pcEl) {
			confirmCancelAllOrders        =                    pcEl.getBooleanAttribute    (CANCEL_ALL_ORDERS_WARN_ATTR,       DEFAULT.confirmCancelAllOrders);
			cancelConfirmMode             = idToWarn           (pcEl.getAttributeValue     (CANCEL_WARN_ATTR),             DEFAULT.cancelConfirmMode);
			cancelConfirmMaxOrders        =                    pcEl.getIntegerAttribute    (CANCEL_WARN_MAX_ORDERS_ATTR,       DEFAULT.cancelConfirmMaxOrders);
		}

		/**
		 * NEVER never warns and ALWAYS reaches the default branch and always warns. CONDITIONAL
		 * warns only when the count is strictly above the threshold: with cancelConfirmMaxOrders
		 * 1, one cancel returns false and two return true.
		 */
		public boolean shouldWarnAboutCancels(int numCancels) {
			switch(cancelConfirmMode) {
			case NEVER: return false;
			case CONDITIONAL:
				if(numCancels > cancelConfirmMaxOrders) return true;
				return false;
			default: return true;
			}
		}

		/**
		 * Mode is stored by settingsID, matching idToWarn in the element constructor.
		 */
		private void save(UElement pcEl) {
			pcEl.setAttribute(CANCEL_ALL_ORDERS_WARN_ATTR,      confirmCancelAllOrders);
			pcEl.setAttribute(CANCEL_WARN_ATTR,                 cancelConfirmMode.settingsID);
			pcEl.setAttribute(CANCEL_WARN_MAX_ORDERS_ATTR,      cancelConfirmMaxOrders);
		}
	}

	/**
	 * Confirmation settings for orders entered from the grid or ladder views.
	 */
	public static class GridLadderCheckSettings {
		private static GridLadderCheckSettings DEFAULT = new GridLadderCheckSettings();

		public final ConfirmMode gridViewWarn;
		public final boolean     gridViewCreateWarnImmFilled;

		public GridLadderCheckSettings(ConfirmMode gridViewWarn, boolean gridViewCreateWarnImmFilled) {
			this.gridViewWarn                    = gridViewWarn;
			this.gridViewCreateWarnImmFilled     = gridViewCreateWarnImmFilled;
		}

		private GridLadderCheckSettings() {
			gridViewWarn                    = ConfirmMode.ALWAYS;
			gridViewCreateWarnImmFilled     = true;
		}

		/**
		 * gridViewCreateWarnImmFilled is read from the "gridViewCreateWarnImmFilled" key, the same
		 * key save writes.
		 */
		private GridLadderCheckSettings(UElement pcEl) {
			gridViewWarn                    = idToWarn     (pcEl.getAttributeValue( GRID_VIEW_WARN_ATTR),                     DEFAULT.gridViewWarn);
			gridViewCreateWarnImmFilled     = pcEl.getBooleanAttribute    (CREATE_WARN_IMM_FILLED_ATTR, DEFAULT.gridViewCreateWarnImmFilled);
		}

		private void save(UElement pcEl) {
			pcEl.setAttribute(GRID_VIEW_WARN_ATTR,                 gridViewWarn.settingsID);
			pcEl.setAttribute(CREATE_WARN_IMM_FILLED_ATTR, gridViewCreateWarnImmFilled);
		}
	}

	/**
	 * Single confirmation mode for FX orders, defaulting to ALWAYS.
	 */
	public static class FXCheckSettings {
		private static FXCheckSettings DEFAULT=new FXCheckSettings();

		public final ConfirmMode fxWarn;

		public FXCheckSettings(ConfirmMode fxWarn) {
			this.fxWarn=fxWarn;
		}

		private FXCheckSettings() {
			fxWarn=ConfirmMode.ALWAYS;
		}

		private FXCheckSettings(UElement pcEl) {
			fxWarn=idToWarn(pcEl.getAttributeValue(FX_WARN_ATTR), DEFAULT.fxWarn);
		}

		private void save(UElement pcEl) {
			pcEl.setAttribute(FX_WARN_ATTR, fxWarn.settingsID);
		}
	}

	/**
	 * Whether open orders should be cancelled on logout, and the delay passed on for that; the
	 * default is off with a delay of 120.
	 */
	public static class CancelOnLogoutSettings {
		private static final CancelOnLogoutSettings DEFAULT = new CancelOnLogoutSettings(false, 120);

		public final boolean cancelOnLogout;
		public final int     cancelOnLogoutDelay;


		private CancelOnLogoutSettings(UElement pcEl) {
			cancelOnLogout      = pcEl.getBooleanAttribute(CANCEL_ON_LOGOUT_ATTR,    DEFAULT.cancelOnLogout);
			cancelOnLogoutDelay = pcEl.getIntegerAttribute(CANCEL_LOGOUT_DELAY_ATTR, DEFAULT.cancelOnLogoutDelay);
		}

		public CancelOnLogoutSettings(boolean cancelOnLogout, int cancelOnLogoutDelay) {
			this.cancelOnLogout      = cancelOnLogout;
			this.cancelOnLogoutDelay = cancelOnLogoutDelay;
		}

		private void save(UElement pcEl) {
			pcEl.setAttribute(CANCEL_ON_LOGOUT_ATTR,    cancelOnLogout);
			pcEl.setAttribute(CANCEL_LOGOUT_DELAY_ATTR, cancelOnLogoutDelay);
		}

		/**
		 * Uses the same constants as Boolean.hashCode for the flag, keeping hashCode consistent
		 * with equals over both fields.
		 */
		@Override
		public int hashCode() {
			final int prime=31;
			int result=1;
			result=prime*result+(cancelOnLogout? 1231:1237);
			result=prime*result+cancelOnLogoutDelay;
			return result;
		}

		/**
		 * Value equality lets setCancelOnLogoutSettings skip the TradeNetHandler update when
		 * nothing changed.
		 */
		@Override
		public boolean equals(Object obj) {
			if(this==obj) return true;
			if(obj==null) return false;
			if(getClass()!=obj.getClass()) return false;
			CancelOnLogoutSettings other=(CancelOnLogoutSettings)obj;
			if(cancelOnLogout!=other.cancelOnLogout) return false;
			if(cancelOnLogoutDelay!=other.cancelOnLogoutDelay) return false;
			return true;
		}
	}

	/**
	 * A null id or one that is not a constant name makes valueOf unusable or throw
	 * IllegalArgumentException; both cases return def.
	 */
	private static ConfirmInactive idToConfirmInactive(String id, ConfirmInactive def) {
		if(id != null) {
			try {
				ConfirmInactive confirmInactive = ConfirmInactive.valueOf(id);
				if(confirmInactive != null) return confirmInactive;
			} catch(IllegalArgumentException e) {
				// unknown stored value: fall back to the default
			}
		}
		return def;
	}

	/**
	 * Linear match on settingsID, case-sensitive; a null id never equals a settingsID, so it
	 * returns def.
	 */
	private static ConfirmMode idToWarn(String id, ConfirmMode def) {
		for (ConfirmMode confirmMode : ConfirmMode.values()) {
			if(confirmMode.settingsID.equals(id)) return confirmMode;
		}
		return def;
	}

	/**
	 * Guards both the constructor and load: a null element or one with another node name is
	 * rejected.
	 */
	private static boolean isAppropriateSettingsEl(UElement priceCheckSettingsEl) {
		return priceCheckSettingsEl != null && PRICE_CHECK_SETTINGS_EL.equals(priceCheckSettingsEl.getNodeName());
	}

	/**
	 * Volatile so a holder swapped in by a setter or load is seen by other threads; load assigns
	 * the groups one after another, so a reader can briefly see a mix of old and new groups.
	 */
	private volatile CreateCheckSettings      createCheckSettings;
	private volatile ClickTradingLimitSettings clickTradingLimitSettings;
	private volatile CancelCheckSettings      cancelCheckSettings;
	private volatile GridLadderCheckSettings  gridLadderCheckSettings;
	private volatile FXCheckSettings          fxCheckSettings;
	private volatile CancelOnLogoutSettings   cancelOnLogoutSettings;


	/**
	 * Without a matching element every group takes its DEFAULT instance; the logout group still
	 * goes through the setter so TradeNetHandler receives the initial delay.
	 */
	public PriceCheckSettings(UElement pcEl) {
		if(isAppropriateSettingsEl(pcEl)) {
			load(pcEl);
		} else {
			clickTradingLimitSettings   = ClickTradingLimitSettings.DEFAULT;
			createCheckSettings         = CreateCheckSettings.DEFAULT;
			cancelCheckSettings         = CancelCheckSettings.DEFAULT;
			gridLadderCheckSettings     = GridLadderCheckSettings.DEFAULT;
			fxCheckSettings             = FXCheckSettings.DEFAULT;
			// The field is still null here, so the equality shortcut in the setter cannot skip the
			// TradeNetHandler call.
			setCancelOnLogoutSettings(CancelOnLogoutSettings.DEFAULT);
		}
	}

	public ClickTradingLimitSettings getClickTradingLimitSettings() {
		return clickTradingLimitSettings;
	}

	public void setClickTradingLimitSettings(ClickTradingLimitSettings clickTradingLimitSettings) {
		this.clickTradingLimitSettings = clickTradingLimitSettings;
	}

	public CreateCheckSettings getCreateCheckSettings() {
		return createCheckSettings;
	}

	public void setCreateCheckSettings(CreateCheckSettings createCheckSettings) {
		this.createCheckSettings = createCheckSettings;
	}

	public CancelCheckSettings getCancelSettings() {
		return cancelCheckSettings;
	}

	public void setCancelCheckSettings(CancelCheckSettings cancelCheckSettings) {
		this.cancelCheckSettings = cancelCheckSettings;
	}

	public GridLadderCheckSettings getGridLadderCheckSettings() {
		return gridLadderCheckSettings;
	}

	public void setGridLadderCheckSettings(GridLadderCheckSettings gridLadderCheckSettings) {
		this.gridLadderCheckSettings = gridLadderCheckSettings;
	}

	public FXCheckSettings getFXCheckSettings() {
		return this.fxCheckSettings;
	}

	public void setFXCheckSettings(FXCheckSettings fxCheckSettings) {
		this.fxCheckSettings=fxCheckSettings;
	}

	public CancelOnLogoutSettings getCancelOnLogoutSettings() {
		return cancelOnLogoutSettings;
	}

	public void setCancelOnLogoutSettings(CancelOnLogoutSettings cancelOnLogoutSettings) {
		// An equal value is ignored, so repeated loads of unchanged settings do not call
		// TradeNetHandler again.
		if(this.cancelOnLogoutSettings != null && this.cancelOnLogoutSettings.equals(cancelOnLogoutSettings)) return;
		this.cancelOnLogoutSettings=cancelOnLogoutSettings;
		// A disabled setting is sent as -1; otherwise the configured delay is sent. Example:
		// (true, 120) sends 120, (false, 120) sends -1.
		TradeNetHandler.setCancelOnLogoutDelay(cancelOnLogoutSettings.cancelOnLogout? cancelOnLogoutSettings.cancelOnLogoutDelay:-1);
	}

	/**
	 * CONDITIONAL counts as not always confirmed, so this is true only for ALWAYS.
	 */
	public boolean isGridLadderOrderCreationAlwaysConfirmed() {
		return (gridLadderCheckSettings.gridViewWarn == ConfirmMode.ALWAYS);
	}

	/**
	 * Returns false and leaves every current group untouched when the element is null or has
	 * another name; otherwise replaces all six groups.
	 */
	@Override
	public boolean load(UElement pcEl) {
		if(!isAppropriateSettingsEl(pcEl)) return false;
		clickTradingLimitSettings   = new ClickTradingLimitSettings(pcEl);
		createCheckSettings         = new CreateCheckSettings      (pcEl);
		cancelCheckSettings         = new CancelCheckSettings      (pcEl);
		gridLadderCheckSettings     = new GridLadderCheckSettings  (pcEl);
		fxCheckSettings             = new FXCheckSettings          (pcEl);
		// Routed through the setter so a changed logout setting is passed on to TradeNetHandler.
		setCancelOnLogoutSettings(new CancelOnLogoutSettings(pcEl));
		return true;
	}

	/**
	 * Creates a new child element on each call and writes every group into it; this relies on all
	 * six references being non-null, which the constructor and load ensure.
	 */
	@Override
	public void save(final UElement parentEl) {
		UElement pcEl = parentEl.createChildElement(PRICE_CHECK_SETTINGS_EL);
		clickTradingLimitSettings.save(pcEl);
		createCheckSettings.saveSettings(pcEl);
		cancelCheckSettings.save(pcEl);
		gridLadderCheckSettings.save(pcEl);
		fxCheckSettings.save(pcEl);
		cancelOnLogoutSettings.save(pcEl);
	}
}
