/*
 * Lets the user change a cell's exchange by choosing from a popup menu shown under the rendered
 * cell. getTableCellEditorComponent renders the cell with the given renderer, stores the current
 * exchange as the result, and builds a menu of the instrument's other exchanges, adding a
 * home-exchange entry when allowed. When the renderer component is added to the table, the
 * ancestor listener shows the menu. Choosing an entry sets the result and stops editing, while
 * cancelling the menu cancels editing. The result is the chosen Exchange, or null for the home
 * exchange.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

public class ExchangeTableCellEditor extends AbstractCellEditor implements TableCellEditor {
	private final boolean homeExchangeAllowed;
	private final GeneralTableCellRenderer rendererDelegate;
	/**
	 * Cancelling the menu cancels editing, so the table keeps the old value.
	 */
	private final PopupMenuListener popupListener = new PopupMenuListener() {
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
			cancelCellEditing();
		}
	};
	private final AncestorListener ancestorListener = new AncestorListener() {
		@Override
		public void ancestorRemoved(AncestorEvent event) {}
		@Override
		public void ancestorMoved(AncestorEvent event) {}
		@Override
		public void ancestorAdded(AncestorEvent event) {
			// The menu is shown on a later event-thread turn, after the component has been added.
			// A y offset equal to the height puts the menu just below the cell.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// popupMenu is null when the value had no menu to offer; in that case nothing
					// is shown.
					if (popupMenu != null) {
						popupMenu.show(rendererDelegate, 0, rendererDelegate.getHeight());
					}
				}
			});
		}
	};

	/**
	 * The editor result. createPopupMenu also reads it to decide which entries to leave out.
	 */
	private Exchange newExchange;
	private JPopupMenu popupMenu;

	public ExchangeTableCellEditor(GeneralTableCellRenderer renderer, boolean homeExchangeAllowed) {
		this.homeExchangeAllowed = homeExchangeAllowed;
		rendererDelegate = renderer;
		rendererDelegate.addAncestorListener(ancestorListener);
	}

	@Override
	public Object getCellEditorValue() {
		return newExchange;
	}

	@SuppressWarnings("serial")
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The cell is rendered as selected and focused, so the cell being edited looks active.
		Component component = rendererDelegate.getTableCellRendererComponent(table, value, true, true, row, column);
		if (value instanceof InstrumentExchange) {
			InstrumentExchange instrumentExchange = (InstrumentExchange) value;
			newExchange = instrumentExchange.getExchange();
			// newExchange must be set before createPopupMenu, which leaves the current exchange
			// out of the list and uses it to decide on the home entry.
			popupMenu = createPopupMenu(instrumentExchange.getInstrument().getExchanges());
		}
		else if (value instanceof SelectableExchange) {
			SelectableExchange selectableExchange = (SelectableExchange) value;
			// When the home exchange is selected, the result starts as null. The menu then has no
			// home entry and lists every exchange.
			newExchange = selectableExchange.isHomeExchange() ? null : selectableExchange.getSelectedExchange();
			popupMenu = createPopupMenu(selectableExchange.getInstrument().getExchanges());
		}
		else {
			// Any other value gives no menu and a null result.
			popupMenu = null;
			newExchange = null;
		}
		return component;
	}

	private JPopupMenu createPopupMenu(List<Exchange> exchanges) {
		JPopupMenu popupMenu = new JPopupMenu();
		int entries = 0;
		// The home entry is offered only when it is allowed and a specific exchange is currently
		// set.
		if (homeExchangeAllowed && newExchange != null) {
			AbstractAction changeHomeExchangeAction = new AbstractAction(Messages.getString("PortfolioView.defaultExchangeName")) { //$NON-NLS-1$
				@Override
				public void actionPerformed(ActionEvent event) {
					newExchange = null;
					stopCellEditing();
				}
			};
			JMenuItem item = new JMenuItem(changeHomeExchangeAction);
			popupMenu.add(item);
			++entries;
		}
		for (final Exchange exchange : exchanges) {
			// The current exchange is skipped. For example, with exchanges A, B and C, B current
			// and home allowed, the menu shows the home entry, A and C, which is three entries.
			if (!exchange.equals(newExchange)) {
				AbstractAction changeExchangeAction = new AbstractAction(exchange.getNameAndID()) {
					@Override
					public void actionPerformed(ActionEvent event) {
						newExchange = exchange;
						stopCellEditing();
					}
				};
				JMenuItem item = new JMenuItem(changeExchangeAction);
				popupMenu.add(item);
				++entries;
			}
		}
		// Returns null when there is nothing to choose, for example when the only exchange is the
		// current one and home is not allowed.
		if (entries == 0)
			return null;
		popupMenu.addPopupMenuListener(popupListener);
		return popupMenu;
	}
}
