/*
 * Builds and drives a Swing ticket for entering, viewing and answering off-book trade reports in
 * three modes, chosen by a tab row at the bottom: a MiFID mode and two SWX modes, two-sided and
 * one-sided. Button actions turn the form fields into TradeNetHandler calls, and instrument
 * lookups go out through QuoteNetHandler and come back in quoteLookup. An order to show enters
 * through setOrder, which routes by exchange ID to setOrder_mifid or setOrder_swx;
 * orderBookChanged sends later updates back to setOrder on the event thread. The fields mode, o,
 * tempid, swxRefMarket and swxOriginIsTrade are shared by these paths, and preventSetOrder stops
 * configureMode from refilling the form while a tab is switched in code. SWX member lists are
 * loaded once into static maps that all instances share.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.GeneralComboBox;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.toolkit.Base64;
import de.lorvivia.toolkit.Currency;
import de.lorvivia.toolkit.KV;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderDateSpinner;
import de.lorvivia.xtpclient.orderentry.OrderDualPriceSpinner;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orderentry.OrderTimeSpinner;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderState;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Acts both as the lookup listener that QuoteNetHandler replies to and as an order-book listener,
 * so one instance follows one ticket through its whole life.
 */
public class OrderTicketView extends XTPView implements QuoteNetHandler.LookupListener, OrderManager.OrderChangeListener
{
	/**
	 * Attribute name under which saveSettings stores the mode and loadSettings reads it back.
	 */
	private final static String MODE_ATTR = "mode";
	private final static Description<OrderTicketView> VIEW_DESCRIPTION = new Description<OrderTicketView>("orderticket","OrderTicketView.viewName",OrderTicketView.class,EnumSet.of(Description.Flag.OEPROHIBIT,Description.Flag.REQUIRES_ACCOUNT));
	
