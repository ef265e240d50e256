package de.lorvivia.xtpclient.plaf.xtp;

import de.lorvivia.clienttoolkit.plaf.sion.SionLookAndFeel;
import de.lorvivia.clienttoolkit.table.GeneralTableHeaderPopupMenuFactory;
import de.lorvivia.xtpclient.table.XTPTableHeaderPopupMenuFactory;

import javax.swing.BorderFactory;
import javax.swing.UIDefaults;

/**
 * Look and feel for this client, built on the Sion look and feel.
 */
public class XTPLookAndFeel extends SionLookAndFeel
{
    @Override
    public String getDescription() {
        return "TBMX Client Look & Feel";
    }

    @Override
    public String getName() {
        return "TBMXC";
    }

    @Override
    public boolean isNativeLookAndFeel() {
        return false;
    }

    @Override
    public boolean isSupportedLookAndFeel() {
        return true;
    }

    /**
     * Initialize the uiClassID to BasicComponentUI mapping.
     * The JComponent classes define their own uiClassID constants
     * (see JComponent.getUIClassID).  This table must map those
     * constants to a BasicComponentUI class of the appropriate type.
     *
     * @see #initSystemColorDefaults
     * @see #getDefaults
     */
    @Override
    protected void initClassDefaults(UIDefaults table) {
        // Parent mappings are installed first so the entry below overrides the root pane UI.
        super.initClassDefaults( table );

        // The class name is built from this package, so XTPNiftyRootPaneUI has to stay beside this
        // class.
        String pkg = getClass().getPackage().getName();

        table.put( "NiftyRootPaneUI", pkg + ".XTPNiftyRootPaneUI" );
    }

    @Override
    protected void initComponentDefaults(UIDefaults table) {
        super.initComponentDefaults( table );

        // Empty borders add 2 pixels left and right, none top or bottom.
        table.put( "newsBodyArea#TextArea.border",          BorderFactory.createEmptyBorder( 0, 2, 0, 2 ) );
        table.put( "newsHeadersPanel#Panel.border",         BorderFactory.createEmptyBorder( 0, 2, 0, 2 ) );
        table.put( "newsHeadersPanel.header#TextArea.border",BorderFactory.createEmptyBorder( 0, 2, 0, 2 ) );

        // Installs a global factory as a side effect whenever component defaults are initialised.
        GeneralTableHeaderPopupMenuFactory.setInstance( new XTPTableHeaderPopupMenuFactory() );
    }
}
