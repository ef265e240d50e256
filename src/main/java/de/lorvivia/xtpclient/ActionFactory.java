package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.hotkey.HotkeyDefinition;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.settings.PriceCheckSettings;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Factory class to create the Swing Actions behind the menus
 * of the main window and the toolbar buttons.
 */
public final class ActionFactory {
	/**
	 * Copies the large icons from the button's Action onto the button. A button without an Action
	 * is left as it is.
	 */
	public static void configureAdditionalIcons(AbstractButton b) {
		Action a = b.getAction();
		if(a==null) {
			return;
		}
		Icon largeIcon = (Icon)a.getValue(Action.LARGE_ICON_KEY);
		if(largeIcon!=null) {
			b.setIcon(largeIcon);
		}
		Icon largeRolloverIcon = (Icon)a.getValue(LARGE_ROLLOVER_ICON_KEY);
		// The rollover icon is also set to a null large rollover icon when a large icon exists, so
		// no stale rollover image remains.
		if(largeRolloverIcon!=null||largeIcon!=null) {
			b.setRolloverIcon(largeRolloverIcon);
		}
		b.setPressedIcon((Icon)a.getValue(LARGE_PRESSED_ICON_KEY));
	}
	public static final String ROLLOVER_ICON_KEY = "RolloverIconKey";
	public static final String PRESSED_ICON_KEY = "PressedIconKey";

	public static final String LARGE_ROLLOVER_ICON_KEY = "LargeRolloverIconKey";
	public static final String LARGE_PRESSED_ICON_KEY = "LargePressedIconKey";

	/**
	 * An action to open a new view of a certain type.
	 */
	public static class NewViewAction extends AbstractAction {
		/**
		 * Create a new NewViewAction that will create a new view
		 * at the default position on the desktop when invoked.
		 */
		private NewViewAction(XTPEnvironment environment,XTPView.Description<?> viewDescription) {
			// The position -1,-1 means "default position"; actionPerformed moves the view only
			// when both coordinates are at least zero.
			this(environment,viewDescription,-1,-1);
		}
		/**
		 * Create a new NewViewAction that will create a new view
		 * at position <code>(x,y)</code> on the desktop when invoked.
		 */
		private NewViewAction(XTPEnvironment environment,XTPView.Description<?> viewDescription,int x,int y) {
			super(viewDescription.getName(),viewDescription.getInactiveIcon());

			putValue(ROLLOVER_ICON_KEY,viewDescription.getIcon(false,
					XTPSkin.ButtonState.ROLLOVER));
			putValue(PRESSED_ICON_KEY,viewDescription.getIcon(false,
					XTPSkin.ButtonState.PRESSED));

			putValue(Action.LARGE_ICON_KEY,viewDescription.getIcon(true,
					XTPSkin.ButtonState.NORMAL));
			putValue(LARGE_ROLLOVER_ICON_KEY,viewDescription.getIcon(true,
					XTPSkin.ButtonState.ROLLOVER));
			putValue(LARGE_PRESSED_ICON_KEY,viewDescription.getIcon(true,
					XTPSkin.ButtonState.PRESSED));

			this.viewDescription = viewDescription;
			HotkeyDefinition def = viewDescription.getHotkeyDefinition();
			// The accelerator comes from the current hotkey settings; updateHotkeys refreshes it
			// when those settings change.
			KeyStroke keyStroke = environment.getHotkeyManager().getKeyStroke(def);
			putValue(Action.ACCELERATOR_KEY,keyStroke);
			this.x = x;
			this.y = y;
		}
		/**
		 * Open the new view.
		 */ public void actionPerformed(ActionEvent e) {
			// The desktop is found through the "XTPDesktop" client property of the component that
			// fired the event. Without it, the action does nothing.
			if(e.getSource() instanceof JComponent) {
				JComponent c = (JComponent)e.getSource();
				Object desk = c.getClientProperty("XTPDesktop");
				if(desk instanceof XTPDesktop) {
					XTPView view = ((XTPDesktop)desk).newView(viewDescription);
					if(x>=0&&y>=0) {
						view.setNormalBounds(new Rectangle(x,y,view.getWidth(),view.getHeight()));
					}
				}
			}
		}
		/**
		 * Get the view description for this Action.
		 */
		public XTPView.Description<?> getViewDescription() {
			return viewDescription;
		}
		private final int x;
		private final int y;
		private final XTPView.Description<?> viewDescription;
	}

