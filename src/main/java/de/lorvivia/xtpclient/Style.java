/*
 * Holds one named table style: optional per-cell-style overrides for background, foreground, font,
 * alternating and formatting, plus grid-line flags and a column model. Each getter returns the
 * style's own value first; otherwise it asks the shared StyleDescriptor for a default and caches
 * it until the next change. Styles form a tree through parent and children. A style subscribes to
 * its parent only while it has listeners of its own, and then clears its caches and re-fires the
 * parent's changes. A listener on the descriptor keeps the cellStyles array aligned when column
 * cell styles are inserted or removed, and saveSettings/loadSettings move the explicit values to
 * and from UElement trees.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.clienttoolkit.table.GeneralTableCellStyle;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.clienttoolkit.table.ScalableGeneralTableStyle;
import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Besides serving as a table style, each instance listens to its parent style through
 * propertyChange while it has listeners.
 */
public class Style extends ScalableGeneralTableStyle implements PropertyChangeListener {
	/**
	 * Element and attribute names used by saveSettings and loadSettings; the two grid-line
	 * attribute names have the same text as the matching property names.
	 */
	private final static String STYLE_SHOW_HORIZONTAL_LINES_ATTR = "showHorizontalLines";
	private final static String STYLE_SHOW_VERTICAL_LINES_ATTR = "showVerticalLines";
	private final static String STYLE_COLUMNS_EL = "columns";
	private final static String STYLE_TABLE_STYLE_EL = "tableStyle";
	private final static String STYLE_CELLSTYLE_ID_ATTR = "id";
	private final static String STYLE_CELLSTYLE_BACKGROUND_ATTR = "background";
	private final static String STYLE_FOREGROUND_ID_ATTR = "foreground";
	private final static String STYLE_FONT_ID_ATTR = "font";
	private final static String STYLE_ALTERNATING_ID_ATTR = "alternating";
	private final static String STYLE_FORMATTING_EL = "formatting";

	
    /**
     * Property that indicates that the style's name has changed.
     */
    public final static String NAME_PROPERTY = "name";
    
    /**
     * Property that indicates that the style's parent has changed.
     */
    public final static String PARENT_PROPERTY = "parent";
    
    /**
     * Property that indicates that a child has been added to or removed from the style.
     */
    public final static String CHILDREN_PROPERTY = "children";
    
    /**
     * Like CHILDREN_PROPERTY, this is ignored in propertyChange when it comes from the parent, so
     * tree events do not spread down to descendants.
     */
    public final static String STRUCTURE_PROPERTY = "structure";
    
	/**
	 * Fired by setTableShowVerticalLines and setTableShowHorizontalLines with the explicit value,
	 * which can be null.
	 */
	public final static String SHOW_VERTICAL_LINES_PROPERTY = "showVerticalLines";
	public final static String SHOW_HORIZONTAL_LINES_PROPERTY = "showHorizontalLines";

    /**
     * Indicates a changed table cell alternating color
     */
    public final static String TABLE_CELL_ALTERNATING_PROPERTY = "tableCellAlternating";
    
    /**
     * Indicates a changed table cell formatting
     */
    public final static String TABLE_CELL_FORMATTING_PROPERTY = "tableCellFormatting";
    
    /**
     * Indicates a changed table cell background color
     */
    public final static String TABLE_CELL_BACKGROUND_PROPERTY = "tableCellBackground";
    
    /**
     * Indicates a changed table cell foreground color
     */
    public final static String TABLE_CELL_FOREGROUND_PROPERTY = "tableCellForeground";
    
    /**
     * Indicates a changed table cell font
     */
    public final static String TABLE_CELL_FONT_PROPERTY = "tableCellFont";
    
    /**
     * Indicates a changed table cell style
     */
    public final static String TABLE_CELL_STYLE_PROPERTY = "tableCellStyle";
    
    /**
     * Indicates a changed table column model
     */
    public final static String TABLE_COLUMN_MODEL_PROPERTY = "tableColumnModel";
    
	/**
	 * getTableIntercellSpacing returns these shared instances directly, so every style with the
	 * same grid-line combination gets the same Dimension object.
	 */
	private static Dimension noLineSpacing = new Dimension(0, 0);
	private static Dimension horizontalLineSpacing = new Dimension(0, 1);
	private static Dimension verticalLineSpacing = new Dimension(1, 0);
	private static Dimension bothLineSpacing = new Dimension(1, 1);

	
	/**
	 * Walks up the parent chain and returns the first explicit value, skipping descriptor
	 * defaults; for example, child unset and parent TRUE gives TRUE, and null comes back only when
	 * no ancestor sets the flag.
	 */
	public static Boolean getExplicitShowVerticalLines(Style style) {
    	if (style == null)
    		return null;
    	Boolean showVerticalLines = style.getTableShowVerticalLines(false);
    	if (showVerticalLines == null)
    		showVerticalLines = getExplicitShowVerticalLines(style.getParent());
    	return showVerticalLines;
    }
	
