/*
 * A toolbar button for the action that opens a new view of the given description. Its tooltip is
 * an HTML string with the bold, escaped action name and, when present, the accelerator text. The
 * tooltip is rebuilt whenever any property of the action changes. The width type depends on
 * whether a preferred size has been set explicitly.
 */
package de.lorvivia.xtpclient.desktop;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.xtpclient.ActionFactory;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class DesktopToolbarViewButton extends AbstractDesktopToolbarButton {
    public DesktopToolbarViewButton(XTPEnvironment environment, XTPView.Description<?> viewDescription) {
        super(viewDescription.getID() + "ActionButton", environment.getActionFactory().getNewViewAction(
                viewDescription), "XTP.desktopToolbarViewButton");
        ActionFactory.configureAdditionalIcons(this);
        // Any property change, not only the name or accelerator, rebuilds the tooltip.
        getAction().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateToolTip();
            }
        });
        updateToolTip();
    }

    private void updateToolTip() {
        Action action = getAction();
        // The name is HTML-escaped, since it is put inside the <html> markup.
        String tooltip = "<html><b>" + Util.escapeHTML((String)action.getValue(Action.NAME)) + "</b>";
        String accel = Util.keyStrokeToString((KeyStroke)action.getValue(Action.ACCELERATOR_KEY));
        // The accelerator part is appended only when keyStrokeToString returns a non-null string.
        if (accel != null) {
            tooltip += " - " + accel;
        }
        setToolTipText(tooltip);
    }

    @Override
    public void addToToolbar(DesktopToolbar toolbar) {
        super.addToToolbar(toolbar);
        putClientProperty(toolbar);
    }
    
    /**
     * Public so that DesktopToolbarSearch can store the desktop on its button, which is never
     * added to the toolbar by itself.
     */
    public void putClientProperty(DesktopToolbar toolbar) {
        putClientProperty("XTPDesktop", toolbar.getDesktop());
    }

    @Override
    public WidthType getWidthType() {
        // An explicit preferred size gives OWN_WIDTH; otherwise the button uses MAX_OF_ALL.
        return isPreferredSizeSet() ? WidthType.OWN_WIDTH : WidthType.MAX_OF_ALL;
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
