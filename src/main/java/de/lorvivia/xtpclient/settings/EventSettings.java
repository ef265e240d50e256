/*
 * Builds, holds and persists the event definitions kept in the environment's event tree model.
 * Seven static factories each build one preset definition: exchange became active or inactive,
 * news with and without the VOLA term, order became inactive, buy execution and sell execution. A
 * static list keeps the factories in a fixed order. The constructor registers every available
 * event type with the tree and then adds fresh defaults, keeping references to four of them so
 * migrateOldSoundSettings can later swap their sounds. save writes every definition in the tree as
 * a child element, and load clears the tree and rebuilds it from those elements by their type
 * attribute.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.events.EventDefinition;
import de.lorvivia.xtpclient.events.EventType;
import de.lorvivia.xtpclient.events.ExchangeChangeEventDefinition;
import de.lorvivia.xtpclient.events.ExecutionEventDefinition;
import de.lorvivia.xtpclient.events.NewsEventDefinition;
import de.lorvivia.xtpclient.events.OrderChangeEventDefinition;
import de.lorvivia.xtpclient.filter.AbstractFilterOrderType;
import de.lorvivia.xtpclient.filter.ComprehensiveExchangeFilter;
import de.lorvivia.xtpclient.filter.FilterExchangeState;
import de.lorvivia.xtpclient.filter.FilterOrderState;
import de.lorvivia.xtpclient.filter.OrderBookFilter;
import de.lorvivia.xtpclient.filter.TradesFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Collection of all the event definitions.
 */
public class EventSettings implements XTPSettings.SettingsStorable {
    /**
     * Used only by load, to report a saved definition whose type attribute matches no available
     * event type.
     */
    private static final Logger logger = Logger.getLogger(EventSettings.class.getName());

    /**
     * Written by save and checked by load; the two must use the same name or saved settings are
     * not recognized.
     */
    private static final String EVENT_SETTINGS_EL = "eventSettings";
    /**
     * One child element of this name is written per definition, and load reads back exactly these
     * children.
     */
    private static final String EVENT_DEFINITION_EL = "eventDefinition";
    /**
     * Pairs an event type with a message key; each create call builds a new definition for the
     * given environment, so two environments never share an instance.
     */
    public static abstract class EventDefinitionFactory<T extends EventDefinition<?>> {
        public final EventType<T> eventType;
        private final String key;

        public EventDefinitionFactory(EventType<T> eventType, String key) {
            this.eventType = eventType;
            this.key = key;
        }

        /**
         * Looks the key up through Messages on every call, so each created definition is named
         * with whatever text Messages returns at that moment.
         */
        public String getDisplayName() {
            return Messages.getString(key);
        }

