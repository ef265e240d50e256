/*
 * A draggable toolbar button driven by the environment's panic action. Its text sits centered
 * below the icon. It keeps its own width and gets drag support from
 * DesktopToolbarDnDWrapper.ComponentDnDSupport.
 */
package de.lorvivia.xtpclient.desktop;

import de.lorvivia.xtpclient.ActionFactory;
import de.lorvivia.xtpclient.XTPEnvironment;

import javax.swing.JButton;
import javax.swing.SwingConstants;

public class DesktopToolbarPanicButton extends JButton implements DesktopToolbarComponent {
    public static final DesktopToolbarItemDefinition DEFAULT_DEFINITION =
            new DesktopToolbarItemDefinition("panicButton", "Widget - Cancel All Orders", false);

    public DesktopToolbarPanicButton(XTPEnvironment environment) {
        // The action comes from the environment's ActionFactory and supplies the button's text and
        // icon; the constructor later casts it to ActionFactory.PanicAction and passes this button
        // to it.
        super(environment.getActionFactory().getPanicAction());
        ActionFactory.configureAdditionalIcons(this);
        setName(DEFAULT_DEFINITION.getType() + "DesktopToolbar");
        setOpaque(false);
        setVerticalTextPosition(SwingConstants.BOTTOM);
        setHorizontalTextPosition(SwingConstants.CENTER);
        ((ActionFactory.PanicAction)getAction()).setButton(this);
    }
    
    @Override
    public void addToToolbar(DesktopToolbar toolbar) {
        // The toolbar's desktop is stored under "XTPDesktop" before the button is added.
        putClientProperty("XTPDesktop", toolbar.getDesktop());
        toolbar.add(this);
    }
    
    @Override
    public WidthType getWidthType() {
        return WidthType.OWN_WIDTH;
    }

    @Override
    public boolean isDragable() {
        return true;
    }
    
    @Override
    public void attachDndWrapper(DesktopToolbarDnDWrapper wrapper) {
        new DesktopToolbarDnDWrapper.ComponentDnDSupport(this, wrapper);
    }
}