	public static Description<OrderTicketView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}
	
	/**
	 * The order of steps matters: loadSettings selects a tab in p_mode and calls configureMode,
	 * which both need the components made by initComponents. The listener is registered last, so
	 * an order update never reaches a half-built form.
	 */
	public OrderTicketView(XTPEnvironment environment,UElement viewEl) {
		super(environment,VIEW_DESCRIPTION);
		setShortTitle(null);
		initComponents();
		loadSettings(viewEl);
		environment.getOrderManager().addOrderChangeListener(this);
	}
	
	/**
	 * The ordinal of each constant must match the index of its tab in p_mode (MiFID 0, two-sided
	 * 1, one-sided 2), because the tab listener and loadSettings convert between them by index.
	 */
	enum Mode { MIFID, SWXTC, SWXRT };
	Mode mode = Mode.MIFID;
	
	/**
	 * Order currently shown, or null while a new ticket is being entered; it decides whether send
	 * creates a new ticket or refers to this order's ID.
	 */
	Order o;
	
	/**
	 * Set by quoteLookup from the last matching exchange in the reply, and sent with SWX tickets
	 * as the reference market.
	 */
	String swxRefMarket; // SWX/SCOSWX/VTX oder null
	/**
	 * True when the shown SWX order came from a trade; it is passed along with sends and
	 * confirmations, and setOrder_swx resets it to false for a new ticket.
	 */
	boolean swxOriginIsTrade;
	
	JButton bt_send,bt_confirm,bt_cancel,bt_capacity,bt_new,bt_delete;
	JLabel lab_depot,lab_kontrahent,lab_member,lab_exchange,lab_capacity;
	JPanel buyPanel,sellPanel;
	JPanel panel_flags;
	JLabel lab_origMatchId;
	
	private JTabbedPane p_typ,p_mode;
	private OrderSizeSpinner c_size;
	private OrderDualPriceSpinner c_price;
	private OrderDateSpinner c_date;
	private OrderTimeSpinner c_time;
	JTextField tf_instrument;
	JLabel lab_instrument;
	JLabel lab_info;
	JLabel lab_currency;
	JPanel panel_currency;
	JComboBox comb_exchange,
	          comb_depot,
	          comb_contrahent,
	          comb_currency,
	          comb_member,
	          comb_capacity;
	JTextField tf_origMatchId;
	JCheckBox	cb_nonmarket,
				cb_negotiated,
				cb_block;
	JTextField tf_externid;
	
	JLabel lab_ttcodes;
	JPanel panel_ttcodes;
	JCheckBox cb_six_tradeflag_specialPrice;
	JCheckBox cb_six_tradeflag_defer;
	GeneralComboBox<String> comb_six_tradetype;
	
	/**
	 * Accepts exactly 12 characters: two letters, any nine characters, then a digit. For example
	 * "ab1234567890" passes, and because shouldYieldFocus then upper-cases it, the field ends up
	 * as "AB1234567890".
	 */
	class ISINVerifier extends InputVerifier {
		@Override
		public boolean verify(JComponent input) {
			String txt=((JTextField)input).getText();
			return txt.matches("[a-zA-Z]{2}.........[0-9]");
		}
		@Override
		public boolean shouldYieldFocus(JComponent input) {
			String txt=((JTextField)input).getText();
			if (! verify(input)) {
				QuoteNetHandler.doLookup(OrderTicketView.this,QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGES,txt);
				return false;
			} else {
				String uc=txt.toUpperCase();
				if (!uc.equals(txt)) {
					((JTextField)input).setText(uc);
				}
				return super.shouldYieldFocus(input);
			}
		}
	}
	
	/**
	 * Send is enabled only for a valid code, a size above 0 and a price above 0, and only for a
	 * new ticket or an order that isModifiable allows. A shown order that is no longer modifiable
	 * keeps send disabled even with valid fields.
	 */
	void verifySend() {
		if (new ISINVerifier().verify(tf_instrument) && c_size.getSizeAsInt()>0 && c_price.getDoubleValue()>0 && (o==null||isModifiable())){
			bt_send.setEnabled(true);
		} else {
			bt_send.setEnabled(false);
		}
	}
	
	/**
	 * Rejects an insertion as a whole if the text would grow beyond 63 characters; it does not
	 * truncate. With 60 characters present, pasting 5 more inserts nothing.
	 */
	static class LimitingDocument extends PlainDocument {
		@Override
		public void insertString(int offs, String text, AttributeSet attrs) throws BadLocationException {
			if (text!=null && ( getLength()+text.length()>63)) {
				return;
			}
			super.insertString(offs, text, attrs);
		}
	}
	
	private void initExchangeList() {
		comb_exchange.addItem("OTC");
	}
	
	private void initAccounts() {
		synchronized(Account.class) {
			for (Account acc:Account.getAccountList()) {
				comb_depot.addItem(acc.getID());
			}
		}
	}
	
	/**
	 * The own-account entry comes first, so it is the default selection, followed by the entries
	 * of KV.kv in their given order.
	 */
	private void initKontrahent() {
		comb_contrahent.addItem("Eigenhandel");
		for (String kv:KV.kv) {
			comb_contrahent.addItem(kv);
		}
	}
	
	/**
	 * initswxmembers loads the shared list only once; later views reuse the static array.
	 */
	private void initMember() {
		initswxmembers();
		for( String m:swxmembers ) {
			comb_member.addItem(m);
		}
	}
	
	/**
	 * Installed on the first text field inside each input, so tabbing into a field selects its
	 * content for overwriting. Losing focus re-runs verifySend, which keeps the send button in
	 * step with what was typed.
	 */
	private final class FocusSelectionHandler extends FocusAdapter {
		@Override
		public void focusGained(FocusEvent e) {
			Component fcc=e.getComponent();
			if (fcc instanceof JTextField) {
				((JTextField)fcc).selectAll();
			}
		}
		/**
		 * Depth-first search of the component tree. For a spinner this finds its editor's text
		 * field; null means the component holds no text field, and install then adds nothing.
		 */
		private JTextField findJTextField(Component comp) {
			if (comp instanceof JTextField) {
				return ((JTextField)comp);
			} else {
				if (comp instanceof Container) {
					Container pc=(Container)comp;
					Component[] comps=pc.getComponents();
					for (int c=0;c<comps.length;c++) {
						JTextField result=findJTextField(comps[c]);
						if (result!=null) {
							return result;
						}
					}
				}
			}
			return null;
		}
		public void install(Component c) {
			JTextField tf=findJTextField(c);
			if (tf!=null) {
				tf.addFocusListener(this);
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			verifySend();
		}
	}
	
	private FocusSelectionHandler focusSelectionHandler=new FocusSelectionHandler();
	
	private static final Font SMALL_FONT=new Font("SansSerif",Font.PLAIN,9);
	
	/**
	 * While true, configureMode changes visibility only and does not call setOrder; it guards the
	 * tab switches made inside setOrder and capacityChangeTicket against re-entry and against a
	 * reset of the fields.
	 */
	private boolean preventSetOrder;
	
	/**
	 * Shared by all views so that two tickets created in the same millisecond still get different
	 * temporary IDs.
	 */
	static volatile int otcnt=0;
	/**
	 * Temporary ID of the last ticket sent without an order. orderBookChanged compares it with
	 * each order's QRID to adopt the server's order, then clears it.
	 */
	String tempid;
	
	/**
	 * Two lookups are started: one that also rewrites the field to the ISIN, and one that fills
	 * the name label. Their replies may arrive in either order, so the reference market appended
	 * to the name can be the one from the previous lookup.
	 */
	void lookupInstrument() {
		String is=tf_instrument.getText().trim();
		if (is.length()==0) {
			return;
		}
		lab_instrument.setText("Looking up...");
		QuoteNetHandler.doLookup(OrderTicketView.this,QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGES,is);
		QuoteNetHandler.doLookup(OrderTicketView.this,QuoteNetHandler.LOOKUP_INSTRUMENT,is);
	}
	
	/**
	 * EUR is selected while the list is built, so it is the default if that code is present.
	 */
	private void initCurrencies() {
		for (Currency c:Currency.getCurrencies()) {
			comb_currency.addItem(c);
			if ("EUR".equals(c.getCode())) comb_currency.setSelectedItem(c);
		}
	}
	
	/**
	 * A null argument keeps the current mode, which lets the constructor apply the default without
	 * changing it.
	 */
	private void configureMode(Mode nm) {
		if (nm!=null) mode=nm;
		boolean vswx=false,vswx_tc=false;
		// SWXTC falls through on purpose: it sets both flags, while SWXRT sets only vswx and MIFID
		// sets neither. Two-sided mode therefore shows everything one-sided mode shows, plus
		// member, confirm and delete.
		switch(mode) {
		case SWXTC: vswx_tc=true;
		case SWXRT: vswx=true;break;
		}
		lab_capacity.setVisible(vswx);
		comb_capacity.setVisible(vswx);
		lab_exchange.setVisible(!vswx);
		comb_exchange.setVisible(!vswx);
		lab_depot.setVisible(!vswx);
		comb_depot.setVisible(!vswx);
		lab_kontrahent.setVisible(!vswx);
		comb_contrahent.setVisible(!vswx);
		lab_member.setVisible(vswx_tc);
		comb_member.setVisible(vswx_tc);
		lab_origMatchId.setVisible(vswx);
		tf_origMatchId.setVisible(vswx);
		lab_ttcodes.setVisible(vswx);
		panel_ttcodes.setVisible(vswx);
		// The SWX modes show the currency as read-only text filled by quoteLookup; MiFID shows the
		// editable currency combo.
		if (vswx) {
			((CardLayout)panel_currency.getLayout()).last(panel_currency);
		} else {
			((CardLayout)panel_currency.getLayout()).first(panel_currency);
		}
		cb_block.setVisible(!vswx);
		cb_negotiated.setVisible(!vswx);
		cb_nonmarket.setVisible(!vswx);
		bt_confirm.setVisible(vswx_tc);
		bt_delete.setVisible(vswx_tc);
		bt_capacity.setVisible(vswx);
		// The trade-type list is rebuilt on each SWX mode change so its indexes match what gets
		// sent: 0 OnExchange and 1 OffExchange in both SWX modes, and 2 Correction only in
		// one-sided mode.
		if (vswx_tc || vswx) {
			comb_six_tradetype.removeAllItems();
			comb_six_tradetype.addSafeItem("OnExchange");
			comb_six_tradetype.addSafeItem("OffExchange");
		}
		if (vswx&&!vswx_tc) {
			comb_six_tradetype.addSafeItem("Correction");
		}
		panel_flags.setVisible(!vswx);
		bt_cancel.setVisible(vswx);
		// Re-applies the shown order, or resets the form when there is none, so the newly visible
		// fields get their values.
		if (!preventSetOrder)
			setOrder(o); // force update
	}
	
	private void initComponents() {
		
		c_size=new OrderSizeSpinner(environment,null);
		c_price=new OrderDualPriceSpinner(environment);
		c_date=new OrderDateSpinner(null, Util.getEndOfToday().getTime());
		c_time=new OrderTimeSpinner("HH:mm",12);
		tf_instrument=new JTextField(12);
		// Focus cannot leave the instrument field until the code is valid; see ISINVerifier.
		tf_instrument.setInputVerifier(new ISINVerifier());
		lab_info=new JLabel();
		lab_info.setBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.black),new EmptyBorder(1,2,1,2)));
		lab_info.setFont(lab_info.getFont().deriveFont(14.0f));
		comb_exchange=new JComboBox();
		comb_exchange.setEditable(true);
		initExchangeList();
		comb_depot=new JComboBox();
		comb_depot.setEditable(true);
		((JTextField)comb_depot.getEditor().getEditorComponent()).setDocument(new LimitingDocument());
		initAccounts();
		comb_contrahent=new JComboBox();
		comb_contrahent.setEditable(true);
		((JTextField)comb_contrahent.getEditor().getEditorComponent()).setDocument(new LimitingDocument());
		initKontrahent();
		comb_member=new JComboBox();
		initMember();
		tf_origMatchId=new JTextField();
		comb_currency=new JComboBox();
		comb_depot.setEditable(true);
		initCurrencies();
		lab_currency=new JLabel("---");
		comb_capacity=new JComboBox();
		comb_capacity.addItem("Kundenhandel");
		comb_capacity.addItem("Eigenhandel");
		cb_nonmarket=new JCheckBox("NHT_kursFlagKEZ?");
		cb_negotiated=new JCheckBox("ausgehandelter Preis?");
		cb_block=new JCheckBox("NHT_festpreisKEZ?");
		lab_instrument=new JLabel(" ");
		lab_instrument.setFont(SMALL_FONT);
		
		tf_externid=new JTextField(20);
		tf_externid.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchExternID(tf_externid.getText());
			}
		});

		// Each listener is attached to the text field found inside the component, so spinners and
		// editable combos get it on their editor.
		focusSelectionHandler.install(c_size);
		focusSelectionHandler.install(c_price);
		focusSelectionHandler.install(tf_instrument);
		focusSelectionHandler.install(comb_exchange);
		focusSelectionHandler.install(comb_depot);
		focusSelectionHandler.install(comb_contrahent);
		focusSelectionHandler.install(c_date);
		focusSelectionHandler.install(c_time);
		
		// Each row of the grid below holds a label in column 0 and its input in column 1. The
		// extra row steps leave room for the instrument name and the flags panel, which have no
		// label.
		panel_flags=new JPanel(new GridLayout(3,1));
		panel_flags.setOpaque(false);
		panel_flags.add(cb_block);
		panel_flags.add(cb_nonmarket);
		panel_flags.add(cb_negotiated);
		
		JPanel p=new JPanel(new GridBagLayout());
		p.setOpaque(false);
		GridBagConstraints gc=new GridBagConstraints();
		gc.insets=new Insets(1,2,1,2);
		gc.gridwidth=1;
		gc.weightx=0.0;
		gc.gridx=0;
		gc.gridy=1;
		gc.anchor=GridBagConstraints.EAST;
		
		p.add(new JLabel("Stück:"),gc);
		gc.gridy++;
		p.add(new JLabel("Instrument:"),gc);
		gc.gridy++;
		gc.gridy++;
		p.add(lab_exchange=new JLabel("Börsenplatz:"),gc);
		gc.gridy++;
		p.add(new JLabel("Preis:"),gc);
		gc.gridy++;
		p.add(lab_depot=new JLabel("für Depot:"),gc);
		gc.gridy++;
		p.add(lab_kontrahent=new JLabel("von Kontrahent:"),gc);
		gc.gridy++;
		p.add(lab_member=new JLabel("Member:"),gc);
		gc.gridy++;
		p.add(lab_origMatchId=new JLabel("OrigTradeMatchID:"),gc);
		gc.gridy++;
		p.add(new JLabel("Zeit:"),gc);
		gc.gridy++;
		p.add(lab_capacity=new JLabel("Capacity:"),gc);
		gc.gridy++;
		gc.gridy++;
		p.add(lab_ttcodes=new JLabel("Trade Typ:"),gc);
		gc.gridy++;
		p.add(new JLabel("Externe Ref:"),gc);
		gc.gridy++;
		
		// The second column starts again at row 1 so that each input lines up with the label added
		// above.
		gc.gridy=1;
		gc.gridx++;
		gc.weightx=1.0;
		gc.fill=GridBagConstraints.HORIZONTAL;
		p.add(c_size,gc);
		gc.gridy++;
		p.add(tf_instrument,gc);
		gc.gridy++;
		p.add(lab_instrument,gc);
		gc.gridy++;
		p.add(comb_exchange,gc);
		gc.gridy++;
		
		JPanel panel_price=new JPanel(new BorderLayout());
		panel_price.setOpaque(false);
		panel_price.add(c_price,BorderLayout.CENTER);
		// Card "EDIT" holds the currency combo and card "STATIC" the label; configureMode flips
		// between them with first and last, so the order of these two adds matters.
		panel_currency=new JPanel(new CardLayout());
		panel_currency.setOpaque(false);
		panel_currency.add(comb_currency,"EDIT");
		panel_currency.add(lab_currency,"STATIC");
		panel_price.add(panel_currency,BorderLayout.EAST);
		p.add(panel_price,gc);
		gc.gridy++;
		p.add(comb_depot,gc);
		gc.gridy++;
		p.add(comb_contrahent,gc);
		gc.gridy++;
		p.add(comb_member,gc);
		gc.gridy++;
		p.add(tf_origMatchId,gc);
		
		// The time spinner is added at x 0 and the date at x 2, with the label placed between them
		// at x 1 afterwards.
		JPanel panel_datetime=new JPanel(new GridBagLayout());
		panel_datetime.setOpaque(false);
		GridBagConstraints gcdt=new GridBagConstraints();
		gcdt.gridx=0;
		gcdt.weightx=1.0;
		gcdt.fill=GridBagConstraints.HORIZONTAL;
		panel_datetime.add(c_time,gcdt);
		gcdt.gridx=2;
		panel_datetime.add(c_date,gcdt);
		gcdt.gridx=1;
		gcdt.weightx=0.0;
		gcdt.insets=new Insets(1,4,0,1);
		panel_datetime.add(new JLabel("Datum:"),gcdt);
		
		gc.gridy++;
		p.add(panel_datetime,gc);
		
		gc.gridy++;
		p.add(comb_capacity,gc);
		gc.gridy++;
		p.add(panel_flags,gc);
		
		gc.gridy++;
		panel_ttcodes=new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
		panel_ttcodes.setOpaque(false);
		p.add(panel_ttcodes,gc);
		cb_six_tradeflag_specialPrice=new JCheckBox("Special Price?");
		cb_six_tradeflag_defer=new JCheckBox("Defer Publication?");
		comb_six_tradetype=new GeneralComboBox<String>();
		panel_ttcodes.add(comb_six_tradetype);
		panel_ttcodes.add(cb_six_tradeflag_specialPrice);
		panel_ttcodes.add(cb_six_tradeflag_defer);
		gc.gridy++;
		p.add(tf_externid,gc);
		
		gc.gridx=0;
		gc.gridy++;
		gc.weightx=1.0;
		gc.gridwidth=2;
		gc.weighty=1.0;
		gc.fill=GridBagConstraints.BOTH;
		p.add(lab_info,gc);
		
		bt_send=new JButton("Absenden");
		bt_confirm=new JButton("Bestätigen");
		bt_cancel=new JButton("Stornieren");
		bt_capacity=new JButton("Capacity");
		bt_delete=new JButton("Löschen");
		bt_new=new JButton("Neu");
		
		p_mode=new JTabbedPane(JTabbedPane.BOTTOM);
		p_mode.setName("p_mode");
		p_mode.add("MiFID - NHT",Box.createHorizontalStrut(300));
		p_mode.add("SIX - Two-sided Trade Report",Box.createHorizontalStrut(300));
		p_mode.add("SIX - One-sided Trade Report",Box.createHorizontalStrut(300));
		
		// Maps the selected tab index straight onto the Mode constant, which depends on the enum
		// order matching the tab order.
		p_mode.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				configureMode(Mode.values()[p_mode.getSelectedIndex()]);
			}
		});
		
		p_typ=new JTabbedPane(JTabbedPane.TOP);
		p_typ.putClientProperty("disableRolloverEffect", Boolean.TRUE);
		p_typ.setName("p_typ");
		
		buyPanel=new JPanel(new BorderLayout());
		buyPanel.setBackground(XTPSkin.getInstance().getGreenBackground());
		buyPanel.add(p,BorderLayout.CENTER);
		buyPanel.setBorder(new EmptyBorder(0,0,0,0));
		buyPanel.setFocusable(false);
		
		sellPanel=new JPanel(new BorderLayout());
		sellPanel.setBackground(XTPSkin.getInstance().getRedBackground());
		sellPanel.setBorder(new EmptyBorder(0,0,0,0));
		sellPanel.setFocusable(false);
		
		p_typ.add("Kauf",buyPanel);
		p_typ.add("Verkauf",sellPanel);
		p_typ.setBackgroundAt(0,XTPSkin.getInstance().getGreenBackground());
		p_typ.setBackgroundAt(1,XTPSkin.getInstance().getRedBackground());
		// A single form panel is moved between the buy and sell tabs instead of being duplicated,
		// so all entered values survive a side change. Focus is saved first and requested again
		// afterwards because moving the panel takes it away; if the immediate request fails, a
		// second one is queued on the event thread.
		p_typ.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				KeyboardFocusManager kfm=KeyboardFocusManager.getCurrentKeyboardFocusManager();
				Component fc=kfm.getFocusOwner();
				if (p_typ.getSelectedIndex()==0) {
					sellPanel.remove(p);
					buyPanel.add(p);
					lab_depot.setText("für Depot");
					lab_kontrahent.setText("von Kontrahent");
				} else {
					buyPanel.remove(p);
					sellPanel.add(p);
					lab_depot.setText("aus Depot");
					lab_kontrahent.setText("an Kontrahent");
				}
				p_typ.validate();
				if (fc!=null) {
					boolean rc=fc.requestFocusInWindow();
					if (!rc) {
						final Component fcc=fc;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								fcc.requestFocusInWindow();
							}
						});
					}
				}
			}
		});
		add(p_typ,BorderLayout.CENTER);
		
		JPanel panel_bottom=new JPanel(new BorderLayout());
		JPanel panel_but=new JPanel(new GridLayout(1,4,2,0));
		panel_but.add(bt_send);
		panel_but.add(bt_confirm);
		panel_but.add(bt_delete);
		panel_but.add(bt_capacity);
		panel_but.add(bt_cancel);
		panel_but.add(bt_new);
		panel_bottom.add(panel_but,BorderLayout.NORTH);
		panel_bottom.add(p_mode,BorderLayout.SOUTH);
		add(panel_bottom,BorderLayout.SOUTH);
		
		bt_send.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendTicket(false);
			}
		});
		// In MiFID mode confirming resends the ticket with the final flag set; in SWX modes it
		// answers an incoming report instead.
		bt_confirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (mode==Mode.MIFID)
					sendTicket(true);
				else
					rejectOrConfirmTicket(true);
			}
		});
		bt_cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelTicket();
			}
		});
		bt_capacity.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				capacityChangeTicket();
			}
		});
		bt_delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteTicket();
			}
		});
		bt_new.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setOrder(null);
			}
		});
		// Leaving the instrument field starts the lookups that fill the name and, in SWX modes,
		// the reference market and currency.
		tf_instrument.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				lookupInstrument();
			}
		});
		
		// The negotiated-price flag is shown but kept off and not editable here; setOrder_mifid
		// may still tick it from an order's flags.
		cb_negotiated.setEnabled(false);
		cb_negotiated.setSelected(false);
		c_date.setEnabled(false);
		
		// configureMode runs first, so the mode fields are set up before setOrder(null) fills the
		// defaults for that mode.
		configureMode(null); // default = MiFID
		setOrder(null); // reset inputs to defaults
	}
	
	/**
	 * Looks up the reference as typed first, then with an "ATLA:" prefix; the error dialog shows
	 * the prefixed form once both lookups fail.
	 */
	protected void searchExternID(String eid) {
		Order o=environment.getOrderManager().findOrderByExternID(eid);
		if (o==null) {
			eid="ATLA:"+eid;
			o=environment.getOrderManager().findOrderByExternID(eid);
		}
		if (o==null) {
			JOptionPane.showMessageDialog(this, "Meldung mit externer Geschäftsnummer "+eid+" nicht auffindbar!", "Suche", JOptionPane.ERROR_MESSAGE);
		} else {
			setOrder(o);
		}
	}

	/**
	 * A new ticket has no order ID, so a temporary ID is made to find the server's order later in
	 * orderBookChanged. Sending an existing order keeps its ID and reuses the current tempid.
	 */
	void sendTicket(boolean confirm) {
		// send order
		if (o==null) {
			// Base-36 time in milliseconds, an underscore, then the base-36 counter. For example
			// counter value 35 gives the suffix "_z".
			tempid="OTV"+Long.toString(System.currentTimeMillis(),36)+"_"+Integer.toString(otcnt++,36);
		}
		// The date comes from the date spinner and the time of day from the time spinner. Copying
		// YEAR and DAY_OF_YEAR from d into t keeps t's hours and minutes, so a 14:30 time with
		// date D becomes 14:30 on day D.
		Calendar d=Calendar.getInstance();
		d.setTime((Date)c_date.getValue());
		Calendar t=Calendar.getInstance();
		t.setTime((Date)c_time.getValue());
		t.set(Calendar.YEAR, d.get(Calendar.YEAR));
		t.set(Calendar.DAY_OF_YEAR, d.get(Calendar.DAY_OF_YEAR));
		// okay, send order
		if (mode==Mode.MIFID) {
			// find an account to use for the order, default account
			Account use=environment.getAccountManager().getDefaultAccount();
			// but if we can find a KTO2800[0-9], prefer this one
			synchronized(Account.class) {
				// The first account whose ID is KTO2800 followed by one digit wins over the
				// default; with none present the default account is used.
				for (Account a:Account.getAccountList()) {
					if (a.getID().matches("KTO2800[0-9]")) {
						use=a;
						break;
					}
				}
			}
			// Each argument is commented with the name it fills; the trailing nulls, false and 0
			// leave the SWX-only parameters unused in MiFID mode.
			TradeNetHandler.sendOrderTicket(o!=null?o.getID():null,tempid,
				p_typ.getSelectedIndex()==0?Order.TYPE_BUY:Order.TYPE_SELL, // buysell
				tf_instrument.getText(), // isin
				"MIFID", // venue wird serverseitig verwendet
				c_size.getValue().toString(), // stk
				c_price.getStringValue(), // price
				comb_currency.getSelectedItem().toString(), // curr
				use, // account
				comb_depot.getEditor().getItem().toString(), // depot
				comb_contrahent.getEditor().getItem().toString(), // contcode
				"Au", // venue
				cb_block.isSelected(),
				cb_negotiated.isSelected(),
				cb_nonmarket.isSelected(),
				t.getTime(),
				confirm, // final
				null,null,null,null,false,0,false,false);
		} else if (mode==Mode.SWXRT) {
			// One-sided tickets always start a new report (no order ID) and take their account
			// from a system property with a built-in default ID.
			Account use=Account.getAccount(System.getProperty("tbmx.client.orderticket.swxtcaccount","KTO28010"));
			TradeNetHandler.sendOrderTicket(null,tempid,
				p_typ.getSelectedIndex()==0?Order.TYPE_BUY:Order.TYPE_SELL, // buysell
				tf_instrument.getText(), // isin
				"SWXTC", // venue wird serverseitig verwendet
				c_size.getValue().toString(), // stk
				c_price.getStringValue(), // price
				null, // curr
				use, // account
				null, // depot
				null, // contcode
				null, // venue
				null, // block
				null, // negprice
				null, // nmt
				t.getTime(),
				null, // final
				comb_capacity.getSelectedIndex()==1 ? Boolean.TRUE : Boolean.FALSE,
				swxRefMarket, // reference market from instrument lookup
				tf_origMatchId.getText(), // orig tradematchid
				tf_externid.getText(),
				swxOriginIsTrade,
				comb_six_tradetype.getSelectedIndex(),
				cb_six_tradeflag_defer.isSelected(),
				cb_six_tradeflag_specialPrice.isSelected()
			);
		} else if (mode==Mode.SWXTC) {
			Account use=Account.getAccount(System.getProperty("tbmx.client.orderticket.swxtcaccount","KTO28010"));
			// Two-sided mode passes the numeric counterparty ID of the selected member label,
			// taken from memberToCptyId, in place of the MiFID counterparty code.
			TradeNetHandler.sendOrderTicket(null,tempid,
				p_typ.getSelectedIndex()==0?Order.TYPE_BUY:Order.TYPE_SELL, // buysell
				tf_instrument.getText(), // isin
				"SWXTC", // venue wird serverseitig verwendet
				c_size.getValue().toString(), // stk
				c_price.getStringValue(), // price
				null, // curr
				use, // account
				null, // depot
				memberToCptyId.get(comb_member.getSelectedItem().toString()).toString(), // cptyid
				null, // venue
				null, // block
				null, // negprice
				null, // nmt
				t.getTime(),
				null, // final
				comb_capacity.getSelectedIndex()==1 ? Boolean.TRUE : Boolean.FALSE,
				swxRefMarket, // reference market from instrument lookup
				tf_origMatchId.getText(), // orig tradematchid
				tf_externid.getText(),
				swxOriginIsTrade,
				comb_six_tradetype.getSelectedIndex(),
				cb_six_tradeflag_defer.isSelected(),
				cb_six_tradeflag_specialPrice.isSelected()
			);
		}
		// The buttons stay disabled until the server's answer reaches setOrder through
		// orderBookChanged, which enables them again according to the new order state.
		bt_send.setEnabled(false);
		bt_confirm.setEnabled(false);
		bt_cancel.setEnabled(false);
	}

	/**
	 * Reuses one-sided mode to send a correction against an existing trade with only the capacity
	 * changed.
	 */
	void capacityChangeTicket() {
		// only supported in SWX modes with an existing order
		if (o!=null&&(mode==Mode.SWXRT||mode==Mode.SWXTC)) {
			// this is cancellation of an existing trade only with
			// another capacity
			preventSetOrder=true;
			// preventSetOrder keeps configureMode from re-applying o while the tab switches, so
			// the values of the shown order stay in the form.
			p_mode.setSelectedIndex(2);
			p_mode.setEnabled(false);
			preventSetOrder=false;
			// Index 2 is Correction, which exists only in the one-sided list that configureMode
			// has just built.
			comb_six_tradetype.setSelectedIndex(2);
			comb_capacity.setEnabled(true);
			bt_send.setEnabled(true);
			bt_cancel.setEnabled(false);
			bt_capacity.setEnabled(false);
			cb_six_tradeflag_specialPrice.setSelected(false);
			cb_six_tradeflag_specialPrice.setEnabled(false);
			cb_six_tradeflag_defer.setSelected(false);
			cb_six_tradeflag_defer.setEnabled(false);
			tf_origMatchId.setEnabled(false);
			setTitle(VIEW_DESCRIPTION.getName()+": Capacity-Change "+tf_origMatchId.getText());
		}
	}
	
	/**
	 * Does nothing when no order is shown.
	 */
	void cancelTicket() {
		if (o!=null) {
			if (mode!=Mode.SWXRT && mode!=Mode.SWXTC) {
				// direct cancellation
				TradeNetHandler.cancelOrder(o.getID(),"OT");
				// in any case disable the ticket
				bt_send.setEnabled(false);
				bt_confirm.setEnabled(false);
				bt_cancel.setEnabled(false);
			} else {
				// in SWX mode, this is cancellation of an existing 
				// trade. to do this, we'll setup a trade ticket
				// with reverse direction.
				if (p_typ.getSelectedIndex()==0)
					p_typ.setSelectedIndex(1);
				else
					p_typ.setSelectedIndex(0);
				// if OrigTradeMatchID is set, we'll send directly
				if (tf_origMatchId.getText().length()>0) {
					sendTicket(false);
				} else {
					// otherwise focus the OrigTradeMatchID field
					tf_origMatchId.requestFocusInWindow();
					// and also beep, to signal the user input is required
					Util.beep();
				}
			}
		}
	}
	
	/**
	 * resend becomes true if any recorded state is the filled state, so answering an already
	 * executed report tells the server it is a repeat.
	 */
	void rejectOrConfirmTicket(boolean confirm) {
		bt_confirm.setEnabled(false);
		if (o!=null) {
			// resend if the order was already filled
			OrderState[] states=o.getStates();
			boolean resend=false;
			for (OrderState os:states) if (Order.FILLED_STATE==os.state) resend=true;
			// send reply
			TradeNetHandler.sendOrderTicketConfirmation(o.getID(),confirm,o.getCurrentFlag("EXCH"),o.getCurrentFlag("TT"),
					comb_capacity.getSelectedIndex()==1 ? Boolean.TRUE : Boolean.FALSE,
					resend, // resend
					swxOriginIsTrade,
					tf_externid.getText()
			);
		}
	}
	
	/**
	 * Only two-sided mode shows this button; the request is the same cancellation MiFID mode
	 * sends, under the "OT" code.
	 */
	void deleteTicket() {
		if (o!=null) {
			TradeNetHandler.cancelOrder(o.getID(),"OT");
			bt_send.setEnabled(false);
			bt_confirm.setEnabled(false);
			bt_cancel.setEnabled(false);
		}
	}
	
	/**
	 * Only the mode is added to the base settings, and only when the base class returned an
	 * element.
	 */
	@Override
	public UElement saveSettings(UElement parentEl) {
		UElement viewEl=super.saveSettings(parentEl);
		if (viewEl!=null) {
			viewEl.setAttribute(MODE_ATTR,mode.toString());
		}
		return viewEl;
	}
	
	@Override
	public void loadSettings(UElement viewEl) {
		super.loadSettings(viewEl);
		if (viewEl!=null) {
			// The saved name must be one of the Mode constants or valueOf throws
			// IllegalArgumentException; a missing attribute falls back to MIFID.
			mode=Mode.valueOf(viewEl.getAttribute(MODE_ATTR,Mode.MIFID.toString()));
			p_mode.setSelectedIndex(mode.ordinal());
			configureMode(mode);
		}
	}

	/**
	 * Pinning the maximum height to the minimum height lets the view grow in width only.
	 */
	@Override
	public Dimension getMaximumSize() {
		Dimension maxd=super.getMaximumSize();
		Dimension mind=super.getMinimumSize();
		maxd.height=mind.height; // only allow it to extend horizontally
		return maxd;
	}

	/**
	 * Handles both lookup kinds started by lookupInstrument and the verifier; replies of other
	 * types and empty replies are ignored.
	 */
	@Override
	public void quoteLookup(LookupEvent event) {
		LookupElement le=event.getReply();
		if (le!=null) {
			if (le instanceof Instrument) {
				Instrument i=(Instrument)le;
				String l=i.getName();
				// The reference market shown is whatever the last instrument-exchanges reply set,
				// which may be stale if this reply arrives first.
				if (swxRefMarket!=null) l=l+" ("+swxRefMarket+")";
				lab_instrument.setText(l);
			} else
			if (le instanceof InstrumentExchanges) {
				InstrumentExchanges ie=(InstrumentExchanges)le;
				if (ie.size()>0) {
					// Writing the ISIN and transferring focus lets a typed name or symbol pass the
					// verifier and move the cursor on in one step.
					tf_instrument.setText(ie.get(0).getInstrument().getISIN());
					tf_instrument.transferFocus();
					// try to predict and auto fill reference market
					// and currency from the swiss exchanges
					swxRefMarket=null;
					// Every listed exchange is checked, so when several reference markets match,
					// the last one in the reply sets both the market and the currency label.
					for (InstrumentExchange ex:ie) {
						String exname=ex.getExchangeSymbol();
						if (!"SWX".equals(exname)&&!"SCOSWX".equals(exname)&&!"VTX".equals(exname)) continue;
						swxRefMarket=exname;
						lab_currency.setText(ex.getCurrency());
						// no break, let's check all exchanges
					}
				}
			}
		}
	}

	@Override
	public void quoteDisconnected() {
	}

	/**
	 * Goes through the states in stored order and the first match decides. An earlier active,
	 * filled, canceled or expired state gives false; a create-received state met before any of
	 * those gives true; no match, including an empty list, gives false.
	 */
	boolean isConfirmable(Order o) {
		for (OrderState s:o.getStates()) {
			if (o.ACTIVE_STATE==s.state) 
				return false;
			if (o.FILLED_STATE==s.state)
				return false;
			if (o.CANCELED_STATE==s.state)
				return false;
			if (o.EXPIRED_STATE==s.state)
				return false;
			if (o.CREATE_RCVD_STATE==s.state)
				return true;
		}
		return false;
	}

	/**
	 * Without an order nothing is modifiable. In SWX modes an order that ended with executions
	 * counts as modifiable too, so it can be reported again or reversed.
	 */
	boolean isModifiable() {
		if (o==null) return false; // default unallowed
		boolean isModifiable=o.isModifiable();
		if (mode!=Mode.MIFID&&o.getCurrentSimplifiedStatus()==OrderBasicStatus.TERMINATED_WITH_EXECS) {
			// non-MiFID: also allow resending tickets of executed trades
			isModifiable=true;
		}
		return isModifiable;
	}

	/**
	 * With null, the form is reset for a new MiFID ticket with the current time; otherwise it is
	 * filled from the order and its flags. The field o is set only at the end, and verifySend then
	 * uses it.
	 */
	private void setOrder_mifid(Order o) {
		if (o==null) {
			setTitle(VIEW_DESCRIPTION.getName()+": New");
			c_size.setValue(0);
			bt_confirm.setEnabled(false);
			bt_cancel.setEnabled(false);
			comb_currency.setSelectedItem(Currency.getCurrency("EUR"));
			p_typ.setEnabled(true);
			c_price.setEnabled(true);
			c_size.setEnabled(true);
			comb_contrahent.setEnabled(true);
			comb_currency.setEnabled(true);
			comb_depot.setEnabled(true);
			tf_instrument.setEnabled(true);
			tf_externid.setEnabled(true);
			comb_exchange.setEnabled(false);
			// Two lines of HTML (a break and a non-breaking space) keep the info box at its full
			// height even when empty.
			lab_info.setText("<HTML><BR>&nbsp;");
			
			// Seconds and milliseconds are zeroed, so the default report time is the current
			// minute.
			Calendar cal=Calendar.getInstance();
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);

			c_date.setValue(cal.getTime());
			c_time.setValue(cal.getTime());
			c_date.setEnabled(true);
			c_time.setEnabled(true);
			tf_externid.setText("");
		} else {
			OrderState[] orderStates=o.getStates();
			p_typ.setEnabled(false);
			setTitle(VIEW_DESCRIPTION.getName()+": ID "+o.getID().toString());
			tf_instrument.setText(o.getInstrumentID());
			p_typ.setSelectedIndex(o.getType()==Order.TYPE_BUY?0:1);
			c_size.setValue(o.getCurrentSize());
			c_price.setValue(o.getCurrentLimit());
			tf_externid.setText(o.getExternID());
			
			Map<String,String> flags=o.getCurrentFlags();

			// ENTERED holds epoch milliseconds as a decimal string; parseLong throws on any other
			// text.
			String ts=flags.get("ENTERED");
			if (ts!=null) {
				Date t=new Date(Long.parseLong(ts));
				c_date.setDate(t);
				c_time.setValue(t);
			}

			comb_currency.setSelectedItem(Currency.getCurrency(flags.get("CURR")));
			comb_depot.setSelectedItem(flags.get("DEPOT"));
			comb_contrahent.setSelectedItem(flags.get("CPTY"));
			String ecch=flags.get("EXCH");
			// MiFID tickets are sent with venue "Au", which is shown back as "OTC", the only entry
			// in the exchange list.
			if (ecch!=null && ecch.startsWith("Au")) ecch="OTC";
			comb_exchange.setSelectedItem(ecch);
			cb_nonmarket.setSelected("Y".equals(flags.get("ALTMKTIND")));
			cb_negotiated.setSelected("Y".equals(flags.get("PRICENEGO")));
			cb_block.setSelected("Y".equals(flags.get("BLOCKDELAY")));
			
			// Confirm and cancel depend on different checks: confirm on the state history, cancel
			// and send on isModifiable.
			bt_confirm.setEnabled(isConfirmable(o));
			bt_cancel.setEnabled(isModifiable());
			bt_send.setEnabled(isModifiable());
			// Orders that carry an external ID keep price, size, currency and time locked; only
			// orders without one may have those edited.
			boolean mp=o.getExternID()==null;
			c_price.setEnabled(mp);
			c_size.setEnabled(mp);
			comb_contrahent.setEnabled(false);
			comb_currency.setEnabled(mp);
			comb_depot.setEnabled(false);
			comb_exchange.setEnabled(false);
			tf_instrument.setEnabled(false);
			tf_externid.setEnabled(false);
			c_date.setEnabled(mp);
			c_time.setEnabled(mp);
			// Picks the first line of the info box in priority order: not accepted, accepted and
			// active, canceled, executed (text of the first stored state), or an error with the
			// state text.
			StringBuilder info=new StringBuilder("<HTML>");
			if (isConfirmable(o)) {
				info.append("Report wurde nicht akzeptiert:");
			} else if (o.isModifiable() && o.isActive()) {
				info.append("Report akzeptiert");
			} else if (o.getCurrentSimplifiedStatus()==OrderBasicStatus.TERMINATED_WITHOUT_EXECS) {
				info.append("Report storniert");
			} else if (o.getCurrentSimplifiedStatus()==OrderBasicStatus.TERMINATED_WITH_EXECS) {
				info.append(orderStates[0].statetxt);
			} else {
				info.append("Fehler: "+o.getStateText());
			}
			info.append("<BR>");
			// The second line reports price and volume alerts, both marked by the flag value "A".
			boolean pricealert="A".equals(flags.get("PRICEALERT"));
			boolean qtyalert="A".equals(flags.get("QTYALERT"));
			if (pricealert&&qtyalert) {
				info.append("Preis & Volumen-Alarm");
			} else
			if (pricealert) {
				info.append("Preis-Alarm");
			} else
			if (qtyalert) {
				info.append("Volumen-Alarm");
			} else
				info.append("&nbsp;");
			lab_info.setText(info.toString());
		}
		this.o=o;
		verifySend();
	}

	/**
	 * Counterparty IDs for which accepting an incoming report with clearing instruction 0 or 7 is
	 * allowed, unless a system property allows all of them.
	 */
	private static Set<String> normalClearingCptys=new HashSet<String>();
	static {
		String[] ncid={ "1411","1412","1548","1565","1566","1642","1643","1720","1783","3024","3112","3113","3136","3149","3156","7141","7314","7359","7506","7507","7909","9510","1544","7155" };
		for (String s:ncid) normalClearingCptys.add(s);
	}
	
	/**
	 * Handles three sources: null for a new SWX ticket, an order on exchange SWXREP used as a
	 * template for a reversing report, and any other SWX order shown read-only with only the
	 * buttons its state allows.
	 */
	private void setOrder_swx(Order o) {
		if (o==null) {
			setTitle(VIEW_DESCRIPTION.getName()+": New");
			p_mode.setEnabled(true);
			c_size.setValue(0);
			bt_confirm.setEnabled(false);
			bt_cancel.setEnabled(false);
			bt_delete.setEnabled(false);
			bt_capacity.setEnabled(false);
			p_typ.setEnabled(true);
			c_price.setEnabled(true);
			c_size.setEnabled(true);
			tf_instrument.setEnabled(true);
			tf_externid.setEnabled(true);
			lab_info.setText("<HTML><BR>&nbsp;");
			
			Calendar cal=Calendar.getInstance();
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			
			c_date.setValue(cal.getTime());
			c_time.setValue(cal.getTime());
			c_date.setEnabled(true);
			c_time.setEnabled(true);
			tf_externid.setText("");
			cb_six_tradeflag_defer.setSelected(false);
			cb_six_tradeflag_specialPrice.setSelected(false);
			cb_six_tradeflag_defer.setEnabled(true);
			cb_six_tradeflag_specialPrice.setEnabled(true);
			tf_origMatchId.setText("");
			comb_capacity.setEnabled(true);
			comb_contrahent.setEnabled(true);
			comb_six_tradetype.setSelectedIndex(0);
			comb_six_tradetype.setEnabled(true);
			comb_member.setEnabled(true);
			swxOriginIsTrade=false;
			verifySend();
		} else {
			if ("SWXREP".equals(o.getExchange().getID())) {
				// we got an original order here
				p_mode.setSelectedIndex(1); // tc mode
				// setOrder holds preventSetOrder during this call, so switching the tab here
				// updates the visible fields and mode without calling setOrder again.
				p_mode.setEnabled(false);
				tf_instrument.setText(o.getInstrumentID());
				// The direction is the opposite of the original order's, so that sending the
				// ticket offsets the original trade.
				p_typ.setSelectedIndex(o.getType()==Order.TYPE_BUY?1:0); // buy->sell
				c_size.setValue(o.getCurrentSize());
				c_price.setValue(o.getCurrentLimit());
				tf_externid.setText(o.getComment());
				p_typ.setEnabled(false); // direction is inverted
				comb_member.setEnabled(false);
				c_date.setEnabled(false);
				c_time.setEnabled(false);
				comb_capacity.setEnabled(true);
				tf_instrument.setEnabled(false);
				tf_externid.setEnabled(false);
				c_size.setEnabled(false);
				c_price.setEnabled(false);
				comb_six_tradetype.setEnabled(false);
				cb_six_tradeflag_defer.setEnabled(false);
				cb_six_tradeflag_specialPrice.setEnabled(false);
				// The member ID comes from PARTYR17, or from PARTYR21 when the first is absent,
				// and is shown through the label map.
				String member=o.getCurrentFlag("PARTYR17");
				if (member==null) {
					member=o.getCurrentFlag("PARTYR21");
				}
				comb_member.setSelectedItem(cptyIdToMember.get(Integer.valueOf(member)));
				String capacity=o.getCurrentFlag("CAPACITY");
				if (capacity!=null) {
					comb_capacity.setSelectedIndex("P".equals(capacity) ? 1 : 0);
				}
				String tmid=o.getCurrentFlag("TRADEMATCHID");
				setTitle(VIEW_DESCRIPTION.getName()+": Storno "+tmid);
				tf_origMatchId.setText(tmid);
				tf_origMatchId.setEnabled(false);
				bt_cancel.setEnabled(false);
				bt_send.setEnabled(true);
				bt_delete.setEnabled(false);
				bt_confirm.setEnabled(false);
				lab_info.setText("<HTML><BR>&nbsp;");
				// we will keep the original instrument and all but
				// discard the order instance
				o=null;
				// The form keeps the template values, but o stays null at the end, so sending
				// creates a new ticket under a temporary ID.
				swxOriginIsTrade=true;
			} else {
				p_mode.setEnabled(false);
				tf_instrument.setText(o.getInstrumentID());
				p_typ.setSelectedIndex(o.getType()==Order.TYPE_BUY?0:1);
				c_size.setValue(o.getCurrentSize());
				c_price.setValue(o.getCurrentLimit());
				tf_externid.setText(o.getComment());
				p_typ.setEnabled(false); // can't change
				String entered=o.getCurrentFlag("ENTERED");
				if (entered!=null) {
					long ts=Long.parseLong(entered);
					c_date.setDate(new Date(ts));
					c_time.setTime(new Date(ts));
				}
				comb_member.setEnabled(false);
				c_date.setEnabled(false);
				c_time.setEnabled(false);
				comb_capacity.setEnabled(false);
				tf_instrument.setEnabled(false);
				tf_externid.setEnabled(false);
				c_size.setEnabled(false);
				c_price.setEnabled(false);
				lab_info.setText("<HTML><BR>&nbsp;");
				bt_confirm.setEnabled(false);
				tf_origMatchId.setText(o.getCurrentFlag("TRADEMATCHID"));
				tf_origMatchId.setEnabled(false);
				
				comb_six_tradetype.setEnabled(false);
				cb_six_tradeflag_defer.setEnabled(false);
				cb_six_tradeflag_specialPrice.setEnabled(false);
				
				// do we have an incoming trade or a another members order?
				String itrtype=o.getCurrentFlag("ITRTYPE");
				// ITRTYPE "A" marks a report coming in from another member; a set CPTY without it
				// marks a two-sided report sent by this side; anything else is treated as a
				// one-sided report.
				if ("A".equals(itrtype)) { // incoming trade
					p_mode.setSelectedIndex(1);
					setTitle(VIEW_DESCRIPTION.getName()+": Eingehender TC - ID "+o.getID().toString());
					String ci=o.getCurrentFlag("CI");
					boolean allowAccept=false;
					String ct;
					// Maps the clearing-instruction code to the text shown in the info box; an
					// unlisted code is shown as "Unknown" followed by the code.
					if ("0".equals(ci)) {
						ct="Normal";
						allowAccept=normalClearingCptys.contains(o.getCurrentFlag("CPTY"))||
								Boolean.getBoolean("tbmx.client.orderticket.allowAllCounterparties");
					} else 
					if ("7".equals(ci)) {
						ct="Non-CCP";
						allowAccept=normalClearingCptys.contains(o.getCurrentFlag("CPTY"))||
								Boolean.getBoolean("tbmx.client.orderticket.allowAllCounterparties");
					} else
					if ("8".equals(ci)) {
						ct="Manual";
						allowAccept=true;
					} else {
						ct="Unknown "+ci;
					}
					// allow all
					allowAccept=true;
					lab_info.setText("<HTML>Clearing-Instruction: <B>"+ct+"</B><BR><BR>");
					String capacity=o.getCurrentFlag("CAPACITY");
					if (capacity!=null) {
						comb_capacity.setSelectedIndex("P".equals(capacity)?1:0);
					}
					comb_capacity.setEnabled(true);
					comb_member.setSelectedItem(cptyIdToMember.get(Integer.valueOf(o.getCurrentFlag("CPTY"))));
					c_size.setEnabled(false);
					c_price.setEnabled(false);
					bt_delete.setEnabled(false);
					boolean canReply=o.isActive();
					bt_confirm.setEnabled(canReply&&allowAccept);
					bt_cancel.setEnabled(o.getCurrentSimplifiedStatus()==OrderBasicStatus.TERMINATED_WITH_EXECS);
					bt_send.setEnabled(o.getCurrentSimplifiedStatus()==OrderBasicStatus.TERMINATED_WITH_EXECS);
					// The presence of the ISTRADE flag, not its value, decides this.
					swxOriginIsTrade=o.getCurrentFlag("ISTRADE")!=null;
					// der komment wurde base64 codiert
					tf_externid.setText("");
					// The COMMENT flag is Base64 text; its decoded bytes become the external
					// reference shown.
					String comment=o.getCurrentFlag("COMMENT");
					if (comment!=null&&comment.length()>0) {
						tf_externid.setText(new String(Base64.decode(comment)));
					}
					// comment nur editierbar, solange aktiv
					tf_externid.setEnabled(o.getCurrentSimplifiedStatus()==OrderBasicStatus.ACTIVE);
				} else
				if (o.getCurrentFlag("CPTY")!=null) {
					// ausgehender two-sided report
					p_mode.setSelectedIndex(1);
					// Outgoing two-sided reports cannot be resent; once executed they can be
					// cancelled or have their capacity changed, and while active they can be
					// deleted.
					setTitle(VIEW_DESCRIPTION.getName()+": Ausgehende TC - ID "+o.getID().toString());
					bt_send.setEnabled(false);
					bt_cancel.setEnabled(o.getCurrentSimplifiedStatus()==OrderBasicStatus.TERMINATED_WITH_EXECS);
					bt_capacity.setEnabled(o.getCurrentSimplifiedStatus()==OrderBasicStatus.TERMINATED_WITH_EXECS);
					bt_delete.setEnabled(o.isActive());
					String capacity=o.getCurrentFlag("CAPACITY");
					if (capacity!=null) {
						comb_capacity.setSelectedIndex("P".equals(capacity)?1:0);
					}
					comb_capacity.setEnabled(false);
					comb_member.setSelectedItem(cptyIdToMember.get(Integer.valueOf(o.getCurrentFlag("CPTY"))));
					swxOriginIsTrade=o.getCurrentFlag("ISTRADE")!=null; // for storno
				} else {
					// einseitig
					p_mode.setSelectedIndex(2);
					lab_info.setText("<HTML><BR>&nbsp;");
					// A one-sided report allows the same cancel and capacity actions once it has
					// executions.
					setTitle(VIEW_DESCRIPTION.getName()+": Reported Trade - ID "+o.getID().toString());
					bt_cancel.setEnabled(o.getCurrentSimplifiedStatus()==OrderBasicStatus.TERMINATED_WITH_EXECS);
					bt_capacity.setEnabled(o.getCurrentSimplifiedStatus()==OrderBasicStatus.TERMINATED_WITH_EXECS);
					bt_send.setEnabled(false);
					tf_origMatchId.setText(o.getCurrentFlag("TRADEMATCHID"));
					String capacity=o.getCurrentFlag("CAPACITY");
					if (capacity!=null) {
						comb_capacity.setSelectedIndex("P".equals(capacity)?1:0);
					}
					comb_capacity.setEnabled(false);
					swxOriginIsTrade=o.getCurrentFlag("ISTRADE")!=null; // swx for storno
				}
				String ts=o.getCurrentFlag("ENTERED");
				if (ts!=null) {
					Date t=new Date(Long.parseLong(ts));
					c_date.setDate(t);
					c_time.setValue(t);
				}
				// The trade flags are read back as "Y" for ticked; any other or missing value
				// leaves the box unticked.
				String f=o.getCurrentFlag("TTDEFER");
				cb_six_tradeflag_defer.setSelected("Y".equals(f));
				f=o.getCurrentFlag("TTSPECIALPRICE");
				cb_six_tradeflag_specialPrice.setSelected("Y".equals(f));
				// TTIX is the stored trade-type index and must fit the list built by configureMode
				// for the tab just selected, or setSelectedIndex throws.
				f=o.getCurrentFlag("TTIX");
				if (f!=null) {
					comb_six_tradetype.setSelectedIndex(Integer.parseInt(f));
				}
			}
		}
		this.o=o;
	}

	/**
	 * A null order resets the form for the current mode and returns early, without a lookup and
	 * without raising the window.
	 */
	public void setOrder(Order o) {
		// Compared by identity before anything changes, so the window is only raised for a
		// different order, not for an update of the shown one.
		boolean orderChanged=this.o!=o;
		if (o==null){
			if (mode==Mode.MIFID) {
				setOrder_mifid(null);
			} else {
				setOrder_swx(null);
			}
			return;
		}
		// disable options and fill values according to order sort
		String m=o.getExchange().getID();
		// The previous value is restored in finally, so an exception while filling the form cannot
		// leave setOrder blocked, and a call made while already blocked stays blocked.
		boolean wasPrevented=preventSetOrder;
		preventSetOrder=true;
		try {
			// SWXTC and SWXREP orders use the SWX form; every other exchange switches the tab to
			// MiFID first so configureMode shows the MiFID fields.
			if ("SWXTC".equals(m)||"SWXREP".equals(m)) {
				setOrder_swx(o);
			} else {
				p_mode.setSelectedIndex(0);
				setOrder_mifid(o);
			}
		} finally {
			preventSetOrder=wasPrevented;
		}
		// Repeats the instrument lookups so the name, reference market and currency match the
		// order just shown.
		lookupInstrument();
		// move to top when new order is passed
		if (orderChanged) {
			// open and toFront bring the view forward when a new order is handed in, for example
			// from an order list.
			open();
			Window w=SwingUtilities.getWindowAncestor(this);
			if (w!=null)
				w.toFront();
		}
	}

	/**
	 * Both checks run on the event thread, so reading and clearing tempid and o never races with
	 * the user's actions.
	 */
	public void orderBookChanged(final Order o, boolean mayTriggerEvent) {
		// the order book calls this from the network thread; the view is updated on the event thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// An update of the shown order is applied directly; otherwise the order is adopted
				// only if its QRID matches the pending temporary ID of the last send.
				if (o==OrderTicketView.this.o) {
					setOrder(o);
				} else if (tempid!=null&&tempid.equals(o.getQRID())) {
					tempid=null;
					setOrder(o);
				}
			}
		});
	}

	/**
	 * Sorted member labels for the combo; before a successful load it holds one placeholder entry.
	 */
	static String[] swxmembers;
	/**
	 * Both maps are filled by addCPTY and are inverse views of the same data: the numeric ID to
	 * its label and the label back to the ID.
	 */
	static Map<Integer,String> cptyIdToMember;
	static Map<String,Integer> memberToCptyId;
	
	/**
	 * Expects at least three tab-separated fields: ID, short name, long name. A line
	 * "7\tAB\tAlpha" becomes the label "AB - Alpha (7)" under key 7. A non-numeric ID or a missing
	 * field throws, which ends the whole load.
	 */
	private static void addCPTY(ArrayList<String> swxl,String l) {
		String[] p=l.split("\t");
		String lab=p[1]+" - "+p[2]+" ("+p[0]+")";
		swxl.add(lab);
		cptyIdToMember.put(Integer.valueOf(p[0]),lab);
		memberToCptyId.put(lab,Integer.valueOf(p[0]));
	}
	
	/**
	 * Synchronized so that views created at the same time still load only once.
	 */
	static synchronized void initswxmembers() {
		// only init once
		if (swxmembers!=null) return;
		
		// The maps are replaced before the download, so any entries added before a failure remain
		// in them.
		cptyIdToMember=new HashMap<Integer,String>();
		memberToCptyId=new HashMap<String,Integer>();
		
		// The placeholder stays in the combo if anything below throws, since swxmembers is only
		// replaced after a full load.
		swxmembers=new String[1];swxmembers[0]="Unable to download list";
		
		// nun versuchen, aus einer wirklich laufenden quelle live zu laden
		ArrayList<String> swxl=new ArrayList<String>();
	
		try {
			String compressed_url=System.getProperty("tbmx.client.orderticket.partyDatCompressedURL","http://data.example/data/rdi_party.dat.gz");
			String uncompressed_url=System.getProperty("tbmx.client.orderticket.partyDatUncompressedURL","http://data.example/data/rdi_party_uncompressed.txt");
			BufferedReader bis;
			// The gzip source is tried first; on any failure to open or decompress it, the
			// plain-text source is read instead.
			try {
				bis=new BufferedReader(new InputStreamReader(new GZIPInputStream(new URL(compressed_url).openStream()),"UTF-8"));
			} catch (Exception e) {
				bis=new BufferedReader(new InputStreamReader(new URL(uncompressed_url).openStream(),"UTF-8"));
			}
			String l;
			while ((l=bis.readLine())!=null) {
				addCPTY(swxl,l);
			}
			// Extra entries come from a system property as comma-separated lines that use "|" in
			// place of tab, for example "7|AB|Alpha".
			String additionalParties=System.getProperty("tbmx.client.orderticket.additionalParties");
			if (additionalParties!=null) {
				additionalParties=additionalParties.replace("|","\t");
				String[] app=additionalParties.split(",");
				for (String ap:app) addCPTY(swxl,ap);
			}
			bis.close();
			
			// Sorting the labels orders the combo by short name, since each label starts with it.
			Collections.sort(swxl);
			swxmembers=swxl.toArray(swxmembers);
		} catch (Exception e) {
		}
	}

}
