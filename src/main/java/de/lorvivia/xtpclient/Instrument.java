package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.scripting.ScriptGettable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Instrument implements LookupElement, Comparable<Instrument> {
    private static final Logger logger = Logger.getLogger(Instrument.class.getName());

    public static final String CFI_UNKNOWN = "XXXXXX";

    public static final String MSPID = StringPools.pool("MSPID", StringPools.SYMBOL_TYPE_POOL);
    public static final String WKN = StringPools.pool("WKN", StringPools.SYMBOL_TYPE_POOL);
    public static final String PRIIP = StringPools.pool("PRIIP", StringPools.SYMBOL_TYPE_POOL);

    public enum Type {
        /**
         * Matches every six-character CFI that no other pattern matches. For example, "DC...." is
         * caught here by D[^B]. This is why cfiToType finds a match for every six-character input.
         */
        UNKNOWN('X', "[^DEFMORS].....|D[^B]....|E[^MSU]....|M[^R]....|MR[^CI]...|R[^WS]....|S[^E]....", "Instrument.type.unknown"),
        /**
         * The patterns are tried in declaration order and the first match wins. UNKNOWN comes
         * first, but its pattern excludes the prefixes listed below.
         */
        STOCK('S', "ES....", "Instrument.type.stock"),
        PARTICIPATION_CERTIFICATE('S', "EM....", "Instrument.type.participationCertificate"),
        FUTURE('F', "F.....", "Instrument.type.future"),
        OPTION('O', "O.....", "Instrument.type.option"),
        CERTIFICATE('W', "SE....", "Instrument.type.certificate"),
        WARRANT('W', "RW....", "Instrument.type.warrant"),
        SUBSCRIPTION_RIGHT('S', "RS....", "Instrument.type.subscriptionRight"),
        INDEX('I', "MRI...", "Instrument.type.index"),
        CROSSRATE_FX('C', "MRC...", "Instrument.type.crossrateFX"),
        BOND('B', "DB....", "Instrument.type.bond"),
        /**
         * ETF and FUND split the same "EU" prefix on the last character: a final 'E' is ETF, and
         * anything else is FUND.
         */
        ETF('F', "EU...E", "Instrument.type.etf"),
        FUND('U', "EU...[^E]", "Instrument.type.fund");

        /**
         * Several types share one legacy character, for example 'S' and 'W'. getTypeFromLegacyChar
         * therefore maps each character back to only one of them.
         */
        public final char legacyTypeChar;
        private final String displayNameKey;
        public final Pattern cfiPattern;

        private Type(char typeChar, String cfiSearchRegex, String displayNameKey) {
            this.legacyTypeChar = typeChar;
            this.cfiPattern = Pattern.compile(cfiSearchRegex);
            this.displayNameKey = displayNameKey;
        }

        public String getDisplayName() {
            return Messages.getString(displayNameKey);
        }
    }

    public enum PriipStatus {
        NOT_PRIIP_RELEVANT("0"),
        PRIIP_RELEVANT_WITHOUT_KID("1"),
        PRIIP_RELEVANT_WITH_KID("2");

        /**
         * Built after the constants exist, since enum static fields are initialized after the enum
         * values.
         */
        private static final Map<String,PriipStatus> valuesByCode = createValuesByCode();

        /**
         * Returns null for any code not listed, including null.
         */
        public static PriipStatus findPriipStatus(String code) {
            return valuesByCode.get(code);
        }

        private static Map<String,PriipStatus> createValuesByCode() {
            Map<String,PriipStatus> map = new HashMap<>();
            for (PriipStatus value : values()) {
                map.put(value.code, value);
            }
            return Collections.unmodifiableMap(map);
        }

        private String code;

        private PriipStatus(String code) {
            this.code = code;
        }
    }

    static Type cfiToType(String cfi) {
        for (Type type : Type.values()) {
            if (type.cfiPattern.matcher(cfi).matches()) {
                return type;
            }
        }
        // Should not happen for six-character CFIs, as the patterns together cover all of them.
        assert false : "CFI unexpectedly not matched: " + cfi;
        logger.severe("CFI unexpectedly not matched: " + cfi);
        return Type.UNKNOWN;
    }

    static Type getTypeFromLegacyChar(char legacyTypeChar) {
        switch (legacyTypeChar) {
        case 'S':
            return Type.STOCK;
        case 'F':
            return Type.FUTURE;
        case 'O':
            return Type.OPTION;
        case 'W':
            return Type.WARRANT;
        case 'C':
            return Type.CROSSRATE_FX;
        case 'I':
            return Type.INDEX;
        case 'B':
            return Type.BOND;
        case 'U':
            return Type.FUND;
        default:
            return Type.UNKNOWN;
        }
    }

    /**
     * The legacy character is consulted only when the CFI classifies as UNKNOWN, for example a
     * CFI_UNKNOWN dummy with 'S' becomes STOCK.
     */
    private static Type getType(String cfi, char legacyTypeChar) {
        Type type = cfiToType(cfi);
        if (type == Type.UNKNOWN) {
            type = getTypeFromLegacyChar(legacyTypeChar);
        }
        return type;
    }

    /**
     * One shared instance per ID. Guarded by the class lock through the static synchronized
     * methods.
     */
    protected static final Map<String,Instrument> instruments = new HashMap<>();

    public static synchronized Instrument findInstrument(String id) {
        return instruments.get(id);
    }

    public static Instrument createDummyInstrument(String isin) {
        // CFI_UNKNOWN falls to UNKNOWN by CFI, so the 'S' makes the dummy a STOCK.
        return new Instrument(isin, CFI_UNKNOWN, 'S', "Dummy", null, "XTR", 1.0, "XTR", 0, 0.0);
    }

    /**
     * Returns the cached instrument for the given id. If none is cached yet, a new one is created and cached;
     * otherwise the cached one is reinitialized with the given data.
     *
     * @param id ID for the instrument.
     * @param cfi CFI code of the instrument.
     * @param type Legacy type character of the instrument.
     * @param name Name of the instrument.
     * @param symbols Symbols of the instrument by symbol type; can be null.
     * @param exchangeIDs Semicolon-separated list of exchange IDs.
     * @param priceFactor Price factor of the instrument.
     * @param homeExchangeID Home exchange of the instrument, if known; can be null.
     * @param lastDayTotalSize Traded size on the last trading day, if known.
     * @param lastDayReferencePrice Reference price of the last trading day.
     *
     * @return not null
     */
    public static synchronized Instrument createInstrument(String id, String cfi, char type, String name, Map<String,String> symbols, String exchangeIDs, double priceFactor, String homeExchangeID, long lastDayTotalSize, double lastDayReferencePrice) {
        // An existing instance is updated in place, so every holder of the reference sees the new
        // data and its listeners are notified by set().
        Instrument i = findInstrument(id);
        if (i == null) {
            i = new Instrument(id, cfi, type, name, symbols, exchangeIDs, priceFactor, homeExchangeID, lastDayTotalSize, lastDayReferencePrice);
            instruments.put(i.getID(), i);
        } else {
            i.set(id, cfi, type, name, symbols, exchangeIDs, priceFactor, homeExchangeID, lastDayTotalSize, lastDayReferencePrice);
        }
        return i;
    }

    private String isin;
    private Type type = Type.UNKNOWN;
    private String cfi;
    private String name;
    private Map<String,String> symbols;
    private double priceFactor;
    private Exchange homeExchange;
    private List<Exchange> exchanges = new ArrayList<>();
    private List<Exchange> unmodifiableExchanges = Collections.unmodifiableList(exchanges);
    protected List<InstrumentChangeListener> changeListeners;
    private Instrument replacement;
    private long lastDayTotalSize;
    private double lastDayReferencePrice;
    private PriipStatus priipStatus;

    /**
     * Creates an instrument. Use the factory method createInstrument instead, which caches the instruments.
     *
     * @param isin ID of the instrument.
     * @param cfi CFI code of the instrument.
     * @param legacyTypeChar Legacy type character of the instrument.
     * @param name Name of the instrument.
     * @param symbols Symbols of the instrument by symbol type; can be null.
     * @param exchanges Semicolon-separated list of exchange IDs.
     * @param priceFactor Price factor of the instrument.
     * @param homeExchange Home exchange ID of the instrument; can be null.
     * @param lastDayTotalSize Traded size on the last trading day, if known.
     * @param lastDayReferencePrice Reference price of the last trading day.
     */
    protected Instrument(String isin, String cfi, char legacyTypeChar, String name, Map<String,String> symbols, String exchanges, double priceFactor, String homeExchange, long lastDayTotalSize, double lastDayReferencePrice) {
        super();
        set(isin, cfi, legacyTypeChar, name, symbols, exchanges, priceFactor, homeExchange, lastDayTotalSize, lastDayReferencePrice);
    }

    /**
     * This method may be used to reinitialize the instrument object and notifies the change listeners afterwards.
     *
     * Do not use this method, use factory method createInstrument above instead.
     *
     * @param id ID of the instrument.
     * @param cfi CFI code of the instrument.
     * @param legacyTypeChar Legacy type character of the instrument.
     * @param name Name of the instrument.
     * @param symbols Symbols of the instrument by symbol type; can be null.
     * @param exchanges Semicolon-separated list of exchange IDs.
     * @param priceFactor Price factor of the instrument.
     * @param homeExchange Home exchange ID of the instrument; can be null.
     * @param lastDayTotalSize Traded size on the last trading day, if known.
     * @param lastDayReferencePrice Reference price of the last trading day.
     *
     * @see #createInstrument
     */
    protected void set(String id, String cfi, char legacyTypeChar, String name, Map<String,String> symbols, String exchanges, double priceFactor, String homeExchange, long lastDayTotalSize, double lastDayReferencePrice) {
        // Callers must pass a six-character CFI. The type patterns rely on this length.
        assert cfi != null && cfi.length() == 6;
        this.isin = id;
        this.cfi = cfi;
        this.type = getType(cfi, legacyTypeChar);

        this.name = name;

        // This must run before symbols is wrapped, because it removes the PRIIP entry from the
        // caller's map. The stored view therefore never contains PRIIP.
        this.priipStatus = determinePriipStatus(symbols);

        if (symbols == null || symbols.isEmpty()) {
            this.symbols = Collections.emptyMap();
        } else {
            // The map is wrapped, not copied, so later changes by the caller to the same map show
            // through.
            this.symbols = Collections.unmodifiableMap(symbols);
        }

        this.priceFactor = priceFactor;

        if (homeExchange != null) {
            this.homeExchange = Exchange.getExchange(homeExchange);
        } else {
            this.homeExchange = null;
        }
        this.lastDayTotalSize = lastDayTotalSize;
        this.lastDayReferencePrice = lastDayReferencePrice;

        // Manage the exchanges.
        synchronized (this.unmodifiableExchanges) {
            this.exchanges.clear();
            if (exchanges != null) {
                StringTokenizer tok = new StringTokenizer(exchanges, ";", false);
                while (tok.hasMoreTokens()) {
                    // IDs that Exchange.getExchange cannot resolve are dropped silently. The list
                    // may therefore be shorter than the input, or empty.
                    Exchange ex = Exchange.getExchange(tok.nextToken());
                    if (ex != null) {
                        this.exchanges.add(ex);
                    }
                }
            } else {
                logger.warning("ERROR! Quoteserver returning rubbish entries without exchange!");
            }
        }

        // Notify the change listeners.
        fireInstrumentChanged(this);
    }

    /**
     * A missing map, a missing entry and an unknown code all yield NOT_PRIIP_RELEVANT. Only a
     * valid code is removed from the map.
     */
    private PriipStatus determinePriipStatus(Map<String,String> symbols) {
        if (symbols == null) {
            return PriipStatus.NOT_PRIIP_RELEVANT;
        }

        String priipCode = symbols.get(PRIIP);
        if (priipCode == null) {
            return PriipStatus.NOT_PRIIP_RELEVANT;
        }

        PriipStatus priipStatus = PriipStatus.findPriipStatus(priipCode);
        if (priipStatus == null) {
            logger.warning("Encountered invalid PRIIP symbol: " + priipCode);
            return PriipStatus.NOT_PRIIP_RELEVANT;
        }

        // Remove the PRIIP entry from the symbols:

        symbols.remove(PRIIP);

        // And return the status:

        return priipStatus;
    }

    public String getCFI() {
        return cfi;
    }

    public boolean isPotentiallyTradeable() {
        switch (type) {
        case INDEX:
            return false;
        default:
            return true;
        }
    }

    public boolean isDifferentialContract() {
        switch (type) {
        case FUTURE:
        case CROSSRATE_FX:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns true if at least one of the exchanges permits quote requests.
     */
    public boolean isQuoteRequestEverAvailableSomewhere() {
        for (Exchange exchange : exchanges) {
            if (exchange.isQuoteRequestPermitted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if at least one of the exchanges permits quote requests and is not quote-only.
     */
    public boolean isQuoteRequestCurrentlyAvailableSomewhere() {
        for (Exchange exchange : exchanges) {
            if (!exchange.isQuoteOnly() && exchange.isQuoteRequestPermitted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Let all current listeners refresh themselves.
     */
    protected synchronized void fireInstrumentChanged(Instrument from) {
        if (changeListeners == null) {
            return;
        }
        for (InstrumentChangeListener icl : changeListeners) {
            icl.instrumentChanged(from, this);
        }
    }

    /**
     * Moves the listeners over to this instance and marks from as replaced. After this, calls to
     * add or remove listeners on from are forwarded here.
     */
    protected void takeChangeListeners(Instrument from) {
        this.changeListeners = from.changeListeners;
        from.replacement = this;
        from.changeListeners = null;
    }

    /**
     * Add change listener.
     *
     * @param icl listener to add. Already registered listeners are skipped.
     */
    public synchronized void addChangeListener(InstrumentChangeListener icl) {
        if (replacement != null) {
            // Replaced: register with the replacement and tell the listener about it.
            replacement.addChangeListener(icl);
            // The listener is told immediately with old and new instance, so it can switch its
            // reference.
            icl.instrumentChanged(this, replacement);
            return;
        }
        if (changeListeners == null) {
            changeListeners = new ArrayList<>();
        }
        if (!changeListeners.contains(icl)) {
            changeListeners.add(icl);
        }
    }

    /**
     * Remove a previously added listener.
     *
     * @param icl listener to remove.
     */
    public synchronized void removeChangeListener(InstrumentChangeListener icl) {
        // Fails when assertions are on and no listener was ever added, even if this instance has a
        // replacement.
        assert changeListeners != null;
        if (replacement != null) {
            // Replaced: remove the listener from the replacement.
            replacement.removeChangeListener(icl);
            return;
        }
        // Listeners are compared with equals. Removing a listener that is not present does
        // nothing.
        changeListeners.remove(icl);
    }

    @ScriptGettable
    @Override
    public String getID() {
        return isin;
    }

    /**
     * Get a symbol for the given symbol type.
     */
    public String getSymbol(String symbolType) {
        return symbols.get(symbolType);
    }

    /**
     * Get the WKN, or the MSPID if XTPMain.isMSPIDAlwaysWKN() is true and no WKN is available.
     */
    public String getWKN() {
        String wkn = getSymbol(WKN);
        // The MSPID fallback is used only when the global setting is on.
        if (wkn == null && XTPMain.isMSPIDAlwaysWKN()) {
            wkn = getSymbol(MSPID);
        }
        return wkn;
    }

    public Type getType() {
        return type;
    }

    @ScriptGettable(id="type")
    public String getTypeDisplayName() {
        return type.getDisplayName();
    }

    public String getISIN() {
        return this.isin;
    }

    @ScriptGettable(id="")
    @Override
    public String getSymbol() {
        return this.isin;
    }

    @ScriptGettable
    public String getName() {
        return name;
    }

    public List<Exchange> getExchanges() {
        return unmodifiableExchanges;
    }

    public Exchange getHomeExchange() {
        return this.homeExchange;
    }

    public double getPriceFactor() {
        return priceFactor;
    }

    public long getLastDayTotalSize() {
        return lastDayTotalSize;
    }

    public double getLastDayReferencePrice() {
        return lastDayReferencePrice;
    }

    public PriipStatus getPriipStatus() {
        return priipStatus;
    }

    @Override
    public String toString() {
        return "[" + getClass() + ": id=" + getID() + "]";
    }

    @Override
    public int compareTo(Instrument o) {
        // Ordered by ID alone. Throws if either ID is null.
        return getID().compareTo(o.getID());
    }

    public interface InstrumentChangeListener {

        public void instrumentChanged(Instrument oldInstrument, Instrument newInstrument);

    }

}
