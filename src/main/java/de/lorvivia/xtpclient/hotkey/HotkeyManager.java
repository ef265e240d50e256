/*
 * Keeps the table of hotkey definitions the client knows, pairs each with a configuration holding
 * its current keystroke and listeners, and routes key presses to them. The constructor registers
 * the built-in definitions that the environment and the XTPMain switches allow. Later definitions
 * come from addHotkeyDefinition, setKeyStroke, addHotkeyListener or from order hotkeys read from
 * settings. dispatchKeyEvent matches each pressed key against the bound keystrokes, offers a match
 * first to its listeners and then to the definition itself, and ignores repeats until a key is
 * released. save and load write and read the whole map under one hotkeys element, and change
 * listeners hear of additions, removals and keystroke changes made through the public methods.
 */
package de.lorvivia.xtpclient.hotkey;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.FXTradeView;
import de.lorvivia.xtpclient.GridView;
import de.lorvivia.xtpclient.Plugins;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.XTPView;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

public class HotkeyManager implements XTPSettings.SettingsStorable {

    private static final String HOTKEYS_EL = "hotkeys";

    public static final String HOTKEYS_HOTKEY_EL = "hotkey";

    private static final String HOTKEYS_KEEPSELECTION_ATTR = "keepSelection";


    public static String keyStrokeToString(KeyStroke keyStroke) {
        return Util.keyStrokeToString(keyStroke);
    }

    /**
     * Every built-in default is built as a key-release stroke, as are keystrokes read back in
     * HotkeyConfiguration.load, so KeyStroke.equals comparisons among them line up.
     * dispatchKeyEvent compares only key code and modifiers, so the release flag does not stop a
     * match on a key press.
     */
    public static KeyStroke createKeyStroke(int keycode, int modifier) {
        return KeyStroke.getKeyStroke(keycode, modifier, true);
    }


