/*
 * Adds scalable-UI support to Swing's basic text pane. installUI runs after the parent's setup and
 * gives each pane its own ScaleCache plus the one property handler shared by all panes, and
 * uninstallUI detaches them before the parent's teardown.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextPaneUI;

public class SionTextPaneUI extends BasicTextPaneUI {
    @SuppressWarnings("all")
    public static ComponentUI createUI(JComponent c) {
        return new SionTextPaneUI();
    }

    /**
     * Shared by all text panes.
     */
    private static PropertyChangeListener propertyChangeHandler = new ScalableUISupport.PropertyChangeHandler();

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        ScalableUISupport.installScalableUI(c, new ScalableUISupport.ScaleCache(), propertyChangeHandler);
    }


    @Override
    public void uninstallUI(JComponent c) {
        ScalableUISupport.uninstallScalableUI(c, propertyChangeHandler);
        super.uninstallUI(c);
    }
}