	/**
	 * Same parent-chain walk as getExplicitShowVerticalLines, but for the horizontal flag.
	 */
	public static Boolean getExplicitShowHorizontalLines(Style style) {
    	if (style == null)
    		return null;
    	Boolean showHorizontalLines = style.getTableShowHorizontalLines(false);
    	if (showHorizontalLines == null)
    		showHorizontalLines = getExplicitShowHorizontalLines(style.getParent());
    	return showHorizontalLines;
    }
	
    /**
     * Returns the first explicit background found from this style upward. The count check is
     * repeated at each level, so an ancestor with fewer cell styles than cellStyleIndex ends the
     * walk with null. Negative indexes are not checked and reach the array access.
     */
    public static Color getExplicitBackground(Style style, int cellStyleIndex) {
    	if (style == null || style.getCellStyleCount() <= cellStyleIndex)
    		return null;
    	Color background = style.getTableCellBackground(cellStyleIndex, false);
    	if (background == null)
    		background = getExplicitBackground(style.getParent(), cellStyleIndex);
    	return background;
    }

    /**
     * Same upward search as getExplicitBackground, applied to the foreground override.
     */
    public static Color getExplicitForeground(Style style, int cellStyleIndex) {
    	if (style == null || style.getCellStyleCount() <= cellStyleIndex)
    		return null;
    	Color foreground = style.getTableCellForeground(cellStyleIndex, false);
    	if (foreground == null)
    		foreground = getExplicitForeground(style.getParent(), cellStyleIndex);
    	return foreground;
    }
    
    /**
     * Same upward search as getExplicitBackground, applied to the font override.
     */
    public static Font getExplicitFont(Style style, int cellStyleIndex) {
    	if (style == null || style.getCellStyleCount() <= cellStyleIndex)
    		return null;
    	Font font = style.getTableCellFont(cellStyleIndex, false);
    	if (font == null)
    		font = getExplicitFont(style.getParent(), cellStyleIndex);
    	return font;
    }
    
    /**
     * Same upward search as getExplicitBackground, applied to the alternating flag; null means no
     * style in the chain sets it.
     */
    public static Boolean getExplicitAlternating(Style style, int cellStyleIndex) {
    	if (style == null || style.getCellStyleCount() <= cellStyleIndex)
    		return null;
    	Boolean alternating = style.getTableCellAlternating(cellStyleIndex, false);
    	if (alternating == null)
    		alternating = getExplicitAlternating(style.getParent(), cellStyleIndex);
    	return alternating;
    }
    
    /**
     * Same upward search as getExplicitBackground; the formatting object found is returned as is,
     * not cloned.
     */
    public static GeneralTableCellFormatting getExplicitFormatting(Style style, int cellStyleIndex) {
    	if (style == null || style.getCellStyleCount() <= cellStyleIndex)
    		return null;
    	GeneralTableCellFormatting formatting = style.getTableCellFormatting(cellStyleIndex, false);
    	if (formatting == null)
    		formatting = getExplicitFormatting(style.getParent(), cellStyleIndex);
    	return formatting;
    }
    
    /**
     * Orders null first, then default-handler styles before all others, then by
     * NaturalOrderComparator.compareStringsCaseLast on getName(), which falls back to the
     * descriptor's name.
     */
    public static final Comparator<Style> STYLE_NAME_COMPARATOR = new Comparator<Style>() {
		public int compare(Style s1, Style s2) {
	    	if (s1 == s2)
	    		return 0;
	    	if (s1 == null)
	    		return -1;
	    	if (s2 == null)
	    		return 1;
	    	// The XOR is true only when exactly one style is a default handler; for example,
	    	// default vs. non-default gives -1 and the names are not compared.
	    	if (s1.isDefaultHandler() ^ s2.isDefaultHandler()) {
	    		if (s1.isDefaultHandler())
	    			return -1;
    			return 1;
	    	}
	    	return NaturalOrderComparator.compareStringsCaseLast(s1.getName(), s2.getName());
		}
		
	};
	
	/**
	 * Shared with every style made by createAnother; copyTo requires the same descriptor instance.
	 */
	private final StyleDescriptor descriptor;
    /**
     * Kept in step by addChild and removeChild; it is not consulted when changes are forwarded.
     */
    private final List<Style> children = new ArrayList<Style>();
    private Style parent;
    private GeneralTableColumnModel columnModel;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Number of addPropertyChangeListener calls not yet matched by a remove; the parent
     * subscription exists only while this is above zero.
     */
    private int listenerCount = 0;
    /**
     * One entry per descriptor cell style; a null entry means nothing is overridden at that index.
     */
    private GeneralTableCellStyle[] cellStyles;
    /**
     * Lazily filled defaults from the descriptor, indexed like cellStyles; clearCaches sets all
     * five arrays to null after any change that could affect defaults.
     */
    private Color[] cachedTableCellBackgrounds;
    private Color[] cachedTableCellForegrounds;
    private Font[] cachedTableCellFonts;
    private Boolean[] cachedTableCellAlternating;
    private GeneralTableCellFormatting[] cachedTableCellFormattings;
    private boolean defaultHandler = false;
    private String name;
    
