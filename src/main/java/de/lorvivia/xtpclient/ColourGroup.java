package de.lorvivia.xtpclient;

import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentLookup;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

/**
 * Colour group with an id, a name and an icon, holding the lookups assigned to it.
 * The nested manager provides the predefined colour groups, which can be found by their id.
 */
public class ColourGroup {
	
	public static class Manager {
		/**
		 * Shown when a view has no colour group; shared by all managers.
		 */
		private static Icon NO_GROUP_ICON = new ColourGroupPicker.FilledOvalIcon(new Color(0xbfbfbf), 12, 12);
		
		/**
		 * Ids must be unique, since find returns the first match.
		 */
		private ColourGroup[] colourGroups = new ColourGroup[] {
				new ColourGroup("1", "Gruppe 1", new Color(0xfff500)),
				new ColourGroup("2", "Gruppe 2", new Color(0xff0000)),
				new ColourGroup("3", "Gruppe 3", new Color(0x0000ff)),
				new ColourGroup("4", "Gruppe 4", new Color(0x24dc36)),
		};
		
		
		public Icon getNoGroupIcon() {
			return NO_GROUP_ICON;
		}
		
		/**
		 * Return the fixed-size list of colour groups. Use {@link #find(String)}
		 * to get a colour group by its id.
		 * 
		 * @return list of the predefined colour groups
		 */
		public List<ColourGroup> getColourGroups() {
			// The list is backed by the array: entries can be replaced but not added or removed.
			return Arrays.asList(colourGroups);
		}
		
		/**
		 * Returns null for an unknown id; a null argument also gives null, as equals never matches
		 * it.
		 */
		public ColourGroup find(String colourGroupID) {
			for (ColourGroup colourGroup : colourGroups) {
				if (colourGroup.getID().equals(colourGroupID)) {
					return colourGroup;
				}
			}
			return null;
		}
	}
	
	public static interface ColourGroupListener {
		void lookupsChanged(SwingInstrumentExchangeLookup instrumentExhcnageLookup, SwingInstrumentLookup instrumentLookup);
	}
	
	private final String id;
	private final String name;
	private final Icon icon; 
	
	/**
	 * While true, assigning the current lookup or one for the same instrument exchange is ignored;
	 * passing null clears it for one assignment.
	 */
	private boolean blockNotifySameIE = true;
	private SwingInstrumentExchangeLookup instrumentExchangeLookup;
	
	private SwingInstrumentLookup instrumentLookup;
	
	private final List<ColourGroupListener> listeners = new ArrayList<ColourGroupListener>();

	public ColourGroup(String id, String name, Color color) {
		this.id = id;
		this.name = name;
		this.icon = new ColourGroupPicker.FilledOvalIcon(color, 12, 12);
	}
	
	public String getID() {
		return id;
	}
	
	/**
	 * Check if lookup data has been assigned to this colour group.
	 * 
	 * @return true if there is no instrument exchange lookup and no instrument lookup assigned to this colour group.
	 */
	public boolean isUnset() {
		return instrumentExchangeLookup == null && instrumentLookup == null;
	}
	
	public Icon getIcon() {
		return icon;
	}
	
	public String getName() {
		return name;
	}
	
	public SwingInstrumentExchangeLookup getInstrumentExchangeLookup() {
		return instrumentExchangeLookup;
	}
	
	/**
	 * Assign an {@link SwingInstrumentExchangeLookup} to this colour group.
	 * 
	 * If this lookup has an set {@link InstrumentExchange} and one is already
	 * assigned to this colour group a lookup change is only fired if the first assigned 
	 * {@link InstrumentExchange} is different than the one in the given one.
	 * 
	 * If you want the next assignment to notify in any case
	 * pass null to this method before.
	 * 
	 * @param instrumentExchangeLookup
	 */
	public void setInstrumentExchangeLookup(SwingInstrumentExchangeLookup instrumentExchangeLookup) {
		// Null does not clear the stored lookup; it only disables the duplicate check for the next
		// call.
		if (instrumentExchangeLookup == null) {
			// lets the next assigned lookup notify even if it is the same one
			blockNotifySameIE = false;
			return;
		}
		
		if (blockNotifySameIE && instrumentExchangeLookup == this.instrumentExchangeLookup) {
			return;
		}
		
		if (this.instrumentExchangeLookup != null) {
			InstrumentExchange instrumentExchange = this.instrumentExchangeLookup.getInstrumentExchange();
			// Exchanges are compared by identity, so an equal but distinct InstrumentExchange
			// object still notifies.
			if (blockNotifySameIE && instrumentExchange != null && instrumentExchange == instrumentExchangeLookup.getInstrumentExchange()) {
				return;
			}
		}
		blockNotifySameIE = true;
		this.instrumentExchangeLookup = instrumentExchangeLookup;
		// The two lookups are mutually exclusive; setting one always clears the other.
		this.instrumentLookup = null;
		notifyListeners();
	}

	public SwingInstrumentLookup getInstrumentLookup() {
		return instrumentLookup;
	}
	
	/**
	 * Assigns the given {@link SwingInstrumentLookup} to this colour group and clears
	 * the instrument exchange lookup.
	 * 
	 * Nothing happens if the given lookup is null or the one already assigned.
	 * 
	 * @param instrumentLookup
	 */
	public void setInstrumentLookup(SwingInstrumentLookup instrumentLookup) {
		if (instrumentLookup == null) {
			return;
		}
		
		if (instrumentLookup == this.instrumentLookup) {
			return;
		}
		
		this.instrumentExchangeLookup = null;
		this.instrumentLookup = instrumentLookup;
		notifyListeners();
	}
	
	public void addListener(ColourGroupListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(ColourGroupListener listener) {
		listeners.remove(listener);
	}
	
	private void notifyListeners() {
		// Iterates a copy so a listener may add or remove listeners during notification.
		ColourGroupListener[] listenersA = listeners.toArray(new ColourGroupListener[listeners.size()]);
		for (ColourGroupListener listener : listenersA) {
			listener.lookupsChanged(instrumentExchangeLookup, instrumentLookup);
		}
	}
}
