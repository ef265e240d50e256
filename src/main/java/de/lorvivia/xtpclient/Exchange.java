/*
 * Keeps a process-wide registry of trading venues keyed by ID. Each venue combines a name and
 * group given at creation with quote and trade info objects supplied later. The factories
 * createExchange and getExchange add each new instance to both a hash map and a list sorted by
 * group then ID, all under the map's monitor, which getExchangesLock exposes so callers can
 * iterate safely. updateTradeInfo swaps an exchange's trade info, fires the global change
 * listeners when the info differs, then re-sorts the list because the group can come from that
 * info. Most capability queries read trade info flags and answer false when none has arrived, and
 * getHTML renders the combined state as an HTML property table.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.ExchQuoteInfo;
import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.scripting.ScriptGettable;
import de.lorvivia.xtpclient.stringifier.Stringifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * The static factories keep one instance per ID in the registry. Natural ordering is by ID alone,
 * which differs from the group-first order of the registry list.
 */
public class Exchange implements LookupElement, Comparable<Exchange> {
    private static final Logger logger = Logger.getLogger(Exchange.class.getName());

    /**
     * Result of getOCOType; GROUP_ORDER wins when trade info permits both the group and the
     * single-order form.
     */
    public static enum OCOType {
        NONE,
        SINGLE_ORDER,
        GROUP_ORDER,
    }

    /**
     * A null name becomes an empty string, so unlike getName this never yields null; an exchange
     * with no name from any source renders as empty text.
     */
    public static Stringifier<Exchange> NAME_OR_EMPTY_STRINGIFIER = new Stringifier<Exchange>() {
        public String stringify(Exchange item) {
            String name = item.getName();
            return name == null ? "" : name;
        }
    };

    /**
     * Renders the plain ID, since getSymbol returns the id field.
     */
    public static Stringifier<Exchange> SYMBOL_STRINGIFIER = new Stringifier<Exchange>() {
        public String stringify(Exchange item) {
            return item.getSymbol();
        }
    };

    /**
     * Each mode is a filter on one exchange, applied lazily by ExchangeIterator while it walks the
     * registry list in group-then-ID order.
     */
    public static enum IteratorMode {
        ALL,
        NON_ADJUST,
        NON_ADJUST_NON_LOAN,
        EVER_TRADEABLE_BY_ANYONE,
        EVER_TRADEABLE_BY_USER_NON_LOAN,
        EVER_TRADEABLE_BY_USER_AS_NEXT,
        LOAN,
        POTENTIAL_SEARCH_RESULT,
    }

    /**
     * Look-ahead iterator: next always holds the next matching element, or null, so hasNext does
     * no work and the wrapped list iterator runs one element ahead of the caller. The list must
     * therefore stay unchanged from construction until iteration ends, which is why
     * getExchangeIterator requires the exchanges lock.
     */
    private static class ExchangeIterator implements Iterator<Exchange> {
        private IteratorMode iteratorMode;
        private Iterator<Exchange> it;
        private Exchange next;

        public ExchangeIterator(IteratorMode iteratorMode, Iterator<Exchange> it) {
            this.iteratorMode = iteratorMode;
            this.it = it;
            // Priming the first match here lets hasNext answer at once; an empty or fully filtered
            // list leaves next null.
            findNext();
        }

        public boolean hasNext() {
            return next != null;
        }

        public Exchange next() {
            if (next == null)
                throw new NoSuchElementException();
            Exchange r = next;
            findNext();
            return r;
        }

        /**
         * Advances the wrapped iterator until an element passes the mode's filter. A return keeps
         * that element in next, a break moves on to the following one, and running out sets next
         * to null. Example for POTENTIAL_SEARCH_RESULT: an exchange with ID "EUX" is accepted even
         * without trade info; any other one without trade info, or loan-only, is skipped; the rest
         * pass only if order creation or quote requests are permitted.
         */
        public void findNext() {
            while (it.hasNext()) {
                next = it.next();
                switch (iteratorMode) {
                    case ALL:
                        return;
                    case NON_ADJUST:
                        if (!"ADJUST".equals(next.getID()))
                            return;
                        break;
                    case NON_ADJUST_NON_LOAN:
                        if (!next.isLoanOnly() && !"ADJUST".equals(next.getID()))
                            return;
                        break;
                    // isAlwaysQuoteOnly is false without trade info, so exchanges that have no
                    // trade info at all are accepted in this mode.
                    case EVER_TRADEABLE_BY_ANYONE:
                        if (!next.isAlwaysQuoteOnly())
                            return;
                        break;
                    // Trade info must exist, and loan-only exchanges are rejected.
                    case EVER_TRADEABLE_BY_USER_NON_LOAN:
                        if (next.getTradeInfo() == null)
                            break;
                        if (!next.isLoanOnly())
                            return;
                        break;
                    case POTENTIAL_SEARCH_RESULT:
                        if ("EUX".equals(next.getID()))
                            return;
                        if (next.getTradeInfo() == null)
                            break;
                        if (next.isLoanOnly())
                            break;
                        if (next.isOrderCreationPermitted() || next.isQuoteRequestPermitted())
                            return;
                        break;
                    case EVER_TRADEABLE_BY_USER_AS_NEXT:
                        if (next.getTradeInfo() != null && next.isNextOrderPermitted())
                            return;
                        break;
                    // isLoanOnly is false without trade info, so exchanges lacking it never appear
                    // in this mode.
                    case LOAN:
                        if (next.isLoanOnly())
                            return;
                        break;
                }
            }
            // Reached only when the source is exhausted; clearing next makes hasNext false and
            // next() throw.
            next = null;
        }

