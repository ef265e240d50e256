/*
 * Shows the connection state of one network as a small Swing panel and opens the network log on a
 * left double-click. The constructor picks the NetStatus for the given NetType. It then draws
 * either a plain colored circle, when XTPMain.customer_cd is set, or a network icon plus a state
 * icon with an HTML tooltip. While the panel is displayable, NetStatusHandler listens to that
 * NetStatus, snapshots latency text, connection state and time offset on the notifying thread, and
 * hands them to the event dispatch thread. There setLatencyInfo redraws the icon and
 * possiblyWarnAboutTime may show a one-time clock warning.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.NetStatusListener;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.xtpclient.net.AlertNetHandler;
import de.lorvivia.xtpclient.net.LoginNetHandler;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.net.TradeNetHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class StatusButton extends JPanel {

    private static final Logger logger = Logger.getLogger(StatusButton.class.getName());

    /**
     * UIManager keys for the circle color in customer_cd mode: neutral for any other state, ready
     * for an up connection, closed for a down one.
     */
    private static final String DESKTOP_TITLE_NETWORK_COLOR_KEY = "Desktop.titleNetworkColor";
    private static final String DESKTOP_TITLE_NETWORK_UP_COLOR_KEY = "Desktop.titleNetworkUpColor";
    private static final String DESKTOP_TITLE_NETWORK_DOWN_COLOR_KEY = "Desktop.titleNetworkDownColor";

    /**
     * Fixed 11 by 11 pixel filled circle in a single color; because the color can change with
     * every state update, setLatencyInfo builds a new icon each time instead of mutating one.
     */
    private static class CDNetStatusIcon implements Icon {
        private final Color circleColor;

        public CDNetStatusIcon(Color circleColor) {
            this.circleColor = circleColor;
        }

        @Override
        public int getIconWidth() {
            return 11;
        }

        @Override
        public int getIconHeight() {
            return 11;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            final int w = getIconWidth();
            final int h = getIconHeight();

            // Draws on a copy of the Graphics so the antialiasing change does not reach the
            // caller's context, and the previous hint is restored after the fill.
            Graphics2D g2D = (Graphics2D)g.create();
            Object oldAntialiasing = g2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setColor(circleColor);
            g2D.fillOval(x, y, w, h);

            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
        }
    }

    /** If we warned the user about the time */
    private static boolean warnedAboutTime = false;

    /**
     * Network Status Handler
     */
    public final class NetStatusHandler implements NetStatusListener {

        @Override
        public void netStatusUpdated(NetStatus netStatus) {
            // Ignore
        }

        /**
         * Runs on whatever thread NetStatus notifies from, so the three values are read here and
         * the Runnable applies that snapshot rather than reading the shared object later.
         */
        @Override
        public void netConnStateUpdated(NetStatus netStatus) {
            // Read the values now, apply them on the Swing thread
            final String latencyInfo = netStatus.getLatencyInfo();
            final int connState = netStatus.getConnState();
            final long timeOffset = netStatus.getTimeOffset();
            // setLatencyInfo asserts it runs on the event dispatch thread, so all Swing updates
            // are posted there.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setLatencyInfo(latencyInfo, connState);
                    possiblyWarnAboutTime(timeOffset);
                }
            });
        }

        @Override
        public void netLatencyInfoUpdated(NetStatus netStatus) {
            // Same thing as updating connection state for us..
            netConnStateUpdated(netStatus);
        }
    }

    private final NetStatusHandler netStatusHandler = new NetStatusHandler();

    /**
     * Latest cached network status instance
     */
    private final NetStatus netStatus;

    private final JLabel statusIconLabel;
    private final JLabel networkIconLabel;

    /**
     * Must run on the event dispatch thread when assertions are enabled, because it ends in
     * updateFromNetStatus, which reaches the assertion in setLatencyInfo.
     */
    public StatusButton(NetStatus.NetType network) {
        MouseListener doubleClickListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if (mouseEvent.getButton() == MouseEvent.BUTTON1 &&
                        mouseEvent.getClickCount() == 2) {
                    NetworkLogWin.showNetworkLog();
                }
            }
        };

        statusIconLabel = new JLabel();
        statusIconLabel.setName("statusIconLabel");
        // In customer_cd mode only the state circle is shown, centred on a transparent panel, and
        // networkIconLabel stays null.
        if (XTPMain.customer_cd) {
            networkIconLabel = null;
            setLayout(new BorderLayout());
            statusIconLabel.setVerticalAlignment(SwingConstants.CENTER);
            setOpaque(false);
            add(statusIconLabel, BorderLayout.CENTER);
        } else {
            networkIconLabel = new JLabel(XTPSkin.getInstance().getNetworkIcon(network));
            networkIconLabel.setName("networkIconLabel");
            setLayout(new Lameout());
            GBCHelper gbc = new GBCHelper().insets(0, 1, 0, 1);
            add(networkIconLabel, gbc);
            // The same constraints are reused with x(1) for the state icon so it follows the
            // network icon.
            add(statusIconLabel, gbc.x(1));
        }

        addMouseListener(doubleClickListener);
        // Each listed network has its own NetStatus; any other type, such as the COMPOSITE one
        // StatusPanel asks for, falls back to LoginManager.simpleNetStatus, so the final field is
        // always assigned.
        switch(network) {
            case TRADE: 	netStatus = TradeNetHandler.getNetStatus(); break;
            case QUOTE: 	netStatus = QuoteNetHandler.getNetStatus(); break;
            case LOGIN: 	netStatus = LoginNetHandler.getNetStatus(); break;
            case ALERT: 	netStatus = AlertNetHandler.getNetStatus(); break;
            default: 		netStatus = LoginManager.simpleNetStatus; break;
        }
        updateFromNetStatus();
    }

    private void updateFromNetStatus() {
        setLatencyInfo(netStatus.getLatencyInfo(), netStatus.getConnState());
    }

    private void setLatencyInfo(String txt, int connState) {
        assert SwingUtilities.isEventDispatchThread();

        // In customer_cd mode the latency text is ignored and no tooltip is set.
        if (XTPMain.customer_cd) {
            final String colorKey;
            // Only CONNSTATE_CLOSED and CONNSTATE_READY get their own colors. Every other state uses
            // the neutral title network color.
            switch (connState) {
                case NetStatus.CONNSTATE_CLOSED:
                    colorKey = DESKTOP_TITLE_NETWORK_DOWN_COLOR_KEY;
                    break;
                case NetStatus.CONNSTATE_READY:
                    colorKey = DESKTOP_TITLE_NETWORK_UP_COLOR_KEY;
                    break;
                default:
                    colorKey = DESKTOP_TITLE_NETWORK_COLOR_KEY;
                    break;
            }
            // UIManager.getColor returns null when the current look and feel defines no value for
            // the key.
            Color circleColor = UIManager.getColor(colorKey);
            statusIconLabel.setIcon(new CDNetStatusIcon(circleColor));
        } else {
            statusIconLabel.setIcon(XTPSkin.getInstance().getNetworkStateIcon(connState));

            // Wrapping the text in html tags lets markup inside the latency text render in the
            // tooltip.
            String ttt = "<html>" + txt + "</html>";
            setToolTipText(ttt);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The listener is attached only while the panel is displayable; refreshing right after
        // picks up any state change that happened while it was detached.
        netStatus.addNetStatusListener(netStatusHandler);
        updateFromNetStatus();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Detaching stops updates to a panel that has left the hierarchy; a later addNotify
        // attaches it again.
        netStatus.removeNetStatusListener(netStatusHandler);
    }

    /**
     * Warn the user about incorrect time.
     *
     * The user is only warned once, and only if abs(timeOffset) >= {@link XTPMain#net_timeOffsetWarning}.
     */
    protected void possiblyWarnAboutTime(long timeOffset) {
        // A zero threshold turns the check off. Otherwise the sign of the offset is ignored: with
        // a threshold of 5000 and an offset of -7000, abs gives 7000, which is not below 5000, so
        // the warning proceeds.
        if (XTPMain.net_timeOffsetWarning == 0)
            return; // User disabled warning
        if (Math.abs(timeOffset) < XTPMain.net_timeOffsetWarning)
            return; // Everything seems fine
        // The flag is static, so across all StatusButton instances at most one warning is shown.
        if (warnedAboutTime == true)
            return; // Already warned
        // Setting the flag before the dialog opens means any call that arrives while it is showing
        // returns early.
        warnedAboutTime = true;
        logger.warning("Warned user about incorrect time. timeOffset=" + timeOffset);
        String heading = "Time, date or timezone set incorrectly";

        String message = ""
            + "<html><body>"
            + "Please note that your computer's time, date or timezone is <b>set incorrectly</b>.<br>"
            + "<br>"
            + "This can have <b>serious consequences</b> for the operation"
            + " of the system.<br>"
            + "<br>"
            + "Please <b>correct the time</b> and restart your client."
            + "</body></html>";
        NiftyOptionPane.showMessageDialog(this, message, heading, JOptionPane.WARNING_MESSAGE, "TimeDateTimezoneWarningDialog");
    }

}
