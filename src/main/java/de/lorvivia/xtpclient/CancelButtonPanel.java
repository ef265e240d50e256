/*
 * Shows a bold cancel heading above a cancel-all button, plus an optional row of separate
 * cancel-buy and cancel-sell buttons chosen at construction. Callers push the current order lists
 * through updateCancelButton or updateCancelButtons. These put the order count into each button's
 * label, set its tooltip to an HTML summary of those orders, and disable the button when its list
 * is null or empty. Clicks only reach the protected hook methods, which do nothing here unless a
 * subclass overrides them.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.settings.OrderFunction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CancelButtonPanel extends JPanel {
	/**
	 * The buy and sell buttons stay null when the panel is built without them.
	 */
	private JButton bt_cancelAll;
	private JButton bt_cancelAllBuy;
	private JButton bt_cancelAllSell;
	
	/** OrderType.ALL means {@link #BUY} and {@link #SELL}.	 */
	public static enum OrderType {ALL, BUY, SELL}

	/**
	 * Every button starts in its empty, disabled state because null lists are passed in.
	 */
	public CancelButtonPanel(boolean showBuySellButtons) {
		initComponents(showBuySellButtons);
		if (showBuySellButtons) {
			updateCancelButtons(null, null, null);
		} else {
			updateCancelButton(null);
		}
	}

	private void initComponents(boolean showBuySellButtons) {
		setLayout(new Lameout());
		setName("CancelButtonPanel_panel_cancel");
		setBackground(Color.WHITE);

		bt_cancelAll = createCancelButton("CancelButtonPanel_bt_cancelAll", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelAllOrdersPressed();
			}
		});

		GBCHelper gcbh = new GBCHelper().weightx(1.0).fillH().center();
		JLabel cancelLabel = new JLabel(Messages.getString("CancelButtonPanel.cancelLabelText"));
		cancelLabel.setFont(cancelLabel.getFont().deriveFont(Font.BOLD));
		cancelLabel.setHorizontalAlignment(JLabel.CENTER);
		add(cancelLabel, gcbh.y(0));
		if (showBuySellButtons) {
			bt_cancelAllBuy = createCancelButton("CancelButtonPanel_bt_cancelAllBuy", new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					cancelAllBuyOrdersPressed();
				}
			});
			bt_cancelAllSell = createCancelButton("CancelButtonPanel_bt_cancelAllSell", new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					cancelAllSellOrdersPressed();
				}
			});
			// One row of two equal columns with a 2-pixel horizontal gap puts the buy and sell
			// buttons side by side below the heading.
			JPanel buySellBtnPanel = new JPanel(new GridLayout(1, 2, 2, 0));
			buySellBtnPanel.setOpaque(false);
			buySellBtnPanel.add(bt_cancelAllBuy);
			buySellBtnPanel.add(bt_cancelAllSell);
			add(buySellBtnPanel, gcbh.addY(1).insets(0, 2, 2, 2));
		}
		add(bt_cancelAll, gcbh.addY(1).insets(0, 2, 2, 3));
	}

	private JButton createCancelButton(String name, ActionListener al) {
		// Maximum width is unbounded while height stays at the button's own value. This lets the
		// layout stretch the buttons across the panel without making them taller.
		JButton button = new JButton() {
			@Override
			public Dimension getMaximumSize() {
				return new Dimension(Integer.MAX_VALUE, super.getMaximumSize().height);
			}
		};
		button.setName(name);
		button.setBackground(Color.LIGHT_GRAY);
		button.addActionListener(al);
		return button;
	}
	
	/**
	 * Example: three orders give the all-button format filled with "3", a tooltip summarizing the
	 * three orders and an enabled button. A null or empty list gives the plain label and a
	 * disabled button with no tooltip.
	 */
	public void updateCancelButton(List<Order> orders) {
		int cntAll = orders == null ? 0 : orders.size();
		if (orders == null || cntAll == 0) {
			bt_cancelAll.setToolTipText(null);
			bt_cancelAll.setEnabled(false);
			bt_cancelAll.setText(Messages.getString("CancelButtonPanel.allButtonText"));
		} else {
			bt_cancelAll.setToolTipText(OrderFunction.makeHTMLOrderBriefSummary(
					orders.toArray(new Order[cntAll])));
			bt_cancelAll.setText(MessageFormat.format(Messages.getString("CancelButtonPanel.allButtonFormat"), Integer.toString(cntAll)));
			bt_cancelAll.setEnabled(true);
		}
	}

	/**
	 * Precondition: the panel was built with showBuySellButtons true, since the buy and sell
	 * buttons are used here. Each of the three lists is handled on its own, the same way as in
	 * updateCancelButton.
	 */
	public void updateCancelButtons(List<Order> allOrders, List<Order> buyOrders, List<Order> sellOrders) {
		updateCancelButton(allOrders);

		int cntBuy = buyOrders == null ? 0 : buyOrders.size();
		if (buyOrders == null || cntBuy == 0) {
			bt_cancelAllBuy.setToolTipText(null);
			bt_cancelAllBuy.setEnabled(false);
			bt_cancelAllBuy.setText(Messages.getString("CancelButtonPanel.buyButtonText"));
		} else {
			bt_cancelAllBuy.setToolTipText(OrderFunction.makeHTMLOrderBriefSummary(
					buyOrders.toArray(new Order[cntBuy])));
			bt_cancelAllBuy.setText(MessageFormat.format(Messages.getString("CancelButtonPanel.buyButtonFormat"), Integer.toString(cntBuy)));
			bt_cancelAllBuy.setEnabled(true);
		}

		int cntSell = sellOrders == null ? 0 : sellOrders.size();
		if (sellOrders == null || cntSell == 0) {
			bt_cancelAllSell.setToolTipText(null);
			bt_cancelAllSell.setEnabled(false);
			bt_cancelAllSell.setText(Messages.getString("CancelButtonPanel.sellButtonText"));
		} else {
			bt_cancelAllSell.setToolTipText(OrderFunction.makeHTMLOrderBriefSummary(
					sellOrders.toArray(new Order[cntSell])));
			bt_cancelAllSell.setText(MessageFormat.format(Messages.getString("CancelButtonPanel.sellButtonFormat"), Integer.toString(cntSell)));
			bt_cancelAllSell.setEnabled(true);
		}
	}
	
	/**
	 * Hooks called by the three buttons. Their bodies are empty here, so clicks have no effect
	 * unless a subclass overrides them.
	 */
	protected void cancelAllOrdersPressed() { /* override to get action */ }
	protected void cancelAllBuyOrdersPressed() { /* override to get action */ }
	protected void cancelAllSellOrdersPressed() { /* override to get action */ }
}
