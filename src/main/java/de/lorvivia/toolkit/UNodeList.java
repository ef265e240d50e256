package de.lorvivia.toolkit;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Improves interface for {@link NodeList}
 */
public class UNodeList extends ArrayList<UElement> {

    private static final long serialVersionUID = 1L;

    /**
     * Construct the list from any node list by converting all contained Elements to UElements
     * @param list node list to convert
     */
    public UNodeList(NodeList list) {
        // The capacity is set to the full node count, which is an upper bound because non-Element
        // nodes are skipped below.
        super(list.getLength());
        for (int i = 0; i < list.getLength(); i++) {
            final Node node = list.item(i);
            // Only Element nodes are wrapped, so size() can be smaller than list.getLength() and
            // indexes do not match the source NodeList.
            if (node instanceof Element) {
                add(new UElement((Element) node));
            }
        }
    }
    
    /**
     * Gets the UElement at index 'ix'
     * @param ix the index to get form
     * @return the UElement in 'this' at index 'ix'
     */
    public UElement getElement(int ix) {
        return get(ix);
    }

    /**
     * Gets the number of UElements in this node list
     * @return number of UElements in this list
     * @deprecated don't use this property anymore
     */
    @Deprecated
    public int getLength() {
        return size();
    }

    /**
     * Searches the list and returns the first element in the list with the node name 'name' or, if no item matches, null
     * @param name Name of the UElement searching for
     * @return UElement with the node name 'name' or null
     */
    public UElement findFirstElement(String name) {
        for (UElement el : this) {
            // Calling equals on name throws NullPointerException when name is null; the comparison
            // uses the qualified node name, including any prefix.
            if (name.equals(el.getNodeName())) {
                return el;
            }
        }
        return null;
    }
}
