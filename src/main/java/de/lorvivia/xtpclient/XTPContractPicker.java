/*
 * Implements a compact contract chooser made of a drag handle on the left and a text field in
 * which the user types an instrument-exchange symbol. Pressing Enter or leaving the field passes
 * its text to setInstrumentExchangeRequest, which normalises the text, optionally transforms it
 * and wraps it in a new lookup that setInstrumentExchangeLookup installs. The current lookup is
 * the one piece of shared state. The picker listens to it, mirrors its symbol in the text field,
 * fires INSTRUMENTEXCHANGELOOKUP_PROPERTY when the lookup is replaced or changes, and offers it as
 * the drag payload.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.clienttoolkit.dnd.DragHandleIcon;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

public class XTPContractPicker extends JPanel 
    implements Lookup.ChangeListener
{
    public static final String INSTRUMENTEXCHANGELOOKUP_PROPERTY = "instrumentExchangeLookup";    
    /**
     * Null while nothing is chosen; each getter below derives its result from this field.
     */
    private SwingInstrumentExchangeLookup instrumentExchangeLookup;

    private ParanoidTextField tf_lookupRequest;
    private JLabel dragHandle;
    
    InstrumentExchangeRequestTransformer instrumentExchangeRequestTransformer;
            
    public XTPContractPicker()
    {
        dragHandle = new JLabel();
        
        initComponents();
        
        // Exports the current lookup object itself under the lookup flavor as a copy action; a
        // drag is refused with ACTION_NONE while no lookup is set.
        new DnDSupport(this, DnDConstants.ACTION_COPY) {
            @Override
            protected DataFlavor[] createExportFlavors() {
                return new DataFlavor[] { TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR }; 
            }

            @Override
            protected int canStartDrag( Point dnDEventLocation )
            {
                return ( XTPContractPicker.this.getInstrumentExchangeLookup() != null )
                            ? supportedDnDActions : DnDConstants.ACTION_NONE;
            }

            @Override
            protected Object exportData( DataFlavor dataFlavor ) 
            {
                return XTPContractPicker.this.getInstrumentExchangeLookup();                
            }

            @Override
            protected TransferHandler createTransferHandler() 
            {
                return null;
            }
            
        };
                
    }

    
    public String getInstrumentExchangeRequest()
    {
        if ( instrumentExchangeLookup == null )
            return null;
        else 
            return instrumentExchangeLookup.getSymbol();           
    }

    public void setInstrumentExchangeRequestTransformer( InstrumentExchangeRequestTransformer instrumentExchangeRequestTransformer )
    {
        this.instrumentExchangeRequestTransformer = instrumentExchangeRequestTransformer;
    }
    
    public SwingInstrumentExchangeLookup getInstrumentExchangeLookup()
    {
        return instrumentExchangeLookup;
    }
    
    /**
     * Acts only when the lookup object changes by identity, not by equality. The listener moves
     * from the old lookup to the new one, so later changes of the current lookup reach
     * lookupChanged, and the field shows the new symbol or is emptied.
     */
    public void setInstrumentExchangeLookup( SwingInstrumentExchangeLookup instrumentExchangeLookup )
    {
        SwingInstrumentExchangeLookup oldInstrumentExchangeLookup = this.instrumentExchangeLookup;
        if ( oldInstrumentExchangeLookup != instrumentExchangeLookup ) 
        {
            if ( oldInstrumentExchangeLookup != null ) 
                oldInstrumentExchangeLookup.removeLookupChangeListener( this );
            
            this.instrumentExchangeLookup = instrumentExchangeLookup;
                        
            if ( instrumentExchangeLookup != null ) 
            {
                instrumentExchangeLookup.addLookupChangeListener( this );
                tf_lookupRequest.setText( this.instrumentExchangeLookup.getSymbol() );
            }
            else
            {
                tf_lookupRequest.setText( null );                
            }
            firePropertyChange( INSTRUMENTEXCHANGELOOKUP_PROPERTY, oldInstrumentExchangeLookup, instrumentExchangeLookup );
        }
    }
    
    /**
     * Turns typed text into a lookup, treating empty text as null. Nothing happens when both the
     * old lookup and the request are null, or when the request matches the current symbol ignoring
     * case: with the symbol "ABC", typing "abc" keeps the existing lookup and fires nothing.
     */
    public void setInstrumentExchangeRequest( String instrumentExchangeRequest )
    {
        SwingInstrumentExchangeLookup oldInstrumentExchangeLookup = instrumentExchangeLookup;
        
        if ( instrumentExchangeRequest != null && instrumentExchangeRequest.length() == 0 ) 
            instrumentExchangeRequest = null;

        if ( oldInstrumentExchangeLookup == null && instrumentExchangeRequest == null )
            return;

        if ( oldInstrumentExchangeLookup != null && instrumentExchangeRequest != null
                && oldInstrumentExchangeLookup.getSymbol().equalsIgnoreCase( instrumentExchangeRequest ) )
            return;

        // The field first shows the raw text, which is then overwritten with the new lookup's
        // symbol or emptied when the result is null.
        tf_lookupRequest.setText( instrumentExchangeRequest );            
        revalidate(); // update the text field in any case
        
        // The transformer sees the raw text and may return null, which clears the lookup.
        if (instrumentExchangeRequestTransformer != null)
            instrumentExchangeRequest = instrumentExchangeRequestTransformer.transformInstrumentExchangeRequest( instrumentExchangeRequest );
        
        setInstrumentExchangeLookup( 
                (instrumentExchangeRequest == null) 
                    ? null
                    : new SwingInstrumentExchangeLookup( instrumentExchangeRequest, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE_SYMBOL ) );

    }


    public InstrumentExchange getInstrumentExchange()
    {
        return (instrumentExchangeLookup == null)
                ? null : instrumentExchangeLookup.getInstrumentExchange();
    }
    
    /**
     * Returns early when the current lookup already holds this very instance; otherwise a new
     * lookup built directly from the object replaces the current one.
     */
    public void setInstrumentExchange( InstrumentExchange instrumentExchange )
    {
        SwingInstrumentExchangeLookup oldInstrumentExchangeLookup = instrumentExchangeLookup;
        
        if ( oldInstrumentExchangeLookup != null && oldInstrumentExchangeLookup.getInstrumentExchange() == instrumentExchange )
            return;

        setInstrumentExchangeLookup( new SwingInstrumentExchangeLookup( instrumentExchange ) );        
    }
    
    private void initComponents() 
    {   
        // Falls back to a DragHandleIcon when the skin provides no icon for the normal state.
        Icon icon = XTPSkin.getInstance().getDragHandleIcon(XTPSkin.ButtonState.NORMAL);
        dragHandle.setIcon( (icon == null) ? new DragHandleIcon() : icon );                      
        dragHandle.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
        dragHandle.setPreferredSize( new Dimension( 11, 0 ) );
        dragHandle.setOpaque( false );
        
        setLayout( new BorderLayout( 2, 0 ) );        
        add( dragHandle, BorderLayout.WEST );
            
        tf_lookupRequest = new ParanoidTextField();
        tf_lookupRequest.setDropTarget( null );
        
        // The panel takes over the field's border and background and the field loses its own
        // border, so the handle and the field look like a single text field.
        setBorder( tf_lookupRequest.getBorder() );
        setBackground( tf_lookupRequest.getBackground() );
        tf_lookupRequest.setBorder( null );
        
        // Runs on Enter and, through ParanoidTextField, whenever the field loses focus.
        tf_lookupRequest.addActionListener( new ActionListener() 
        {
            @Override
            public void actionPerformed( ActionEvent e ) 
            {
                setInstrumentExchangeRequest( tf_lookupRequest.getText() );
            }
        });
        
        add( tf_lookupRequest, BorderLayout.CENTER );
    }

    /**
     * Width is the handle width, plus the field width with a minimum of 60, plus the horizontal
     * insets and 4 more pixels. Height is the taller of the two plus the vertical insets. For
     * example, a handle of 11, a field of 40 and insets of 2 on each side give 11 + 60 + 2 + 2 + 4
     * = 79.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension dh = dragHandle.getPreferredSize();
        Dimension tf = tf_lookupRequest.getPreferredSize();
        
        dh.width += Math.max( 60, tf.width ) + getInsets().left + getInsets().right + 4;
        dh.height = Math.max( dh.height, tf.height ) + getInsets().top + getInsets().bottom;
        
        return dh;
    }

    /**
     * A text field which shows <code>UNSET_UNFOCUSED_TEXT</code> while it holds
     * no value and is unfocused; in this state <code>getText</code> returns the
     * empty String.
     * <ul>
     * <li>on <code>FOCUS_GAINED</code> the placeholder is cleared so that the
     * user can enter a new request.
     * </li>
     * <li>on <code>FOCUS_LOST</code> an action event is fired and the
     * placeholder is shown again if no value was entered.
     * </li>
     * </ul>
     */
    private static final class ParanoidTextField extends JTextField
    {
        private static final String UNSET_UNFOCUSED_TEXT = "?.?";
        /**
         * True while the field holds no value; the placeholder is written through super.setText so
         * that this flag stays true.
         */
        private boolean unset = true;
        
        public ParanoidTextField()
        {
            super.setText( UNSET_UNFOCUSED_TEXT );
        }
        
        /**
         * The action event fires before the placeholder check, so the outer listener sees the
         * typed value and an emptied field gets the placeholder back. The enclosing panel is
         * repainted on both focus changes.
         */
        @Override
        public void processFocusEvent( FocusEvent e )
        {
            if ( e.getID() == FocusEvent.FOCUS_GAINED ) 
            {
                if ( unset )
                    super.setText( "" );
                
                getParent().repaint();
            }
            
            if ( e.getID() == FocusEvent.FOCUS_LOST )
            {
                fireActionPerformed();
                
                if ( unset )
                    super.setText( UNSET_UNFOCUSED_TEXT );
                
                getParent().repaint();
            }
            
            super.processFocusEvent( e );
        }

        /**
         * A null or empty value marks the field unset but stores an empty string, so the
         * placeholder appears only after the next focus loss.
         */
        public void setText( String text )
        {
            unset = (text == null) || (text.length() == 0);
            super.setText( text != null ? text : "" );
        }
        
        /**
         * Hides the placeholder from callers, so it is never taken as a request.
         */
        public String getText()
        {
            if ( unset )
                return "";
            else
                return super.getText();
        }

        /**
         * Recomputes the flag from the raw text before notifying, so typed text counts as a value.
         */
        public void fireActionPerformed()
        {
            String text = super.getText();
            unset = (text == null) || (text.length() == 0);
            super.fireActionPerformed();
        }
    }


    public interface InstrumentExchangeRequestTransformer
    {
        public String transformInstrumentExchangeRequest(String instrumentExchangeRequest);
    }


    /**
     * Reacts only to the current lookup. The property change uses a null old value so that
     * listeners are notified even though the lookup object is the same.
     */
    @Override
    public void lookupChanged( Lookup lookup )
    {
        if ( lookup != instrumentExchangeLookup )
            return;
        
        tf_lookupRequest.setText( lookup.getSymbol() );
        
        firePropertyChange( INSTRUMENTEXCHANGELOOKUP_PROPERTY, null, lookup );
    }

    @Override
    public void setName(String name) 
    {
        super.setName(name);
        tf_lookupRequest.setName(name);
    }
}
