/*
 * Holds the grid's settings: which mouse gesture triggers each order action, the if-done order
 * creation mode and whether the last size is shown. It also writes these to a UElement tree and
 * reads them back. Each Action owns a mutable trigger Event cloned from its fixed default. A mouse
 * event is tested through Action.shouldPerform, which defers to Event.shouldPerform unless the
 * action is flagged as clashing with another. saveSettings and loadSettings walk availableActions,
 * one child element per action named by its action string, and listeners hear only of last-size
 * changes.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class GridViewSettings {

	/**
	 * These strings are both the tag names of the saved child elements and the keys accepted by
	 * getAction, so renaming one leaves previously stored bindings for that action unread.
	 */
	public static final String ACTION_LIMIT_ORDER_ADD = "limitOrderAdd";
	public static final String ACTION_LIMIT_ORDER_REDUCE = "limitOrderSub";
	public static final String ACTION_LIMIT_ORDER_SET = "limitOrderSet";
	public static final String ACTION_STOP_ORDER_ADD = "stopOrderAdd";
	public static final String ACTION_STOP_ORDER_REDUCE = "stopOrderSub";
	public static final String ACTION_STOP_ORDER_SET = "stopOrderSet";
	public static final String ACTION_ALL_ORDER_CANCEL = "allOrderCancel";
	
	private static final String GRID_LAST_SIZE_VISIBLE_ATTR = "gridShowLastSize";
	
	private static final String GRID_IFDONECREATION_ATTR = "gridIfDoneCreation";
	
	private static final String MOUSEBUTTON_ATTR = "mouseButton";
	private static final String CLICKCOUNT_ATTR = "clickCount";
	private static final String ADDITIONALBUTTON_ATTR = "additionalButton";
	private static final String IS_DOUBLE_USED_ATTR = "isDouble";

	/**
	 * Id -1 has every bit set, so OR-ing any modifier into it in Event.shouldPerform still gives
	 * -1.
	 */
	public static final EnumEntry MOUSE_BUTTON_DEACTIVATE = new EnumEntry(-1, "GridViewSettings.deactivatedMouseTriggerName");
	private static final EnumEntry MOUSE_BUTTON_LEFT = new EnumEntry(MouseEvent.BUTTON1_DOWN_MASK, "GridViewSettings.leftMouseTriggerName");
	private static final EnumEntry MOUSE_BUTTON_MIDDLE = new EnumEntry(MouseEvent.BUTTON2_DOWN_MASK, "GridViewSettings.middleMouseTriggerName");
	private static final EnumEntry MOUSE_BUTTON_RIGHT = new EnumEntry(MouseEvent.BUTTON3_DOWN_MASK, "GridViewSettings.rightMouseTriggerName");
	/**
	 * The array order is the order shown in the editor combo boxes, and the array is the set
	 * searched when a stored id is mapped back to an entry.
	 */
	public static final EnumEntry[] MOUSE_BUTTON_ENTRIES = new EnumEntry[] {MOUSE_BUTTON_DEACTIVATE, MOUSE_BUTTON_LEFT,MOUSE_BUTTON_MIDDLE,MOUSE_BUTTON_RIGHT};
	private static final EnumEntry ADDITIONAL_BUTTON_UNDEFINED = new EnumEntry(0, "GridViewSettings.noneAdditionalKeyName");
	private static final EnumEntry ADDITIONAL_BUTTON_CONTROL = new EnumEntry(MouseEvent.CTRL_DOWN_MASK, "GridViewSettings.ctrlAdditionalKeyName");
	private static final EnumEntry ADDITIONAL_BUTTON_ALT = new EnumEntry(MouseEvent.ALT_DOWN_MASK, "GridViewSettings.altAdditionalKeyName");
	private static final EnumEntry ADDITIONAL_BUTTON_SHIFT = new EnumEntry(MouseEvent.SHIFT_DOWN_MASK, "GridViewSettings.shiftAdditionalKeyName");
	/**
	 * Combined entries OR two masks, e.g. SHIFT_DOWN_MASK | CTRL_DOWN_MASK, and the whole set of
	 * held keys must then match, not just one of them.
	 */
	private static final EnumEntry ADDITIONAL_BUTTON_CONTROL_SHIFT = new EnumEntry(MouseEvent.SHIFT_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK, "GridViewSettings.ctrlShiftAdditionalKeyName");
	private static final EnumEntry ADDITIONAL_BUTTON_CONTROL_ALT = new EnumEntry(MouseEvent.ALT_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK, "GridViewSettings.ctrlAltAdditionalKeyName");
	private static final EnumEntry ADDITIONAL_BUTTON_ALT_SHIFT = new EnumEntry(MouseEvent.ALT_DOWN_MASK | MouseEvent.SHIFT_DOWN_MASK, "GridViewSettings.altShiftAdditionalKeyName");
	public static final EnumEntry[] ADDITIONAL_BUTTON_ENTRIES = new EnumEntry[] {ADDITIONAL_BUTTON_UNDEFINED, ADDITIONAL_BUTTON_CONTROL, ADDITIONAL_BUTTON_ALT, ADDITIONAL_BUTTON_SHIFT, ADDITIONAL_BUTTON_CONTROL_ALT, ADDITIONAL_BUTTON_ALT_SHIFT, ADDITIONAL_BUTTON_CONTROL_SHIFT};
	private static final EnumEntry CLICK_COUNT_SINGLE = new EnumEntry(1, "GridViewSettings.singleClickCountName");
	private static final EnumEntry CLICK_COUNT_DOUBLE = new EnumEntry(2, "GridViewSettings.doubleClickCountName");
	public static final EnumEntry[] CLICK_COUNT_ENTRIES = new EnumEntry[] {CLICK_COUNT_SINGLE, CLICK_COUNT_DOUBLE};

	public static class Event {
		
		public EnumEntry mouseButton = MOUSE_BUTTON_LEFT;
		public EnumEntry clickCount = CLICK_COUNT_SINGLE;
		public EnumEntry additionalButton = ADDITIONAL_BUTTON_UNDEFINED;
		
		public Event(EnumEntry mouseButton, EnumEntry clickCount) {
			this.mouseButton = mouseButton;
			this.clickCount = clickCount;
		}

		public Event(EnumEntry mouseButton, EnumEntry clickCount, EnumEntry additionalButton) {
			this.mouseButton = mouseButton;
			this.clickCount = clickCount;
			this.additionalButton = additionalButton;
		}
		
		/**
		 * Matching the exact extended modifier mask means any extra held key rejects the event. A
		 * right click with Ctrl gives BUTTON3_DOWN_MASK | CTRL_DOWN_MASK, which matches a
		 * right-click-plus-Ctrl trigger but not a plain right-click one. A double-click trigger
		 * fails on counts 1 and 3 and passes on 2 and 4. A single-click trigger (id 1) accepts any
		 * count, including the second click of a double click.
		 */
		public boolean shouldPerform(int modifierEx, int clickCount) {
			// the click count must be a multiple of the configured count
			if(clickCount % this.clickCount.id != 0)
				return false;
			if(modifierEx != (additionalButton.id | mouseButton.id))
				return false;
			return true;
		}
		
		/**
		 * Two events are equal when all three entries are equal; the editor relies on this to find
		 * two actions bound to the same gesture.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Event otherEvent = (Event) obj;
			if (!this.mouseButton.equals(otherEvent.mouseButton))
				return false;
			if (!this.clickCount.equals(otherEvent.clickCount))
				return false;
			if (!this.additionalButton.equals(otherEvent.additionalButton))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + this.mouseButton.hashCode();
			result = prime * result + this.clickCount.hashCode();
			result = prime * result + this.additionalButton.hashCode();
			return result;
		}

		/**
		 * Returns a new Event holding the same three entries, so assigning a field of the copy, as
		 * the editor and loadAction do, leaves the original's fields untouched.
		 */
		@Override
		protected Event clone() { 
			return new Event(this.mouseButton, this.clickCount, this.additionalButton);
		}
		
	}
	
	public static class Action {

		private final String name;
		public final String description;
		
		/**
		 * Stays null only when no default was given, as for the do-nothing dummy; every action in
		 * availableActions has a default, so code reading their trigger does not check for null.
		 */
		public Event trigger = null;
		private final Event defaultTrigger;
		
		public boolean isDoubleUsed = false;
		
		public Action(String name, String description, Event defaultEvent) {
			this.name = name;
			this.description = description;
			this.defaultTrigger = defaultEvent;
			applyDefaultTrigger();
		}
		
		/**
		 * Installs a fresh clone rather than the default itself, so later edits to trigger cannot
		 * alter the default that a reset restores; without a default, trigger is left unchanged.
		 */
		public void applyDefaultTrigger() {
			if(defaultTrigger != null)
				this.trigger = defaultTrigger.clone();
		}
		
		/**
		 * A clashing or trigger-less action is rejected before the gesture is tested, so two
		 * actions bound to the same gesture both stay silent.
		 */
		public boolean shouldPerform(int modifierEx, int clickCount) {
			if(isDoubleUsed == true || trigger == null) {
				return false;
			}
			return trigger.shouldPerform(modifierEx, clickCount);
		}
		
		private void saveAction(UElement ue) {
			if(trigger != null) {
				UElement actionsChild = ue.createChildElement(this.name);
				actionsChild.setAttribute(MOUSEBUTTON_ATTR, trigger.mouseButton.id);
				actionsChild.setAttribute(CLICKCOUNT_ATTR, trigger.clickCount.id);
				actionsChild.setAttribute(ADDITIONALBUTTON_ATTR, trigger.additionalButton.id);
				actionsChild.setAttribute(IS_DOUBLE_USED_ATTR, this.isDoubleUsed);
			}
		}

		/**
		 * Reads only the first child element with this action's name; a missing element leaves
		 * trigger and flag unchanged. Absent attributes default to "0", and a non-numeric value
		 * makes Integer.parseInt throw NumberFormatException.
		 */
		private void loadAction(UElement ue) {
			if(ue != null) {
				UElement actionChild = ue.getUElementByTagNameIndex(name, 0);
				if(actionChild != null) {
					// MouseButton
					int mouseButtonEnumEntryID = Integer.parseInt(actionChild.getAttribute(MOUSEBUTTON_ATTR, "0"));
					EnumEntry mouseButtonEE = EnumEntry.getEntryForID(MOUSE_BUTTON_ENTRIES, mouseButtonEnumEntryID);
					// ClickCount
					int clickCountEnumEntryID = Integer.parseInt(actionChild.getAttribute(CLICKCOUNT_ATTR, "0"));
					EnumEntry clickCountEE = EnumEntry.getEntryForID(CLICK_COUNT_ENTRIES, clickCountEnumEntryID);
					// AdditionalButton
					int additionalButtonEnumEntryID = Integer.parseInt(actionChild.getAttribute(ADDITIONALBUTTON_ATTR, "0"));
					EnumEntry additionalButtonEE = EnumEntry.getEntryForID(ADDITIONAL_BUTTON_ENTRIES, additionalButtonEnumEntryID);
					// Assign loaded if no errors happend
					if(mouseButtonEE != null && clickCountEE != null && additionalButtonEE != null) {
						this.trigger.mouseButton = mouseButtonEE;
						this.trigger.clickCount = clickCountEE;
						this.trigger.additionalButton = additionalButtonEE;
					}
					// Assign isDoubleUsed
					this.isDoubleUsed = Boolean.parseBoolean(actionChild.getAttribute(IS_DOUBLE_USED_ATTR, "false"));
				}
			}
		}
		
		@Override
		public String toString() {
			return this.description;
		}
	}


	/**
	 * Stored by ordinal, so reordering the constants of IfDoneOrderCreationMode changes the
	 * meaning of saved settings.
	 */
	private ViewSettings.IfDoneOrderCreationMode ifDoneOrderCreationMode = ViewSettings.IfDoneOrderCreationMode.ALWAYS;

	private boolean lastSizeVisible = false;
	
	private List<GridViewSettingsListener> gridViewSettingsListeners = new ArrayList<>();
	
	/**
	 * The default bindings differ pairwise, e.g. a right single click with no key cancels all
	 * orders while the same click with Ctrl reduces the limit order, so no action starts out
	 * clashing.
	 */
	private final Action limitOrderAdd = new Action(
			ACTION_LIMIT_ORDER_ADD, 
			Messages.getString("GridViewSettings.addLimitOrderActionName"), 
			new Event(MOUSE_BUTTON_LEFT, CLICK_COUNT_DOUBLE));
	
	private final Action limitOrderReduce = new Action(
			ACTION_LIMIT_ORDER_REDUCE, 
			Messages.getString("GridViewSettings.reduceLimitOrderActionName"), 
			new Event(MOUSE_BUTTON_RIGHT, CLICK_COUNT_SINGLE, ADDITIONAL_BUTTON_CONTROL));
	private final Action limitOrderSet = new Action(
			ACTION_LIMIT_ORDER_SET, 
			Messages.getString("GridViewSettings.setLimitOrderActionName"), 
			new Event(MOUSE_BUTTON_MIDDLE, CLICK_COUNT_SINGLE)); 
	private final Action stopOrderAdd = new Action(
			ACTION_STOP_ORDER_ADD, 
			Messages.getString("GridViewSettings.addStopMarketOrderActionName"), 
			new Event(MOUSE_BUTTON_LEFT, CLICK_COUNT_DOUBLE, ADDITIONAL_BUTTON_SHIFT)); 
	private final Action stopOrderReduce = new Action(
			ACTION_STOP_ORDER_REDUCE, 
			Messages.getString("GridViewSettings.reduceStopMarketOrderActionName"), 
			new Event(MOUSE_BUTTON_RIGHT, CLICK_COUNT_SINGLE, ADDITIONAL_BUTTON_CONTROL_SHIFT));
	private final Action stopOrderSet = new Action(
			ACTION_STOP_ORDER_SET, 
			Messages.getString("GridViewSettings.setStopMarketOrderActionName"), 
			new Event(MOUSE_BUTTON_MIDDLE, CLICK_COUNT_SINGLE, ADDITIONAL_BUTTON_SHIFT));
	private final Action allOrderCancel = new Action(
			ACTION_ALL_ORDER_CANCEL, 
			Messages.getString("GridViewSettings.cancelAllOrdersActionName"), 
			new Event(MOUSE_BUTTON_RIGHT, CLICK_COUNT_SINGLE));
	
	/**
	 * Returned by getAction for unknown names; it is not in availableActions, so it is never
	 * saved, loaded or shown in the editor.
	 */
	private final Action doNothingDummy = new Action(
			"doNothing", 
			Messages.getString("GridViewSettings.doNothingActionName"), 
			null); 
	
	/**
	 * This order fixes the editor's row order, whose combo box arrays are indexed like this list,
	 * and the order of saved child elements.
	 */
	private final List<Action> availableActions = new ArrayList<>();

	public GridViewSettings() {
		availableActions.add(limitOrderAdd);
		availableActions.add(limitOrderReduce);
		availableActions.add(limitOrderSet);
		availableActions.add(stopOrderAdd);
		availableActions.add(stopOrderReduce);
		availableActions.add(stopOrderSet);
		availableActions.add(allOrderCancel);
	}
	
	/**
	 * Returns the live list rather than a copy; the editor edits the triggers of these Action
	 * objects directly.
	 */
	public List<Action> getAvailableActions() {
		return this.availableActions;
	}
	
	/**
	 * @param name is the preassigned String defined by this GridViewSettings
	 * @return the matching action, or a dummy action without trigger if none matches
	 */
	public Action getAction(String name) {
		for(Action action :availableActions)
			if(action.name.equals(name))
				return action;
		
		return doNothingDummy;
	}
	
	public boolean isLastSizeVisible() {
		return lastSizeVisible;
	}
	
	public void setLastSizeVisible(boolean lastSizeVisible) {
		if (this.lastSizeVisible != lastSizeVisible) {
			this.lastSizeVisible = lastSizeVisible;
			fireLastSizeVisibleChanged();
		}
	}
	
	public ViewSettings.IfDoneOrderCreationMode getIfDoneOrderCreationMode() {
		return ifDoneOrderCreationMode;
	}

	/**
	 * Unlike setLastSizeVisible, this setter notifies no listener.
	 */
	public void setIfDoneOrderCreationMode(ViewSettings.IfDoneOrderCreationMode mode) {
		this.ifDoneOrderCreationMode = mode;
	}
	
	public void addGridViewSettingsListener(GridViewSettingsListener listener) {
		gridViewSettingsListeners.add(listener);
	}
	
	public void removeGridViewSettingsListener(GridViewSettingsListener listener) {
		gridViewSettingsListeners.remove(listener);
	}
	
	public interface GridViewSettingsListener {
		void lastSizeVisibleChanged();
	}

	/**
	 * Iterates the live list, so a listener must not add or remove listeners inside its callback,
	 * or the ArrayList iterator throws ConcurrentModificationException.
	 */
	private void fireLastSizeVisibleChanged() {
		for(GridViewSettingsListener listener : gridViewSettingsListeners) {
			listener.lastSizeVisibleChanged();
		}
	}
	
	public void saveSettings(UElement viewSettingsEl) {
		viewSettingsEl.setAttribute(GRID_IFDONECREATION_ATTR, getIfDoneOrderCreationMode().ordinal());
		viewSettingsEl.setAttribute(GRID_LAST_SIZE_VISIBLE_ATTR, isLastSizeVisible());
		for(Action action : availableActions) {
			action.saveAction(viewSettingsEl);
		}
	}
	
	public void loadSettings(UElement viewSettingsEl) {
		// A missing attribute selects the first constant; an ordinal outside the enum's range
		// makes the array access throw ArrayIndexOutOfBoundsException.
		setIfDoneOrderCreationMode(ViewSettings.IfDoneOrderCreationMode.values()[viewSettingsEl.getIntegerAttribute(GRID_IFDONECREATION_ATTR, 0)]);
		// Goes through the setter, so listeners hear of a changed flag during loading.
		setLastSizeVisible(viewSettingsEl.getBooleanAttribute(GRID_LAST_SIZE_VISIBLE_ATTR, false));
		for(Action action : availableActions) {
			action.loadAction(viewSettingsEl);
		}
	}
	

}
