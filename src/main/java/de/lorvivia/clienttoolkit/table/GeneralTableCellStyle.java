/*
 * Bundles the optional look of a table cell: background, foreground, font, an alternating flag and
 * a formatting, each of which may be null. Cloning copies the formatting, so the copy's formatting
 * can change without affecting the original, while colours and font are shared.
 */
package de.lorvivia.clienttoolkit.table;

import java.awt.Color;
import java.awt.Font;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("serial")
public class GeneralTableCellStyle implements java.lang.Cloneable {
	@Override
	public GeneralTableCellStyle clone() {
		try {
			GeneralTableCellStyle clone = (GeneralTableCellStyle)super.clone();
			// Without this, clone and original would share one mutable formatting object; a null
			// formatting stays null.
			if(formatting!=null) {
				clone.formatting = formatting.clone();
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			L.log(Level.SEVERE, "THROW", e);
			return null;
		}
	}
	
	private static final Logger L = Logger.getLogger(GeneralTableCellStyle.class.getName());
	
	private Color background;
	private Color foreground;
	private Font font;
	private Boolean alternating;
	private GeneralTableCellFormatting formatting;
	
	public Color getBackground() {
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	public Color getForeground() {
		return foreground;
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Boolean getAlternating() {
		return alternating;
	}

	public void setAlternating(Boolean alternating) {
		this.alternating = alternating;
	}
	
	public GeneralTableCellFormatting getFormatting() {
		return formatting;
	}
	
	public void setFormatting(GeneralTableCellFormatting formatting) {
		this.formatting = formatting;
	}
}