        /**
         * Read-only; the registry changes only through the static factories.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Null-safe string comparison; null equals null and sorts after any non-null
     * value, non-null values are compared via String.compareTo.
     * 
     * @param s1 may be null
     * @param s2 may be null
     */
    private static int cmp(String s1, String s2) {
        // Reference equality covers both-null and identical instances before either string is
        // dereferenced.
        if (s1 == s2)
            return 0;
        if (s1 == null)
            return 1;
        if (s2 == null)
            return -1;
        return s1.compareTo(s2);
    }

    /**
     * Orders by group with null groups last, then by display name falling back to the ID when
     * there is no name, then by ID as a final tie-break. Example: two exchanges in group
     * "External", one unnamed with ID "AUS" and one named "Zeta", compare as "AUS" against "Zeta",
     * so the unnamed one comes first.
     */
    public static final Comparator<Exchange> EXCHANGE_GROUP_NAME_ID_COMPARATOR = new Comparator<Exchange>() {
        public int compare(Exchange e1, Exchange e2) {
            String g1 = e1.getGroup();
            String g2 = e2.getGroup();
            int cmp = cmp(g1, g2);
            if (cmp != 0)
                return cmp;

            String n1 = e1.getName() == null ? e1.getID() : e1.getName();
            String n2 = e2.getName() == null ? e2.getID() : e2.getName();

            cmp = cmp(n1, n2);
            if (cmp != 0)
                return cmp;

            return e1.id.compareTo(e2.id);
        }
    };

    /**
     * Orders the registry list: non-null groups before null groups, groups alphabetically, then
     * ID; names are ignored. The group comes from getGroup, which prefers trade info, so an
     * exchange can move when trade info arrives and the list must be re-sorted then.
     */
    private static class ExchangeComparator implements Comparator<Exchange> {
        public int compare(Exchange e1, Exchange e2) {
            String g1 = e1.getGroup();
            String g2 = e2.getGroup();

            if (g1 != null && g2 == null)
                return -1;
            if (g1 == null && g2 != null)
                return 1;
            // Here both groups are null or both are non-null, so checking g1 suffices and g2
            // cannot be null in compareTo.
            if (g1 != null) {
                int i = g1.compareTo(g2);

                if (i != 0)
                    return i;
            }
            return e1.id.compareTo(e2.id);
        }
    }

    /**
     * When fired via updateTradeInfo, listeners run on the caller's thread while it holds the
     * exchanges lock and the changed exchange's monitor.
     */
    public static interface ChangeListener {
        public void exchangeChanged(Exchange exchange, boolean initial);
    }

    /**
     * Parsed from a semicolon-separated string holding ID, country and name in that order; missing
     * trailing fields become null. Example: "R1;DE" gives id "R1", country "DE", name null, and
     * toString "R1 (DE)".
     */
    public static class Route {  
        public final String id;
        public final String country;
        public final String name;

        public Route(String routeString) {               
            // String.split drops trailing empty strings, so "R1;;" yields one field and null
            // country and name, while an empty middle field as in "R1;;N" gives an empty, non-null
            // country.
            String[] fields = routeString.split(";");
            if(fields.length > 0)
                id = fields[0];
            else
                id = "";
            if(fields.length > 1)
                country = fields[1];
            else
                country = null;
            if(fields.length > 2)
                name = fields[2];
            else
                name = null;
        }

        public String toString() {
            return (name == null ? id : name) + (country == null ? "" : " (" + country + ")");
        }
    }

    /**
     * Bounds for a trailing-stop offset given either as an absolute amount or as a percent, each
     * with the number of decimal places allowed.
     */
    public static class TrailingOffsetLimits {
        public final double absMin, absMax;
        public final int absMaxDecimalPlaces;
        public final double percentMin, percentMax;
        public final int percentMaxDecimalPlaces;

        /**
         * Defaults used when no trade info exists: absolute offsets from 0.001 up to
         * Double.MAX_VALUE with 4 decimals, percent offsets from 0 to 100 with 2 decimals.
         */
        public TrailingOffsetLimits() {
            absMin = 0.001;
            absMax = Double.MAX_VALUE;
            absMaxDecimalPlaces = 4;
            percentMin = 0;
            percentMax = 100;
            percentMaxDecimalPlaces = 2;
        }

        public TrailingOffsetLimits(double absMin, double absMax, int absMaxDecimalPlaces, double percentMin, double percentMax, int percentMaxDecimalPlaces) {
            this.absMin = absMin;
            this.absMax = absMax;
            this.absMaxDecimalPlaces = absMaxDecimalPlaces;
            this.percentMin = percentMin;
            this.percentMax = percentMax;
            this.percentMaxDecimalPlaces = percentMaxDecimalPlaces;
        }
    }

    /**
     * Stateless, so one instance serves every re-sort of exchangeList.
     */
    private static final ExchangeComparator EXCHANGE_COMPARATOR = new ExchangeComparator();

    /**
     * Listeners are global, not per exchange, and every access synchronizes on the set itself;
     * being a set, adding the same listener twice registers it once.
     */
    private static Set<ChangeListener> changeListenerList = new HashSet<ChangeListener>();
    /**
     * The map and the list hold the same instances and are only changed together under the map's
     * monitor; the map serves lookup by ID, the list gives the order the iterators walk.
     */
    private static Map<String, Exchange> exchanges = new HashMap<String, Exchange>();
    private static List<Exchange> exchangeList = new ArrayList<Exchange>();

    private final String id;
    /**
     * name and group are the creation-time fallbacks; getName and getGroup prefer values from the
     * info objects.
     */
    private String name;
    private String group;
    private ExchQuoteInfo quoteInfo;
    private ExchTradeInfo tradeInfo;
    /**
     * Built lazily by getCalendar and cleared whenever either info object is replaced, since the
     * time zone comes from them.
     */
    private Calendar calendar;
    /**
     * Limits the missing-info warning in getCalendar to once per stretch without any info.
     */
    private boolean warnedAboutCalendar;

    /**
     * Converted from tradeInfo.routes on the first successful getRoutes call and reused
     * afterwards; volatile so the published array is seen by other threads.
     */
    private volatile Route[] routes; //cached

