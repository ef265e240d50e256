/*
 * Shows the details text of one order in a read-only, scrollable editor pane and keeps it current.
 * setOrder registers a listener with the order manager, and that listener re-renders only when its
 * event is for the order being shown. updateText renders the order as HTML or plain text,
 * depending on the isPlainText and isShortened flags. A right-click menu copies the full order
 * text to the clipboard and toggles both flags, re-rendering each time.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class OrderInfoPanel extends JPanel {

	/**
	 * Clipboard content for one order, offered as HTML first and then as a plain string; both
	 * request the text with its second flag false, whatever the panel's isShortened setting is.
	 */
	private static final class OITransferable implements Transferable {

		public boolean isDataFlavorSupported(final DataFlavor flavor) {
			for (int c = 0; c < FLAVORS.length; c++)
				if ( FLAVORS[c].equals(flavor) ) return true;
			return false;
		}

		public Object getTransferData(final DataFlavor flavor)
		throws UnsupportedFlavorException, IOException {

			if ( flavor.equals(DataFlavor.stringFlavor) )
				return transferOrder.getOrderInfoText(false, false);
			if ( flavor.equals(HTML_FLAVOR) )
				return transferOrder.getOrderInfoText(true, false);

			throw new UnsupportedFlavorException(flavor);

		}

		public DataFlavor[] getTransferDataFlavors() {
			return FLAVORS;
		}

		private Order transferOrder;
		
		public OITransferable(final Order order) {
			this.transferOrder = order;
		}

	}
	
	/*
	 * Constants
	 */
	
	private static final DataFlavor HTML_FLAVOR = new DataFlavor(
		"text/html; class=java.lang.String", "Orderinfo");
	
	private static final DataFlavor[] FLAVORS = {
		HTML_FLAVOR, DataFlavor.stringFlavor
	};

	/*
	 * Members
	 */

	private final OrderManager orderManager;
	private Order order;

	private JEditorPane htmlTextArea;
	private JScrollPane scrollPane;
	
	private boolean isPlainText = false;
	private boolean isShortened = true;
	private boolean isTooLong = false;

	/**
	 * Shared by the editor pane and the scroll pane, so a popup trigger on either opens the same
	 * menu.
	 */
	private MousePopupAdapter mousePopupListener = new MousePopupAdapter() {
		public void popupTriggered(final MouseEvent e) {
			showPopup(e);
		}
	};

	private OrderManager.OrderChangeListener orderChangeListener =
	new OrderManager.OrderChangeListener() {
		public void orderBookChanged(final Order o,
				final boolean allBookChange) {
			// Events for any other order are ignored. updateText touches Swing components, so it
			// is queued onto the event dispatch thread.
			if ( OrderInfoPanel.this.order != o ) return;
			SwingUtilities.invokeLater(
					new Runnable() {
						public void run() { updateText(); }
					});
		}
	};

	/*
	 * Constructor
	 */

	public OrderInfoPanel(final XTPEnvironment environment) {
		super(new BorderLayout());
		setPreferredSize(new Dimension(500, 100));

		orderManager = environment.getOrderManager();

		htmlTextArea = new JEditorPane() {
			// Left empty so that caret moves caused by setText never scroll the view.
			public void scrollRectToVisible(final Rectangle aRect) {
				// nie etwas tun
			}

			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				// In plain or flagged mode the preferred width is pinned to the parent's width, so
				// the pane fills its parent's width rather than taking the width its content asks
				// for.
				if ( isPlainText || isTooLong ) {
					d.width = getParent().getSize().width;
				}
				return d;
			}
		};
		// Makes the HTML rendering use the pane's own font and colours.
		htmlTextArea.putClientProperty("JEditorPane.honorDisplayProperties",
			Boolean.TRUE);
		htmlTextArea.setEditable(false);
		htmlTextArea.setOpaque(false);
		htmlTextArea.setName("infolab");
		htmlTextArea.addMouseListener(mousePopupListener);
		htmlTextArea.setBorder(new EmptyBorder(2, 2, 2, 2));
		scrollPane = new JScrollPane(htmlTextArea);
		scrollPane.setVerticalScrollBarPolicy(
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.addMouseListener(mousePopupListener);
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);

		add(scrollPane, BorderLayout.CENTER);
	}

	/*
	 * Properties
	 */

	public boolean isPlainText() {
		return isPlainText;
	}

	public void setPlainText(final boolean isPlainText) {
		this.isPlainText = isPlainText;
	}

	public boolean isShortened() {
		return isShortened;
	}

	public void setShortened(final boolean isShortened) {
		this.isShortened = isShortened;
	}

	/*
	 * Methods
	 */

	public void setOrder(final Order o) {

		// The listener is added only when going from no order to an order and removed only on the
		// reverse, so it stays registered exactly once while any order is shown, including when
		// one order replaces another.
		if ( order == null & o != null ) {
			orderManager.addOrderChangeListener(orderChangeListener);
		} else if ( order != null & o == null ) {
			orderManager.removeOrderChangeListener(orderChangeListener);
		}

		order = o;
		updateText();
	}

	/**
	 * The content type is set before setText because changing it replaces the pane's document.
	 * isTooLong is cleared on every call and set again only when HTML was requested but the
	 * returned text does not begin with "<html>"; that text is then shown as plain text.
	 */
	private void updateText() {
		if ( isPlainText ) {
			htmlTextArea.setContentType("text/plain");
		} else {
			htmlTextArea.setContentType("text/html");
		}
		isTooLong = false;
		if ( order != null ) {
			// The first argument asks for HTML unless plain text is selected; the limit 10000 is
			// passed through as given.
			String text = order.getOrderInfoText(!isPlainText, isShortened, 10000);
			if ( !isPlainText && !text.startsWith("<html>") ) {
				isTooLong = true;
				htmlTextArea.setContentType("text/plain");
			}
			htmlTextArea.setText(text);
		} else {
			htmlTextArea.setText("");
		}
	}

	private void showPopup(final MouseEvent e) {
		// The menu is rebuilt on each trigger, so its labels and enabled states reflect the
		// current flags.
		JPopupMenu pop = new JPopupMenu();
		JMenuItem mit;

		mit = pop.add(Messages.getString("OrderInfoPanel.copyAllToClipboardMenuText")); //$NON-NLS-1$
		mit.addActionListener(
				new ActionListener() {
					public void actionPerformed(final ActionEvent e) {
						// Copies the order that is shown at the moment the item is clicked.
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
							new OITransferable(order), null);
					}
				}
		);
		pop.addSeparator();
		JMenuItem styleMI;
		// While the text is flagged as too long, the pane already shows plain text, so the item is
		// labelled for switching to formatted text.
		if ( isPlainText || isTooLong ) {
			styleMI = pop.add(Messages.getString("OrderInfoPanel.showFormattedTextMenuText")); //$NON-NLS-1$
		} else {
			styleMI = pop.add(Messages.getString("OrderInfoPanel.showPlainTextMenuText")); //$NON-NLS-1$
		}
		styleMI.addActionListener(
				new ActionListener() {
					public void actionPerformed(final ActionEvent e) {
						isPlainText = !isPlainText;
						updateText();
					}
				}
		);
		// In the flagged state, toggling would only produce the same fallback again, so the item
		// is disabled and a tooltip gives the reason.
		if ( isTooLong ) {
			styleMI.setEnabled(false);
			styleMI.setToolTipText(Messages.getString("OrderInfoPanel.textTooLongToolTipText")); //$NON-NLS-1$
		}

		JCheckBoxMenuItem shortenedMI;
		shortenedMI = new JCheckBoxMenuItem(
			Messages.getString("OrderInfoPanel.enableStateLimiterMenuText"), isShortened); //$NON-NLS-1$
		shortenedMI.addActionListener(
				new ActionListener() {
					public void actionPerformed(final ActionEvent e) {
						isShortened = !isShortened;
						updateText();
					}
				}
		);
		pop.add(shortenedMI);

		pop.show(e.getComponent(), e.getX(), e.getY());
	}

}
