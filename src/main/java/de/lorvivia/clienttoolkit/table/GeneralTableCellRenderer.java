/*
 * Renders cells of a GeneralTable with one reused JLabel. Its colours, font and border come from
 * the table's style and the model's per-cell style indexes, and its text and alignment come from
 * the cell's formatting. getTableCellRendererComponent first calls configureComponent, then
 * applies the formatting and sets the text. configureComponent is static, so other renderer
 * components can share the same look. As in Swing's default table renderer, validate, revalidate,
 * repaint and invalidate are no-ops, because the label is only painted per cell, not laid out as a
 * normal child. Property change events pass on only when the constructor flags allow them.
 */
package de.lorvivia.clienttoolkit.table;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings({ "rawtypes", "javadoc", "serial" })
public class GeneralTableCellRenderer extends JLabel implements TableCellRenderer {
	
	protected static final Border DEFAULT_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);
	
	private final boolean htmlAllowed;
	private final boolean firePropertyChangeAllowed;
	
    // Leaves focus colours off, though a focused cell still gets the focus border.
    public static void configureComponent(Component component, JTable table, boolean isSelected, boolean hasFocus, int row, int column) {
    	configureComponent(component, table, isSelected, hasFocus, row, column, false);
    }
	
    // The table must be a GeneralTable. The column is turned into a model index first. The model's
    // style queries get the model row, while isCellAlternate gets the view row. Colours are chosen
    // in this order: focus colours (only when useFocusColors is set and the focused cell is
    // editable), then the table style, then the table's selection colours, then the table
    // foreground with the skin's row background.
    public static void configureComponent(Component component, JTable table, boolean isSelected, boolean hasFocus, int rowViewIx, int column, boolean useFocusColors) {
    	GeneralTable gTable = (GeneralTable)table;
    	GeneralTableModel gModel = gTable.getGeneralTableModel();
    	column = table.convertColumnIndexToModel(column);
    	int rowModelIx = gTable.convertRowIndexToModel(rowViewIx);
        boolean alt = gTable.isCellAlternate(rowViewIx, column);
        int bgStyle = gModel.getCellBackgroundStyle(rowModelIx, column);
        int fgStyle = gModel.getCellForegroundStyle(rowModelIx, column);
        int fontStyle = gModel.getCellFontStyle(rowModelIx, column);
        GeneralTableStyle style = gTable.getStyle();
        Color fgColor,bgColor;
        if(useFocusColors && hasFocus && gModel.isCellEditable(rowModelIx, column)) {
            fgColor = javax.swing.UIManager.getColor("Table.focusCellForeground");
            bgColor = javax.swing.UIManager.getColor("Table.focusCellBackground");
        } else if(style!=null) {
        	// Alternation needs both the table's alternate flag and a style flag that is exactly
        	// Boolean.TRUE; a null flag counts as off.
        	alt = alt && style.getTableCellAlternating(gModel.getCellAlternatingStyle(rowModelIx, column))==Boolean.TRUE;
            fgColor = style.getTableCellForeground(fgStyle);
            bgColor = style.getTableCellBackground(bgStyle);
            if(isSelected) {
            	// A selected cell keeps its alternate shading only if the selected style also
            	// enables alternation.
            	alt = alt && style.getTableCellAlternating(style.getSelectedCellStyleIndex())==Boolean.TRUE;
            }
        	bgColor = XTPSkin.getInstance().getTableRowBackground(bgColor, alt);
            if(isSelected) {
                Color selectFGColor = style.getTableCellForeground(style.getSelectedCellStyleIndex());
                // Selected colours are merged with the cell's own colours rather than replacing
                // them.
                fgColor = XTPSkin.mergeColors(fgColor, selectFGColor);
                Color selectBGColor = style.getTableCellBackground(style.getSelectedCellStyleIndex());
                bgColor = XTPSkin.mergeColors(bgColor, selectBGColor);
            }
        } else if(isSelected) {
            fgColor = table.getSelectionForeground();
            bgColor = table.getSelectionBackground();
        } else {
            fgColor = table.getForeground();
            bgColor = XTPSkin.getInstance().getTableRowBackground(null, alt);
        }
        component.setForeground(fgColor);
        component.setBackground(bgColor);
        Font font;
        // Scalable styles use the table's scale cache. Other styles scale their font by the
        // table's JComponent.scaleFactor client property. With no style, or a null font, the
        // table's own font is used.
        if(style instanceof ScalableGeneralTableStyle) {
        	font = ((ScalableGeneralTableStyle)style).getTableCellFont(fontStyle, ((GeneralTable)table).getStyleScaleCache());
        } else if(style!=null) {
        	double scaleFactor = ScalableUISupport.getScaleFactorValue(table.getClientProperty("JComponent.scaleFactor"));
        	font = ScalableUISupport.createScaledFont(style.getTableCellFont(fontStyle), scaleFactor);
        } else {
        	font = null;
        }
        component.setFont(font==null?table.getFont():font);
        if(component instanceof JComponent) {
        	JComponent jc = (JComponent)component;
        	if(hasFocus) {
                jc.setBorder(javax.swing.UIManager.getBorder("Table.focusCellHighlightBorder"));
            } else {
                Border border = null;
                border = javax.swing.UIManager.getBorder("Table.cellNoFocusBorder");
                // Falls back to a one-pixel empty border when the look and feel defines no
                // Table.cellNoFocusBorder.
                jc.setBorder(border!=null?border:DEFAULT_NO_FOCUS_BORDER);
            }
        }
    }

	public GeneralTableCellRenderer() {
		this(false, false);
	}
	
	public GeneralTableCellRenderer(boolean htmlAllowed) {
		this(htmlAllowed, false);
	}
	
	// htmlAllowed lets "text" change events through, since the label UI reacts to those to render
	// HTML text. firePropertyChangeAllowed lets every event through.
	public GeneralTableCellRenderer(boolean htmlAllowed, boolean firePropertyChangeAllowed) {
		this.htmlAllowed = htmlAllowed;
		this.firePropertyChangeAllowed = firePropertyChangeAllowed;
		setOpaque(true);
		setBorder(DEFAULT_NO_FOCUS_BORDER);
	}

    public void setForeground(Color c) {
        super.setForeground(c);
    }

    public void setBackground(Color c) {
        super.setBackground(c);
    }

    public void forceBackground(Color c) {
        super.setBackground(c);
    }

    // Clears both colours after a look-and-feel change; configureComponent sets them again for
    // each cell it renders.
    public void updateUI() {
        super.updateUI();
        setForeground(null);
        setBackground(null);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    	configureComponent(this, table, isSelected, hasFocus, row, column);
        GeneralTable gTable = (GeneralTable)table;
        // Formatting is looked up with the view row and column as passed in. processValue may
        // replace the value before it becomes text.
        GeneralTableCellFormatting formatting = gTable.getCellFormatting(row, column);
        if(formatting!=null) {
        	value = formatting.processValue(value);
        	setHorizontalAlignment(formatting.getHorizontalAlignment());
        }
        setValue(value);
        return this;
    }

    public boolean isOpaque() {
        Color back = getBackground();
        Component p = getParent();
        if (p != null) {
            p = p.getParent();
        }
        // p should now be the JTable.
        boolean colorMatch = (back != null) && (p != null) && back.equals(p.getBackground()) && p.isOpaque();
        // Reports non-opaque when the background equals the background of an opaque table, so the
        // label skips filling a colour the table has already painted.
        return !colorMatch && super.isOpaque();
    }

    public void validate() {}

    public void revalidate() {}

    public void repaint(long tm, int x, int y, int width, int height) {}

    public void repaint(Rectangle r) {}

    /**
     * Forwards property changes only for "text" when HTML is allowed,
     * or for all properties when firing is allowed.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Strings get interned...
        if(htmlAllowed && propertyName=="text" || firePropertyChangeAllowed) {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * Forwards property changes only when firing is allowed.
     */
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        if(firePropertyChangeAllowed) {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    protected void setValue(Object value) {
        // A null value becomes an empty string; any other value uses its toString.
        setText((value == null) ? "" : value.toString());
    }

    public void paint(Graphics g) {
    	// Sets the label's font on the Graphics, then lets the UI delegate fill the background
    	// when opaque and paint the label.
    	g.setFont(getFont());
        ui.update(g, this);
    }

    public void invalidate() {}

    public void repaint() {}

}