    static {
        // These two exist before any server data arrives; going through createExchange gives them
        // a name and group and keeps the list sorted from the start.
        createExchange("AUS", "Ausserboerslich", "External");
        createExchange("IX", "Index/Future", "Indexes");
    }

    public static void addChangeListener(ChangeListener l) {
        synchronized (changeListenerList) {
            changeListenerList.add(l);
        }
    }

    /**
     * Returns whether the listener had been registered.
     */
    public static boolean removeChangeListener(ChangeListener l) {
        synchronized (changeListenerList) {
            return changeListenerList.remove(l);
        }
    }


    /**
     * The map doubles as the registry monitor; anyone using getExchangeIterator or
     * getExchangeIDList must hold it for the whole use of the result, which also blocks the
     * factories meanwhile.
     */
    public static Object getExchangesLock() {
        return exchanges;
    }

    /**
     * Pure lookup: unknown IDs give null and nothing is created.
     */
    public static Exchange findExchange(String id) {
        synchronized(getExchangesLock()) {
            return exchanges.get(id);
        }
    }

    /**
     * Get-or-create: an unknown ID yields a new exchange with no name or group, added to map and
     * list, with the list re-sorted, so this never returns null.
     */
    public static Exchange getExchange(String id) {
        synchronized(getExchangesLock()) {
            Exchange exchange = exchanges.get(id);
            if (exchange == null) {
                exchange = new Exchange(id, null, null);
                exchanges.put(id, exchange);
                exchangeList.add(exchange);
                Collections.sort(exchangeList, EXCHANGE_COMPARATOR);
            }
            return exchange;
        }
    }

    /**
     * Like getExchange but with a name and group; for an existing ID both are overwritten, null
     * included.
     */
    public static Exchange createExchange(String id, String name, String group) {
        synchronized(getExchangesLock()) {
            Exchange exchange = exchanges.get(id);
            if (exchange == null) {
                exchange = new Exchange(id, name, group);
                exchanges.put(id, exchange);
                exchangeList.add(exchange);
                Collections.sort(exchangeList, EXCHANGE_COMPARATOR);
            } else
                exchange.set(name, group);
            return exchange;
        }
    }

    /**
     * The exchange is looked up or created by info.code, so trade info alone can register a new
     * exchange. Listeners fire inside setTradeInfo, before this re-sort, so a listener that walks
     * the list may still see the old order; the re-sort is needed because getGroup may now return
     * the group or country from the new info.
     */
    public static void updateTradeInfo(ExchTradeInfo info, boolean initial) {
        synchronized(getExchangesLock()) {
            Exchange exchange = getExchange(info.code);
            exchange.setTradeInfo(info, initial);

            Collections.sort(exchangeList, EXCHANGE_COMPARATOR);
        }
    }

    /**
     * @pre caller holds exchanges lock
     */
    public static Iterator<Exchange> getExchangeIterator(IteratorMode iteratorMode) {
        // The assertion only runs with assertions enabled; without the lock, a concurrent factory
        // call could add to or re-sort the list during iteration.
        assert Thread.holdsLock(getExchangesLock());
        return new ExchangeIterator(iteratorMode, exchangeList.iterator());
    }

    /**
     * Copies matches into a TreeSet using natural ordering, so the result is ordered by ID rather
     * than group and stays usable after the lock is released.
     */
    public static SortedSet<Exchange> getExchanges(IteratorMode iteratorMode) {
        SortedSet<Exchange> set = new TreeSet<Exchange>();
        synchronized(getExchangesLock()) {
            Iterator<Exchange> it = getExchangeIterator(iteratorMode);
            while (it.hasNext())
                set.add(it.next());
        }
        return set;
    }

    /**
     * Copies the key set into an array while locked, giving a snapshot unaffected by later
     * registry changes.
     */
    public static String[] getExchangeIDs() {
        synchronized(getExchangesLock()) {
            Collection<String> l = getExchangeIDList();
            return l.toArray(new String[l.size()]);
        }
    }

    /**
     * @pre caller holds exchanges lock.
     */
    public static Collection<String> getExchangeIDList() {
        assert Thread.holdsLock(getExchangesLock());
        // The key set is a live view of the map, not a copy, which is why the lock is required.
        return exchanges.keySet();
    }

    /**
     * Collects the IDs of the given exchanges.
     * 
     * @param exchanges
     * @return set of exchange IDs
     */
    public static Set<String> getExchangeIDs(Collection<Exchange> exchanges) {
        // Duplicate IDs collapse to one entry; an empty input gives an empty set.
        Set<String> exchangeIDs = new HashSet<String>(exchanges.size());
        for (Exchange exchange : exchanges) {
            exchangeIDs.add(exchange.getID());
        }
        return exchangeIDs;
    }

    /**
     * Appends one table row; the value is appended via its string form without escaping, so
     * callers escape text themselves, as getHTML does for names and groups.
     */
    private static void addProp(StringBuilder b, String name, Object value) {
        b.append("<tr><th align=\"right\">");
        b.append(name);
        b.append(":</th><td bgcolor=\"#f0f0f0\">");
        b.append(value);
        b.append("</td></tr>");
    }

    /**
     * The item text is not escaped here; callers pass escaped or message text.
     */
    private static void addCap(StringBuilder b, String name) {
        b.append("<li>");
        b.append(name);
        b.append("</li>");
    }

    /**
     * time counts minutes since midnight and -1 gives "Unknown". The shifted value is wrapped with
     * one correction of 1440, which holds while time plus offset stays within one day either side.
     * Example: time 1380 with offset 120 gives 1500, minus 1440 is 60, shown as "01:00".
     */
    private static String timeToString(int time, int offset) {
        if (time == -1)
            return "Unknown";
        time += offset;
        if (time < 0) {
            time += 1440;
        } else if (time >= 1440) {
            time -= 1440;
        }
        return String.format("%02d:%02d", time / 60, time % 60);
    }

