/*
 * A transparent, empty panel that the toolbar takes as a FILLER-width item. It cannot be dragged
 * and gets no drop support, so it only takes up space.
 */
package de.lorvivia.xtpclient.desktop;

import javax.swing.JPanel;

public class DesktopToolbarFiller extends JPanel implements DesktopToolbarComponent {
    public static final DesktopToolbarItemDefinition DEFAULT_DEFINITION =
            new DesktopToolbarItemDefinition("filler", "Widget - Fill Empty Space", true);

    public DesktopToolbarFiller() {
        setName(DEFAULT_DEFINITION.getType() + "DesktopToolbar");
        setOpaque(false);
    }
    
    @Override
    public void addToToolbar(DesktopToolbar toolbar) {
        toolbar.add(this);
    }
    
    @Override
    public WidthType getWidthType() {
        return WidthType.FILLER;
    }

    @Override
    public boolean isDragable() {
        return false;
    }
    
    @Override
    public void attachDndWrapper(DesktopToolbarDnDWrapper wrapper) {
        // no drag&drop support for the filler
    }

}
