package de.lorvivia.clienttoolkit.desktop;

import java.awt.BorderLayout;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

/**
 * A desktop area which grows dynamically with the size of the managed desktop windows.
 * It contains a {@link DesktopScrollPane} holding the desktop pane and a
 * {@link DesktopInternalFrameSwitcher} at the bottom.
 *
 * @see javax.swing.JDesktopPane
 * @see javax.swing.JInternalFrame
 */
public class NiftyDesktopArea extends JPanel {

    private final DesktopScrollPane desktopScrollPane;

    /**
     * Create an desktop area with a default {@link DesktopScrollPane} and a
     * {@link DesktopInternalFrameSwitcher} with {@link de.lorvivia.clienttoolkit.desktop.DesktopInternalFrameSwitcher.TitleTextMode#LONG}.
     *
     */
    public NiftyDesktopArea() {
        this(new DesktopScrollPane(), DesktopInternalFrameSwitcher.TitleTextMode.LONG);
    }

    /**
     * Create a desktop area with the given {@link DesktopScrollPane}. The created
     * {@link DesktopInternalFrameSwitcher} is provided with the given title text mode.
     *
     * @param desktopScrollPane the scroll pane to embed
     * @param titleTextMode     title text mode of the frame switcher.
     */
    public NiftyDesktopArea(DesktopScrollPane desktopScrollPane, DesktopInternalFrameSwitcher.TitleTextMode titleTextMode) {
        // The switcher is bound to the desktop pane of the given scroll pane, so both act on the
        // same frames; a null scroll pane fails here with a NullPointerException.
        this(desktopScrollPane, new DesktopInternalFrameSwitcher(desktopScrollPane.getDesktopPane(), titleTextMode));
    }

    /**
     * Create a desktop area with the given {@link DesktopScrollPane}. Additionally the provided
     * {@link DesktopInternalFrameSwitcher} is placed a the bottom of the component.
     *
     * @param desktopScrollPane         the scroll pane to embed.
     * @param desktopInternalFrameSwitcher the internal frame switcher instance.
     */
    public NiftyDesktopArea(DesktopScrollPane desktopScrollPane, DesktopInternalFrameSwitcher desktopInternalFrameSwitcher) {
        // BorderLayout lets the scroll pane take all spare space while the switcher keeps its
        // preferred height at the bottom.
        setLayout(new BorderLayout());
        this.desktopScrollPane = desktopScrollPane;

        add(desktopScrollPane, BorderLayout.CENTER);
        add(desktopInternalFrameSwitcher, BorderLayout.SOUTH);
    }

    /**
     * Get the embedded desktop scroll pane.
     *
     * @return the desktop scroll pane.
     */
    public DesktopScrollPane getDesktopScrollPane() {
        return desktopScrollPane;
    }

    /**
     * Get the embedded desktop pane.
     *
     * @return the desktop pane inside the scroll pane.
     */
    public NiftyDesktopPane getDesktopPane() {
        return desktopScrollPane.getDesktopPane();
    }

    /**
     * Add an internal frame to the desktop pane at the default position (-1, -1).
     *
     * @param f the internal frame to add.
     */
    public void add(JInternalFrame f) {
        // Both coordinates of -1 are passed unchanged to the scroll pane, which decides what they
        // mean.
        add(f, -1, -1);
    }

    /**
     * Adds an internal frame to the desktop pane at (x,y).
     *
     * @param f frame to add
     * @param x x-disposition
     * @param y y-disposition
     */
    public void add(JInternalFrame f, int x, int y) {
        getDesktopScrollPane().add(f, x, y);
    }

    /**
     * Remove the given frame and update the desktop pane.
     *
     * @param f the frame to remove
     */
    public void remove(JInternalFrame f) {
        JDesktopPane desktopPane = getDesktopPane();
        // Removing a component does not trigger layout or painting by itself, so the pane is
        // revalidated and repainted to update its size and clear the stale frame.
        desktopPane.remove(f);
        desktopPane.revalidate();
        desktopPane.repaint();
        // Selects another frame after removal so focus does not stay on a frame that is no longer
        // shown.
        desktopPane.selectFrame(false);
    }
}