	private Boolean showHorizontalLines;
	private Boolean showVerticalLines;

	/**
	 * A null descriptor is replaced by an empty one, so descriptor is never null after
	 * construction. setParent runs while listenerCount is 0, so it sets no parent subscription
	 * here. The parent's column model is cloned, so column edits in this style do not reach the
	 * parent.
	 */
	public Style(Style parent, StyleDescriptor descriptor, boolean defaultHandler, String name) {
		this.defaultHandler = defaultHandler;
		this.name = name;
		if (descriptor == null) {
			descriptor = new StyleDescriptor(null, null, null, null, null);
		}
		this.descriptor = descriptor;
		setParent(parent);
        initArrays();
        if (parent != null) {
        	columnModel = parent.getTableColumnModel();
        	if (columnModel != null)
        		columnModel = columnModel.clone();
        }
        descriptor.addChangeListener(new StyleDescriptor.ChangeListener() {
			
			// Maps the column cell style position to its overall index and opens a null slot
			// there. For example, length 4 and index 2 gives length 5: slots 0-1 are copied, slot
			// 2 is null, and old 2-3 move to 3-4. Caches are dropped because they are sized and
			// indexed by the old layout.
			@Override
			public void columnCellStyleInserted(int columnCellStyleIx) {
				StyleDescriptor sd = getDescriptor();
				int cellStyleIx = sd.getColumnCellStyleIndex(columnCellStyleIx);
				GeneralTableCellStyle newCellStyles[] = new GeneralTableCellStyle[cellStyles.length + 1];
				System.arraycopy(cellStyles, 0, newCellStyles, 0, cellStyleIx);
				System.arraycopy(cellStyles, cellStyleIx, newCellStyles, cellStyleIx + 1, cellStyles.length - cellStyleIx);
				cellStyles = newCellStyles;
				clearCaches();
        		if (columnModel != null)
        			columnModel.addColumn(sd.createColumn(columnCellStyleIx));
			}
			
			// Closes the gap left by the removed cell style. For example, length 5 and index 2
			// gives length 4: slots 0-1 are kept and old 3-4 move to 2-3, since
			// newCellStyles.length - cellStyleIx is 2. The matching column is also taken out of
			// the column model.
			@Override
			public void columnCellStyleRemoved(int columnCellStyleIx) {
				int cellStyleIx = getDescriptor().getColumnCellStyleIndex(columnCellStyleIx);
				GeneralTableCellStyle newCellStyles[] = new GeneralTableCellStyle[cellStyles.length - 1];
				System.arraycopy(cellStyles, 0, newCellStyles, 0, cellStyleIx);
				System.arraycopy(cellStyles, cellStyleIx + 1, newCellStyles, cellStyleIx, newCellStyles.length - cellStyleIx);
				cellStyles = newCellStyles;
				clearCaches();
        		if (columnModel != null)
        			StyleDescriptor.removeColumnFromColumnModel(columnModel, columnCellStyleIx);
			}
		});
	}
	
	public Style(Style parent, StyleDescriptor descriptor, boolean defaultHandler) {
		this(parent, descriptor, defaultHandler, null);
	}
	
	public StyleDescriptor getDescriptor() {
		return descriptor;
	}
	
	/**
	 * The new style uses this style's descriptor, which makes it a valid target for copyTo.
	 */
	public Style createAnother(Style parent, boolean defaultHandler, String name) {
		return new Style(parent, descriptor, defaultHandler, name);
	}
	
	/**
	 * Only works between styles with the identical descriptor object. The column model and each
	 * non-null cell style are cloned into other, while indexes that are null here keep other's
	 * existing entry. Grid-line flags are copied as they are, including null. Every setter call
	 * fires its own event on other.
	 */
	public void copyTo(Style other) {
		if (other.descriptor != descriptor)
			throw new IllegalArgumentException("Descriptor doesn't match expected (" + descriptor + "): " + other.descriptor);
        GeneralTableColumnModel cm = getTableColumnModel();
        if (cm != null)
        	other.setTableColumnModel(cm.clone());
        
        for (int i = 0; i < other.getCellStyleCount(); i++) {
            GeneralTableCellStyle cellStyle = getTableCellStyle(i);
            if (cellStyle != null)
            	other.setTableCellStyle(i, cellStyle.clone());
        }

        other.setTableShowHorizontalLines(showHorizontalLines);
        other.setTableShowVerticalLines(showVerticalLines);
	}
	
