/*
 * An Integer-keyed list of id and name pairs, filled from parsed messages and shown in combo boxes
 * that update as entries arrive. put queues additions on the event dispatch thread. AddData then
 * appends them to the shared map and tells every combo model created by getValueBox which rows
 * were added. Because put is asynchronous, lookups and select see new values only after the event
 * dispatch thread has run AddData.
 */
package de.lorvivia.xtpclient.alerts;

import de.lorvivia.toolkit.TMsgParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

public class IntegerList {
    
    private final Map<Integer, Value> values = new LinkedHashMap<Integer, Value>();
    /**
     * Holds every model created by getValueBox for as long as this list exists, so each can be
     * notified of additions.
     */
    private final Set<IntegerComboBoxModel> dataModels = new HashSet<IntegerComboBoxModel>();
    
    private final class AddData implements Runnable {
        private final Collection<Value> toAdd;
        
        protected AddData(Collection<Value> add) {
            toAdd = add;
        }
        
        public void run() {
            // The sizes before and after the adds give the range of new rows. A duplicate id
            // replaces its entry in place without adding a row. Example: 3 entries plus ids 4, 5
            // and an existing 2 gives after=5, so rows 3 to 4 are reported.
            int before = values.size();
            // add entries
            Value val;
            for (Iterator<Value> itEntry = toAdd.iterator();
            itEntry.hasNext();
            ) {
                values.put((val = itEntry.next()).protocol, val);
            }
            int after = values.size();
            if (dataModels.size() != 0) {
                // update datamodels
                for (Iterator<IntegerComboBoxModel> it = dataModels.iterator();
                it.hasNext();
                ) {
                    IntegerComboBoxModel work = it.next();
                    work.valuesAdded(before, after);
                }
            }
        }
    }
    
    public final void put(Collection<Value> newValues) {
        // ensure the values are changed on the event dispatch thread
        SwingUtilities.invokeLater(new AddData(newValues));
    }
    
    public final void handleMessage(TMsgParser msg, String name) {
        // Expects a count tag num_<name>s, which defaults to 0 when missing, and then pairs
        // <name>_id.i and <name>_name.i. For name "task" these are num_tasks, task_id.0 and
        // task_name.0.
        int num = msg.getTagAsInt("num_"+name+"s", 0);
        List<Value> newOne = new ArrayList<Value>(num);
        for (int i = 0; i < num; i++) {
            Value val = new Value(msg.getTagAsInt(name+"_id."+i), msg.getTag(name+"_name."+i));
            newOne.add(val);
        }
        put(newOne);
    }
    
    public final Value getValueByName(Integer protocol) {
        return values.get(protocol);
    }
    
    public final Value getValueByDisplay(String display) {
        // Linear search; a null display matches an entry whose display is null.
        for (Iterator<Value> it = values.values().iterator();
        it.hasNext();
        ) {
            Value val = it.next();
            if (display == null ? val.display == null : display.equals(val.display)) return val;
        }
        return null;
    }
    
    public final JComboBox getValueBox() {
        IntegerComboBoxModel newModel = new IntegerComboBoxModel();
        dataModels.add(newModel);
        return new JComboBox(newModel);
    }
    
    public static final boolean isEnabled(JComboBox box, int protocolToCompare) {
        Value sel = (Value)box.getSelectedItem();
        if (sel == null) return false;
        return (sel.protocol == protocolToCompare);
    }
    
    public final boolean select(JComboBox box, int protocolToSelect) {
        return select(box, Integer.valueOf(protocolToSelect));
    }
    
    /**
     * Returns false and leaves the box unchanged when the id is not in the map.
     */
    public final boolean select(JComboBox box, Integer protocolToSelect) {
        Value sel = values.get(protocolToSelect);
        if (sel == null) return false;
        box.setSelectedItem(sel);
        return true;
    }
    
    /**
     * Returns defaultValue as given when nothing is selected.
     */
    public static final Integer getSelectedProtocol(JComboBox box, Integer defaultValue) {
        Value sel = (Value)box.getSelectedItem();
        if (sel == null) return defaultValue;
        return sel.protocol;
    }
    
    public static final class Value {
        public final Integer protocol;
        private final int protocolInt;
        public final String display;
        
        public Value(int protocol, String display) {
            this.protocol = protocol;
            this.protocolInt = protocol;
            this.display = display;
        }
        
        public String toString() {
            return display;
        }
    }
    
    /**
     * Keeps no copy of the data; it reads the outer map on every call. getElementAt walks the
     * iterator up to index, so each lookup costs time proportional to index.
     */
    private final class IntegerComboBoxModel extends AbstractListModel implements ComboBoxModel {
        private Value selected;
        
        /** May be {@code null} if no item is selected */
        public Object getSelectedItem() {
            return selected;
        }
        
        public void setSelectedItem(Object anItem) {
            selected = (Value)anItem;
        }
        
        public Object getElementAt(int index) {
            Iterator<Value> it = values.values().iterator();
            for (int i = 0;
                i < index;
                i++)
                it.next();
            return it.next();
        }
        
        public int getSize() {
            return values.values().size();
        }
        
        private void valuesAdded(int sizeBefore, int sizeAfter) {
            // before-1+1 equals before, so the inclusive range runs from the old size to the new
            // size minus one. Example: going from 3 to 5 entries reports rows 3 to 4.
            fireIntervalAdded(this, sizeBefore-1+1, sizeAfter-1);
        }
    }
}
