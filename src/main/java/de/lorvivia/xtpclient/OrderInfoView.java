/*
 * Wraps an OrderInfoPanel in a view that closes on Escape and shows one order. The order is either
 * set directly or looked up by ID. When the order manager does not know the ID, a book request
 * filtered to that single ID is sent, and its finish callback sets the matching order on the event
 * dispatch thread. Saved settings hold the order ID and the panel's plain-text and shortened
 * flags, and loading them restores the order through setOrderID.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.SimpleOrderIDFilter;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public final class OrderInfoView extends XTPView {
	
	private static final Logger L = Logger.getLogger(OrderInfoView.class.getName());

	/*
	 * Construction stuff
	 */
	
	private static final String
		ORDERID_ATTR = "orderID",										//$NON-NLS-1$
		SHORTENED_ATTR = "isShortened",									//$NON-NLS-1$
		PLAIN_TEXT_ATTR = "isPlainText";								//$NON-NLS-1$
	
	private static final XTPView.Description<OrderInfoView> VIEW_DESCRIPTION
		= new XTPView.Description<OrderInfoView>("orderinfo", "OrderInfoView.viewName",	//$NON-NLS-1$	//$NON-NLS-2$
			OrderInfoView.class, EnumSet.of(XTPView.Description.Flag.OEPROHIBIT,
			XTPView.Description.Flag.REQUIRES_ACCOUNT, XTPView.Description.Flag.PROHIBITS_USER_CREATION));
	
	public static XTPView.Description<OrderInfoView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}
	
	// Opens the order info in the worksheet of the given reference view, using its container type
	static void showOrderInfo(XTPView referPanel, Order order) {
		final OrderInfoView oiv = new OrderInfoView(referPanel, order);
		// Container type 2 is copied from the reference view; any other type keeps the new view's
		// default.
		if ( referPanel.getWindowContainerType() == 2 )
			oiv.setWindowContainerType(2);
		referPanel.getWorksheet().addView(oiv);
		// Bringing the view to the front is deferred so that it runs after the view has been added
		// to the worksheet.
		SwingUtilities.invokeLater(new Runnable() { public void run() { oiv.toFront(); } });
	}
	
	public static void showOrderInfo(final XTPEnvironment environment, 
			final Order order) {
		final OrderInfoView oiw = new OrderInfoView(environment, order);
		XTPDesktop desktop = environment.findActiveDesktop();
		if ( desktop != null ) {
			desktop.getWorksheet().addView(oiw);
		} else {
			// Without an active desktop the new view is logged and dropped, never shown.
			L.log(Level.WARNING, "Can not open an OrderInfoView, because there is no active desktop");
		}
	}
	
	
	/*
	 * Members
	 */
	
	private OrderInfoPanel oip;
	private Order order;
	/**
	 * Set only while a book request for an order not known locally is pending; it is cleared by
	 * setOrder.
	 */
	private Integer requestedOrderID;
	private BookRequestManager.Request bookRequest;
	
	
	
	/*
	 * Construction
	 */
	
	public OrderInfoView(XTPEnvironment environment, UElement viewEl) {
		super(environment, VIEW_DESCRIPTION);
		setEscapeActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				close(); }
		});
		
		oip = new OrderInfoPanel(environment);
		oip.setName("oip");
		add(oip, BorderLayout.CENTER);
		
		loadSettings(viewEl);
	}
	
	public OrderInfoView(XTPEnvironment environment, Order order) {
		this(environment, (UElement)null);
		setOrder(order);
	}
	
	public OrderInfoView(XTPView referencePanel, Order order) {
		this(referencePanel.getEnvironment(), order);
	}
	
	
	/*
	 * Properties
	 */
	
	private Integer getOrderID() {
		// A pending lookup ID takes priority, so saving settings during a lookup still stores the
		// ID.
		if ( requestedOrderID != null )
			return requestedOrderID;
		if ( order == null ) return null;
		else return order.getID();
	}
	
	
	/*
	 * Methods
	 */
	
	public void setOrder(final Order order) {
		// Any pending lookup is cancelled first, so a later finish callback for it is ignored as
		// stale.
		if ( bookRequest != null ) {
			environment.getOrderManager().getBookRequestManager().cancelRequest(bookRequest);
			requestedOrderID = null;
			bookRequest = null;
			setJobDuration(-1);
		}
		
		// Passing the same order again does nothing apart from cancelling a pending lookup.
		if ( order != this.order ) {
			this.order = order;
			updateTitle();
			oip.setOrder(order);
			revalidate();
		}
	}
	
	private void updateTitle() {
		if ( order == null && requestedOrderID == null )
			setTitle(VIEW_DESCRIPTION.getName());
		else { 
			// For example, "Order Info: 42", using the pending ID while no order is set yet.
			setTitle(VIEW_DESCRIPTION.getName() + ": " + (order==null?requestedOrderID:order.getID().toString())); //$NON-NLS-1$
		}
	}
	
	public void setOrderID(final Integer orderID) {
		// Returns early when the ID is already shown or already being requested, so repeated calls
		// do not restart a lookup.
		if ( this.order != null && this.order.getID().equals(orderID) ) return;
		if ( (orderID == null ? requestedOrderID == null : orderID.equals(requestedOrderID) ) ) return;
		
		// Clears the current order and any older lookup before a new ID is resolved; a null ID
		// just leaves the view empty.
		setOrder(null);
		if ( orderID == null ) return;
		
		final Order order = getEnvironment().getOrderManager().findOrderByID(orderID);
		if ( order != null ) {
			setOrder(order);
		} else {
			List<Integer> idList = new ArrayList<Integer>();
			idList.add(orderID);
			CompositeOrderFilterer filter = new SimpleOrderIDFilter(idList);
			// The ID is stored before updateTitle so the title shows it while the request runs.
			requestedOrderID = orderID;
			bookRequest = new BookRequestManager.Request(bookRequestListener, null,
					BookRequestManager.PartialGroupMatchMode.INCLUDE_INDIVIDUAL,
					AbsoluteHistoryRange.ALL, filter);
			setJobDuration(0);
			updateTitle();
			environment.getOrderManager().getBookRequestManager().requestOrderBook(bookRequest);
			
		}
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// The height is capped; for example, a preferred height of 650 becomes 400 while the width
		// stays as it is.
		if ( d.height > 400 ) d.height = 400;
		return d;
	}

	@Override
	public void cleanup() {
		// Setting no order cancels a pending lookup and makes the panel remove its order-change
		// listener.
		setOrder(null);
	}
	
	

	@Override
	public void loadSettings(UElement viewEl) {
		super.loadSettings(viewEl);
		
		// The constructor calls this with null when given an order directly. Both flags are
		// applied before setOrderID, so the first rendering already uses them.
		if ( viewEl != null ) {
			Boolean isPlainText = viewEl.getBooleanAttribute(PLAIN_TEXT_ATTR);
			if ( isPlainText != null ) oip.setPlainText(isPlainText);
			Boolean isShortened = viewEl.getBooleanAttribute(SHORTENED_ATTR);
			if ( isShortened != null ) oip.setShortened(isShortened);
			Integer orderID = viewEl.getIntegerAttribute(ORDERID_ATTR);
			if ( orderID != null ) setOrderID(orderID);
			
		}
	}
	
	

	@Override
	public UElement saveSettings(UElement parentEl) {
		UElement viewEl = super.saveSettings(parentEl);
		if ( viewEl != null ) {
			Integer orderID = getOrderID(); 
			// With no order and no pending ID, no orderID attribute is written.
			if ( orderID != null )
				viewEl.setAttribute(ORDERID_ATTR, orderID.intValue());
			viewEl.setAttribute(PLAIN_TEXT_ATTR, oip.isPlainText());
			viewEl.setAttribute(SHORTENED_ATTR, oip.isShortened());
		}
		return viewEl;
	}

	private BookRequestManager.Listener bookRequestListener =
	new BookRequestManager.Listener() {
		
		@Override
		public void bookRequestReset(BookRequestManager.Request request) { }
		
		@Override
		public void bookRequestUpdated(BookRequestManager.Request request, Order updatedOrder,
				BookRequestManager.OrderEvent event) { }
		
		@Override
		public void bookRequestFinished(final BookRequestManager.Request request, @SuppressWarnings("unused") 
				final Integer errorID, @SuppressWarnings("unused") final boolean canceled) {
						SwingUtilities.invokeLater(new Runnable() { 
							public void run() {
								// Ignores a callback whose request has since been cancelled or
								// replaced.
								if ( bookRequest != request) return;
								for (Order order: request.getOrders()) {
									// setOrder then also drops the finished request and clears the
									// pending ID, so the title changes from the ID to the found
									// order.
									if ( order.getID().equals(requestedOrderID) ) {
										setOrder(order);
										return;
									}
								}
								// When no returned order has the requested ID, the view is cleared
								// and its title falls back to the bare view name.
								setOrder(null);
								return;
								
							} });
		}
	};
}
