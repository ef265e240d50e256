/*
 * Shows a single, reused "about" window. It renders a localized XHTML text filled in with the
 * application name, application version and Java version, followed by an optional log-folder
 * control and a close button. Resources for the XHTML are loaded from the skin. Links starting
 * with "licence:" open the licence viewer, and other links open in the desktop browser. While the
 * window is displayable, a global key dispatcher watches Alt-typed characters for a trigger word
 * that switches on debug mode and briefly changes the title.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.niftywindow.NiftyWindowPane;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.xhtmlrenderer.simple.extend.XhtmlNamespaceHandler;
import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;
import org.xhtmlrenderer.swing.NaiveUserAgent;

/**
 * This 'about' window shows a XHTML document with info about the software and
 * its authors etc.
 *
 */
public class AboutWin extends NiftyWindowPane {

    private static final Logger logger = Logger.getLogger(AboutWin.class.getName());

    private static AboutWin aboutWindow;

    /**
     * User agent for the XHTML panel. URIs are passed through unchanged, so every resource the
     * document names is looked up as a skin resource rather than as a file or URL.
     */
    private static final class UACallback extends NaiveUserAgent {

        @Override
        public String resolveURI(final String uri) {
            return uri;
        }

        @Override
        protected InputStream resolveAndOpenStream(final String uri) {
            try {
                return XTPSkin.getInstance().getSkinResourceAsStream(uri);
            } catch (final Exception ex) {
                // A resource that cannot be loaded is logged and null is returned, so the document
                // still renders without it.
                logger.log(Level.WARNING, "Failed to load resource from uri: " + uri, ex);
            }
            return null;
        }

    }

    /**
     * Reuses the open instance, so repeated calls bring up the same window; windowClosed clears
     * the field so a later call builds a fresh one.
     */
    static void showAboutWin() {
        if (AboutWin.aboutWindow == null) {
            AboutWin.aboutWindow = new AboutWin();
        }
        AboutWin.aboutWindow.open();
    }

    /**
     * This is the 'secret' string the user has to enter to activate "debug
     * mode".
     */
    private static final String DEBUG_MODE_TRIGGER = "xyzzy";

    /**
     * Position in the trigger string up to which the user has typed it.
     */
    private int debugModeTypingPosition = 0;

    /**
     * Restores the normal window title some time after the debug mode
     * message was shown in the title bar.
     */
    private final Timer debugModeTitleMessageTimer;

    /**
     * Installed while this is displayed on screen; watches typed keys for the
     * debug mode trigger string.
     */
    private KeyEventDispatcher debugModeKeyEventDispatcher;

    private static final int DEFAULT_SCROLLPANE_HEIGHT = 124;

    private JLabel logoIconLabel;

    private JButton closeButton;

    /**
     * Shared by the Escape key and the close button, so both dispose the window the same way.
     */
    private ActionListener closeActionListener = new ActionListener() {

        public void actionPerformed(final ActionEvent evt) {
            dispose();
        }

    };

