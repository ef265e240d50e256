/*
 * Builds a form element for one or more contracts, each made of an instrument, a size, a buy or
 * sell side, a limit price and a currency. With the "multiple" tag set it also shows a table of
 * contracts with Add and Remove buttons. One shared panel of input fields moves between a green
 * Buy tab and a red Sell tab, and the selected tab decides the side of any contract read from the
 * fields. Leaving the instrument field starts a quote lookup whose reply sets the instrument name
 * and feeds the size and price spinners. Contracts are preloaded from the element's message tags
 * or from an order snapshot, and addResponseFlags writes the first contract to the standard tags
 * and any further ones to indexed flags.
 */
package de.lorvivia.xtpclient.blocktrade;

import de.lorvivia.clienttoolkit.FocusLabelGroup;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.InstrumentExchanges;
import de.lorvivia.xtpclient.LookupElement;
import de.lorvivia.xtpclient.LookupEvent;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderCurrencyCombo;
import de.lorvivia.xtpclient.orderentry.OrderDualPriceSpinner;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orderentry.OrderSymbolField;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ContractsElement extends AbstractElement {

  public static final String ELEMENT_TYPE = "C";
  /**
   * Boolean tag that switches to table mode, where the table, its model and the Add and Remove
   * buttons are created.
   */
  private static final String MULTIPLE = "multiple";
  /**
   * Number of indexed contracts. When reading the element's own tags it counts all of them, but in
   * response flags it counts only the contracts after the first, because the first one travels in
   * the standard tags.
   */
  private static final String CONTRACT_COUNT = "ccnt";

  // per-contract tag prefixes, followed by the contract index
  private static final String ISIN = "isin.";
  private static final String SIZE = "size.";
  private static final String TYPE = "type.";
  private static final String PRICE = "price.";
  private static final String CURRENCY = "curr.";

  // action switching between buy and sell with +- key's
  private class SwitchTypeAction extends AbstractAction {

    /**
     * 0 selects the Buy tab and is bound to '+', 1 selects the Sell tab and is bound to '-'. The
     * constructor rejects any other value.
     */
    private int type;

    public SwitchTypeAction(int type) {
      this.type = type;

      String name;
      char ch;

      switch (type) {
        case 0:
          name = "+";
          ch = '+';
          break;
        case 1:
          name = "-";
          ch = '-';
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }

      putValue(Action.NAME, name);
      // KeyStroke.getKeyStroke(char) gives a key-typed stroke, so the action reacts to the typed
      // character rather than to a physical key press.
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(ch));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Changing the tab fires the tabbed pane's change listener, which moves the order panel and
      // sets currentType. Focus then goes back to the size field so the user can keep typing the
      // size.
      tabbedPane.setSelectedIndex(type == 1 ? 1 : 0);
      sizeField.requestFocusInWindow();
    }
  }


  /**
   * Backs the contracts table in multiple mode. Row order is insertion order, and addResponseFlags
   * sends the contracts in that order, so row 0 becomes the first contract.
   */
  private static class ContractsTableModel extends XTPTableModel {

    private static final int IX_ISIN = 0;
    private static final int IX_SIZE = 1;
    private static final int IX_PRICE = 2;
    private static final int IX_CURR = 3;
    /**
     * Column order must match the IX_ constants that getValueAt switches on.
     */
    public static final ColumnDef<?>[] COLUMN_DEFS = new ColumnDef<?>[]{
      new ColumnDef<String>("isin", "ContractsElement.isinColumnName", "ContractsElement.isinColumnDescription", String.class),
      new ColumnDef<Integer>("size", "ContractsElement.sizeColumnName", "ContractsElement.sizeColumnDescription", Integer.class),
      new ColumnDef<Double>("price", "ContractsElement.priceColumnName", "ContractsElement.priceColumnDescription", Double.class),
      new ColumnDef<String>("curr", "ContractsElement.currencyColumnName", "ContractsElement.currencyColumnDescription", String.class)
    };

    private List<Contract> data = new ArrayList<Contract>();

    public ContractsTableModel() {
      super(COLUMN_DEFS);
    }

    public void addContract(Contract c) {
      if (c != null) {
        data.add(c);
        // Appending always adds the last row, so only that one index is reported as inserted.
        fireTableRowsInserted(data.size() - 1, data.size() - 1);
      }
    }

    public void removeContract(int index) {
      if (index >= 0 && index < data.size()) {
        data.remove(index);
        fireTableRowsDeleted(index, index);
      }
    }

    public void removeAllContracts() {
      data.clear();
      fireTableDataChanged();
    }

    /**
     * Returns null for an out-of-range row, which setContractToFields treats as a request to clear
     * the fields.
     */
    public Contract getContractAt(int row) {
      if (row >= 0 && row < data.size()) {
        return data.get(row);
      }
      return null;
    }

    @Override
    public int getRowCount() {
      return data.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      Contract c = data.get(rowIndex);
      switch (columnIndex) {
        case IX_ISIN:
          return c.isin;
        case IX_SIZE:
          // A sell contract shows a negative size, e.g. size 100 with type 1 is displayed as -100.
          // The stored size stays non-negative.
          if (c.type == 1) return Integer.valueOf("-" + c.size);
          else             return c.size;
        case IX_PRICE:
          return c.price;
        case IX_CURR:
          return c.currency;
        default:
          return null;
      }
    }

  }


  /**
   * Immutable value of one contract. Type 1 means sell and any other value means buy, as toString,
   * getValueAt and setContractToFields all read it.
   */
  private class Contract {
    public final String isin;
    public final int size;
    public final int type;
    public final double price;
    public final String currency;

    public Contract(String isin, int size, int type, double price, String curreny) {
      // This check only runs when assertions are enabled.
      assert(size >= 0);
      this.isin = isin;
      this.size = size;
      this.type = type;
      this.price = price;
      this.currency = curreny;
    }

    @Override
    public String toString() {
      return (type == 1 ? "SELL " : "BUY ") + isin + " " +size + " @ " + price + " " + currency;
    }

  }

  /**
   * Only the first instrument exchange of a reply is used. It replaces the typed text with the
   * ISIN, shows the instrument name, and gives both spinners the exchange. An empty exchange list
   * changes nothing. Any other reply type clears the spinners' exchange and shows "Not found.".
   */
  private QuoteNetHandler.LookupListener lookupListener = new QuoteNetHandler.LookupListener() {

    @Override
    public void quoteDisconnected() {
    }

    @Override
    public void quoteLookup(LookupEvent event) {
      LookupElement lookupElement = event.getReply();
      if (lookupElement instanceof InstrumentExchanges) {
        InstrumentExchanges instrumentExchanges = (InstrumentExchanges) lookupElement;
        if (instrumentExchanges.size() > 0) {
          InstrumentExchange instrumentExchange = instrumentExchanges.get(0);
          sizeField.setInstrumentExchange(instrumentExchange);
          priceField.setInstrumentExchange(instrumentExchange);
          Instrument instrument = instrumentExchange.getInstrument();
          instrumentField.setText(instrument.getISIN());
          instrumentLabel.setText(instrument.getName());
        }
      } else {
        instrumentLabel.setText("Not found.");
        sizeField.setInstrumentExchange(null);
        priceField.setInstrumentExchange(null);
      }
    }
  };

  private JTabbedPane tabbedPane;
  private JPanel buyPanel;
  private JPanel sellPanel;
  private JPanel orderPanel;

  private OrderDualPriceSpinner priceField;
  private OrderSizeSpinner sizeField;
  private OrderSymbolField instrumentField;
  private OrderCurrencyCombo currenyField;

  private JLabel instrumentLabel;
  private JButton addButton;
  private JButton removeButton;
  private GeneralTable contractsTable;
  private ContractsTableModel contractsModel;

  private JPanel fullPanel;

  private boolean isMultiple = false;
  /**
   * 0 for buy, 1 for sell. selectBuyPanel and selectSellPanel keep it in step with the selected
   * tab, and getContractFromFields uses it as the side of a new contract.
   */
  private int currentType = 0;

  public ContractsElement(TMsgParser tm, XTPEnvironment environment) {
    super(tm);

    List<Contract> contracts = new ArrayList<Contract>();
    // Contract tags are indexed from 0 to ccnt-1, e.g. ccnt=2 reads isin.0 and isin.1. A missing
    // size, type or price tag reads as 0.
    int contractCount = tm.getTagAsInt(CONTRACT_COUNT, 0);
    if (contractCount > 0) {
      for (int i=0; i<contractCount; i++) {
        String isin = tm.getTag(ISIN + i);
        int size = tm.getTagAsInt(SIZE + i, 0);
        int type = tm.getTagAsInt(TYPE + i, 0);
        double price = tm.getTagAsDouble(PRICE + i, 0.0);
        String curr = tm.getTag(CURRENCY + i);
        contracts.add(new Contract(isin, size, type, price, curr));
      }
    }
    isMultiple = tm.getTagAsBoolean(MULTIPLE, false);

    instrumentField = new OrderSymbolField();
    instrumentField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        // Looking up on focus loss lets the typed symbol be resolved before the user moves on to
        // size and price.
        lookupInstrument();
      }

    });
    sizeField = new OrderSizeSpinner(environment, null);
    sizeField.setValue(0);
    // Both keys are bound on the size field's text so the side can be switched while typing a
    // size.
    Util.addKeyAction(sizeField.getTextField(), new SwitchTypeAction(0));
    Util.addKeyAction(sizeField.getTextField(), new SwitchTypeAction(1));
    priceField = new OrderDualPriceSpinner(environment);
    currenyField = new OrderCurrencyCombo();

    orderPanel = new JPanel(new Lameout());
    GBCHelper gb = new GBCHelper().xy(0,0).insets(2,2,0,2);
    orderPanel.setOpaque(false);
    orderPanel.add(createFocusLabelGroup("Instrument", instrumentField, 90), gb.weightx(1).fillH());
    orderPanel.add(createFocusLabelGroup("Size", sizeField, 70), gb.addX(1).weightx(0).fillNone());
    orderPanel.add(createFocusLabelGroup("Price", priceField, 70), gb.addX(1));
    orderPanel.add(createFocusLabelGroup("Curr", currenyField, 50), gb.addX(1));
    orderPanel.add(instrumentLabel = new JLabel(" "), gb.xy(0, 1).w(4).west().insets(0,2,0,0));

    if (isMultiple) {
      // In single mode the table, its model and both buttons are never created and stay null.
      contractsTable = new GeneralTable(contractsModel = new ContractsTableModel());
      contractsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      contractsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
          int selectedRow = contractsTable.getSelectedRow();
          if (selectedRow < 0) return;

          // The view row is converted to a model row so the right contract is loaded even if the
          // table's view order differs from the model.
          setContractToFields(contractsModel.getContractAt(contractsTable.convertRowIndexToModel(selectedRow)));
        }

      });
      addButton = new JButton(new AbstractAction("Add") {

        @Override
        public void actionPerformed(ActionEvent e) {
          // An invalid entry returns null and leaves the fields as typed. A valid one is appended
          // as a new row and the fields are reset for the next contract.
          Contract c = getContractFromFields();
          if (c == null) return;
          contractsModel.addContract(c);
          clearContractPanel();
        }

      });
      removeButton = new JButton(new AbstractAction("Remove") {

        @Override
        public void actionPerformed(ActionEvent e) {
          int selectedRow = contractsTable.getSelectedRow();
          if (selectedRow < 0) return;
          // Only the selected row is removed. With no selection the click does nothing.
          contractsModel.removeContract(contractsTable.convertRowIndexToModel(selectedRow));
        }

      });
    }

    tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
    tabbedPane.addTab("Buy", buyPanel = new JPanel(new BorderLayout()));
    tabbedPane.addTab("Sell", sellPanel = new JPanel(new BorderLayout()));
    // This call happens before the change listener is registered, so the first placement of the
    // order panel in the Buy tab and currentType 0 are set directly here.
    selectBuyPanel();

    Color green = XTPSkin.getInstance().getGreenBackground();
    Color red = XTPSkin.getInstance().getRedBackground();

    tabbedPane.setBackgroundAt(0, green);
    tabbedPane.setBackgroundAt(1, red);
    buyPanel.setBackground(XTPSkin.getInstance().getGreenBackground());
    sellPanel.setBackground(XTPSkin.getInstance().getRedBackground());

    tabbedPane.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Tab index 0 is Buy and any other index is Sell, matching the order in which the tabs
        // were added.
        if (ContractsElement.this.tabbedPane.getSelectedIndex() == 0) selectBuyPanel();
        else                                                          selectSellPanel();
      }
    });

    //--- full elment panel ---

    fullPanel = new JPanel(new Lameout());
    gb = new GBCHelper().xy(0,0).insets(1,1,1,1);
    if (isMultiple) {
      JScrollPane sp = new JScrollPane(contractsTable);
      sp.setPreferredSize(new Dimension(0, 70));
      fullPanel.add(sp, gb.weightx(1).fillBoth());
      fullPanel.add(removeButton, gb.addX(1).weightx(0).fillH().north());
      fullPanel.add(addButton, gb.addY(1));
    }
    fullPanel.add(tabbedPane, gb.xy(0,1).weightx(1).fillH());

    // With no preloaded contracts the fields and table are reset. In single mode only the first
    // preloaded contract is shown and any others are ignored.
    if (contracts.size() == 0) {
      clearField();
    } else if (isMultiple) {
      for (Contract c : contracts) {
        contractsModel.addContract(c);
      }
    } else {
      setContractToFields(contracts.get(0));
    }
  }

  /**
   * Returns null and prints the reason when the text is not a known instrument, the size or price
   * is zero, or no currency is selected. Otherwise the side is taken from currentType, not from
   * the fields.
   */
  private Contract getContractFromFields() {
    String isin = instrumentField.getText();
    if (Instrument.findInstrument(isin) == null) {
      System.out.println("Instrument not found");
      return null;
    }
    int size = sizeField.getSizeAsInt();
    if (size == 0) {
      System.out.println("size == 0");
      return null;
    }
    double price = priceField.getDoubleValue();
    if (price == 0.0) {
      System.out.println("price == 0.0");
      return null;
    }
    Object selectedCurrency = currenyField.getSelectedItem();
    String curr = selectedCurrency == null ? null : selectedCurrency.toString();
    if (curr == null || curr.isEmpty()) {
      System.out.println("no currency selected");
      return null;
    }
    return new Contract(isin, size, currentType, price, curr);
  }

  /**
   * The tab is selected first so that currentType follows the contract's side. The lookup at the
   * end refreshes the instrument name and the spinners' exchange.
   */
  private void setContractToFields(Contract c) {
    if (c == null) {
      clearContractPanel();
    } else {
      tabbedPane.setSelectedIndex(c.type == 1 ? 1 : 0);
      instrumentField.setText(c.isin);
      sizeField.setValue(c.size);
      priceField.setValue(c.price);
      currenyField.setSelectedItem(c.currency);
      lookupInstrument();
    }
  }

  // selects the buy panel
  private void selectBuyPanel() {
    // A Swing component can have only one parent, so the order panel is moved into the selected
    // tab instead of being added to both tabs.
    sellPanel.remove(orderPanel);
    buyPanel.add(orderPanel, BorderLayout.CENTER);
    currentType = 0;
  }

  // select the sell panel
  private void selectSellPanel() {
    buyPanel.remove(orderPanel);
    sellPanel.add(orderPanel, BorderLayout.CENTER);
    currentType = 1;
  }

  // create a focus label group

  private FocusLabelGroup createFocusLabelGroup(String labelText, JComponent component, final int prefWidth) {
    FocusLabelGroup flg = new FocusLabelGroup(labelText, component) {
      // Widths are scaled by font size relative to 12 points, e.g. a 90-pixel width becomes 135 at
      // an 18-point font.
      private double scale = getFont().getSize2D() / 12.0f;

      @Override
      public Dimension getPreferredSize() {
        Dimension prefSize = super.getPreferredSize();
        if (prefWidth >= 0) {
          // A scaled width never drops below the group's minimum width. A negative prefWidth keeps
          // the preferred width the superclass computes.
          prefSize.width = Math.max(getMinimumSize().width, (int)(prefWidth * scale));
        }
        return prefSize;
      }

    };
    flg.setOpaque(false);
    return flg;
  }

  // do the actual instrument lookup

  void lookupInstrument() {
    // Blank text starts no lookup. A reply is handled by lookupListener.
    String text = instrumentField.getText().trim();
    if (text.length() > 0) {
      instrumentLabel.setText("Looking up...");
      QuoteNetHandler.doLookup(lookupListener, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGES, text);
    }
    instrumentLabel.setText(" ");
  }

  @Override
  protected void addResponseFlags(FlagBuilder flags, FlagBuilder tags) {
    if (isMultiple) {
      int size = contractsModel.getRowCount();
      if (size > 0) {
        // ccnt counts only the extra contracts. For example, three rows give ccnt=2: row 0 goes to
        // the ISIN, VOL, TYPE, LIMITP and CURR tags, and rows 1 and 2 become isin.0 and isin.1
        // with their size, type, price and currency flags. A single row writes no ccnt.
        if (size > 1) flags.addFlag(CONTRACT_COUNT, size - 1);
        for (int i=0; i<size; i++) {
          Contract c = contractsModel.getContractAt(i);
          if (i == 0) {
            tags.addFlag("ISIN", c.isin);
            tags.addFlag("VOL", c.size);
            tags.addFlag("TYPE", c.type);
            tags.addFlag("LIMITP", c.price);
            tags.addFlag("CURR", c.currency);
          } else {
            int n = i-1;
            flags.addFlag(ISIN + n, c.isin);
            flags.addFlag(SIZE + n, c.size);
            flags.addFlag(TYPE + n, c.type);
            flags.addFlag(PRICE + n, c.price);
            flags.addFlag(CURRENCY + n, c.currency);
          }
        }
      }
    } else {
      // In single mode nothing is written when the fields do not form a valid contract.
      Contract c = getContractFromFields();
      if (c != null){
        tags.addFlag("ISIN", c.isin);
        tags.addFlag("VOL", c.size);
        tags.addFlag("TYPE", c.type);
        tags.addFlag("LIMITP", c.price);
        tags.addFlag("CURR", c.currency);
      }
    }
  }

  @Override
  public void setValue(OrderSnapshot orderSnapshot) {
    // The order's own fields form the first contract, mirroring the standard tags that
    // addResponseFlags writes for it.
    Contract firstContract = new Contract(orderSnapshot.order.getInstrumentExchangeID(),
                                          orderSnapshot.getSize(false),
                                          orderSnapshot.order.getType(),
                                          orderSnapshot.getLimit(false),
                                          orderSnapshot.order.getCurrency());
    if (isMultiple) {
      // Rows are appended to whatever the table already holds. Indexed flags use the layout
      // addResponseFlags writes, and every entry up to ccnt must be present and numeric, or
      // parsing throws.
      contractsModel.addContract(firstContract);
      Map<String,String> flags = orderSnapshot.getFlags(false);
      String s = flags.get(CONTRACT_COUNT);
      if (s != null) {
        int contractCount = Integer.parseInt(s);
        for (int i=0; i<contractCount; i++) {
          String isinStr = flags.get(ISIN + i);
          String sizeStr = flags.get(SIZE + i);
          String typeStr = flags.get(TYPE + i);
          String priceStr = flags.get(PRICE + i);
          String currStr = flags.get(CURRENCY + i);
          contractsModel.addContract(new Contract(isinStr,
                                                  Integer.parseInt(sizeStr),
                                                  Integer.parseInt(typeStr),
                                                  Double.parseDouble(priceStr),
                                                  currStr));
        }
      }
    } else {
      setContractToFields(firstContract);
    }
  }

  @Override
  public boolean verify() {
    if (isMultiple) {
      // Multiple mode needs at least one row in the table. Single mode needs the fields to form a
      // valid contract.
      return contractsModel.getRowCount() > 0;
    } else {
      return getContractFromFields() != null;
    }
  }

  @Override
  protected void clearField() {
    clearContractPanel();
    // Only multiple mode has a table to empty.
    if (isMultiple) contractsModel.removeAllContracts();
  }

  private void clearContractPanel() {
    instrumentField.setText("");
    sizeField.setValue(0);
    priceField.setValue(0.0);
    currenyField.selectSystemCurrency();
    // With the instrument text now empty, the lookup starts no request and resets the name label.
    lookupInstrument();
  }

  @Override
  protected void setEnabled(boolean enabled) {
    tabbedPane.setEnabled(enabled);
    // the buttons only exist in multiple mode
    if (addButton != null) addButton.setEnabled(enabled);
    if (removeButton != null) removeButton.setEnabled(enabled);
    instrumentField.setEnabled(enabled);
    sizeField.setEnabled(enabled);
    priceField.setEnabled(enabled);
    currenyField.setEnabled(enabled);
  }

  @Override
  protected Component getComponent() {
    // Holds the tabs and, in multiple mode, the table and buttons above them.
    return fullPanel;
  }

}
