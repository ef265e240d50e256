/*
 * Title pane for XTP windows whose popup menu offers lock/unlock, moving a view between a
 * worksheet and a separate window, attaching it to a named worksheet, and printing. The view is
 * found through the window's title component, and the view-specific entries appear only when a
 * view exists. addNotify sets the detach label, builds the menu and worksheet list, and registers
 * listeners on the view and its environment; removeNotify unregisters them. The action fields come
 * from createActions, which must have run before addNotify or updateMenu use them.
 */
package de.lorvivia.xtpclient.plaf.xtp;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.cdprintdialog.CDPrintDialog;
import de.lorvivia.clienttoolkit.plaf.sion.SionNiftyRootPaneUI;
import de.lorvivia.clienttoolkit.plaf.sion.SionNiftyTitlePane;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.niftywindow.NiftyRootPane;
import de.lorvivia.niftywindow.NiftyWindow;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPTitleComponent;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.event.ActionEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class XTPNiftyTitlePane extends SionNiftyTitlePane
{
    private static final Logger logger = Logger.getLogger( XTPNiftyTitlePane.class.getName() );

    /**
     * Both actions are created once in createActions and reused across menu rebuilds, so their
     * labels and enabled state carry over.
     */
    LockAction lockAction;
    DetachAction detachAction;
    PropertyChangeHandler propertyChangeHandler;
    /**
     * Only the "compact" property triggers a retitle, because getPreferredTitle switches to the
     * descriptive title in compact mode.
     */
    PropertyChangeListener viewPropertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ( "compact".equals( evt.getPropertyName() ) )
                updateTitle();
        }
    };
    /**
     * Stays null until updateMenu runs with both a popup menu and a view, and updateWorksheets
     * does nothing while it is null.
     */
    JMenu attachToMenu;

    public XTPNiftyTitlePane(NiftyWindow window) {
        super(window);
    }

    public XTPNiftyTitlePane(NiftyRootPane rootPane, SionNiftyRootPaneUI rootPaneUI) {
        super(rootPane, rootPaneUI);
    }

    /**
     * Returns null whenever the window's title component is not an XTPTitleComponent, and every
     * caller here checks for that.
     */
    public XTPView getView() {
        JComponent titleComponent = window.getTitleComponent();
        if ( titleComponent instanceof XTPTitleComponent )
            return ((XTPTitleComponent)titleComponent).getView();
        return null;
    }

    @Override
    public void addNotify() {
        XTPView view = getView();
        // Without a view, the detach action is disabled instead of labelled, and no listener is
        // registered.
        if ( view != null ) {
            // container type 1: view is embedded in a worksheet
            if ( view.getWindowContainerType() == 1 )
                detachAction.putValue( Action.NAME, Messages.getString("XTPNiftyTitlePane.detachMenuText") );
            else
                detachAction.putValue( Action.NAME, Messages.getString("XTPNiftyTitlePane.attachMenuText") );
            // This listener lets a change to the view's compact property retitle the window.
            view.addPropertyChangeListener( viewPropertyChangeListener );
        } else
            detachAction.setEnabled( false );
        updateMenu();
        updateWorksheets();
        // A fresh handler is made on each addNotify. removeNotify deregisters that same instance
        // before dropping it.
        propertyChangeHandler = new PropertyChangeHandler();
        if ( view != null )
            view.getEnvironment().addPropertyChangeListener( propertyChangeHandler );
        super.addNotify();
    }

    @Override
    public void removeNotify() {
        XTPView view = getView();
        if ( view != null ) {
            // Removal must happen before the handler is cleared below, because listeners are
            // matched by instance.
            view.getEnvironment().removePropertyChangeListener( propertyChangeHandler );
            view.removePropertyChangeListener( viewPropertyChangeListener );
        }
        propertyChangeHandler = null;
        super.removeNotify();
    }

    @Override
    protected void addMenuItems( JPopupMenu menu ) {
        super.addMenuItems( menu );
    }

    @Override
    protected void createActions() {
        super.createActions();
        lockAction = new LockAction();
        detachAction = new DetachAction();
    }

    protected void updateMenu() {
        JPopupMenu menu = getPopupMenu();
        if ( menu != null ) {
            // The menu is rebuilt from scratch on each call, so repeated calls do not duplicate
            // entries.
            menu.removeAll();
            // Refreshes the Lock/Unlock label from the window's current state before the action is
            // shown.
            lockAction.update();
            menu.add( lockAction );
            if ( getView() != null ) {
                menu.add( detachAction );
                attachToMenu = new JMenu( Messages.getString("XTPNiftyTitlePane.attachToMenuText") );
                // The same detachAction instance also sits in the top menu, so both entries share
                // its label and enabled state. updateWorksheets later clears this submenu, this
                // entry included, and refills it with worksheets.
                attachToMenu.add( detachAction );
                menu.add( attachToMenu );
                menu.addSeparator();
                menu.add( new PrintAction() );
            }
            // Calls the base method directly, so the base entries follow the XTP entries.
            super.addMenuItems( menu );
        }
    }

    protected void updateWorksheets() {
        if ( attachToMenu != null ) {
            XTPView view = getView();
            Collection<XTPWorksheet> worksheets;
            if ( view == null )
                worksheets = Collections.emptyList();
            else
                worksheets = view.getEnvironment().getWorksheets();
            attachToMenu.removeAll();
            for ( XTPWorksheet worksheet : worksheets ) {
                AttachWorksheetAction action = new AttachWorksheetAction( worksheet );
                // The worksheet the view already belongs to is listed but disabled. For example,
                // with worksheets A and B and the view in B, the submenu shows A enabled and B
                // greyed out.
                if ( worksheet == getView().getWorksheet() )
                    action.setEnabled( false );
                attachToMenu.add( action );
            }
        }
    }

    @Override
    protected String getPreferredTitle() {
        String newTitle = super.getPreferredTitle();
        XTPView view = getView();
        // In compact mode, the base title is replaced by Util.getDescriptiveWindowTitle for the
        // view.
        if ( view != null && view.isCompact() )
            newTitle = Util.getDescriptiveWindowTitle( view );

        return newTitle;
    }

    private class PropertyChangeHandler implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            // Any property change in the environment rebuilds the worksheet submenu, whichever
            // property changed.
            updateWorksheets();
        }
    }

    private class LockAction extends AbstractAction
    {
        public LockAction() {
            super( Messages.getString("XTPNiftyTitlePane.lockMenuText") );
            // For a NiftyDialog the action starts disabled, so dialogs cannot be locked from this
            // menu.
            if ( window instanceof NiftyDialog )
                setEnabled( false );
            // Sets the initial label from the window's current locked state, since the super call
            // always uses the lock text.
            update();
        }

        @Override
        public void actionPerformed( ActionEvent actionEvent ) {
            // Flips the lock and then relabels, so the menu offers the opposite action next time.
            window.setLocked( !window.isLocked() );
            update();
        }

        public void update() {
            if ( window.isLocked() )
                putValue( Action.NAME, Messages.getString("XTPNiftyTitlePane.unlockMenuText") );
            else
                putValue( Action.NAME, Messages.getString("XTPNiftyTitlePane.lockMenuText") );
        }
    }

    private class DetachAction extends AbstractAction
    {
        /**
         * No name is set here; addNotify assigns the label from the current container type.
         */
        public DetachAction() {
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            XTPView view = getView();
            if ( view != null ) {
                // toggle between embedded (1) and separate window (2)
                if ( view.getWindowContainerType() == 1 )
                    view.setWindowContainerType( 2 );
                else
                    view.setWindowContainerType( 1 );
                // The view is opened only after its container type is set, so open sees the new
                // type.
                view.open();
                view.revalidate();
            }
        }
    }

    private class AttachWorksheetAction extends AbstractAction
    {
        XTPWorksheet worksheet;

        public AttachWorksheetAction( XTPWorksheet worksheet ) {
            // The worksheet's name is read once here, so a later rename does not change this
            // entry's label.
            super( worksheet.getName() );
            this.worksheet = worksheet;
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            XTPView view = getView();
            if ( view != null ) {
                // Marks the view as embedded before handing it to the worksheet.
                view.setWindowContainerType( 1 );
                if ( worksheet != null )
                    worksheet.addView( view );
            }
        }
    }

    private class PrintAction extends AbstractAction
    {
        public PrintAction() {
            super( Messages.getString("XTPNiftyTitlePane.printMenuText") );
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            XTPView view = getView();
            if ( view != null ) {
                // The XTPMain.customer_cd switch sends printing to CDPrintDialog instead of the
                // standard print dialog.
                if ( XTPMain.customer_cd )
                    CDPrintDialog.show( getParent(), view );
                else {
                    PrinterJob printJob = PrinterJob.getPrinterJob();
                    printJob.setPrintable( view );
                    // The same attribute set goes to the dialog and to print, so choices made in
                    // the dialog apply to the job.
                    PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
                    // Printing happens only when the dialog returns true; otherwise nothing is
                    // printed.
                    if ( printJob.printDialog( pras ) ) {
                        try {
                            printJob.print( pras );
                        } catch (PrinterException pe) {
                            // A PrinterException is only logged at WARNING and is not reported to
                            // the user here.
                            logger.log( Level.WARNING, "THROW", pe );
                        }
                    }
                }
            }
        }
    }
}