	public boolean isDefaultHandler() {
        return defaultHandler;
    }
    
    /**
     * An unset name falls back to the descriptor's name, which toString and STYLE_NAME_COMPARATOR
     * both see.
     */
    public String getName() {
        if (name == null) {
        	return descriptor.getName();
        }
        return name;
    }
    
    public void setName(String name) {
    	Object oldValue = this.name;
        this.name = name;
        firePropertyChange(NAME_PROPERTY, oldValue, name);
    }
    
    /**
     * Returns the internal list itself, so changes made through it fire no CHILDREN_PROPERTY
     * event.
     */
    public Collection<Style> getChildren() {
        return children;
    }
    
    /**
     * Moves the listener subscription from the old parent to the new one only while this style has
     * listeners. Caches are cleared because defaults are computed with this style and may depend
     * on its parent. Reassigning the same parent does nothing and fires no event.
     */
    public void setParent(Style parent) {
    	if (this.parent != parent) {
    		Object oldValue = this.parent;
	    	if (this.parent != null && listenerCount > 0) {
	    		this.parent.removePropertyChangeListener(this);
	    	}
	    	this.parent = parent;
	    	if (parent != null && listenerCount > 0) {
	    		parent.addPropertyChangeListener(this);
	    	}
	    	clearCaches();
	        firePropertyChange(PARENT_PROPERTY, oldValue, parent);
    	}
    }
    
    /**
     * First detaches the child from its current parent, which fires CHILDREN_PROPERTY there. It
     * then appends the child and sets its parent, firing PARENT_PROPERTY on the child, and finally
     * fires CHILDREN_PROPERTY here with the child as the new value.
     */
    public void addChild(Style child) {
    	if (child.getParent() != null) {
    		child.getParent().removeChild(child);
    	}
    	children.add(child);
    	child.setParent(this);
        firePropertyChange(CHILDREN_PROPERTY, null, child);
    }
    
    /**
     * Only removes the child from the list; the child keeps its parent field and any subscription
     * to this style.
     */
    public void removeChild(Style child) {
    	children.remove(child);
        firePropertyChange(CHILDREN_PROPERTY, child, null);
    }
    
    /**
     * Sized to the descriptor's count at construction time, with every entry null; later size
     * changes go through the descriptor listener.
     */
    protected void initArrays() {
        cellStyles = new GeneralTableCellStyle[getCellStyleCount()];
    }
    
    public int getCellStyleCount() {
    	return descriptor.getCellStyleCount();
    }
    
    /**
     * Linear search over descriptor IDs; returns -1 when no ID matches, and name must be non-null
     * because equals is called on it.
     */
    public int getCellStyleIndexByID(String name) {
    	for (int i = 0; i < descriptor.getCellStyleCount(); i++) {
    		if (name.equals(descriptor.getCellStyleDescriptor(i).getID()))
    			return i;
    	}
    	return -1;
    }

    /**
     * Creates an empty override object on demand so the setters always have an object to write
     * into.
     */
    protected void ensureCellStyle(int cellStyleIndex) {
        if (cellStyles[cellStyleIndex] == null)
            cellStyles[cellStyleIndex] = new GeneralTableCellStyle();
    }
    
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
    
    public Style getParent() {
        return parent;
    }

    /**
     * On first use, clones the descriptor's default column model so edits stay local. If the
     * descriptor has none, null is returned and the lookup is retried on the next call.
     */
    public GeneralTableColumnModel getTableColumnModel() {
        if (columnModel == null) {
        	if (descriptor != null)
        		columnModel = descriptor.getDefaultColumnModel();
            if (columnModel != null)
                columnModel = columnModel.clone();
        }
        return columnModel;
    }
    
    public void setTableColumnModel(GeneralTableColumnModel columnModel) {
    	Object oldValue = this.columnModel;
        this.columnModel = columnModel;
        firePropertyChange(TABLE_COLUMN_MODEL_PROPERTY, oldValue, columnModel);
    }

    /**
     * Returns the stored override object, or null when nothing was ever set at that index.
     */
    public GeneralTableCellStyle getTableCellStyle(int cellStyleIndex) {
        return cellStyles[cellStyleIndex];
    }
    
	/**
	 * Replaces the whole override entry, so every attribute at that index changes at once; passing
	 * null returns the index to pure defaults.
	 */
	public void setTableCellStyle(int cellStyleIndex, GeneralTableCellStyle cellStyle) {
    	Object oldValue = cellStyles[cellStyleIndex];
        cellStyles[cellStyleIndex] = cellStyle;
        clearCaches();
        firePropertyChange(TABLE_CELL_STYLE_PROPERTY, oldValue, cellStyle);
    }
    