        public abstract T create(XTPEnvironment environment);
    }
    /**
     * An ArrayList filled by the static block below with all seven factories, in the same order
     * addDefaultEventDefinitions adds their products.
     */
    public static final List<EventDefinitionFactory<? extends EventDefinition<?>>> DEFAULT_EVENT_DEFINITION_FACTORIES
        = new ArrayList<>();
    /**
     * Triggers on the expression "headline:VOLA"; the non-VOLA factory below uses the same
     * expression with a leading minus, so the two form a pair.
     */
    public static final EventDefinitionFactory<NewsEventDefinition> DEFAULT_EVENT_DEFINITION_VOLA
        = new EventDefinitionFactory<>(NewsEventDefinition.TYPE, "EventSettings.volaEventName") {
        @Override
        public NewsEventDefinition create(XTPEnvironment environment) {
            NewsEventDefinition volaEventDefinition = new NewsEventDefinition(environment, null);
            volaEventDefinition.setName(getDisplayName());
            volaEventDefinition.setTrigger("headline:VOLA");
            // Old and new status tape colors come from one skin getter, called with false for the
            // old color and true for the new one.
            volaEventDefinition.getStandardEventActions().addToStatusTape = true;
            volaEventDefinition.getStandardEventActions().statusTapeOldColor
                = XTPSkin.getInstance().getStatusTapeInfoForeground(false);
            volaEventDefinition.getStandardEventActions().statusTapeNewColor
                = XTPSkin.getInstance().getStatusTapeInfoForeground(true);
            volaEventDefinition.getStandardEventActions().playSound = true;
            // Only this factory sets the jazz sound; migrateOldSoundSettings may later replace it
            // on the instance held in volaEventDefinition.
            volaEventDefinition.getStandardEventActions().soundSource = SoundSource.getSoundSource(XTPSkin.JAZZ_SOUND);
            return volaEventDefinition;
        }
    };
    public static final EventDefinitionFactory<NewsEventDefinition> DEFAULT_EVENT_DEFINITION_NON_VOLA
        = new EventDefinitionFactory<>(NewsEventDefinition.TYPE, "EventSettings.nonVolaEventName") {
        @Override
        public NewsEventDefinition create(XTPEnvironment environment) {
            NewsEventDefinition nonVolaEventDefinition = new NewsEventDefinition(environment, null);
            nonVolaEventDefinition.setName(getDisplayName());
            nonVolaEventDefinition.setTrigger("-headline:VOLA");
            nonVolaEventDefinition.getStandardEventActions().addToStatusTape = true;
            nonVolaEventDefinition.getStandardEventActions().statusTapeOldColor
                = XTPSkin.getInstance().getStatusTapeInfoForeground(false);
            nonVolaEventDefinition.getStandardEventActions().statusTapeNewColor
                = XTPSkin.getInstance().getStatusTapeInfoForeground(true);
            // Sound is switched off and no sound source is set, so this definition only writes to
            // the status tape.
            nonVolaEventDefinition.getStandardEventActions().playSound = false;
            return nonVolaEventDefinition;
        }
    };
    public static final EventDefinitionFactory<ExecutionEventDefinition> DEFAULT_EVENT_DEFINITION_BUY
        = new EventDefinitionFactory<>(ExecutionEventDefinition.TYPE, "EventSettings.buyEventName") {
        @Override
        public ExecutionEventDefinition create(XTPEnvironment environment) {
            ExecutionEventDefinition buyExecutionEventDefinition = new ExecutionEventDefinition(environment);
            buyExecutionEventDefinition.setName(getDisplayName());
            TradesFilter buyTradesFilter = new TradesFilter();
            // The trades filter offers its order-type sub-filter under one of two names;
            // "cdOrderType" is asked for only when "orderType" returns null.
            AbstractFilterOrderType<?> buyFilterOrderType
                = (AbstractFilterOrderType<?>) buyTradesFilter.getSubFilter("orderType");
            if (buyFilterOrderType == null)
                buyFilterOrderType = (AbstractFilterOrderType<?>) buyTradesFilter.getSubFilter("cdOrderType");
            // Only the first of the two order-type flags is set; the sell factory uses the mirror
            // pair (false, true).
            buyFilterOrderType.setFilter(true, false);
            // The filter is fully set up before it is attached to the definition.
            buyExecutionEventDefinition.setFilter(buyTradesFilter);
            buyExecutionEventDefinition.getStandardEventActions().addToStatusTape = true;
            // Buy and sell definitions take their tape colors from separate skin getters, again
            // false for old and true for new.
            buyExecutionEventDefinition.getStandardEventActions().statusTapeOldColor
                = XTPSkin.getInstance().getStatusTapeTradeBuyForeground(false);
            buyExecutionEventDefinition.getStandardEventActions().statusTapeNewColor
                = XTPSkin.getInstance().getStatusTapeTradeBuyForeground(true);
            buyExecutionEventDefinition.getStandardEventActions().playSound = true;
            // Buy and sell both start with the click sound, and an old "execution" sound setting
            // replaces it on both at once.
            buyExecutionEventDefinition.getStandardEventActions().soundSource = SoundSource.getSoundSource(XTPSkin.CLICK_SOUND);
            return buyExecutionEventDefinition;
        }
    };
    public static final EventDefinitionFactory<ExecutionEventDefinition> DEFAULT_EVENT_DEFINITION_SELL
        = new EventDefinitionFactory<>(ExecutionEventDefinition.TYPE, "EventSettings.sellEventName") {
        @Override
        public ExecutionEventDefinition create(XTPEnvironment environment) {
            ExecutionEventDefinition sellExecutionEventDefinition = new ExecutionEventDefinition(environment);
            sellExecutionEventDefinition.setName(getDisplayName());
            TradesFilter sellTradesFilter = new TradesFilter();
            AbstractFilterOrderType<?> sellFilterOrderType
                = (AbstractFilterOrderType<?>) sellTradesFilter.getSubFilter("orderType");
            if (sellFilterOrderType == null)
                sellFilterOrderType = (AbstractFilterOrderType<?>) sellTradesFilter.getSubFilter("cdOrderType");
            sellFilterOrderType.setFilter(false, true);
            sellExecutionEventDefinition.setFilter(sellTradesFilter);
            sellExecutionEventDefinition.getStandardEventActions().addToStatusTape = true;
            sellExecutionEventDefinition.getStandardEventActions().statusTapeOldColor
                = XTPSkin.getInstance().getStatusTapeTradeSellForeground(false);
            sellExecutionEventDefinition.getStandardEventActions().statusTapeNewColor
                = XTPSkin.getInstance().getStatusTapeTradeSellForeground(true);
            sellExecutionEventDefinition.getStandardEventActions().playSound = true;
            sellExecutionEventDefinition.getStandardEventActions().soundSource = SoundSource.getSoundSource(XTPSkin.CLICK_SOUND);
            return sellExecutionEventDefinition;
        }
    };
    public static final EventDefinitionFactory<OrderChangeEventDefinition>
    DEFAULT_EVENT_DEFINITION_ORDER_BECAME_INACTIVE
        = new EventDefinitionFactory<>(OrderChangeEventDefinition.TYPE, "EventSettings.orderInactiveEventName") {
        @Override
        public OrderChangeEventDefinition create(XTPEnvironment environment) {
            OrderChangeEventDefinition inactiveOrderChangeEventDefinition
                = new OrderChangeEventDefinition(environment, null);
            inactiveOrderChangeEventDefinition.setName(getDisplayName());
            FilterOrderState filterOrderState = new FilterOrderState();
            // Of the eight order-state flags only the second, seventh and eighth are true; what
            // each position selects is defined by FilterOrderState.
            filterOrderState.setFilter(false, true, false, false,
                false, false, true, true);
            OrderBookFilter inactiveOrderFilter = new OrderBookFilter(filterOrderState);
            inactiveOrderChangeEventDefinition.setOrderFilter(inactiveOrderFilter);
            // Unlike the other defaults, this one does not add to the status tape and only plays
            // the ping sound.
            inactiveOrderChangeEventDefinition.getStandardEventActions().addToStatusTape = false;
            inactiveOrderChangeEventDefinition.getStandardEventActions().playSound = true;
            inactiveOrderChangeEventDefinition.getStandardEventActions().soundSource
                = SoundSource.getSoundSource(XTPSkin.PING_SOUND);
            return inactiveOrderChangeEventDefinition;
        }
    };
    public static final EventDefinitionFactory<ExchangeChangeEventDefinition>
    DEFAULT_EVENT_DEFINITION_EXCHANGE_BECAME_ACTIVE
        = new EventDefinitionFactory<>(ExchangeChangeEventDefinition.TYPE, "EventSettings.exchangeActiveEventName") {
        @Override
        public ExchangeChangeEventDefinition create(XTPEnvironment environment) {
            ExchangeChangeEventDefinition activeExchangeChangeEventDefinition
                = new ExchangeChangeEventDefinition(environment, null);
            activeExchangeChangeEventDefinition.setName(getDisplayName());
            ComprehensiveExchangeFilter activeExchangeFilter = new ComprehensiveExchangeFilter();
            // The cast relies on the comprehensive filter holding a FilterExchangeState under
            // "exchangeState".
            FilterExchangeState activeFilterExchangeState
                = (FilterExchangeState) activeExchangeFilter.getSubFilter("exchangeState");
            // Selects the first of the two exchange-state flags; the inactive factory below
            // selects the second with (false, true).
            activeFilterExchangeState.setFilter(true, false);
            activeExchangeChangeEventDefinition.setFilter(activeExchangeFilter);
            activeExchangeChangeEventDefinition.getStandardEventActions().addToStatusTape = true;
            // Exchange changes are reported on the status tape only, without sound.
            activeExchangeChangeEventDefinition.getStandardEventActions().playSound = false;
            return activeExchangeChangeEventDefinition;
        }
    };
    public static final EventDefinitionFactory<ExchangeChangeEventDefinition>
    DEFAULT_EVENT_DEFINITION_EXCHANGE_BECAME_INACTIVE
        = new EventDefinitionFactory<>(ExchangeChangeEventDefinition.TYPE, "EventSettings.exchangeInactiveEventName") {
        @Override
        public ExchangeChangeEventDefinition create(XTPEnvironment environment) {
            ExchangeChangeEventDefinition inactiveExchangeChangeEventDefinition
                = new ExchangeChangeEventDefinition(environment, null);
            inactiveExchangeChangeEventDefinition.setName(getDisplayName());
            ComprehensiveExchangeFilter inactiveExchangeFilter = new ComprehensiveExchangeFilter();
            FilterExchangeState inactiveFilterExchangeState
                = (FilterExchangeState) inactiveExchangeFilter.getSubFilter("exchangeState");
            inactiveFilterExchangeState.setFilter(false, true);
            inactiveExchangeChangeEventDefinition.setFilter(inactiveExchangeFilter);
            inactiveExchangeChangeEventDefinition.getStandardEventActions().addToStatusTape = true;
            inactiveExchangeChangeEventDefinition.getStandardEventActions().playSound = false;
            return inactiveExchangeChangeEventDefinition;
        }
    };
    static {
        // Static initializers run in textual order, so this block must stay below every factory
        // field; placed above them it would add nulls to the list.
        DEFAULT_EVENT_DEFINITION_FACTORIES.add(DEFAULT_EVENT_DEFINITION_EXCHANGE_BECAME_ACTIVE);
        DEFAULT_EVENT_DEFINITION_FACTORIES.add(DEFAULT_EVENT_DEFINITION_EXCHANGE_BECAME_INACTIVE);
        DEFAULT_EVENT_DEFINITION_FACTORIES.add(DEFAULT_EVENT_DEFINITION_VOLA);
        DEFAULT_EVENT_DEFINITION_FACTORIES.add(DEFAULT_EVENT_DEFINITION_NON_VOLA);
        DEFAULT_EVENT_DEFINITION_FACTORIES.add(DEFAULT_EVENT_DEFINITION_ORDER_BECAME_INACTIVE);
        DEFAULT_EVENT_DEFINITION_FACTORIES.add(DEFAULT_EVENT_DEFINITION_BUY);
        DEFAULT_EVENT_DEFINITION_FACTORIES.add(DEFAULT_EVENT_DEFINITION_SELL);
    }