    public AboutWin() {

        setLayout(new BorderLayout());
        setResizable(false);

        setEscapeActionListener(closeActionListener);

        setName("AboutWin");

        setTitle(Util.makeTitleString(Messages.getString("AboutWin.viewTitle")));
        XTPSkin.getInstance().setIcons(this, "winicon_about");

        // The customer-specific look takes its background paint from the Sion theme.
        if (XTPMain.customer_cd) {
            putClientProperty("backgroundPaintSource", SionUtilities
                    .getPaintSource("tbmx.view.backgroundPaintSource"));
        }
        logoIconLabel = new JLabel();
        logoIconLabel.setName("AboutWin.logoIconLabel");
        Dimension logoSize = UIManager.getDimension("AboutWin.logoSize");
        // Falls back to the skin's natural SVG size when the look and feel defines no logo size.
        if (null == logoSize) {
            logoSize = XTPSkin.NATURAL_SVG_ICON_SIZE;
        }
        final Icon logoIcon = XTPSkin.getInstance().getLogoIcon(logoSize);
        logoIconLabel.setIcon(logoIcon);
        add(logoIconLabel, BorderLayout.NORTH);
        add(createWrappedComponents(), BorderLayout.CENTER);

        debugModeKeyEventDispatcher = new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(final KeyEvent e) {
                // The dispatcher is global, so keys typed in other windows are ignored and cannot
                // advance the trigger.
                if (!AboutWin.this.isActive()) {
                    return false;
                }
                // Accept only typed keys with the Alt modifier
                if ((e.getID() == KeyEvent.KEY_TYPED) && (e.getModifiers() == KeyEvent.ALT_MASK)) {
                    // On a mismatch, try the key again against the start of
                    // the trigger string
                    for (int i = 0; i < 2; i++) {
                        // Runs at most twice: a matching key advances the position and returns. A
                        // mismatch resets to 0 and tests the same key once more against the first
                        // trigger character. For example, typing "xx" leaves the position at 1,
                        // not 0.
                        if (AboutWin.DEBUG_MODE_TRIGGER.charAt(AboutWin.this.debugModeTypingPosition) == e
                                .getKeyChar()) {
                            AboutWin.this.debugModeTypingPosition++;
                            // After the last trigger character, debug mode is enabled only if an
                            // environment exists. The position is reset either way, so the word
                            // can be typed again.
                            if (AboutWin.this.debugModeTypingPosition == AboutWin.DEBUG_MODE_TRIGGER
                                    .length()) {
                                final XTPEnvironment environment = XTPEnvironment
                                        .maybeGetCurrentEnvironment();
                                if (environment != null) {
                                    environment.getDebugSettings().setDebugMode(true);
                                    AboutWin.this.setTitle("Magic happens");
                                    if (!AboutWin.this.debugModeTitleMessageTimer.isRunning()) {
                                        AboutWin.this.debugModeTitleMessageTimer.start();
                                    }
                                }
                                AboutWin.this.debugModeTypingPosition = 0;
                            }
                            // Returns false in every case, so the key event still reaches the
                            // focused component as usual.
                            return false;
                        } else {
                            AboutWin.this.debugModeTypingPosition = 0;
                        }
                    }
                }
                return false;
            }
        };