    /**
     * True when no entry exists or when every attribute of the entry is null, that is, when all
     * values come from defaults.
     */
    public boolean isTableCellStyleCompletelyInherited(int cellStyleIndex) {
    	GeneralTableCellStyle cellStyle = cellStyles[cellStyleIndex];
    	if (cellStyle == null) {
    		return true;
    	}
    	return cellStyle.getBackground() == null &&
    		   cellStyle.getForeground() == null &&
    		   cellStyle.getFont() == null &&
    		   cellStyle.getAlternating() == null &&
    		   cellStyle.getFormatting() == null;
    }
    
    
    public Color getTableCellBackground(int cellStyleIndex) {
    	return getTableCellBackground(cellStyleIndex, true);
    }
    
    /**
     * Returns the explicit background if set. With getDefault false it returns null instead of a
     * default. Otherwise the descriptor computes the default from this style and it is cached per
     * index. A null default is stored but still counts as a cache miss, so it is recomputed on
     * every call.
     */
    public Color getTableCellBackground(int cellStyleIndex, boolean getDefault) {
        if (cellStyles[cellStyleIndex] != null && cellStyles[cellStyleIndex].getBackground() != null)
            return cellStyles[cellStyleIndex].getBackground();
        if (!getDefault)
        	return null;
        if (cachedTableCellBackgrounds == null)
        	cachedTableCellBackgrounds = new Color[getCellStyleCount()];
        else if (cachedTableCellBackgrounds[cellStyleIndex] != null)
        	return cachedTableCellBackgrounds[cellStyleIndex];
        cachedTableCellBackgrounds[cellStyleIndex] = descriptor.getDefaultBackground(this, cellStyleIndex);
        return cachedTableCellBackgrounds[cellStyleIndex];
    }
    
    /**
     * The old value is only the explicit override, so the event does not carry the previous
     * effective color. Passing null clears the override but keeps the cell style object.
     */
    public void setTableCellBackground(int cellStyleIndex, Color color) {
    	Object oldValue = getTableCellBackground(cellStyleIndex, false);
        ensureCellStyle(cellStyleIndex);
        cellStyles[cellStyleIndex].setBackground(color);
        clearCaches();
        firePropertyChange(TABLE_CELL_BACKGROUND_PROPERTY, oldValue, color);
    }
    
    public Color getTableCellForeground(int cellStyleIndex) {
    	return getTableCellForeground(cellStyleIndex, true);
    }
    
    /**
     * Same lookup order and caching as getTableCellBackground, applied to foreground colors.
     */
    public Color getTableCellForeground(int cellStyleIndex, boolean getDefault) {
        if (cellStyles[cellStyleIndex] != null && cellStyles[cellStyleIndex].getForeground() != null)
            return cellStyles[cellStyleIndex].getForeground();
        if (!getDefault)
        	return null;
        if (cachedTableCellForegrounds == null)
        	cachedTableCellForegrounds = new Color[getCellStyleCount()];
        else if (cachedTableCellForegrounds[cellStyleIndex] != null)
        	return cachedTableCellForegrounds[cellStyleIndex];
        cachedTableCellForegrounds[cellStyleIndex] = descriptor.getDefaultForeground(this, cellStyleIndex);
        return cachedTableCellForegrounds[cellStyleIndex];
    }
    
    /**
     * Event old value is the previous override only; null clears the foreground override.
     */
    public void setTableCellForeground(int cellStyleIndex, Color color) {
    	Object oldValue = getTableCellForeground(cellStyleIndex, false);
        ensureCellStyle(cellStyleIndex);
        cellStyles[cellStyleIndex].setForeground(color);
        clearCaches();
        firePropertyChange(TABLE_CELL_FOREGROUND_PROPERTY, oldValue, color);
    }
    
    public Font getTableCellFont(int cellStyleIndex) {
    	return getTableCellFont(cellStyleIndex, true);
    }
    
    /**
     * Same lookup order and caching as getTableCellBackground, applied to fonts.
     */
    public Font getTableCellFont(int cellStyleIndex, boolean getDefault) {
        if (cellStyles[cellStyleIndex] != null && cellStyles[cellStyleIndex].getFont() != null)
            return cellStyles[cellStyleIndex].getFont();
        if (!getDefault)
        	return null;
        if (cachedTableCellFonts == null)
        	cachedTableCellFonts = new Font[getCellStyleCount()];
        else if (cachedTableCellFonts[cellStyleIndex] != null)
        	return cachedTableCellFonts[cellStyleIndex];
        cachedTableCellFonts[cellStyleIndex] = descriptor.getDefaultFont(this, cellStyleIndex);
        return cachedTableCellFonts[cellStyleIndex];
    }
    
