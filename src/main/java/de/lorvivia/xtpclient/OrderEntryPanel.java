/*
 * Builds a one-line Swing order entry form that either creates a new buy or sell order or changes
 * or cancels an order already loaded into it. The symbol and exchange fields feed
 * InstrumentExchangePicker, which calls instrumentExchangeChanged; that sets the ticker t and
 * points every price, size and route field at the chosen instrument exchange. send() then
 * validates the fields, runs OrderCheck unless the panel is unchecked, and passes the result to a
 * replaceable Sender. The loaded order o, the ticker t, orderEdited and sendMode are shared state,
 * so checkSendEnabled and updateSendMode must run again after any of them changes to keep the send
 * button's label, colours and enabled state correct. The current OrderLineConfig decides which
 * fields appear and in which of two rows, and every config change rebuilds those rows; hotkeys,
 * the popup menu and the clear button all reach actionPerformed through named command strings.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.CompletionComboBox;
import de.lorvivia.clienttoolkit.ElephantComboBox;
import de.lorvivia.clienttoolkit.FilteredLengthLimitedDocumentFilter;
import de.lorvivia.clienttoolkit.FocusLabelGroup;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.plaf.sion.SionBorders;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.toolkit.Currency;
import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.hotkey.AbstractHotkeyListener;
import de.lorvivia.xtpclient.hotkey.HotkeyDefinition;
import de.lorvivia.xtpclient.hotkey.HotkeyManager;
import de.lorvivia.xtpclient.layout.SeparatedLayout;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderAccountCombo;
import de.lorvivia.xtpclient.orderentry.OrderActivationCombo;
import de.lorvivia.xtpclient.orderentry.OrderChangeParams;
import de.lorvivia.xtpclient.orderentry.OrderCreateParams;
import de.lorvivia.xtpclient.orderentry.OrderCurrencyCombo;
import de.lorvivia.xtpclient.orderentry.OrderDateSpinner;
import de.lorvivia.xtpclient.orderentry.OrderDateTimeSpinner;
import de.lorvivia.xtpclient.orderentry.OrderDualPriceSpinner;
import de.lorvivia.xtpclient.orderentry.OrderExchangeIDCombo;
import de.lorvivia.xtpclient.orderentry.OrderOpeningClosingCombo;
import de.lorvivia.xtpclient.orderentry.OrderPercentageSpinner;
import de.lorvivia.xtpclient.orderentry.OrderPhaseCombo;
import de.lorvivia.xtpclient.orderentry.OrderRelativeAndAbsolutePriceTextField;
import de.lorvivia.xtpclient.orderentry.OrderRestrictionsCombo;
import de.lorvivia.xtpclient.orderentry.OrderRouteCombo;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orderentry.OrderStopDiscCombo;
import de.lorvivia.xtpclient.orderentry.OrderStrategyCombo;
import de.lorvivia.xtpclient.orderentry.OrderStrategyExecutionStyleCombo;
import de.lorvivia.xtpclient.orderentry.OrderStrategyParams;
import de.lorvivia.xtpclient.orderentry.OrderSymbolField;
import de.lorvivia.xtpclient.orderentry.OrderTimeSpinner;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.orders.OrderExpiry;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.settings.OrderLineConfig;
import de.lorvivia.xtpclient.settings.OrderLineSettings;
import de.lorvivia.xtpclient.settings.OrderLineSettingsEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

public final class OrderEntryPanel extends JPanel implements ActionListener, ChangeListener, MouseListener, OrderLineSettings.ChangeListener, InstrumentExchangePicker.InstrumentExchangeChangeListener
{
	private static final Logger logger = Logger.getLogger(OrderEntryPanel.class.getName());

	// Property names:
	public static final String ORDER_PROPERTY = "order";

	// IO Configuration:
	private static final String OEP_EXTENDED_ATTR = "extended";
	private static final String OEP_CONFIG_ATTR = "style";

	/**
	 * Selects all the text when a text field gains focus, so typing replaces the old value instead
	 * of appending to it. The handler holds no state, which is why every panel shares the one
	 * static instance below.
	 */
	private static final class FocusSelectionHandler extends FocusAdapter
	{
		@Override
		public void focusGained(FocusEvent e)
		{
			maybeSelectAll(e.getComponent());
		}
	}

	private static FocusSelectionHandler focusSelectionHandler = new FocusSelectionHandler();

	private final XTPEnvironment environment;
	/**
	 * Prefix for the client source tag sent with each order and change; getClientSource appends
	 * the ":ol" suffix to it.
	 */
	private String baseClientSource;

	/**
	 * Colours last requested for the send button. They are stored so that setSendEnabled(true) can
	 * restore them after disabling cleared them to null.
	 */
	private Color sendForeground, sendBackground;

	/**
	 * Content panels of the buy and sell tabs. Both show the same orderPanel, which the tab
	 * listener moves into whichever tab is selected.
	 */
	private JPanel buyPanel, sellPanel;

	/**
	 * The selected tab index is also the order side: 0 is buy and 1 is sell. send passes the index
	 * directly as the order type.
	 */
	private JTabbedPane p_typ;

	private OrderRestrictionsCombo c_restrictions;
	private OrderPhaseCombo c_phase;
	private OrderSizeSpinner c_size, c_size2;
	private OrderSymbolField c_symbol;
	private InstrumentPicker c_instrument;
	private OrderExchangeIDCombo c_exchange;
	/**
	 * c_limit is the main limit price, and a value of zero is refused when market orders are not
	 * allowed. c_limit2 holds the secondary stop value, which send turns into a stop price or a
	 * trailing offset by stop mode, and its secondary value is sent as the minimum beat size.
	 */
	private OrderDualPriceSpinner c_limit, c_limit2;
	private OrderRelativeAndAbsolutePriceTextField c_limit_ifDone_profit, c_limit_ifDone_stop;
	private JCheckBox c_ifDone_moc;
	private OrderRelativeAndAbsolutePriceTextField c_limit_oco_stop;
	/**
	 * Label group of c_limit2, kept so that the stop mode combo can be handed the label together
	 * with the spinner.
	 */
	private FocusLabelGroup g_limit2;
	private OrderAccountCombo c_account;
	private OrderActivationCombo c_active;
	private OrderDateSpinner c_valid;
	private OrderStopDiscCombo c_stopmode;
	private OrderRouteCombo c_route;
	private OrderStrategyCombo c_strategy;
	private OrderStrategyExecutionStyleCombo c_strategy_execstyle;
	private OrderPercentageSpinner c_strategy_minperc;
	private OrderPercentageSpinner c_strategy_maxperc;
	private OrderTimeSpinner c_strategy_starttime;
	private OrderTimeSpinner c_strategy_endtime;
	private JTextField c_strategy_trigger;
	private ElephantComboBox c_comment;
	private OrderOpeningClosingCombo c_openingclosing;
	private OrderCurrencyCombo c_currency;

	/**
	 * While c_useTime is unchecked, c_time follows the current time and send stamps the order with
	 * a new Date taken at send time.
	 */
	private JCheckBox c_useTime;
	private OrderDateTimeSpinner c_time;

	private JButton c_clear;
	private JButton c_send;

	/**
	 * Information line under the primary row: the instrument name, or the picker's reason text, on
	 * the left, then the ticker price, then the style name on the right.
	 */
	private JLabel c_info_isin;
	private TickerPriceLabel c_info_price;
	private JLabel lab_settingname;

	/**
	 * Puts the time checkbox to the left of the date-time spinner so both share one labelled slot.
	 * createGroups builds a new instance each time the rows are rebuilt.
	 */
	private static class TimePanel extends JPanel
	{
		public TimePanel(JComponent useTime, JComponent time)
		{
			super(new BorderLayout());
			add(useTime, BorderLayout.WEST);
			add(time, BorderLayout.CENTER);
			setOpaque(false);
		}
	}

	/**
	 * Only text fields are selected; for any other focused component this does nothing.
	 */
	private static void maybeSelectAll(Component fcc)
	{
		if (fcc instanceof JTextField)
			((JTextField)fcc).selectAll();
	}

	/**
	 * Returns str unchanged unless the cost note or the Enter hint is enabled. Otherwise it wraps
	 * str in centred HTML, adds the cost text (for order creation buttons only) and then the small
	 * Enter key hint, placing each on a new line or after a space as the settings say. For
	 * example, with only the hint enabled and newLine false, "Buy" becomes the label followed by "
	 * <small>&lt;" plus the Enter key name.
	 */
	private static String maybeAppendWithCosts(String str, boolean orderCreationButton)
	{
		if (XTPMain.explicitOrderCreationCosts_enabled || XTPMain.orderLine_sendButton_hotkey_visible)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<html><center>");
			sb.append(str);
			if (XTPMain.explicitOrderCreationCosts_enabled && orderCreationButton)
			{
				sb.append(XTPMain.orderLine_sendButton_withCosts_newLine ? "<br>" : " ");
				sb.append(XTPMain.addWithCostsText(""));
			}
			if (XTPMain.explicitOrderCreationCosts_enabled || XTPMain.orderLine_sendButton_hotkey_visible)
				sb.append(XTPMain.orderLine_sendButton_hotkey_newLine ? "<br>" : " ").append("<small>&lt;" + KeyEvent.getKeyText(KeyEvent.VK_ENTER) + ">");
			str = sb.toString();
		}
		return str;
	}

	/**
	 * Each send mode fixes the message key of the button, whether it counts as order creation
	 * (only those get the cost note), whether the label is bold, and its colours. CANCEL moves the
	 * normal background colour into the foreground on black, so that button is drawn inverted.
	 */
	private enum SendMode
	{
		CREATE_BUY("OrderEntryPanel.buyButtonText", true, true, Color.BLACK, XTPSkin.getInstance().getGreenBackground()),
		CREATE_SELL("OrderEntryPanel.sellButtonText", true, true, Color.BLACK, XTPSkin.getInstance().getRedBackground()),
		CREATE_UNKNOWN("OrderEntryPanel.sendButtonText", true, false, Color.BLACK, XTPSkin.getInstance().getNormalBackground()),
		CHANGE("OrderEntryPanel.changeButtonText", false, false, Color.BLACK, XTPSkin.getInstance().getNormalBackground()),
		CANCEL("OrderEntryPanel.cancelButtonText", false, false, XTPSkin.getInstance().getNormalBackground(), Color.BLACK);

		private final String displayText;
		private final boolean orderCreationButton;
		private final boolean emph;
		private final Color foreground;
		private final Color background;


		private SendMode(String displayText, boolean orderCreationButton, boolean emph, Color foreground, Color background)
		{
			this.displayText = displayText;
			this.emph = emph;
			this.foreground = foreground;
			this.background = background;
			this.orderCreationButton = orderCreationButton;
		}

		/**
		 * Resolved again on every call, so the label always follows the current message text and
		 * cost settings.
		 */
		public String getDisplayText()
		{
			return maybeAppendWithCosts(Messages.getString(displayText), orderCreationButton);
		}
	}

	private class SwitchTypeAction extends AbstractAction
	{
		private int type;

		/**
		 * TYPE_BUY selects the buy tab with "+" and TYPE_SELL the sell tab with "-"; these keys are
		 * bound on the size field.
		 */
		public SwitchTypeAction(int type)
		{
			this.type = type;
			String name = null;
			char ch = ' ';
			// Any type other than buy or sell is rejected here, so only the "+" and "-" keys can
			// ever be bound by this action.
			switch (type)
			{
				case Order.TYPE_BUY:
					name = "+";
					ch = '+';
					break;

				case Order.TYPE_SELL:
					name = "-";
					ch = '-';
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}

			putValue(NAME, name);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(ch));
		}

		public void actionPerformed(ActionEvent e)
		{
			// A sell type selects tab 1 and a buy type tab 0; the tab change listeners then move
			// the form and update the send mode.
			p_typ.setSelectedIndex(type == Order.TYPE_SELL ? 1 : 0);
		}
	}

	/**
	 * Bound to Enter on the panel and on the inner text fields. checkSendEnabled must run after
	 * send because send disables the action at once and leaves it disabled on every early return.
	 */
	private class SendOrderAction extends AbstractAction
	{
		public SendOrderAction()
		{
			super("Send");
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("ENTER"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			send();
			checkSendEnabled();
		}
	}

	/**
	 * Drop target only. It accepts an instrument exchange lookup dragged onto the panel and loads
	 * it through setSymbol; importData returns false in every case, and the handler offers nothing
	 * to drag out.
	 */
	private final class OrderLineTransferHandler extends TransferHandler
	{
		@Override
		public boolean canImport(JComponent comp, DataFlavor[] flavors)
		{
			for (int c = 0; c < flavors.length; c++)
				if (flavors[c].equals(TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR))
					return true;
			return false;
		}

		@Override
		public boolean importData(JComponent comp, Transferable trans)
		{
			try
			{
				if (trans.isDataFlavorSupported(TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR))
				{
					SwingInstrumentExchangeLookup sielu = (SwingInstrumentExchangeLookup)trans.getTransferData(TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR);
					if (sielu != null && sielu.getInstrumentExchange() != null)
						setSymbol(sielu.getInstrumentExchange());
				}
			}
			catch (Throwable t)
			{
				// Any failure while reading the dropped data is logged and the drop is ignored,
				// which leaves the form as it was.
				logger.log(Level.WARNING, "THROW", t);
			}
			return false;
		}

		@Override
		protected Transferable createTransferable(JComponent comp)
		{
			return null;
		}

		@Override
		public int getSourceActions(JComponent comp)
		{
			return NONE;
		}
	}

	private Action sendOrderAction = new SendOrderAction();

	/**
	 * Transport used by send(). It receives parameters that have already passed the checks, and
	 * orderCheck is null when the panel is unchecked; setSender replaces the default.
	 */
	public interface Sender
	{
		Order.OrderActionResult sendOrder(OrderCheck.OrderParams orderParams, Instrument instrument, InstrumentExchange instrumentExchange, Currency currency,
			String route, int visibleSize, OrderExpiry expiry, String externid, long orderTimestamp, double ocoStop, boolean ocoStopAbsolute,
			int stopmode, int minbeatsize,
			String comment, int openingclosing, boolean secondarySize, OrderStrategyParams strategyParams, Date time, OrderCheck orderCheck, String clientSource);

		Order.OrderActionResult changeOrder(OrderChangeParams change, OrderCheck orderCheck, String clientSource);
	}

	/**
	 * Packs the create arguments into OrderCreateParams and turns the boolean result of
	 * TradeNetHandler.sendOldOCOOrder into OK or ERROR, so it never returns UNMODIFIABLE. The
	 * instrument, currency, separate stop mode and time arguments are not passed on. A change goes
	 * straight to Order.changeOrder.
	 */
	public static Sender DEFAULT_SENDER =
		new Sender()
		{
			@Override
			public Order.OrderActionResult sendOrder(OrderCheck.OrderParams orderParams, Instrument instrument, InstrumentExchange instrumentExchange, Currency currency,
				String route, int visibleSize, OrderExpiry expiry, String externid, long orderTimestamp, double ocoStop,
				boolean ocoStopAbsolute, int stopmode, int minbeatsize, String comment, int openingclosing, boolean secondarySize,
				OrderStrategyParams strategyParams, Date time, OrderCheck orderCheck, String clientSource)
			{
				return TradeNetHandler.sendOldOCOOrder(orderCheck, clientSource,
					new OrderCreateParams(orderParams, instrumentExchange, route, visibleSize, expiry, externid, orderTimestamp,
					minbeatsize, comment, openingclosing, secondarySize, strategyParams),
					ocoStop, ocoStopAbsolute) ? Order.OrderActionResult.OK : Order.OrderActionResult.ERROR;
			}

			@Override
			public Order.OrderActionResult changeOrder(OrderChangeParams change, OrderCheck orderCheck, String clientSource)
			{
				return Order.changeOrder(change, orderCheck, clientSource);
			}
		};

	private InstrumentExchangePicker instrumentExchangePicker;
	/**
	 * When false, the style name is hidden, the style submenu is left out of the popup menu, and
	 * layout settings are neither loaded nor saved.
	 */
	private boolean configModifiable = true;

	/**
	 * o is the order being changed and is null while creating. t is the ticker of the resolved
	 * instrument exchange and is null when the symbol does not resolve.
	 */
	private Order o;
	private Ticker t;
	private Sender sender = DEFAULT_SENDER;
	/**
	 * unchecked skips OrderCheck entirely. useInstrument switches the form to the instrument
	 * picker, where no ticker or exchange is needed.
	 */
	private boolean unchecked = false;
	private boolean useInstrument = false;
	private boolean marketAllowed = true;
	private OrderCheck.PriceCheckFlag priceCheckFlag = OrderCheck.PriceCheckFlag.NORMAL;

	/**
	 * Fonts cached by updateSendButton so that switching between bold and plain never derives from
	 * an already derived font.
	 */
	private Font plainFont, emphFont;
	/**
	 * Becomes true once a field is edited after an order was loaded; updateSendMode uses it to
	 * choose CANCEL or CHANGE.
	 */
	private boolean orderEdited;
	private SendMode sendMode = SendMode.CREATE_UNKNOWN;

	/**
	 * Registered only while an order is loaded and the panel is displayable. The work is posted to
	 * the event thread because it touches Swing components, and the form is reconfigured only when
	 * the event is for the shown order and that order is no longer modifiable, which locks its
	 * fields and disables sending.
	 */
	private final OrderManager.OrderChangeListener orderChangeListener = new OrderManager.OrderChangeListener()
	{
		@Override
		public void orderBookChanged(final Order o, boolean mayTriggerEvent)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (o == OrderEntryPanel.this.o && !o.isModifiable())
						configureForOrder(o);
				}
			});
		}
	};

	/**
	 * Shared by every editable field, as are the two listeners below: any edit marks the order as
	 * edited, which turns a CANCEL button into CHANGE.
	 */
	private DocumentListener orderEditedDocumentListener =
		new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				setOrderEdited(true);
			}


			public void insertUpdate(DocumentEvent e)
			{
				setOrderEdited(true);
			}


			public void removeUpdate(DocumentEvent e)
			{
				setOrderEdited(true);
			}
		};

	private ChangeListener orderEditedChangeListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			setOrderEdited(true);
		}
	};

	private ItemListener orderEditedItemListener = new ItemListener()
	{
		public void itemStateChanged(ItemEvent e)
		{
			setOrderEdited(true);
		}
	};

	/**
	 * Hotkeys raised by this window pane act on the panel even when keyboard focus is outside it.
	 */
	private NiftyWindowPane ownerPane;

	private AbstractHotkeyListener hkClearOEP;
	private AbstractHotkeyListener hkSetBuyOEP;
	private AbstractHotkeyListener hkSetSellOEP;
	private AbstractHotkeyListener hkShowSettingsOEP;


	/**
	 * Forwards an event to the panel's actionPerformed with a fixed command, keeping its source,
	 * id and modifiers, so the clear button takes the same path as the hotkeys and menu items.
	 */
	private final class ProxyAction extends AbstractAction
	{
		private String cmd;


		@Override
		public void actionPerformed(ActionEvent e)
		{
			ActionEvent ne = new ActionEvent(e.getSource(), e.getID(), cmd, e.getModifiers());
			OrderEntryPanel.this.actionPerformed(ne);
		}


		public ProxyAction(String cmd)
		{
			super(cmd);
			this.cmd = cmd;
		}
	}


	public OrderEntryPanel(XTPEnvironment environment, NiftyWindowPane ownerPane)
	{
		this.environment = environment;
		this.ownerPane = ownerPane;

		// The config must be set before initComponents runs, because createObjects reads its
		// exchange IDs and createGroups reads its field list.
		currentOrderLineConfig = environment.getOrderLineSettings().getConfig(null);

		// The zoom scales the panel font before any component is built, because addCp and
		// configureFonts derive every size from getFont(). For example, zoom 1.25 on a 12pt font
		// gives 15pt.
		if (XTPMain.hack_orderLineZoom > 0.0 && XTPMain.hack_orderLineZoom != 1.0)
		{
			Font font = getFont();

			float size = font.getSize2D();
			size *= XTPMain.hack_orderLineZoom;

			font = font.deriveFont(size);

			setFont(font);
		}

		initHotkeys();
		initComponents();
		resetEntryLine(false);
		// Registered only after the components exist, since orderLineConfigChanged rebuilds the
		// rows inside mainPanel.
		environment.getOrderLineSettings().addListener(this);
	}

	/**
	 * Each hotkey maps to one command that actionPerformed handles, and performHotkeyAction
	 * decides whether this panel is the one meant.
	 */
	private void initHotkeys()
	{
		hkClearOEP = new AbstractHotkeyListener(environment, HotkeyManager.OEP_CLEAR)
		{
			public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition, XTPView owner, KeyStroke triggerKeyStroke)
			{
				return performHotkeyAction("clearEntry", owner);
			}

		};

		hkSetBuyOEP = new AbstractHotkeyListener(environment, HotkeyManager.OEP_SETBUY)
		{
			public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition, XTPView owner, KeyStroke triggerKeyStroke)
			{
				return performHotkeyAction("setBuy", owner);
			}

		};

		hkSetSellOEP = new AbstractHotkeyListener(environment, HotkeyManager.OEP_SETSELL)
		{
			public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition, XTPView owner, KeyStroke triggerKeyStroke)
			{
				return performHotkeyAction("setSell", owner);
			}

		};

		hkShowSettingsOEP = new AbstractHotkeyListener(environment, HotkeyManager.OEP_SETTINGS)
		{
			public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition, XTPView owner, KeyStroke triggerKeyStroke)
			{
				return performHotkeyAction("pmConfig", owner);
			}

		};
	}

	/**
	 * Call this when the panel is discarded so the four hotkeys stop reaching it.
	 */
	public void cleanup()
	{
		hkClearOEP.cleanup();
		hkSetBuyOEP.cleanup();
		hkSetSellOEP.cleanup();
		hkShowSettingsOEP.cleanup();
	}

	/**
	 * The panel reacts when the permanent focus owner lies inside it or the hotkey came from the
	 * pane that owns it. True is returned only when the command was run.
	 */
	private boolean performHotkeyAction(String actionString, XTPView owner)
	{
		Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		// The focus owner's parent is tested, because the focused component is usually a field
		// nested inside this panel.
		boolean isChild = focusOwner != null && componentIsChildOfThis(focusOwner.getParent());
		if (isChild || ownerPane.equals(owner))
		{
			ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionString);
			actionPerformed(ae);
			return true;
		}
		return false;
	}

	/**
	 * Walks up the parent chain and stops at the first OrderEntryPanel it meets. The result is
	 * true only if that panel is this one, so focus inside some other order entry panel does not
	 * count; a null start returns false.
	 */
	private boolean componentIsChildOfThis(Container c)
	{
		boolean yesItIs = false;

		while (!yesItIs && c != null)
		{
			if (!(c instanceof OrderEntryPanel))
			{
				c = c.getParent();
			}
			else
			{
				if (!c.equals(this))
				{
					break;
				}
				else
				{
					yesItIs = true;
				}
			}
		}
		return yesItIs;
	}

	/**
	 * Sets the basic client source identification of this panel. The suffix
	 * <code>:ol</code> is appended to it.
	 */
	public void setBaseClientSource(String baseClientSource)
	{
		this.baseClientSource = baseClientSource;
	}


	/**
	 * For example, base "main" gives "main:ol", and a null base gives "ol".
	 */
	private String getClientSource()
	{
		return baseClientSource != null ? baseClientSource + ":ol" : "ol";
	}


	public Sender getSender()
	{
		return sender;
	}


	public void setSender(Sender sender)
	{
		this.sender = sender;
	}


	public Order getOrder()
	{
		return o;
	}


	/**
	 * Uses the preferred width as the maximum width too, so the field does not grow past it.
	 */
	private FocusLabelGroup addCp(Container cp, JComponent comp, String lab, int minW, int prefW)
	{
		return addCp(cp, comp, lab, minW, prefW, prefW);
	}


	/**
	 * Puts comp with its caption into cp, followed by a 3px strut. A width below zero keeps the
	 * size the group computes itself; any other width is scaled by font size / 12, and the
	 * preferred and maximum widths never drop below the minimum. For example, a 15pt font gives a
	 * scale of 1.25, so prefW 60 becomes 75px.
	 */
	private FocusLabelGroup addCp(Container cp, JComponent comp, String lab, final int minW, final int prefW, final int maxW)
	{
		// Detaching comp first lets rebuilds place the same component again. oldparent == null
		// marks the first placement, and listeners are added only then so that rebuilds do not
		// stack duplicates.
		Container oldparent = comp.getParent();
		if (oldparent != null)
			oldparent.remove(comp);

		double scale = getFont().getSize2D() / 12.0f;

		FocusLabelGroup gr =
			new FocusLabelGroup(lab, comp)
			{
				@Override
				public Dimension getMinimumSize()
				{
					Dimension minSize = super.getMinimumSize();
					if (minW >= 0)
						minSize.width = (int)(minW * scale);
					return minSize;
				}

				@Override
				public Dimension getPreferredSize()
				{
					Dimension prefSize = super.getPreferredSize();
					if (prefW >= 0)
						prefSize.width = Math.max(getMinimumSize().width, (int)(prefW * scale));
					return prefSize;
				}

				@Override
				public Dimension getMaximumSize()
				{
					Dimension maxSize = super.getMaximumSize();
					if (maxW >= 0)
						maxSize.width = Math.max(getMinimumSize().width, (int)(maxW * scale));
					return maxSize;
				}
			};

		// The caption is about 83% of the panel font, rounded (12pt gives 10pt), and the field
		// itself is bold at 11/12 of the panel font (12pt gives 11pt).
		gr.getJLabel().setFont(gr.getJLabel().getFont().deriveFont((float)Math.round(getFont().getSize2D() * 0.83f)));
		gr.setOpaque(false);

		cp.add(gr);
		cp.add(Box.createHorizontalStrut(3));

		comp.setFont(comp.getFont().deriveFont(Font.BOLD, getFont().getSize2D() * 0.9166667f));

		// Combo boxes that remember entries send the order when an entry is acknowledged in them.
		if (comp instanceof ElephantComboBox)
		{
			if (oldparent == null)
			{
				((ElephantComboBox)comp).addAcknowledgementListener(
					new CompletionComboBox.AcknowledgementListener()
					{
						public void acknowledged(Object source)
						{
							sendOrderAction.actionPerformed(null);
						}
					});
			}
		}
		else if (comp instanceof JSpinner || comp instanceof OrderAccountCombo || comp instanceof InstrumentPicker || comp instanceof TimePanel)
		{
			// Spinners and the other listed editors hold an inner text field; that field gets the
			// bold font, Enter to send, and select-all on focus for every type except the account
			// combo.
			JTextField tf = gr.getJTextField();
			if (tf != null)
			{
				tf.setFont(tf.getFont().deriveFont(Font.BOLD, getFont().getSize2D() * 0.9166667f));

				if (oldparent == null)
				{
					if (!(comp instanceof OrderAccountCombo))
						tf.addFocusListener(focusSelectionHandler);

					Util.addKeyAction(tf, sendOrderAction);
				}
			}
		}

		if (oldparent == null)
			comp.addMouseListener(this);

		return gr;
	}

	public OrderAccountCombo getAccountPicker()
	{
		return c_account;
	}

	/**
	 * Tells whether the second row, opened and closed by the "..." button, is showing.
	 */
	public boolean isExtended()
	{
		return secondaryGroup.isVisible();
	}

	public void setExtended(boolean extended)
	{
		secondaryGroup.setVisible(extended);
	}

	/**
	 * Every change goes straight to updateSendMode so that the button label follows it.
	 */
	private void setOrderEdited(boolean orderEdited)
	{
		this.orderEdited = orderEdited;
		updateSendMode();
	}

	/**
	 * Builds every field once and wires its listeners, whatever the config; createGroups later
	 * places only the fields the config names. Any field can therefore be read in send even if it
	 * is not shown.
	 */
	private void createObjects()
	{
		c_symbol = new OrderSymbolField();
		c_symbol.setName("c_symbol");
		c_symbol.getDocument().addDocumentListener(orderEditedDocumentListener);
		c_instrument = new InstrumentPicker();
		c_instrument.setName("c_instrument");
		c_instrument.addItemListener(orderEditedItemListener);
		// This listener reacts only in instrument mode; in symbol mode the picker's
		// instrumentExchangeChanged callback fills the info line instead.
		c_instrument.addItemListener(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					if (!useInstrument)
						return;
					instrumentChanged(c_instrument.getInstrument());
				}
			});

		c_size = new OrderSizeSpinner(environment, null);
		c_size.setName("c_size");
		// Typing "+" or "-" in the size field switches to the buy or sell tab without leaving the
		// field.
		Util.addKeyAction(c_size.getTextField(), new SwitchTypeAction(Order.TYPE_BUY));
		Util.addKeyAction(c_size.getTextField(), new SwitchTypeAction(Order.TYPE_SELL));
		c_size.addChangeListener(orderEditedChangeListener);
		c_size.addChangeListener(
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					checkSendEnabled();
				}
			});
		c_limit = new OrderDualPriceSpinner(environment);
		c_limit.setNegativeAllowed(true);
		c_limit.setName("c_limit");
		c_limit.addChangeListener(orderEditedChangeListener);
		c_limit.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					checkSendEnabled();
				}
			});
		
		c_exchange = new OrderExchangeIDCombo();
		c_exchange.setName("c_exchange");
		// The picker watches the symbol field and the exchange combo and calls
		// instrumentExchangeChanged on this panel when they resolve to something new.
		instrumentExchangePicker = new InstrumentExchangePicker(c_symbol, c_exchange, this);

		c_route = new OrderRouteCombo();
		c_route.setName("c_route");
		c_route.getEditor().getEditorComponent().addFocusListener(focusSelectionHandler);
		c_route.addItemListener(orderEditedItemListener);

		c_strategy = new OrderStrategyCombo();
		c_strategy.setName("c_strategy");
		c_strategy.addItemListener(orderEditedItemListener);

		c_strategy_execstyle = new OrderStrategyExecutionStyleCombo();
		c_strategy_execstyle.setName("c_strategy_execstyle");
		c_strategy_execstyle.addItemListener(orderEditedItemListener);

		c_strategy_starttime = new OrderTimeSpinner();
		c_strategy_starttime.setName("c_strategy_starttime");
		c_strategy_starttime.addChangeListener(orderEditedChangeListener);
		c_strategy_endtime = new OrderTimeSpinner();
		c_strategy_endtime.setName("c_strategy_endtime");
		c_strategy_endtime.addChangeListener(orderEditedChangeListener);

		c_strategy_minperc = new OrderPercentageSpinner();
		c_strategy_minperc.setName("c_strategy_minperc");
		c_strategy_minperc.addChangeListener(orderEditedChangeListener);
		c_strategy_maxperc = new OrderPercentageSpinner();
		c_strategy_maxperc.setName("c_strategy_maxperc");
		c_strategy_maxperc.addChangeListener(orderEditedChangeListener);

		c_strategy_trigger = new JTextField();
		c_strategy_trigger.setName("c_strategy_trigger");
		Document doc = c_strategy_trigger.getDocument();
		// Trigger text is limited to 128 characters and filtered with TradeNetHandler's forbidden
		// character pattern; the comment editor below gets the same filter.
		doc.addDocumentListener(orderEditedDocumentListener);
		((AbstractDocument) doc).setDocumentFilter(new FilteredLengthLimitedDocumentFilter(TradeNetHandler.FORBIDDEN_CHARACTERS_PATTERN, 128));

		c_account = new OrderAccountCombo(environment);
		c_account.setName("c_account");
		// c_info_price is assigned later, in initComponents, so this listener depends on no
		// account change firing before that.
		c_account.addPropertyChangeListener("account", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				checkSendEnabled();
				c_info_price.setAccount(getAccount());
			}
		});
		c_active = new OrderActivationCombo();
		c_active.setName("c_active");
		c_active.addItemListener(orderEditedItemListener);
		c_stopmode = new OrderStopDiscCombo();
		c_stopmode.setName("c_stopmode");
		c_stopmode.addItemListener(orderEditedItemListener);
		c_limit2 = new OrderDualPriceSpinner(environment);
		c_limit2.setName("c_limit2");
		c_limit2.addChangeListener(orderEditedChangeListener);
		c_limit_ifDone_profit = new OrderRelativeAndAbsolutePriceTextField(environment, "IfDone Profit");
		c_limit_ifDone_profit.setName("c_limit_ifDone_profit");
		c_limit_ifDone_profit.getDocument().addDocumentListener(orderEditedDocumentListener);
		c_limit_ifDone_stop = new OrderRelativeAndAbsolutePriceTextField(environment, "IfDone Stop");
		c_limit_ifDone_stop.setName("c_limit_ifDone_stop");
		c_limit_ifDone_stop.getDocument().addDocumentListener(orderEditedDocumentListener);
		c_ifDone_moc = new JCheckBox(Messages.getString("OrderEntryPanel.ifDoneMOCCheckBoxText"));
		c_ifDone_moc.setName("c_ifDone_moc");
		c_ifDone_moc.addItemListener(orderEditedItemListener);

		c_limit_oco_stop = new OrderRelativeAndAbsolutePriceTextField(environment, "OCO Stop");
		c_limit_oco_stop.setName("c_limit_oco_stop");
		c_limit_oco_stop.getDocument().addDocumentListener(orderEditedDocumentListener);

		// The relative stop and profit fields count their offset steps from the current limit, so
		// all three are updated on every limit change.
		c_limit.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				c_limit_oco_stop.setLimitForOffsetPriceSteps(c_limit.getDoubleValue());
				c_limit_ifDone_stop.setLimitForOffsetPriceSteps(c_limit.getDoubleValue());
				c_limit_ifDone_profit.setLimitForOffsetPriceSteps(c_limit.getDoubleValue());
			}
		});
		c_restrictions = new OrderRestrictionsCombo();
		c_restrictions.setName("c_restrictions");
		// Restrictions start disabled; resetAllButSymbol enables them during construction.
		c_restrictions.setEnabled(false);
		c_restrictions.addItemListener(orderEditedItemListener);
		c_size2 = new OrderSizeSpinner(environment, null);
		c_size2.setName("c_size2");
		c_size2.addChangeListener(orderEditedChangeListener);
		c_phase = new OrderPhaseCombo();
		c_phase.setName("c_phase");
		c_phase.addItemListener(orderEditedItemListener);
		c_valid = new OrderDateSpinner();
		c_valid.setName("c_valid");
		c_valid.addChangeListener(orderEditedChangeListener);
		c_comment = new ElephantComboBox();
		// The comment combo offers earlier comments from the environment's history; send adds each
		// sent comment to it.
		c_comment.setMemory(environment.getOrderCommentHistory());
		c_comment.setAcknowledgeDuringPopup(false);
		c_comment.setName("c_comment");
		JTextField editor = (JTextField)c_comment.getEditor().getEditorComponent();
		Document doc1 = editor.getDocument();
		doc1.addDocumentListener(orderEditedDocumentListener);
		((AbstractDocument) doc1).setDocumentFilter(new FilteredLengthLimitedDocumentFilter(TradeNetHandler.FORBIDDEN_CHARACTERS_PATTERN, 128));
		c_openingclosing = new OrderOpeningClosingCombo();
		c_openingclosing.setName("c_openingclosing");
		c_openingclosing.addItemListener(orderEditedItemListener);
		c_useTime = new JCheckBox();
		c_useTime.setName("c_useTime");
		c_useTime.addItemListener(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					c_time.setAlwaysNow(!c_useTime.isSelected());
				}
			});
		c_time = new OrderDateTimeSpinner();
		c_time.setName("c_time");
		// Starting unchecked with alwaysNow set means orders carry the send time until the user
		// ticks the box.
		c_useTime.setSelected(false);
		c_time.setAlwaysNow(true);
		c_currency = new OrderCurrencyCombo();
		c_currency.setName("c_currency");
		c_currency.addItemListener(orderEditedItemListener);

		// Needs instrumentExchangePicker, which is created above.
		setMasterExchangeIDs(currentOrderLineConfig.exchangeIDs);
	}

	/**
	 * Maps config fields to the components that can take default focus. It stays empty until the
	 * first createGroups, so setFocusToDefault falls back to c_limit before then.
	 */
	private Map<OrderLineConfig.OrderLineField, Component> componentMap = Collections.emptyMap();
	private JPanel mainPanel;
	private JPanel orderPanel;
	private Box primaryGroup;
	private Box secondaryGroup;


	/**
	 * Lays out the fields in config order. Fields before the MORE field go into primaryGroup; the
	 * MORE field adds a "..." toggle and switches the target to secondaryGroup, so every later
	 * field goes into the second row. Without a MORE field an empty second row is still created,
	 * so recreateGroups can always add one.
	 */
	private void createGroups()
	{
		primaryGroup = Box.createHorizontalBox();
		primaryGroup.setOpaque(false);
		primaryGroup.setBorder(new EmptyBorder(0, 2, 0, 2));

		secondaryGroup = null;

		Container cp = primaryGroup;
		// Only these seven fields can be named as the default focus field; any other default falls
		// back to c_limit.
		componentMap = new HashMap<OrderLineConfig.OrderLineField, Component>();
		componentMap.put(OrderLineConfig.SYMBOL_FIELD, c_symbol);
		componentMap.put(OrderLineConfig.INSTRUMENT_FIELD, c_instrument);
		componentMap.put(OrderLineConfig.SIZE_FIELD, c_size);
		componentMap.put(OrderLineConfig.LIMIT_FIELD, c_limit);
		componentMap.put(OrderLineConfig.EXCHANGE_FIELD, c_exchange);
		componentMap.put(OrderLineConfig.ROUTE_FIELD, c_route);
		componentMap.put(OrderLineConfig.ACCOUNT_FIELD, c_account);
		for (OrderLineConfig.OrderLineField field : currentOrderLineConfig.fields)
		{
			if (OrderLineConfig.SYMBOL_FIELD == field)
				addCp(cp, c_symbol, field.getDisplayName(), -1, 70);

			else if (OrderLineConfig.SIZE_FIELD == field)
				addCp(cp, c_size, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.LIMIT_FIELD == field)
				addCp(cp, c_limit, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.EXCHANGE_FIELD == field)
				addCp(cp, c_exchange, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.ROUTE_FIELD == field)
				addCp(cp, c_route, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.ACCOUNT_FIELD == field)
				addCp(cp, c_account, field.getDisplayName(), -1, 70, -1);

			else if (OrderLineConfig.MORE_FIELD == field)
			{
				JButton moreButton = new JButton("...");
				moreButton.setName("moreButton");
				addCp(cp, moreButton, field.getDisplayName(), -1, 40);

				secondaryGroup = Box.createHorizontalBox();
				secondaryGroup.setBorder(new EmptyBorder(0, 2, 0, 2));
				secondaryGroup.setOpaque(false);
				cp = secondaryGroup;

				// The toggle flips the second row, and revalidation is posted so it runs after the
				// visibility change has been handled.
				moreButton.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							secondaryGroup.setVisible(!secondaryGroup.isVisible());

							SwingUtilities.invokeLater(
								new Runnable()
								{
									public void run()
									{
										secondaryGroup.revalidate();
									}
								});
						}
					});
			}

			else if (OrderLineConfig.ACTIVATION_FIELD == field)
				addCp(cp, c_active, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.STOP_TYPE_FIELD == field)
				addCp(cp, c_stopmode, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.SECONDARY_LIMIT_FIELD == field)
			{
				// The stop limit uses its own caption instead of the config's display name, and
				// both its label and its spinner are handed to the stop mode combo.
				g_limit2 = addCp(cp, c_limit2, Messages.getString("OrderEntryPanel.stopLimitFieldName"), -1, 60);
				c_stopmode.setLimit2Objects(g_limit2.getJLabel(), c_limit2);
			}
			else if (OrderLineConfig.IF_DONE_PROFIT_FIELD == field)
				addCp(cp, c_limit_ifDone_profit, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.IF_DONE_STOP_FIELD == field)
				addCp(cp, c_limit_ifDone_stop, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.IF_DONE_MOC_FIELD == field)
				addCp(cp, c_ifDone_moc, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.OCO_STOP_FIELD == field)
				addCp(cp, c_limit_oco_stop, field.getDisplayName(), -1, 60);
			else if (OrderLineConfig.EXECUTION_TYPE_FIELD == field)
				addCp(cp, c_restrictions, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.VISIBLE_SIZE_FIELD == field)
				addCp(cp, c_size2, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.VALID_PHASE_FIELD == field)
				addCp(cp, c_phase, field.getDisplayName(), -1, 70);

			else if (OrderLineConfig.VALID_UNTIL_FIELD == field)
				addCp(cp, c_valid, field.getDisplayName(), 60, 60);

			else if (OrderLineConfig.COMMENT_FIELD == field)
				addCp(cp, c_comment, field.getDisplayName(), 60, 128);

			else if (OrderLineConfig.OPEN_CLOSE_FIELD == field)
				addCp(cp, c_openingclosing, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.STRATEGY_FIELD == field)
				addCp(cp, c_strategy, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.STRATEGY_EXEC_STYLE_FIELD == field)
				addCp(cp, c_strategy_execstyle, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.STRATEGY_START_TIME_FIELD == field)
				addCp(cp, c_strategy_starttime, field.getDisplayName(), -1, 80);

			else if (OrderLineConfig.STRATEGY_END_TIME_FIELD == field)
				addCp(cp, c_strategy_endtime, field.getDisplayName(), -1, 80);

			else if (OrderLineConfig.STRATEGY_MIN_PCT_FIELD == field)
				addCp(cp, c_strategy_minperc, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.STRATEGY_MAX_PCT_FIELD == field)
				addCp(cp, c_strategy_maxperc, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.STRATEGY_TRIGGER_FIELD == field)
				addCp(cp, c_strategy_trigger, field.getDisplayName(), -1, 60);

			else if (OrderLineConfig.INSTRUMENT_FIELD == field)
				addCp(cp, c_instrument, field.getDisplayName(), -1, 70);

			else if (OrderLineConfig.TIME_FIELD == field)
				addCp(cp, new TimePanel(c_useTime, c_time), field.getDisplayName(), -1, 130);

			else if (OrderLineConfig.CURRENCY_FIELD == field)
				addCp(cp, c_currency, field.getDisplayName(), -1, 60);

			else
				logger.warning("*** ERROR IN OEP BUILDING: Unknown field: " + field);
		}

		if (secondaryGroup == null)
			secondaryGroup = Box.createHorizontalBox();
	}

	/**
	 * Swaps both rows in place after a config change and keeps whether the second row was open.
	 * The border is set to the buy colour whatever tab is showing, and the next tab change applies
	 * the sell colour. Revalidation is posted to run after the current event.
	 */
	private void recreateGroups()
	{
		boolean moreWasVisible = false;

		if (primaryGroup != null)
			mainPanel.remove(primaryGroup);

		if (secondaryGroup != null)
		{
			moreWasVisible = secondaryGroup.isVisible();
			orderPanel.remove(secondaryGroup);
		}

		createGroups();

		mainPanel.add(primaryGroup, BorderLayout.NORTH);
		orderPanel.add(secondaryGroup);
		secondaryGroup.setVisible(moreWasVisible);

		changeBorders(orderPanel, XTPSkin.getInstance().getOrderLineBuyBorderColor());

		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					orderPanel.revalidate();
				}
			});
	}

	/**
	 * The small font is 75% of the panel font, rounded (12pt gives 9pt). The send button keeps the
	 * full panel size.
	 */
	private void configureFonts()
	{
		Font smallFont = new Font("SansSerif", Font.PLAIN, Math.round(getFont().getSize()*0.75f));
		lab_settingname.setFont(smallFont);

		c_send.setFont(c_send.getFont().deriveFont(getFont().getSize2D()));
		c_clear.setFont(smallFont);
		c_info_isin.setFont(smallFont);
		c_info_price.setFont(smallFont);
	}

	/**
	 * Recolours the borders of panel and all its descendant JComponents, but replaces only 1px
	 * square LineBorders and adaptive Sion borders, so other borders stay as they are. A null
	 * colour leaves everything unchanged.
	 */
	private void changeBorders(JComponent panel, Color color)
	{
		if (color == null) return;

		Border border = panel.getBorder();
		boolean replaceBorder = false;

		if (border instanceof LineBorder)
		{
			LineBorder lineBorder = (LineBorder) border;
			if (lineBorder.getThickness() == 1 && !lineBorder.getRoundedCorners())
			{
				replaceBorder = true;
			}
		}
		else if (border instanceof SionBorders.AdaptiveBorder)
		{
			replaceBorder = true;
		}

		if (replaceBorder)
		{
			panel.setBorder(new LineBorder(color));
		}

		for (Component c : panel.getComponents())
		{
			if (c instanceof JComponent)
			{
				changeBorders((JComponent) c, color);
			}
		}
	}

	/**
	 * Builds the tab layout: one orderPanel holds mainPanel (the primary row plus the info line)
	 * and the second row, shown inside the buy or sell tab, with the send and clear buttons to the
	 * east. It needs currentOrderLineConfig to be set already.
	 */
	public void initComponents()
	{
		setLayout(new BorderLayout());
		setTransferHandler(new OrderLineTransferHandler());

		orderPanel = new JPanel(new SeparatedLayout());
		orderPanel.setOpaque(false);

		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setOpaque(false);

		p_typ = new JTabbedPane(JTabbedPane.LEFT);
		p_typ.putClientProperty("disableRolloverEffect", Boolean.TRUE);
		p_typ.setName("p_typ");

		if (XTPMain.hack_orderLineZoom > 0.0 && XTPMain.hack_orderLineZoom != 0.0)
		{
			Font font = p_typ.getFont();

			float size = font.getSize2D();
			size *= XTPMain.hack_orderLineZoom;

			font = font.deriveFont(size);

			p_typ.setFont(font);
		}
		
		// The fields must exist before the info line and recreateGroups, which places them.
		createObjects();

		JPanel tweenPanel = new JPanel();
		tweenPanel.setLayout(new BoxLayout(tweenPanel, BoxLayout.X_AXIS));
		tweenPanel.setOpaque(false);

		// The name label is at least 136px wide, so the price label after it starts at the same
		// place for short names.
		tweenPanel.add(c_info_isin = new JLabel(" ")
						{
			@Override
			public Dimension getMinimumSize() {
				Dimension minSize = super.getMinimumSize();
				minSize.width = 136;
				return minSize;
			}

			@Override
			public Dimension getPreferredSize() {
				Dimension prefSize = super.getPreferredSize();
				prefSize.width = Math.max(136, prefSize.width);
				return prefSize;
			}
						});
		c_info_isin.setName("c_info_isin");
		tweenPanel.add(c_info_price = new TickerPriceLabel(true));
		c_info_price.setName("c_info_price");
		tweenPanel.add(Box.createGlue());
		// Alignment 4 is SwingConstants.RIGHT, which keeps the style name at the right end after
		// the glue.
		tweenPanel.add(lab_settingname = new JLabel(Messages.getString("OrderEntryPanel.defaultLabelText"),4));
		lab_settingname.setName("lab_settingname");
		mainPanel.add(tweenPanel,BorderLayout.SOUTH);
		lab_settingname.setForeground(Color.darkGray);
		orderPanel.add(mainPanel);

		recreateGroups();

		p_typ.addMouseListener(this);
		orderPanel.addMouseListener(this);

		buyPanel = new JPanel(new BorderLayout());
		buyPanel.setBackground(XTPSkin.getInstance().getGreenBackground());
		buyPanel.add(orderPanel, "Center");
		buyPanel.setBorder(new EmptyBorder(0, 4, 0, 0));
		buyPanel.setFocusable(false);
		buyPanel.putClientProperty("tabBorderColor", Color.GREEN);
		sellPanel = new JPanel(new BorderLayout());
		sellPanel.setBackground(XTPSkin.getInstance().getRedBackground());
		sellPanel.setBorder(new EmptyBorder(0, 4, 0, 0));
		sellPanel.setFocusable(false);
		sellPanel.putClientProperty("tabBorderColor", Color.RED);
		p_typ.add(Messages.getString("OrderEntryPanel.buyTabTitle"), buyPanel);
		p_typ.add(Messages.getString("OrderEntryPanel.sellTabTitle"), sellPanel);

		p_typ.setBackgroundAt(0, XTPSkin.getInstance().getGreenBackground());
		p_typ.setBackgroundAt(1, XTPSkin.getInstance().getRedBackground());

		// A tab change moves the shared orderPanel into the selected tab and recolours its
		// borders, then gives focus back to the component that held it. If that request fails at
		// once it is tried again later on the event thread, and text is selected either way.
		p_typ.addChangeListener(
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
					Component fc = kfm.getFocusOwner();
					if (p_typ.getSelectedIndex() == 0)
					{
						sellPanel.remove(orderPanel);
						buyPanel.add(orderPanel);
						changeBorders(orderPanel, XTPSkin.getInstance().getOrderLineBuyBorderColor());
					}
					else
					{
						buyPanel.remove(orderPanel);
						sellPanel.add(orderPanel);
						changeBorders(orderPanel, XTPSkin.getInstance().getOrderLineSellBorderColor());
					}
					
					p_typ.validate();
					if (fc != null)
					{
						boolean rc = fc.requestFocusInWindow();
						if (!rc)
						{
							final Component fcc = fc;
							SwingUtilities.invokeLater(
								new Runnable()
								{
									public void run()
									{
										fcc.requestFocusInWindow();
										maybeSelectAll(fcc);
									}
								});
						}
						else
							maybeSelectAll(fc);
					}
				}
			});

		add(p_typ, BorderLayout.CENTER);

		p_typ.addMouseListener(this);

		JPanel buttonPanel = new JPanel(new BorderLayout(2,2));

		// The button is at least as wide as the sell label, so it does not shrink when the mode
		// changes to a shorter text.
		c_send = new JButton(sendOrderAction)
		{
			@Override
			public Dimension getPreferredSize()
			{
				Dimension d = super.getPreferredSize();

				int width = XTPUtilities.predictWidth(this, SendMode.CREATE_SELL.getDisplayText());

				d.width = Math.max(width, d.width);

				return d;
			}
		};
		c_send.setName("c_send");
		c_send.setBorder(SionBorders.getRoundButtonBorder());
		c_send.setMargin(new Insets(4,4,4,4));
		buttonPanel.add(c_send, "Center");
		c_clear = new JButton(Messages.getString("OrderEntryPanel.clearButtonText"));
		c_clear.setName("c_clear");
		// The clear button is placed only when enabled, but its listener is wired either way.
		if (XTPMain.orderLine_clearButton_enabled)
			buttonPanel.add(c_clear, "South");
		c_clear.addActionListener(new ProxyAction("clearEntry"));

		// GridBag constraints pin the buttons to the top while vertical glue takes the remaining
		// height.
		JPanel rhsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints rhsGBC = new GridBagConstraints();
		rhsGBC.insets = new Insets(0, 4, 0, 0);
		rhsGBC.anchor = GridBagConstraints.NORTH;
		rhsGBC.weighty = 0;
		rhsPanel.add(buttonPanel, rhsGBC);
		rhsGBC.weighty = 1;
		rhsPanel.add(Box.createVerticalGlue(), rhsGBC);

		add(rhsPanel, BorderLayout.EAST);

		// This panel's own stateChanged updates the send mode whenever the side changes.
		p_typ.addChangeListener(this);

		configureFonts();
		// Enter anywhere inside the panel sends, not just in fields that have their own binding.
		Util.addKeyAction(this, sendOrderAction, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		addMouseListener(this);
		resetEntryLine(false);
		updateSendMode();
	}

	/**
	 * Deferred so that focus moves after any pending tab or layout change has been processed.
	 */
	public void setFocusToSize()
	{
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					c_size.requestFocusInWindow();
				}
			});
	}

	/**
	 * Focuses the config's default field if it is one of the mapped components, and c_limit
	 * otherwise.
	 */
	public void setFocusToDefault()
	{
		Component which = null;
		if (currentOrderLineConfig != null)
			which = componentMap.get(currentOrderLineConfig.defaultField);
		final Component focusComp = which != null ? which : c_limit;
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					focusComp.requestFocusInWindow();
				}
			});
	}

	/**
	 * The colours take effect at once only while sending is enabled; otherwise they are stored
	 * until setSendEnabled(true).
	 */
	public void setSendColors(Color sendForeground, Color sendBackground)
	{
		this.sendForeground = sendForeground;
		this.sendBackground = sendBackground;
		if (sendOrderAction.isEnabled())
		{
			c_send.setForeground(sendForeground);
			c_send.setBackground(sendBackground);
		}
	}

	/**
	 * A disabled button gets null colours, which return it to the look and feel defaults.
	 */
	public void setSendEnabled(boolean enabled)
	{
		c_send.setForeground(enabled ? sendForeground : null);
		c_send.setBackground(enabled ? sendBackground : null);
		sendOrderAction.setEnabled(enabled);
	}

	/**
	 * Switches only the fields an existing order may still change. Identity fields such as symbol,
	 * exchange, account, route and strategy are handled by configureForOrder and setOrder.
	 */
	public void setModifiableEnabled(boolean enabled)
	{
		c_limit.setEnabled(enabled);
		c_limit2.setEnabled(enabled);
		c_valid.setEnabled(enabled);
		c_size.setEnabled(enabled);
		c_size2.setEnabled(enabled);
		c_phase.setEnabled(enabled);
		c_active.setEnabled(enabled);
		c_restrictions.setEnabled(enabled);
		c_strategy_execstyle.setEnabled(enabled);
		c_strategy_minperc.setEnabled(enabled);
		c_strategy_maxperc.setEnabled(enabled);
		c_strategy_starttime.setEnabled(enabled);
		c_strategy_endtime.setEnabled(enabled);
		c_strategy_trigger.setEnabled(enabled);
	}

	private void configureForOrder(Order o)
	{
		// Uses the order type as the tab index, so buy and sell types must equal the tab positions
		// 0 and 1.
		p_typ.setSelectedIndex(o.getType());
		// Neutral tab and panel colours show that an existing order is being edited rather than a
		// new one created.
		p_typ.setBackgroundAt(0, p_typ.getBackground());
		p_typ.setBackgroundAt(1, p_typ.getBackground());
		buyPanel.setBackground(getBackground());
		sellPanel.setBackground(getBackground());
		p_typ.setEnabled(false);
		c_symbol.setEnabled(false);
		c_instrument.setEnabled(false);
		c_exchange.setEnabled(false);
		c_stopmode.setEnabled(false);
		c_route.setEnabled(false);
		
		c_limit_ifDone_profit.setEnabled(false);
		c_limit_ifDone_stop.setEnabled(false);
		c_ifDone_moc.setEnabled(false);
		
		c_account.setEnabled(false);
		c_strategy.setEnabled(false);
		
		// Every value is read from one snapshot, so all fields show the same state of the order.
		OrderSnapshot orderSnapshot = o.getSnapshot();
		
		c_limit_ifDone_profit.setValue(orderSnapshot.getIfDoneProfit(false), orderSnapshot.isIfDoneProfitAbsolute(false));
		c_limit_ifDone_stop.setValue(orderSnapshot.getIfDoneStop(false), orderSnapshot.isIfDoneStopAbsolute(false));
		c_ifDone_moc.setSelected(orderSnapshot.isIfDoneMOC(false));
		
		c_limit_oco_stop.setEnabled(false);
		instrumentExchangePicker.setSymbol(XTPMain.getPreferredInstrumentSymbol(o), o.getExchange().getID());
		c_limit.setValue(orderSnapshot.getLimit(false));
		c_stopmode.setStopMode(o.getStopMode());
		c_limit2.setValue(orderSnapshot.getLimit2(false));
		c_limit2.setSecondaryValue(orderSnapshot.getMinBeatSize(false));
		c_size.setValue(orderSnapshot.getSize(false));
		c_account.setSelectedItem(o.getAccount());
		c_size2.setValue(orderSnapshot.getVisibleSize(false));
		c_restrictions.setRestrictionID(orderSnapshot.getRestrictions(false));
		boolean modifiable = o.isModifiable();
		setModifiableEnabled(modifiable);
		c_valid.setUTCDate(orderSnapshot.getExpiryDate(false));
		c_active.setActivated(orderSnapshot.getSimplifiedStatus() != OrderBasicStatus.INACTIVE);
		c_comment.setText(o.getComment());
		c_comment.setEnabled(false);
		c_openingclosing.setOpeningClosing(orderSnapshot.getOpeningClosing(false));
		c_openingclosing.setEnabled(false);
		c_phase.setExchangeTradeInfo(o.getExchange().getTradeInfo());
		c_route.setExchange(o.getExchange());
		configureRouteAndPhaseForOrder();
		c_strategy.setExchangeTradeInfo(o.getExchange().getTradeInfo());

		configureStrategyForOrder(orderSnapshot);

		// Reset after the fields are filled, because their setters fire the edit listeners, which
		// would otherwise start the form in CHANGE mode instead of CANCEL.
		orderEdited = false;
		updateSendMode();
		checkSendEnabled();
	}

	/**
	 * Setting the same order again does nothing. The listener is registered here only while the
	 * panel is displayable; addNotify and removeNotify handle it when the panel joins or leaves
	 * the hierarchy, so it stays registered once while any order is loaded. Clearing to null
	 * unlocks the fields but keeps their values.
	 */
	public void setOrder(Order o)
	{
		if (o == this.o)
			return;
		Order oldValue = this.o;
		this.o = o;
		if (o != null)
		{
			if (oldValue == null && isDisplayable())
				environment.getOrderManager().addOrderChangeListener(orderChangeListener);
			configureForOrder(o);
		}
		else
		{
			if (oldValue != null && isDisplayable())
				environment.getOrderManager().removeOrderChangeListener(orderChangeListener);
			buyPanel.setBackground(XTPSkin.getInstance().getGreenBackground());
			sellPanel.setBackground(XTPSkin.getInstance().getRedBackground());
			p_typ.setBackgroundAt(0, buyPanel.getBackground());
			p_typ.setBackgroundAt(1, sellPanel.getBackground());
			p_typ.setEnabled(true);
			c_symbol.setEnabled(true);
			c_instrument.setEnabled(true);
			c_exchange.setEnabled(true);
			c_account.setEnabled(true);
			c_strategy.setEnabled(true);
			c_stopmode.setEnabled(true);
			c_limit_oco_stop.setEnabled(true);
			c_comment.setEnabled(true);
			c_openingclosing.setEnabled(true);
			c_route.setEnabled(true);
			c_limit_ifDone_profit.setEnabled(true);
			c_limit_ifDone_stop.setEnabled(true);
			c_ifDone_moc.setEnabled(true);
			setModifiableEnabled(true);
			updateSendMode();
			checkSendEnabled();
		}
		firePropertyChange(ORDER_PROPERTY, oldValue, o);
	}

	/**
	 * Leaves the symbol and exchange alone and returns every other field to its default: buy side,
	 * first route, first stop mode, today's validity date, no strategy, and active. Each field is
	 * enabled again.
	 */
	public void resetAllButSymbol()
	{
		setOrder(null);
		c_symbol.setEnabled(true);
		c_instrument.setEnabled(true);
		c_size.resetValue();
		c_size2.resetValue();
		c_limit.resetValue();
		c_limit2.resetValue();
		c_limit_ifDone_profit.resetValue();
		c_limit_ifDone_stop.resetValue();
		c_ifDone_moc.setSelected(false);
		
		c_limit_oco_stop.resetValue();
		c_stopmode.setSelectedIndex(0);
		c_restrictions.setSelectedIndex(0);
		c_phase.setSelectedIndex(0);
		c_valid.setDate(new Date());
		c_comment.setText(null);
		c_openingclosing.setSelectedIndex(0);
		c_strategy.setStrategyID(null);
		c_strategy_execstyle.setStrategyExecutionStyle(Order.STRATEGY_EXECUTIONSTYLE_NORMAL);
		c_strategy_starttime.setTime(null);
		c_strategy_endtime.setTime(null);
		c_strategy_minperc.setPercentage(0);
		c_strategy_maxperc.setPercentage(0);
		c_strategy_trigger.setText(null);
		p_typ.setSelectedIndex(0);
		c_route.setSelectedIndex(0);
		c_limit.setEnabled(true);
		c_limit2.setEnabled(true);
		c_limit_ifDone_profit.setEnabled(true);
		c_limit_ifDone_stop.setEnabled(true);
		c_ifDone_moc.setEnabled(true);
		c_limit_oco_stop.setEnabled(true);
		c_valid.setEnabled(true);
		c_size.setEnabled(true);
		c_route.setEnabled(true);
		c_stopmode.setEnabled(true);
		c_phase.setEnabled(true);
		c_restrictions.setEnabled(true);
		c_account.setEnabled(true);
		c_active.setActivated(true);
		c_comment.setEnabled(true);
		c_openingclosing.setEnabled(true);
		c_strategy.setEnabled(true);
		checkSendEnabled();
	}

	/**
	 * The symbol is cleared first, so the ticker is gone before the other fields are reset; focus
	 * then goes to whichever input field the mode uses.
	 */
	public void resetEntryLine(boolean focus)
	{
		instrumentExchangePicker.setSymbol(null, null);
		c_instrument.clear();
		resetAllButSymbol();
		if (focus)
			if (useInstrument)
				c_instrument.requestFocusInWindow();
			else
				c_symbol.requestFocusInWindow();
	}

	/**
	 * plainFont is captured on the first call, so later bold and plain switches always start from
	 * the original font.
	 */
	private void updateSendButton()
	{
		if (plainFont == null)
			plainFont = c_send.getFont();
		if (sendMode.emph)
		{
			if (emphFont == null)
				emphFont = plainFont.deriveFont(Font.BOLD);
			c_send.setFont(emphFont);
		}
		else
		{
			c_send.setFont(plainFont);
		}

		setSendColors(sendMode.foreground, sendMode.background);
	}

	/**
	 * With no order loaded the tab decides between CREATE_BUY and CREATE_SELL. With an order
	 * loaded, CANCEL is chosen only if the config enables cancel mode and nothing was edited, and
	 * CHANGE otherwise. For example, after loading an order in cancel mode, typing a new size
	 * switches the button from CANCEL to CHANGE.
	 */
	private void updateSendMode()
	{
		SendMode newSendMode;
		if (o == null)
			switch (p_typ.getSelectedIndex())
			{
				case 0:
					newSendMode = SendMode.CREATE_BUY;
					break;
				case 1:
					newSendMode = SendMode.CREATE_SELL;
					break;
				default:
					newSendMode = SendMode.CREATE_UNKNOWN;
					break;
			}
		else if (currentOrderLineConfig != null && currentOrderLineConfig.isCancelModeEnabled() && !orderEdited)
			newSendMode = SendMode.CANCEL;
		else
			newSendMode = SendMode.CHANGE;
		// An unchanged mode returns early, so the label and colours are not set again on each
		// keystroke.
		if (newSendMode == sendMode)
			return;
		sendMode = newSendMode;
		sendOrderAction.putValue(Action.NAME, sendMode.getDisplayText());
		// Before the panel is displayable only the action name is updated; addNotify applies the
		// font and colours later.
		if (isDisplayable())
			updateSendButton();
	}

	public void stateChanged(ChangeEvent e)
	{
		if (e.getSource() == p_typ)
			updateSendMode();
	}

	public OrderCheck.PriceCheckFlag getPriceCheckFlag()
	{
		return priceCheckFlag;
	}

	public void setPriceCheckFlag(OrderCheck.PriceCheckFlag priceCheckFlag)
	{
		if (priceCheckFlag == null)
			throw new IllegalArgumentException("priceCheckFlag may not be null");
		this.priceCheckFlag = priceCheckFlag;
	}

	public void setUnchecked(boolean unchecked)
	{
		this.unchecked = unchecked;
	}

	public void setUseInstrument(boolean useInstrument)
	{
		this.useInstrument = useInstrument;
	}

	public void setNegativeLimitEntryAllowed(boolean negativeLimitEntryAllowed)
	{
		c_limit.setNegativeAllowed(negativeLimitEntryAllowed);
	}

	public void setMarketAllowed(boolean marketAllowed)
	{
		this.marketAllowed = marketAllowed;
	}

	public boolean isUnchecked()
	{
		return unchecked;
	}

	/**
	 * Validates the form and either cancels, changes or creates an order, stopping at the first
	 * failing check. Each early return leaves the action disabled, and SendOrderAction re-enables
	 * it through checkSendEnabled.
	 */
	private void send()
	{
		// Sending needs the action enabled and, in symbol mode, a resolved ticker.
		if (!sendOrderAction.isEnabled() || t == null && !useInstrument)
		{
			Util.beep();
			return;
		}
		// Disabled at once so that a repeated Enter cannot send the same order twice while this
		// call runs.
		setSendEnabled(false);
		String clientSource = getClientSource();
		// Cancelling needs no field checks and does not reset the form.
		if (sendMode == SendMode.CANCEL)
		{
			OrderFunction.cancelOrder(environment.getPriceCheckSettings(), o, 1, clientSource);
			return;
		}
		if (((Integer)c_size.getValue()).intValue() < 1)
		{
			Util.beep();
			return;
		}
		// When market orders are not allowed, a zero limit only beeps.
		if (!marketAllowed && c_limit.getDoubleValue() == 0)
		{
			Util.beep();
			return;
		}
		// Negative limits pass the spinner when negative entry is allowed, but the instrument
		// exchange decides whether they may be sent; in instrument mode without a ticker there is
		// no instrument exchange to ask, so this check is skipped.
		if (c_limit.getDoubleValue() < 0)
		{
			InstrumentExchange instrumentExchange = t == null ? null : t.getInstrumentExchange();
			if (instrumentExchange != null && !instrumentExchange.isNegativeLimitAllowed())
			{
				NiftyOptionPane.showMessageDialog(
					getParent(),
					Messages.getString("OrderEntryPanel.negativeLimitDialogText"),
					Messages.getString("OrderEntryPanel.negativeLimitDialogTitle"),
					JOptionPane.WARNING_MESSAGE,
					"negativeLimitDialog");

				c_limit.requestFocusInWindow();
				return;
			}
		}
		Account account = c_account.getAccount();
		if (account == null)
		{
			NiftyOptionPane.showMessageDialog(
				this,
				Messages.getString("OrderEntryPanel.noValidAccountDialogText"),
				Messages.getString("OrderEntryPanel.noValidAccountDialogTitle"),
				JOptionPane.ERROR_MESSAGE,
				"OEPDesyncDialog");
			logger.warning("No account specified");
			return;
		}
		// checkOrderRestriction returns 2 to stop, and 1 to send without the restriction; any
		// other value keeps the restriction.
		OrderRestrictionsCombo.OrderRestriction orderRestriction = c_restrictions.getRestriction();
		int restrictionCheckResult = OrderCheck.checkOrderRestriction(this, t, orderRestriction);
		if (restrictionCheckResult == 2)
			return;
		else if (restrictionCheckResult == 1)
			orderRestriction = null;
		// Each relative/absolute field checks its own entry and returns false to stop sending.
		if (!c_limit_ifDone_profit.relativityCheck() || !c_limit_ifDone_stop.relativityCheck() || !c_limit_oco_stop.relativityCheck())
			return;
		// A relative OCO stop above zero needs a limit to be relative to, so with a zero limit the
		// user is told to enter an absolute stop.
		if (!c_limit_oco_stop.isAbsolute() && c_limit_oco_stop.getValue() > 0 && c_limit.getDoubleValue() == 0)
		{
			NiftyOptionPane.showMessageDialog(
				getParent(),
				Messages.getString("OrderEntryPanel.needAbsoluteOCOStopDialogText"),
				Messages.getString("OrderEntryPanel.needAbsoluteOCOStopDialogTitle"),
				JOptionPane.INFORMATION_MESSAGE,
				"needAbsoluteOCODialog");

			c_limit_oco_stop.requestFocusInWindow();
			return;
		}
		Order.OrderActionResult rc;
		if (o != null)
		{
			OrderSnapshot orderSnapshot = o.getSnapshot();

			double stopPrice, stopOffset;

			double limit2 = c_limit2.getDoubleValue();

			// STOPMODE_TRAILING_STOP sends the secondary limit as a stop offset with no stop price; every
			// other mode sends it as an absolute stop price with a zero offset. The change path
			// reads the mode from the existing order, because the stop mode combo is disabled
			// while an order is loaded.
			if (orderSnapshot.getStopMode(false) == Order.STOPMODE_TRAILING_STOP)
			{
				stopPrice = 0;
				stopOffset = limit2;
			}
			else
			{
				stopPrice = limit2;
				stopOffset = 0;
			}

			// Strategy parameters are sent on a change only if the order already had them.
			OrderStrategyParams strategyParams = null;
			if (orderSnapshot.getStrategyParams(false) != null)
			{
				strategyParams =
					new OrderStrategyParams(
						c_strategy.getStrategyID(),
						c_strategy_execstyle.getStrategyExecutionStyle(),
						c_strategy_starttime.getTime(),
						c_strategy_endtime.getTime(),
						c_strategy_minperc.getPercentage(),
						c_strategy_maxperc.getPercentage(),
						c_strategy_trigger.getText()
					);
			}

			OrderChangeParams change =
				OrderChangeParams.create(
					orderSnapshot,
					null,
					Boolean.valueOf(c_active.isActivated()),
					c_size.getSizeAsInt(),
					c_limit.getDoubleValue(),
					c_valid.getOrderExpiry(),
					stopPrice,
					stopOffset,
					c_limit2.isPercent(),
					c_size2.getSizeAsInt(),
					c_phase.getPhaseCode(),
					orderRestriction == null ? null : orderRestriction.getID(),
					c_limit2.getSecondaryValue(),
					c_limit_ifDone_profit.getValue(),
					c_limit_ifDone_profit.isAbsolute(),
					c_limit_ifDone_stop.getValue(),
					c_limit_ifDone_stop.isAbsolute(),
					Boolean.valueOf(c_ifDone_moc.isSelected()),
					strategyParams,
					null
				);
			OrderCheck.OrderParams orderParams = new OrderCheck.OrderParams(change);
			// A failed check is logged together with the client source, and sending stops.
			OrderCheck orderCheck;
			if (unchecked)
				orderCheck = null;
			else
			{
				orderCheck = OrderCheck.checkAll(environment, null, orderParams, true, priceCheckFlag, clientSource);
				if (!orderCheck.passed())
				{
					logger.info(TradeNetHandler.addOrderCheckToClientSource(clientSource, orderCheck));
					return;
				}
			}

			// Remembers the exchange so the picker can prefer it for the next symbol.
			instrumentExchangePicker.setStickyExchangeID(c_exchange.getSelectedItem());
			rc = sender.changeOrder(change, orderCheck, clientSource);
		}
		else
		{
			final Instrument instrument;
			final String exchangeID;
			final Exchange exchange;
			final InstrumentExchange instrumentExchange;
			// Instrument mode sends without an exchange or instrument exchange; the sender works
			// from the instrument alone.
			if (useInstrument)
			{
				instrument = c_instrument.getInstrument();
				instrumentExchange = null;
				exchangeID = null;
				exchange = null;
			}
			else
			{
				// The symbol field must still match the ticker's instrument by symbol, MSPID, WKN
				// or ISIN, ignoring case, and the exchange combo must still match its exchange.
				// Otherwise the line changed after the ticker was resolved, so sending stops with
				// an error dialog.
				String cmpSymb = c_symbol.getText();
				exchangeID = c_exchange.getSelectedItem();
				instrumentExchange = t.getInstrumentExchange();
				if (!(cmpSymb.equalsIgnoreCase(instrumentExchange.getInstrumentSymbol())
					|| cmpSymb.equalsIgnoreCase(instrumentExchange.getMSPID()) || cmpSymb.equalsIgnoreCase(instrumentExchange.getWKN()) || cmpSymb.equalsIgnoreCase(instrumentExchange
					.getInstrument().getISIN())) // Symbol=Instrumentsymbol oder MSPID oder WKN oder ISIN
					|| !exchangeID.equalsIgnoreCase(instrumentExchange.getExchange().getID()))
				{
					NiftyOptionPane
						.showMessageDialog(
							this,
							Messages.getString("OrderEntryPanel.orderLineDesynchronisedDialogText"),
							Messages.getString("OrderEntryPanel.orderLineDesynchronisedDialogTitle"),
							JOptionPane.ERROR_MESSAGE,
							"OEPDesyncDialog2");
					logger.warning("Order Line desynchronisation! instrumentExchange=" + instrumentExchange + ", symbol field=" + cmpSymb + ", exchange combo=" + exchangeID + ", account="
						+ account);
					return;
				}
				instrument = instrumentExchange.getInstrument();
				exchange = instrumentExchange.getExchange();
			}
			String instrumentID = instrument.getID();

			// For a new order the stop mode comes from the combo, unlike the change path, which
			// reads it from the existing order.
			int stopMode = c_stopmode.getStopMode();

			double stopPrice, stopOffset;

			double limit2 = c_limit2.getDoubleValue();

			if (stopMode == Order.STOPMODE_TRAILING_STOP)
			{
				stopPrice = 0;
				stopOffset = limit2;
			}
			else
			{
				stopPrice = limit2;
				stopOffset = 0;
			}

			// The selected tab index is passed as the order type.
			OrderCheck.OrderParams orderParams =
				new OrderCheck.OrderParams(
					account, instrumentID, exchange,
					c_active.isActivated(), p_typ.getSelectedIndex(), c_size.getSizeAsInt(), c_limit.getDoubleValue(),
					stopMode,
					stopPrice, stopOffset, false, c_phase.getPhaseCode(), orderRestriction == null ? null : orderRestriction.getID(),
					c_limit_ifDone_profit.getValue(), c_limit_ifDone_profit.isAbsolute(),
					c_limit_ifDone_stop.getValue(), c_limit_ifDone_stop.isAbsolute(), c_ifDone_moc.isSelected(),
					null, null);
			OrderCheck orderCheck;
			if (unchecked)
				orderCheck = null;
			else
			{
				orderCheck = OrderCheck.checkAll(environment, t == null ? null : t.getInstrumentExchange(), orderParams, true, priceCheckFlag, clientSource);
				if (!orderCheck.passed())
				{
					logger.info(TradeNetHandler.addOrderCheckToClientSource(clientSource, orderCheck));
					return;
				}
			}
			instrumentExchangePicker.setStickyExchangeID(exchangeID);
			// The comment joins the history before checkComment, so it is kept even if that check
			// stops the send.
			String orderComment = c_comment.getText();
			c_comment.rememberItem(orderComment);
			orderComment = OrderCheck.checkComment(environment, instrumentExchange, orderParams, orderComment);
			// A null comment from checkComment stops sending.
			if (orderComment == null)
				return;
			logger.info("orderParams: account=" + orderParams.account + ", instrumentID=" + orderParams.instrumentID + ", exchange=" + orderParams.exchange);
			logger.info(
				"A/R fields before send: "
					+ "IfDone Profit " + c_limit_ifDone_profit.getText() + ", "
					+ "IfDone Stop " + c_limit_ifDone_stop.getText() + ", "
					+ "OCO Stop " + c_limit_oco_stop.getText()
			);
			rc = sender.sendOrder(orderParams,
				instrument,
				instrumentExchange,
				c_currency.getCurrency(),
				c_route.getRouteID(),
				c_size2.getSizeAsInt(),
				c_valid.getOrderExpiry(),
				null, // externid
				-1, // orderTimestamp
				c_limit_oco_stop.getValue(), // OCO stop may be absolute or relative
				c_limit_oco_stop.isAbsolute(),
				orderParams.stopMode,
				c_limit2.getSecondaryValue(),
				orderComment,
				c_openingclosing.getOpeningClosing(),
				false, // secondarySize
				new OrderStrategyParams(
					c_strategy.getStrategyID(),
					c_strategy_execstyle.getStrategyExecutionStyle(),
					c_strategy_starttime.getTime(),
					c_strategy_endtime.getTime(),
					c_strategy_minperc.getPercentage(),
					c_strategy_maxperc.getPercentage(),
					c_strategy_trigger.getText()
				),
				c_useTime.isSelected() ? c_time.getDate() : new Date(),
				orderCheck, clientSource);
		}

		// OK clears the form and puts focus back on the symbol or instrument field. UNMODIFIABLE
		// and every other result beep and show a dialog, and the form keeps its values.
		if (rc == Order.OrderActionResult.OK)
			resetEntryLine(true);
		else if (rc == Order.OrderActionResult.UNMODIFIABLE)
		{
			Util.beep();
			NiftyOptionPane.showMessageDialog(this,
				"<HTML><B>" + Messages.getString("OrderEntryPanel.orderUnmodifiableDialogText"),
				Messages.getString("OrderEntryPanel.orderUnmodifiableDialogTitle"),
				JOptionPane.ERROR_MESSAGE,
				"OrderUnmodifiableDialog");
		}
		else
		{
			Util.beep();
			NiftyOptionPane.showMessageDialog(this,
				"<HTML><B><FONT COLOR=RED>" + Messages.getString("OrderEntryPanel.noConnectionDialogText"),
				Messages.getString("OrderEntryPanel.noConnectionDialogTitle"),
				JOptionPane.ERROR_MESSAGE,
				"OrderTSErrorDialog");
		}
	}

	/**
	 * Handles the commands from hotkeys, the popup menu and the clear button. setBuy and setSell
	 * first drop any loaded order, then pick the side and focus the size field.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		if (cmd == "pmConfig")
			environment.openSettingsWin(OrderLineSettingsEditor.DESCRIPTOR);
		else if (cmd == "setBuy")
		{
			setOrder(null);
			p_typ.setSelectedIndex(0);
			c_size.requestFocusInWindow();
		}
		else if (cmd == "setSell")
		{
			setOrder(null);
			p_typ.setSelectedIndex(1);
			c_size.requestFocusInWindow();
		}
		else if (cmd == "clearEntry")
		{
			// With an order loaded, clear only leaves edit mode and the fields keep their values;
			// otherwise the whole line is reset.
			if (o != null)
				setOrder(null);
			else
				resetEntryLine(true);
		}
		else if (cmd == "resetEntry")
			resetEntryLine(true);
	}

	/**
	 * Sending is enabled only if any loaded order is modifiable, a ticker is resolved (or an
	 * instrument is picked in instrument mode), an account is chosen, the size is positive, and
	 * either market orders are allowed or the limit is above zero. For example, size 100 with
	 * limit 0 stays disabled when market orders are not allowed.
	 */
	public void checkSendEnabled()
	{
		updateSendMode();
		setSendEnabled((o == null || o.isModifiable()) && (t != null || useInstrument && c_instrument.getInstrument() != null) && c_account.getAccount() != null
			&& c_size.getSizeAsInt() > 0 && (marketAllowed || c_limit.getDoubleValue() > 0));
	}

	/**
	 * Used in instrument mode to show the instrument name and re-check sending.
	 */
	public void instrumentChanged(Instrument instrument)
	{
		c_info_isin.setText(instrument == null ? " " : instrument.getName());
		checkSendEnabled();
	}

	/**
	 * Points every dependent field at the new instrument exchange, or clears them and shows the
	 * reason text when nothing resolves.
	 */
	public void instrumentExchangeChanged(final InstrumentExchange instrumentExchange, String reason)
	{
		// Saved and restored because retargeting the fields fires the edit listeners, which would
		// otherwise switch a loaded order from CANCEL to CHANGE.
		boolean orderEdited = this.orderEdited;
		Exchange exchange;
		ExchTradeInfo eti;
		if (instrumentExchange != null)
		{
			exchange = instrumentExchange.getExchange();
			eti = exchange.getTradeInfo();
			c_info_isin.setText(instrumentExchange.getInstrument().getName());
			// A new ticker is created for each resolved instrument exchange, and the price label
			// follows it.
			t = environment.createTicker(instrumentExchange);
			c_info_price.setTicker(t);
			c_strategy.setExchangeTradeInfo(eti);
			// The strategy fields of a loaded order are applied again after the strategy combo
			// gets the new exchange trade info.
			if (o != null)
				configureStrategyForOrder(o.getSnapshot());
		}
		else
		{
			exchange = null;
			eti = null;
			c_info_isin.setText(reason);
			t = null;
		}
		c_info_price.setTicker(t);
		c_phase.setExchangeTradeInfo(eti);
		c_route.setExchange(exchange);
		// Applied after setExchange and setExchangeTradeInfo, so a loaded order's route and phase
		// are set on the updated combos.
		configureRouteAndPhaseForOrder();
		c_limit_ifDone_profit.setInstrumentExchange(instrumentExchange);
		c_limit_ifDone_stop.setInstrumentExchange(instrumentExchange);
		c_limit_oco_stop.setInstrumentExchange(instrumentExchange);
		c_limit.setInstrumentExchange(instrumentExchange);
		c_limit2.setInstrumentExchange(instrumentExchange);
		c_size.setInstrumentExchange(instrumentExchange);
		c_size2.setInstrumentExchange(instrumentExchange);
		c_openingclosing.setInstrumentExchange(instrumentExchange);
		c_restrictions.setInstrumentExchange(instrumentExchange);
		this.orderEdited = orderEdited;
		checkSendEnabled();
	}

	/**
	 * A snapshot without strategy parameters gives the same defaults that resetAllButSymbol uses.
	 */
	private void configureStrategyForOrder(OrderSnapshot orderSnapshot)
	{
		OrderStrategyParams strategyParams = orderSnapshot.getStrategyParams(false);
		c_strategy.setStrategyID(strategyParams == null ? null : strategyParams.strategyID);
		c_strategy_execstyle.setStrategyExecutionStyle(strategyParams == null ? Order.STRATEGY_EXECUTIONSTYLE_NORMAL : strategyParams.strategyExecutionStyle);
		c_strategy_minperc.setPercentage(strategyParams == null ? 0 : strategyParams.strategyMinVol);
		c_strategy_maxperc.setPercentage(strategyParams == null ? 0 : strategyParams.strategyMaxVol);
		c_strategy_starttime.setTime(strategyParams == null ? null : strategyParams.strategyStartTime);
		c_strategy_endtime.setTime(strategyParams == null ? null : strategyParams.strategyEndTime);
		c_strategy_trigger.setText(strategyParams == null ? null : strategyParams.strategyTrigger);
	}

	/**
	 * Only acts when an order is loaded; in create mode the route and phase keep what the user
	 * chose.
	 */
	private void configureRouteAndPhaseForOrder()
	{
		if (o == null)
			return;
		c_route.setRouteID(o.getRouteID());
		c_phase.setPhaseCode(o.getSnapshot().getPhase(false));
	}

	/**
	 * A null instrument exchange clears the symbol and exchange with empty strings.
	 */
	public void setSymbol(InstrumentExchange instrumentExchange)
	{
		if (instrumentExchange == null)
			instrumentExchangePicker.setSymbol("", "");
		else
			instrumentExchangePicker.setSymbol(XTPMain.getPreferredInstrumentSymbol(instrumentExchange), instrumentExchange.getExchange().getID());
	}

	public void setSymbol(String symbol, String exchangeID)
	{
		instrumentExchangePicker.setSymbol(symbol, exchangeID);
	}

	public InstrumentExchange getInstrumentExchange()
	{
		if (t == null)
			return null;
		return t.getInstrumentExchange();
	}

	/**
	 * Writes "last (bid x ask) currency", showing "?" for any price that is missing; bid and ask
	 * are read for the selected account.
	 */
	private void updatePrices()
	{
		if (t != null)
		{
			HistTick last = t.getLast(), bid = t.getBid(getAccount()), ask = t.getAsk(getAccount());
			String txt = (last == null ? "?" : Util.formatPrice(last.val)) + " (" +
				(bid == null ? "?" : Util.formatPrice(bid.val)) +
				" x " + (ask == null ? "?" : Util.formatPrice(ask.val)) + ") " + t.getInstrumentExchange().getCurrency();
			c_info_price.setText(txt);
		}
		else
			c_info_price.setText("");
	}

	/**
	 * Only changes with any of the three lowest bits of what set refresh the price text, and the
	 * refresh is posted to the event thread.
	 */
	public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask)
	{
		if ((what & 7) != 0)
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						updatePrices();
					}
				});
	}

	/**
	 * Set from getConfig(null) in the constructor and replaced only by setConfig; it is compared
	 * by identity everywhere.
	 */
	private OrderLineConfig currentOrderLineConfig;

	/**
	 * Choosing the current config again does nothing. Otherwise the style name and master exchange
	 * IDs are updated before the rows are rebuilt.
	 */
	public void setConfig(OrderLineConfig setting)
	{
		if (setting != currentOrderLineConfig)
		{
			currentOrderLineConfig = setting;

			updateConfigName();
			setMasterExchangeIDs(currentOrderLineConfig.exchangeIDs);
			recreateGroups();
		}
	}

	/**
	 * Menu listener that switches to the config it was built for.
	 */
	private class OrderLineConfigSelector implements ActionListener
	{
		private OrderLineConfig config;


		public OrderLineConfigSelector(OrderLineConfig config)
		{
			this.config = config;
		}

		public void actionPerformed(ActionEvent ev)
		{
			setConfig(config);
		}
	}

	/**
	 * Shows the config name in upper case followed by a space, or nothing when the config cannot
	 * be changed.
	 */
	private void updateConfigName()
	{
		if (isConfigModifiable())
			lab_settingname.setText(currentOrderLineConfig.name.toUpperCase() + " ");
		else
			lab_settingname.setText("");
	}

	public void setConfigModifiable(boolean configModifiable)
	{
		this.configModifiable = configModifiable;
		updateConfigName();
	}

	public boolean isConfigModifiable()
	{
		return configModifiable;
	}

	/**
	 * The popup menu is built anew on each trigger, so it shows the current configs and hotkey
	 * bindings.
	 */
	private void checkMenu(MouseEvent e)
	{
		JPopupMenu menu = new JPopupMenu();
		menu.setName("OEPPopupMenu");
		JMenuItem mit;
		mit = menu.add(Messages.getString("OrderEntryPanel.clearMenuText"));
		mit.setName("ClearItem");
		mit.addActionListener(this);
		mit.setActionCommand("resetEntry");
		mit.setAccelerator(environment.getHotkeyManager().getKeyStroke(HotkeyManager.OEP_CLEAR));
		if (isConfigModifiable())
		{
			menu.addSeparator();
			JMenu orderLineConfigMenu = new JMenu(Messages.getString("OrderEntryPanel.styleMenuText"));
			orderLineConfigMenu.setName("StyleMenu");
			List<OrderLineConfig> orderLineConfigs = environment.getOrderLineSettings().getOrderLineConfigs();
			boolean foundOne = false;
			for (Iterator<OrderLineConfig> i = orderLineConfigs.iterator(); i.hasNext();)
			{
				OrderLineConfig orderLineConfig = i.next();
				JRadioButtonMenuItem cmit = new JRadioButtonMenuItem(orderLineConfig.toString(), orderLineConfig == currentOrderLineConfig);
				cmit.setName("Style" + orderLineConfig.toString());
				if (orderLineConfig == currentOrderLineConfig)
					foundOne = true;
				cmit.addActionListener(new OrderLineConfigSelector(orderLineConfig));
				orderLineConfigMenu.add(cmit);
			}
			// If the current config is not in the list, the first entry is shown as selected.
			if (!foundOne)
				((JRadioButtonMenuItem)orderLineConfigMenu.getItem(0)).setSelected(true);
			orderLineConfigMenu.addSeparator();

			mit = orderLineConfigMenu.add(Messages.getString("OrderEntryPanel.configureMenuText"));
			mit.setName("ConfigureItem");
			mit.addActionListener(this);
			mit.setActionCommand("pmConfig");
			mit.setAccelerator(environment.getHotkeyManager().getKeyStroke(HotkeyManager.OEP_SETTINGS));

			menu.add(orderLineConfigMenu);
		}
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * The popup trigger is checked on click, press and release, because platforms raise it on
	 * different mouse events.
	 */
	public void mouseClicked(MouseEvent e)
	{
		if (e.isPopupTrigger())
			checkMenu(e);
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		if (e.isPopupTrigger())
			checkMenu(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger())
			checkMenu(e);
	}

	private Account getAccount()
	{
		return c_account.getAccount();
	}

	public void setAccount(Account account)
	{
		c_account.setAccount(account);
	}

	public void setType(int type)
	{
		p_typ.setSelectedIndex(type == Order.TYPE_SELL ? 1 : 0);
	}

	public void setRoute(String route)
	{
		c_route.setRouteID(route);
	}

	public void setSize(int size)
	{
		c_size.setValue(size);
	}

	public void setPrice(double price)
	{
		c_limit.setValue(price);
	}

	public void setStopMode(int stopMode)
	{
		c_stopmode.setStopMode(stopMode);
	}

	public void setRestrictions(String restrictions)
	{
		c_restrictions.setRestrictionID(restrictions);
	}

	public void setExchangeIDs(Collection<String> exchangeIDs)
	{
		instrumentExchangePicker.setExchangeIDs(exchangeIDs);
	}

	public void setMasterExchangeIDs(Collection<String> masterExchangeIDs)
	{
		instrumentExchangePicker.setMasterExchangeIDs(masterExchangeIDs);
	}

	/**
	 * Reads the second row's visibility and the config name only when the config can be changed;
	 * otherwise the stored values are ignored.
	 */
	public void loadOEPSettings(UElement oepEl)
	{
		if (isConfigModifiable())
		{
			setExtended(oepEl.getBooleanAttribute(OEP_EXTENDED_ATTR, false));
			setConfig(environment.getOrderLineSettings().getConfig(oepEl.getAttributeValue(OEP_CONFIG_ATTR)));
		}
	}

	/**
	 * Always creates the child element, but writes the attributes only when the config can be
	 * changed, which matches loadOEPSettings.
	 */
	public UElement saveOEPSettings(UElement parentEl, String name)
	{
		UElement oepEl = parentEl.createChildElement(name);
		if (isConfigModifiable())
		{
			oepEl.setAttribute(OEP_EXTENDED_ATTR, Boolean.toString(isExtended()));
			oepEl.setAttribute(OEP_CONFIG_ATTR, currentOrderLineConfig.toString());
		}
		return oepEl;
	}

	/**
	 * Rebuilds only when the edited config is the one this panel shows.
	 */
	public void orderLineConfigChanged(OrderLineConfig which)
	{
		if (which == currentOrderLineConfig)
		{
			setMasterExchangeIDs(currentOrderLineConfig.exchangeIDs);
			recreateGroups();
		}
	}

	/**
	 * Pairs with setOrder: a panel that gets an order while not displayable registers the listener
	 * here. updateSendButton applies the font and colours that updateSendMode skipped.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		if (o != null)
			environment.getOrderManager().addOrderChangeListener(orderChangeListener);
		updateSendButton();
	}

	/**
	 * Unregisters the listener so that a panel outside the hierarchy receives no order book
	 * events.
	 */
	@Override
	public void removeNotify()
	{
		super.removeNotify();
		if (o != null)
			environment.getOrderManager().removeOrderChangeListener(orderChangeListener);
	}
}
