/*
 * Shows a compact HTML summary of one instrument's quotes in a panel: a heading row that names the
 * instrument or describes the lookup state, then open, high, low, pre, last and total day size.
 * Ticker events merge their change bits into a shared Updates accumulator under its lock and ask
 * the refresh manager for an update. The manager takes the collected bits and passes them back to
 * update, which rebuilds only the flagged strings and then re-renders the whole pane.
 * setInstrumentExchangeLookup moves the listener to a new ticker and forces a full rebuild, and
 * dispose detaches from the current ticker.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.BitSet;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

public class InfoPane extends JPanel implements TickerListener {

    /**
     * Has every bit below the sign bit set, so any change flag in those bits passes every test in
     * update and all sections are rebuilt.
     */
    private static final int UPDATE_ALL = Integer.MAX_VALUE;

    /**
     * Collects change bitmasks between refreshes; callers synchronize on the instance held in
     * threadInput before touching it.
     */
    private static class Updates {
        int what;

        private Updates() {
        }

        private void addUpdate(int what) {
            // OR-merging collapses bursts: a LAST event followed by a HIGH event leaves both bits
            // set and costs one refresh.
            this.what |= what;
        }

        /**
         * Offer this update to another thread. Subsequent updates are collected again in this object, while the
         * collected ones are passed on as a new update object.
         *
         * @return Passable updates.
         */
        public Updates take() {
            // The copy and the reset must happen under the caller's lock, or a bit added between
            // them would be cleared without ever being rendered.
            Updates u = new Updates();
            u.what = this.what;
            this.what = 0;
            return u;
        }
    }

    private class InfoRefreshThreadManager extends RefreshThreadManager<Updates,Updates> {
        public InfoRefreshThreadManager() {
            super("Info Pane Refresh Thread", 500, 1000);
        }

        @Override
        protected Updates getThreadInput() {
            // Same lock tickerChanged holds while adding bits, so each bit lands in exactly one
            // batch.
            synchronized (threadInput) {
                return threadInput.take();
            }
        }

        @Override
        protected void handleThreadOutput(Updates threadOutput) {
            // The output is the taken input passed through unchanged, so this receives the merged
            // mask.
            update(threadOutput.what);
        }

        @Override
        protected Updates performThreadTask(Updates threadInput) {
            // No background work is needed; the manager only serves to batch and throttle
            // refreshes.
            return threadInput;
        }
    }

    private final XTPEnvironment environment;
    private final InfoRefreshThreadManager refreshThreadManager = new InfoRefreshThreadManager();
    private SwingInstrumentExchangeLookup lookup;
    private Ticker ticker;
    private JEditorPane infoTextPane;
    private String open;
    private String high;
    private String low;
    private String pre;
    private String last;
    private String total;
    private String info;
    /**
     * Shared accumulator, also used as the lock; it is never reassigned after construction.
     */
    private Updates threadInput = new Updates();

    @SuppressWarnings("LeakingThisInConstructor")
    public InfoPane(XTPEnvironment environment) {
        this.environment = environment;
        initComponents();
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        add(infoTextPane = new JEditorPane(), BorderLayout.CENTER);
        infoTextPane.setContentType("text/html");
        infoTextPane.setEditable(false);
        infoTextPane.setOpaque(false);
        infoTextPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        infoTextPane.setCaret(null);

        // With no lookup yet, this shows only "No InstrumentExchange specified".
        update(UPDATE_ALL);

        // Re-renders the cached strings on resize without recomputing them from the ticker.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateInfoPane();
            }

        });
    }

    /**
     * A null ticker or a missing tick sets a value to null, which drops it from the rendered pane.
     */
    private void update(int what) {
        // Build up the "info" label.
        if ((what&TICKERCHANGED_L1_SUBSCRIPTION_COMPLETE) != 0) {
            if (lookup == null) {
                info = "No InstrumentExchange specified";
            } else if (ticker == null) {
                // Without a ticker, the lookup state explains why no quotes appear.
                switch (lookup.getState()) {
                case FAILED:
                    info = "Lookup failed";
                    break;
                case LOOKING:
                    info = "Looking up";
                    break;
                default:
                    info = "No quotes available";
                    break;
                }
            } else {
                info = "<B>" + ticker.getInstrumentExchange().getInstrument().getName() + "</B> ("
                        + XTPMain.getPreferredSymbol(ticker.getInstrumentExchange()) + ")";
            }
        }

        // Build up open, high, low, pre etc.
        if ((what&TICKERCHANGED_OPEN) != 0) {
            HistTick tick = (ticker == null) ? null : ticker.getOpen();
            open = (tick == null) ? null : ("Open: " + Util.formatPrice(tick.val));
        }
        if ((what&TICKERCHANGED_HIGH) != 0) {
            HistTick tick = (ticker == null) ? null : ticker.getHigh();
            high = (tick == null) ? null : ("High: " + Util.formatPrice(tick.val));
        }
        if ((what&TICKERCHANGED_LOW) != 0) {
            HistTick tick = (ticker == null) ? null : ticker.getLow();
            low = (tick == null) ? null : ("Low: " + Util.formatPrice(tick.val));
        }
        if ((what&TICKERCHANGED_PRE) != 0) {
            HistTick tick = (ticker == null) ? null : ticker.getPre();
            pre = (tick == null) ? null : ("Pre: " + Util.formatPrice(tick.val));
        }
        if ((what&TICKERCHANGED_LAST) != 0) {
            HistTick tick = (ticker == null) ? null : ticker.getLast();
            last = (tick == null) ? null : ("Last: " + Util.formatPrice(tick.val));
        }
        if ((what&TICKERCHANGED_DAYTOTALSIZE) != 0) {
            total = (ticker == null) ? null : "Total Day Size: " + Util.formatSize(ticker.getDayTotalSize());
        }

        updateInfoPane();
    }

    private void updateInfoPane() {
        // Rebuilds the complete HTML each time from the cached strings, so an update with any flag
        // redraws everything.
        StringBuilder sb = new StringBuilder("<html>");

        // Uses the look-and-feel label font so the pane matches surrounding labels, with a fixed
        // fallback when none is defined.
        Font defaultFont = UIManager.getFont("Label.font");
        if (defaultFont != null) {
            sb.append("<body style='font-family:").append(defaultFont.getFamily()).append(";font-size:").append(defaultFont.getSize()).append("'>");
        } else {
            sb.append("<body style='font-family:Arial;font-size:11'>");
        }
        sb.append("<table cellpadding=0><tr><td>");

        // The heading gets its own row, and the quote values share the second row.
        if (info != null) {
            sb.append(info);
            sb.append("</td></tr><tr><td>");
        }

        // nobr keeps each label with its value when the line wraps; two non-breaking spaces
        // separate entries.
        if (open != null) sb.append("<nobr>").append(open).append("</nobr>&nbsp;&nbsp;");
        if (high != null) sb.append("<nobr>").append(high).append("</nobr>&nbsp;&nbsp;");
        if (low != null) sb.append("<nobr>").append(low).append("</nobr>&nbsp;&nbsp;");
        if (pre != null) sb.append("<nobr>").append(pre).append("</nobr>&nbsp;&nbsp;");
        if (last != null) sb.append("<nobr>").append(last).append("</nobr>&nbsp;&nbsp;");
        if (total != null) sb.append("<nobr>").append(total).append("</nobr>");

        infoTextPane.setText(sb.toString());
    }

    @Override
    public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
        // Ignore events that touch none of the displayed values.
        if ((what&(TICKERCHANGED_LAST|TICKERCHANGED_L1_SUBSCRIPTION_COMPLETE|TICKERCHANGED_PRE|TICKERCHANGED_HIGH|TICKERCHANGED_LOW|TICKERCHANGED_OPEN|TICKERCHANGED_DAYTOTALSIZE)) == 0) {
            return;
        }
        // Merges under the lock so a concurrent take cannot lose these bits.
        synchronized (threadInput) {
            threadInput.addUpdate(what);
        }
        // Called after the bits are stored, so the triggered refresh can see them.
        refreshThreadManager.startUpdate();
    }

    public void dispose() {
        if (ticker != null) {
            ticker.removeListener(this);
        }
    }

    public Ticker getTicker() {
        return ticker;
    }

    public void setInstrumentExchangeLookup(SwingInstrumentExchangeLookup lookup) {
        // A lookup without an instrument exchange yields no ticker, and the heading then reports
        // the lookup state instead.
        InstrumentExchange instrumentExchange = (lookup == null) ? null : lookup.getInstrumentExchange();
        final Ticker t = (instrumentExchange == null) ? null : environment.createTicker(instrumentExchange);
        // Detaches from the old ticker before switching, so it stops feeding this pane.
        if (this.ticker != null) {
            this.ticker.removeListener(this);
        }
        this.ticker = t;
        this.lookup = lookup;
        if (this.ticker != null) {
            this.ticker.addL1Listener(this);
        }
        // The new ticker's values replace every cached string, including the heading.
        update(UPDATE_ALL);
    }

}
