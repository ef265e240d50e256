package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.TickerEntryLookup;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.lookup.InstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;

import java.awt.Component;
import java.util.Collections;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer and editor of the symbol columns of a quote sheet, whose values are
 * {@link QuoteSheetModel.TickerEntry ticker entries}. The renderer shows the symbol on the first
 * row of a ticker group only, not on its level rows. The editor takes a symbol (as
 * "SYMBOL[.EXCHANGE][$CURRENCY]") and hands the model a {@link QuoteSheetModel.TickerGroup}
 * with the lookup of the typed text; an unchanged text keeps the old lookup.
 */
@SuppressWarnings("serial")
public class QuoteSymbolEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

	/**
	 * Which symbol of an instrument a column shows.
	 */
	public enum SymbolType {
		/** the instrument symbol (the preferred symbol when shown with the exchange) */
		TBMX,
		WKN,
		MSPID,
		ISIN
	}

	/**
	 * Returns the symbol of the given type for the lookup's instrument exchange, with ".EXCHANGE"
	 * appended if asked for; an unresolved lookup gives the text it was made from, or an empty
	 * string if blankIfUnresolved is set. Null gives an empty string.
	 */
	public static String getSymbol(Lookup lookup, SymbolType symbolType, boolean withExchange, boolean blankIfUnresolved) {
		if (lookup == null) {
			return "";
		}
		// Only an InstrumentExchangeLookup can be resolved; any other lookup is handled as
		// unresolved.
		InstrumentExchange instrumentExchange = lookup instanceof InstrumentExchangeLookup ? ((InstrumentExchangeLookup) lookup).getInstrumentExchange() : null;
		if (instrumentExchange == null) {
			// An unresolved lookup shows the text it was made from, so what the user typed stays
			// visible in the cell.
			return blankIfUnresolved || lookup.getSymbol() == null ? "" : lookup.getSymbol();
		}
		String symbol;
		switch (symbolType) {
		case WKN:
			symbol = instrumentExchange.getWKN();
			break;
		case MSPID:
			symbol = instrumentExchange.getMSPID();
			break;
		case ISIN:
			symbol = instrumentExchange.getInstrument().getISIN();
			break;
		default:
			// the lookup's symbol is the preferred symbol with the exchange (and currency)
			if (withExchange) {
				return lookup.getSymbol();
			}
			symbol = instrumentExchange.getInstrumentSymbol();
			break;
		}
		// A missing WKN, MSPID or ISIN becomes "", so withExchange gives ".EXCHANGE" rather than
		// "null.EXCHANGE".
		if (symbol == null) {
			symbol = "";
		}
		return withExchange ? symbol + "." + instrumentExchange.getExchangeSymbol() : symbol;
	}

	private final XTPEnvironment environment;
	private final boolean l2Enabled;
	private final SymbolType symbolType;
	private final boolean withExchange;
	private final GeneralTableCellRenderer renderer = new GeneralTableCellRenderer();
	private final JTextField editorField = new JTextField();
	/**
	 * The entry being edited (null on the blank row) and the text it started with.
	 */
	private QuoteSheetModel.TickerEntry editedEntry;
	private String editedText;

	/**
	 * @param environment the environment, for the quote sheet settings
	 * @param table the table rendered for; null for an editor
	 * @param column the model column of the symbol
	 * @param l2Enabled whether a new ticker opens its depth levels by itself
	 * @param symbolType the symbol the column shows
	 * @param withExchange whether the symbol is shown with its exchange
	 */
	public QuoteSymbolEditor(XTPEnvironment environment, JTable table, int column, boolean l2Enabled, SymbolType symbolType, boolean withExchange) {
		this.environment = environment;
		this.l2Enabled = l2Enabled;
		this.symbolType = symbolType;
		this.withExchange = withExchange;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Entries with l above zero are rendered as if the cell were empty.
		if (value instanceof QuoteSheetModel.TickerEntry && ((QuoteSheetModel.TickerEntry) value).l > 0) {
			value = null;
		}
		return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		editedEntry = value instanceof QuoteSheetModel.TickerEntry ? (QuoteSheetModel.TickerEntry) value : null;
		// The edit starts from the text the column shows, in the same symbol type and exchange
		// form; the blank row starts empty.
		editedText = editedEntry == null ? "" : getSymbol(editedEntry.getLookup(null), symbolType, withExchange, false);
		editorField.setText(editedText);
		return editorField;
	}

	@Override
	public Object getCellEditorValue() {
		// Trimmed, so spaces around an unchanged symbol do not count as a change.
		String text = editorField.getText().trim();
		QuoteSheetModel.TickerGroup oldGroup = editedEntry == null ? null : editedEntry.getTickerGroup();
		SwingInstrumentExchangeLookup lookup;
		// editedText came from getSymbol, so equal text means nothing was changed and the old
		// lookup is kept rather than looked up again.
		if (oldGroup != null && text.equals(editedText)) {
			lookup = oldGroup.getLookup();
		} else {
			// Any other text, an empty one included, gets a new lookup with the default exchanges
			// from the quote sheet settings.
			lookup = new TickerEntryLookup(text, environment.getQuoteSheetSettings().getDefaultExchangeIDs());
		}
		if (oldGroup != null) {
			// An existing group keeps its level limits and auto-open flag; only the lookup may
			// differ.
			return new QuoteSheetModel.TickerGroup(lookup, -1, oldGroup.getMaxLevel(), oldGroup.getExpandedMaxLevel(), oldGroup.isAutoOpenable(), Collections.emptySet());
		}
		// On the blank row the new group starts at max level 0 with the default expanded level,
		// and it auto-opens only if l2Enabled.
		return new QuoteSheetModel.TickerGroup(lookup, -1, 0, QuoteSheetModel.DEFAULT_EXPANDED_MAX_LEVEL, l2Enabled, Collections.emptySet());
	}
}