    private static String zoneToString(TimeZone tz, Date when) {
        return Util.escapeHTML(tz.getID()) + " (" + tz.getDisplayName(tz.inDaylightTime(when), TimeZone.SHORT) + ")";
    }

    /**
     * Shows open and close in the given zone; when the JVM default zone's current offset differs,
     * a second line converts both by the difference. Example: exchange at +1h and default at +3h
     * give offsetMinutes (10800000 - 3600000) / 60000 = 120, so 09:00 - 17:30 also appears as
     * 11:00 - 19:30. Offsets use the current instant, so daylight time is taken as it is today; if
     * only one end is -1, that end shows "Unknown".
     */
    private static String timesToHTML(int open, int close, String timeZoneStr) {
        if (open == -1 && close == -1)
            return "Unknown";
        String html = timeToString(open, 0);
        html += " - ";
        html += timeToString(close, 0);
        if (timeZoneStr != null) {
            long now = System.currentTimeMillis();
            Date nowDate = new Date(now);
            // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
            TimeZone exchange = TimeZone.getTimeZone(timeZoneStr);
            html += " ";
            html += zoneToString(exchange, nowDate);
            TimeZone defaultTimeZone = TimeZone.getDefault();
            if (exchange.getOffset(now) != defaultTimeZone.getOffset(now)) {
                html += "<br />";
                int offsetMinutes = (defaultTimeZone.getOffset(now) - exchange.getOffset(now)) / 60000;
                html += timeToString(open, offsetMinutes);
                html += " - ";
                html += timeToString(close, offsetMinutes);
                html += " ";
                html += zoneToString(defaultTimeZone, nowDate);
            }
        }
        return html;
    }

    /**
     * id must be non-null since compareTo and the comparators dereference it; name and group may
     * be null.
     */
    protected Exchange(String id, String name, String group) {
        assert id != null;
        this.id = id;
        this.name = name;
        this.group = group;
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getName() + ": id=" + getID() + "]";
    }

    /**
     * TreeSet in getExchanges relies on this, so two exchanges with the same ID would collapse to
     * one there.
     */
    public int compareTo(Exchange other) {
        // natural ordering: sort by ID
        return getID().compareTo(other.getID());
    }

    @ScriptGettable(id = "")
    public String getSymbol() {
        return id;
    }

    @ScriptGettable
    public String getID() {
        return id;
    }

    /**
     * Priority is quote info name, then trade info name, then the creation-time name; empty
     * strings in the info objects count as absent, but the creation-time name is returned even
     * when null.
     */
    @ScriptGettable
    public String getName() {
        if (quoteInfo != null && quoteInfo.name != null && !quoteInfo.name.isEmpty())
            return quoteInfo.name;
        else if (tradeInfo != null && tradeInfo.name != null && !tradeInfo.name.isEmpty()) {
            return tradeInfo.name;
        } else
            return name;
    }

    /**
     * Example: name "Alpha" and ID "A" give "Alpha (A)"; with no name from any source only "A" is
     * returned.
     */
    public String getNameAndID() {
        String name = getName();
        if (name == null)
            return getID();
        return name + " (" + id + ")";
    }

    /**
     * Returns null, not an empty array, when trade info or its route set is missing; nothing is
     * cached then, so later calls try again. Once built, the same array is returned to every
     * caller, so writing into it changes what all callers see. Route order follows the route set's
     * iteration order.
     */
    public Route[] getRoutes() {
        if (routes != null)
            return routes;

        if (tradeInfo == null)
            return null;

        Set<String> tiRoutes = tradeInfo.routes;
        if (tiRoutes == null)
            return null;

        List<Route> niceRoutes = new ArrayList<Route>(tiRoutes.size());
        for(String tiRoute : tiRoutes) {
            Route niceRoute = new Route(tiRoute);
            niceRoutes.add(niceRoute);
        }

        return routes = niceRoutes.toArray(new Route[niceRoutes.size()]);
    }

    /**
     * Linear search by ID; a null ID or no routes give null.
     */
    public Route getRoute(String routeID) {
        if (routeID == null)
            return null;
        Route[] routes = getRoutes();
        if (routes == null)
            return null;
        for(Route route : routes) {
            if (routeID.equals(route.id))
                return route;
        }
        return null;
    }

    /**
     * Falls back to the given ID when the route is unknown or unnamed, so a display string is
     * available whenever an ID is.
     */
    public String getRouteNameOrID(String routeID) {
        Route route = getRoute(routeID);
        if (route == null)
            return routeID;
        return route.name == null ? routeID : route.name;
    }

    /**
     * An unknown route returns the routeID itself, while a known route without a country returns
     * null.
     */
    public String getRouteCountry(String routeID) {
        Route route = getRoute(routeID);
        if (route == null)
            return routeID;
        return route.country;
    }

    /**
     * may change over time
     */
    public boolean isQuoteOnly() {
        // Quote-only when there is no trade info or the trade info is not active.
        return tradeInfo == null || !tradeInfo.active;
    }

    /**
     * true if trade info exists and the quote info flags contain 'N'
     */
    public boolean isAlwaysQuoteOnly() {
        if (tradeInfo == null)
            return false;

        return quoteInfo != null && quoteInfo.flags != null && quoteInfo.flags.indexOf('N') != -1;
    }

    /**
     * False without trade info, so NON_ADJUST_NON_LOAN keeps exchanges that have none.
     */
    public boolean isLoanOnly() {
        if (tradeInfo == null)
            return false;

        return tradeInfo.loans;
    }

    public boolean isNextOrderPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.createNEOGroup;
    }

    /**
     * The buy side is also refused when XTPMain.customer_cd is set and getGroup returns
     * "LiveTrading"; the sell side below has no such check.
     */
    public boolean isBuyOCOOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;

