package de.lorvivia.xtpclient.beans;

import de.lorvivia.clienttoolkit.colorchooser.GeneralColorChooser;
import de.lorvivia.clienttoolkit.paintsource.ComponentBackgroundPaintSource;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A color selector button.
 */
public final class ColorSelector extends JButton implements ActionListener {
    /**
     * Last color chosen or set; starts as the button's own background so the chooser opens on the
     * color already shown.
     */
    private Color ecol;

    /**
     * Creates a color selector button.
     */
    public ColorSelector() {
	this.ecol = getBackground();
	addActionListener(this);
	putClientProperty("backgroundPaintSource",
	                  ComponentBackgroundPaintSource.INSTANCE);
    }

    /**
     * Sets the current color of the selector button.
     *
     * @param c the new color for the selector button
     */
    public void setEditColor(Color c) {
	Color old = ecol;
	ecol = c;
	setBackground(c);
	// Fired after the background changes, with the previous value, so listeners see the new color
	// already painted.
	firePropertyChange("editColor", old, ecol);
        invalidate();
    }

    /**
     * Gets the current color of the selector button.
     * @return The current color of the selector button.
     * */
    public Color getEditColor() {
	return ecol;
    }

    /**
     * Invoked on button push.
     * @param e The generated ActionEvent.
     */
    public void actionPerformed(ActionEvent e) {
	Color ncol = GeneralColorChooser.chooseColor(this, ecol, getText(), "colorSelectorDialog");
	// A null result means the dialog was cancelled, and the current color stays.
	if (ncol != null)
	    setEditColor(ncol);
    }

}