    /**
     * The environment whose event tree model every method here reads and changes.
     */
    private final XTPEnvironment environment;
    /**
     * These four are set only by addDefaultEventDefinitions and stay null in headless mode; load
     * replaces the tree's contents but does not update them.
     */
    private NewsEventDefinition volaEventDefinition;
    private ExecutionEventDefinition buyExecutionEventDefinition;
    private ExecutionEventDefinition sellExecutionEventDefinition;
    private OrderChangeEventDefinition inactiveOrderChangeEventDefinition;

    /**
     * Event types are registered with the tree before any default definition is added.
     */
    public EventSettings(XTPEnvironment environment) {
        this.environment = environment;
        for (EventType<?> type : environment.getAvailableEventTypes())
            environment.getEventTreeModel().addEventType(type);
        addDefaultEventDefinitions();
    }

    /**
     * Adds all default event definitions to the environment's event tree model. This will do nothing when running in
     * headless mode.
     */
    public void addDefaultEventDefinitions() {
        // In headless mode nothing is added and the four definition fields stay null.
        if (XTPMain.headless)
            return;
        addEventDefinition(DEFAULT_EVENT_DEFINITION_EXCHANGE_BECAME_ACTIVE.create(environment));
        addEventDefinition(DEFAULT_EVENT_DEFINITION_EXCHANGE_BECAME_INACTIVE.create(environment));
        // The assignment inside the argument keeps a reference to this instance for sound
        // migration while still adding it to the tree.
        addEventDefinition(volaEventDefinition = DEFAULT_EVENT_DEFINITION_VOLA.create(environment));
        addEventDefinition(DEFAULT_EVENT_DEFINITION_NON_VOLA.create(environment));
        addEventDefinition(inactiveOrderChangeEventDefinition
            = DEFAULT_EVENT_DEFINITION_ORDER_BECAME_INACTIVE.create(environment));
        addEventDefinition(buyExecutionEventDefinition = DEFAULT_EVENT_DEFINITION_BUY.create(environment));
        addEventDefinition(sellExecutionEventDefinition = DEFAULT_EVENT_DEFINITION_SELL.create(environment));
    }

