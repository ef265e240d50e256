/*
 * Installs the Sion look and feel and shows two modal dialogs through invokeAndWait, while a
 * daemon thread plays the user by polling for the window by name and clicking a button by its
 * text. The first dialog is a NiftyDialog whose buttons record their label and dispose it. The
 * second is a yes/no confirm dialog that must return NO_OPTION. Each helper is started before its
 * dialog is shown, because a modal setVisible blocks the event-thread task until the dialog is
 * disposed.
 */
package de.lorvivia.niftywindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.lorvivia.clienttoolkit.SionMetalTheme;
import de.lorvivia.clienttoolkit.plaf.sion.SionLookAndFeel;
import de.lorvivia.clienttoolkit.plaf.sion.SionNiftyRootPaneUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.Test;

/**
 * Needs a display (e.g. Xvfb). The user is played by a thread that clicks a button once the
 * dialog shows.
 */
public class NiftyOptionPaneTest {

    /**
     * 200 polls of 50 ms give up after about 10 s, well inside this timeout.
     */
    @Test(timeout = 30000)
    public void dialogsInstalledWithTheLookAndFeelReturnTheClickedChoice() throws Exception {
        // As XTPMain.initSwing does it.
        MetalLookAndFeel.setCurrentTheme(new SionMetalTheme());
        UIManager.setLookAndFeel(new SionLookAndFeel());

        // One-element arrays let the lambdas hand results back to the test thread, which reads
        // them after invokeAndWait returns.
        final String[] choice = new String[1];
        final NiftyDialog[] dialog = new NiftyDialog[1];
        clickWhenShown("colorDialog", "Blue");
        EventQueue.invokeAndWait(() -> {
            dialog[0] = new NiftyDialog((Frame) null, "Pick a color", true);
            dialog[0].setName("colorDialog");
            for (String color : new String[] {"Red", "Blue"}) {
                JButton button = new JButton(color);
                button.addActionListener(e -> {
                    choice[0] = color;
                    // Disposing ends the modal setVisible, which lets invokeAndWait return.
                    dialog[0].dispose();
                });
                dialog[0].getContentPane().add(button, "Red".equals(color) ? "West" : "East");
            }
            dialog[0].pack();
            dialog[0].setVisible(true);
        });
        assertEquals("Blue", choice[0]);
        assertTrue(dialog[0].getNiftyRootPane().getUI() instanceof SionNiftyRootPaneUI);

        final int[] option = new int[1];
        // The No label is read from UIManager so it matches the installed defaults. The last
        // argument of showConfirmDialog has to become the window name the helper waits for.
        clickWhenShown("deleteDialog", UIManager.getString("OptionPane.noButtonText"));
        EventQueue.invokeAndWait(() -> option[0] = NiftyOptionPane.showConfirmDialog(null, "Delete the layout?", "Delete",
                JOptionPane.YES_NO_OPTION, "deleteDialog"));
        assertEquals(JOptionPane.NO_OPTION, option[0]);
    }

    /**
     * Waits on another thread for the named dialog to show, then clicks its button with the text.
     */
    private static void clickWhenShown(String dialogName, String buttonText) {
        Thread user = new Thread(() -> {
            try {
                for (int i = 0; i < 200; i++) {
                    Thread.sleep(50);
                    for (Window window : Window.getWindows()) {
                        AbstractButton button = findButton(window, buttonText);
                        if (dialogName.equals(window.getName()) && window.isShowing() && button != null) {
                            // The click is posted to the event queue, where the modal dialog's
                            // event loop runs it.
                            EventQueue.invokeLater(button::doClick);
                            return;
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A daemon thread that never finds its dialog does not keep the JVM alive.
        user.setDaemon(true);
        user.start();
    }

    /**
     * Depth-first search for the first button whose text equals the given text, returning null if
     * there is none; text must not be null.
     */
    private static AbstractButton findButton(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton button = findButton((Container) c, text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
