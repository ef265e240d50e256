/*
 * A TableColumn that can be hidden without removing it from the column model. While it is hidden,
 * each width getter returns 0, so the table gives it no space, while the real widths stay stored
 * in TableColumn. setVisible fires a "visible" event and width events through an extra
 * SwingPropertyChangeSupport. Listeners are registered with both that support and TableColumn's
 * own. createMenuItem builds a check box that toggles visibility, and columns also carry an ID, a
 * display name and a description apart from the model index.
 */
package de.lorvivia.clienttoolkit.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.table.TableColumn;

public class GeneralTableColumn extends TableColumn implements java.lang.Cloneable {

    /**
     * Set once by the constructor, and null when the one-argument constructor is used. It is
     * separate from TableColumn's identifier.
     */
    private final String id;
    private String name;
    private String description;
    private boolean visible = true;

    SwingPropertyChangeSupport changeSupport = new SwingPropertyChangeSupport(this);

    public GeneralTableColumn(int modelIndex) {
        super(modelIndex);
        id = null;
    }
    public GeneralTableColumn(int modelIndex, String id) {
        super(modelIndex);
        this.id = id;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Labels the item with the description, or with the name when there is none. Inside the item's
     * body, the unqualified addPropertyChangeListener and removePropertyChangeListener bind to the
     * item's own methods. So the listener re-reads the column's visibility whenever a property of
     * the item changes, and addNotify also syncs the check state each time the item is shown.
     */
    public JCheckBoxMenuItem createMenuItem() {
        String menuItemText = getDescription();
        if(menuItemText==null) menuItemText = getName();
        JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(menuItemText, isVisible()) {
            PropertyChangeListener listener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    setSelected(GeneralTableColumn.this.isVisible());
                }
            };
            public void addNotify() {
                super.addNotify();
                addPropertyChangeListener(listener);
                setSelected(GeneralTableColumn.this.isVisible());
            }
            public void removeNotify() {
                super.removeNotify();
                removePropertyChangeListener(listener);
            }
        };
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clicking sets visibility from the new check state; setVisible ignores a value
                // equal to the current one.
                setVisible(menuItem.isSelected());
            }
        });
        return menuItem;
    }

    public void setVisible(boolean visible) {
        // Returning on an unchanged value keeps duplicate events from reaching listeners.
        if(visible==this.visible) return;
        boolean oldValue = this.visible;
        this.visible = visible;
        firePropertyChange("visible", oldValue, visible);
        if(visible) {
            // The super getters give the real widths, because this class's getters report 0 once
            // visible is false. Paired with 0, they describe the jump. For example, preferred
            // width 75 fires 0 to 75, while a width already at 0 fires nothing, because the int
            // overload skips equal values.
            firePropertyChange("preferredWidth", 0, super.getPreferredWidth());
            firePropertyChange("minWidth", 0, super.getMinWidth());
            firePropertyChange("maxWidth", 0, super.getMaxWidth());
            firePropertyChange("width", 0, super.getWidth());
        } else {
            firePropertyChange("preferredWidth", super.getPreferredWidth(), 0);
            firePropertyChange("minWidth", super.getMinWidth(), 0);
            firePropertyChange("maxWidth", super.getMaxWidth(), 0);
            firePropertyChange("width", super.getWidth(), 0);
        }
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (changeSupport != null) {
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
        if(oldValue != newValue) {
            firePropertyChange(propertyName, Integer.valueOf(oldValue), Integer.valueOf(newValue));
        }
    }

    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        if(oldValue != newValue) {
            firePropertyChange(propertyName, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);
        if(changeSupport==null) {
            changeSupport = new SwingPropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener(listener);
        if (changeSupport != null) {
            changeSupport.removePropertyChangeListener(listener);
        }
    }

    /**
     * Preferred width regardless of visibility, which is the value a hidden column gets back when
     * shown.
     */
    public int getTruePreferredWidth() {
        return super.getPreferredWidth();
    }
        
    @Override
    public int getWidth() {
        if(!visible) return 0;
        return super.getWidth();
    }
    
    @Override
    public int getPreferredWidth() {
        if(!visible) return 0;
        return super.getPreferredWidth();
    }

    @Override
    public int getMinWidth() {
        if(!visible) return 0;
        return super.getMinWidth();
    }

    @Override
    public int getMaxWidth() {
        if(!visible) return 0;
        return super.getMaxWidth();
    }

    /**
     * Returns the ID of the column (not to confuse with the modelIndex!)
     * @return the column ID
     */
    public String getID() {
        return id;
    }

    /**
     * Falls back to the header value's text when no name has been set.
     */
    public String getName() {
        if(name==null) return getHeaderValue().toString();
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object clone() throws CloneNotSupportedException {
        // Built anew rather than by Object.clone, which would share TableColumn's private listener
        // support, so this column's listeners would get the clone's events with this as source.
        GeneralTableColumn clone = new GeneralTableColumn(modelIndex, id);
        clone.identifier = identifier;
        clone.headerValue = headerValue;
        clone.headerRenderer = headerRenderer;
        clone.cellRenderer = cellRenderer;
        clone.cellEditor = cellEditor;
        clone.isResizable = isResizable;
        clone.minWidth = minWidth;
        clone.maxWidth = maxWidth;
        clone.width = width;
        // Set through the setter after min and max width are in place, because TableColumn clamps
        // the preferred width between them. The super getter keeps the real value of a hidden
        // column. Renderers and editors are shared with the original, and listeners are not
        // copied.
        clone.setPreferredWidth(super.getPreferredWidth());
        clone.name = name;
        clone.description = description;
        clone.visible = visible;
        return clone;
    }

}
