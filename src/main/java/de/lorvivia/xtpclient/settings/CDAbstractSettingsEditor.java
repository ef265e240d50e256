/*
 * Supplies the base panel for the settings editors, taking its border, fonts and odd-row
 * background from UIManager keys and applying each one only when the look-and-feel defines it.
 * Subclasses register one component per table row in centeredRowComponents. paintComponent then
 * shades every second registered row after the normal background has been painted.
 * addDefaultSeparator passes a MigLayout constraint string, so subclasses install a MigLayout
 * before calling it.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.border.Border;

public abstract class CDAbstractSettingsEditor extends JPanel {
	/**
	 * The shaded band reaches this many pixels above the row component and TABLE_ROW_GAP_BOTTOM
	 * below it. For example, a component at y=40 with height 20 gets a band starting at y=37 with
	 * height 26.
	 */
	private static final int TABLE_ROW_GAP_TOP = 3;
	private static final int TABLE_ROW_GAP_BOTTOM = 3;

	protected final XTPEnvironment environment;

	/**
	 * Row components in visual order; entries at odd indexes (1, 3, 5, ...) are shaded, and null
	 * entries are skipped but still count toward that parity.
	 */
	protected final List<Component> centeredRowComponents = new ArrayList<>();

	public CDAbstractSettingsEditor(XTPEnvironment environment) {
		this.environment = environment;

		Border border = UIManager.getBorder("CDAbstractSettingsEditor.border"); //$NON-NLS-1$
		if (border != null) {
			setBorder(border);
		}
	}

	/**
	 * Custom background for odd rows in the table-like settings editors.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Color bg = UIManager.getColor("CDAbstractSettingsEditor.oddRowBackground"); //$NON-NLS-1$
		if (bg != null) {
			g.setColor(bg);
		}
		Insets insets = getInsets();
		// Starting at index 1 and stepping by 2 fills the second, fourth and later rows, each
		// across the full width inside the insets.
		for (int i = 1; i < centeredRowComponents.size(); i += 2) {
			Component component = centeredRowComponents.get(i);
			if (component != null) {
				g.fillRect(insets.left, component.getY() - TABLE_ROW_GAP_TOP, getWidth() - insets.left - insets.right,
						component.getHeight() + TABLE_ROW_GAP_TOP + TABLE_ROW_GAP_BOTTOM);
			}
		}
	}

	protected void addDefaultSeparator() {
		// The separator spans every column and stretches horizontally, with a gap of 4 above it.
		add(new JSeparator(), "gaptop 4, growx, span"); //$NON-NLS-1$
	}

	protected void maybeSetFont(Component c) {
		Font font = UIManager.getFont("CDAbstractSettingsEditor.font"); //$NON-NLS-1$
		if (font != null) {
			c.setFont(font);
		}
	}

	protected void maybeSetHeaderFont(Component c) {
		Font headerFont = UIManager.getFont("CDAbstractSettingsEditor.headerFont"); //$NON-NLS-1$
		if (headerFont != null) {
			c.setFont(headerFont);
		}
	}
}
