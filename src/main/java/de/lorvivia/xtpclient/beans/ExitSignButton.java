/*
 * Shows an exit-sign button that is enabled only when an open position for the selected account
 * and instrument can be fully accounted for and is not already being closed. A click needs a
 * second click within a second to fire, with the icon turning red in between. Closing state is
 * tracked by one shared ClosingPositionMonitor per account and instrument pair, which listens to
 * the order manager while any button listens to it. Setters for instrument, account, portfolio
 * mode and range reset the known position and call checkEnabled; checkIncomingPosition supplies
 * the actual net size.
 */
package de.lorvivia.xtpclient.beans;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Portfolio;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.positions.PosEntry;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ExitSignButton extends JButton {

    private static final int DOUBLE_CLICK_THRESHOLD = 1000; // ms
    private static final BufferedImage EXIT_SIGN_GREEN;
    private static final BufferedImage EXIT_SIGN_RED;
    private static final BufferedImage EXIT_SIGN_GREY;

    /**
     * Copies each pixel's green sample into the red sample and zeroes the other two, so a green
     * sign becomes red with the same brightness.
     */
    private static class GreenToRedLookup extends LookupTable {

        public GreenToRedLookup() {
            super(0, 3);
        }

        @Override
        public int[] lookupPixel(int[] src, int[] dest) {
            dest[0] = src[1];
            dest[1] = 0;
            dest[2] = 0;
            return dest;
        }
    }

    /**
     * Combines the user's pending close request with the order book's close-position orders for
     * one account and instrument. A press counts as closing until the number of close-position
     * orders differs from the count taken at the press.
     */
    private static class ClosingPositionMonitor implements OrderManager.OrderChangeListener {

        interface Listener {
            void closingPositionChanged(ClosingPositionMonitor cpm);
        }

        private final OrderManager orderManager;
        public final Account account;
        public final Instrument instrument;
        private boolean buttonPressed;
        private int closePositionOrderCountAtButtonPress;
        private boolean positionIsClosing;
        private List<Listener> listeners = new ArrayList<Listener>();

        public ClosingPositionMonitor(OrderManager orderManager, Account account, Instrument instrument) {
            this.orderManager = orderManager;
            this.account = account;
            this.instrument = instrument;
            // Seeds the state so isClosing is correct even before any listener is added.
            positionIsClosing = hasActiveClosePositionOrder();
        }

        public void addListener(Listener listener) {
            synchronized (listeners) {
                listeners.add(listener);
                // Subscribes to the order manager only for the first listener, and refreshes the
                // state because order changes made while unsubscribed were missed.
                if (listeners.size() == 1) {
                    positionIsClosing = hasActiveClosePositionOrder();
                    orderManager.addOrderChangeListener(this);
                }
            }
        }

        public void removeListener(Listener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
                // Unsubscribes once no listener is left; the next addListener resubscribes.
                if (listeners.isEmpty()) {
                    orderManager.removeOrderChangeListener(this);
                }
            }
        }

        private void fireChange() {
            for (Listener l : listeners) {
                l.closingPositionChanged(this);
            }
        }

        boolean isClosing() {
            return buttonPressed || positionIsClosing;
        }

        public void setButtonPressed(boolean buttonPressed) {
            if (buttonPressed != this.buttonPressed) {
                this.buttonPressed = buttonPressed;
                // Example: with 2 close-position orders at the press, order events are ignored
                // until the count is something other than 2; -1 marks that no press is pending.
                closePositionOrderCountAtButtonPress = buttonPressed ? getClosePositionOrderCount() : -1;
                fireChange();
            }
        }

        private int getClosePositionOrderCount() {
            return orderManager.getClosePositionOrderCount(instrument, account);
        }

        private boolean hasActiveClosePositionOrder() {
            return orderManager.hasActiveClosePositionOrder(instrument, account);
        }

        /**
         * Only close-position orders on this exact account (compared by identity) and instrument
         * matter; the state update runs on the Swing event thread, where listeners and buttons are
         * also touched.
         */
        public void orderBookChanged(Order o, boolean mayTriggerEvent) {
            if (o.getAccount() == account && o.getInstrumentID().equals(instrument.getID())) {
                if (o.isClosePosition()) {
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            boolean wasClosing = isClosing();
                            if (buttonPressed) {
                                int newClosePositionOrderCount = getClosePositionOrderCount();
                                // The order book has not yet shown the order caused by the press,
                                // so keep reporting closing rather than flickering back to
                                // enabled.
                                if (newClosePositionOrderCount == closePositionOrderCountAtButtonPress) {
                                    return;
                                }
                            }

                            buttonPressed = false;
                            positionIsClosing = hasActiveClosePositionOrder();

                            // Listeners are notified only when the combined closing flag actually
                            // flips.
                            if (wasClosing != isClosing()) {
                                fireChange();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Keyed by account and instrument, so every button showing the same pair shares one monitor
     * and one press state.
     */
    static MultiKeyHashMap2<Account, Instrument, ClosingPositionMonitor> closingPositionMonitors = new MultiKeyHashMap2<Account, Instrument, ClosingPositionMonitor>();

    private static ClosingPositionMonitor getClosingPositionMonitor(OrderManager orderManager, Account account, Instrument instrument) {
        // With no account or instrument there is nothing to monitor; the button then stays
        // disabled.
        if (account == null || instrument == null) {
            return null;
        }

        ClosingPositionMonitor cpm = closingPositionMonitors.get(account, instrument);
        if (cpm == null) {
            cpm = new ClosingPositionMonitor(orderManager, account, instrument);
            closingPositionMonitors.put(account, instrument, cpm);
        }
        return cpm;
    }

    /**
     * Turns a single click into an armed state and fires the button's action only on a second
     * click within DOUBLE_CLICK_THRESHOLD ms.
     */
    private class EBModel extends DefaultButtonModel {

        private ActionListener resetter = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Clearing lastClick means the next click is treated as a first click again.
                lastClick = 0L;
                setIcon(new ImageIcon(EXIT_SIGN_GREEN));
            }
        };
        /**
         * Runs once after 1000 ms to disarm the button and restore the green icon if no second
         * click came.
         */
        private Timer resetTimer = new Timer(1000, resetter);
        private long lastClick;

        private EBModel() {
            super();
            resetTimer.setRepeats(false);
            resetTimer.stop();
        }

        @Override
        protected void fireActionPerformed(ActionEvent e) {
            long now = System.currentTimeMillis();
            if (now - lastClick < DOUBLE_CLICK_THRESHOLD) {
                // Disarms immediately, and marks the monitor pressed before listeners run, so the
                // button disables itself and further presses are blocked.
                resetter.actionPerformed(null);
                if (closingPositionMonitor != null) {
                    closingPositionMonitor.setButtonPressed(true);
                }
                super.fireActionPerformed(e);
            } else {
                lastClick = now;
                // First click: arm, show red, and restart the one-second disarm timer.
                setIcon(new ImageIcon(EXIT_SIGN_RED));
                resetTimer.restart();
            }
        }
    }
    private final XTPEnvironment environment;
    private InstrumentExchange ie = null;
    private Account account = null;
    private boolean usePortfolio;
    private HistoryRange range = null;
    private boolean positionIsOpen;
    private BigDecimal currentNetSize = BigDecimal.ZERO;
    private ClosingPositionMonitor closingPositionMonitor;
    private ClosingPositionMonitor.Listener cpmListener = new ClosingPositionMonitor.Listener() {

        public void closingPositionChanged(ClosingPositionMonitor cpm) {
            checkEnabled();
        }
    };

    static {
        // Builds the three icon variants once from the skin's exit-sign image: an RGB copy, a red
        // copy made with GreenToRedLookup, and a greyscale copy for the disabled state.
        Image exitSign = XTPSkin.getInstance().getExitSignIcon().getImage();
        EXIT_SIGN_GREEN = new BufferedImage(exitSign.getWidth(null), exitSign.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics g = EXIT_SIGN_GREEN.getGraphics();
        g.drawImage(exitSign, 0, 0, null);
        g.dispose();
        LookupOp lo = new LookupOp(new GreenToRedLookup(), null);
        EXIT_SIGN_RED = lo.filter(EXIT_SIGN_GREEN, null);
        EXIT_SIGN_GREY = new BufferedImage(exitSign.getWidth(null), exitSign.getHeight(null), BufferedImage.TYPE_BYTE_GRAY);
        g = EXIT_SIGN_GREY.getGraphics();
        g.drawImage(exitSign, 0, 0, null);
        g.dispose();
    }

    public ExitSignButton(XTPEnvironment environment, String txt) {
        super(txt);
        this.environment = environment;
        setIcon(new ImageIcon(EXIT_SIGN_GREEN));
        setDisabledIcon(new ImageIcon(EXIT_SIGN_GREY));
        setModel(new EBModel());
        // Starts disabled; it can only become enabled through checkEnabled once instrument,
        // account, monitor and position are known.
        setEnabled(false);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (closingPositionMonitor != null) {
            // Listens to the shared monitor only while the button is displayed, and catches up on
            // any state change missed while hidden.
            closingPositionMonitor.addListener(cpmListener);
        }
        checkEnabled();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if (closingPositionMonitor != null) {
            closingPositionMonitor.removeListener(cpmListener);
        }
    }

    /**
     * A null entry means no position, so the net size is zero and the button disables.
     */
    public void checkIncomingPosition(PosEntry pos) {
        currentNetSize = pos != null ? pos.netSize : BigDecimal.ZERO;
        positionIsOpen = pos != null && pos.netSize.signum() != 0;
        checkEnabled();
    }

    public void checkEnabled() {
        // Disabled unless a data source (portfolio or a range) is set, a position is open, a
        // monitor exists and no close is in progress.
        if ((!usePortfolio && range == null) || !positionIsOpen || closingPositionMonitor == null || closingPositionMonitor.isClosing()) {
            setEnabled(false);
        } else {
            // Already enabled means the position was already verified, so the execution sums are
            // not computed again.
            if (isEnabled()) {
                return;
            }
            String instrumentID = ie.getInstrument().getID();
            long startTime;
            BigDecimal position = BigDecimal.ZERO;
            // Expected position = opening size from the portfolio (or zero with a range) plus
            // executions since the portfolio cutoff or range start. If several portfolio entries
            // match, the last one wins.
            if (usePortfolio) {
                startTime = environment.getPortfolio().getCutoffPoint();
                Iterator<Portfolio.PortfolioEntry> portfolioIt = environment.getPortfolio().getIterator();
                while (portfolioIt.hasNext()) {
                    Portfolio.PortfolioEntry portfolioEntry = portfolioIt.next();
                    if (portfolioEntry.account == account && portfolioEntry.instrumentID.equals(instrumentID)) {
                        position = portfolioEntry.openSize;
                    }
                }
            } else {
                startTime = range.getStart(null).getTime();
            }
            position = position.add(BigDecimal.valueOf(environment.getOrderManager().sumExecs(instrumentID, account, startTime)));
            // Enabled only if the expected position is non-zero and equals the reported net size.
            // For example, portfolio open size 100 plus executions summing to -40 gives 60, so the
            // button enables only when netSize is also 60.
            if (position.signum() != 0 && position.compareTo(currentNetSize) == 0) {
                setEnabled(true);
            }
        }
    }

    private void setClosingPositionMonitor(ClosingPositionMonitor closingPositionMonitor) {
        // Re-setting the same monitor is skipped so the listener is not registered twice.
        if (closingPositionMonitor == this.closingPositionMonitor) {
            return;
        }
        if (this.closingPositionMonitor != null) {
            this.closingPositionMonitor.removeListener(cpmListener);
        }
        this.closingPositionMonitor = closingPositionMonitor;
        if (closingPositionMonitor != null) {
            closingPositionMonitor.addListener(cpmListener);
        }
        checkEnabled();
    }

    public void setInstrumentExchange(InstrumentExchange ie) {
        this.ie = ie;
        positionIsOpen = false;
        currentNetSize = BigDecimal.ZERO;
        // Changing instrument forgets the last reported position until checkIncomingPosition
        // reports again.
        setClosingPositionMonitor(getClosingPositionMonitor(environment.getOrderManager(), account, ie == null ? null : ie.getInstrument()));
    }

    public void setAccount(Account acc) {
        this.account = acc;
        positionIsOpen = false;
        currentNetSize = BigDecimal.ZERO;
        // Without an instrument exchange no monitor is looked up, so the button disables.
        setClosingPositionMonitor(ie == null ? null : getClosingPositionMonitor(environment.getOrderManager(), account, ie == null ? null : ie.getInstrument()));
    }

    public void setUsePortfolio(boolean b) {
        usePortfolio = b;
        positionIsOpen = false;
        currentNetSize = BigDecimal.ZERO;
        checkEnabled();
    }

    public void setRange(HistoryRange range) {
        // Only ranges ending now are kept, since a range that ends in the past cannot reconcile
        // with the live net size. Other ranges act as no range.
        if (range == null || range.isEndNow()) {
            this.range = range;
        } else {
            this.range = null;
        }
        positionIsOpen = false;
        currentNetSize = BigDecimal.ZERO;
        // Choosing a range turns portfolio mode off, so the two data sources are never used
        // together.
        usePortfolio = false;

        checkEnabled();
    }
}
