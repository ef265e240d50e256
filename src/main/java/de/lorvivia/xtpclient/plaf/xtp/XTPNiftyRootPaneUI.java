/*
 * Root pane UI that supplies the XTP title pane; XTPLookAndFeel maps NiftyRootPaneUI to this
 * class.
 */
package de.lorvivia.xtpclient.plaf.xtp;

import de.lorvivia.clienttoolkit.plaf.sion.SionNiftyRootPaneUI;
import de.lorvivia.niftywindow.NiftyRootPane;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class XTPNiftyRootPaneUI extends SionNiftyRootPaneUI
{
    /**
     * Ignores c and gives each component its own instance.
     */
    public static ComponentUI createUI(JComponent c) {
        return new XTPNiftyRootPaneUI();
    }

    @Override
    protected JComponent createTitlePane( NiftyRootPane root ) {
        return new XTPNiftyTitlePane( root, this );
    }
}
