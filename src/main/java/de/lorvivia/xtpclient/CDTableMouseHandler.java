package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.lookup.InstrumentExchangeLookup;

import java.awt.event.MouseEvent;

/**
 * MouseListener for handling double clicks on CDs. A double click on a CD
 * opens an order entry dialog for the CD. A popup trigger opens the CD view
 * popup menu. Derived classes decide the order type and prefill price and
 * size.
 *
 */
public abstract class CDTableMouseHandler extends MousePopupAdapter {
   private final XTPView view;

   /**
    * Constructor for the CDTableMouseHandler.
    * @param view The view in which this instance is used.
    */
   public CDTableMouseHandler(XTPView view) {
      super();
      this.view = view;
   }

   @Override
   public void mouseClicked(MouseEvent event) {
      // The superclass call comes first, so the popup-trigger handling runs before the
      // double-click check.
      super.mouseClicked(event);
      if (event.getButton() == MouseEvent.BUTTON1
            && event.getClickCount() == 2) {
         // create order entry view and prefill with CD details
         CDOrderEntryView orderEntry = view
               .getEnvironment().createView(view.getWorksheet(),
                     CDOrderEntryView.VIEW_DESCRIPTION, null);
         orderEntry.setInstrumentExchangeLookup(view
               .getInstrumentExchangeLookup());

         GeneralTable table = view.getStyledTable();
         BuySell orderType = null;
         // columnAtPoint returns -1 outside any column. The order type then stays null, which
         // leaves the buy/sell side unset.
         int columnModelIx = table.convertColumnIndexToModel(table
               .columnAtPoint(event.getPoint()));
         if (columnModelIx != -1) {
            orderType = getBuySellForColumn(columnModelIx);
         }
         // The side is set before open(), but price and size are filled only after it.
         orderEntry.setOrder1BuySell(orderType);

         orderEntry.open();

         // prefill the order entry view
         int rowModelIx = table.convertRowIndexToModel(table.rowAtPoint(event
               .getPoint()));
         setPriceAndSize(columnModelIx, rowModelIx, orderType, orderEntry);

         // With a known side, the size spinner gets focus. Otherwise focus goes to the buy radio
         // button so the user picks a side first.
         orderEntry
               .requestFocusForSubcomponent(orderType != null ? CDOrderEntryView.InitiallyFocusableSubcomponentType.SIZE_SPINNER
                     : CDOrderEntryView.InitiallyFocusableSubcomponentType.BUY_RADIO_BUTTON);
      }
   }

   /**
    * @see de.lorvivia.clienttoolkit.MousePopupAdapter#popupTriggered(java.awt.event.MouseEvent)
    */
   @Override
   public void popupTriggered(MouseEvent event) {
      InstrumentExchangeLookup lookup = view.getInstrumentExchangeLookup();
      CDViewPopupMenu popup;
      // Without a lookup, the popup menu is created without an instrument exchange.
      if (lookup == null) {
         popup = new CDViewPopupMenu(view);
      } else {
         popup = new CDViewPopupMenu(view, lookup.getInstrumentExchange());
      }
      popup.show(event.getComponent(), event.getX(), event.getY());
   }

   /**
    * @param columnModelIndex The clicked column.
    * @return The {@link BuySell} type that is related to the given table
    *         column.
    */
   public abstract BuySell getBuySellForColumn(int columnModelIndex);

   /**
    * Given a row from the underlying model, sets the price and size for the
    * first order.
    * @param columIndex The clicked column.
    * @param rowIndex The model row index.
    * @param orderType The type of order.
    * @param orderEntry The view that shows the order.
    */
   public abstract void setPriceAndSize(int columIndex, int rowIndex,
         BuySell orderType, CDOrderEntryView orderEntry);
}
