package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

/**
 * Carries ticker lookups for drag and drop, with flavors from an optional table transferable after
 * its own.
 */
public class TickerTransferable implements Transferable {

	public static interface TickerTransferGroup {
		/**
		 * Get the Lookup to be transfered.
		 *
		 * @return the Lookup to select after the drop
		 */
		public Lookup getLookup();

		/**
		 * Get the maximum Height of the group after collapsing.
		 *
		 * @return the maximum height
		 */
		public int getMaxLevel();

		/**
		 * The maximum number of elements to expand this lookup.
		 *
		 * @return the maximum count of elements to expand this lookup
		 */
		public int getExpandedMaxLevel();

		public boolean isAutoOpenable();
	}

	public static class DefaultTickerTransferGroup implements TickerTransferGroup {

		private Lookup lookup;
		
		public DefaultTickerTransferGroup(Lookup lookup) {
			this.lookup = lookup;
		}

		@Override
		public Lookup getLookup() {
			return lookup;
		}

		@Override
		public int getMaxLevel() {
			return 0;
		}

		@Override
		public int getExpandedMaxLevel() {
			// Default groups collapse to zero rows and expand to at most nine.
			return 9;
		}

		@Override
		public boolean isAutoOpenable() {
			return true;
		}
		
	}
	
	public static final DataFlavor LOOKUP_GROUP_LIST_FLAVOR =
		new DataFlavor("application/x-tbmx-lookup-group-list; class=" + List.class.getName(), null);

	/**
	 * Local object flavor; getData returns a reference to the first transferred
	 * SwingInstrumentExchangeLookup.
	 */
	public static final DataFlavor SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR = DnDSupport
			.createLocalDataFlavor(SwingInstrumentExchangeLookup.class);

	/**
	 * This flavor represents a List of Lookups. The representationClass is java.util.List.
	 */
	public static final DataFlavor LOOKUP_LIST_FLAVOR = new DataFlavor("application/x-tbmx-lookup-list; class=" +
			List.class.getName(), null);

	/**
	 * This flavor represents a comma separated list of Lookup IDs. The
	 * representationClass is java.lang.String.
	 */
	public static final DataFlavor LOOKUP_ID_LIST_FLAVOR = new DataFlavor("application/x-tbmx-lookup-id-list; class=" +
			String.class.getName(), "Lookup ID List");


	public static final DataFlavor[] FLAVORS = new DataFlavor[]{
			LOOKUP_GROUP_LIST_FLAVOR,
			SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR,
			LOOKUP_LIST_FLAVOR,
			LOOKUP_ID_LIST_FLAVOR
	};

	/**
	 * Order of addition is kept; it fixes the order of the ID list and which lookup the local
	 * flavor returns.
	 */
	private List<TickerTransferGroup> tickerTransferGroups = new ArrayList<TickerTransferGroup>();

	private final Transferable chainedTransferable;

	public TickerTransferable(JTable table) {
		// A null table gives only the lookup flavors; other flavors then throw
		// UnsupportedFlavorException.
		chainedTransferable = (table == null) ? null : Util.createTableTransferable(table);
	}

	/**
	 * @see Transferable#isDataFlavorSupported(DataFlavor)
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int c = 0; c < FLAVORS.length; c++)
			if (FLAVORS[c].equals(flavor))
				return true;

		if (chainedTransferable == null)
			return false;
		else
			return chainedTransferable.isDataFlavorSupported(flavor);
	}

	/**
	 * @see Transferable#getTransferData(DataFlavor)
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR)) {
			if (tickerTransferGroups.size() == 0)
				return null;

			// The first group whose lookup is a SwingInstrumentExchangeLookup gives the result;
			// with none the result is null.
			for (TickerTransferGroup group : tickerTransferGroups) {
				Lookup lookup = group.getLookup();
				if (lookup instanceof SwingInstrumentExchangeLookup)
					return lookup;
			}
			return null;
		}
		if (flavor.equals(LOOKUP_LIST_FLAVOR)) {
			if (tickerTransferGroups.size() == 0) {
				return null;
			}

			ArrayList<Lookup> lookups = new ArrayList<Lookup>();
			for (TickerTransferGroup group : tickerTransferGroups) {
				lookups.add(group.getLookup());
			}
			return lookups;
		} else if (flavor.equals(LOOKUP_GROUP_LIST_FLAVOR)) {
			// The internal list itself is returned, not a copy.
			if (tickerTransferGroups.size() > 0)
				return tickerTransferGroups;
			return null;
		} else if (flavor.equals(LOOKUP_ID_LIST_FLAVOR)) {
			// An empty transfer gives "" rather than null, unlike the other lookup flavors.
			StringBuffer res = new StringBuffer();
			boolean first = true;
			for (TickerTransferGroup group : tickerTransferGroups) {
				if (!first)
					res.append(',');
				else
					first = false;
				res.append(group.getLookup().getID());
			}
			return res.toString();
		} else {
			if (chainedTransferable == null)
				throw new UnsupportedFlavorException(flavor);
			return chainedTransferable.getTransferData(flavor);
		}
	}

	/**
	 * @see Transferable#getTransferDataFlavors()
	 */
	public DataFlavor[] getTransferDataFlavors() {
		if (chainedTransferable == null)
			return FLAVORS;

		// Own flavors come first so they are preferred over the table's.
		List<DataFlavor> flavorList = new ArrayList<DataFlavor>(Arrays.asList(FLAVORS));
		flavorList.addAll(Arrays.asList(chainedTransferable.getTransferDataFlavors()));
		return flavorList.toArray(new DataFlavor[flavorList.size()]);
	}

	/**
	 * Duplicates are skipped by equals for groups.
	 */
	public void add(TickerTransferGroup group) {
		if (!tickerTransferGroups.contains(group))
			tickerTransferGroups.add(group);
	}

	/**
	 * Lookups are not checked for duplicates; each call adds a new group.
	 */
	public void add(Lookup lookup) {
		tickerTransferGroups.add(new DefaultTickerTransferGroup(lookup));
	}

}
