/*
 * A char-keyed, insertion-ordered list of display labels, with helpers to build combo boxes and to
 * read or set a box's selection by char. Unlike IntegerList, put changes the map at once, and each
 * box gets a fixed snapshot of the entries.
 */
package de.lorvivia.xtpclient.alerts;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;

public final class ValueList {
    
    private final Map<Character, Value> values = new LinkedHashMap<Character, Value>();
    
    public void put(char protocol, String display) {
        Value val;
        // A repeated char replaces the label but keeps the entry's original position.
        values.put((val = new Value(protocol, display)).protocol, val);
    }
    
    public Value getValueByName(Character protocol) {
        return values.get(protocol);
    }
    
    public JComboBox getValueBox() {
        // Entries put after this call do not appear in the returned box.
        return new JComboBox(values.values().toArray());
    }
    
    public static boolean isEnabled(JComboBox box, char protocolToCompare) {
        Value sel = (Value)box.getSelectedItem();
        if (sel == null) return false;
        // Compares by char value.
        return (sel.protocolChar == protocolToCompare);
    }
    
    public boolean select(JComboBox box, char protocolToSelect) {
        return select(box, Character.valueOf(protocolToSelect));
    }
    
    /**
     * Returns false and leaves the box unchanged when the char is not registered.
     */
    public boolean select(JComboBox box, Character protocolToSelect) {
        Value sel = values.get(protocolToSelect);
        if (sel == null) return false;
        box.setSelectedItem(sel);
        return true;
    }
    
    public static Character getSelectedProtocol(JComboBox box, Character defaultValue) {
        Value sel = (Value)box.getSelectedItem();
        // Returns defaultValue as given when nothing is selected.
        if (sel == null) return defaultValue;
        return sel.protocol;
    }
    
    public static final class Value {
        public final Character protocol;
        private final char protocolChar;
        public final String display;
        
        public Value(char protocol, String display) {
            this.protocol = protocol;
            this.protocolChar = protocol;
            this.display = display;
        }
        
        public String toString() {
            return display;
        }
    }
}
