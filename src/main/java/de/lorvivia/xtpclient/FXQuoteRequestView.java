/*
 * An FX quote-request panel: the user picks a currency pair, enters an amount for one of its two
 * currencies, picks buy or sell, and sends a quote request. The view then waits for the matching
 * order, shows its spot, forward and all-in prices and value date, and can accept that quote. The
 * constructor must build the components before loadSettings, because loadSettings writes into the
 * first spinner. The spinner listeners keep only one amount nonzero and record which spinner is
 * active. sendQR creates a request id, and orderBookChanged matches incoming orders on that id and
 * hands them to handleStateChange on the Swing thread.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.beans.FXCCySelector;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.settings.PriceCheckSettings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public final class FXQuoteRequestView extends XTPView implements OrderManager.OrderChangeListener {
	
	public static Description<FXQuoteRequestView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}
	
	/**
	 * This one description is passed to the superclass, and its ID tags every quote request and
	 * quote acceptance sent from this view.
	 */
	private static final Description<FXQuoteRequestView> VIEW_DESCRIPTION = new Description<FXQuoteRequestView>("fxquoterequest", "FXQuoteRequestView.viewName", FXQuoteRequestView.class, //$NON-NLS-1$ //$NON-NLS-2$
			EnumSet.of(Description.Flag.HAS_INSTRUMENTEXCHANGE, Description.Flag.HAS_ACCOUNT, Description.Flag.OEPROHIBIT, Description.Flag.REQUIRES_ACCOUNT));

	enum BuySell { BUY, SELL };
	/**
	 * Toggled by the flip button; it picks the label texts in setupLabels and the request side in
	 * sendQR.
	 */
	private BuySell mode  = BuySell.BUY;
	
	private OrderSizeSpinner c_size1;
	private OrderSizeSpinner c_size2;
	/**
	 * Refers to the spinner whose listener fired last, even if its value is zero; while it is
	 * null, setupLabels bolds the second label.
	 */
	private OrderSizeSpinner c_size_active;
	private FXCCySelector c_symbol;
	private JLabel lab_info;
	private JLabel lab_size1;
	private JLabel lab_size2;

	private Font regularSizeLabelFont;
	private Font boldSizeLabelFont;
	
	private JLabel lab_price_spot;
	private JLabel lab_price_fwd;
	private JLabel lab_price_allin;
	private JLabel lab_valuedate;
	private JLabel tf_price_spot;
	private JLabel tf_price_fwd;
	private JLabel tf_price_allin;
	private JLabel tf_valuedate;
	private JButton bt_flip;
	private JButton bt_req;
	private JButton bt_trade;
	
	/**
	 * Re-entry guard: resetting the other spinner fires that spinner's listener, which must not
	 * reset this one back or take over as the active spinner.
	 */
	boolean togglingSize;
	
	/**
	 * Stays null until the first request is sent; until then orderBookChanged ignores every order.
	 */
	String currentQRId;
	private Order currentQROrder;
	double lastAllIn;
	/**
	 * Shared by all instances and appended to the id, so two requests sent in the same millisecond
	 * still get different ids.
	 */
	static volatile int qrcnt = 0;

	public FXQuoteRequestView(XTPEnvironment environment, UElement viewEl) {
		super(environment, VIEW_DESCRIPTION);
		initComponents();
		getEnvironment().getOrderManager().addOrderChangeListener(this);
		loadSettings(viewEl);
	}
	
	@Override
	public void cleanup() {
		getEnvironment().getOrderManager().removeOrderChangeListener(this);
	}

	
	@Override
	protected XTPTitleComponent createTBMXTitleComponent() {
		XTPTitleComponent titleComponent = super.createTBMXTitleComponent();
		titleComponent.getInstrumentExchangePicker().setVisible(false);
		return titleComponent;
	}

	
	/**
	 * When the first spinner turns nonzero, the second is cleared so only one amount goes into a
	 * request. For example, entering 1000 here zeroes the second spinner, enables the request
	 * button and bolds the first label; setting it back to 0 disables the request button.
	 */
	class Size1Listener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			if( togglingSize )
				return;
			togglingSize = true;
			double d = c_size1.getSizeAsInt();
			if( d!= 0 ) {
				bt_req.setEnabled(true);
				// This reset fires Size2Listener, which returns at once because togglingSize is
				// already set.
				c_size2.resetValue();
			} else {
				bt_req.setEnabled(false);
			}
			c_size_active = c_size1;
			setupLabels();
			togglingSize = false;
		}
	}
	
	/**
	 * Mirror of Size1Listener: a nonzero second amount clears the first spinner and makes the
	 * second spinner the active one.
	 */
	class Size2Listener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			if( togglingSize )
				return;
			togglingSize = true;
			double d = c_size2.getSizeAsInt();
			if( d!= 0 ) {
				bt_req.setEnabled(true);
				c_size1.resetValue();
			} else {
				bt_req.setEnabled(false);
			}
			c_size_active = c_size2;
			setupLabels();
			togglingSize = false;
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	public void initComponents() {

		// The left grid holds the pair selector and info label across four columns, then the two
		// label and spinner rows, then the flip button.
		JPanel p = new JPanel(new GridBagLayout());
		
		c_symbol = new FXCCySelector(getEnvironment());

		c_size1 = new OrderSizeSpinner(getEnvironment(), null);
		c_size1.setName("c_size1"); //$NON-NLS-1$
		c_size2 = new OrderSizeSpinner(getEnvironment(), null);
		c_size2.setName("c_size2"); //$NON-NLS-1$
		// Both spinners are reset before their listeners are attached, so these resets neither
		// change the active spinner nor enable the request button.
		c_size1.resetValue();
		c_size2.resetValue();
		c_size1.addChangeListener(new Size1Listener());
		c_size2.addChangeListener(new Size2Listener());

		lab_size1 = new JLabel(Messages.getString("FXQuoteRequestView.buyCCY1LabelText")); //$NON-NLS-1$
		lab_size2 = new JLabel(Messages.getString("FXQuoteRequestView.sellCCY2LabelText")); //$NON-NLS-1$
		// Both fonts are derived from the label's default font, so switching between bold and
		// plain keeps its family and size.
		regularSizeLabelFont = lab_size1.getFont().deriveFont(Font.PLAIN);
		boldSizeLabelFont = lab_size1.getFont().deriveFont(Font.BOLD);

		lab_price_spot = new JLabel(Messages.getString("FXQuoteRequestView.spotPriceLabelText")); //$NON-NLS-1$
		lab_price_fwd = new JLabel(Messages.getString("FXQuoteRequestView.forwardsPriceLabelText")); //$NON-NLS-1$
		lab_price_allin = new JLabel(Messages.getString("FXQuoteRequestView.allInPriceLabelText")); //$NON-NLS-1$
		lab_valuedate = new JLabel(Messages.getString("FXQuoteRequestView.valueDateLabelText")); //$NON-NLS-1$

		tf_price_spot = new JLabel(" "); //$NON-NLS-1$
		tf_price_fwd = new JLabel(" "); //$NON-NLS-1$
		tf_price_allin = new JLabel(" "); //$NON-NLS-1$
		tf_valuedate = new JLabel(" "); //$NON-NLS-1$
		bt_flip = new JButton(Messages.getString("FXQuoteRequestView.flipButtonText")); //$NON-NLS-1$
		bt_req = new JButton(Messages.getString("FXQuoteRequestView.requestButtonText")); //$NON-NLS-1$
		// The trade button starts disabled; only handleStateChange enables it, for a matching
		// order that is ACTIVE.
		bt_trade = new JButton(XTPMain.addWithCostsText(Messages.getString("FXQuoteRequestView.tradeButtonText"))); //$NON-NLS-1$
		lab_info = new JLabel(Messages.getString("FXQuoteRequestView.infoLabelText")); //$NON-NLS-1$
		lab_info.setFont(lab_info.getFont().deriveFont(14.f));

		bt_trade.setEnabled(false);
		bt_req.setEnabled(false);
		bt_req.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sendQR();
			}
		});
		bt_trade.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sendFR();
			}
		});

		bt_flip.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if( mode == BuySell.BUY )
					mode = BuySell.SELL;
				else
					mode = BuySell.BUY;
				setupLabels();
			}
		});
		
		// Picking a pair refreshes the texts and points the view's lookup at the pair's instrument
		// exchange, or clears the lookup when there is none.
		c_symbol.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setupLabels();
				FXInstrumentInfo fxii = c_symbol.getFXInstrumentInfo();
				InstrumentExchange ie = fxii == null ? null : fxii.getInstrumentExchange();
				setInstrumentExchangeLookup(ie == null ? null : new SwingInstrumentExchangeLookup(ie));
			}
		});
		
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(1,1,1,1);
		gc.gridx = 0; gc.gridy = 0;
		gc.gridwidth = 4;
		gc.anchor = GridBagConstraints.CENTER;
		p.add(c_symbol, gc);

		gc.gridy++;
		p.add(lab_info, gc);
		
		gc.anchor = GridBagConstraints.EAST;
		gc.gridy++;
		gc.gridx = 0; gc.gridwidth = 1;
		p.add(lab_size1, gc);
		gc.gridy++;
		p.add(lab_size2, gc);

		gc.gridy--;
		gc.gridx++;
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		p.add(c_size1, gc);
		gc.gridy++;
		p.add(c_size2, gc);
	
		gc.gridx = 0; gc.gridy++;
		gc.gridwidth = 2;
		gc.weightx = 0;
		gc.fill = GridBagConstraints.NONE;
		p.add(bt_flip, gc);

		// The right grid has captions in column 0 and values in column 1 on rows 0 to 3; the
		// request and trade buttons span both columns on rows 4 and 5.
		JPanel p_out = new JPanel(new GridBagLayout());
		gc = new GridBagConstraints();
		gc.insets = new Insets(1,1,1,1);
		gc.gridx = 0; gc.gridy = 0;
		gc.anchor = GridBagConstraints.EAST;
		p_out.add(lab_price_spot, gc);
		gc.gridy++;
		p_out.add(lab_price_fwd, gc);
		gc.gridy++;
		p_out.add(lab_price_allin, gc);
		gc.gridy++;
		p_out.add(lab_valuedate, gc);
		gc.gridx = 0; gc.gridwidth = 2; gc.gridy++;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 1;
		p_out.add(bt_req, gc);
		
		gc.gridy++;
		p_out.add(bt_trade, gc);
		
		gc.gridx = 1; gc.gridy = 0;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 1;
		p_out.add(tf_price_spot, gc);
		gc.gridy++;
		p_out.add(tf_price_fwd, gc);
		gc.gridy++;
		p_out.add(tf_price_allin, gc);
		gc.gridy++;
		p_out.add(tf_valuedate, gc);
        
		// The inputs go in column 0 and the results in column 2, with a stretched vertical
		// separator between them in column 1.
		JPanel p_master = new JPanel(new GridBagLayout());
		gc = new GridBagConstraints();
		gc.insets = new Insets(0,5,0,5);
		gc.gridx = 1; gc.gridy = 0;
		gc.fill = GridBagConstraints.VERTICAL;
		gc.weighty = 1;
		p_master.add(new JSeparator(SwingConstants.VERTICAL), gc);
		
		gc.anchor = GridBagConstraints.SOUTH;
		gc.gridx = 0; gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		p_master.add(p, gc);
		gc.gridx = 2;
		p_master.add(p_out, gc);
		
		add(p_master, BorderLayout.CENTER);
	}

	
	/**
	 * Uses placeholder currency and tenor texts when no pair is selected. In buy mode the first
	 * spinner reads as buying the first currency and the second as selling the second currency;
	 * sell mode swaps the two formats. The bold label marks the amount that sendQR will send.
	 */
	protected void setupLabels() {
		
		String ccy1, ccy2, tenor;
		FXInstrumentInfo fxi = c_symbol.getFXInstrumentInfo();

		if( fxi != null ) {
			ccy1 = fxi.getCCY1().toString();
			ccy2 = fxi.getCCY2().toString();
			tenor = fxi.getTenor().toString();
		} else {
			ccy1 = Messages.getString("FXQuoteRequestView.ccy1Text"); //$NON-NLS-1$
			ccy2 = Messages.getString("FXQuoteRequestView.ccy2Text"); //$NON-NLS-1$
			tenor = Messages.getString("FXQuoteRequestView.spotText"); //$NON-NLS-1$
		}

		// Pattern: Buy/Sell Amount CCY1, Sell/Buy Amount CCY2, Spot/Tenor
		if( mode == BuySell.BUY ) {
			lab_size1.setText(MessageFormat.format(Messages.getString("FXQuoteRequestView.buyLabelFormat"), ccy1)); //$NON-NLS-1$
			lab_size2.setText(MessageFormat.format(Messages.getString("FXQuoteRequestView.sellLabelFormat"), ccy2)); //$NON-NLS-1$
			lab_info.setText(MessageFormat.format(Messages.getString("FXQuoteRequestView.buyVsLabelFormat"), ccy1, ccy2, tenor)); //$NON-NLS-1$
		} else {
			lab_size1.setText(MessageFormat.format(Messages.getString("FXQuoteRequestView.sellLabelFormat"), ccy1)); //$NON-NLS-1$
			lab_size2.setText(MessageFormat.format(Messages.getString("FXQuoteRequestView.buyLabelFormat"), ccy2)); //$NON-NLS-1$
			lab_info.setText(MessageFormat.format(Messages.getString("FXQuoteRequestView.sellVsLabelFormat"), ccy1, ccy2, tenor)); //$NON-NLS-1$
		}

		if( c_size_active == c_size1 ) {
			lab_size1.setFont(boldSizeLabelFont);
			lab_size2.setFont(regularSizeLabelFont);
		} else {
			lab_size1.setFont(regularSizeLabelFont);
			lab_size2.setFont(boldSizeLabelFont);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d =super.getPreferredSize();
		// Only the height is capped, at 250; the width stays as the superclass computed it.
		if( d.height > 250 )
			d.height = 250;
		return d;
	}
	
	@Override
	public void loadSettings(UElement viewEl) {
		super.loadSettings(viewEl);
		if( viewEl != null ) {
			// Defaults to 0 when the attribute is absent; only a zero or positive value is written
			// into the first spinner.
			int size = viewEl.getIntegerAttribute("quoteRequestSize", 0); //$NON-NLS-1$
			if( size < 0 ) {
				size = -size;
			} else {
				c_size1.setValue(size);
			}
		}
	}
	
	@Override
	public UElement saveSettings(UElement parentEl) {
		return super.saveSettings(parentEl);
	}
	
	/**
	 * Called on the Swing thread from orderBookChanged. An ACTIVE order enables trading and shows
	 * the ask or bid prices; any other status disables trading but leaves the last prices on
	 * screen.
	 */
	protected void handleStateChange(Order o, Map<String, String> flags ) {
		if( o.getCurrentSimplifiedStatus() == OrderBasicStatus.ACTIVE ) {
			bt_trade.setEnabled(true);
			// TYPE_BUY is the buy side as sent by sendQR, so the ask prices are shown; any other
			// type shows the bid prices.
			if( o.getType() == Order.TYPE_BUY ) {
				tf_price_spot.setText(flags.get(Order.FLAG_QUOTE_REQUEST_FX_ASK_SPOT));
				tf_price_fwd.setText(flags.get(Order.FLAG_QUOTE_REQUEST_FX_ASK_FWD));
				tf_price_allin.setText(flags.get(Order.FLAG_QUOTE_REQUEST_ASK));
				lastAllIn = Double.parseDouble(flags.get(Order.FLAG_QUOTE_REQUEST_ASK));
			} else {
				tf_price_spot.setText(flags.get(Order.FLAG_QUOTE_REQUEST_FX_BID_SPOT));
				tf_price_fwd.setText(flags.get(Order.FLAG_QUOTE_REQUEST_FX_BID_FWD));
				tf_price_allin.setText(flags.get(Order.FLAG_QUOTE_REQUEST_BID));
				lastAllIn = Double.parseDouble(flags.get(Order.FLAG_QUOTE_REQUEST_BID));
			}
			// The value date is replaced only when parsing and formatting give a non-null result,
			// so otherwise the earlier date stays shown.
			String formattedSettle = Util.formatDate(Util.parseYYYYMMDD(flags.get(Order.FLAG_QUOTE_REQUEST_FX_SETTLE)));
			if( formattedSettle != null ) {
				tf_valuedate.setText(formattedSettle);
			}
		} else {
			bt_trade.setEnabled(false);
		}
	}
	

	// ----------------- InstrumentExchangeListener
	@Override
	public void instrumentExchangeLookupChanged(
			SwingInstrumentExchangeLookup lookup) {
		// A null lookup, or a lookup without an instrument exchange, leaves the selector
		// unchanged.
		InstrumentExchange instrumentExchange = lookup == null ? null : lookup.getInstrumentExchange();
		if( instrumentExchange != null ) {
			c_symbol.setInstrumentExchange(instrumentExchange);
		}
	}
	
	// ------------------ OrderChangeListener

	@Override
	public void orderBookChanged(Order o, boolean mayTriggerEvent) {
		// Orders whose QRID flag is missing or belongs to another request are dropped here, before
		// any work is queued for the Swing thread.
		if( currentQRId == null )
			return;
		final Map<String, String> flags = o.getCurrentFlags();
		if( !currentQRId.equals(flags.get("QRID"))) //$NON-NLS-1$
			return;
		// The order is stored at once, outside the Swing thread, so sendFR accepts the most
		// recently matched order even if its screen update is still queued.
		currentQROrder = o;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				handleStateChange( o, flags );
			}
		});
	}

	/**
	 * Resets to a single space, as in initComponents, instead of empty text, so the value rows
	 * keep one line of height.
	 */
	private void clearPrices() {
		tf_price_allin.setText(" "); //$NON-NLS-1$
		tf_price_spot.setText(" "); //$NON-NLS-1$
		tf_price_fwd.setText(" "); //$NON-NLS-1$
		tf_valuedate.setText(" "); //$NON-NLS-1$
	}
	
	protected void sendQR() {
		// The old quote is cleared and trading is disabled before the checks below, so a request
		// that returns early still leaves no stale quote to trade.
		clearPrices();
		bt_trade.setEnabled(false);
		currentQROrder = null;
		FXInstrumentInfo fxi = c_symbol.getFXInstrumentInfo();
		if( fxi == null || getAccount() == null )
			return;
		
		// The id is the current milliseconds, then "$FX$", then the counter; with 12345 ms and a
		// counter at 7 it is "12345$FX$7", and the counter moves to 8.
		currentQRId = String.valueOf(System.currentTimeMillis()) + "$FX$" + qrcnt++; //$NON-NLS-1$
		// The side matches the getType() test in handleStateChange; the
		// extra flag tells which spinner held the amount, "1" for the first currency and "2" for
		// the second.
		TradeNetHandler.sendQuoteRequest(getAccount(), currentQRId,
				mode == BuySell.SELL ? QuoteRequest.QRTYPE_SELL : QuoteRequest.QRTYPE_BUY, 
				fxi.getInstrumentExchange(), 
				String.valueOf(c_size_active.getSizeAsInt()),
				null, null, null,
				Order.FLAG_QUOTE_REQUEST_FX_TCCY + "=" + (c_size_active == c_size1 ? "1" : "2"),  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				VIEW_DESCRIPTION.getID());
	}
	
	/**
	 * Does nothing until a matching order has arrived; disabling the button blocks a second
	 * acceptance until another ACTIVE update enables it again.
	 */
	protected void sendFR() {
		if( currentQROrder == null )
			return;
		bt_trade.setEnabled(false);
		OrderFunction.acceptQuote(environment, currentQROrder, confirmMode(), VIEW_DESCRIPTION.getID());
	}
	
	private int confirmMode() {
		// Gives 0 when the FX warning setting is ALWAYS and 2 for any other setting; acceptQuote
		// receives this value as its confirmation mode.
		return environment.getPriceCheckSettings().getFXCheckSettings().fxWarn == PriceCheckSettings.ConfirmMode.ALWAYS ? 0 : 2;
	}

}
