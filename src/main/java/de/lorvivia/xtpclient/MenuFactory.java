/*
 * Builds the Swing menu bar for a desktop-like owner, plus a popup menu of "new view" entries, in
 * one of two layouts chosen by XTPMain.customer_cd. Each instance appends menus and items in
 * strict order through the lastmenu cursor, so createMenu must run before the item helpers that
 * fill it. A static list of weak references lets the static methods broadcast debug mode, the
 * sticky flag and hotkey refreshes to every live instance. Each instance also listens to the
 * hotkey manager to keep accelerators current, and refills the window, rename and delete submenus
 * each time they open.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.xtpclient.debug.SettingsPanel;
import de.lorvivia.xtpclient.hotkey.AbstractHotkeyListener;
import de.lorvivia.xtpclient.hotkey.HotkeyDefinition;
import de.lorvivia.xtpclient.hotkey.HotkeyManager;
import de.lorvivia.xtpclient.hotkey.OrderFunctionHotkeyDefinition;
import de.lorvivia.xtpclient.net.APIAcceptor;
import de.lorvivia.xtpclient.net.LoginNetHandler;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * MenuFactory Class provides static methods to create complete Menubars for the
 * various MenuExecutor classes.
 */
public final class MenuFactory implements ActionListener, MenuListener,
		HotkeyManager.DefinitionListChangeListener {
	private static final Logger logger = Logger.getLogger(MenuFactory.class
			.getName());

	private static final int SYNCHRONIZE_GATE_ACTION_DISABLED_MILLIS
			= (int) TimeUnit.MINUTES.toMillis(5);

	public static final String OEP_TOGGLE_COMMAND = "ORToggle";

	/**
	 * Closes open menus after the pointer has spent an idle delay away from them. Mouse motion
	 * over a menu bar, popup or menu item stops the timer, and motion anywhere else starts it.
	 * Monitoring is switched on by the hover handler in createMenu. It switches itself off once
	 * the menu selection is empty.
	 */
	public final static class MouseMonitor {
		/**
		 * The delay is read from the look-and-feel defaults. UIManager.getInt yields 0 when the
		 * key holds no Integer, and then the timer fires on the next event-loop turn.
		 */
		private static final int MENU_TIMEOUT = UIManager.getInt("DesktopMenu.autoCloseDelay");
		private static final Timer timer = new Timer(MENU_TIMEOUT, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing the selected path closes every open menu. That empties the selection,
				// so menuSelectionHandler then removes the monitoring.
				MenuSelectionManager.defaultManager().clearSelectedPath();
			}
		});
		/**
		 * Registered for mouse-motion events only. Plain clicks or key presses therefore neither
		 * start nor stop the countdown.
		 */
		private static final AWTEventListener mouseHandler = new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent event) {
				Object source = event.getSource();
				if (source instanceof JMenuBar || source instanceof JPopupMenu
						|| source instanceof JMenuItem) {
					timer.stop();
				} else {
					timer.start();
				}
			}
		};
		/**
		 * This listener makes the global AWT listener live only while a menu path is selected. The
		 * path empties whether the timer or the user closed the menu.
		 */
		private static final ChangeListener menuSelectionHandler = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (MenuSelectionManager.defaultManager().getSelectedPath().length == 0)
					stopMonitoring();
			}
		};
		/**
		 * Guards startMonitoring so repeated hover events register the listeners only once.
		 */
		private static boolean monitorActive = false;
		static {
			// One-shot timer, so a single timeout closes the menus once and does not keep clearing
			// selections.
			timer.setRepeats(false);
		}
		private MouseMonitor() {
		};

		public final static void startMonitoring() {
			if (monitorActive)
				return;
			Toolkit.getDefaultToolkit().addAWTEventListener(mouseHandler, AWTEvent.MOUSE_MOTION_EVENT_MASK);
			MenuSelectionManager.defaultManager().addChangeListener(menuSelectionHandler);
			monitorActive = true;
		}

		/**
		 * The timer is stopped even when monitoring is already off, so a pending close cannot fire
		 * after a stop.
		 */
		public final static void stopMonitoring() {
			timer.stop();
			if (!monitorActive)
				return;
			Toolkit.getDefaultToolkit().removeAWTEventListener(mouseHandler);
			MenuSelectionManager.defaultManager().removeChangeListener(menuSelectionHandler);
			monitorActive = false;
		}
	}

	/**
	 * Values above 1 select the save-as and restore-list actions, while other values select plain
	 * save and restore. The menu reads it only while being built, so it must be set before
	 * createMenubar. The save hotkey reads it each time it fires.
	 */
	public static int loginServerProtocolVersion = 0;

	/**
	 * createViewPopupMenu compares this bar with a desktop's bar to find the factory that belongs
	 * to that desktop.
	 */
	private JMenuBar bar;
	/**
	 * In the customer layout this and deleteWorksheetMenu are placeholder menus that are never
	 * attached and get no listener.
	 */
	private JMenu renameWorksheetMenu;
	private JMenu deleteWorksheetMenu;
	/**
	 * winmenu and viewMenu stay null in the customer layout. prepareWindowMenu and
	 * reallyUpdateHotkeys check for that, and hotkeyMenu is created lazily by reallyUpdateHotkeys.
	 */
	private JMenu winmenu, viewMenu, hotkeyMenu, debugMenu;

	private JCheckBoxMenuItem debugModeStickyMenuItem;
	/**
	 * Null unless the order line is enabled and the account manager is not accountless, so hotkey
	 * updates check it first.
	 */
	private JCheckBoxMenuItem showOrderLineMI;

	/**
	 * Items kept only so their accelerators can be refreshed from the hotkey manager. Any of them
	 * can be null depending on the layout and settings.
	 */
	private JMenuItem showGeneralSettingsMI;
	private JMenuItem saveEnvironmentMI;
	private JMenuItem logoutMI;
	private JMenuItem exitMI;
	private JMenuItem openManualMI;
	private JMenuItem manageLayoutsMI;
	private JMenuItem saveActiveLayoutMI;

	private MenuExecutor owner;

	/**
	 * Tracks whether hotkeyMenu currently sits in viewMenu, so it is added or removed only once.
	 */
	private boolean hotkeyMenuAttached = false;

	/**
	 * Weak references keep this registry from holding factories and their bars alive. The
	 * broadcast methods drop cleared entries as they iterate.
	 */
	private static List<WeakReference<MenuFactory>> menuFactories = new ArrayList<WeakReference<MenuFactory>>();

	/**
	 * Held as fields because the save hotkey listener and the debug menu reuse the same actions
	 * that the main menu uses.
	 */
	private final Action saveAsAction;
	private final Action saveAction;
	private final Action restoreListAction;
	private final Action restoreAction;

	/**
	 * Adds one item per plugin view description that the environment makes available and that
	 * lacks PROHIBITS_USER_CREATION. A null description marks a group boundary. In the customer
	 * layout it ends the list; otherwise it requests a separator before the next added item, once
	 * something has been added. For [A, null, null, B] the result is A, separator, B, and for
	 * [null, A] just A with no leading separator.
	 */
	private static void addViewMenuItems(final XTPEnvironment environment,
			final JComponent target, Object desktop, final int newViewX,
			final int newViewY) {
		boolean first = true;
		boolean separateNext = false;
		for (Iterator<XTPView.Description<?>> iterator = Plugins
				.getViewDescriptions().iterator(); iterator.hasNext();) {
			final XTPView.Description<?> viewDescription = iterator.next();
			if (null == viewDescription) {
				if (XTPMain.customer_cd)
					break;
				if (!first)
					separateNext = true;
				continue;
			}
			if (environment.isAvailableViewDescription(viewDescription)
					&& !viewDescription.isFlagSet(XTPView.Description.Flag.PROHIBITS_USER_CREATION)) {
				// The separator is deferred until an item actually follows, so a skipped
				// description never leaves a trailing or doubled separator.
				if (separateNext) {
					target.add(new JPopupMenu.Separator());
					separateNext = false;
				}
				final Action newWinAction = environment
						.getActionFactory().createNewViewAction(
								viewDescription, newViewX, newViewY);
				JMenuItem mi = new JMenuItem(newWinAction);
				// Ampersands and spaces are stripped for the component name, so "New &Chart"
				// becomes "NewChartMenuItem".
				mi.setName(((String) newWinAction.getValue(Action.NAME))
						.replaceAll("[& ]", "")
						+ "MenuItem");
				if (desktop instanceof XTPDesktop) {
					mi.putClientProperty("XTPDesktop", desktop);
				}
				target.add(mi);
				first = false;
			}
		}
	}

	/**
	 * Creates the popup menu for the creation of new views
	 *
	 * @param environment
	 *            .
	 * @param desktop
	 *            the desktop instance to create the new views on, may be
	 *            <code>null</code>
	 * @param newViewX
	 *            the new views initial x location, may be <code>-1</code> for
	 *            positioning automatically
	 * @param newViewY
	 *            the new views initial y location, may be <code>-1</code> for
	 *            positioning automatically
	 * @return the view popup menu
	 */
	public static JPopupMenu createViewPopupMenu(final XTPEnvironment environment,
			final XTPDesktop desktop, final int newViewX, final int newViewY) {
		// The desktop and coordinates are passed through to each new-view action. In the customer
		// layout, a settings entry is appended using the general settings action of the factory
		// that built this desktop's bar.
		final JPopupMenu popupMenu = new JPopupMenu();
		addViewMenuItems(environment, popupMenu, desktop, newViewX, newViewY);
		if (XTPMain.customer_cd) {
			MenuFactory menuFactory = null;
			for (WeakReference<MenuFactory> wr : menuFactories) {
				MenuFactory mf = wr.get();
				// Cleared references are skipped here but not removed. Only the broadcast methods
				// prune the list.
				if (mf == null || mf.bar != desktop.getJMenuBar())
					continue;
				menuFactory = mf;
				break;
			}
			if (menuFactory != null) {
				popupMenu.add(new JSeparator());
				// The new item shares the factory's settings action, so accelerator changes
				// applied to that action show here too.
				popupMenu.add(menuFactory.createMenuItem(menuFactory.showGeneralSettingsMI
						.getAction()));
			}
		}
		return popupMenu;
	}

	/**
	 * Calls setDebugMode on every live factory and removes dead references along the way.
	 */
	public static void setDebugModeEverywhere(boolean debugMode) {
		Iterator<WeakReference<MenuFactory>> it = menuFactories.iterator();
		while (it.hasNext()) {
			WeakReference<MenuFactory> wr = it.next();
			MenuFactory mf = wr.get();
			if (mf == null) {
				it.remove();
				continue;
			}
			mf.setDebugMode(debugMode);
		}
	}

	public static void setDebugModeStickyEverywhere(boolean debugModeSticky) {
		Iterator<WeakReference<MenuFactory>> it = menuFactories.iterator();
		while (it.hasNext()) {
			WeakReference<MenuFactory> wr = it.next();
			MenuFactory mf = wr.get();
			if (mf == null) {
				it.remove();
				continue;
			}
			mf.setDebugModeSticky(debugModeSticky);
		}
	}

	/**
	 * Rebuilds the hotkey submenu of every live factory. Each factory is itself a hotkey-manager
	 * listener that calls this method. With three factories, one definition change therefore
	 * triggers three full refreshes of all three.
	 */
	public static void updateHotkeys() {
		Iterator<WeakReference<MenuFactory>> it = menuFactories.iterator();
		while (it.hasNext()) {
			WeakReference<MenuFactory> wr = it.next();
			MenuFactory mf = wr.get();
			if (mf == null) {
				it.remove();
				continue;
			}
			mf.reallyUpdateHotkeys();
		}
	}

	/**
	 * Mirrors the order-function hotkey definitions into a submenu of the view menu. With no
	 * definitions the submenu is detached. Otherwise its items are rebuilt from scratch and the
	 * submenu is attached if it was not already. Factories without a view menu, as in the customer
	 * layout, return early.
	 */
	private void reallyUpdateHotkeys() {
		final List<OrderFunctionHotkeyDefinition> ofHotkey = owner
				.getEnvironment().getHotkeyManager()
				.getOrderFunctionHotkeyDefinitions();
		if (viewMenu == null)
			return;
		if (ofHotkey.size() == 0) {
			if (hotkeyMenu != null && hotkeyMenuAttached) {
				viewMenu.remove(hotkeyMenu);
				viewMenu.revalidate();
				viewMenu.repaint();
				hotkeyMenuAttached = false;
			}
		} else {
			if (hotkeyMenu == null)
				hotkeyMenu = createMenu(Messages
						.getString("MenuFactory.hotkeysMenuText"));
			else
				hotkeyMenu.removeAll();
			for (final OrderFunctionHotkeyDefinition ofDef : ofHotkey) {
				// The item text is the function's action string and its parameter string joined by
				// a space. The accelerator is shown but the item runs the action itself.
				final String name = ofDef.getFunction().getActionString()
						+ " " + ofDef.getFunction().getParamString(false);
				final Action action = new AbstractAction(name) {

					@Override
					public void actionPerformed(ActionEvent e) {
						// The active view is looked up at click time, not at build time. With no
						// active view the click does nothing.
						final XTPView view = owner.getEnvironment().findActiveView();
						if (view == null)
							return;
						ofDef.performFromMenu(view, owner.getEnvironment().getHotkeyManager()
								.getKeyStroke(ofDef));
					}
				};
				final JMenuItem item = new JMenuItem(action);
				item.setAccelerator(owner.getEnvironment().getHotkeyManager()
						.getKeyStroke(ofDef));
				hotkeyMenu.add(item);
			}
			if (!hotkeyMenuAttached) {
				viewMenu.add(hotkeyMenu);
				// Revalidate and repaint are needed because the view menu may already be visible
				// when its children change.
				viewMenu.revalidate();
				viewMenu.repaint();
				hotkeyMenuAttached = true;
			}
		}
	}

	/**
	 * Splits a label at its first '&' into display text, mnemonic character and mnemonic index.
	 * "&File" gives text "File", mnemonic 'F', index 0. "Save &As" gives "Save As", 'A', index 5,
	 * where the index is measured in the stripped text. "Fish & Chips" has '&' followed by a
	 * space, so the text is kept as-is with index -1 and mnemonic '\0'. Labels without '&' give
	 * the same result.
	 */
	private static final class SplitLabel {
		char mnemonic;
		String text;
		int index;

		public SplitLabel(String input) {
			index = input.indexOf('&');
			if (index > 0 && (index >= input.length() - 2 || input.charAt(index + 1) != ' ')) {
				text = input.substring(0, index) + input.substring(index + 1);
				mnemonic = input.charAt(index + 1);
			} else
				if (index == 0) {
					text = input.substring(1);
					mnemonic = input.charAt(index + 1);
				} else {
				index = -1;
				text = input;
			}
		}
	}

	/**
	 * An action whose name, mnemonic key, icon and accelerator all come from an '&'-marked label.
	 */
	private static abstract class SplitLabelAbstractAction extends
			AbstractAction {

		public SplitLabelAbstractAction(String label) {
			this(label, null, null);
		}

		public SplitLabelAbstractAction(String label, Icon icon) {
			this(label, icon, null);
		}

		public SplitLabelAbstractAction(String label, Icon icon,
				KeyStroke keyStroke) {
			final SplitLabel split = new SplitLabel(label);
			putValue(Action.NAME, split.text);
			// The mnemonic is uppercased and stored only for letters, because VK_A through VK_Z
			// share the uppercase character codes. A digit or '\0' leaves no mnemonic key.
			split.mnemonic = Character.toUpperCase(split.mnemonic);
			if (split.mnemonic >= 'A' && split.mnemonic <= 'Z') {
				putValue(Action.MNEMONIC_KEY, (int) split.mnemonic);
			}
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.ACCELERATOR_KEY, keyStroke);
		}
	}

	/**
	 * Cursor for the item helpers. createMenu with attachBar set moves it to the new top-level
	 * menu, and createMenuItem, createCheckBoxMenuItem and createSeparator append to whatever it
	 * points at.
	 */
	private JMenu lastmenu;

	private JMenu createMenu(String label) {
		return createMenu(label, true);
	}

	/**
	 * With attachBar true the menu goes into the bar followed by a 1-pixel strut and becomes
	 * lastmenu. With false it nests inside lastmenu and leaves the cursor unchanged, so later
	 * items still land in the parent menu. The component name is the label without its first '&',
	 * so "&Help" becomes "HelpMenu".
	 */
	private JMenu createMenu(String label, boolean attachBar) {
		SplitLabel split = new SplitLabel(label);
		final JMenu menu = new JMenu(split.text);
		// Only customer top-level menus open on hover, without a click.
		if (XTPMain.customer_cd && attachBar) {
			menu.setName("topLevelMenu");
			menu.putClientProperty("paintBackgroundEnabled", Boolean.FALSE);
			menu.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					// Hovering while any mouse button is held does nothing, so a drag across the
					// bar does not switch menus.
					if ((e.getModifiersEx() & (InputEvent.BUTTON1_DOWN_MASK
							| InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK))
							!= 0)
						return;
					MouseMonitor.startMonitoring();
					final MenuSelectionManager manager = MenuSelectionManager
							.defaultManager();
					final Container p = menu.getParent();
					if (p instanceof JMenuBar) {
						MenuElement me[] = new MenuElement[] { (MenuElement) p,
								menu };
						// Selecting [bar, menu] only highlights the menu. Appending its popup to
						// the path is what makes the popup show.
						manager.setSelectedPath(me);
						// Look for a hidden popup submenu
						MenuElement path[] = manager.getSelectedPath();
						if (path.length > 0
								&& path[path.length - 1] != menu.getPopupMenu()) {
							MenuElement newPath[] = new MenuElement[path.length + 1];
							System.arraycopy(path, 0, newPath, 0, path.length);
							newPath[path.length] = menu.getPopupMenu();
							manager.setSelectedPath(newPath);
						}
					}
				}
			});
		}
		menu.setName(label.replaceFirst("&", "") + "Menu");
		menu.setMnemonic(split.mnemonic);
		menu.setDisplayedMnemonicIndex(split.index);
		if (attachBar) {
			bar.add(menu);
			lastmenu = menu;
			bar.add(Box.createHorizontalStrut(1));
		} else {
			lastmenu.add(menu);
		}
		return menu;
	}

	/**
	 * Unlike action-backed items, these route clicks to this factory's actionPerformed and carry
	 * the given action command for the owner. Label parsing follows SplitLabel, and a null icon or
	 * keystroke leaves none.
	 */
	private void configureMenuItem(final JMenuItem item, final String label,
			final Icon img, final KeyStroke ks, final String action) {
		final SplitLabel split = new SplitLabel(label);
		item.setText(split.text);
		item.setMnemonic(split.mnemonic);
		item.setDisplayedMnemonicIndex(split.index);
		item.setIcon(img);
		item.setAccelerator(ks);
		item.addActionListener(this);
		item.setActionCommand(action);
	}

	/**
	 * Requires an earlier createMenu, because the item goes into lastmenu. The XTPDesktop client
	 * property is set only when the owner is a desktop.
	 */
	private JMenuItem createMenuItem(final Action action) {
		final JMenuItem m = new JMenuItem(action);
		m.setName(((String) action.getValue(Action.NAME))
				.replaceAll("[& ]", "")
				+ "MenuItem");
		if (owner instanceof XTPDesktop) {
			m.putClientProperty("XTPDesktop", owner);
		}
		lastmenu.add(m);
		return m;
	}

	/**
	 * The name comes from the command, so "ORToggle" becomes "ORToggleCBMenuItem". Toggling
	 * reaches owner.menuSelected with that command.
	 */
	private JCheckBoxMenuItem createCheckBoxMenuItem(String label, Icon img,
			KeyStroke ks, String action) {
		JCheckBoxMenuItem m = new JCheckBoxMenuItem();
		m.setName(action + "CBMenuItem");
		configureMenuItem(m, label, img, ks, action);
		lastmenu.add(m);
		return m;
	}

	private void createSeparator() {
		lastmenu.addSeparator();
	}

	/**
	 * createMenu leaves lastmenu pointing at the new menu, which is what createViewMenuItems
	 * fills.
	 */
	private JMenu createViewMenu() {
		JMenu viewMenu = createMenu(Messages
				.getString("MenuFactory.viewsMenuText"));
		createViewMenuItems();
		return viewMenu;
	}

	private void createViewMenuItems() {
		// Passes -1, -1 so new views are positioned automatically, and passes the owner as the
		// desktop for the client property.
		addViewMenuItems(owner.getEnvironment(), lastmenu, owner, -1, -1);
	}

	/**
	 * creates a new MenuFactory object, it creates a new Menubar object and
	 * fills it with elements
	 */
	private MenuFactory(MenuExecutor _owner) {
		// The owner must be non-null, because its environment is read right away and on every
		// later action. The listener registration happens before any menu is built and is not
		// removed anywhere in this class.
		owner = _owner;

		owner.getEnvironment().getHotkeyManager()
				.addDefinitionListChangeListener(this);

		// Both this and newWorksheetAction do nothing when the owner is not an XTPDesktop.
		final Action newDesktopAction = new SplitLabelAbstractAction(
				Messages.getString("MenuFactory.newDesktopMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (owner instanceof XTPDesktop) {
					((XTPDesktop) owner).newDesktop(null);
				}
			}
		};
		final Action newWorksheetAction = new AbstractAction(
				Messages.getString("MenuFactory.newWorksheetMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (owner instanceof XTPDesktop) {
					((XTPDesktop) owner).newWorksheet(null, false);
				}
			}
		};
		// saveAsAction and saveAction differ only in the second argument passed to saveSettings.
		saveAsAction = new SplitLabelAbstractAction(
				Messages.getString("MenuFactory.saveDialogMenuText")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				owner.getEnvironment().saveSettings(true, true);
			}
		};
		saveAction = new SplitLabelAbstractAction(
				Messages.getString("MenuFactory.saveMenuText")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				owner.getEnvironment().saveSettings(true, false);
			}
		};
		restoreListAction = new AbstractAction(Messages.getString("MenuFactory.restoreDialogMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				owner.getEnvironment().openSettingsRestoreWin();
			}
		};
		// Reloads settings from the environment's original settings, then calls
		// APIAcceptor.maybeCreateAcceptor for the current environment.
		restoreAction = new AbstractAction(Messages.getString("MenuFactory.restoreMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.info("Environment restore triggered");
				XTPEnvironment.loadEnvironmentSettings(owner.getEnvironment()
						.getTradeManagers(), owner.getEnvironment().getProperties(), owner.getEnvironment()
						.getOriginalSettings());
				APIAcceptor.maybeCreateAcceptor(XTPEnvironment.getCurrentEnvironment());
			}
		};
		final Action logoutAction = new SplitLabelAbstractAction(
				Messages.getString("MenuFactory.logoutMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				LoginManager.killNetwork("DesktopMenu:LogOut", 0L);
			}
		};
		final Action exitAction = new SplitLabelAbstractAction(Messages.getString("MenuFactory.exitMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				XTPMain.quit("DesktopMenu:exit");
			}
		};
		final Action changePasswordAction = new AbstractAction(Messages.getString("MenuFactory.changePasswordMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				owner.getEnvironment().openChangePasswordWin();
			}
		};
		final Action openSettingsAction = new SplitLabelAbstractAction(
				Messages.getString("MenuFactory.generalMenuText"),
				XTPSkin.getInstance().getIcon("winicon_settings"), owner
						.getEnvironment()
						.getHotkeyManager()
						.getKeyStroke(HotkeyManager.MENU_OPENGENERALSETTINGS)) {

			@Override
			public void actionPerformed(ActionEvent e) {
				owner.getEnvironment().openSettingsWin();
			}
		};
		final Action aboutAction = new SplitLabelAbstractAction(
				Messages.getString("MenuFactory.aboutMenuText"),
				XTPSkin.getInstance().getIcon("winicon_about")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				AboutWin.showAboutWin();
			}
		};
		final Action openManualAction = new AbstractAction(
				Messages.getString("MenuFactory.showManualMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (ManualWin.isManualAvailable()) {
					ManualWin.showManual("index");
				} else if (XTPMain.manualURL != null) {
					Util.showURL(XTPMain.manualURL);
				}
			}
		};
		// && binds tighter than ||. The action is enabled when the local manual exists, or when
		// URL showing is available and a manual URL is set. This mirrors the fallback order in
		// actionPerformed.
		openManualAction
				.setEnabled(ManualWin.isManualAvailable()
						|| Util.isShowURLAvailable()
						&& XTPMain.manualURL != null);

		final Action manageLayoutsAction = new AbstractAction(
				Messages.getString("MenuFactory.manageLayoutsMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				LayoutManagementDialog.showLayoutManagementDialog(owner
						.getEnvironment(), XTPEnvironment.findActiveFrame());
			}
		};

		final Action saveActiveLayoutAction = new AbstractAction(
				Messages.getString("MenuFactory.saveActiveLayoutMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				owner.getEnvironment().getWorksheetLayouts()
						.saveActiveLayout();
				if (XTPMain.customer_cd) {
					CDSettingsSaveDialog
							.saveSettings(4);
				}
			}
		};

		// If there is no default account or the refresh request could not be sent, the action
		// stays enabled. After a successful send it is disabled for five minutes by a one-shot
		// timer. Because the action is disabled rather than the item, every item sharing it is
		// disabled too.
		final Action synchronizeGateAction = new AbstractAction(Messages.getString("MenuFactory.synchronizeGateMenuText")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				final Account defaultAccount
						= owner.getEnvironment().getAccountManager().getDefaultAccount();
				if (defaultAccount == null)
					return;
				final boolean couldSend = TradeNetHandler.sendRefreshRequest(
						"synchronizeGateAction", defaultAccount);
				if (!couldSend)
					return;
				setEnabled(false);
				final Timer enableTimer
						= new Timer(SYNCHRONIZE_GATE_ACTION_DISABLED_MILLIS, new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								setEnabled(true);
							}
						});
				enableTimer.setRepeats(false);
				enableTimer.start();
			}
		};

		// The save hotkey checks the protocol version each time it fires, so it follows version
		// changes made after construction.
		new AbstractHotkeyListener(owner.getEnvironment(), HotkeyManager.MENU_SAVEENVIRONMENT) {
			@Override
			public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition,
					XTPView owner, KeyStroke triggerKeyStroke) {
				if (loginServerProtocolVersion > 1)
					saveAsAction.actionPerformed(null);
				else
					saveAction.actionPerformed(null);
				return false;
			}
		};
		// The logout hotkey listener exists only outside the customer layout, matching the absence
		// of logout there.
		if (!XTPMain.customer_cd) { // customers don't have logout in menu
			new AbstractHotkeyListener(owner.getEnvironment(),
					HotkeyManager.MENU_USERLOGOUT) {
				@Override
				public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition,
						XTPView owner, KeyStroke triggerKeyStroke) {
					logoutAction.actionPerformed(null);
					return false;
				}
			};
		}
		new AbstractHotkeyListener(owner.getEnvironment(),
				HotkeyManager.MENU_OPENGENERALSETTINGS) {
			@Override
			public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition,
					XTPView owner, KeyStroke triggerKeyStroke) {
				openSettingsAction.actionPerformed(null);
				return false;
			}
		};
		new AbstractHotkeyListener(owner.getEnvironment(),
				HotkeyManager.HELP_OPENMANUAL) {
			@Override
			public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition,
					XTPView owner, KeyStroke triggerKeyStroke) {
				// The help hotkey calls showManualAutomatic, while the menu entry opens the
				// "index" page.
				if (ManualWin.isManualAvailable()) {
					ManualWin.showManualAutomatic();
				} else if (XTPMain.manualURL != null) {
					Util.showURL(XTPMain.manualURL);
				}
				return true;
			}
		};
		// The bar must exist before the first createMenu call, which adds to it.
		bar = new JMenuBar();
		bar.setName("bar");
		if (XTPMain.customer_cd) { // customer Menu
			// The main customer menu has an empty label and shows only an icon.
			final JMenu mainMenu = createMenu("");
			// The model reports armed and pressed while the menu is selected, so the icon stays in
			// its pressed state as long as the popup is open.
			mainMenu.setModel(new DefaultButtonModel() {
				@Override
				public boolean isArmed() {
					return super.isArmed() || super.isSelected();
				}

				@Override
				public boolean isPressed() {
					return super.isPressed() || super.isSelected();
				}

				@Override
				public boolean isSelected() {
					return super.isSelected();
				}
			});
			mainMenu.setIconTextGap(0);
			mainMenu.setBorder(null);
			mainMenu.setIcon(XTPSkin.getInstance().getIcon("menu_environment"));
			mainMenu.setPressedIcon(XTPSkin.getInstance().getIcon(
					"menu_environment_rollover"));
			mainMenu.setFont(new Font("Courier", Font.PLAIN, 12));
			// Added directly rather than through createMenuItem, so this item gets no component
			// name and no XTPDesktop client property.
			mainMenu.add(newDesktopAction);
			createSeparator();
			createViewMenuItems();
			createSeparator();
			createMenuItem(synchronizeGateAction);
			showGeneralSettingsMI = createMenuItem(openSettingsAction);
			if (owner.getEnvironment().getWorksheetLayouts()
					.isWorksheetLayoutsSupportEnabled()) {
				manageLayoutsMI = createMenuItem(manageLayoutsAction);
				saveActiveLayoutMI = createMenuItem(saveActiveLayoutAction);
				createSeparator();
			}
			if (openManualAction.isEnabled()) {
				openManualMI = createMenuItem(openManualAction);
			}
			createMenuItem(aboutAction);
			createSeparator();
			exitMI = createMenuItem(exitAction);
			// In the customer layout the exit item is the last entry of the main menu and is drawn
			// in red.
			exitMI.setForeground(Color.RED);

			// save to reference to avoid null pointer
			renameWorksheetMenu = new JMenu("Dummy");
			deleteWorksheetMenu = new JMenu("Dummy");

		} else { // normal Menu
			createMenu(Messages.getString("MenuFactory.environmentMenuText"));
			createMenuItem(newDesktopAction);
			// The check box uses the same command string as OEP_TOGGLE_COMMAND, and the owner
			// handles the toggle in menuSelected.
			if (XTPMain.orderLine_enabled && !owner.getEnvironment()
					.getAccountManager().isAccountless()) {
				showOrderLineMI = createCheckBoxMenuItem(
						Messages.getString("MenuFactory.showOrderLineMenuText"),
						null, owner.getEnvironment().getHotkeyManager()
								.getKeyStroke(HotkeyManager.MENU_SHOWORDERLINE),
						"ORToggle");
			}
			createSeparator();
			createMenuItem(newWorksheetAction);
			// Both submenus nest inside the Environment menu. They are empty until opened, when
			// menuSelected fills them.
			renameWorksheetMenu = createMenu(
					Messages.getString("MenuFactory.renameWorksheetMenuText"), false);
			renameWorksheetMenu.addMenuListener(this);
			deleteWorksheetMenu = createMenu(
					Messages.getString("MenuFactory.deleteWorksheetMenuText"), false);
			deleteWorksheetMenu.addMenuListener(this);

			createSeparator();
			// The same version test as in the save hotkey chooses which save/restore pair appears.
			if (loginServerProtocolVersion > 1) {
				saveEnvironmentMI = createMenuItem(saveAsAction);
				createMenuItem(restoreListAction);
			} else {
				saveEnvironmentMI = createMenuItem(saveAction);
				createMenuItem(restoreAction);
			}
			createSeparator();
			logoutMI = createMenuItem(logoutAction);
			createSeparator();
			exitMI = createMenuItem(exitAction);

			viewMenu = createViewMenu();
			viewMenu.addMenuListener(this);

			createMenu(Messages.getString("MenuFactory.settingsMenuText"));
			createMenuItem(changePasswordAction);
			createSeparator();
			showGeneralSettingsMI = createMenuItem(openSettingsAction);
			winmenu = createMenu(Messages
					.getString("MenuFactory.windowMenuText"));
			winmenu.addMenuListener(this);
			createMenu(Messages.getString("MenuFactory.helpMenuText"));
			if (openManualAction.isEnabled()) {
				openManualMI = createMenuItem(openManualAction);
				createSeparator();
			}
			createMenuItem(aboutAction);
		}
		// If debug mode is already on, the debug menu is built now, so any items it adds also get
		// the accelerators applied below.
		if (owner.getEnvironment().getDebugSettings().isDebugMode()) {
			addDebugMenu();
		}

		// apply initial hotkey definitions
		if (saveEnvironmentMI != null) {
			saveEnvironmentMI.setAccelerator(owner.getEnvironment()
					.getHotkeyManager()
					.getKeyStroke(HotkeyManager.MENU_SAVEENVIRONMENT));
		}
		if (logoutMI != null) {
			logoutMI.setAccelerator(owner.getEnvironment().getHotkeyManager()
					.getKeyStroke(HotkeyManager.MENU_USERLOGOUT));
		}
		// The exit accelerator is stored on the action rather than the item. The same holds for
		// the layout items below, so any other item sharing these actions shows it too.
		if (exitMI != null) {
			exitMI.getAction().putValue(
					Action.ACCELERATOR_KEY,
					owner.getEnvironment()
							.getHotkeyManager()
							.getKeyStroke(HotkeyManager.MENU_QUIT));
		}
		if (openManualMI != null) {
			openManualMI.setAccelerator(owner.getEnvironment()
					.getHotkeyManager()
					.getKeyStroke(HotkeyManager.HELP_OPENMANUAL));
		}
		if (manageLayoutsMI != null) {
			manageLayoutsMI
					.getAction()
					.putValue(
							Action.ACCELERATOR_KEY,
							owner.getEnvironment()
									.getHotkeyManager()
									.getKeyStroke(
											HotkeyManager.MENU_MANAGELAYOUTS));
		}
		if (saveActiveLayoutMI != null) {
			saveActiveLayoutMI
					.getAction()
					.putValue(
							Action.ACCELERATOR_KEY,
							owner.getEnvironment()
									.getHotkeyManager()
									.getKeyStroke(
											HotkeyManager.MENU_SAVEACTIVELAYOUT));
		}
	}

	/**
	 * Appends a "Debug" menu after all other top-level menus and makes it the cursor. In the
	 * customer layout it also carries the save/restore pair and sets saveEnvironmentMI. When built
	 * later through setDebugMode, that item gets its accelerator only at the next
	 * MENU_SAVEENVIRONMENT change event.
	 */
	private void addDebugMenu() {
		debugMenu = createMenu("Debug");
		createMenuItem(new AbstractAction("Show Debug Window") {
			@Override
			public void actionPerformed(ActionEvent e) {
				owner.getEnvironment().openDebugWin();
			}
		});
		createMenuItem(new AbstractAction("Destroy Debug Window") {
			@Override
			public void actionPerformed(ActionEvent e) {
				owner.getEnvironment().destroyDebugWin();
			}
		});
		createSeparator();
		createMenuItem(new AbstractAction(
				"Destroy Settings Window") {

			@Override
			public void actionPerformed(ActionEvent e) {
				owner.getEnvironment().destroySettingsWin();
			}
		});
		createSeparator();
		createMenuItem(new AbstractAction("Set language for messages...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is prefilled with the current messages language, or the default
				// locale's language when none is set. A cancelled dialog returns null and leaves
				// the locale unchanged.
				final Locale messagesLocale = XTPMain.getMessagesLocale();
				final String languageTag = NiftyOptionPane.showInputDialog(
						XTPEnvironment.findActiveFrame(),
						"Enter new language code for displaying messages:",
						messagesLocale != null ? messagesLocale.getLanguage()
										   : Locale.getDefault().getLanguage(),
						"newMessagesLanguageDialog");
				if (languageTag != null) {
					XTPMain.setMessagesLocale(Util.getLocale(languageTag));
				}
			}
		});
		createSeparator();
		createMenuItem(new AbstractAction("Save Empty Settings") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final String emptySettings = "<environment version=\"14\"></environment>";
				// Sends a minimal environment document as the stored settings, then processes the
				// request queue immediately instead of waiting.
				LoginNetHandler.requestSettingsStore("XTPCLIENT", 14, null,
						emptySettings.getBytes());
				LoginNetHandler.processRequests();
			}
		});
		final Action saveSkinDefaultSettingsAction
				= new AbstractAction("Apply Skin Default Settings") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						SettingsPanel.applySettings(owner.getEnvironment(),
								XTPMain.loadCustomerDefaultSettingsFile());
					}
				};
		// Enabled only if the customer default settings file loads. The click loads it again
		// rather than reusing this result.
		saveSkinDefaultSettingsAction.setEnabled(XTPMain.loadCustomerDefaultSettingsFile() != null);
		createMenuItem(saveSkinDefaultSettingsAction);
		createSeparator();
		createMenuItem(new AbstractAction("Log Net Stats") {
			@Override
			public void actionPerformed(ActionEvent e) {
				NetStatus.dumpNetStats(QuoteNetHandler.getNetStatus());
				NetStatus.dumpNetStats(TradeNetHandler.getNetStatus());
			}
		});
		createMenuItem(new AbstractAction("Close Quote Socket") {
			@Override
			public void actionPerformed(ActionEvent e) {
				QuoteNetHandler.debugCloseSocket();
			}
		});
		// Opens a modal dialog whose OK button passes the text field to Runtime.exec. On success
		// the dialog hides. On IOException the error is logged and the dialog stays open for
		// another attempt.
		createMenuItem(new AbstractAction("Run...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				final Frame frame = JOptionPane.getFrameForComponent(debugMenu);
				final NiftyDialog dialog = new NiftyDialog(frame, "Run...", true);
				dialog.getContentPane().setLayout(new Lameout());
				final GBCHelper gbc = new GBCHelper();
				gbc.weightx(0).weighty(0).fill(GridBagConstraints.HORIZONTAL).insets(2,
						2, 2, 2);
				dialog.getContentPane().add(new JLabel("Enter the name of the program to run"),
						gbc.xywh(0, 0, 3, 1));
				final JTextField cmdText = new JTextField();
				dialog.getContentPane().add(cmdText, gbc.xywh(0, 1, 3, 1).weighty(1));
				final JButton okBtn = new JButton("OK");
				okBtn.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						try {
							Runtime.getRuntime().exec(cmdText.getText());
							dialog.setVisible(false);
						} catch (IOException ioe) {
							logger.log(Level.WARNING, "THROW", ioe);
						}
					}
				});
				dialog.getContentPane().add(okBtn, gbc.xywh(0, 2, 1, 1).weightx(1));
				final JButton cancelBtn = new JButton("Cancel");
				cancelBtn.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						dialog.setVisible(false);
					}
				});
				dialog.getContentPane().add(cancelBtn, gbc.xywh(1, 2, 1, 1));
				final JButton browseBtn = new JButton("Browse...");
				browseBtn.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent ae) {
						final FileDialog fd = new FileDialog(frame, "Browse",
								FileDialog.LOAD);
						fd.setVisible(true);
						// A cancelled file dialog returns a null file name, so the text field is
						// left unchanged.
						if (fd.getFile() == null)
							return;
						cmdText.setText(fd.getDirectory() + fd.getFile());
					}
				});
				dialog.getContentPane().add(browseBtn, gbc.xywh(2, 2, 1, 1));
				dialog.pack();
				dialog.setLocationRelativeTo(frame);
				dialog.setVisible(true);
			}
		});
		createSeparator();
		createMenuItem(new AbstractAction("Exit Without Saving") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Quits through XTPMain with arguments false and 0, whereas the next entry calls
				// System.exit directly and skips XTPMain.quit.
				XTPMain.quit("DebugMenu:exitWithoutSaving",
						false, 0);
			}
		});
		createMenuItem(new AbstractAction("System.exit(0)") {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.info("System.exit(0) Action invoked");
				System.exit(0);
			}
		});
		createSeparator();
		debugModeStickyMenuItem = createCheckBoxMenuItem("Sticky Debug Mode", null, null, "debugModeSticky");
		debugModeStickyMenuItem.setSelected(owner.getEnvironment().getDebugSettings().isDebugModeSticky());
		// A ChangeListener fires on every model change, including rollover and arming, not just
		// selection. Each call writes the current selection state to the debug settings.
		debugModeStickyMenuItem.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				owner.getEnvironment().getDebugSettings().setDebugModeSticky(debugModeStickyMenuItem.isSelected());
			}
		});
		createMenuItem(new AbstractAction("Leave Debug Mode") {
			@Override
			public void actionPerformed(ActionEvent e) {
				owner.getEnvironment().getDebugSettings().setDebugMode(false);
			}
		});
		if (XTPMain.customer_cd) {
			createSeparator();
			if (loginServerProtocolVersion > 1) {
				saveEnvironmentMI = createMenuItem(saveAsAction);
				createMenuItem(restoreListAction);
			} else {
				saveEnvironmentMI = createMenuItem(saveAction);
				createMenuItem(restoreAction);
			}
		}
	}

	/**
	 * The debug menu is built on first enable and afterwards only shown or hidden. Disabling
	 * before it exists does nothing.
	 */
	public void setDebugMode(boolean debugMode) {
		if (debugMenu == null) {
			if (!debugMode)
				return;
			addDebugMenu();
		}
		debugMenu.setVisible(debugMode);
		debugMenu.revalidate();
	}

	/**
	 * Ignored until the debug menu exists. Otherwise setSelected triggers the item's change
	 * listener, which writes the value back to the debug settings.
	 */
	public void setDebugModeSticky(boolean debugModeSticky) {
		if (debugMenu == null)
			return;
		debugModeStickyMenuItem.setSelected(debugModeSticky);
	}

	/**
	 * Creates a new JMenubar to work with instance
	 *
	 * @param _owner
	 *            the MenuExecutor instance the Menubar is created for
	 * @return the Menubar element
	 */
	public static JMenuBar createMenubar(MenuExecutor _owner) {
		// Registers the new factory, then refreshes hotkeys across all factories so the new bar
		// gets its hotkey submenu before it is returned.
		MenuFactory mf = new MenuFactory(_owner);
		menuFactories.add(new WeakReference<MenuFactory>(mf));
		updateHotkeys();
		return mf.bar;
	}

	/**
	 * calls the MenuExecuter specified when this instance was constructed with
	 * the action command specified in the item
	 *
	 * @param e
	 *            the ActionEvent to proceed
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only check box items register this listener, namely the order line toggle and the sticky
		// debug item. Their commands are "ORToggle" and "debugModeSticky", and both are passed
		// through to the owner.
		String msg = e.getActionCommand();
		if (e.getSource() instanceof JMenuItem)
			owner.menuSelected(msg, (JMenuItem) e.getSource());
	}

	/**
	 * A window-menu entry that brings its frame to the front when clicked.
	 */
	private static final class WindowMenuEntry extends JMenuItem implements ActionListener {
		JFrame myframe;

		public WindowMenuEntry(JFrame f, int num) {
			myframe = f;
			String title = f.getTitle();
			// Drops everything from the last " | " onward, so "Desk 1 | Acct" becomes "Desk 1" and
			// entry 3 reads "3 Desk 1".
			int ix = title.lastIndexOf(" | ");
			if (ix != -1) {
				title = title.substring(0, ix);
			}
			setName(title + "WindowMenuEntry");
			setText(num + " " + title);
			addActionListener(this);
			Image iconImage = f.getIconImage();
			if (iconImage != null) {
				Insets insets = getInsets();
				// The line height is the item's preferred height minus its left and right insets.
				int lineHeight = getPreferredSize().height - insets.left - insets.right;

				ImageIcon icon = new ImageIcon();
				int iconHeight = iconImage.getHeight(icon.getImageObserver());
				// Tall icons are scaled to the line height with the aspect ratio kept. With
				// lineHeight 16 and a 32×24 (width×height) icon, the width becomes 16/24×32 = 21.
				// If the image is not yet loaded, getHeight returns -1 and no scaling happens.
				if (iconHeight > lineHeight) {
					iconImage = iconImage.getScaledInstance((int) ((double) lineHeight / iconHeight
							* iconImage.getWidth(icon.getImageObserver())), lineHeight,
							Image.SCALE_DEFAULT);
				}
				icon.setImage(iconImage);
				setIcon(icon);
			}
			// Entries 1 to 9 get their digit as mnemonic, since '0' + num matches the VK_0 to VK_9
			// key codes.
			if (num < 10)
				setMnemonic('0' + num);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			myframe.toFront();
		}
	}

	/**
	 * Rebuilt each time the window menu opens. Only visible JFrames are listed, and numbering
	 * counts only those, so hidden frames leave no gaps.
	 */
	private void prepareWindowMenu() {
		if (winmenu == null)
			return;
		winmenu.removeAll();
		Frame allwin[] = Frame.getFrames();
		int wmentrycnt = 0;
		for (int c = 0; c < allwin.length; c++) {
			Frame f = allwin[c];
			if (!(f instanceof JFrame) || !f.isShowing())
				continue;
			winmenu.add(new WindowMenuEntry((JFrame) f, ++wmentrycnt));
		}
	}

	private final class RenameWorksheetMenuEntry extends JMenuItem implements
			ActionListener {
		XTPWorksheet worksheet;

		public RenameWorksheetMenuEntry(XTPWorksheet worksheet) {
			this.worksheet = worksheet;
			setName(worksheet.getName() + "RenameWorksheetMenuEntry");
			setText(worksheet.getName() + "...");
			addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (owner instanceof XTPDesktop) {
				((XTPDesktop) owner).renameWorksheet(worksheet, null);
			}
		}
	}

	private void prepareRenameWorksheetMenu() {
		final Collection<XTPWorksheet> worksheets = owner.getEnvironment()
				.getWorksheets();
		renameWorksheetMenu.removeAll();
		// The worksheet collection's own monitor is held while iterating, so code that changes it
		// under the same lock cannot interleave.
		synchronized (worksheets) {
			for (XTPWorksheet worksheet : worksheets) {
				renameWorksheetMenu.add(new RenameWorksheetMenuEntry(worksheet));
			}
		}
	}

	private final class DeleteWorksheetMenuEntry extends JMenuItem implements
			ActionListener {
		XTPWorksheet xtpWorksheet;

		public DeleteWorksheetMenuEntry(XTPWorksheet xtpWorksheet) {
			this.xtpWorksheet = xtpWorksheet;
			setName(xtpWorksheet.getName() + "DeleteWorksheetMenuEntry");
			setText(xtpWorksheet.getName());
			addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A desktop owner deletes through the desktop, and any other owner asks the
			// environment to destroy the worksheet.
			if (owner instanceof XTPDesktop) {
				((XTPDesktop) owner).deleteWorksheet(xtpWorksheet);
			} else {
				owner.getEnvironment().destroyWorksheet(xtpWorksheet);
			}
		}
	}

	private void prepareDeleteWorksheetMenu() {
		final Collection<XTPWorksheet> xtpWorksheets = owner.getEnvironment()
				.getWorksheets();
		deleteWorksheetMenu.removeAll();
		synchronized (xtpWorksheets) {
			for (XTPWorksheet worksheet : xtpWorksheets) {
				deleteWorksheetMenu.add(new DeleteWorksheetMenuEntry(worksheet));
			}
		}
	}

	@Override
	public void menuCanceled(MenuEvent e) {
	}

	/**
	 * Dispatches on the menu that opened, so each list reflects the state at the moment of
	 * opening.
	 */
	@Override
	public void menuSelected(MenuEvent e) {
		if (e.getSource() == winmenu) {
			prepareWindowMenu();
		} else if (e.getSource() == deleteWorksheetMenu) {
			prepareDeleteWorksheetMenu();
		} else if (e.getSource() == renameWorksheetMenu) {
			prepareRenameWorksheetMenu();
		}
	}

	@Override
	public void menuDeselected(MenuEvent e) {
	}

	@Override
	public void hotkeyDefinitionAdded(HotkeyDefinition addedDefinition) {
		// Only order-function definitions feed the hotkey submenu, so other additions are ignored.
		if (addedDefinition instanceof OrderFunctionHotkeyDefinition) {
			updateHotkeys();
		}
	}

	@Override
	public void hotkeyDefinitionChanged(HotkeyDefinition changedDefinition) {
		// Definitions are matched by identity against the manager's constants. Each branch updates
		// only its item, and a null item is skipped.
		if (changedDefinition == HotkeyManager.MENU_SHOWORDERLINE) {
			if (showOrderLineMI != null) // for accountless, showOrderLineMI is
											// null => check is needed
				showOrderLineMI.setAccelerator(owner.getEnvironment()
						.getHotkeyManager().getKeyStroke(changedDefinition));
		} else if (changedDefinition == HotkeyManager.MENU_OPENGENERALSETTINGS) {
			if (showGeneralSettingsMI != null) {
				showGeneralSettingsMI
						.getAction()
						.putValue(
								Action.ACCELERATOR_KEY,
								owner.getEnvironment()
										.getHotkeyManager()
										.getKeyStroke(changedDefinition));
			}
		} else if (changedDefinition == HotkeyManager.MENU_SAVEENVIRONMENT) {
			if (saveEnvironmentMI != null) {
				saveEnvironmentMI.setAccelerator(owner.getEnvironment()
						.getHotkeyManager().getKeyStroke(changedDefinition));
			}
		} else if (changedDefinition == HotkeyManager.MENU_USERLOGOUT) {
			if (logoutMI != null) {
				logoutMI.setAccelerator(owner.getEnvironment()
						.getHotkeyManager().getKeyStroke(changedDefinition));
			}
		} else if (changedDefinition == HotkeyManager.MENU_QUIT) {
			if (exitMI != null) {
				exitMI.getAction()
						.putValue(
								Action.ACCELERATOR_KEY,
								owner.getEnvironment()
										.getHotkeyManager()
										.getKeyStroke(HotkeyManager.MENU_QUIT));
			}
		} else if (changedDefinition == HotkeyManager.HELP_OPENMANUAL) {
			if (openManualMI != null) {
				openManualMI.setAccelerator(owner.getEnvironment()
						.getHotkeyManager().getKeyStroke(changedDefinition));
			}
		} else if (changedDefinition == HotkeyManager.MENU_MANAGELAYOUTS) {
			if (manageLayoutsMI != null) {
				manageLayoutsMI
						.getAction()
						.putValue(
								Action.ACCELERATOR_KEY,
								owner.getEnvironment()
										.getHotkeyManager()
										.getKeyStroke(changedDefinition));
			}
		} else if (changedDefinition == HotkeyManager.MENU_SAVEACTIVELAYOUT) {
			if (saveActiveLayoutMI != null) {
				saveActiveLayoutMI
						.getAction()
						.putValue(
								Action.ACCELERATOR_KEY,
								owner.getEnvironment()
										.getHotkeyManager()
										.getKeyStroke(changedDefinition));
			}
		} else if (changedDefinition instanceof OrderFunctionHotkeyDefinition) {
			// Any other order-function definition change rebuilds the hotkey submenus of all
			// factories.
			updateHotkeys();
		}
	}

	@Override
	public void hotkeyDefinitionRemoved(HotkeyDefinition removedDefinition) {
		// Removals matter only for order-function definitions, because only those appear in the
		// hotkey submenu.
		if (removedDefinition instanceof OrderFunctionHotkeyDefinition) {
			updateHotkeys();
		}
	}

	/**
	 * XTPDesktop Object implements this Interface to be used by the
	 * MenuFactory.
	 */
	public interface MenuExecutor {

		/**
		 * This method is called by the menu system to execute a command. This
		 * command equals the <code>actionCommand</code> of the JMenuItem
		 * responsible for triggering the action.
		 *
		 * @param cmd
		 *            the action command to execute
		 * @param menuItem
		 *            .
		 */
		void menuSelected(String cmd, JMenuItem menuItem);

		/**
		 * Called on every action and hotkey, never cached, and dereferenced without a null check.
		 */
		XTPEnvironment getEnvironment();
	}

}