    /**
     * Event old value is the previous override only; null clears the font override.
     */
    public void setTableCellFont(int cellStyleIndex, Font font) {
    	Object oldValue = getTableCellFont(cellStyleIndex, false);
        ensureCellStyle(cellStyleIndex);
        cellStyles[cellStyleIndex].setFont(font);
        clearCaches();
        firePropertyChange(TABLE_CELL_FONT_PROPERTY, oldValue, font);
    }

    public Boolean getTableCellAlternating(int cellStyleIndex) {
    	return getTableCellAlternating(cellStyleIndex, true);
    }
    
    /**
     * Same lookup order and caching as getTableCellBackground, applied to the alternating flag.
     */
    public Boolean getTableCellAlternating(int cellStyleIndex, boolean getDefault) {
        if (cellStyles[cellStyleIndex] != null && cellStyles[cellStyleIndex].getAlternating() != null)
            return cellStyles[cellStyleIndex].getAlternating();
        if (!getDefault)
        	return null;
        if (cachedTableCellAlternating == null)
        	cachedTableCellAlternating = new Boolean[getCellStyleCount()];
        else if (cachedTableCellAlternating[cellStyleIndex] != null)
        	return cachedTableCellAlternating[cellStyleIndex];
        cachedTableCellAlternating[cellStyleIndex] = descriptor.getDefaultAlternating(this, cellStyleIndex);
        return cachedTableCellAlternating[cellStyleIndex];
    }
    
    /**
     * Any non-null input is mapped to the canonical Boolean.TRUE or Boolean.FALSE, so later
     * identity comparisons against those constants match.
     */
    public void setTableCellAlternating(int cellStyleIndex, Boolean alternating) {
    	if (alternating != null)
    		alternating = alternating.booleanValue() ? Boolean.TRUE : Boolean.FALSE;
    	Object oldValue = getTableCellAlternating(cellStyleIndex, false);
        ensureCellStyle(cellStyleIndex);
        cellStyles[cellStyleIndex].setAlternating(alternating);
        clearCaches();
        firePropertyChange(TABLE_CELL_ALTERNATING_PROPERTY, oldValue, alternating);
    }

    public GeneralTableCellFormatting getTableCellFormatting(int cellStyleIndex) {
    	return getTableCellFormatting(cellStyleIndex, true);
    }
    
    /**
     * Same lookup order and caching as getTableCellBackground; the cached default formatting
     * object is returned without cloning.
     */
    public GeneralTableCellFormatting getTableCellFormatting(int cellStyleIndex, boolean getDefault) {
        if (cellStyles[cellStyleIndex] != null && cellStyles[cellStyleIndex].getFormatting() != null)
            return cellStyles[cellStyleIndex].getFormatting();
        if (!getDefault)
        	return null;
        if (cachedTableCellFormattings == null)
        	cachedTableCellFormattings = new GeneralTableCellFormatting[getCellStyleCount()];
        else if (cachedTableCellFormattings[cellStyleIndex] != null)
        	return cachedTableCellFormattings[cellStyleIndex];
        cachedTableCellFormattings[cellStyleIndex] = descriptor.getDefaultFormatting(this, cellStyleIndex);
        return cachedTableCellFormattings[cellStyleIndex];
    }
    
    /**
     * Event old value is the previous override only; null clears the formatting override.
     */
    public void setTableCellFormatting(int cellStyleIndex, GeneralTableCellFormatting formatting) {
    	Object oldValue = getTableCellFormatting(cellStyleIndex, false);
        ensureCellStyle(cellStyleIndex);
        cellStyles[cellStyleIndex].setFormatting(formatting);
        clearCaches();
        firePropertyChange(TABLE_CELL_FORMATTING_PROPERTY, oldValue, formatting);
    }
    
    /**
     * The first listener makes this style subscribe to its parent. Caches are cleared because
     * parent changes made while unsubscribed were never seen here. Each add must be matched by
     * exactly one remove for the count to reach zero again.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    	if (listenerCount == 0 && parent != null) {
    		parent.addPropertyChangeListener(this);
    		clearCaches();
    	}
        changeSupport.addPropertyChangeListener(listener);
        listenerCount++;
    }
    
    /**
     * When the last listener goes, the parent subscription is dropped, so a style with no
     * listeners no longer tracks its parent's changes.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
        listenerCount--;
        if (listenerCount == 0 && parent != null)
        	parent.removePropertyChangeListener(this);
    }
    
    /**
     * Unnamed styles whose descriptor also has no name show as "<Unnamed>".
     */
    public String toString() {
        String str = getName();
        if (str == null)
            str = "<Unnamed>";
        return str;
    }
    
	@Override
	public int getTableRowHeight(Graphics g) {
		return getTableRowHeight(g, null);
	}
	
