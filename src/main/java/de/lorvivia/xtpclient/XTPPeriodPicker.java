/*
 * Offers a button that shows the selected history period and lets the user pick another from a
 * list, firing PERIOD_PROPERTY when the selection changes. The period list, the per-index disabled
 * flags and the selected period are shared state. setPeriods and setPeriodDisabled change that
 * state and call update, which rebuilds whichever popup exists. With XTPMain.customer_cd set,
 * doPopup shows a lazily built JPopupMenu of actions; otherwise the PopupButton popup from
 * createPopup, a single column of buttons, is used.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.PopupButton;
import de.lorvivia.toolkit.history.HistoryPeriod;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** This is a combo box based period picker which utilizes a <code>PopupButton</code>
 *  to provide the actual combo box like interface.
 *  
 *  Fires <code>PropertyChangeEvents</code> for property <code>XTPPeriodPicker.PERIOD_PROPERTY</code>.
 *  
 *  Simple reaction to property changes can be realized with this code:
 *  <pre>
 *  public class MyView ... implements PropertyChangeListener
 *  {
 *      ...
 *     
 *      XTPPeriodPicker periodPicker; 
 *      
 *      void initComponents();
 *      {
 *          ...
 *          periodPicker.addPropertyChangeListener(this);
 *      }
 *      
 *      public void propertyChange(PropertyChangeEvent evt)
 *      {
 *          if(!XTPPeriodPicker.PERIOD_PROPERTY.equals(evt.getPropertyName()))
 *              return;
 *          ...
 *      }
 *  }
 *  </pre>
 * @see de.lorvivia.clienttoolkit.PopupButton
 * @see PropertyChangeSupport
 */
public class XTPPeriodPicker extends PopupButton
{
    public static final String PERIOD_PROPERTY = "period";

    public static final HistoryPeriod[] DEFAULT_PERIODS = createDefaultPeriods();
    
    /**
     * Runs once, when the class is initialised. When XTPMain.chart_oneSecondPeriod_enabled is set,
     * the eight entries shift right by one and HistoryPeriod(13, 1) goes to index 0, giving nine
     * entries. Because a fresh picker selects index 0, that entry then becomes the initial period.
     */
    private static HistoryPeriod[] createDefaultPeriods(){
        final HistoryPeriod DEFAULT_PERIODS[] =
        {
            new HistoryPeriod(12, 1),
            new HistoryPeriod(12, 5),
            new HistoryPeriod(12, 15),
            new HistoryPeriod(12, 30),
            new HistoryPeriod(11, 1),
            new HistoryPeriod(5, 1),
            new HistoryPeriod(3, 1),
            new HistoryPeriod(2, 1),
        };
        if(!XTPMain.chart_oneSecondPeriod_enabled){
            return DEFAULT_PERIODS;
        }
        final HistoryPeriod[] modified=new HistoryPeriod[DEFAULT_PERIODS.length+1];
        System.arraycopy(DEFAULT_PERIODS, 0, modified, 1, DEFAULT_PERIODS.length);
        modified[0]=new HistoryPeriod(13, 1);
        return modified;
    }
    HistoryPeriod[] periods;
    
    /**
     * Indexed like periods. setPeriods reallocates it only when it is shorter than the new list,
     * so existing flags stay with their indices.
     */
    boolean[] disabledPeriods;
    
    HistoryPeriod period;
    
    XTPPeriodPickerPopup periodPopup;
    JPopupMenu periodPopupMenu;  // Menu used in customer CD

    private static String getPeriodDisplayText(HistoryPeriod period)
    {
        return XTPUtilities.formatHistoryPeriod(period);
    }
    
    /**
     * setPeriods selects the first default period because no period is set yet; updatePeriod then
     * sets the button text again for that period.
     */
    public XTPPeriodPicker() 
    {
        super();

        setPeriods(DEFAULT_PERIODS);
        
        updatePeriod(period);
    }

    /**
     * Keeps the current period if the same instance is in the new list; otherwise it selects the
     * first entry and fires a change. The list must hold at least one entry.
     */
    public void setPeriods(HistoryPeriod[] periods)
    {
        this.periods = periods;
        
        boolean found = false;
        for (int i = 0; i < periods.length; ++i)
            if (period == periods[i])
                found = true;
        
        if (!found || (period == null))
            setPeriod(periods[0]);
        
        if(disabledPeriods == null || disabledPeriods.length < periods.length)
            disabledPeriods = new boolean[periods.length];
        
        update();
    }
    
