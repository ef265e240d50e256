/*
 * Builds and runs the login window: credential fields, optional auto-login and
 * cost-acknowledgement checkboxes, login and cancel buttons, and a status bar. Every edit in
 * either field, and every toggle of the cost checkbox, calls validateTextFieldsFilled, which
 * enables the login button only when enough is entered. doLogin first kills the network, then on a
 * later event-dispatch task builds LoginSettings, passes them to LoginManager and saves them. A
 * listener on LoginManager.simpleNetStatus turns connection states into window changes: READY
 * hides the window, CONNECTING or CONNECTED marks it busy, and CLOSED either schedules a
 * backed-off reconnect or re-enables input and reopens the window (customer builds may quit
 * instead). initComponents runs in the constructor; showLogin then loads stored settings on its
 * first call and opens the window.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.FilteredLengthLimitedDocumentFilter;
import de.lorvivia.clienttoolkit.LoginSettings;
import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.NetStatusListener;
import de.lorvivia.clienttoolkit.ProxySocket;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.plaf.sion.SionColors;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.niftywindow.NiftyFrame;
import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.xtpclient.net.LoginNetHandler;
import de.lorvivia.xtpclient.progressindicator.ProgressIndicator;
import de.lorvivia.xtpclient.progressindicator.WindowTitleIconProgressIndicator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LoginWin extends NiftyWindowPane {

    private static final Logger logger = Logger.getLogger(LoginWin.class.getName());

	/**
	 * Fills the localized format with the application long name and version; used for the initial
	 * bar text and again on every showLogin so stale status text is replaced.
	 */
	private static String getInitStr() {
		return MessageFormat.format(Messages
				.getString("LoginWin.pleaseLogInStatusFormat"), //$NON-NLS-1$
				new Object[]{Util.getClientInfo().getAppLongName(), Util.getClientInfo().getAppVersion()});
	}

	/**
	 * Reconnect delays in milliseconds (Swing Timer units). The delay doubles per attempt and is
	 * capped: 1000, 2000, 4000, 8000, 16000, 32000, then 32000 for every later attempt.
	 */
	public static final int INITIAL_BACKOFF = 1000;
	public static final int MAX_BACKOFF = 32000;

    /**
     * Platforms that cannot report the lock state throw UnsupportedOperationException; that is
     * treated as off, so the watermark simply never appears there.
     */
    private static boolean isCapsLockOn() {
        try {
            return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    /**
     * Special JPasswordField that displays a watermark when Caps Lock is on to warn about it.
     */
    private class CapsWarnPasswordField extends JPasswordField {

        /**
         * Read once at construction, refreshed on key presses and focus gain, and cleared on focus
         * loss, so a field without focus draws no warning.
         */
        private boolean showCapsLockText = isCapsLockOn();

        public CapsWarnPasswordField() {
            // Re-reads the lock state on every key press, so pressing Caps Lock itself while
            // typing shows or hides the watermark.
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    checkAndRepaint();
                }
            });

            addFocusListener(new FocusListener() {
                @Override
                public void focusLost(FocusEvent e) {
                    showCapsLockText = false;
                    repaint();
                }

                @Override
                public void focusGained(FocusEvent e) {
                    checkAndRepaint();
                }
            });
        }

        private void checkAndRepaint() {
            showCapsLockText = isCapsLockOn();
            repaint();
        }

        /**
         * Draws after super.paint so the text lies over the field contents, right-aligned with a 2
         * px margin; e.g. width 200 and text width 80 give x = 200 - 80 - 2 = 118. The string
         * height is used as the baseline y.
         */
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (showCapsLockText) {
                String capsWarn = Messages.getString("LoginWin.capsLockWatermarkText");//$NON-NLS-1$
                Rectangle2D rect = g.getFontMetrics().getStringBounds(capsWarn, g);
                g.setColor(Color.GRAY);
                g.drawString(capsWarn, (int) (getWidth() - rect.getWidth() - 2), (int) (rect.getHeight()));
            }
        }

    }

    /**
     * Document for login fields that removes starting and trailing white space, then checks if login and password are
     * non-empty so the login button can be enabled or disabled.
     * Newlines inside the text are not removed.
     */
    private class LoginTextFieldDocument extends PlainDocument {
        /**
         * Both credential fields use this document, so any insert, removal or attribute change in
         * either field re-runs the enable check on the login button.
         */
        public LoginTextFieldDocument() {
            addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    validateTextFieldsFilled();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    validateTextFieldsFilled();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    validateTextFieldsFilled();
                }
            });
        }

        /**
         * Trimming happens here, before AbstractDocument hands the text to the attached document
         * filter, so the filter sees the trimmed string; pasting "  bob \n" inserts "bob". A
         * single typed space stays as it is.
         */
        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            if (str.length() > 1) { // only multi-character inserts (e.g. pasted text) are trimmed
                str = str.trim();
            }
            super.insertString(offs, str, a);
        }

        /**
         * The same trimming rule applied to replace, which text components use when replacing a
         * selection, so pasting over selected text is trimmed too.
         */
        @Override
        public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (text.length() > 1) {
                text = text.trim();
            }
            super.replace(offset, length, text, attrs);
        }

    }

    /**
     * Makes showLogin load stored settings only on its first call; later calls keep whatever the
     * fields currently hold.
     */
    private boolean loginSettingsLoaded = false;
    private JLabel usernameLab;
	private JTextField usernameTF;
	private JButton bt_cancel;
	private JCheckBox cb_autologin;
    private JCheckBox cb_loginAllowed;
    private JPanel panel_status;
	private JButton bt_login;
	private JLabel lab_icon;
    private JLabel passwordLab;
	private JPasswordField passwordTF;
    private JProgressBar bar_simpleStatus;
	private JPanel panel_login;
    private JLabel testWarningLabel;
    /**
     * The settings last passed to LoginManager and written to the settings file.
     */
    private LoginSettings loginSettings;

    /**
     * Current reconnect delay; doubled by each timer-driven retry and reset to INITIAL_BACKOFF
     * when the connection reaches READY.
     */
    private int backoff = INITIAL_BACKOFF;
	/**
	 * Set just before the pre-login network kill and cleared in a later event-dispatch task; while
	 * it is set, a CLOSED state is not handled as a failed login.
	 */
	private boolean killingBeforeLogin;
    /**
     * Created only on customer builds and null otherwise, which is why every use is null-checked.
     */
    private ProgressIndicator progressIndicator;
    private JLabel cdMessageLabel;
	
	/**
	 * Was the client connected before, or did the login fail?
	 */
	private boolean wasAlreadyConnected = false;
	
	public LoginWin() {
		setName("LoginWin"); //$NON-NLS-1$		

		initComponents();

		XTPSkin.getInstance().setIcons(this, "winicon_login");

        // Customer builds show busy progress as an indeterminate indicator in the window title
        // icon.
        if (XTPMain.customer_cd) {
            progressIndicator = new WindowTitleIconProgressIndicator(this);
            progressIndicator.setIndeterminate(true);
        }
	}

    /**
     * Places focus on the password field later (after UI has finished updating)
     */
	private void setFocusOnPW() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Only focus the password field when a username is present
				if (getUsername().length() > 0) {
					passwordTF.requestFocusInWindow();
				}
			}
		});
	}

    /**
     * Places focus on the login button later (after UI has finished updating)
     */
    private void setFocusOnLogin() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                bt_login.requestFocusInWindow();
            }
        });
    }

    /**
     * Places focus on the cost warning checkbox later (after UI has finished updating)
     */
    private void setFocusOnCBLoginAllowed() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                cb_loginAllowed.requestFocusInWindow();
            }
        });
    }

	/**
	 * Skips the update while the bar is still null, since validation can be triggered by document
	 * listeners.
	 */
	private void setSimpleNetStatus(String message) {
        if (bar_simpleStatus != null) {
            bar_simpleStatus.setString(message);
        }
    }

	public void showLogin() {
        if (!loginSettingsLoaded) {
            loginSettingsLoaded = true;

            // Order of precedence: stored file first, then command-line username and password each
            // replace only their own part, and an auth token replaces everything. E.g. stored user
            // "a" with defaultUsername "b" shows "b" with the stored password kept.
            LoginSettings ls = LoginSettings.loadLoginSettings(XTPSettings.getXTPLoginSettingsFile());
            if (XTPMain.defaultUsername != null) {
                ls = new LoginSettings(XTPMain.defaultUsername, ls.getPassword(), ls.getAutoLogin());
            }
            if (XTPMain.defaultPassword != null) {
                ls = new LoginSettings(ls.getUsername(), XTPMain.defaultPassword, ls.getAutoLogin());
            }
            if (XTPMain.login_authToken != null)
                ls = new LoginSettings(XTPMain.login_authToken);
            setLoginSettings(ls);
        }

        bar_simpleStatus.setString(getInitStr());

		open();

        if (XTPMain.customer_cd)
        {
            // Disable iconifying for customer clients
            ((NiftyFrame)getWindowContainer()).setIconifiable(false);
        }

        // Focus goes to the password field only if a username is present (see setFocusOnPW).
        setFocusOnPW();

        // start the login when autologin or immediate login is enabled
        if ((!XTPMain.isTest() && isAutoLogin()) || XTPMain.login_authToken != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    doLogin();
                }
            });
        }
	}

	private String getUsername() {
		return usernameTF.getText();
	}

	/**
	 * Both the global switch and the checkbox must be on; with the switch off the checkbox state
	 * is ignored.
	 */
	public boolean isAutoLogin() {
		return XTPMain.autologin_enabled && cb_autologin.isSelected();
	}

	/**
	 * The cancel button and the auto-login checkbox are never touched, so the user can still
	 * cancel while a login runs. The logo is left alone on customer builds and the cost checkbox
	 * only changes when that feature is on.
	 */
	private void enableGUI(boolean e) {
		bt_login.setEnabled(e);
		usernameTF.setEnabled(e);
		passwordTF.setEnabled(e);
        if(!XTPMain.customer_cd)
            lab_icon.setEnabled(e);
        if (XTPMain.loginCostAcknowledgement_enabled) {
            cb_loginAllowed.setEnabled(e);
        }
	}


    /**
     * Paints synchronously via getGraphics and sleeps between steps, so the calling thread blocks
     * for steps * delay ms; 7 steps of 50 ms take 350 ms. An interrupt ends the animation early.
     */
    private void scaleBGCol(JComponent c, Color from, double factor, int steps, long delay) {
        Color col = from;
        for(int i = 0; i < steps; i++) {
            col = SionColors.scaleColor(col, factor);
            c.setBackground(col);
            c.paint(c.getGraphics());
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) { break; };
        }
    }

    /**
     * Checks if enough data is filled in for a login and sets login button enabled state accordingly.
     * @pre Call this function in the event dispatch thread (used by DocumentListener callbacks)
     * @return true when enough data is filled in for a login
     */
    private boolean validateTextFieldsFilled() {
        // The order of checks decides the message: an empty username is reported before an empty
        // password. The cost check sets no message, so the status bar keeps its previous text.
        if (XTPMain.login_authToken == null) {
            // Only do normal login checks when we don't do auth token login
            if (usernameTF.getText().isEmpty()) {
                setSimpleNetStatus(Messages.getString("LoginWin.pleaseEnterLoginStatus"));
                bt_login.setEnabled(false);
                return false;
            }
            if (passwordTF.getPassword().length <= 0) {
                setSimpleNetStatus(Messages.getString("LoginWin.pleaseEnterPasswordStatus"));
                bt_login.setEnabled(false);
                return false;
            }
        }
        if (XTPMain.loginCostAcknowledgement_enabled) {
            if (!cb_loginAllowed.isSelected()) {
                bt_login.setEnabled(false);
                return false;
            }
        }
        bt_login.setEnabled(true);
        return true;
    }

	/**
     * Event handler for the Login button, logs in.
	 */
	public void doLogin() {
        // Re-checked here because Enter in either field calls doLogin even while the login button
        // is disabled.
        if (!validateTextFieldsFilled()) {
            return;
        }

        // On rejection, the test-mode label background is scaled by 1.1 seven times starting from
        // black, then by 0.9 seven times starting from white, about 700 ms in all, before black is
        // restored.
        if (!XTPMain.checkUser(getUsername())) {
            // User is not permitted for this client: log it and flash the test warning label
            logger.warning("User " + getUsername() + " not permitted");

            if (testWarningLabel != null) {
                scaleBGCol(testWarningLabel, Color.black, 1.1, 7, 50);
                scaleBGCol(testWarningLabel, Color.white, 0.9, 7, 50);
                // restore the black background
                testWarningLabel.setBackground(Color.BLACK);
            }
            return;
        }

		// Input is disabled before the kill so a second login cannot be started while this one is
		// pending.
		enableGUI(false);
		
		// kill network first
		killingBeforeLogin = true;
		// The flag is set before the kill so the resulting disconnect does not reopen the window
		// or reset focus; the calling thread then waits 100 ms before queuing the rest.
		LoginManager.killNetwork("LoginWin:prelogin", 0); //$NON-NLS-1$
		try {
			Thread.sleep(100); // a small wait
		} catch (InterruptedException e) {
			// don't do anything if interruption occurs
		}
		// Runs as a later event-dispatch task, so connection-state tasks queued before it still
		// see killingBeforeLogin set.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// allow new connects
				killingBeforeLogin = false;
				// reset proxy state
				ProxySocket.resetProxyState();

                // An auth token takes precedence over the field contents, which are hidden in that
                // mode.
                if (XTPMain.login_authToken != null) {
                    loginSettings = new LoginSettings(XTPMain.login_authToken);
                } else {
                    String username = getUsername();
                    String password = String.valueOf(passwordTF.getPassword());
                    Boolean autoLogin = isAutoLogin();
                    loginSettings = new LoginSettings(username, password, autoLogin);
                }

                // Settings are saved right after login is requested, so the next start's showLogin
                // loads them again.
                LoginManager.getInstance().login(loginSettings);

				// store login data
				LoginSettings.saveLoginSettings(XTPSettings.getXTPLoginSettingsFile(), loginSettings);
			}
		});
	}

	private void initComponents() {
		// Shared by both fields (Enter key) and the login button, so every path goes through
		// doLogin's validation.
		final ActionListener loginActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				doLogin();
			}
		};
		
		 setTitle(Util.makeTitleString(Messages.getString("LoginWin.loginTitle"))); //$NON-NLS-1$
		
		GBCHelper gc = new GBCHelper();
		
		lab_icon = new JLabel();
		lab_icon.setName("LoginWin.logoLabel"); //$NON-NLS-1$
		
		panel_login = new JPanel();
		
		usernameTF = new JTextField();
		usernameTF.addActionListener(loginActionListener);
		usernameTF.setName("tf_login"); //$NON-NLS-1$
        { // restrict input and auto-reject if needed
            LoginTextFieldDocument doc = new LoginTextFieldDocument();
            // The username is limited to 32 characters and, like the password, filtered against
            // the forbidden-character pattern; the password filter gets no length limit here.
            doc.setDocumentFilter(new FilteredLengthLimitedDocumentFilter(LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN, 32));
            usernameTF.setDocument(doc);
        }
		// select all of username
		usernameTF.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				usernameTF.selectAll();
			}
		});
		
		passwordTF = new CapsWarnPasswordField();
		passwordTF.addActionListener(loginActionListener);
		passwordTF.setName("tf_password"); //$NON-NLS-1$
		{ // restrict input and auto-reject if needed
			LoginTextFieldDocument doc = new LoginTextFieldDocument();
			doc.setDocumentFilter(new FilteredLengthLimitedDocumentFilter(LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));
			passwordTF.setDocument(doc);
		}
		// select all of password
		passwordTF.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				passwordTF.selectAll();
			}
		});
		
		cb_autologin = new JCheckBox();
		cb_autologin.setName("cb_autologin"); //$NON-NLS-1$
		// Disabled when auto-login is switched off; in that case it is also never added to the
		// layout.
		cb_autologin.setEnabled(XTPMain.autologin_enabled);

        cb_loginAllowed = new JCheckBox();
        cb_loginAllowed.setName("cb_loginAllowed"); //$NON-NLS-1$
        cb_loginAllowed.setText(Messages.getString("LoginWin.withCostsCheckBoxText"));
        // Toggling the cost checkbox re-runs the enable check, since no document event fires for
        // it.
        cb_loginAllowed.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                validateTextFieldsFilled();
            }
        });

		bt_login = new JButton();
		bt_login.setName("bt_login");
		bt_cancel = new JButton();
		bt_cancel.setName("bt_cancel");
		panel_status = new JPanel();
		panel_status.setName("panel_status"); //$NON-NLS-1$

        // Reporting the minimum as preferred size keeps long status strings from widening the
        // window; the bar takes its width from weightx instead.
        bar_simpleStatus = new JProgressBar() {
			@Override
			public Dimension getPreferredSize() {
				return getMinimumSize();
			}
		};
        bar_simpleStatus.setName("bar_simpleStatus"); //$NON-NLS-1$
		
		setLayout(new GridBagLayout());
		
		setResizable(false);

        if (XTPMain.customer_cd) {
            putClientProperty("backgroundPaintSource", SionUtilities.getPaintSource("tbmx.view.backgroundPaintSource"));
        }

		
		// logo
		{
			lab_icon.setIcon(XTPSkin.getInstance().getLogoIcon());
			// The tooltip shows the application version and the running Java version.
			lab_icon.setToolTipText(MessageFormat
					.format(Messages.getString("LoginWin.toolTipFormat"), //$NON-NLS-1$
							new Object[]{Util.getClientInfo()
									.getAppVersion(),
									System.getProperty("java.version")}));//$NON-NLS-1$
			add(lab_icon, gc
					.copy().x(0).y(0).w(2));
		}
		
		// login verification
		{
			panel_login.setLayout(new GridBagLayout());
			
			Insets labInsets = new Insets(2, 8, 2, 4);
			
			usernameLab = new JLabel(Messages
							.getString("LoginWin.loginLabelText"), //$NON-NLS-1$
							SwingConstants.RIGHT);
			passwordLab = new JLabel(Messages
                            .getString("LoginWin.passwordLabelText"), //$NON-NLS-1$
                            SwingConstants.RIGHT);
			
			panel_login.add(usernameLab,
					gc.copy().x(0).y(0).fillH().insets(labInsets));
            panel_login.add(passwordLab,
                    gc.copy().x(0).y(1).fillH().insets(labInsets));
			panel_login.add(usernameTF,
					gc.copy().x(1).y(0).fillH().weightx(1).w(3).insets(4, 0, 2, 8));
			panel_login.add(passwordTF,
                    gc.copy().x(1).y(1).w(3).fillH().weightx(1).insets(1, 0, 1, 8));
			cb_autologin.setText(Messages
					.getString("LoginWin.autoLoginCheckBoxText")); //$NON-NLS-1$
			// The auto-login and cost checkboxes occupy rows 2 and 3 only when their features are
			// on.
			if (XTPMain.autologin_enabled) {
				panel_login
						.add(cb_autologin, gc.copy().x(1).y(2).anchor(GridBagConstraints.WEST));
			}
            if (XTPMain.loginCostAcknowledgement_enabled) {
                panel_login
                        .add(cb_loginAllowed, gc.copy().x(1).y(3).anchor(GridBagConstraints.WEST));
            }

			add(panel_login, gc.copy().x(0).y(1).w(2).fillH());
		}

        // CD message
        {
            // Shown only after a failed login on customer builds, where it carries the status
            // code.
            cdMessageLabel = new JLabel(); // Text is set when disconnected
            cdMessageLabel.setName("cdMessageLabel");
            cdMessageLabel.setVisible(false);
            if (XTPMain.customer_cd) {
                // only visible on customer builds
                add(cdMessageLabel, gc.copy().x(0).y(3).wRemainder().fillH().insets(2, 10, 2, 10));
            }
        }
		
		// login button
		{
			bt_login.setIcon(XTPSkin.getInstance().getLoginButtonIcon());
			bt_login.setText(Messages.getString("LoginWin.loginButtonText"));
			bt_login.addActionListener(loginActionListener);
			bt_cancel.setIcon(XTPSkin.getInstance().getCancelButtonIcon());
			bt_cancel.setText(UIManager.getString("OptionPane.cancelButtonText"));

			// Cancel ends the whole application, not just this window.
			bt_cancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					XTPMain.quit("LoginWin:cancel", false, 0); //$NON-NLS-1$
				}
			});
			
			panel_status.setLayout(new GridBagLayout());
			StatusButton sb = new StatusButton(NetStatus.NetType.COMPOSITE);
			panel_status.add(sb, gc.copy().x(0).y(0));

			bar_simpleStatus.setBorder(null);
			bar_simpleStatus.setString( getInitStr() );
			bar_simpleStatus.setStringPainted(true);
			// Network callbacks may arrive off the event-dispatch thread, so each one reads its
			// value first and then posts the UI work with invokeLater.
			LoginManager.simpleNetStatus.addNetStatusListener(new NetStatusListener() {
				// True once READY is seen and false again while connecting; on CLOSED it tells a
				// drop after a successful login from a failed attempt.
				private boolean loginSucceed = false;

				@Override
				public void netStatusUpdated(NetStatus netStatus) {
					final String status = netStatus.getLastStatus();
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							setSimpleNetStatus(status);
						}
					});
				}
				
				@Override
				public void netLatencyInfoUpdated(NetStatus netStatus) {
				}
				
				@Override
				public void netConnStateUpdated(NetStatus netStatus) {
					final int connState = netStatus.getConnState();
					
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							boolean busy = false;
							
							// CONNSTATE_READY is treated as connected, CONNECTING and CONNECTED as in progress,
							// and CLOSED as disconnected.
							if (connState == NetStatus.CONNSTATE_READY) {
								loginSucceed = true;
								wasAlreadyConnected = true;
								backoff = INITIAL_BACKOFF; // reset backoff
								conceal();
							} else if (connState == NetStatus.CONNSTATE_CONNECTING
									|| connState == NetStatus.CONNSTATE_CONNECTED) {
								loginSucceed = false;
								busy = true;
							} else if (connState == NetStatus.CONNSTATE_CLOSED &&
									!killingBeforeLogin) { // don't open login when connect was restarted
                                // Reconnect-forever mode: a single-shot timer fires after the
                                // current backoff and retries only if the connection is still
                                // closed and login is still desired, reopening the window first if
                                // hidden.
                                if(XTPMain.hack_reconnectForever && LoginManager.getInstance().isLoginDesired()) {
                                    Timer reconnectTimer = new Timer(backoff, new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                            if (LoginManager.simpleNetStatus.getConnState() == NetStatus.CONNSTATE_CLOSED &&
                                                    LoginManager.getInstance().isLoginDesired()) {
                                                if (!isShowing()) {
                                                    open();
                                                }
                                                // Backoff doubles before the retry so the next
                                                // CLOSED waits longer; e.g. 4000 becomes 8000, and
                                                // 32000 stays 32000.
                                                backoff = Math.min(backoff * 2, MAX_BACKOFF);
                                                doLogin();
                                            }
                                        }
                                    });
                                    reconnectTimer.setRepeats(false);
                                    reconnectTimer.start();
                                } else {
									// Without reconnect-forever, input is re-enabled; customer
									// builds also show the failure message, relabel cancel and
									// switch to the warning icon.
									enableGUI(true);
                                    if (XTPMain.customer_cd) {
                                        // Show the failure message with the status code
                                        Integer statusCode = LoginManager.simpleNetStatus.getStatusCode();
                                        String message = MessageFormat.format(Messages.getString("LoginWin.cdLoginFailureMessageFormat"), statusCode);
                                        cdMessageLabel.setText(message);
                                        cdMessageLabel.setVisible(true);
                                        bt_cancel.setText(Messages.getString("LoginWin.cdAlternateCancelButtonText"));
                                        XTPSkin.getInstance().setIcons(LoginWin.this, "winicon_warning");
                                    }
                                
                                    // place focus on appropriate field
    								if (loginSucceed) { // successful login, but disconnected later
    								    // After a drop the cost acknowledgement must be given
    								    // again: the checkbox is cleared, the button disabled and
    								    // focus moved to the checkbox.
    								    if (XTPMain.loginCostAcknowledgement_enabled) {
                                            cb_loginAllowed.setSelected(false);
                                            bt_login.setEnabled(false);
                                            setFocusOnCBLoginAllowed();

    								    } else {
                                            setFocusOnLogin();
                                        }
                                    } else { // login failed
										setFocusOnPW();
                                    }

                                    // Non-customer builds reopen the window. Customer builds quit
                                    // with code 1 only if a connection had once reached READY; a
                                    // failed first login leaves the window showing the message.
                                    if (!XTPMain.customer_cd) {
    								    // reopen the login window
                                        open();
                                    } else {
                                        // quit the customer client if it had been connected before
                                        if (wasAlreadyConnected) {
                                            XTPMain.quit("LoginWin:disconnected", true, 1); //$NON-NLS-1$
                                        }
                                    }
								}
							}
							
							// The busy flag drives both the bar animation and the title-icon
							// indicator, so they start and stop together.
							bar_simpleStatus.setIndeterminate(busy);
                            if (progressIndicator != null) {
                                if (busy) {
                                    progressIndicator.showProgress();
                                } else {
                                    progressIndicator.hideProgress();
                                }
                            }
							
							// Busy states disable input; any other state makes the status panel
							// visible, which also reveals it after it was hidden for auth-token
							// login.
							if (busy) {
								enableGUI(false);
							} else {
								if (!panel_status.isVisible())
									panel_status.setVisible(true);
							}
						}
					});
				}
			});
			panel_status.add(bar_simpleStatus,
					gc.copy().x(1).y(0).wRemainder().fillH().weightx(1));
		}
		
		// Auth-token layout: logo, vertical glue, the status panel (non-customer only) and a fixed
		// 110x20 cancel button pushed right by horizontal glue.
		if (XTPMain.login_authToken != null) {
            add(Box.createVerticalGlue(), gc.copy().x(0).y(4).wRemainder().weighty(1).fillV());

            // add login status bar
            if (!XTPMain.customer_cd) {
                // progress is shown in the window title icon for customer client
                add(panel_status, gc.copy().y(5).wRemainder().fillH().insets(10, 10, 10, 10));
            }

            // add cancel button
            {
                add(Box.createHorizontalGlue(), gc.copy().x(0).y(6).fillH().weightx(1));
                bt_cancel.setMinimumSize(new Dimension(110, 20));
                bt_cancel.setPreferredSize(new Dimension(110, 20));
                add(bt_cancel, gc.copy().x(1).y(6).weightx(0).insets(10, 10, 10, 10));
            }
        } else {
            // add components, expand horizontally
            add(bt_login, gc.copy().x(0).y(4).fillH().weightx(1).insets(4, 2, 4, 1));
            add(bt_cancel, gc.copy().x(1).y(4).fillH().weightx(1).insets(4, 1, 4, 2));
            add(panel_status, gc.copy().y(5).wRemainder().fillH());
        }

		// Test builds add a red-on-black warning label at the bottom; doLogin flashes it when a
		// user is rejected.
		if (XTPMain.isTest()) {
			testWarningLabel = new JLabel(XTPMain.testWarning_text);
			testWarningLabel.setHorizontalAlignment(JLabel.CENTER);
			testWarningLabel.setOpaque(true);
			testWarningLabel.setBackground(Color.black);
			testWarningLabel.setForeground(Color.red);
			testWarningLabel.setFont(getFont().deriveFont(Font.BOLD));
			add(testWarningLabel, gc.copy().y(7).wRemainder().fillH());
		}

        // In auth-token mode the credential widgets and the login button stay hidden; the status
        // panel reappears on the first non-busy connection state.
        if (XTPMain.login_authToken != null) {
            bt_login.setVisible(false);
            panel_status.setVisible(false);
            usernameLab.setVisible(false);
            usernameTF.setVisible(false);
            passwordLab.setVisible(false);
            passwordTF.setVisible(false);
        }
	}

    /**
     * Closing this window quits the application; the title progress is hidden first.
     */
    @Override
    public void windowClosed() {
        super.windowClosed();
        if (progressIndicator != null) {
            progressIndicator.hideProgress();
        }
        XTPMain.quit("LoginWin:close");
    }

    /**
     * Null username or password leaves the field unchanged; the auto-login flag is applied only
     * when the feature is on and the flag is non-null.
     */
    public void setLoginSettings(LoginSettings ls) {
		if (ls.getUsername() != null) {
			usernameTF.setText(ls.getUsername());
		}
		if (ls.getPassword() != null) {
			passwordTF.setText(ls.getPassword());
		}
		if (XTPMain.autologin_enabled) {
			if (ls.getAutoLogin() != null) {
				cb_autologin.setSelected(ls.getAutoLogin());
			}
		}
	}
}