        // Restores the normal title five seconds after the debug message is shown. It is created
        // after the dispatcher, which only reads the field when a key arrives.
        debugModeTitleMessageTimer = new Timer(5000, new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                setTitle(Util.makeTitleString(Messages.getString("AboutWin.viewTitle")));
            }
        });
    }

    @Override
    public void addNotify() {
        // Registers the dispatcher once the window becomes displayable; removeNotify removes it so
        // a disposed window stops listening.
        super.addNotify();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
                debugModeKeyEventDispatcher);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(
                debugModeKeyEventDispatcher);
    }

    private JPanel createWrappedComponents() {
        final JPanel wrapperPanel = new JPanel(new MigLayout("flowy, fill"));
        wrapperPanel.setOpaque(false);
        ScrollableXHTMLPanel xhtmlPanel = new ScrollableXHTMLPanel(new UACallback());
        // ICU MessageFormat fills named arguments from this map, so the localized format refers to
        // these three keys by name.
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("appLongName", Util.getClientInfo().getAppLongName());
        params.put("appVersion", Util.getClientInfo().getAppVersion());
        params.put("javaVersion", System.getProperty("java.version"));
        final String aboutHTML = MessageFormat.format(Messages
                .getString("AboutWin.aboutFormat"), params);
        try {
            xhtmlPanel.setDocumentFromString(aboutHTML, null, new XhtmlNamespaceHandler());
        } catch (final Exception e) {
            // A parsing failure is logged, and the window is still built around the panel.
            logger.log(Level.SEVERE, "Exception while processing about text", e);
        }
        // We need to remove the current LinkListener, because it acts on the
        // full URIs. LicenceWin viewer is special
        for (final Object listener : xhtmlPanel.getMouseTrackingListeners()) {
            if (listener instanceof LinkListener) {
                xhtmlPanel.removeMouseTrackingListener((LinkListener) listener);
            }
        }

        xhtmlPanel.addMouseTrackingListener(new LinkListener() {

            public void linkClicked(final BasicPanel panel, final String uri) {
                // Ok internal uris will be opened with LicenceWin
                if (uri.startsWith("licence:")) {
                    // Strips the 8-character "licence:" prefix, so "licence:gpl" shows the licence
                    // named "gpl".
                    LicenceWin.getLicenceWin().showLicence(uri.substring(8));
                } else if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    try {
                        Desktop.getDesktop().browse(URI.create(uri));
                    } catch (final Exception ex) {
                        logger.log(Level.WARNING, "Couldn't open link: " + uri, ex);
                    }
                }
            }
        });

        closeButton = new JButton();
        closeButton.setName("AboutWin.closeButton");
        final JScrollPane scrollPane = new JScrollPane(xhtmlPanel);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        CC scrollPaneComponentConstraint = new CC();
        // UIManager.getInt yields 0 when the key is not defined, which selects the 124-pixel
        // default.
        int scrollPaneHeight = UIManager.getInt("AboutWin.htmlPanelHeight");
        scrollPaneComponentConstraint.growX();
        if (scrollPaneHeight != 0) {
            scrollPaneComponentConstraint.height(Integer.toString(scrollPaneHeight));
        } else {
            scrollPaneComponentConstraint.height(Integer.toString(DEFAULT_SCROLLPANE_HEIGHT));
        }
        wrapperPanel.add(scrollPane, scrollPaneComponentConstraint);

        // Any failure while building the log-folder row, such as resolving the canonical path, is
        // logged and only that row is left out.
        if (XTPMain.aboutWin_logDir_enabled) {
            try {
                final String logDirPath = XTPSettings.getLogDir().getCanonicalPath();
                JComponent browseLogDirComponent;
                if (Desktop.isDesktopSupported()) {
                    Action browseLogDirAction = new AbstractAction(logDirPath) {
                        public void actionPerformed(ActionEvent e) {
                            try {
                                Desktop.getDesktop().open(XTPSettings.getLogDir());
                            } catch (IOException ioex) {
                                NiftyOptionPane.showMessageDialog(AboutWin.this, Messages
                                        .getString("AboutWin.unableToShowLogText"), Messages
                                        .getString("AboutWin.unableToShowLogTitle"),
                                        JOptionPane.WARNING_MESSAGE, "browseLogFilesFailed");
                                logger.log(Level.WARNING, "THROW", ioex);
                            }
                        }
                    };
                    // The button is labelled with the full log path. Its minimum width is reduced
                    // to its insets so a long path cannot widen the window; "growx" then stretches
                    // it to the available width.
                    final JButton browseLogDirButton = new JButton(browseLogDirAction) {
                        @Override
                        public Dimension getMinimumSize() {
                            // Allow the button to shrink below the width of
                            // its text
                            final Dimension min = super.getMinimumSize();
                            final Insets insets = getInsets();
                            min.width = insets.left + insets.right;
                            return min;
                        }

                        /**
                         * Should be the same
                         */
                        @Override
                        public Dimension getPreferredSize() {
                            return getMinimumSize();
                        }
                    };
                    browseLogDirComponent = browseLogDirButton;
                } else {
                    // Without desktop support the path is shown read-only. Setting the caret to 0
                    // keeps the start of the path visible, and the tooltip shows the whole path.
                    JTextField browseLogDirTF = new JTextField() {
                        /**
                         * Should be the same
                         */
                        @Override
                        public Dimension getPreferredSize() {
                            return getMinimumSize();
                        }
                    };
                    browseLogDirTF.setEditable(false);
                    browseLogDirTF.setText(logDirPath);
                    browseLogDirTF.setCaretPosition(0);
                    browseLogDirComponent = browseLogDirTF;
                }
                browseLogDirComponent.setToolTipText(logDirPath);
                final JLabel label = new JLabel(Messages.getString("AboutWin.logFilesLabelText"));
                wrapperPanel.add(label, "split 2, flowx");
                wrapperPanel.add(browseLogDirComponent, "growx, align center, flowx");
            } catch (Exception ex) {
                logger.log(Level.WARNING, "THROW", ex);
            }
        }
        closeButton.setIcon(XTPSkin.getInstance().getCloseButtonIcon());
        closeButton.setText(Messages.getString("AboutWin.closeButtonText"));
        closeButton.addActionListener(closeActionListener);
        CC closeButtonComponentConstraints = new CC();
        // In the customer-specific look the button is pushed to the right and widened by the theme
        // padding, for example a padding of 20 gives "pref+20". Otherwise it spans the full width.
        if (XTPMain.customer_cd) {
            int padding = UIManager.getInt("AboutWin.closeButtonPadding");
            closeButtonComponentConstraints.gapLeft("push");
            if (padding != 0) {
                closeButtonComponentConstraints.width("pref+" + padding);
            }
        } else {
            closeButtonComponentConstraints.growX();
        }
        wrapperPanel.add(closeButton, closeButtonComponentConstraints);
        return wrapperPanel;
    }

    /**
     * Drops the shared instance, so the next call of showAboutWin creates a
     * new window.
     */
    @Override
    public void windowClosed() {
        super.windowClosed();
        AboutWin.aboutWindow = null;
    }
}
