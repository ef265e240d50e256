/*
 * Registry that maps protocol names to a display label and a ClientTask subclass, kept in
 * insertion order. Combo boxes are built from a snapshot of the entries. A selection can be read
 * back as its protocol name or turned into a new instance of its class.
 */
package de.lorvivia.xtpclient.alerts;

import de.lorvivia.xtpclient.alerts.task.ClientTask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;

/**
 * ClassList is a Value List Mapping Alert protocol classnames to gui and Classes
 *
 */
public class ClassList {
    
    private static final Logger LOG = Logger.getLogger(ClassList.class.getName());
    
    private final Map<String, Value> values = new LinkedHashMap<String, Value>();
    
    public final void put(String protocol, String display, Class<? extends ClientTask> representedClass) {
        Value val;
        // A repeated protocol replaces the stored Value but keeps the entry's original position in
        // the LinkedHashMap.
        values.put((val = new Value(protocol, display, representedClass)).protocol, val);
    }
    
    public final Value getValueByName(String protocol) {
        return values.get(protocol);
    }
    
    public final JComboBox getValueBox() {
        // Copies the values into an array, so entries put later do not appear in boxes already
        // created.
        return new JComboBox(values.values().toArray());
    }
    
    public final boolean isEnabled(JComboBox box, String protocolToCompare) {
        Value sel = (Value)box.getSelectedItem();
        if (sel == null) return false;
        return (sel.protocol.equals(protocolToCompare));
    }
    
    public final Object getSelectedClass(JComboBox box, String defaultProtocol) {
        Value sel = (Value)box.getSelectedItem();
        // If the default protocol is not registered either, sel stays null and the next line
        // throws NullPointerException, which these catch blocks do not handle.
        if (sel == null) sel = getValueByName(defaultProtocol);
        try {
            // newInstance needs an accessible no-argument constructor. If that fails, the error is
            // logged and null is returned.
            return sel.representedClass.newInstance();
        } catch (IllegalAccessException e) {
            LOG.log(Level.WARNING, "Error creating new instance for "+sel, e);
            return null;
        } catch (InstantiationException e) {
            LOG.log(Level.WARNING, "Error creating new instance for "+sel, e);
            return null;
        }
    }
    
    public static final String getSelectedProtocol(JComboBox box, String defaultProtocol) {
        Value sel = (Value)box.getSelectedItem();
        // Returns defaultProtocol as given, without checking that it is registered.
        if (sel == null) return defaultProtocol;
        return sel.protocol;
    }
    
    public static final class Value {
        public final String protocol;
        public final String display;
        public final Class<? extends ClientTask> representedClass;
        
        public Value(String protocol, String display, Class<? extends ClientTask> representedClass) {
            this.protocol = protocol;
            this.display = display;
            this.representedClass = representedClass;
        }
        
        @Override
        public String toString() {
            // The combo box shows this label.
            return display;
        }
    }
}