        if (XTPMain.customer_cd && "LiveTrading".equals(getGroup()))
            return false;

        return tradeInfo.createOCOGroup || tradeInfo.createOCOOrder;
    }

    public boolean isSellOCOOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;

        return tradeInfo.createOCOGroup || tradeInfo.createOCOOrder;
    }

    public boolean isQuoteRequestPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.quoterequests;
    }

    /**
     * may change over time
     */
    public boolean isOrderCreationPermitted() {
        // With customer_cd set only the std flag counts; otherwise quote request permission also
        // enables order creation. The two stop variants below follow the same pattern.
        if (tradeInfo == null)
            return false;
        if (XTPMain.customer_cd)
            return tradeInfo.std;
        else
            return tradeInfo.std || tradeInfo.quoterequests;
    }

    public boolean isMarketOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.market;
    }

    public boolean isLimitOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.limit;
    }

    public boolean isStopLimitOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        if (XTPMain.customer_cd)
            return tradeInfo.stoplimit;
        else
            return tradeInfo.stoplimit || tradeInfo.quoterequests;
    }

    public boolean isStopMarketOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        if (XTPMain.customer_cd)
            return tradeInfo.stopmarket;
        else
            return tradeInfo.stopmarket || tradeInfo.quoterequests;
    }

    public boolean isIOCOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.ioc;
    }

    public boolean isBOCOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.boc;
    }

    public boolean isFOKOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.fok;
    }

    public boolean isTOPOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.top;
    }

    public boolean isAONOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.aon;
    }

    public boolean isHiddenOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.hidden;
    }

    public boolean isManualOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.manual;
    }

    public boolean isQuoteCreationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.quotes;
    }

    /**
     * Either offset kind, absolute or percent, is enough.
     */
    public boolean isTrailingStopMarketOrderCreationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.createTrailingStopAbsOffset || tradeInfo.createTrailingStopPercentOffset;
    }

    /**
     * Does not look at trade info: true unless customer_cd is set and the group is anything other
     * than "LiveTrading", the inverse of the group check in isBuyOCOOrderCreationPermitted.
     */
    public boolean isTrailingStopChangingStopPermitted() {
        if (XTPMain.customer_cd && !"LiveTrading".equals(getGroup()))
            return false;
        return true;
    }

    public boolean isTrailingStopChangingOffsetTypePermitted() {
        if (XTPMain.customer_cd && !"LiveTrading".equals(getGroup()))
            return false;
        return true;
    }

    /**
     * Always true, with or without trade info.
     */
    public boolean isGFDExpirySupported() {
        return true;
    }

    /**
     * GTD and GTC are both the negation of validUntilEoMorGFDonly and EoM is the flag itself, so
     * with trade info either GTD and GTC or EoM is offered, and without trade info none of the
     * three.
     */
    public boolean isGTDExpirySupported() {
        if (tradeInfo == null)
            return false;
        return !tradeInfo.validUntilEoMorGFDonly;
    }

    public boolean isGTCExpirySupported() {
        if (tradeInfo == null)
            return false;
        return !tradeInfo.validUntilEoMorGFDonly;
    }

    public boolean isEoMExpirySupported() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.validUntilEoMorGFDonly;
    }

    public boolean isOpeningClosingSupported() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.openingclosing;
    }

    public boolean isMarketToLimitChangingPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.changeMarketToLimit;
    }

    public boolean isLimitToMarketChangingPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.changeLimitToMarket;
    }

    public boolean isLimitChangingPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.changelimit;
    }

    public boolean isSizeChangingPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.changesize;
    }

    public boolean isExpiryChangingPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.changeValidity;
    }

    public boolean isCancellationPermitted() {
        if (tradeInfo == null)
            return false;
        return tradeInfo.cancel;
    }

    /**
     * Decimal places are derived from the step sizes by Utility.countDecimalPlaces; a new object
     * is built on every call.
     */
    public Exchange.TrailingOffsetLimits getTrailingOffsetLimits() {
        if (tradeInfo == null)
            return new TrailingOffsetLimits();
        else
            return new Exchange.TrailingOffsetLimits(
                    tradeInfo.trailingStopAbsMin,
                    tradeInfo.trailingStopAbsMax,
                    Utility.countDecimalPlaces(tradeInfo.trailingStopAbsStep),
                    tradeInfo.trailingStopPercentMin,
                    tradeInfo.trailingStopPercentMax,
                    Utility.countDecimalPlaces(tradeInfo.trailingStopPercentStep)
                );
    }

    /**
     * The first trade info always notifies; after that listeners hear only when getDiff reports at
     * least one change, so resending identical info stays silent.
     */
    public void notifyChangeListeners(ExchTradeInfo oldTradeInfo, ExchTradeInfo newTradeInfo, boolean initial) {
        if (oldTradeInfo == null) {
            notifyChangeListeners(initial);
            return;
        }

        Set<ExchTradeInfo.Change> changed = oldTradeInfo.getDiff(newTradeInfo);

        if (!changed.isEmpty())
            notifyChangeListeners(initial);
    }

    /**
     * Notifies the change listeners that this exchange has changed.
     * 
     * @param initial
     */
    public void notifyChangeListeners(boolean initial) {
        // The listeners are copied under the set lock and called outside it, so a listener may add
        // or remove listeners without blocking or disturbing this loop; such changes apply from
        // the next notification.
        ChangeListener[] listeners;
        synchronized (changeListenerList) {
            listeners = changeListenerList.toArray(new ChangeListener[changeListenerList.size()]);
        }

        for(ChangeListener l : listeners)
            l.exchangeChanged(this, initial);
    }

    public OCOType getOCOType() {
        if (tradeInfo != null) {
            if (tradeInfo.createOCOGroup)
                return OCOType.GROUP_ORDER;
            else if (tradeInfo.createOCOOrder)
                return OCOType.SINGLE_ORDER;
        }
        return OCOType.NONE;
    }

    /**
     * Trade info group, then trade info country, then the creation-time group; both comparators
     * sort by this value.
     */
    public String getGroup() {
        if (tradeInfo != null) {
            if (tradeInfo.group != null)
                return tradeInfo.group;
            else if (tradeInfo.country != null)
                return tradeInfo.country;
        }
        return group;
    }

    public ExchTradeInfo getTradeInfo() {
        return tradeInfo;
    }

    /**
     * Quote info coordinates win; otherwise a fixed table of IDs, several sharing one point, is
     * used, and any other ID gives 0, which cannot be told apart from a real 0. getLatitude uses
     * the same ID grouping so the pair stays consistent.
     */
    public synchronized double getLongitude() {
        if (quoteInfo != null && quoteInfo.longitude != null)
            return quoteInfo.longitude;
        else if ("FRA".equals(id) || "XTR".equals(id) || "EUX".equals(id) || "EUXO".equals(id))
            return 8.566944444;
        else if ("NYSE".equals(id) || "NNM".equals(id) || "AMEX".equals(id) || "OTC".equals(id) || "TESTUS".equals(id))
            return -73.94388889;
        else if ("STU".equals(id))
            return 9.25;
        else if ("BER".equals(id))
            return 13.33333333;
        else if ("MUN".equals(id))
            return 11.58333333;
        else if ("DUS".equals(id) || "TEST".equals(id))
            return 6.75;
        else if ("HAM".equals(id))
            return 10.03333333;
        else if ("HAN".equals(id))
            return 9.7;
        else if ("LSE".equals(id))
            return -0.116666667;
        else if ("PAR".equals(id))
            return 2.333333333;
        else if ("BRU".equals(id))
            return 4.35;
        else if ("AMS".equals(id))
            return 4.866666667;
        else if ("MAD".equals(id))
            return -3.7;
        else if ("CAT".equals(id))
            return -79.22;
        else if ("CAV".equals(id))
            return -123.09;
        else if ("SWX".equals(id))
            return 8.533333333;
        else
            return 0;
    }

    public synchronized double getLatitude() {
        if (quoteInfo != null && quoteInfo.latitude != null)
            return quoteInfo.latitude;
        else if ("FRA".equals(id) || "XTR".equals(id) || "EUX".equals(id) || "EUXO".equals(id))
            return 50.03305556;
        else if ("NYSE".equals(id) || "NNM".equals(id) || "AMEX".equals(id) || "OTC".equals(id) || "TESTUS".equals(id))
            return 40.66972222;
        else if ("STU".equals(id))
            return 48.8;
        else if ("BER".equals(id))
            return 52.51666667;
        else if ("MUN".equals(id))
            return 48.13333333;
        else if ("DUS".equals(id) || "TEST".equals(id))
            return 51.28305556;
        else if ("HAM".equals(id))
            return 53.56666667;
        else if ("HAN".equals(id))
            return 52.45;
        else if ("LSE".equals(id))
            return 51.5;
        else if ("PAR".equals(id))
            return 48.85;
        else if ("BRU".equals(id))
            return 50.85;
        else if ("AMS".equals(id))
            return 52.35;
        else if ("MAD".equals(id))
            return 40.43333333;
        else if ("CAT".equals(id))
            return 43.4;
        else if ("CAV".equals(id))
            return 49.15;
        else if ("SWX".equals(id))
            return 47.36666667;
        else
            return 0;
    }

    public synchronized ExchQuoteInfo getQuoteInfo() {
        return quoteInfo;
    }

    /**
     * Clearing calendar makes getCalendar rebuild from the new time zone; a missing zone only logs
     * a warning. Unlike setTradeInfo, no listeners are notified.
     */
    public synchronized void setQuoteInfo(ExchQuoteInfo quoteInfo) {
        this.quoteInfo = quoteInfo;
        calendar = null;
        if (quoteInfo != null && quoteInfo.timezone == null)
            logger.warning("No timezone specified in quoteinfo for " + getID());
    }

    /**
     * Order matters: the info is swapped and the calendar dropped first, markup handlers from the
     * new info are installed, then listeners get the old and new info so the diff can be taken.
     * The ticker manager reinstall only happens when a current environment exists, and listeners
     * run while this exchange's monitor is held.
     */
    private synchronized void setTradeInfo(ExchTradeInfo tradeInfo, boolean initial) {
        ExchTradeInfo oldTradeInfo = this.tradeInfo;
        this.tradeInfo = tradeInfo;
        calendar = null;
        if (tradeInfo != null) {
            if (tradeInfo.timezone == null)
                logger.warning("No timezone specified in tradeinfo for " + getID());
            if (tradeInfo.markups != null) {
                MarkupHandler.initializeMarkupHandlers(tradeInfo.markups);
                XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment();
                if (environment != null)
                    environment.getTickerManager().reinstallMarkupHandler(this);
            }
        }

        notifyChangeListeners(oldTradeInfo, tradeInfo, initial);

    }

    /**
     * With customer_cd set the trade info country beats the quote info country, otherwise the
     * reverse; the "DE" fallback means this never returns null.
     */
    @ScriptGettable
    public synchronized String getCountry() {
        if (XTPMain.customer_cd) {
            if (tradeInfo != null && tradeInfo.country != null)
                return tradeInfo.country;

            if (quoteInfo != null && quoteInfo.country != null)
                return quoteInfo.country;

            return "DE";
        }

        if (quoteInfo != null && quoteInfo.country != null)
            return quoteInfo.country;

        if (tradeInfo != null && tradeInfo.country != null)
            return tradeInfo.country;

        return "DE";
    }

    /**
     * does never return null
     */
    public Calendar getCalendarCloneOrUTC() {
        // Cloning lets callers change fields without touching the cached Calendar that getCalendar
        // hands out; without any time zone a fresh UTC calendar is returned.
        Calendar calendar = getCalendar();
        if (calendar == null)
            return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        else
            return (Calendar) calendar.clone();
    }

    /**
     * The trade info zone overrides the quote info zone when both are set. Returns null when
     * neither info exists or neither has a zone, and nothing is cached in that case, so each call
     * recomputes. The returned Calendar is the cached shared instance.
     */
    public synchronized Calendar getCalendar() {
        if (calendar != null)
            return calendar;

        String timeZone = null;
        if (quoteInfo == null && tradeInfo == null) {
            if (!warnedAboutCalendar) {
                warnedAboutCalendar = true;
                logger.warning("No quoteinfo or tradeinfo for " + getID());
            }
            return null;
        }
        // Reset so that a later return to the no-info state logs the warning again.
        warnedAboutCalendar = false;
        if (quoteInfo != null)
            timeZone = quoteInfo.timezone;
        if (tradeInfo != null && tradeInfo.timezone != null)
            timeZone = tradeInfo.timezone;
        if (timeZone == null)
            return null;
        return calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
    }

    /**
     * -1 when no trade info; getHTML also shows a trade info lot size of -1 as unknown.
     */
    public synchronized int getLotSize() {
        if (tradeInfo == null)
            return -1;
        return tradeInfo.lotsize;
    }

    /**
     * Builds a heading, a gateway status line from tradeInfo.active, and a property table: general
     * rows always, trade rows only when trade info exists. Text taken from the info objects goes
     * through Util.escapeHTML, while numbers and message labels are inserted as they are. The
     * method is synchronized so both info objects stay fixed while the fragment is built.
     */
    public synchronized String getHTML() {
        StringBuilder b = new StringBuilder();

        b.append("<h2>");
        String displayName = getName();
        if (displayName != null) {
            b.append(Util.escapeHTML(displayName));
            b.append(" (");
            b.append(Util.escapeHTML(getID()));
            b.append(")");
        } else {
            b.append(Util.escapeHTML(getID()));
        }
        b.append("</h2>");
        if (tradeInfo != null && tradeInfo.active) {
            b.append("<b><font color=\"green\">" + Messages.getString("Exchange.tradingGatewayAvailableText") + "</font></b>");
        } else {
            b.append("<b><font color=\"red\">" + Messages.getString("Exchange.noTradingGatewayAvailableText") + "</font></b>");
        }
        b.append("<table cellspacing=1>");

        // A null group shows as the localized "none" text wrapped in escaped angle brackets.
        addProp(b, Messages.getString("Exchange.groupPropName"), getGroup() == null ? "&lt;" + Messages.getString("Exchange.nonePropValue") + "&gt;" : Util.escapeHTML(getGroup()));
        addProp(b, Messages.getString("Exchange.countryPropName"), Util.escapeHTML(getCountry()));
        // Only raw quote info coordinates are shown, not the ID table of getLatitude and
        // getLongitude, so an exchange without them shows as unknown.
        addProp(b, Messages.getString("Exchange.latitudePropName"), quoteInfo != null && quoteInfo.latitude != null ? quoteInfo.latitude : Messages.getString("Exchange.unknownPropValue"));
        addProp(b, Messages.getString("Exchange.longitudePropName"), quoteInfo != null && quoteInfo.longitude != null ? quoteInfo.longitude : Messages.getString("Exchange.unknownPropValue"));
        addProp(b, Messages.getString("Exchange.quotingTimePropName"), quoteInfo == null ? Messages.getString("Exchange.unknownPropValue")
                : timesToHTML(quoteInfo.open, quoteInfo.close, quoteInfo.timezone));
        String marketDepth;
        if (quoteInfo != null) {
            // The 'K' and 'R' flags each select a market depth kind and both together give the
            // combined label; without quote info the depth is unknown rather than none.
            boolean keyedL2Flag = quoteInfo.flags != null && quoteInfo.flags.indexOf('K') != -1;
            boolean rankedL2Flag = quoteInfo.flags != null && quoteInfo.flags.indexOf('R') != -1;
            if (keyedL2Flag && rankedL2Flag) {
                marketDepth = Messages.getString("Exchange.keyedRankedMarketDepthValue");
            } else if (keyedL2Flag) {
                marketDepth = Messages.getString("Exchange.keyedMarketDepthValue");
            } else if (rankedL2Flag) {
                marketDepth = Messages.getString("Exchange.rankedMarketDepthValue");
            } else {
                marketDepth = Messages.getString("Exchange.nonePropValue");
            }
        } else {
            marketDepth = Messages.getString("Exchange.unknownPropValue");
        }
        addProp(b, Messages.getString("Exchange.marketDepthPropName"), marketDepth);

        if (tradeInfo != null) {
            // MOC counts as supported only for a non-empty phase other than "-".
            boolean mocSupported = tradeInfo.mocPhase != null && tradeInfo.mocPhase.length() > 0 && !"-".equals(tradeInfo.mocPhase);

            addProp(b, Messages.getString("Exchange.lotSizePropName"), tradeInfo.lotsize == -1 ? Messages.getString("Exchange.unknownPropValue") : Integer.toString(tradeInfo.lotsize));
            String tradingTime = timesToHTML(tradeInfo.open, tradeInfo.close, tradeInfo.timezone);
            addProp(b, Messages.getString("Exchange.tradingTimePropName"), tradingTime);
            // A maxvalid of 0 is shown as unlimited.
            addProp(b, Messages.getString("Exchange.maximumValidityPropName"), tradeInfo.maxvalid == 0 ? Messages.getString("Exchange.unlimitedPropValue")
                    : Integer.toString(tradeInfo.maxvalid));
            addProp(b, Messages.getString("Exchange.mocPhasePropName"), !mocSupported ? Messages.getString("Exchange.unsupportedPropValue") : Util.escapeHTML(tradeInfo.mocPhase));
            b.append("<tr><th align=\"right\" valign=\"top\">" + Messages.getString("Exchange.capabilitiesPropName") + "</th><td bgcolor=\"#f0f0f0\">");
            b.append("<ul>");
            if (tradeInfo.loans)
                addCap(b, Messages.getString("Exchange.loansCapName"));
            if (tradeInfo.std)
                addCap(b, Messages.getString("Exchange.standardCapName"));
            if (tradeInfo.market)
                addCap(b, Messages.getString("Exchange.marketCapName"));
            if (tradeInfo.limit)
                addCap(b, Messages.getString("Exchange.limitCapName"));
            if (tradeInfo.stopmarket)
                addCap(b, Messages.getString("Exchange.stopMarketCapName"));
            if (tradeInfo.stoplimit)
                addCap(b, Messages.getString("Exchange.stopLimitCapName"));
            if (tradeInfo.changelimit)
                addCap(b, Messages.getString("Exchange.limitChangeCapName"));
            if (tradeInfo.changesize)
                addCap(b, Messages.getString("Exchange.sizeChangeCapName"));
            if (tradeInfo.markettolimit)
                addCap(b, Messages.getString("Exchange.marketToLimitCapName"));
            if (tradeInfo.discr)
                addCap(b, Messages.getString("Exchange.discretionaryCapName"));
            if (tradeInfo.drip)
                addCap(b, Messages.getString("Exchange.icebergCapName"));
            if (tradeInfo.fok)
                addCap(b, Messages.getString("Exchange.fokCapName"));
            if (tradeInfo.top)
                addCap(b, Messages.getString("Exchange.topCapName"));
            if (tradeInfo.ioc)
                addCap(b, Messages.getString("Exchange.iocCapName"));
            if (tradeInfo.boc)
                addCap(b, Messages.getString("Exchange.bocCapName"));
            if (tradeInfo.hidden)
                addCap(b, Messages.getString("Exchange.hiddenCapName"));
            if (tradeInfo.manual)
                addCap(b, Messages.getString("Exchange.manualCapName"));
            if (tradeInfo.quotes)
                addCap(b, Messages.getString("Exchange.quotesCapName"));
            if (mocSupported)
                addCap(b, Messages.getString("Exchange.mocCapName"));
            if (tradeInfo.pegged)
                addCap(b, Messages.getString("Exchange.peggedCapName"));
            if (tradeInfo.quoterequests)
                addCap(b, Messages.getString("Exchange.quoteRequestCapName"));
            if (tradeInfo.quoteupdaterequests)
                addCap(b, Messages.getString("Exchange.quoteUpdateRequestCapName"));
            if (tradeInfo.openingclosing)
                addCap(b, Messages.getString("Exchange.openingClosingCapName"));
            if (tradeInfo.createNEOGroup)
                addCap(b, Messages.getString("Exchange.createNEOGroupCapName"));
            if (tradeInfo.createOCOGroup)
                addCap(b, Messages.getString("Exchange.createOCOGroupCapName"));
            if (tradeInfo.createOCOOrder)
                addCap(b, Messages.getString("Exchange.createOCOOrderCapName"));
            b.append("</ul></td></tr>");
            // Each route becomes "id: name (country)" with missing parts left out, for example
            // "R1: Main (DE)", escaped as a whole.
            Route[] routes = getRoutes();
            if (routes != null && routes.length > 0) {
                b.append("<tr><th align=\"right\" valign=\"top\">" + Messages.getString("Exchange.routesPropName")
                        + "</th><td bgcolor=\"#f0f0f0\"><ul>");
                for(Route route : routes) {
                    String txt = route.id;
                    if (route.name != null)
                        txt += ": " + route.name;
                    if (route.country != null)
                        txt += " (" + route.country + ")";
                    addCap(b, Util.escapeHTML(txt));
                }
                b.append("</ul></td></tr>");
            }
            if (tradeInfo.phases != null && !tradeInfo.phases.isEmpty()) {
                b.append("<tr><th align=\"right\" valign=\"top\">" + Messages.getString("Exchange.phasesPropName")
                        + "</th><td bgcolor=\"#f0f0f0\"><ul>");
                // Key and value are escaped separately; the order follows the phases map.
                for(Map.Entry<String, String> phaseEntry : tradeInfo.phases.entrySet())
                    addCap(b, Util.escapeHTML(phaseEntry.getKey()) + " (" + Util.escapeHTML(phaseEntry.getValue())
                            + ")");
                b.append("</ul></td></tr>");
            }
            if (tradeInfo.strategies != null && tradeInfo.strategies.length != 0) {
                b.append("<tr><th align=\"right\" valign=\"top\">"
                        + Messages.getString("Exchange.strategiesPropName")
                        + "</th><td bgcolor=\"#f0f0f0\"><ul>");
                for(ExchTradeInfo.Strategy strategy : tradeInfo.strategies)
                    addCap(b, Util.escapeHTML(strategy.name));
                b.append("</ul></td></tr>");
            }
        }
        b.append("</table>");

        return b.toString();
    }

    /**
     * Overwrites both fields, nulls included; they act only as fallbacks for getName and getGroup.
     */
    protected void set(String name, String group) {
        this.name = name;
        this.group = group;
    }

    /**
     * Null when trade info carries no markups; otherwise the handler is looked up by the
     * instrument's ISIN alone.
     */
    public MarkupHandler getMarkupHandler(InstrumentExchange ie) {
        if (tradeInfo == null || tradeInfo.markups == null)
            return null;
        return MarkupHandler.getMarkupHandlerForInstrument(ie.getInstrument().getISIN());
    }

    /**
     * An empty string without trade info; otherwise whatever the trade info holds, which may be
     * null.
     */
    public String getMIC() {
        if (tradeInfo != null)
            return tradeInfo.mic;
        else
            return "";
    }

}
