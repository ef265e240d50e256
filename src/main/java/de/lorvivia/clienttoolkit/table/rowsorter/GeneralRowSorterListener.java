package de.lorvivia.clienttoolkit.table.rowsorter;

import java.util.EventListener;

/**
 * Listener for the generic row sorter
 */
public interface GeneralRowSorterListener extends EventListener {

    /**
     * Notification of a change related to the sorter.
     *
     * @param e the {@code GeneralRowSorterEvent}
     */
    public void sorterChanged(GeneralRowSorterEvent e);
}
