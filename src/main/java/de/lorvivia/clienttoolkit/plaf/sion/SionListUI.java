/*
 * List delegate that keeps the model's data listener attached only while the list is displayable.
 * installListeners takes the listener off the model of a list that is not yet displayable. The
 * property handler reattaches it and marks the layout for recomputation when the list gains an
 * ancestor, detaches it when the ancestor goes away, and ignores model swaps while the list is not
 * displayable. maybeUpdateLayoutState does no layout work until the list is displayable.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicListUI;

public class SionListUI extends BasicListUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new SionListUI();
    }

    @Override
    public void installUI(JComponent c)
    {
        super.installUI(c);
        SionUtilities.installStandardDefaults(c, "List.");
    }

    @Override
    public void uninstallUI(JComponent c)
    {
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }

    @Override
    protected PropertyChangeListener createPropertyChangeListener()
    {
        return new SionPropertyChangeHandler();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void installListeners()
    {
        super.installListeners();
        // Remove the model listener while the list is not displayable
        ListModel model = list.getModel();
        // The basic setup has just attached listDataListener; for a list not yet displayable it is
        // removed again, and the ancestor event restores it.
        if (model != null && listDataListener != null && !list.isDisplayable())
        {
            model.removeListDataListener(listDataListener);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void uninstallListeners()
    {
        super.uninstallListeners();
    }

    /**
     * Marks the layout state as changed and revalidates and repaints the list.
     */
    public void setupModel(JList list, ListModel model)
    {
        // Ors in modelChanged so the next layout update recomputes the cached cell sizes; the
        // model argument is not used.
        updateLayoutStateNeeded |= modelChanged;
        list.revalidate();
        list.repaint();
    }

    public class SionPropertyChangeHandler extends PropertyChangeHandler
    {
        @Override
        public void propertyChange(PropertyChangeEvent e)
        {
            String propertyName = e.getPropertyName();
            if("model".equals(propertyName))
            {
                // A model swap on a list that is not displayable is dropped before the basic
                // handler can attach a listener to the new model; the ancestor event attaches it
                // instead.
                if(!list.isDisplayable()) return;
            }
            else if("ancestor".equals(propertyName))
            {
                // A null new value means the list was removed from its hierarchy.
                if(e.getNewValue()==null)
                {
                    // free model load listener
                    if (list.getModel() != null && listDataListener != null)
                    {
                        list.getModel().removeListDataListener(listDataListener);
                    }
                }
                else
                {
                    // load model load listener
                    if (list.getModel() != null && listDataListener != null)
                    {
                        list.getModel().addListDataListener(listDataListener);
                        setupModel(list, list.getModel());
                    }
                }
                // Ancestor events never reach the basic handler.
                return;
            }
            super.propertyChange(e);
        }
    }

    @Override
    protected void maybeUpdateLayoutState()
    {
        // No layout state is computed while the list is not displayable.
        if(!list.isDisplayable()) return;
        super.maybeUpdateLayoutState();
    }

    @Override
    public void update(Graphics g, JComponent c)
    {
        SionUtilities.paintUI(g, c, this);
    }
}
