package de.lorvivia.clienttoolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An editable combo box, that remembers the entered items.
 */
public class ElephantComboBox extends CompletionComboBox<String> {

    private Set<String> memory = new HashSet<String>();

    /**
     * Create a new combo box GUI element with the additional functionality to
     * auto-completion.
     */
    public ElephantComboBox() {
        // The box is editable so that users can type new entries to be remembered.
        setEditable(true);
    }

    /**
     * Sets a different set of strings that are used as completion possibilities.
     * @param memory The set to use as memory.
     */
    public void setMemory(Set<String> memory) {
        // The given set replaces the current memory rather than being merged into it.
        this.memory = memory;
    }

    /**
     * Get the current text of the JTextField editor
     * @return the current text
     */
    public String getText() {
        return getEditorItem();
    }

    /**
     * Sets the text TextField editor
     * @param text new value of the text field
     */
    public void setText(String text) {
        // Null is treated as an empty string.
        if (text == null) {
            text = "";
        }
        getEditor().setItem(text);
        commitLastSetItem();
    }

    @Override
    public void findCompletions(String editorItem) {
        List<String> matches = new ArrayList<String>();
        // An empty editor text gives no completions; otherwise every remembered item starting with
        // the text, ignoring case, is offered in sorted order. For example "ab" matches "Abc" and
        // "abd".
        if (editorItem.length() > 0) {
            int itemLength = editorItem.length();
            for (String mem : memory) {
                if ((mem.length() >= itemLength)
                        && mem.substring(0, itemLength).equalsIgnoreCase(editorItem)) {
                    matches.add(mem);
                }
            }
            Collections.sort(matches);
        }

        setCompletions(matches, true);
    }

    /**
     * Adds a new item to the memory set.
     * @param item The item to "remember".
     */
    public void rememberItem(String item) {
        // Null and empty items are never stored; the set drops duplicates.
        if (item != null && item.length() > 0) {
            memory.add(item);
        }
    }
}
