/*
 * Holds the order-size settings for one lookup: four preset sizes, a size step, a price-step
 * override and a sweep maximum, where -1 means unset. An unset value is taken from the parent
 * group set by setParent, and size and price steps can also come from the exchange or instrument
 * the lookup resolves to. loadSettings and saveSettings use the same attribute names on a
 * UElement, so one reads what the other writes.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.lookup.AbstractLookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;

public class SizeGroup {

    /**
     * Attribute names shared by loadSettings and saveSettings; renaming one stops previously
     * written elements from loading that value.
     */
    private static final String A_ATTR             = "a";
    private static final String B_ATTR             = "b";
    private static final String C_ATTR             = "c";
    private static final String D_ATTR             = "d";
    private static final String LOOKUP_REQUEST_ATTR = "lookupRequest";
    private static final String SWEEP_MAX_SIZE_ATTR  = "sweepMaxSize";
    private static final String SIZE_STEP_ATTR     = "sizeStep";
    private static final String PRICE_STEP_ATTR    = "priceStep";

    /**
     * Indices into sizes; NUM_SIZEGROUPS equals the four slots of that array.
     */
    public static final int NUM_SIZEGROUPS  = 4;
    public static final int SIZEGROUP_A     = 0;
    public static final int SIZEGROUP_B     = 1;
    public static final int SIZEGROUP_C     = 2;
    public static final int SIZEGROUP_D     = 3;

    /**
     * Fallback for values left at -1; each inheriting getter recurses up this chain until a group
     * has no parent, so the chain must not loop back on itself.
     */
    private SizeGroup    parent;
    private AbstractLookup  lookup;
    /**
     * A -1 in any slot means unset and defers to the parent.
     */
    private int[] sizes = new int[] {-1,-1,-1,-1};
    private int   sizeStep = -1;
    private double priceStepOverride = -1;
    private int	sweepMaxSize = -1;

    /**
     * loadSettings assigns a lookup on every path, so the assertion holds after it.
     */
    public SizeGroup(UElement sizeGroupEl) {
        loadSettings(sizeGroupEl);
        assert(lookup != null);
    }

    public SizeGroup(SwingInstrumentExchangeLookup lookup) {
        this.lookup = lookup;
        assert(lookup != null);
    }

    /**
     * Copies resolved values, not raw ones: if from has size A at -1 and its parent has 100, the
     * copy stores 100, and getSizeStep may copy an exchange lot size.
     */
    public SizeGroup(AbstractLookup lookup, SizeGroup from) {
        assert(lookup != null);
        this.lookup = lookup;
        if (from != null) {
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = from.getSize(i);
            }
            sizeStep = from.getSizeStep();
            priceStepOverride = from.getPriceStepOverride();
            sweepMaxSize = from.getSweepMaxSize();
        }
    }

    public void setParent(SizeGroup parent) {
        this.parent = parent;
    }

    /**
     * Raw slot value, -1 when unset, without consulting the parent.
     */
    public int getSizeNoInherit(int sizeGroup) {
        return sizes[sizeGroup];
    }

    /**
     * For example sizes[B] is -1 and the parent's B is 50, so 50 is returned; with no parent the
     * -1 comes back.
     */
    public int getSize(int sizeGroup) {
        if (sizes[sizeGroup] == -1 && parent != null)
            return parent.getSize(sizeGroup);
        return sizes[sizeGroup];
    }

    public void setSize(int sizeGroup, int size) {
        sizes[sizeGroup] = size;
    }

    public int getSizeStepNoInherit() {
    	return sizeStep;
    }

    public AbstractLookup getLookup() {
        return lookup;
    }

    public void setLookup(AbstractLookup lookup) {
        assert(lookup != null);
        this.lookup = lookup;
    }

    /**
     * An instrument exchange on the lookup wins; otherwise a symbol like "*.xyz" is resolved
     * through its upper-cased suffix "XYZ", and any other symbol, including "*." alone, gives
     * null.
     */
    public Exchange getExchange() {
        //check if the lookup refers to an instrumentexchange
        InstrumentExchange ie = getInstrumentExchange();

        if(ie != null)
        	return ie.getExchange();

        String symb = lookup.getSymbol();
        if (symb.length() > 2) {
            if (symb.startsWith("*.")) {     //$NON-NLS-1$
                String exchStr = symb.substring(2).toUpperCase();
                return Exchange.findExchange(exchStr);
            }
        }
        return null;
    }

    public InstrumentExchange getInstrumentExchange()
    {
    	if(lookup instanceof SwingInstrumentExchangeLookup)
    		return((SwingInstrumentExchangeLookup) lookup).getInstrumentExchange();
    	return null;
    }

    /**
     * When unset, the parent's step is taken first, but an exchange found from this group's lookup
     * then replaces it with that exchange's lot size; -1 results when neither yields a value.
     */
    public int getSizeStep() {
        int rSizeStep = sizeStep;
        if (rSizeStep == -1) {
            if (parent != null) {
                rSizeStep = parent.getSizeStep(); // delegate
            }
            Exchange exchange = getExchange();
            if (exchange != null) {
                rSizeStep = exchange.getLotSize();
            }
        }
        return rSizeStep;
    }

    public void setSizeStep(int sizeStep) {
        this.sizeStep = sizeStep;
    }

    /**
     * Returns -1 without an instrument exchange so getPriceStep knows nothing was found; a price
     * of zero or below is replaced by the reference tick value, and if that is still unusable the
     * instrument's price-independent step is used.
     */
    private double getTickerPriceStep(Ticker.Manager tickerManager, double current, boolean down)
    {
    	//get the InstrumentExchange for the current lookupRequest
        InstrumentExchange instrumentExchange = getInstrumentExchange();
    	if (instrumentExchange == null) { // no Exchange specified
    		return -1;
    	}

    	// get tick size for price
    	if (current <= 0) { // no usable price given, fall back to the reference tick
        	//get the Ticker for the InstrumentExchange  
    		Ticker t = tickerManager.createTicker(instrumentExchange);
    		HistTick refTick = t.getReferenceTick(null, null);
    		if (refTick != null) {
    			current = refTick.val;
    		}
        }

    	if (current > 0) {
    		return instrumentExchange.getPriceStep(current, down);
        }
    	else //e.g. it is possible for there to be no current price 
    		return  instrumentExchange.getPriceStep();
    }

    public double getPriceStepOverrideNoInherit() {
        return priceStepOverride;
    }

    /**
     * Same -1 inheritance rule as getSize.
     */
    public double getPriceStepOverride() {
        if (priceStepOverride == -1 && parent != null) {
            return parent.getPriceStepOverride();
        }
        return priceStepOverride;
    }

    /**
     * A resolved override steps linearly, clamps at 0 and sanitises; without one the instrument
     * exchange does the stepping itself and rPriceStep stays -1 so the linear block is skipped;
     * with neither, 0.01 per step is used, e.g. base 10.00 and delta 3 give 10.03.
     */
    public double addPriceSteps(double basePrice, int stepDelta) {
        double rPriceStep = getPriceStepOverride();
        if (rPriceStep == -1) {
            //check if the lookup refers to an instrumentexchange
            InstrumentExchange ie = getInstrumentExchange();
            if(ie != null)
            	basePrice = ie.addPriceSteps(basePrice, stepDelta);
            else
            	rPriceStep = 0.01; //fallback end-point
        }

        if(rPriceStep != -1){
            basePrice += (stepDelta * rPriceStep);
            basePrice = basePrice < 0 ? 0 : Utility.sanitisePrice(basePrice);
        }
        return basePrice;
    }

    /**
     * Precedence: own override, then the parent's complete resolution, which includes a ticker
     * step from the parent's own lookup, and only then the ticker step of this group's lookup.
     */
    public double getPriceStep(Ticker.Manager tickerManager, double current, boolean down) {
        double rPriceStep = priceStepOverride;
        if (rPriceStep == -1) {
            if (parent != null) {
                rPriceStep = parent.getPriceStep(tickerManager, current, down); // delegate
            }
            if (rPriceStep == -1) {
                rPriceStep = getTickerPriceStep(tickerManager, current, down);
            }
        }
        return rPriceStep;
    }

    public void setPriceStepOverride(double priceStepOverride) {
        this.priceStepOverride = priceStepOverride;
    }

    public int getSweepMaxSizeNoInherit() {
    	return sweepMaxSize;
    }

    /**
     * Same -1 inheritance rule as getSize.
     */
    public int getSweepMaxSize() {
        if (sweepMaxSize == -1 && parent != null) {
            return parent.getSweepMaxSize(); // delegate
        }
        return sweepMaxSize;
    }

    public void setSweepMaxSize(int sweepMaxSize) {
        this.sweepMaxSize = sweepMaxSize;
    }


    /**
     * A missing lookupRequest gives the "*.*" lookup, and each missing numeric attribute becomes
     * -1 (unset).
     */
    public void loadSettings(UElement sizeGroupEl) {
        String lookupRequest = sizeGroupEl.getAttributeValue(LOOKUP_REQUEST_ATTR);
        if (lookupRequest != null) {
            lookup = new SwingInstrumentExchangeLookup(lookupRequest);
        }
        else {
            lookup = new SwingInstrumentExchangeLookup("*.*"); // default for now
        }

        sizes[SIZEGROUP_A] = sizeGroupEl.getIntegerAttribute(A_ATTR, -1);
        sizes[SIZEGROUP_B] = sizeGroupEl.getIntegerAttribute(B_ATTR, -1);
        sizes[SIZEGROUP_C] = sizeGroupEl.getIntegerAttribute(C_ATTR, -1);
        sizes[SIZEGROUP_D] = sizeGroupEl.getIntegerAttribute(D_ATTR, -1);
        sweepMaxSize = sizeGroupEl.getIntegerAttribute(SWEEP_MAX_SIZE_ATTR, -1);
        sizeStep = sizeGroupEl.getIntegerAttribute(SIZE_STEP_ATTR, -1);
        priceStepOverride = sizeGroupEl.getDoubleAttribute(PRICE_STEP_ATTR, -1);
    }

    /**
     * Unset values are written as -1 rather than left out.
     */
    public void saveSettings(UElement sizeGroupEl) {
        sizeGroupEl.setAttribute(LOOKUP_REQUEST_ATTR, lookup.getID());
        sizeGroupEl.setAttribute(A_ATTR, Integer.toString(sizes[SIZEGROUP_A]));
        sizeGroupEl.setAttribute(B_ATTR, Integer.toString(sizes[SIZEGROUP_B]));
        sizeGroupEl.setAttribute(C_ATTR, Integer.toString(sizes[SIZEGROUP_C]));
        sizeGroupEl.setAttribute(D_ATTR, Integer.toString(sizes[SIZEGROUP_D]));
        sizeGroupEl.setAttribute(SWEEP_MAX_SIZE_ATTR, Integer.toString(sweepMaxSize));
        sizeGroupEl.setAttribute(SIZE_STEP_ATTR, Integer.toString(sizeStep));
        sizeGroupEl.setAttribute(PRICE_STEP_ATTR, Double.toString(priceStepOverride));
    }
}