    /**
     * Thin delegate to the tree model; any subtype of EventDefinition is accepted.
     */
    public <T extends EventDefinition<?>> void addEventDefinition(T eventDefinition) {
        environment.getEventTreeModel().addEventDefinition(eventDefinition);
    }

    /**
     * Clears every definition in the tree model, including ones added by load or by other callers,
     * not just the defaults.
     */
    public void dispose() {
        environment.getEventTreeModel().removeAllEventDefinitions();
    }

    /**
     * Migrates the old sound settings into the sounds of the default event definitions.
     * @param oldSoundsEl The settings XML element of the old sound settings.
     * @return true when the element holds old sound settings.
     */
    public boolean migrateOldSoundSettings(UElement oldSoundsEl) {
        // Any element not named "sounds" is rejected with false and nothing is changed.
        if (!"sounds".equals(oldSoundsEl.getNodeName()))
            return false;
        // Each "sound" element is handled on its own; an element that is skipped does not stop the
        // loop.
        UNodeList nodes = oldSoundsEl.getUElementsByTagName("sound");
        for (int nodeNum = 0; nodeNum < nodes.size(); nodeNum++) {
            UElement soundEl = nodes.getElement(nodeNum);
            String type = soundEl.getAttributeValue("type");
            // Sound elements without a type attribute are ignored.
            if (type != null) {
                XTPSkin.SkinSound skinSound;
                // Maps the old type to the skin sound handed to SoundSource.load, and unknown
                // types are skipped; for example type "vola" passes JAZZ_SOUND, and a non-null
                // result becomes the sound of volaEventDefinition.
                if ("execution".equals(type))
                    skinSound = XTPSkin.CLICK_SOUND;
                else if ("vola".equals(type))
                    skinSound = XTPSkin.JAZZ_SOUND;
                else if ("newInactiveOrder".equals(type))
                    skinSound = XTPSkin.PING_SOUND;
                else
                    continue;
                // A null result keeps the default sound already set by the factory.
                SoundSource source = SoundSource.load(soundEl, skinSound);
                if (source == null)
                    continue;
                // The final else is reached only for "newInactiveOrder", since every other type
                // hit continue above. This step needs the default fields to be set, so
                // addDefaultEventDefinitions must have run outside headless mode.
                if ("execution".equals(type)) {
                    buyExecutionEventDefinition.getStandardEventActions().soundSource = source;
                    sellExecutionEventDefinition.getStandardEventActions().soundSource = source;
                } else if ("vola".equals(type))
                    volaEventDefinition.getStandardEventActions().soundSource = source;
                else
                    inactiveOrderChangeEventDefinition.getStandardEventActions().soundSource = source;
                skinSound = XTPSkin.JAZZ_SOUND;
            }
        }
        // Returns true for any "sounds" element, even one with no usable sound children.
        return true;
    }

