/*
 * Keeps the ordered list of extra quote-sheet columns, each pairing a base column index with an
 * exchange. Each add or removal is passed on to the quote-sheet style descriptor, to every
 * quote-sheet model and to every quote-sheet view in the environment's worksheets. Extra columns
 * sit after the fixed QuoteSheetModel.COLUMN_DEFS, so an extra column's list position plus the
 * fixed column count gives its model index. save writes the columns as XML by base column id and
 * exchange id, and load rebuilds them by calling addExtraColumn for each valid element. Callers
 * only see a read-only view of the list.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.QuoteSheetView;
import de.lorvivia.xtpclient.StyleDescriptor;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class QuoteSheetExtraColumnSettings implements XTPSettings.SettingsStorable {

    private final static Logger L = Logger.getLogger(QuoteSheetExtraColumnSettings.class.getName());

    private static final String QUOTE_SHEET_EXTRA_COLUMNS_EL = "quoteSheetExtraColumns";
    private static final String QUOTE_SHEET_EXTRA_COLUMN_EL = "quoteSheetExtraColumn";
    private static final String QUOTE_SHEET_EXTRA_COLUMN_BASE_COLUMN_ID_ATTR = "baseColumnID";
    private static final String QUOTE_SHEET_EXTRA_COLUMN_EXCHANGE_ID_ATTR = "exchangeID";

    /**
     * Order matters: an entry's position here, offset by COLUMN_DEFS.length, is its column index
     * in models, views and the style descriptor's column cell styles.
     */
    private List<QuoteSheetModel.ExtraColumn> quoteSheetExtraColumns = new ArrayList<QuoteSheetModel.ExtraColumn>();
    /**
     * Read-only wrapper over the same list, so getExtraColumns reflects later adds and removes
     * without copying.
     */
    private List<QuoteSheetModel.ExtraColumn> unmodifiableQuoteSheetExtraColumns =
            Collections.unmodifiableList(quoteSheetExtraColumns);

    private final XTPEnvironment environment;

    public QuoteSheetExtraColumnSettings(XTPEnvironment environment) {
        this.environment = environment;
    }

    public List<QuoteSheetModel.ExtraColumn> getExtraColumns() {
        return unmodifiableQuoteSheetExtraColumns;
    }

    /**
     * Appends first, so size() - 1 below is the new column's list position. For example, with 10
     * fixed columns and 2 extras already present, the third extra goes to views at index 10 + 3 -
     * 1 = 12. Duplicates are not checked. Models are told before views.
     */
    public void addExtraColumn(QuoteSheetModel.ExtraColumn extraColumn) {
        quoteSheetExtraColumns.add(extraColumn);

        // get base column cell style descriptor
        StyleDescriptor sd = environment.getStyleDescriptor(QuoteSheetModel.QUOTE_SHEET_STYLE_DESCRIPTOR.getID());
        // The clone's id and name are the base column's with "@" and the exchange symbol appended;
        // for example, base id "last" with symbol "ABC" gives "last@ABC".
        CellStyleDescriptor baseCSD = sd.getCellStyleDescriptor(sd.getColumnCellStyleIndex(extraColumn.baseColumn));
        // clone cell style descriptor
        String id = baseCSD.getID() + "@" + extraColumn.exchange.getSymbol();
        String name = baseCSD.getName() + "@" + extraColumn.exchange.getSymbol();
        CellStyleDescriptor csd = baseCSD.clone();
        csd.setID(id);
        csd.setName(name);
        // Appended at the end, in the same order as the extra columns; removeExtraColumn deletes
        // by model index and relies on this order.
        sd.addColumnCellStyleDescriptor(csd);

        // inform quotesheet table models
        for (QuoteSheetModel quoteSheet : environment.getQuotesheets()) {
            quoteSheet.extraColumnAdded(extraColumn);
        }

        // add column to quotesheets views
        for (XTPWorksheet worksheet : environment.getWorksheets()) {
            for (XTPView view : worksheet.getViews()) {
                if (view instanceof QuoteSheetView) {
                    ((QuoteSheetView) view).extraColumnAdded((QuoteSheetModel.COLUMN_DEFS.length + quoteSheetExtraColumns.size() - 1), extraColumn);
                }
            }
        }
    }

    public void removeExtraColumn(QuoteSheetModel.ExtraColumn extraColumn) {
        // Matching goes through ExtraColumn's equals; a column that isn't in the list only logs a
        // warning and changes nothing.
        int extraIx = quoteSheetExtraColumns.indexOf(extraColumn);
        if (extraIx < 0) {
            L.warning("Extra column not found: " + extraColumn);
            return;
        }

        quoteSheetExtraColumns.remove(extraIx);

        // inform quotesheet table models
        for (QuoteSheetModel quoteSheet : environment.getQuotesheets()) {
            quoteSheet.extraColumnRemoved(extraColumn);
        }

        // remove column from quotesheets views
        int columnModelIx = QuoteSheetModel.COLUMN_DEFS.length + extraIx;
        for (XTPWorksheet worksheet : environment.getWorksheets()) {
            for (XTPView view : worksheet.getViews()) {
                if (view instanceof QuoteSheetView) {
                    ((QuoteSheetView) view).extraColumnRemoved(columnModelIx, extraColumn);
                }
            }
        }

        // remove cell style descriptor
        StyleDescriptor sd = environment.getStyleDescriptor(QuoteSheetModel.QUOTE_SHEET_STYLE_DESCRIPTOR.getID());
        sd.removeColumnCellStyleDescriptor(columnModelIx);
    }

    @Override
    public void save(UElement parentEl) {
        // With no extras, no wrapper element is written at all.
        if (getExtraColumns().size() == 0)
            return;

        UElement quoteSheetExtraColumnsEl = parentEl.createChildElement(QUOTE_SHEET_EXTRA_COLUMNS_EL);
        for (QuoteSheetModel.ExtraColumn extraColumn : getExtraColumns()) {
            UElement quoteSheetExtraColumnEl = quoteSheetExtraColumnsEl.createChildElement(QUOTE_SHEET_EXTRA_COLUMN_EL);
            // The base column is stored by its ColumnDef id rather than its index, and load
            // resolves it back by id.
            quoteSheetExtraColumnEl.setAttribute(QUOTE_SHEET_EXTRA_COLUMN_BASE_COLUMN_ID_ATTR, QuoteSheetModel.COLUMN_DEFS[extraColumn.baseColumn].id);
            quoteSheetExtraColumnEl.setAttribute(QUOTE_SHEET_EXTRA_COLUMN_EXCHANGE_ID_ATTR, extraColumn.exchange.getID());
        }
    }

    @Override
    public boolean load(UElement currentEl) {
        // Returns false for any other element; otherwise returns true, even when every child was
        // skipped.
        if (!QUOTE_SHEET_EXTRA_COLUMNS_EL.equals(currentEl.getNodeName()))
            return false;

        // quote sheet extra columns
        UNodeList nodes = currentEl.getUElementsByTagName(QUOTE_SHEET_EXTRA_COLUMN_EL);
        for (int i = 0; i < nodes.size(); i++) {
            UElement quoteSheetExtraColumnEl = nodes.get(i);
            String baseColumnID = quoteSheetExtraColumnEl.getAttributeValue(QUOTE_SHEET_EXTRA_COLUMN_BASE_COLUMN_ID_ATTR);
            if (baseColumnID == null)
                continue;

            // Linear search: baseColumn ends at the matching index, or at COLUMN_DEFS.length when
            // no id matches.
            int baseColumn = 0;
            for (ColumnDef<?> columnDef : QuoteSheetModel.COLUMN_DEFS) {
                if (baseColumnID.equals(columnDef.id))
                    break;
                baseColumn++;
            }
            if (baseColumn == QuoteSheetModel.COLUMN_DEFS.length)
                // column not found
                continue;

            String exchangeID = quoteSheetExtraColumnEl.getAttributeValue(QUOTE_SHEET_EXTRA_COLUMN_EXCHANGE_ID_ATTR);
            if (exchangeID == null)
                continue;

            // Entries with a missing attribute, an unknown column id or an exchange id that
            // Exchange.findExchange can't resolve are skipped silently.
            Exchange exchange = Exchange.findExchange(exchangeID);
            if (exchange == null)
                continue;

            // Goes through addExtraColumn, so loading also clones styles and updates existing
            // models and views; the list isn't cleared first, so loaded entries add to any already
            // present.
            addExtraColumn(new QuoteSheetModel.ExtraColumn(baseColumn, exchange));
        }

        return true;
    }
}