    /**
     * periodnum indexes the current list; the popup is rebuilt so that the new enabled state
     * shows.
     */
    public void setPeriodDisabled(int periodnum, boolean disabled)
    {
        disabledPeriods[periodnum] = disabled;
        update();
    }
    
    public HistoryPeriod getPeriod()
    {
        return period;
    }
    
    /**
     * Changes the selection and the label without firing a property change; setPeriod is the
     * variant that fires.
     */
    public void updatePeriod(HistoryPeriod period)
    {
        this.period = period;
        setText(getPeriodDisplayText(period));
    }
    
    /**
     * Accepts only a period equal to an entry of the list; any other value, null included, is
     * ignored without a change event.
     */
    public void setPeriod(HistoryPeriod period)
    {
        for (int i = 0; i < periods.length; ++i)
            if (periods[i].equals(period)) {
                HistoryPeriod oldValue = this.period;
                updatePeriod(period);
                firePropertyChange(PERIOD_PROPERTY, oldValue, period);
                return;
            }
    }


    /**
     * The button popup takes precedence, and the menu is rebuilt only when no button popup exists.
     * Nothing happens before either popup has been created. Each menu action is disabled according
     * to the flag at its index.
     */
    private void update()
    {
        if(periodPopup != null)
        {
            periodPopup.update();
            return;
        }

        if(periodPopupMenu == null)
        {
            return;
        }
        else
        {
            periodPopupMenu.removeAll();
            
            for(int i = 0; i < periods.length; ++i)
            {
                final HistoryPeriod period = periods[i];
                Action action = new AbstractAction(getPeriodDisplayText(period))
                {
                    public void actionPerformed(ActionEvent ev)
                    {
                        XTPPeriodPicker.this.setPeriod(period);
                    }
                };
                action.setEnabled(!disabledPeriods[i]);
                periodPopupMenu.add(action);
            }
        }

    }

    /**
     *  Open the popup.
     */
    protected void doPopup()
    {
        if(!XTPMain.customer_cd)
        {
            super.doPopup();
        }
        else 
        {
            // The menu is built and filled once, on first use; later changes reach it through
            // update.
            if(periodPopupMenu == null)
            {
                periodPopupMenu = new JPopupMenu();
                periodPopupMenu.addPopupMenuListener(
                    new PopupMenuListener()
                    {
                        public void popupMenuWillBecomeVisible (PopupMenuEvent e)
                        {
                        }
                        
                        public void popupMenuWillBecomeInvisible (PopupMenuEvent e)
                        {                    
                        }
                        
                        public void popupMenuCanceled (PopupMenuEvent e)
                        {
                            // Close the popup asynchronously.
                            SwingUtilities.invokeLater(new Runnable() 
                            {
                                public void run() 
                                {
                                    popupWindowHandler.windowClosed(null);
                                }
                            });
                        }
                    });
                
                update();
            }
            
            periodPopupMenu.show(this, 0, getHeight());
        }
    }

    /**
     *  Create the popup
     */
    protected JComponent createPopup()
    {
        periodPopup = new XTPPeriodPickerPopup();
        periodPopup.setOpaque(false);
        return periodPopup;
    }

    private class XTPPeriodPickerPopup extends JPanel
    {
        JButton[] buttons;

        /**
         * Each button selects its period and then closes the popup.
         */
        private JButton makeButton(final HistoryPeriod period, boolean disabled)
        {
            JButton button;

            button = new JButton(getPeriodDisplayText(period));

            button.setEnabled(!disabled);

            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    XTPPeriodPicker.this.setPeriod(period);
                    XTPPeriodPicker.this.closePopup();
                }
            });

            return button;
        }

        /**
         * Replaces all earlier buttons with one button per current period, carrying the disabled
         * flag at the same index.
         */
        public void update()
        {
            if(buttons != null)
            {
                for(int i = 0; i < buttons.length; ++i)
                    remove(buttons[i]);
            }
            
            buttons = new JButton[periods.length];
            for(int i = 0; i < periods.length; ++i)
            {
                buttons[i] = makeButton(periods[i], disabledPeriods[i]);
                add(buttons[i]);
            }
        }

        public XTPPeriodPickerPopup()
        {
            super ();

            // Zero rows and one column stack the buttons vertically with 2-pixel gaps.
            setLayout(new GridLayout(0, 1, 2, 2));
            
            update();
        }
    }
}
