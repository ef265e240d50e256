/*
 * A toolbar button whose action calls toolbar.showDropdownBox. Its localized text serves as both
 * the action name and the tooltip, and the skin supplies its icons for the normal, rollover and
 * pressed states. It keeps its own width and cannot be dragged, so its place in the toolbar cannot
 * be changed.
 */
package de.lorvivia.xtpclient.desktop;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DesktopToolbarOverflowArrow extends AbstractDesktopToolbarButton {
    public DesktopToolbarOverflowArrow(final DesktopToolbar toolbar) {
        super("desktopToolbarOverflowButton", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toolbar.showDropdownBox();
            }
        }, "XTP.desktopToolbarOverflowButton");
        String s = Messages.getString("DesktopToolbarOverflowArrow.buttonText");
        getAction().putValue(Action.NAME, s);
        setToolTipText(s);
        // The normal icon is set on the action as LARGE_ICON_KEY, which AbstractButton uses as its
        // icon. The rollover and pressed icons are set on the button itself.
        getAction().putValue(Action.LARGE_ICON_KEY, XTPSkin.getInstance().getToolbarOverflowIcon(XTPSkin.ButtonState.NORMAL));
        setRolloverIcon(XTPSkin.getInstance().getToolbarOverflowIcon(XTPSkin.ButtonState.ROLLOVER));
        setPressedIcon(XTPSkin.getInstance().getToolbarOverflowIcon(XTPSkin.ButtonState.PRESSED));
    }
    
    @Override
    public void addToToolbar(DesktopToolbar toolbar) {
        super.addToToolbar(toolbar);
    }

    @Override
    public WidthType getWidthType() {
        return WidthType.OWN_WIDTH;
    }

    @Override
    public boolean isDragable() {
        return false;
    }
    
    @Override
    public void attachDndWrapper(DesktopToolbarDnDWrapper wrapper) {
        // no drag&drop support for the overflow arrow
    }
}