    public static final HotkeyDefinition DESKTOP_SEARCHINSTRUMENT =
        new HotkeyDefinition("desktopSearchInstrument",
            createKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK));

    public static final HotkeyDefinition HELP_OPENMANUAL =
        new HotkeyDefinition("helpOpenManual", createKeyStroke(KeyEvent.VK_F1, 0));

    public static final HotkeyDefinition MENU_SHOWORDERLINE =
        new HotkeyDefinition("oepShowOrderline", createKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK));

    public static final HotkeyDefinition MENU_OPENGENERALSETTINGS =
        new HotkeyDefinition("oepOpenGeneralSettings", createKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_DOWN_MASK));

    /**
     * A definition built with a null keystroke starts unbound and cannot fire until a keystroke is
     * set or loaded.
     */
    public static final HotkeyDefinition MENU_SAVEENVIRONMENT =
        new HotkeyDefinition("menuSaveEnvironment", null);

    public static final HotkeyDefinition MENU_MANAGELAYOUTS =
        new HotkeyDefinition("menuManageLayouts", null);

    public static final HotkeyDefinition MENU_SAVEACTIVELAYOUT =
        new HotkeyDefinition("menuSaveActiveLayout", null);

    public static final HotkeyDefinition MENU_USERLOGOUT =
        new HotkeyDefinition("menuUserLogout", null);

    public static final HotkeyDefinition MENU_QUIT =
        new HotkeyDefinition("menuQuit", null);

    public static final HotkeyDefinition OEP_SETBUY =
        new HotkeyDefinition("oepSetBuy", createKeyStroke(KeyEvent.VK_F2, 0));

    public static final HotkeyDefinition OEP_SETSELL =
        new HotkeyDefinition("oepSetSell", createKeyStroke(KeyEvent.VK_F3, 0));

    public static final HotkeyDefinition OEP_CLEAR =
        new HotkeyDefinition("oepClear", createKeyStroke(KeyEvent.VK_F4, 0));

    public static final HotkeyDefinition OEP_SETTINGS =
        new HotkeyDefinition("oepSettings", createKeyStroke(KeyEvent.VK_F9, 0));

    public static final HotkeyDefinition GRID_CENTRE =
        new HotkeyDefinition("centreGrid", null);

    public static final HotkeyDefinition GRID_CENTRE_ALL =
        new HotkeyDefinition("centreAllGrids", null);

    public static final HotkeyDefinition TRADES_COMBINE =
        new HotkeyDefinition("combineTrades", null);
    public static final HotkeyDefinition TRADES_DECOMBINE =
        new HotkeyDefinition("decombineTrades", null);

    /**
     * Twelve size-button definitions, indexed 0 to 11 by getEditableSizeButtonDefinition; all
     * start unbound.
     */
    private static final HotkeyDefinition[] EDITABLE_SIZEBUTTON_DEFINITIONS = new HotkeyDefinition[] {
        new HotkeyDefinition("b1", null),
        new HotkeyDefinition("b2", null),
        new HotkeyDefinition("b3", null),
        new HotkeyDefinition("b4", null),
        new HotkeyDefinition("b5", null),
        new HotkeyDefinition("b6", null),
        new HotkeyDefinition("b7", null),
        new HotkeyDefinition("b8", null),
        new HotkeyDefinition("b9", null),
        new HotkeyDefinition("b10", null),
        new HotkeyDefinition("b11", null),
        new HotkeyDefinition("b12", null),
    };

    /**
     * An index outside 0 to 11 throws ArrayIndexOutOfBoundsException. The constructor registers
     * these only when a grid or FX trade view may be created by the user, but this getter returns
     * them either way.
     */
    public static HotkeyDefinition getEditableSizeButtonDefinition(int ix) {
        return EDITABLE_SIZEBUTTON_DEFINITIONS[ix];
    }

    /**
     * These are registered first and unconditionally with common editing and window keystrokes, so
     * isKeyStrokeAlreadyInUse reports them by description and dispatchKeyEvent matches them like
     * any other entry.
     */
    private static final HotkeyDefinition[] CONFLICT_HOTKEYS = new HotkeyDefinition[] {
        new ConflictHotkeyDefinition("cut", createKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK)),
        new ConflictHotkeyDefinition("copy", createKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK)),
        new ConflictHotkeyDefinition("paste", createKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK)),
        new ConflictHotkeyDefinition("selectAll", createKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK)),
        new ConflictHotkeyDefinition("closeView", createKeyStroke(KeyEvent.VK_F4, KeyEvent.CTRL_DOWN_MASK)),
        new ConflictHotkeyDefinition("restore", createKeyStroke(KeyEvent.VK_F5, KeyEvent.CTRL_DOWN_MASK)),
        new ConflictHotkeyDefinition("activate", createKeyStroke(KeyEvent.VK_F6, KeyEvent.CTRL_DOWN_MASK)),
        new ConflictHotkeyDefinition("move", createKeyStroke(KeyEvent.VK_F7, KeyEvent.CTRL_DOWN_MASK)),
        new ConflictHotkeyDefinition("resize", createKeyStroke(KeyEvent.VK_F8, KeyEvent.CTRL_DOWN_MASK)),
        new ConflictHotkeyDefinition("minimise", createKeyStroke(KeyEvent.VK_F9, KeyEvent.CTRL_DOWN_MASK)),
        new ConflictHotkeyDefinition("maximise", createKeyStroke(KeyEvent.VK_F10, KeyEvent.CTRL_DOWN_MASK)),
        new ConflictHotkeyDefinition("closeWindow", createKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_DOWN_MASK)),
    };

    /**
     * Mutable per-definition state: the keystroke currently bound, which starts as the
     * definition's default, and the listeners consulted before the definition acts.
     */
    public static class HotkeyConfiguration {
        protected static final String ATTRIBUTE_HOTKEY_KEYCODE = "keycode";
        protected static final String ATTRIBUTE_HOTKEY_KEYMODIFIER = "keymodifiers";

        private final HotkeyDefinition definition;
        private KeyStroke keyStroke;
        
        /**
         * Listeners run in insertion order in dispatchKeyEvent; the first one returning true stops
         * both the rest and the definition's own action.
         */
        private List<HotkeyListener> listeners = new ArrayList<>();

        public HotkeyConfiguration(HotkeyDefinition definition) {
            this.definition = definition;
            this.keyStroke = definition.getDefaultKeyStroke();
        }

        public HotkeyDefinition getDefinition() {
            return definition;
        }
        
        public void addListener(HotkeyListener listener) {
            listeners.add(listener);
        }

        public void removeListener(HotkeyListener listener) {
            listeners.remove(listener);
        }

        public String getKeyStrokeAsString() {
            return keyStrokeToString(keyStroke);
        }

        public KeyStroke getKeyStroke() {
            return keyStroke;
        }

        /**
         * A null keystroke unbinds the definition: dispatch skips it and save writes no key
         * attributes.
         */
        public void setKeystroke(KeyStroke keyStroke) {
            this.keyStroke = keyStroke;
        }

        public List<HotkeyListener> getListeners() {
            return listeners;
        }
        
        /**
         * The definition creates the element. Key attributes are added only when it did and a
         * keystroke is bound, so an unbound hotkey is saved without them and loads back as
         * unbound.
         */
        public UElement save(UElement settingsEl){
            UElement hotkeyEl = definition.save(settingsEl);
            if (hotkeyEl != null && keyStroke != null) {
                hotkeyEl.setAttribute(ATTRIBUTE_HOTKEY_KEYCODE, Integer.toString(keyStroke.getKeyCode()));
                hotkeyEl.setAttribute(ATTRIBUTE_HOTKEY_KEYMODIFIER, Integer.toString(keyStroke.getModifiers()));
            }
            return hotkeyEl;
        }
        
        public void load(UElement hotkeyEl) {
            String keyCodeStr = hotkeyEl.getAttributeValue(ATTRIBUTE_HOTKEY_KEYCODE);
            String keyModifiersStr = hotkeyEl.getAttributeValue(ATTRIBUTE_HOTKEY_KEYMODIFIER);
            // If either attribute is missing, the binding is cleared, even when the definition has
            // a default keystroke.
            if (keyCodeStr == null || keyModifiersStr == null) {
                setKeystroke(null);
                return;
            }
            // Unparseable numbers leave the current keystroke unchanged; for example, keycode "70"
            // with modifiers "x" keeps whatever was bound before, usually the default.
            try {
                int keycode = Integer.parseInt(keyCodeStr);
                int modifiers = Integer.parseInt(keyModifiersStr);
                KeyStroke keyStroke = KeyStroke.getKeyStroke(keycode, modifiers, true);
                setKeystroke(keyStroke);
            } catch (NumberFormatException ex) {
            }
        }
    }

    /**
     * Receives notices from the fire methods. The constructor's registrations and the order
     * hotkeys added in loadHotkeyDefinition do not pass through them.
     */
    public interface DefinitionListChangeListener {
        public void hotkeyDefinitionChanged(HotkeyDefinition hotkeyDefinition);
        public void hotkeyDefinitionAdded(HotkeyDefinition hotkeyDefinition);
        public void hotkeyDefinitionRemoved(HotkeyDefinition hotkeyDefinition);
    }

    private boolean disableDispatching = false;
    private boolean hotkeySelectionKept = false;
    /**
     * Set when a press matches a hotkey and cleared by the next release of any key, so
     * auto-repeated presses of a held hotkey fire it once.
     */
    private boolean waitingForKeyRelease;
    private final XTPEnvironment environment;

    /**
     * Keyed by definition using map equality, so a definition is registered at most once.
     * Iteration follows HashMap order, not registration order.
     */
    private Map<HotkeyDefinition, HotkeyConfiguration> definitionsToConfigurations = new HashMap<>();

    private List<DefinitionListChangeListener> definitionListChangeListeners = new ArrayList<>();


    /**
     * Conflict hotkeys go in first; the rest depend on which views the environment offers for user
     * creation and on XTPMain switches. No listener can be registered yet, so the no-notify form
     * is used throughout.
     */
    public HotkeyManager(XTPEnvironment environment) {
        this.environment = environment;

        for (HotkeyDefinition def : CONFLICT_HOTKEYS) {
            addHotkeyDefinitionNoNotify(def);
        }
        if (shouldAddViewHotkey(GridView.getViewDescription())
            || shouldAddViewHotkey(FXTradeView.getViewDescription())) {
            for (HotkeyDefinition def : EDITABLE_SIZEBUTTON_DEFINITIONS) {
                addHotkeyDefinitionNoNotify(def);
            }
        }
        if (XTPMain.isCombinedTradesEnabled()) {
            addHotkeyDefinitionNoNotify(TRADES_COMBINE);
            addHotkeyDefinitionNoNotify(TRADES_DECOMBINE);
        }

        addHotkeyDefinitionNoNotify(HELP_OPENMANUAL);

        if (shouldAddViewHotkey(GridView.getViewDescription())) {
            addHotkeyDefinitionNoNotify(GRID_CENTRE);
            addHotkeyDefinitionNoNotify(GRID_CENTRE_ALL);
        }

        if (XTPMain.orderLine_enabled) {
            addHotkeyDefinitionNoNotify(OEP_SETBUY);
            addHotkeyDefinitionNoNotify(OEP_SETSELL);
            addHotkeyDefinitionNoNotify(OEP_CLEAR);
            addHotkeyDefinitionNoNotify(OEP_SETTINGS);
            addHotkeyDefinitionNoNotify(MENU_SHOWORDERLINE);
        }
        addHotkeyDefinitionNoNotify(MENU_OPENGENERALSETTINGS);
        addHotkeyDefinitionNoNotify(MENU_SAVEENVIRONMENT);
        if (environment.getWorksheetLayouts().isWorksheetLayoutsSupportEnabled()) {
            addHotkeyDefinitionNoNotify(MENU_MANAGELAYOUTS);
            addHotkeyDefinitionNoNotify(MENU_SAVEACTIVELAYOUT);
        }
        if (XTPMain.customer_cd) {
            addHotkeyDefinitionNoNotify(DESKTOP_SEARCHINSTRUMENT);
            addHotkeyDefinitionNoNotify(MENU_QUIT);
        } else {
            addHotkeyDefinitionNoNotify(MENU_USERLOGOUT);
        }

        // A plugin view contributes its own definition only when shouldAddViewHotkey accepts the
        // view and the view supplies one.
        for (XTPView.Description<?> viewDescription : Plugins.getViewDescriptions()) {
            if (shouldAddViewHotkey(viewDescription)) {
                ViewDescriptionHotkeyDefinition def = viewDescription.getHotkeyDefinition();
                if (def != null)
                    addHotkeyDefinitionNoNotify(def);
            }
        }
    }

    public void setHotkeySelectionKept(boolean keep) {
        hotkeySelectionKept = keep;
    }

    public boolean isHotkeySelectionKept() {
        return hotkeySelectionKept;
    }

    /**
     * Returns true only for a new definition, which gets a fresh configuration holding its default
     * keystroke. An existing definition keeps its configuration, binding and listeners.
     */
    private boolean addHotkeyDefinitionNoNotify(HotkeyDefinition hotkeyDefinition) {
        if(!definitionsToConfigurations.containsKey(hotkeyDefinition)) {
            definitionsToConfigurations.put(hotkeyDefinition, new HotkeyConfiguration(hotkeyDefinition));
            return true;
        }
        return false;
    }

    private boolean shouldAddViewHotkey(XTPView.Description<?> viewDescription) {
        return environment.isAvailableViewDescription(viewDescription)
            && !viewDescription.isFlagSet(XTPView.Description.Flag.PROHIBITS_USER_CREATION);
    }

    /**
     * Fires the added notice only when the definition was not yet registered.
     */
    public void addHotkeyDefinition(HotkeyDefinition hotkeyDefinition) {
        if (addHotkeyDefinitionNoNotify(hotkeyDefinition)) {
            fireHotkeyDefinitionAdded(hotkeyDefinition);
        }
    }

    public void removeHotkeyDefinition(HotkeyDefinition hotkeyDefinition) {
        if (definitionsToConfigurations.remove(hotkeyDefinition) != null) {
            fireHotkeyDefinitionRemoved(hotkeyDefinition);
        }
    }

    /**
     * Returns a copy, so callers can iterate while definitions change; its order is unspecified.
     */
    public List<HotkeyDefinition> getHotkeyDefinitions() {
        return new ArrayList<>(definitionsToConfigurations.keySet());
    }

    public List<OrderFunctionHotkeyDefinition> getOrderFunctionHotkeyDefinitions() {
        List<OrderFunctionHotkeyDefinition> list = new ArrayList<>();
        for (HotkeyDefinition def : definitionsToConfigurations.keySet()) {
            if (def instanceof OrderFunctionHotkeyDefinition) {
                list.add((OrderFunctionHotkeyDefinition)def);
            }
        }
        return list;
    }

    private Collection<HotkeyConfiguration> getHotkeyConfigurations() {
        return definitionsToConfigurations.values();
    }

    private HotkeyConfiguration getHotkeyConfiguration(HotkeyDefinition hotkeyDefinition) {
        return definitionsToConfigurations.get(hotkeyDefinition);
    }

    /**
     * Registers the definition if needed, firing an added notice, so the lookup below is never
     * null. It then fires a changed notice even when the keystroke is the same; passing null
     * unbinds the definition.
     */
    public void setKeyStroke(HotkeyDefinition hotkeyDefinition, KeyStroke keyStroke) {
        addHotkeyDefinition(hotkeyDefinition);

        HotkeyConfiguration conf = getHotkeyConfiguration(hotkeyDefinition);
        conf.setKeystroke(keyStroke);
    
        fireHotkeyDefinitionChanged(hotkeyDefinition);
    }

    /**
     * Returns null both for an unregistered definition and for a registered one without a binding.
     */
    public KeyStroke getKeyStroke(HotkeyDefinition hotkeyDefinition) {
        HotkeyConfiguration conf = getHotkeyConfiguration(hotkeyDefinition);
        if (conf == null) {
            return null;
        } else {
            return conf.getKeyStroke();
        }
    }

    /**
     * Registers the definition if needed, so a listener can be attached before any keystroke is
     * set.
     */
    public void addHotkeyListener(HotkeyDefinition hotkeyDefinition, HotkeyListener listener) {
        addHotkeyDefinition(hotkeyDefinition);
        HotkeyConfiguration conf = getHotkeyConfiguration(hotkeyDefinition);
        conf.addListener(listener);
    }

    public void removeHotkeyListener(HotkeyDefinition hotkeyDefinition, HotkeyListener listener) {
        HotkeyConfiguration conf = getHotkeyConfiguration(hotkeyDefinition);
        if (conf == null) {
            return;
        }
        conf.removeListener(listener);
    }

    /**
     * Returns the description of a configuration whose keystroke equals ks, or null when none does
     * or ks is null; KeyStroke.equals also compares the release flag. With several matches, the
     * one found first in map order is named.
     */
    public String isKeyStrokeAlreadyInUse(KeyStroke ks) {
        if (ks == null) return null;
        for (HotkeyConfiguration hotkeyConf : getHotkeyConfigurations()) {
            if (ks.equals(hotkeyConf.getKeyStroke())) {
                return hotkeyConf.getDefinition().getDescription();
            }
        }
        return null;
    }

    public void setDisableDispatching(boolean disableDispatching) {
        this.disableDispatching = disableDispatching;
    }

    /**
     * Only KEY_PRESSED events can trigger a hotkey; releases just clear the repeat guard, and all
     * other event types are ignored. Returns true when a listener or the definition handled the
     * event.
     */
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (disableDispatching) return false;
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            if (waitingForKeyRelease) return false;
        } else if (e.getID() == KeyEvent.KEY_RELEASED) {
            waitingForKeyRelease = false;
            return false;
        } else {
            return false;
        }
        // The environment is looked up afresh for each event rather than taken from the field;
        // when none is current, nothing fires.
        XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment();
        if (environment == null) return false;
        // The active view may be null and is passed on unchanged;
        // OrderFunctionHotkeyDefinition.perform returns false for it.
        XTPView view = environment.findActiveView();
        for (HotkeyConfiguration conf : getHotkeyConfigurations()) {
            KeyStroke keyStroke = conf.getKeyStroke();
            if (keyStroke == null) continue;
            KeyStroke eventKeyStroke = KeyStroke.getKeyStrokeForEvent(e);
            // Only key code and modifiers are compared, so a key-release stroke matches the
            // pressed event. The first matching configuration in map order handles the event, and
            // others bound to the same keystroke are not tried.
            if (keyStroke.getKeyCode() == eventKeyStroke.getKeyCode() && keyStroke.getModifiers() == eventKeyStroke.getModifiers()) {
                // Set before the handlers run, so even a match that nobody handles suppresses
                // repeats until a release.
                waitingForKeyRelease = true;
                
                for (HotkeyListener listener : conf.getListeners()) {
                    if (listener.hotkeyTriggered(conf.getDefinition(), view, keyStroke)) {
                        return true;
                    }
                }
                
                // No listener consumed the event, so the definition's own action decides the
                // result.
                return conf.getDefinition().perform(view, keyStroke);
            }
        }

        return false;
    }

    /**
     * Writes one hotkeys element holding the keep-selection flag and one entry per registered
     * configuration, in the form HotkeyConfiguration.save produces.
     */
    @Override
    public void save(UElement parentEL) {
        UElement hotkeysEl = parentEL.createChildElement(HOTKEYS_EL);
        hotkeysEl.setAttribute(HOTKEYS_KEEPSELECTION_ATTR, hotkeySelectionKept);
        for (HotkeyConfiguration conf : getHotkeyConfigurations()) {
            conf.save(hotkeysEl);
        }
    }

    /**
     * Any element not named hotkeys is rejected with false. A missing keep-selection attribute
     * resets the flag to false.
     */
    @Override
    public boolean load(UElement hotkeysEl) {
        if (!HOTKEYS_EL.equals(hotkeysEl.getNodeName())) {
            return false;
        }
        setHotkeySelectionKept(hotkeysEl.getBooleanAttribute(HOTKEYS_KEEPSELECTION_ATTR, false));
        UNodeList entries = hotkeysEl.getUElementsByTagName(HOTKEYS_HOTKEY_EL);
        if (entries != null) {
            for (UElement hotkeyEl : entries) {
                loadHotkeyDefinition(hotkeyEl, environment);
            }
        }
        return true;
    }

    /**
     * Order hotkeys are created as new definitions; any other type is applied
     * to the first existing configuration of that type.
     */
    public void loadHotkeyDefinition(UElement hotkeyEl, XTPEnvironment environment) {
        // Entries without a type are skipped.
        String type = hotkeyEl.getAttribute("type", null);
        if (type == null) {
            return;
        } else if (type.equals(OrderFunctionHotkeyDefinition.TYPE)) {
          // Each order entry becomes a new definition whose function and keystroke are both read
          // from this element. It is put straight into the map, with no added notice.
          OrderFunctionHotkeyDefinition ofDef = new OrderFunctionHotkeyDefinition(environment);
          ofDef.load(hotkeyEl);
          HotkeyConfiguration ofConf = new HotkeyConfiguration(ofDef);
          ofConf.load(hotkeyEl);
          definitionsToConfigurations.put(ofDef, ofConf);
          return;
        }
        // Other entries update only a definition already registered by the constructor or by
        // callers. An entry whose type matches none, for example one for a view not available now,
        // is dropped.
        for (HotkeyConfiguration conf : getHotkeyConfigurations()) {
            if (type.equals(conf.getDefinition().getType())) {
                conf.load(hotkeyEl);
                return;
            }
        }
    }

    public void addDefinitionListChangeListener(DefinitionListChangeListener listener) {
        definitionListChangeListeners.add(listener);
    }

    public void removeDefinitionListChangeListener(DefinitionListChangeListener listener) {
        if (definitionListChangeListeners.contains(listener)) {
            definitionListChangeListeners.remove(listener);
        }
    }

    /**
     * Returns a snapshot, so a listener may add or remove listeners while a notice is being
     * delivered.
     */
    private DefinitionListChangeListener[] getDefinitionListChangeListeners() {
        return definitionListChangeListeners.toArray(
                new DefinitionListChangeListener[definitionListChangeListeners.size()]);
    }

    /**
     * Public, unlike the added and removed notices; setKeyStroke calls it after every keystroke
     * change.
     */
    public void fireHotkeyDefinitionChanged(HotkeyDefinition hotkeyDefinition) {
        for (DefinitionListChangeListener listener : getDefinitionListChangeListeners()) {
            listener.hotkeyDefinitionChanged(hotkeyDefinition);
        }
    }

    private void fireHotkeyDefinitionAdded(HotkeyDefinition def) {
        for (DefinitionListChangeListener listener : getDefinitionListChangeListeners()) {
            listener.hotkeyDefinitionAdded(def);
        }
    }

    private void fireHotkeyDefinitionRemoved(HotkeyDefinition def) {
        for (DefinitionListChangeListener listener : getDefinitionListChangeListeners()) {
            listener.hotkeyDefinitionRemoved(def);
        }
    }
}
