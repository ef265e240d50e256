package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.niftywindow.NiftyRootPane;
import de.lorvivia.niftywindow.NiftyWindow;
import de.lorvivia.niftywindow.plaf.basic.BasicNiftyTitlePane;

import javax.swing.plaf.UIResource;

/**
 * Sion Look and Feel NiftyTitlePane class.
 */
public class SionNiftyTitlePane extends BasicNiftyTitlePane
{
    private SionNiftyRootPaneUI rootPaneUI;

    public SionNiftyTitlePane(NiftyWindow internalFrame)
    {
        super(internalFrame);
    }

    public SionNiftyTitlePane(NiftyRootPane rootPane, SionNiftyRootPaneUI rootPaneUI)
    {
        super(rootPane);
        this.rootPaneUI = rootPaneUI;
    }

    /**
     * Installs or removes the outline or border depending on whether the window
     * can be resized or moved.
     */
    @Override
    protected void updateResizable()
    {
        // An outline or border is needed only when the window is not MAXIMIZED_BOTH, is not
        // locked, and can be resized or moved.
        if (window.getMaximized()!=NiftyWindow.MAXIMIZED_BOTH && !window.isLocked() && (window.isResizable() || window.getMovable()!=NiftyWindow.MOVABLE_NONE))
        {
            // We need an outline
            if(rootPane.getBorder()==null && rootPaneUI!=null)
            {
                if(rootPaneUI.isOutlineDisabled())
                {
                    rootPaneUI.enableOutline();
                }
                else
                {
                    rootPaneUI.installBorder(rootPane);
                }
            }
        }
        else
        {
            // Don't need an outline
            if(rootPane.getBorder() instanceof UIResource)
            {
                rootPane.setBorder(null);
            }
            else if(rootPaneUI!=null && rootPaneUI.hasOutline())
            {
                rootPaneUI.disableOutline();
            }
        }
        // Runs after the border or outline has been updated, so the base class sees the new state.
        super.updateResizable();
    }
}
