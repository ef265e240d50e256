/*
 * Swing view for requesting quotes: the user picks buy or sell, a symbol, a size and an exchange
 * that permits quote requests, sends a request, and each request appears as a row in a table,
 * where a tradeable selected row enables a button that accepts the quote. The
 * InstrumentExchangePicker reports the chosen instrument through instrumentExchangeChanged, which
 * swaps the ticker; the request button is enabled only while both a ticker and an account are
 * present. sendQuoteRequest adds a QuoteRequest to the model and sends it over TradeNetHandler.
 * Order-book updates for quote-request orders are moved to the event thread, where the matching
 * QuoteRequest is updated, a one-second timer keeps active rows refreshed and the trade button is
 * reset. Settings store the size signed by side, plus the symbol and exchange.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.FocusLabelGroup;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPComboBox;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.plaf.sion.SionBorders;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderAccountCombo;
import de.lorvivia.xtpclient.orderentry.OrderExchangeIDCombo;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orderentry.OrderSymbolField;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderState;
import de.lorvivia.xtpclient.settings.OrderFunction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.BitSet;
import java.util.EnumSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class QuoteRequestView extends XTPView
    implements TickerListener, OrderManager.OrderChangeListener, ListSelectionListener, InstrumentExchangePicker.InstrumentExchangeChangeListener {

  /**
   * Attribute names shared by loadSettings and saveSettings; the size attribute holds a signed
   * value, where negative means sell.
   */
  private static final String QUOTE_REQUEST_SIZE_ATTR = "quoteRequestSize";
  private static final String QUOTE_REQUEST_SYMBOL_ATTR = "quoteRequestSymbol";
  private static final String QUOTE_REQUEST_EXCHANGE_ATTR = "quoteRequestExchange";

  /**
   * Its ID is also passed as the last argument of every quote request and quote acceptance sent
   * from this view.
   */
  private static final Description<QuoteRequestView> VIEW_DESCRIPTION =
      new Description<QuoteRequestView>("quoterequest", "QuoteRequestView.viewName", QuoteRequestView.class, EnumSet.of(
          Description.Flag.HAS_ACCOUNT, Description.Flag.OEPROHIBIT, Description.Flag.REQUIRES_ACCOUNT), null, "quoterequest");
  public static Description<QuoteRequestView> getViewDescription() {
    return VIEW_DESCRIPTION;
  }

  /**
   * Shared by all instances and incremented once per request; appended to the current time in
   * milliseconds so that two requests in the same millisecond get different IDs, e.g. "<millis> 4"
   * and "<millis> 5".
   */
  private static volatile int qrcnt = 0;

  /**
   * Table whose status column shows the order's info text as a tooltip.
   */
  public static class QRTable extends GeneralTable {
    /**
     * Tooltip cache key: the order and its number of states. The cached text in tt_last is reused
     * until either of them changes, so the info text is rebuilt only when a different order is
     * hovered or the order gains states.
     */
    private Order tt_lastorder;
    private int tt_laststatelength;
    private String tt_last;
    public QRTable(QuoteRequestModel model) {
      super(model);
    }
    public String getToolTipText(MouseEvent e) {
      int rowViewIx = rowAtPoint(e.getPoint());
      int col = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
      // order details are shown as tooltip for the status column
      if (col == QuoteRequestModel.IX_STATUS && rowViewIx != -1) {
        Order o = ((QuoteRequestModel)getModel()).getOrderAt(convertRowIndexToModel(rowViewIx));
        OrderState[] orderStates = o.getStates();
        if (o == tt_lastorder && orderStates.length == tt_laststatelength) {
          return tt_last;
        }
        tt_lastorder = o;
        tt_laststatelength = orderStates.length;
        // These delays go to the shared ToolTipManager, so they apply to every component, not just
        // this table.
        ToolTipManager.sharedInstance().setReshowDelay(1);
        ToolTipManager.sharedInstance().setInitialDelay(400);
        return tt_last = o.getOrderInfoText(true, true);
      } else {
        return null;          // no tooltip
      }
    }
  }

  /**
   * Bound to the size field so that typing + or - switches the side combo to buy or sell without
   * leaving the field.
   */
  private class SwitchTypeAction extends AbstractAction {
    private int type;

    // type 0 = buy, 1 = sell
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
        throw new IllegalArgumentException("Invalid type: "+type);
      }
      putValue(NAME, name);
      putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(ch));
    }

    public void actionPerformed(ActionEvent e) {
      // Index 0 is buy and 1 is sell, matching the order in which initComponents adds the combo
      // items.
      c_typ.setSelectedIndex(type == 1 ? 1 : 0);
    }
  };


  //-------------------------------------------------------------------------------------------------------
  // Member

  private final static Font smallFont = new Font("SansSerif", Font.PLAIN, 9);

  /**
   * Created for the current instrument exchange and null when there is none; sendQuoteRequest does
   * nothing while it is null.
   */
  private Ticker ticker;

  private OrderSizeSpinner c_size;
  private OrderSymbolField c_symbol;
  private OrderExchangeIDCombo c_exchange;
  private XTPComboBox c_typ;
  private JLabel lab_info;
  private JButton bt_req;
  private JButton bt_trade;

  private QRTable tab_reqs;

  private QuoteRequestModel model;

  InstrumentExchangePicker instrumentExchangePicker;

  /**
   * Null while not running; checkRefresh creates and starts it, and it stops itself once the model
   * reports no active rows.
   */
  private Timer expireRefresher;

  //-------------------------------------------------------------------------------------------------------
  // Init

  public QuoteRequestView(XTPEnvironment environment, UElement viewEl) {
    // Components must exist before loadSettings runs, because it sets the combo and spinner and
    // calls setSymbol on the picker.
    super(environment, VIEW_DESCRIPTION);

    initComponents();
    environment.getOrderManager().addOrderChangeListener(this);
    loadSettings(viewEl);
  }

  public void setRequestSize(int size) {
    c_size.setValue(Integer.valueOf(size));
  }


  /**
   * Overrides only the width of the minimum, preferred and maximum sizes, keeping their heights;
   * -1 leaves that size unchanged.
   */
  private void setMPM(JComponent c, int min, int pref, int max) {
    if (min > -1) {
      Dimension d = c.getMinimumSize();
      d.width = min;
      c.setMinimumSize(d);
    }
    if (pref > -1) {
      Dimension d = c.getPreferredSize();
      d.width = pref;
      c.setPreferredSize(d);
    }
    if (max > -1) {
      Dimension d = c.getMaximumSize();
      d.width = max;
      c.setMaximumSize(d);
    }
  }

  /**
   * Wraps the component in a labelled group whose preferred and maximum widths are both prefW,
   * then adds the group and a 3-pixel strut. A component that already has a parent is moved out of
   * it first and does not get the font changes again.
   */
  private FocusLabelGroup addCp(Container cp, JComponent comp, String lab, int minW, int prefW) {
    Container oldparent = comp.getParent();
    if (oldparent != null) {
      oldparent.remove(comp);
    }
    FocusLabelGroup group = new FocusLabelGroup(lab, comp);
    group.setOpaque(false);
    setMPM(group, minW, prefW, prefW);
    cp.add(group);
    cp.add(Box.createHorizontalStrut(3));
    if (oldparent == null) {
      // only for new components
      comp.setFont(comp.getFont().deriveFont(Font.BOLD));
      if (comp instanceof JSpinner || comp instanceof OrderAccountCombo) {
        final JTextField tf = group.getJTextField();
        if (tf != null) {
          tf.setFont(tf.getFont().deriveFont(Font.BOLD));
          // The spinner's text field selects all its text on focus, so typing replaces the value;
          // the account combo's field only gets the bold font.
          if (!(comp instanceof OrderAccountCombo)) {
            tf.addFocusListener(new FocusAdapter() {
              public void focusGained(FocusEvent e) {
                tf.selectAll();
              }
            });
          }
        }
      }
    }
    return group;
  }

  public void initComponents() {

    JPanel panel = new JPanel(new GridBagLayout());


    c_size = new OrderSizeSpinner(getEnvironment(), null);
    Util.addKeyAction(c_size.getTextField(), new SwitchTypeAction(0));
    Util.addKeyAction(c_size.getTextField(), new SwitchTypeAction(1));

    c_size.setName("c_size");
    c_symbol = new OrderSymbolField();
    c_symbol.setName("c_symbol");
    c_typ = new XTPComboBox();
    c_typ.setName("c_typ");
    c_exchange = new OrderExchangeIDCombo();
    c_exchange.setName("c_exchange");

    instrumentExchangePicker = new InstrumentExchangePicker(c_symbol, c_exchange, this);
    // Only exchanges that permit quote requests are offered for the chosen symbol.
    instrumentExchangePicker.setAvailableExchangeFilter(new InstrumentExchangePicker.AvailableExchangeFilter() {
      @Override
      public boolean filterAvailableExchange(InstrumentExchange instrumentExchange) {
        return instrumentExchange.getExchange().isQuoteRequestPermitted();
      }
    });

    c_typ.addItem(Messages.getString("QuoteRequestView.buyComboItemText"));
    c_typ.addItem(Messages.getString("QuoteRequestView.sellComboItemText"));

    bt_req = new JButton(Messages.getString("QuoteRequestView.requestButtonText"));
    bt_req.setName("bt_req");
    bt_req.setBorder(SionBorders.getRoundButtonBorder());

    // Stays disabled until both a ticker and an account exist; see instrumentExchangeChanged and
    // accountChanged.
    bt_req.setEnabled(false);

    // One constraints object is reused and mutated step by step, so earlier values carry over. Row
    // 0 holds the inputs and the request button, row 1 the info label, and row 2 the table
    // spanning two rows with the trade button beside it.
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;

    constraints.weightx = 1.0;

    Box cp = Box.createHorizontalBox();
    cp.setOpaque(false);
    addCp(cp, c_typ, Messages.getString("QuoteRequestView.actionLabelText"), -1, 70);
    addCp(cp, c_symbol, Messages.getString("QuoteRequestView.symbolLabelText"), -1, 70);
    addCp(cp, c_size, Messages.getString("QuoteRequestView.sizeLabelText"), -1, 60);
    addCp(cp, c_exchange, Messages.getString("QuoteRequestView.exchangeLabelText"), -1, 70);
    panel.add(cp, constraints);

    constraints.gridx = 1;
    constraints.weightx = 0;
    panel.add(bt_req, constraints);

    constraints.gridx = 0;
    constraints.gridy = 1;
    lab_info = new JLabel(" ");
    lab_info.setName("lab_info");
    lab_info.setFont(smallFont);
    panel.add(lab_info, constraints);

    model = new QuoteRequestModel();
    tab_reqs = new QRTable(model);
    tab_reqs.setName("tab_reqs");
    tab_reqs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    tab_reqs.setDropTarget(null);   // no drop
    tab_reqs.addMouseListener(new XTPUtilities.ToolTipCustomDelayHandler(Integer.MAX_VALUE, 500, 50));

    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.weighty = 1.0;
    constraints.gridheight = 2;
    panel.add(new GeneralTableScrollPane(tab_reqs), constraints);

    constraints.gridx = 1;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.gridheight = 1;
    bt_trade = new JButton(XTPMain.addWithCostsText(Messages.getString("QuoteRequestView.tradeButtonText")));
    bt_trade.setName("bt_trade");
    bt_trade.setBorder(SionBorders.getRoundButtonBorder());
    bt_trade.setEnabled(false);
    panel.add(bt_trade, constraints);

    add(panel, BorderLayout.CENTER);

    //------------------------------------------------------------------------------------------------


    bt_req.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        sendQuoteRequest();
        // Selecting a row fires valueChanged, which updates the trade button through
        // checkActiveQR.
        tab_reqs.setRowSelectionInterval(0, 0);
      }
    });
    bt_trade.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        sendFillRequest();
      }
    });
    tab_reqs.getSelectionModel().addListSelectionListener(this);


  }

  public GeneralTable getStyledTable() {
    return tab_reqs;
  }

  // *******************************************************************************

  private void sendFillRequest() {
    // Accepts the quote of the selected row at most once; tradeRequestSent blocks a second
    // acceptance, for example from a repeated click.
    int selectedViewIx = tab_reqs.getSelectedRow();
    if (selectedViewIx >= 0) {
      QuoteRequest qr = model.getQRAt(tab_reqs.convertRowIndexToModel(selectedViewIx));
      if (qr.o != null && !qr.tradeRequestSent) {
        qr.tradeRequestSent = true;
        OrderFunction.acceptQuote(environment, qr.o, 2, VIEW_DESCRIPTION.getID());
        // Re-evaluates the trade button now that tradeRequestSent has changed.
        checkActiveQR();
      }
    }
  }

  public void sendQuoteRequest() {
    // Needs both a ticker and an account; otherwise nothing is recorded or sent.
    if (ticker == null || getAccount() == null) {
      return;
    }
    int size = c_size.getSizeAsInt();
    int typ = c_typ.getSelectedIndex();
    String id = System.currentTimeMillis()+" "+qrcnt++;
    // The model stores a signed size: buy 100 is kept as 100 and sell 100 as -100.
    QuoteRequest qr = new QuoteRequest(id, ticker.getInstrumentExchange(), getAccount(), typ == 0 ? size : -size);
    model.addQR(qr);
    // The network request carries the side index and the unsigned spinner value instead of the
    // signed size.
    TradeNetHandler.sendQuoteRequest(getAccount(), id, c_typ.getSelectedIndex(),
        ticker.getInstrumentExchange(), c_size.getValue().toString(), "", null, null, null, VIEW_DESCRIPTION.getID());
  }

  public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
    if (instrumentExchange != null) {
      setSymbol(XTPMain.getPreferredInstrumentSymbol(instrumentExchange), instrumentExchange.getExchangeSymbol());
    }
  }

  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    // Caps the preferred height at 400 pixels; the width stays as computed.
    if (d.height > 400) {
      d.height = 400;
    }
    return d;
  }

  public void setSymbol(String symb, String exchangeID) {
    // An exchange that is unknown or does not permit quote requests is dropped, so the picker
    // receives the symbol with a null exchange ID.
    if (exchangeID != null) {
      Exchange exchange = Exchange.findExchange(exchangeID);
      if (exchange == null || !exchange.isQuoteRequestPermitted()) {
        exchangeID = null;  // ignore invalid or forbidden exchange
      }
    }

    instrumentExchangePicker.setSymbol(symb, exchangeID);
  }

  public void setSendEnabled(boolean enable) {
    bt_req.setEnabled(enable);
  }

  // ************************************************************************************************************


  public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
  }

  /**
   * Only quote-request orders are handled, and the work is moved to the event dispatch thread,
   * where the model and buttons are updated.
   */
  public void orderBookChanged(final Order o, boolean mayTriggerEvent) {
    if (!o.isQuoteRequest()) {
      return;
    }
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Orders whose quote-request ID has no matching QuoteRequest are ignored.
        QuoteRequest qr = QuoteRequest.find(o.getQRID());
        if (qr == null) {
          return;
        }
        qr.verifyState(o);
        model.refreshQR(qr);
        checkRefresh();
        checkActiveQR();
      }
    });
  }

  /**
   * Creates the timer only if none is running. Each tick, every 1000 ms, refreshes the active
   * rows; once refreshActives returns false the timer stops and clears the field, so the next
   * order change starts a new one.
   */
  private void checkRefresh() {
    if (expireRefresher == null) {
      expireRefresher = new Timer(1000, new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          if (!model.refreshActives() && expireRefresher != null) {
            expireRefresher.stop();
            expireRefresher = null;
          }
        }
      });
      expireRefresher.start();
    }
   }

  /**
   * With no selection, type stays -1 and enable stays false, so the button shows the generic trade
   * text on the normal background. An enabled buy shows green and an enabled sell shows red.
   */
  private void checkActiveQR() {
    boolean enable = false;
    int type = -1;
    int selectedViewIx = tab_reqs.getSelectedRow();
    if (selectedViewIx >= 0) {
      QuoteRequest qr = model.getQRAt(tab_reqs.convertRowIndexToModel(selectedViewIx));
      enable = qr.isTradeable();
      type = qr.getType();
    }

    bt_trade.setEnabled(enable);
    switch (type) {
    case 0:
      bt_trade.setText(XTPMain.addWithCostsText(Messages.getString("QuoteRequestView.buyButtonText")));
      if (enable) {
        bt_trade.setBackground(new Color(XTPSkin.getInstance().getGreenBackground().getRGB()));
      }
      break;
    case 1:
      bt_trade.setText(XTPMain.addWithCostsText(Messages.getString("QuoteRequestView.sellButtonText")));
      if (enable) {
        bt_trade.setBackground(new Color(XTPSkin.getInstance().getRedBackground().getRGB()));
      }
      break;
    default:
      bt_trade.setText(XTPMain.addWithCostsText(Messages.getString("QuoteRequestView.tradeButtonText")));
      if (enable) {
        bt_trade.setBackground(XTPSkin.getInstance().getNormalBackground());
      }
      break;
    }
    // Every disabled state falls back to the normal background, whatever the type.
    if (!enable) {
      bt_trade.setBackground(XTPSkin.getInstance().getNormalBackground());
    }
  }

  public void valueChanged(ListSelectionEvent e) {
    checkActiveQR();
  }

  /**
   * The request button is enabled only if a ticker also exists; a null account always disables it.
   */
  public void accountChanged(Account account) {
    if (account == null) {
      setSendEnabled(false);
    } else if (ticker != null) {
      setSendEnabled(true);
    }
  }

  @Override
  public void instrumentExchangeChanged(InstrumentExchange instrumentExchange, String reason) {
    if (ticker != null) {
      ticker.removeListener(this);
      ticker = null;
    }
    if (instrumentExchange != null) {
      lab_info.setText(instrumentExchange.getInstrument().getID());
      ticker = environment.createTicker(instrumentExchange);
      ticker.addL1Listener(this);
      if (getAccount() != null) {
        setSendEnabled(true);
      }
    } else {
      lab_info.setText(reason);
      setSendEnabled(false);
    }
  }


  /**
   * A negative stored size selects sell and is stored in the spinner as its absolute value, e.g.
   * -50 gives sell 50. A missing attribute gives buy 0.
   */
  public void loadSettings(UElement viewEl) {
    super.loadSettings(viewEl);
    if(viewEl != null) {
      int size = viewEl.getIntegerAttribute(QUOTE_REQUEST_SIZE_ATTR, 0);
      if (size < 0) {
        size = -size;
        c_typ.setSelectedIndex(1);
      } else {
        c_typ.setSelectedIndex(0);
      }
      c_size.setValue(size);

      String symbol = viewEl.getAttributeValue(QUOTE_REQUEST_SYMBOL_ATTR);
      String exchange = viewEl.getAttributeValue(QUOTE_REQUEST_EXCHANGE_ATTR);
      setSymbol(symbol, exchange);
    }
  }

  /**
   * Mirrors loadSettings: sell stores the size negated. The symbol and exchange are written only
   * when non-empty.
   */
  public UElement saveSettings(UElement parentEl) {
    UElement viewEl = super.saveSettings(parentEl);
    if(viewEl != null) {
      boolean sell = c_typ.getSelectedIndex() == 1;
      int size = c_size.getSizeAsInt();
      if (sell) {
        size = -size;
      }
      viewEl.setAttribute(QUOTE_REQUEST_SIZE_ATTR, size);

      String symbol = c_symbol.getText();
      if (symbol != null && symbol.length() > 0) {
        viewEl.setAttribute(QUOTE_REQUEST_SYMBOL_ATTR, symbol);
      }

      String exchange = c_exchange.getSelectedItem();
      if(exchange != null && exchange.length() > 0) {
        viewEl.setAttribute(QUOTE_REQUEST_EXCHANGE_ATTR, exchange);
      }
    }
    return viewEl;
  }
}