	/**
	 * Returns the tallest font height among the cell styles the descriptor marks as table cell
	 * styles; for example, fonts 14 and 17 pixels high give 17. It returns 0 when none has a font.
	 */
	@Override
	public int getTableRowHeight(Graphics g, ScaleCache scaleCache) {
		int rowHeight = 0;
		int cellStyleCount = descriptor.getCellStyleCount();
		for (int i = 0; i < cellStyleCount; i++) {
			if (!descriptor.isNonTableCellStyleIndex(i)) {
		        Font font = getTableCellFont(i, scaleCache);
		        if (font != null) {
		        	int fheight = g.getFontMetrics(font).getHeight();
		        	rowHeight = Math.max(rowHeight, fheight);
		        }
			}
		}
        return rowHeight;
	}
	
	@Override
	public int getNormalCellStyleIndex() {
		return getDescriptor().getNormalCellStyleIndex();
	}
	
	@Override
	public int getSelectedCellStyleIndex() {
		return getDescriptor().getSelectedCellStyleIndex();
	}

	/**
	 * Each flag adds one pixel in its direction; for example, horizontal TRUE and vertical FALSE
	 * gives (0, 1). The check compares by identity with Boolean.TRUE.
	 */
	@Override
	public Dimension getTableIntercellSpacing() {
        boolean h = getTableShowHorizontalLines() == Boolean.TRUE;
        boolean v = getTableShowVerticalLines() == Boolean.TRUE;
        if (h && v)
        	return bothLineSpacing;
        if (h)
        	return horizontalLineSpacing;
        if (v)
        	return verticalLineSpacing;
        return noLineSpacing;
	}
    
	
    /**
     * Unlike the cell values, the default here is not cached and is asked of the descriptor on
     * every call.
     */
    public Boolean getTableShowHorizontalLines(boolean getDefault) {
    	if (showHorizontalLines != null)
    		return showHorizontalLines;
    	if (!getDefault)
    		return null;
    	return descriptor.getDefaultShowHorizontalLines(this);
    }
    
    public Boolean getTableShowHorizontalLines() {
    	return getTableShowHorizontalLines(true);
    }
    
    /**
     * Also clears the cell caches, since the descriptor computes those defaults from this style.
     */
    public void setTableShowHorizontalLines(Boolean showHorizontalLines) {
    	Object oldValue = this.showHorizontalLines;
    	this.showHorizontalLines = showHorizontalLines;
    	clearCaches();
        firePropertyChange(SHOW_HORIZONTAL_LINES_PROPERTY, oldValue, showHorizontalLines);
    }
    
    /**
     * Same lookup order as getTableShowHorizontalLines, applied to the vertical flag.
     */
    public Boolean getTableShowVerticalLines(boolean getDefault) {
    	if (showVerticalLines != null)
    		return showVerticalLines;
    	if (!getDefault)
    		return null;
    	return descriptor.getDefaultShowVerticalLines(this);
    }
    
    public Boolean getTableShowVerticalLines() {
    	return getTableShowVerticalLines(true);
    }
    
    public void setTableShowVerticalLines(Boolean showVerticalLines) {
    	Object oldValue = this.showVerticalLines;
    	this.showVerticalLines = showVerticalLines;
    	clearCaches();
        firePropertyChange(SHOW_VERTICAL_LINES_PROPERTY, oldValue, showVerticalLines);
    }

	/**
	 * Drops all five default caches; the next getter call with getDefault true recomputes each
	 * entry through the descriptor.
	 */
	private void clearCaches() {
    	cachedTableCellBackgrounds = null;
    	cachedTableCellForegrounds = null;
    	cachedTableCellFormattings = null;
    	cachedTableCellFonts = null;
    	cachedTableCellAlternating = null;
	}
    
