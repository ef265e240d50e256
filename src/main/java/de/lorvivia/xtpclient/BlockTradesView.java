/*
 * Provides a block-trade entry panel with one tab per template: three built-in template strings
 * plus one from each exchange returned by the EVER_TRADEABLE_BY_USER_NON_LOAN iterator that
 * supplies one. Buttons send, confirm, reject, cancel or clear a report through TradeNetHandler,
 * with the current template supplying the field values. A new report is sent with a temporary
 * QRID; the order change listener adopts the order carrying that ID and later refreshes it.
 * setOrder fills the matching template from the order snapshot, writes a status text and enables
 * buttons from the order state. Templates must be created before initComponents, which builds the
 * tabs from them, and the listener registered in the constructor is removed in cleanup.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.blocktrade.BlockTradeTemplate;
import de.lorvivia.xtpclient.blocktrade.FlagBuilder;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.orders.OrderState;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BlockTradesView extends XTPView {
	private static final Description<BlockTradesView> VIEW_DESCRIPTION = new Description<BlockTradesView>("blocktrades", //$NON-NLS-1$
			"BlockTradesView.viewName", //$NON-NLS-1$
			BlockTradesView.class,
            EnumSet.of(Description.Flag.OEPROHIBIT, Description.Flag.REQUIRES_ACCOUNT, Description.Flag.REQUIRES_EXPLICIT_ENABLE));

    public static Description<BlockTradesView> getViewDescription() {
        return VIEW_DESCRIPTION;
    }
    
    /**
     * Refreshes the shown order when it changes. An order sent with a temporary QRID is adopted
     * once the order manager reports an order carrying that ID. The order manager calls this from
     * the network thread, so the view is updated on the event thread.
     */
    private OrderManager.OrderChangeListener orderChangeListener = new OrderManager.OrderChangeListener() {
        public void orderBookChanged(final Order o, boolean mayTriggerEvent) {
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    if (order == o) {
                        setOrder(o);
                    } else if (tempID != null && tempID.equals(o.getQRID())) {
                        tempID = null;
                        setOrder(o);
                    }
                }
            });
        }
    };

    /**
     * Static and shared by all instances, it numbers temporary QRIDs so two sends in the same
     * millisecond still differ.
     */
    static volatile int                       otcnt;
    private JButton                           sendButton;
    private JButton                           rejectButton;
    private JButton                           confirmButton;
    private JButton                           deleteButton;
    private JButton                           cancelButton;
    private JButton                           clearButton;
    private JTabbedPane                       tabbedPane;

    /**
     * Templates keyed by their id; tabs are added from this HashMap, so tab order follows the
     * map's iteration order, not creation order.
     */
    private Map<String, BlockTradeTemplate>   templatesByID  = new HashMap<String, BlockTradeTemplate>();
    /**
     * The order shown in the view, or null when the panel is cleared for a new report.
     */
    private Order                             order;
    /**
     * QRID of the last new report sent, held until an order with that QRID arrives.
     */
    private String                            tempID;
    
    public BlockTradesView( XTPEnvironment environment, UElement viewEl ) {
        super(environment, VIEW_DESCRIPTION);
        setTitle( VIEW_DESCRIPTION.getName() );
        setTitleVisible( true );

        createTemplate( createTestTemplate() );
        createTemplate( createNHTTestTemplate() );
        createTemplate( createLIFFETestTemplate() );
        
        // The exchange iteration runs while holding the exchanges lock.
        synchronized( Exchange.getExchangesLock() ) {
            for (Iterator<Exchange> iter = Exchange.getExchangeIterator(Exchange.IteratorMode.EVER_TRADEABLE_BY_USER_NON_LOAN); iter.hasNext();) {
                Exchange ex = iter.next();

                ExchTradeInfo eti = ex.getTradeInfo();
                String s = eti.getBlockTradeTemplate();
                // Exchanges with a null or empty template string add no tab.
                if (s != null && !s.isEmpty() ) { 
                    createTemplate( s );
                }
            }
        }
        
        // Called after all templates exist, because it adds one tab per entry in templatesByID.
        initComponents();

        environment.getOrderManager().addOrderChangeListener( orderChangeListener );
    }
    
    private void initComponents() {
        setLayout( new BorderLayout() );
        
        JPanel buttonLine = new JPanel();
        // One row of six equal cells with a 2-pixel horizontal gap, one cell per button.
        buttonLine.setLayout( new GridLayout(1, 6, 2, 0) );
        buttonLine.add( sendButton = new JButton( new AbstractAction("Send") {
            public void actionPerformed( ActionEvent e ) {
                // Send only goes out when the current template's fields pass verification; Confirm
                // sends without that check, and Reject needs an order.
                if (getCurrentTemplate().verifyFields()) sendBlockTrade( "send" ); //$NON-NLS-1$
            }
        } ));
        buttonLine.add( confirmButton = new JButton( new AbstractAction("Confirm") {
            public void actionPerformed( ActionEvent e ) {
                sendBlockTrade( "confirm" ); //$NON-NLS-1$
            }
        } ));
        buttonLine.add( rejectButton = new JButton( new AbstractAction("Reject") {
            public void actionPerformed( ActionEvent e ) {
                if (order != null) sendBlockTrade( "reject" ); //$NON-NLS-1$
            }
        } ));
        buttonLine.add( deleteButton = new JButton( new AbstractAction("Delete") {
            public void actionPerformed( ActionEvent e ) {
                // Delete and Cancel both cancel the current order's ID with the "OT" argument and
                // do nothing without an order.
                deleteBlockTrade();
            }
        } ));
        buttonLine.add( cancelButton = new JButton( new AbstractAction("Cancel") {
            public void actionPerformed( ActionEvent e ) {
                cancelBlockTrade();
            }
        } ));
        buttonLine.add( clearButton = new JButton( new AbstractAction("Clear") {
            public void actionPerformed( ActionEvent e ) {
                setOrder( null );
            }
        } ));
        add( buttonLine, BorderLayout.SOUTH );
        
        tabbedPane = new JTabbedPane();
        // Switching tabs reapplies the new template's button mask to the button visibility.
        tabbedPane.addChangeListener( new ChangeListener() {
            public void stateChanged( ChangeEvent e ) {
                configureButtons();
            }
        });
        for( BlockTradeTemplate btt : templatesByID.values() ) {
            tabbedPane.addTab( btt.getTitle(), btt );
        }
        add( tabbedPane, BorderLayout.CENTER );        
    }
    

    private BlockTradeTemplate createTemplate( String template ) {
        BlockTradeTemplate btt = new BlockTradeTemplate( this, template );
        // Registers the template under its id and returns the template previously stored under
        // that id, or null; a duplicate id replaces the older template.
        return templatesByID.put( btt.getId(), btt );
    }


    @Override
    public Dimension getMinimumSize() {
        // Reports the preferred size as the minimum, so layouts do not shrink the view below it.
        return super.getPreferredSize();
    }
    

    private void deleteBlockTrade() {
        if (order != null) {
            TradeNetHandler.cancelOrder( order.getID(), "OT" ); //$NON-NLS-1$
        }
    }


    private void cancelBlockTrade() {
        if (order != null) {
            TradeNetHandler.cancelOrder( order.getID(), "OT" ); //$NON-NLS-1$
        }
    }


    public void setOrder( Order o ) {
        // Computed before order is reassigned, so the view is opened and brought to front only
        // when a different order arrives.
        boolean orderChanged = (order != o); 
        OrderSnapshot orderSnapshot;
        // Clearing re-enables tab switching and all buttons and empties the current template so a
        // new report can be entered.
        if (o == null) {
            tabbedPane.setEnabled( true );
            getCurrentTemplate().clearFields();
            sendButton.setEnabled( true );
            confirmButton.setEnabled( true );
            rejectButton.setEnabled( true );
            deleteButton.setEnabled( true );
            cancelButton.setEnabled( true );
            getCurrentTemplate().setEnableFields( true );
            orderSnapshot = null;
            
        } else {
            orderSnapshot = o.getSnapshot();
            Map<String, String> flags = orderSnapshot.getFlags( false );
            String templateID = flags.get( "id" ); //$NON-NLS-1$
            // The template is chosen from the order's id flag, which also locks the tabbed pane;
            // with no matching template the values are not shown, but the status text still goes
            // to the selected tab.
            BlockTradeTemplate btt = setBlockTradeTemplateVisible( templateID );
            if (btt != null)
                btt.setValues( orderSnapshot );

            StringBuilder statusText = new StringBuilder();
            // The checks run in order, so an order still waiting for confirmation reports
            // non-acceptance even if it is also modifiable and active.
            if (isConfirmable( orderSnapshot )) {
                statusText.append( "Report wurde nicht akzeptiert:\n" ); //$NON-NLS-1$
            } else if (orderSnapshot.isModifiable() && orderSnapshot.isActive()) {
                statusText.append( "Report akzeptiert\n" ); //$NON-NLS-1$
            } else if (orderSnapshot.getSimplifiedStatus() == OrderBasicStatus.TERMINATED_WITHOUT_EXECS) {
                statusText.append( "Report storniert\n" ); //$NON-NLS-1$
            } else if (orderSnapshot.getSimplifiedStatus() == OrderBasicStatus.TERMINATED_WITH_EXECS) {
                statusText.append( orderSnapshot.getStatusText() );
            } else {
                statusText.append( "Fehler: " + orderSnapshot.getStatusText() + "\n" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Each alert counts only when its flag is exactly "A"; both together give the combined
            // message.
            boolean pricealert = "A".equals( flags.get("PRICEALERT") ); //$NON-NLS-1$ //$NON-NLS-2$
            boolean qtyalert = "A".equals( flags.get("QTYALERT") ); //$NON-NLS-1$ //$NON-NLS-2$
            if (pricealert && qtyalert) {
                statusText.append( "Preis & Volumen-Alarm" ); //$NON-NLS-1$
            } else if (pricealert) {
                statusText.append( "Preis-Alarm" ); //$NON-NLS-1$
            } else if (qtyalert) {
                statusText.append( "Volumen-Alarm" ); //$NON-NLS-1$
            }
            getCurrentTemplate().setStatusText( statusText.toString() );
        }
        order = o;
        if (orderChanged) {
            open();
            Window w = SwingUtilities.getWindowAncestor( this );
            if (w != null) w.toFront();
        }

        // Send makes a new report with no order once its fields pass verification; a change needs an
        // order that can be modified and template fields that pass verification.
        sendButton.setEnabled( orderSnapshot == null || isModifiable(orderSnapshot) && getCurrentTemplate().verifyFields() );
        confirmButton.setEnabled( isConfirmable(orderSnapshot) );
        // Cancel is enabled only for an order isModifiable accepts, so it is disabled once the
        // view is cleared.
        cancelButton.setEnabled( isModifiable(orderSnapshot) );
    }


    /**
     * Each bit of the template's mask shows one button: 0x20 Send, 0x10 Confirm, 0x08 Reject, 0x04
     * Delete, 0x02 Cancel, 0x01 Clear; a mask of 0x21 (33) shows only Send and Clear.
     */
    private void configureButtons() {
        int buttonMask = getCurrentTemplate().getButtonMask();
        sendButton.setVisible( (buttonMask & 0x20) == 0x20 );
        confirmButton.setVisible( (buttonMask & 0x10) == 0x10 );
        rejectButton.setVisible( (buttonMask & 0x08) == 0x08 ); 
        deleteButton.setVisible( (buttonMask & 0x04) == 0x04 );
        cancelButton.setVisible( (buttonMask & 0x02) == 0x02 ); 
        clearButton.setVisible( (buttonMask & 0x01) == 0x01 );
    }


    private BlockTradeTemplate getCurrentTemplate() {
        // The cast holds because the only components added as tabs are templates.
        return (BlockTradeTemplate)tabbedPane.getSelectedComponent();
    }


    private BlockTradeTemplate setBlockTradeTemplateVisible( String templateID ) {
        BlockTradeTemplate btt = templatesByID.get( templateID );
        if (btt != null) {
            tabbedPane.setSelectedComponent( btt );
            // Tab switching stays disabled while an order is shown, until setOrder(null)
            // re-enables it.
            tabbedPane.setEnabled( false );
        }
        return btt;
    }


    private boolean isModifiable( OrderSnapshot orderSnapshot) {
        if (orderSnapshot == null) return false;
        // With a template that allows it, an order that ended with executions still counts as
        // modifiable even when the snapshot says it is not.
        if (getCurrentTemplate().isModifiableAfterFill() && (orderSnapshot.getSimplifiedStatus() == OrderBasicStatus.TERMINATED_WITH_EXECS)) {
            // special case: template allows modification after a fill
            return true;
        }
        return orderSnapshot.isModifiable();
    }

    
    private boolean isConfirmable( OrderSnapshot orderSnapshot) {
        if (orderSnapshot != null) {
            // States are checked in the snapshot's order and the first matching one decides;
            // states matching none are skipped, and with no decisive state the result is false.
            for( OrderState s : orderSnapshot.getStates() ) {
                if (Order.ACTIVE_STATE == s.state) return false;  // already confirmed
                if (Order.FILLED_STATE == s.state) return false;  // already confirmed
                if (Order.CANCELED_STATE == s.state) return false;  // already confirmed
                if (Order.EXPIRED_STATE == s.state) return false; // already confirmed
                if (Order.CREATE_RCVD_STATE == s.state) return true; // waiting for confirmation
            }
        }
        return false;
    }


    private void sendBlockTrade( String action ) {
        FlagBuilder flags = new FlagBuilder();
        FlagBuilder tags  = new FlagBuilder();

        // The template writes its fields into the flags and tags first; the action flag is added
        // after them.
        getCurrentTemplate().createResponse( flags, tags );
        flags.addFlag( "action", action ); //$NON-NLS-1$
        
        Integer oid = null; 
        if (order == null) {
            // Example: with millis 1000 and counter 35 the ID is "OTVrs_z" (1000 is "rs" and 35 is
            // "z" in base 36).
            tempID = "OTV" + Long.toString( System.currentTimeMillis(), 36 ) + "_" + Integer.toString( otcnt++, 36 );  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            flags.addFlag( "QRID", tempID ); //$NON-NLS-1$
        } else {
            oid = order.getID();
        }
        // A null order ID goes out for a new report, which is then identified by its QRID flag.
        TradeNetHandler.sendBlockTradeOrder( oid, flags, tags );
    }


    @Override
    public void cleanup() {
        super.cleanup();
        // Removing the listener stops the order manager from calling back into this view after
        // cleanup.
        environment.getOrderManager().removeOrderChangeListener(orderChangeListener);
    }


    private String createNHTTestTemplate() {
        StringBuilder sb = new StringBuilder();
        // Template strings are '~'-separated entries of '#'-separated key=value fields, the first
        // entry giving title, id and buttonMask.
        sb.append( "BTT#title=NHT#id=nht#buttonMask=111111~" );
        sb.append( "C#id=contracts#multiple=0#label=Contract~" );
        sb.append( "E#id=exchange#icnt=1#item.0=OTC#default=OTC#label=Exchange#enable=0~" );
        sb.append( "E#id=account#icnt=2#item.0=ACC1#item.1=ACC2#default=ACC1~" );
        sb.append( "E#id=kontrahent#icnt=2#item.0=Eigenhandel#item.1=SomeOtherOption#default=Eigenhandel#label=von Kontrahent~" );
        sb.append( "DT#id=dates#showTime=0~" );
        sb.append( "B#id=fpKEZ#text=NHT_festpreisKEZ?~" );
        sb.append( "B#id=kfKEZ#text=NHT_kursFlagKEZ?~" );
        sb.append( "B#id=ap#text=ausgehandelter Preis?~" );
        sb.append( "T#id=extRef#label=Externe Ref#feature=externID~" );
        return sb.toString();
    }


    private String createLIFFETestTemplate() {
        StringBuilder sb = new StringBuilder();
        sb.append( "BTT#title=LIFFE#id=liffe#buttonMask=111111~" );
        sb.append( "C#id=contracts#multiple=1#label=Contracts#~" );
        sb.append( "S#~" );
        sb.append( "E#id=exchange#icnt=1#item.0=OTC#default=OTC#label=Exchange~" );
        sb.append( "E#id=account#icnt=2#item.0=ACC1#item.1=ACC2#default=ACC1~" );
        sb.append( "E#id=kontrahent#icnt=2#item.0=Eigenhandel#item.1=SomeOtherOption#default=Eigenhandel#label=von Kontrahent~" );
        sb.append( "DT#~" );
        sb.append( "B#id=fpKEZ#text=NHT_festpreisKEZ?~" );
        sb.append( "B#id=kfKEZ#text=NHT_kursFlagKEZ?~" );
        sb.append( "B#id=ap#text=ausgehandelter Preis?~" );
        sb.append( "T#id=extRef#label=Externe Ref~" );
        return sb.toString();
    }


    private String createTestTemplate() {
        StringBuilder sb = new StringBuilder();
        sb.append( "BTT#title=Test#id=test#buttonMask=100001~" );
        sb.append( "T#text=test#label=Bla~" );
        sb.append( "T#text=#label=Bla2~" );
        sb.append( "C#multiple=0~" );
        sb.append( "B#text=festpreis#default=1~" );
        sb.append( "B#text=someBoolean#~" );
        sb.append( "I#text=Hier k\u00f6nnte eine mehrzeilege Botschaft stehen#label=Foooo~" );
        sb.append( "I#text=ohne Label tag~" );
        sb.append( "E#label=enumeration#icnt=4#item.0=item1#item.1=item2#item.2=item3#item.3=item4~" );
        sb.append( "DT#showDate=1#showTime=1~" );
        sb.append( "DT#showDate=0#showTime=1~" );
        sb.append( "DT#showDate=1#showTime=0~" );
        sb.append( "DT#showDate=0~" );
        return sb.toString();
    }
}