	/**
	 * Panic button action that cancels all open orders.
	 * The first two clicks arm the button, the third one cancels;
	 * without a further click within a second the button is reset.
	 */
	public static class PanicAction extends AbstractAction {
		private final OrderManager orderManager;
		private final PriceCheckSettings priceCheckSettings;
		private JButton bt;
		private Color origFG;
		/**
		 * Counts clicks: 0 is idle, 1 and 2 are armed, and 3 cancels all orders.
		 */
		private int state;
		private Timer resetTimer;
		/**
		 * Create a new PanicAction.
		 */
		public PanicAction(OrderManager orderManager,PriceCheckSettings priceCheckSettings) {
			super("Cancel All Orders",XTPSkin.getInstance().getPanicIcon(XTPSkin.ButtonState.NORMAL));
			this.orderManager = orderManager;
			this.priceCheckSettings = priceCheckSettings;

			putValue(ROLLOVER_ICON_KEY,XTPSkin.getInstance().getPanicIcon(XTPSkin.ButtonState.ROLLOVER));
			putValue(PRESSED_ICON_KEY,XTPSkin.getInstance().getPanicIcon(XTPSkin.ButtonState.PRESSED));

			putValue(Action.LARGE_ICON_KEY,XTPSkin.getInstance().getPanicIcon(XTPSkin.ButtonState.NORMAL));
			putValue(LARGE_ROLLOVER_ICON_KEY,XTPSkin.getInstance().getPanicIcon(XTPSkin.ButtonState.ROLLOVER));
			putValue(LARGE_PRESSED_ICON_KEY,XTPSkin.getInstance().getPanicIcon(XTPSkin.ButtonState.PRESSED));
		}
		/**
		 * Both the button and the reset timer deliver events here, because the timer is created
		 * with this action as its listener.
		 */
		@Override public void actionPerformed(ActionEvent e) {
			// events from the reset timer end the armed state
			if(e.getSource()!=bt) {
				resetButton();
				return;
			}
			++state;
			switch(state) {
				case 1:
					bt.setForeground(Color.red);
					// Each arming click restarts the one-second timer, so the next click must come
					// within one second of the previous one.
					startTimer();
					Util.beep();
					break;
				case 2:
					bt.setOpaque(true);
					bt.setForeground(Color.black);
					bt.setBackground(Color.red);
					startTimer();
					Util.beep();
					break;
				case 3:
					panic();
					// After cancelling, the button goes back to idle, so a new panic needs three
					// more clicks.
					resetButton();
					break;
			}
		}
		public void panic() {
			OrderFunction.cancelAllOpenOrders(orderManager, priceCheckSettings, 1, "PANIC");
		}
		public void setButton(JButton bt) {
			this.bt = bt;
			// Saves the original foreground color so resetButton can restore it.
			origFG = bt.getForeground();
		}
		public void resetButton() {
			killTimer();
			bt.setOpaque(false);
			bt.setForeground(origFG);
			bt.setBackground(null);
			state = 0;
		}
		private void killTimer() {
			if(resetTimer!=null) {
				resetTimer.stop();
				resetTimer = null;
			}
		}
		private void startTimer() {
			killTimer();
			// The 1000 ms timer repeats, but its first event calls resetButton, and that stops the
			// timer.
			resetTimer = new Timer(1000,this);
			resetTimer.start();
		}
	}
	/**
	 * Held weakly so that position-specific actions no longer in use can be garbage collected.
	 * updateHotkeys removes their cleared references.
	 */
	private final List<WeakReference<NewViewAction>> xyNewViewActions = new ArrayList<>();
	private final Map<XTPView.Description<?>,NewViewAction> newViewActions = new HashMap<>();
	private final XTPEnvironment environment;
	public ActionFactory(XTPEnvironment environment) {
		this.environment = environment;
	}
	/**
	 * Get the NewViewAction for the given View class from the
	 * cache. Only use this for views for which at most one
	 * instance will ever be created.
	 */
	public NewViewAction getNewViewAction(XTPView.Description<?> viewDescription) {
		NewViewAction newViewAction = newViewActions.get(viewDescription);
		if(newViewAction==null) {
			newViewAction = new NewViewAction(environment,viewDescription);
			newViewActions.put(viewDescription,newViewAction);
		}
		return newViewAction;
	}
	/**
	 * Create a dedicated NewViewAction for placement at the given position.
	 */
	public NewViewAction createNewViewAction(XTPView.Description<?> viewDescription,int x,int y) {
		// Only a non-negative position gets its own action; any other position uses the shared
		// cached action.
		if(x>=0&&y>=0) {
			NewViewAction newViewAction = new NewViewAction(environment,viewDescription,x,y);
			xyNewViewActions.add(new WeakReference<>(newViewAction));
			return newViewAction;
		} else {
			return getNewViewAction(viewDescription);
		}
	}
	/**
	 * Returns a new action on every call, because each one keeps its own button and click state.
	 */
	public PanicAction getPanicAction() {
		return new PanicAction(environment.getOrderManager(),environment.getPriceCheckSettings());
	}
	private void updateNewViewActionAccelerator(NewViewAction a) {
		a.putValue(Action.ACCELERATOR_KEY, environment.getHotkeyManager().getKeyStroke(a.viewDescription.getHotkeyDefinition()));
	}
	public void updateHotkeys() {
		for(final NewViewAction a:newViewActions.values()) {
			updateNewViewActionAccelerator(a);
		}
		for(Iterator<WeakReference<NewViewAction>> it = xyNewViewActions.iterator();it.hasNext();) {
			WeakReference<NewViewAction> wr = it.next();
			NewViewAction a = wr.get();
			if(a==null) {
				it.remove();
				continue;
			}
			updateNewViewActionAccelerator(a);
		}
	}

}
