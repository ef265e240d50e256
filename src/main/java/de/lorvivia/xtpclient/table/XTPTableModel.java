/*
 * An abstract Swing table model that takes its column metadata from an array of ColumnDef and adds
 * timed "flashing" of updated cells and datastate listener notification. When a
 * FlashTableModelListener is attached, it turns UPDATE events into FlashEntry records in one
 * static set shared by all models. A background thread started by the class initializer polls that
 * set every 100 ms, drops finished entries and hands the rest to the Swing event thread, where
 * each entry re-renders its cell while its AgingValue is between one and two seconds old.
 * Structure-altering events purge a model's entries and schedule one full-table repaint instead.
 * Nested types also restore selections by row object and compare mixed-type cell values.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.table.GeneralAbstractTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.AgingValue;
import de.lorvivia.xtpclient.DatastateListener;
import de.lorvivia.xtpclient.Style;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.settings.CDPriceVisualizationSettings;
import de.lorvivia.xtpclient.stringifier.Stringifier;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public abstract class XTPTableModel extends GeneralAbstractTableModel implements AgingTableCellRenderer.AgingTableModel {

	private static final Logger L = Logger.getLogger(XTPTableModel.class.getName());

	/**
	 * Flash style for an upward change; the anonymous subclass overrides only the theme
	 * background, which comes from the skin's flash-up list colour.
	 */
	protected static final CellStyleDescriptor DEFAULT_FLASH_UPWARD_CELL_STYLE_DESCRIPTOR = new CellStyleDescriptor("flashUpchange", //$NON-NLS-1$
			"XTPTableModel.flashUpChangeCellStyleName", 2) { //$NON-NLS-1$

		@Override
		protected Color getThemeBackground(final Style style, final int STYLE) {
			return XTPSkin.getInstance().getFlashUpListBackground();
		}
	};

	/**
	 * Downward counterpart of the flash-up style, using the skin's flash-down list background.
	 */
	protected static final CellStyleDescriptor DEFAULT_FLASH_DOWNWARD_CELL_STYLE_DESCRIPTOR = new CellStyleDescriptor("flashDownchange", //$NON-NLS-1$
			"XTPTableModel.flashDownChangeCellStyleName", 2) { //$NON-NLS-1$

		@Override
		protected Color getThemeBackground(final Style style, final int STYLE) {
			return XTPSkin.getInstance().getFlashDownListBackground();
		}
	};

	/**
	 * Tick style that overrides the foreground instead, passing the style descriptor ID, this
	 * descriptor's ID and the skin's tick-up colour to CellStyleDescriptor.getThemeForeground.
	 */
	protected static final CellStyleDescriptor DEFAULT_CHANGE_UPWARD_CELL_STYLE_DESCRIPTOR = new CellStyleDescriptor("upchange", //$NON-NLS-1$
			"XTPTableModel.upChangeCellStyleName", 1) { //$NON-NLS-1$

		@Override
		protected Color getThemeForeground(final Style style, final int STYLE) {
			return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getTickUpListForeground());
		}
	};

	/**
	 * Downward counterpart of the tick-up style, with the skin's tick-down colour as the theme
	 * value.
	 */
	protected static final CellStyleDescriptor DEFAULT_CHANGE_DOWNWARD_CELL_STYLE_DESCRIPTOR = new CellStyleDescriptor("downchange", //$NON-NLS-1$
			"XTPTableModel.downChangeCellStyleName", 1) { //$NON-NLS-1$

		@Override
		protected Color getThemeForeground(final Style style, final int STYLE) {
			return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(), XTPSkin.getInstance().getTickDownListForeground());
		}
	};

	/**
	 * The DatastateListeners currently registered for this
	 * XTPTableModel.
	 */
	private DatastateListener[] datastateListeners;
	/**
	 * Indexed by model column; every column accessor reads from it, and its length is the column
	 * count.
	 */
	private final ColumnDef<?>[] columnDefs;

	/**
	 * XTPTableModel extension that supports storing the selected objects for
	 * later selection (see also {@link RowObjectTableModel#rememberSelection(GeneralTable)},
	 * {@link RowObjectTableModel#forgetSelection()}, {@link RowObjectTableModel#recallSelection(GeneralTable)}.
	 */
	public static abstract class RowObjectTableModel<T> extends XTPTableModel {

		public RowObjectTableModel(final ColumnDef<?>[] columnDefs) {
			super(columnDefs);
		}

		/**
		 * Row objects saved by rememberSelection; null means there is nothing to restore.
		 */
		private List<T> storedSelection;

		/**
		 * Returns the object representing a row.
		 *
		 * @param row The row.
		 * @return The object.
		 */
		public abstract T getObjectForRow(int row);

		/**
		 * Returns the row for the given object.
		 *
		 * @param obj The object.
		 * @return The row.
		 */
		public abstract int getRowForObject(T obj);

		/**
		 * Bounds are clamped to the model's last row first because the selection model can still
		 * hold rows that are gone. Example: with 5 rows and a selection of 3..8, max becomes 4 and
		 * rows 3 and 4 are checked. An empty model gives maxIx -1, so min is clamped to -1 and an
		 * empty list returns; with no selection min is -1 and the result is also empty.
		 */
		public static <T> List<T> getSelectedObjects(final GeneralTable table, final RowObjectTableModel<T> model) {
			final ListSelectionModel lsm = table.getSelectionModel();
			int minSelectionViewIx = lsm.getMinSelectionIndex();
			int maxSelectionViewIx = lsm.getMaxSelectionIndex();
			int maxIx = model.getRowCount()-1;
			if (minSelectionViewIx > maxIx) {
				L.warning("minSelectionViewIx ("+minSelectionViewIx+")"+" > maxIx ("+maxIx+")");
				minSelectionViewIx = maxIx;
			}
			if (maxSelectionViewIx > maxIx) {
				L.warning("maxSelectionViewIx ("+maxSelectionViewIx+")"+" > maxIx ("+maxIx+")");
				maxSelectionViewIx = maxIx;
			}
			if (minSelectionViewIx < 0) {
				return Collections.emptyList();
			}
			final List<T> storedSelection = new ArrayList<>(maxSelectionViewIx - minSelectionViewIx + 1);
			// Only indices that are actually selected count, so gaps in a multi-interval selection
			// are skipped; each view index is converted to model order before lookup, and null row
			// objects are dropped.
			for (int ix = minSelectionViewIx; ix <= maxSelectionViewIx; ix++) {
				if (lsm.isSelectedIndex(ix)) {
					final T rowObject = model.getObjectForRow(table.convertRowIndexToModel(ix));
					if (rowObject != null) {
						storedSelection.add(rowObject);
					}
				}
			}
			return storedSelection;
		}
		
		/**
		 * Remember the currently selected entries (for later selection).
		 * 
		 * <p>Use {@link RowObjectTableModel#recallSelection(GeneralTable)} to restore
		 * the selection as soon as the model has new contents.</p>
		 * 
		 * <p>{@link RowObjectTableModel#forgetSelection()} will clear the
		 * remembered selection (e.g. for if the earlier selection has
		 * lost relevance).</p>
		 */
		public void rememberSelection(final GeneralTable table) {
			// Replaces any earlier stored list; with nothing selected an empty list is stored, not
			// null, so a later recall adds nothing.
			storedSelection = getSelectedObjects(table, this);
		}

		/**
		 * Forget any remembered selection.
		 */
		public void forgetSelection() {
			storedSelection = null;
		}

		/**
		 * Recall the selection (for the given table), potentially
		 * earlier remembered using {@link RowObjectTableModel#rememberSelection(GeneralTable)}.
		 */
		public void recallSelection(final GeneralTable table) {
			if (storedSelection == null) {
				return;
			}
			final ListSelectionModel lsm = table.getSelectionModel();
			// Marking the selection model as adjusting lets its listeners treat the whole restore
			// as one change.
			lsm.setValueIsAdjusting(true);
			for (final T o : storedSelection) {
				// Objects no longer in the model give a negative row and are skipped; intervals
				// are added, so any current selection is kept.
				final int modelIx = getRowForObject(o);
				if (modelIx >= 0) {
					final int viewIx = table.convertRowIndexToView(modelIx);
					lsm.addSelectionInterval(viewIx, viewIx);
				}
			}
			lsm.setValueIsAdjusting(false);
			// Cleared after use, so a remembered selection is restored at most once.
			storedSelection = null;
		}
	}

	/**
	 * TableModelListener to support "flashing" entries, i.e. briefly highlighting
	 * updated values in the rows and columns given by
	 * {@link XTPTableModel#isFlashRow(int)} and
	 * {@link XTPTableModel#getFlashColumns()}.
	 */
	public static class FlashTableModelListener implements TableModelListener {

		private final XTPEnvironment environment;
		private final XTPTableModel model;

		public FlashTableModelListener(final XTPEnvironment environment, final XTPTableModel model) {
			this.environment = environment;
			this.model = model;
		}

		@Override
		public void tableChanged(final TableModelEvent e) {
			// Only plain UPDATE events flash; inserts, deletes and the no-resort re-render type
			// are ignored.
			if (e.getType() != TableModelEvent.UPDATE) {
				return;
			}
			final int firstRow, lastRow;
			// A HEADER_ROW first row is taken as the whole table; otherwise the last row is
			// clamped to the current row count, so an event whose last row is Integer.MAX_VALUE
			// covers only existing rows.
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
				firstRow = 0;
				lastRow = model.getRowCount() - 1;
			} else {
				firstRow = e.getFirstRow();
				lastRow = Math.min(e.getLastRow(), model.getRowCount() - 1);
			}
			// Read on each event, so a change of the price update mode applies to the next update;
			// the flag is stored in every FlashEntry registered below.
			final boolean allowMinorFlashing =
				environment.getCDPriceVisualizationSettings().getPriceUpdateMode() == CDPriceVisualizationSettings.CDPriceUpdateMode.SHOW_ALL_PRICE_UPDATES;
			// Whole-row events flash every flash column of each flashable row; this relies on
			// isFlashRow being false whenever getFlashColumns returns null.
			if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
				for (int row = firstRow; row <= lastRow; row++) {
					if (model.isFlashRow(row)) {
						final BitSet flashColumns = model.getFlashColumns();
						for (int column = flashColumns.nextSetBit(0); column >= 0; column = flashColumns.nextSetBit(column + 1)) {
							model.registerFlash(row, column, allowMinorFlashing);
						}
					}
				}
			} else if (model.getFlashColumns() != null && model.getFlashColumns().get(e.getColumn())) {
				for (int row = firstRow; row <= lastRow; row++) {
					if (model.isFlashRow(row)) {
						model.registerFlash(row, e.getColumn(), allowMinorFlashing);
					}
				}
			}
		}
	}

	/**
	 * Null sorts first, two instances of clazz use the delegate or else compare their stringified
	 * forms, and a pair with any other type compares strings, stringifying the clazz side and
	 * using toString on the other side.
	 */
	public static class ComparatorWrapper<T> implements Comparator<Object> {

		private static final Stringifier DEFAULT_STRINGIFIER = new Stringifier() {

			@Override
			public String stringify(final Object object) {
				return object.toString();
			}
		};

		/**
		 * The unchecked cast lets the one raw default stringifier serve any T.
		 */
		@SuppressWarnings("unchecked")
		private static final <T> Stringifier<T> getDefaultStringifier() {
			return DEFAULT_STRINGIFIER;
		}

		private final Class<T> clazz;
		private final Comparator<T> delegate;
		private final Stringifier<T> stringifier;

		public ComparatorWrapper(final Class<T> clazz, final Comparator<T> delegate) {
			this(clazz, delegate, null);
		}

		public ComparatorWrapper(final Class<T> clazz, final Stringifier<T> stringifier) {
			this(clazz, null, stringifier);
		}

		/**
		 * A null stringifier is swapped for the toString default, so compare never calls a null
		 * stringifier; a null delegate means the stringified forms are compared.
		 */
		public ComparatorWrapper(final Class<T> clazz, final Comparator<T> delegate, final Stringifier<T> stringifier) {
			this.delegate = delegate;
			this.clazz = clazz;
			if (stringifier == null) {
				this.stringifier = ComparatorWrapper.<T> getDefaultStringifier();
			} else {
				this.stringifier = stringifier;
			}
		}

		@Override
		public int compare(final Object o1, final Object o2) {
			final int result;
			// The identity check makes two nulls equal; a single null is smaller, so compare(null,
			// "a") is -1.
			if (o1 == o2) {
				result = 0;
			} else if (o1 == null) {
				result = -1;
			} else if (o2 == null) {
				result = 1;
			} else {
				if (clazz.isInstance(o1)) {
					final T t1 = clazz.cast(o1);
					if (clazz.isInstance(o2)) {
						final T t2 = clazz.cast(o2);
						if (delegate != null) {
							result = delegate.compare(t1, t2);
						} else {
							// Strings are compared with NaturalOrderComparator's case-last string
							// ordering.
							result = NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR.compare(stringifier.stringify(t1), stringifier.stringify(t2));
						}
					} else {
						result = NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR.compare(stringifier.stringify(t1), o2.toString());
					}
				} else {
					if (clazz.isInstance(o2)) {
						result = NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR.compare(o1.toString(), stringifier.stringify(clazz.cast(o2)));
					} else {
						result = NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR.compare(o1.toString(), o2.toString());
					}
				}
			}
			return result;
		}
	}

	/**
	 * The array is kept as passed, and its length fixes the column count.
	 */
	public XTPTableModel(final ColumnDef<?>[] columnDefs) {
		this.columnDefs = columnDefs;
	}

	@Override
	public int getColumnCount() {
		return columnDefs.length;
	}

	@Override
	public String getColumnName(final int column) {
		return columnDefs[column].getDisplayName();
	}

	@Override
	public String getColumnID(final int column) {
		return columnDefs[column].id;
	}

	@Override
	public String getColumnDescription(final int column) {
		return columnDefs[column].getDescription();
	}

	@Override
	public Class<?> getColumnClass(final int column) {
		return columnDefs[column].columnClass;
	}

	/**
	 * Returns whether the given row is flashable.
	 *
	 * @param row The row to be checked.
	 * @return true if flashable (the default implementation returns false).
	 */
	@Override
	public boolean isFlashRow(final int row) {
		return false;
	}

	/**
	 * Returns the columns to flash on refresh.
	 *
	 * @return The columns or null if none, but then
	 * {@link XTPTableModel#isFlashRow(int)} should return false.
	 */
	@Override
	public BitSet getFlashColumns() {
		return null;
	}

	/**
	 * An UPDATE event limited to one column, which a FlashTableModelListener turns into flashes
	 * for that column only.
	 */
	public void fireTableCellsUpdated(final int firstRow, final int lastRow, final int column) {
		fireTableChanged(new TableModelEvent(this, firstRow, lastRow, column, TableModelEvent.UPDATE));
	}

	/**
	 * Covers rows 0 to getRowCount()-1; with no rows the range is 0..-1.
	 */
	public void fireTableColumnUpdated(final int column) {
		fireTableChanged(new TableModelEvent(this, 0, getRowCount() - 1, column, TableModelEvent.UPDATE));
	}

	/**
	 * Explicitely fires a re-render for the given range.
	 * 
	 * <p>This is mostly useful for the {@link javax.swing.JTable}, since it
	 * does not automatically re-render cells if the cell data
	 * has not changed, i.e. if {@link #equals(Object)} returns
	 * unchanged.</p> 
	 */
	public void fireTableCellRerender(final int firstRow, final int lastRow, final int col) {
		// TABLE_MODEL_EVENT_TYPE_UPDATE_NO_RESORT is not one of the standard TableModelEvent types,
		// so listeners that check for UPDATE (such as FlashTableModelListener) ignore it and no new
		// flash is triggered by the re-render.
		fireTableChanged(new TableModelEvent(this, firstRow, lastRow, col, TABLE_MODEL_EVENT_TYPE_UPDATE_NO_RESORT));
	}

	/**
	 * Register the passed DatastateListener to be
	 * notified when the state of the data underlying
	 * the model changes.
	 * The registered DatastateListener will only be
	 * notified if the XTPTableModel is notified
	 * from its data source.
	 *
	 * @param dlm The DatastateListener.
	 */
	public synchronized void addDatastateListener(final DatastateListener dlm) {
		// The first listener creates a one-slot array; later listeners fill a slot freed by
		// removal before the array grows.
		if (datastateListeners == null) {
			datastateListeners = new DatastateListener[1];
			datastateListeners[0] = dlm;
		} else {
			for (int c = 0; c < datastateListeners.length; c++) {
				if (datastateListeners[c] == null) {
					datastateListeners[c] = dlm;
					return;
				}
			}
			// Grows by two, copying the old entries from index 1 and putting the new listener at
			// 0, so one slot stays free for the next add. Example: a full array [a] becomes [b, a,
			// null].
			final DatastateListener[] newlisteners = new DatastateListener[datastateListeners.length + 2];
			System.arraycopy(datastateListeners, 0, newlisteners, 1, datastateListeners.length);
			newlisteners[0] = dlm;
			datastateListeners = newlisteners;
		}
	}

	/**
	 * Unregister the given DatastateListener from
	 * this XTPTableModel.
	 *
	 * @see #addDatastateListener(DatastateListener)
	 */
	public synchronized void removeDatastateListener(final DatastateListener dlm) {
		// Nulls only the first slot holding the same reference, so the array never shrinks and a
		// listener added twice stays registered once.
		if (datastateListeners == null) {
			return;
		}
		for (int c = 0; c < datastateListeners.length; c++) {
			if (datastateListeners[c] == dlm) {
				datastateListeners[c] = null;
				return;
			}
		}
	}

	/**
	 * Fire Datastate Begin Change event
	 */
	protected void fireDatastateBeginChange() {
		// Not synchronized; it walks whichever array is current and skips null slots left by
		// removals.
		if (datastateListeners == null) {
			return;
		}
		for (int c = 0; c < datastateListeners.length; c++) {
			if (datastateListeners[c] != null) {
				datastateListeners[c].datastateBeginChange();
			}
		}
	}

	/**
	 * Fire Datastate End Change event
	 */
	protected void fireDatastateEndChange() {
		if (datastateListeners == null) {
			return;
		}
		for (int c = 0; c < datastateListeners.length; c++) {
			if (datastateListeners[c] != null) {
				datastateListeners[c].datastateEndChange();
			}
		}
	}

	/**
	 * Fire Datastate Progress event
	 */
	protected void fireDatastateProgress(final double progress) {
		if (datastateListeners == null) {
			return;
		}
		for (int c = 0; c < datastateListeners.length; c++) {
			if (datastateListeners[c] != null) {
				datastateListeners[c].datastateProgress(progress);
			}
		}
	}

	/**
	 * Fire Datastate Error event
	 */
	protected void fireDatastateError(final String errorText) {
		if (datastateListeners == null) {
			return;
		}
		for (int c = 0; c < datastateListeners.length; c++) {
			if (datastateListeners[c] != null) {
				datastateListeners[c].datastateError(errorText);
			}
		}
	}

	/**
	 * Only cells whose value is an AgingValue take part in aging; any other value, null included,
	 * gives null, which FlashEntry.process treats as finished.
	 */
	@Override
	public AgingValue getAgingValueAt(final int row, final int col) {
		final Object v = getValueAt(row, col);
		if (v instanceof AgingValue) {
			return (AgingValue)v;
		}
		return null;
	}

	/**
	 * Upward and downward aging both use the cell's current style from getCellStyle.
	 */
	@Override
	public int getAgingUpwardStyle(final int row, final int col) {
		return getCellStyle(row, col);
	}

	@Override
	public int getAgingDownwardStyle(final int row, final int col) {
		return getCellStyle(row, col);
	}

	/**
	 * Removing before adding matters because equality ignores minorAllowed and canDie: add alone
	 * would keep the old entry, whereas this puts in a fresh entry with canDie false and the
	 * current flag. The lock is needed because the flash thread reads the set at the same time.
	 */
	public void registerFlash(final int row, final int col, final boolean minorAllowed) {
		synchronized (flashSet) {
			final FlashEntry entry = new FlashEntry(this, row, col, minorAllowed);
			flashSet.remove(entry);
			flashSet.add(entry);
		}
	}

	/**
	 * A pending flash for one cell of one model; two entries are equal when model, row and column
	 * match.
	 */
	static class FlashEntry {

		public final XTPTableModel tm;
		public final int row;
		public final int col;
		public final boolean minorAllowed;

		/**
		 * Once set, the flash thread removes the entry on its next pass; it is written on the
		 * event thread and read on the flash thread.
		 */
		boolean canDie;

		@Override
		public int hashCode() {
			// Shifting the row by 9 bits mixes it with the column; equal entries share model, row
			// and column and so hash alike.
			return (( (col ^ (row << 9)) ^ tm.hashCode()));
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final FlashEntry other = (FlashEntry)obj;
			return tm == other.tm && row == other.row && col == other.col;
		}

		public FlashEntry(final XTPTableModel tm, final int row, final int col, final boolean minorAllowed) {
			this.tm = tm;
			this.row = row;
			this.col = col;
			this.minorAllowed = minorAllowed;
		}

		/**
		 * Runs on the event thread with a timestamp shared by the whole pass. Cells outside the
		 * model or without an AgingValue end at once. From 1000 ms of age each pass re-renders the
		 * cell; the first pass past 2000 ms re-renders once more and finishes. Example: a value
		 * born at t=0 is left alone at t=500, re-rendered at t=1200 and finished at t=2100.
		 */
		void process(final long now) {
			if (row < tm.getRowCount() && col < tm.getColumnCount()) {
				final AgingValue val = tm.getAgingValueAt(row, col);
				if (val == null) {
					canDie = true;
					return;
				}
				// The birth time is requested with the entry's minorAllowed flag.
				final long age = now - val.getBirthdate(minorAllowed);
				if (age < 1000) {
					return;
				} else {
					if (age > 2000) {
						canDie = true;
					}

					tm.fireTableCellRerender(row, row, col);
				}
			} else {
				canDie = true;
			}
		}
	}

	/**
	 * Used for marking the whole table for a flash (e.g. when replacing
	 * columns).
	 */
	static class FullFlashEntry extends FlashEntry {

		/**
		 * The due time is set at construction, 2500 ms after the structure change.
		 */
		private final long due = System.currentTimeMillis() + 2500L;

		public FullFlashEntry(final XTPTableModel tm) {
			// Row and column -1 mark no single cell; equality checks only the model and the exact
			// class, so a model has at most one full entry.
			super(tm, -1, -1, true);
		}

		@Override
		void process(final long now) {
			// Earlier passes do nothing; the first pass after the due time repaints the whole
			// table once and finishes.
			if (now > due && !canDie) {
				tm.doRepaint();
				canDie = true;
			}
		}

		@Override
		public int hashCode() {
			return tm.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final FullFlashEntry other = (FullFlashEntry)obj;
			return tm == other.tm;
		}
	}

	/**
	 * Shared by all models; registerFlash, fireTableChanged and the flash thread all synchronize
	 * on this set.
	 */
	private static Set<FlashEntry> flashSet = new HashSet<>();

	static {
		// Loading the class creates and starts the flash thread.
		new FlashThread();
	}

	private static class FlashThread extends Thread {

		/**
		 * Reused on every pass; go blocks the flash thread until run has processed the whole array
		 * on the event thread, so fes is not replaced during a run.
		 */
		private static class SwingRunner implements Runnable {

			public FlashEntry[] fes;

			public void go(final FlashEntry[] fes) throws InterruptedException, InvocationTargetException {
				this.fes = fes;
				SwingUtilities.invokeAndWait(this);
			}

			@Override
			public void run() {
				final long now = System.currentTimeMillis();

				for (int c = 0; c < fes.length; c++) {
					if (fes[c] != null) {
						try {
							// A failing entry is logged and retired, so the rest of the array is
							// still processed.
							fes[c].process(now);
						} catch (final Exception e) {
							L.log(Level.WARNING, "THROW", e);
							fes[c].canDie = true;
						}
					}
				}
			}
		}

		private SwingRunner swingRunner = new SwingRunner();

		@Override
		public void run() {
			while (true) {
				try {
					sleep(100);
					// Normal priority while holding the shared lock, minimum priority again once
					// it is released.
					this.setPriority(Thread.NORM_PRIORITY);
					final FlashEntry[] fes;
					synchronized (flashSet) {
						if (flashSet.size() == 0) {
							// Skips the event-thread round trip when nothing is pending; the loop
							// never exits, and an exception only ends the current pass.
							continue;
						}
						fes = flashSet.toArray(new FlashEntry[flashSet.size()]);
						for (int c = 0; c < fes.length; c++) {
							if (fes[c].canDie) {
								flashSet.remove(fes[c]);
								fes[c] = null;
							}
						}
					}
					this.setPriority(Thread.MIN_PRIORITY);
					swingRunner.go(fes);
				} catch (final Exception e) {
					L.log(Level.WARNING, "Possibly harmless exception in FlashThread", e);
				}
			}
		}

		/**
		 * The constructor starts the thread itself through Utility.startThread.
		 */
		public FlashThread() {
			super("Flashy The Happy Thread");
			this.setPriority(Thread.MIN_PRIORITY);
			Utility.startThread(this);
		}
	}

	@Override
	public void fireTableChanged(final TableModelEvent e) {
		// Before a structure-altering event reaches listeners, this model's flash entries are
		// dropped because their indices may no longer fit. If any existed, one FullFlashEntry
		// takes their place so the table is repainted once the old flashes would have ended.
		if (GeneralTable.isStructureAlteringTableModelEvent(e)) {
			synchronized(flashSet) {
				//NOTE: we need to remove stale FlashEntries of the same model
				//NOTE: when replacing the model columns (to avoid index out of bounds)
				boolean flashesFound = false;
				for (final Iterator<FlashEntry> i = flashSet.iterator(); i.hasNext(); ) {
					final FlashEntry fe = i.next();
					if (fe.tm == this) {
						i.remove();
						flashesFound = true;
					}
				}
				if (flashesFound) {
					flashSet.add(new FullFlashEntry(this));
				}
			}
		}
		// Listeners are notified after the lock on the flash set has been released.
		super.fireTableChanged(e);
	}

	private void doRepaint() {
		// An update over all rows and columns, skipped when the table is empty; its type is
		// UPDATE, so a FlashTableModelListener registers flashes for flashable rows.
		final int rowCount = getRowCount();
		if (rowCount > 0) {
			fireTableChanged(new TableModelEvent(this, 0, rowCount - 1));
		}
	}
}