    @Override
    public void save(UElement parentEl) {
        // One eventSettings element is written per call, with one eventDefinition child per
        // definition. load finds each one's type through its "type" attribute, so saveSettings
        // must write a type that is available.
        UElement eventSettingsEl = parentEl.createChildElement(EVENT_SETTINGS_EL);
        for (EventDefinition<?> definition : environment.getEventTreeModel().getAllEventDefinitions())
            definition.saveSettings(eventSettingsEl.createChildElement(EVENT_DEFINITION_EL));
    }

    @Override
    public boolean load(UElement currentEL) {
        // On a wrong element name, false is returned before anything is changed, so the tree keeps
        // its current definitions.
        if (!EVENT_SETTINGS_EL.equals(currentEL.getNodeName()))
            return false;
        // The tree is cleared first, so saved definitions replace the constructor's defaults; an
        // eventSettings element with no eventDefinition children leaves the tree empty.
        environment.getEventTreeModel().removeAllEventDefinitions();
        for (UElement eventDefinitionEl : currentEL.getUElementsByTagName(EVENT_DEFINITION_EL)) {
            String typeAttrVal = eventDefinitionEl.getAttributeValue("type");
            EventType<?> eventType = environment.findAvailableEventType(typeAttrVal);
            // An unknown type is logged and skipped, and the remaining definitions still load.
            if (eventType == null) {
                logger.warning("Unable to load event definition of type " + typeAttrVal);
            } else {
                // The resolved event type builds the definition from its element, and the result
                // goes into the tree like a default.
                addEventDefinition(eventType.create(environment, eventDefinitionEl));
            }
        }
        // Reports true once the element is recognized, even when some definitions were skipped.
        return true;
    }
}
