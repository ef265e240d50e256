/*
 * Runs a user-written JavaScript indicator through Rhino. createScriptIndicator evaluates the
 * source in a scope that wraps the indicator object itself, so the script reads and writes its
 * public fields and calls methods such as registerDataSeries and setShortName. RhinoDataset later
 * copies a dataset's bars into the time, open, close, high and low arrays, calls each registered
 * function and turns each returned array into one chart series. update re-evaluates new code in
 * that same scope after dropping the registered functions.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.jfree.data.xy.XYSeries;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public final class ScriptIndicator extends AbstractStandardIndicator {
    private final static Logger LOGGER = Logger.getLogger(ScriptIndicator.class.getName());

    /**
     * Built once with the standard JavaScript objects and set as the prototype of every
     * indicator's scope, so all scripts share the same built-ins.
     */
    private static final Scriptable SHARED_SCOPE;
    static {
        // Rhino binds a Context to the current thread; every enter in this class is paired with an
        // exit in a finally block, so the thread is released even when evaluation throws.
        Context cx = Context.enter();
        try {
            SHARED_SCOPE = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static ScriptIndicator createScriptIndicator(String id, String shortName, String longName, String description,
                                                        String code,
                                                        ParameterDescriptor<?>[] parameterDescriptors) {

        ScriptIndicator ind = new ScriptIndicator(id, shortName, longName, description, parameterDescriptors);
        ind.dataSeriesFunctions = new ArrayList<>();
        ind.isScripted = true;
        ind.sourceCode = code;

        Context cx = Context.enter();
        try {
            // The indicator becomes the script's top-level object: its public fields and methods
            // resolve as globals, the SHARED_SCOPE prototype supplies built-ins such as Math and
            // Array, and a null parent makes this scope the top of the chain.
            ind.localScope = (Scriptable)
                    Context.javaToJS(ind, SHARED_SCOPE);
            ind.localScope.setPrototype(SHARED_SCOPE);
            ind.localScope.setParentScope(null);

            // With null code the indicator has no series. A script error is only logged: functions
            // registered before the failing statement stay, and the indicator is still returned.
            if (code != null) {
                try {
                    cx.evaluateString(ind.localScope, code, "run", 1, null);
                } catch (RhinoException e) {
                    LOGGER.warning("Error in indicator script: " + e.toString());
                }
            }

        } finally {
            Context.exit();
        }

        return ind;
    }


    /**
     * Filled by registerDataSeries while a script runs; list order is the order in which series
     * are added to a dataset.
     */
    private List<Function> dataSeriesFunctions = null;

    public Scriptable globalScope;
    public Scriptable localScope;
    public Color[] seriesColor = {
        Color.BLUE,
        Color.RED,
        Color.GREEN,
        Color.BLACK,
        Color.GRAY,
    };

    /**
     * Written by RhinoDataset.createSeries before any registered function is called: n is the bar
     * count and each array holds one value per bar, index 0 to n-1 in dataset order, for scripts
     * to read.
     */
    public int n;
    public double[] time;
    public double[] open;
    public double[] close;
    public double[] high;
    public double[] low;

    /**
     * Logs the Java class a script value arrives as; a null argument throws NullPointerException.
     */
    public void testme(Object obj) {
        LOGGER.info(obj.getClass().getName());
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void registerDataSeries(Function fn) {
        dataSeriesFunctions.add(fn);
    }


    /**
     * Re-runs new code in the existing scope, so earlier definitions remain; the registered series
     * functions are dropped first, so only those the new code registers are drawn. On a script
     * error the names and description are still changed but the source code is not, and false is
     * returned.
     */
    public boolean update(String shortName, String longName, String description, String newCode) {
        this.shortName = shortName;
        this.longName = longName;
        this.description = description;

        // Cleared before evaluation, so if the new code fails midway only the functions it
        // registered before the error remain.
        dataSeriesFunctions.clear();
        Context cx = Context.enter();
        try {
            cx.evaluateString(localScope, newCode, "run", 1, null);
            sourceCode = newCode;
        } catch (RhinoException e) {
            LOGGER.warning("Error in indicator script: " + e.toString());
            return false;
        } finally {
            Context.exit();
        }

        return true;
    }

    private ScriptIndicator(String id, String shortName, String longName, String description, ParameterDescriptor<?>[] parameterDescriptors) {
        super(id, shortName, longName, parameterDescriptors, false);
        this.description = description;
    }

    @Override
    public IndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
        return new RhinoDataset(this, baseDataset, parameterMap);
    }

    @Override
    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.SCRIPTED;
    }

    /**
     * Inner class: it writes the enclosing indicator's n and bar arrays, so all datasets of one
     * indicator share them and each createSeries call overwrites what the previous one left.
     */
    public class RhinoDataset extends AbstractIndicatorDataset {

        public RhinoDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
            super(indicator, baseDataset, parameterMap);
        }

        @Override
        public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
            n = baseDataset.getItemCount(series);

            time = new double[n];
            open = new double[n];
            close = new double[n];
            high = new double[n];
            low = new double[n];

            for (int t=0; t<n; t++) {
                time[t] = baseDataset.getXValue(series, t);
                open[t] = baseDataset.getOpenValue(series, t);
                close[t] = baseDataset.getCloseValue(series, t);
                high[t] = baseDataset.getHighValue(series, t);
                low[t] = baseDataset.getLowValue(series, t);
            }

            Context cx = Context.enter();
            try {

                // Each function is called with no arguments and the indicator scope as this; it
                // must return a JavaScript array whose index j is the value for bar j.
                for (int i=0; i<dataSeriesFunctions.size(); i++) {
                    Function fn = dataSeriesFunctions.get(i);
                    Object[] functionArgs = new Object[0];
                    Object result = fn.call(cx, localScope, localScope, functionArgs);

                    // Every series is named with the indicator's short name.
                    XYSeries ret = new XYSeries(shortName);
                    NativeArray jsResult = (NativeArray)result;
                    for (int j=0; j<jsResult.getLength(); j++) {
                        Object o = jsResult.get(j, jsResult);
                        // Elements that are not java.lang.Double, such as undefined for bars
                        // without a value, are skipped and leave a gap. Example: [undefined,
                        // undefined, 3.5] gives one point at time[2].
                        if (o instanceof Double) {
                            ret.add(time[j], ((Double)o).doubleValue());
                        }
                    }
                    addSeries(ret);
                }
            } finally {
                Context.exit();
            }

            // Series reach the dataset through addSeries, so null is returned instead of an array.
            return null;
        }
    }
}