	/**
	 * Fires the font property with null old and new values, which PropertyChangeSupport still
	 * delivers, so listeners re-read fonts at the new scale.
	 */
	@Override
	public void scaleFactorChanged(ScaleCache scaleCache, double scaleFactor) {
		super.scaleFactorChanged(scaleCache, scaleFactor);
		firePropertyChange(TABLE_CELL_FONT_PROPERTY, null, null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Forward the parent's changes to this style's listeners so inherited values get refreshed; tree changes are not forwarded
		if (!CHILDREN_PROPERTY.equals(evt.getPropertyName()) &&
				!STRUCTURE_PROPERTY.equals(evt.getPropertyName())) {
			// Clearing comes before forwarding so listeners that read values during the event get
			// recomputed defaults; the event is re-fired with this style as its source.
			clearCaches();
			firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
		}
	}
	
	/**
	 * Writes only explicit values: unset flags are skipped, colors are stored as getRGB integers,
	 * and each non-null cell style gets a child element keyed by its descriptor ID. The column
	 * model is always saved, even when it is only the cloned default.
	 */
	public void saveSettings(UElement styleEl) {
		Boolean gridShown = getTableShowHorizontalLines(false);
		if (gridShown != null)
			styleEl.setAttribute(STYLE_SHOW_HORIZONTAL_LINES_ATTR, gridShown.booleanValue());
		gridShown = getTableShowVerticalLines(false);
		if (gridShown != null)
			styleEl.setAttribute(STYLE_SHOW_VERTICAL_LINES_ATTR, gridShown.booleanValue());

		if (getTableColumnModel() != null)
			getTableColumnModel().saveSettings(styleEl, STYLE_COLUMNS_EL);
		for (int i = 0; i < getCellStyleCount(); i++) {
			CellStyleDescriptor sDesc = getDescriptor().getCellStyleDescriptor(i);
			GeneralTableCellStyle cellStyle = getTableCellStyle(i);
			if (cellStyle != null) {
				UElement cellStyleEl = styleEl.createChildElement(STYLE_TABLE_STYLE_EL);
				cellStyleEl.setAttribute(STYLE_CELLSTYLE_ID_ATTR, sDesc.getID());
				if (cellStyle.getBackground() != null)
					cellStyleEl.setAttribute(STYLE_CELLSTYLE_BACKGROUND_ATTR, cellStyle.getBackground().getRGB());
				if (cellStyle.getForeground() != null)
					cellStyleEl.setAttribute(STYLE_FOREGROUND_ID_ATTR, cellStyle.getForeground().getRGB());
				if (cellStyle.getFont() != null)
					cellStyleEl.setAttribute(STYLE_FONT_ID_ATTR, XTPSettings.fontToString(cellStyle.getFont()));
				if (cellStyle.getAlternating() != null)
					cellStyleEl.setAttribute(STYLE_ALTERNATING_ID_ATTR, cellStyle.getAlternating().booleanValue());
				if (cellStyle.getFormatting() != null)
					cellStyle.getFormatting().saveSettings(cellStyleEl.createChildElement(STYLE_FORMATTING_EL));
			}
		}
	}
	
	/**
	 * Both setters run even when an attribute is missing, each firing its own property event.
	 */
	public void loadStyleAttributes(UElement styleEl) {
		setTableShowHorizontalLines(styleEl.getBooleanAttribute(STYLE_SHOW_HORIZONTAL_LINES_ATTR));
		setTableShowVerticalLines(styleEl.getBooleanAttribute(STYLE_SHOW_VERTICAL_LINES_ATTR));
	}
	
	/**
	 * Handles one child element of a saved style and returns true when the element name belongs to
	 * this class, even if its content is then ignored. Any other element returns false so the
	 * caller can process it.
	 */
	public boolean loadSettings(UElement element) {
		if (STYLE_COLUMNS_EL.equals(element.getNodeName())) {
			// Loads into the current model, possibly the lazily cloned default. Setting back the
			// same object gives PropertyChangeSupport equal old and new values, so no event
			// follows.
			GeneralTableColumnModel columnModel = getTableColumnModel();
			if (columnModel != null) {
				columnModel.loadSettings(element);
				setTableColumnModel(columnModel);
			}
			return true;
		} else if (STYLE_TABLE_STYLE_EL.equals(element.getNodeName())) {
			String id = element.getAttributeValue(STYLE_CELLSTYLE_ID_ATTR);
			if (id == null)
				return true;
			// An ID unknown to the descriptor is skipped but still reported as handled.
			int cellStyle = getCellStyleIndexByID(id);
			if (cellStyle == -1)
				return true;
			Color background = XTPSettings.loadColor(element, STYLE_CELLSTYLE_BACKGROUND_ATTR);
			if (background != null)
				setTableCellBackground(cellStyle, background);
			Color foreground = XTPSettings.loadColor(element, STYLE_FOREGROUND_ID_ATTR);
			if (foreground != null)
				setTableCellForeground(cellStyle, foreground);
			Font font = XTPSettings.loadFont(element, STYLE_FONT_ID_ATTR);
			if (font != null)
				setTableCellFont(cellStyle, font);
			Boolean alternating = element.getBooleanAttribute(STYLE_ALTERNATING_ID_ATTR);
			if (alternating != null)
				setTableCellAlternating(cellStyle, alternating);
			// Each formatting child clones the current effective formatting, which may be an
			// inherited default, applies the saved settings to the clone and stores it as an
			// explicit override. When no formatting exists at all, the child is ignored.
			UNodeList nodes = element.getChildUElements();
			for (int i = 0; i < nodes.size(); i++) {
				UElement e = nodes.getElement(i);
				if (STYLE_FORMATTING_EL.equals(e.getNodeName())) {
					GeneralTableCellFormatting formatting = getTableCellFormatting(cellStyle);
					if (formatting != null) {
						formatting = formatting.clone();
						formatting.loadSettings(e);
						setTableCellFormatting(cellStyle, formatting);
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
