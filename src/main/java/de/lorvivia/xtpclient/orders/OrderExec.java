/*
 * Represents immutable order executions, with static helpers that cancel busts (executions of
 * negative size) against later executions of the same price. The public zeroBustedExecs runs the
 * private pass once for each BustMatchType, from the strictest criteria to the loosest. All passes
 * share one MatchBustInfo, so the input array is copied at most once, and the loop stops as soon
 * as no bust is left unmatched. removeBustedExecs builds on it by dropping the entries that end at
 * size zero. Equal portfolio property maps are interned through a weak cache so that executions
 * can share one instance.
 */
package de.lorvivia.xtpclient.orders;

import de.lorvivia.toolkit.scripting.ScriptGettable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class OrderExec
{
    final int size;
    final double price;
    final String contrahent;
    final double fees, currencySpot;
    final long time;
    public final long dbid;
    public final String ifid;
    private final boolean calculated;
    private final boolean alreadyInPortfolio;
    private final Map<String, String> portfolioProperties;
    
    /**
     * Both keys and values are weak, so a pooled map can be collected once no exec holds it; the
     * value is the canonical instance returned for any equal key map.
     */
    private static final Map<Map<String, String>, WeakReference<Map<String, String>>> portfolioPropertyCache = new WeakHashMap<Map<String, String>, WeakReference<Map<String, String>>>();
    
    /**
     * Returns the cached map equal to the argument if it is still reachable, and otherwise
     * registers the argument itself as the canonical map; null passes through as null.
     */
    private static Map<String, String> poolPortfolioProperties(Map<String, String> portfolioProperties)
    {
        if (portfolioProperties == null)
            return null;
        
        // The lookup and the insert must happen under one lock, because WeakHashMap is not
        // synchronized and two threads could otherwise register different canonical maps.
        synchronized(portfolioPropertyCache)
        {
            WeakReference<Map<String, String>> weakExistingProperties = portfolioPropertyCache.get(portfolioProperties);
            Map<String, String> existingProperties = weakExistingProperties == null ? null : weakExistingProperties.get();
            if (existingProperties != null)
                return existingProperties;
            
            portfolioPropertyCache.put(portfolioProperties, new WeakReference<Map<String, String>>(portfolioProperties));
            return portfolioProperties; 
        }
    }
    
    /**
     * Holds state shared across passes: copied records that the caller's array has already been
     * replaced by a private copy, and unmatchedBustsRemaining tells the driver loop whether a
     * looser pass is still needed.
     */
    private static class MatchBustInfo
    {
        public boolean copied,
            unmatchedBustsRemaining;
    }
    
    /**
     * Constants are listed in the order the passes run; JUST_GO_NUTS falls to the default branch
     * and so matches on price alone.
     */
    private static enum BustMatchType
    {
        IFID, TIMESTAMP_AND_SIZE, TIMESTAMP, SIZE, JUST_GO_NUTS
    };
    
    /**
     * Returns the execs of <code>execs</code> with each busted execution 0 in size.
     * The array is copied before any change is made.
     * Busts are matched against executions with increasingly loose criteria, so with
     * certain combinations of busted and executions with same sizes and prices the
     * matched pairs may not be the real ones.
     */
    public static OrderExec[] zeroBustedExecs(OrderExec[] execs)
    {
        MatchBustInfo matchBustInfo = new MatchBustInfo();
       
        for(BustMatchType bustMatchType : BustMatchType.values())
        {
            execs = zeroBustedExecs(execs, matchBustInfo, bustMatchType);
            if (!matchBustInfo.unmatchedBustsRemaining)
                break;
        }
        
        return execs;
    }

    private static OrderExec[] zeroBustedExecs(OrderExec[] execs,
            MatchBustInfo matchBustInfo, BustMatchType matchType)
    {
        // Reset for each pass; it is set again below for any bust this pass skips or leaves
        // nonzero.
        matchBustInfo.unmatchedBustsRemaining = false;
        
        for (int bustNum = 0; bustNum < execs.length; ++bustNum)
        {
            OrderExec bust = execs[bustNum];
            if (bust.getSize() < 0)
            {
                // A bust without an ifid cannot match by ifid, so it is left for the later passes.
                if (matchType == BustMatchType.IFID && bust.ifid == null)
                {
                    matchBustInfo.unmatchedBustsRemaining = true;
                    continue;
                }
                
                // The copy is made lazily at the first bust considered, so an array with no busts
                // comes back as the same array, and the caller's array is never written.
                if (!matchBustInfo.copied)
                {
                    OrderExec[] newExecs = new OrderExec[execs.length];
                    System.arraycopy(execs, 0, newExecs, 0, execs.length);
                    execs = newExecs;
                    matchBustInfo.copied = true;
                }
                
                // Only executions after the bust are searched, so a bust never cancels an exec
                // that precedes it in the array.
                for (int execNum = bustNum + 1; execNum < execs.length; ++execNum)
                {
                    OrderExec exec = execs[execNum];
                    // Skips other busts and execs that have already been reduced to zero.
                    if (exec.getSize() <= 0)
                        continue;

                    // Prices are compared as exact doubles, and this holds for every match type.
                    if (exec.getPrice() != bust.getPrice())
                        continue;

                    switch (matchType)
                    {
                        case IFID:
                            if (!bust.ifid.equals(exec.ifid))
                                continue;
                            break;
                        case TIMESTAMP_AND_SIZE:
                            if (-bust.getSize() != exec.getSize())
                                continue;
                            // falls through to also match the timestamp
                        case TIMESTAMP:
                            if (bust.getChangedTime() != exec.getChangedTime())
                                continue;
                            break;
                        case SIZE:
                            if (-bust.getSize() != exec.getSize())
                                continue;
                            break;
                        default:
                            break;
                    }

                    // For example, a bust of -5 against an exec of 3 busts 3, leaving the exec at
                    // 0 and the bust at -2; a following exec of 4 then becomes 2 and the bust 0,
                    // which ends the scan.
                    int amountToBust = Math.min(-bust.getSize(), exec.getSize());
                    // Because executions are immutable, both the matched exec and the bust are
                    // replaced by reduced copies that keep every other field.
                    exec = new OrderExec(exec.getSize() - amountToBust,
                            exec.getPrice(), exec.getContrahent(),
                            exec.getChangedTime(), exec.getCurrencySpot(),
                            exec.getFees(), exec.dbid, exec.ifid,
                            exec.isCalculated(), exec.isAlreadyInPortfolio(), exec.getPortfolioProperties());
                    execs[execNum] = exec;

                    bust = new OrderExec(bust.getSize() + amountToBust,
                            bust.getPrice(), bust.getContrahent(),
                            bust.getChangedTime(), bust.getCurrencySpot(),
                            bust.getFees(), bust.dbid, bust.ifid, bust
                                    .isCalculated(), bust.isAlreadyInPortfolio(), bust.getPortfolioProperties());
                    execs[bustNum] = bust;

                    if (bust.getSize() == 0)
                        break;
                }
                // The flag is sticky within a pass: once any bust is left partly unmatched it
                // stays true.
                if (!matchBustInfo.unmatchedBustsRemaining)
                    matchBustInfo.unmatchedBustsRemaining = bust.getSize() != 0;
            }
        }
        
        return execs;
    }
    
 
    /**
     * Returns the execs of <code>execs</code> minus all busted executions.
     * 
     * @see #zeroBustedExecs(OrderExec[])
     */
    public static OrderExec[] removeBustedExecs(OrderExec[] execs)
    {
        // Zero-size entries come from cancelled busts and from fully busted execs, and any exec
        // that was already of size 0 in the input is dropped as well.
        execs = zeroBustedExecs(execs);
        
        ArrayList<OrderExec> newExecs = new ArrayList<OrderExec>(Arrays.asList(execs));
        for (Iterator<OrderExec> it = newExecs.iterator(); it.hasNext(); )
        {
            OrderExec exec = it.next();
            if (exec.getSize() == 0)
                it.remove();
        }
        
        // When nothing was removed, the array from zeroBustedExecs is returned, which is the
        // caller's own array if it held no busts.
        if (newExecs.size() == execs.length)
            return execs;
        else
            return newExecs.toArray(new OrderExec[newExecs.size()]);
    }
    
    /**
     * Both this check and hasUncalculatedExec return false for an empty array.
     */
    public static boolean hasCalculatedExec(OrderExec[] execs)
    {
        for (OrderExec exec : execs)
            if (exec.isCalculated())
                return true;
        return false;
    }

    public static boolean hasUncalculatedExec(OrderExec[] execs)
    {
        for (OrderExec exec : execs)
            if (!exec.isCalculated())
                return true;
        return false;
    }
    
    
    public static final OrderExec[] EMPTY_EXECS = new OrderExec[0];
    
    public OrderExec(int size, double price, String contrahent, long time, double currencySpot, double fees,
            long dbid, String ifid, boolean calculated, boolean alreadyInPortfolio, Map<String, String> portfolioProperties)
    {
        this.size = size;
        this.price = price;
        this.contrahent = contrahent;
        this.fees = fees;
        this.currencySpot = currencySpot;
        this.time = time;
        this.dbid = dbid;
        this.ifid = ifid;
        this.calculated = calculated;
        this.alreadyInPortfolio = alreadyInPortfolio;
        // Pooling means that equal property maps across execs share one instance.
        this.portfolioProperties = poolPortfolioProperties(portfolioProperties);
    }
    
    /**
     * Returns execution specific portfolio properties.
     * 
     * @return the portfolio properties, or <code>null</code> if this exec does not contain them
     */
    public Map<String, String> getPortfolioProperties()
    {
        // Callers get a read-only view because the pooled map may be shared by other execs.
        return portfolioProperties == null ? null : Collections.unmodifiableMap(portfolioProperties);
    }
    
    @ScriptGettable
    public double getPrice()
    {
        return price;
    }

    @ScriptGettable
    public int getSize()
    {
        return size;
    }

    public String getContrahent()
    {
        return contrahent;
    }

    @ScriptGettable
    public double getFees()
    {
        return fees;
    }
    
    public double getCurrencySpot()
    {
        return currencySpot;
    }
    

    public long getChangedTime()
    {
        return time;
    }
    
    public boolean isCalculated()
    {
        return calculated;
    }
    
    public boolean isAlreadyInPortfolio()
    {
        return alreadyInPortfolio;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final OrderExec other = (OrderExec) obj;
        // Identity rests on the database id alone, so a reduced copy made by bust matching still
        // equals the exec it was made from.
        return dbid == other.dbid;
    }
    
    @Override
    public int hashCode()
    {
       // Truncates the long id to its low 32 bits, which stays consistent with equals.
       return (int)dbid;
    }
        
    @Override
    public String toString()
    {
        return "[OrderExec: " + size + "@" + price + "]";
    }
}
