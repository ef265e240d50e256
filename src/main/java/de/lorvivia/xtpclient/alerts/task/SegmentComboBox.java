/*
 * Shows Segment objects in a combo box that starts with only the caller's initial name as a
 * placeholder and is filled asynchronously. Each constructor installs the renderer and model, then
 * registers through Segment.requestSegments. The segmentCompleted callback takes a snapshot
 * filtered by purpose, by exchange list, or not at all, and passes it to AddSegments on the Swing
 * event thread. AddSegments swaps in the new array, links the initial name to the matching segment
 * and selects that segment if the placeholder is still selected.
 */
package de.lorvivia.xtpclient.alerts.task;

import de.lorvivia.clienttoolkit.plaf.sion.SionComboBoxRenderer;
import de.lorvivia.toolkit.Segment;

import java.awt.Color;
import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public class SegmentComboBox extends JComboBox implements Segment.SegmentListener {
    private static final Logger LOG = Logger.getLogger(SegmentComboBox.class.getName());
    /**
     * Purpose is checked first in segmentCompleted, so exchanges only filters when purpose is
     * null; both null means no filter.
     */
    private final String[] exchanges;
    private final Integer purpose;
    private final SegmentListModel model;

    public SegmentComboBox(String initial) {
        // Passes a null purpose, and exchanges is set to null, so this box lists every segment.
        this((Integer) null, initial);
    }

    public SegmentComboBox(String[] exchanges, String initial) {
        this.purpose = null;
        setRenderer(new SegmentComoboxRenderer());
        model = new SegmentListModel(initial);
        setModel(model);
        this.exchanges = exchanges;
        // Registration comes after the model and filter fields are set, so a callback finds them
        // in place.
        Segment.requestSegments(this);
    }

    public SegmentComboBox(Integer purpose, String initial) {
        this.purpose = purpose;
        setRenderer(new SegmentComoboxRenderer());
        model = new SegmentListModel(initial);
        setModel(model);
        this.exchanges = null;
        Segment.requestSegments(this);
    }

    @Override
    public void segmentCompleted(Segment segment) {
        Segment[] newSegments;
        if (purpose != null) {
            newSegments = Segment.getSegmentsSnapshotByPurpose(purpose);
        } else if (exchanges != null) {
            newSegments = Segment.getSegmentsSnapshotByExchanges(exchanges);
        } else {
            newSegments = Segment.getSegmentsSnapshot();
        }
        // on UI Thread:
        SwingUtilities.invokeLater(new AddSegments(newSegments, model));
    }

    private static class SegmentComoboxRenderer extends SionComboBoxRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component done = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Strings occur only as the placeholder or an unexpected selection, so red marks a
            // name not matched to a segment.
            if (value instanceof String) {
                done.setForeground(Color.RED);
            }
            return done;
        }
    }

    private class SegmentListModel extends AbstractListModel implements ComboBoxModel {
        private Segment[] allSegments;
        private Object selected;
        private final String initialString;
        private Segment initialSegment;

        public SegmentListModel(String initial) {
            this.initialString = initial;
            this.selected = initial;
        }

        // logic for ComboBoxModel
        @Override
        public Object getSelectedItem() {
            return this.selected;
        }

        @Override
        public void setSelectedItem(Object anItem) {
            // Only Segment selections update the tooltip; other values leave the previous tooltip
            // in place.
            if (anItem instanceof Segment) {
                this.selected = anItem;
                SegmentComboBox.this.setToolTipText(((Segment) anItem).description);
            } else if (anItem == null) {
                this.selected = null;
            } else if (anItem == initialString) {
                if (allSegments == null) {
                    this.selected = initialString;
                } else if (initialSegment != null) {
                    LOG.warning("initialString impossible, should have been initialSegment");
                    this.selected = initialSegment;
                } else {
                    this.selected = anItem;
                }
            } else {
                LOG.warning("impossible Select:" + anItem);
                this.selected = anItem;
            }
            // The index range -1..-1 is how a ComboBoxModel reports that the selection changed.
            fireContentsChanged(this, -1, -1);
        }

        // logic for ListModel
        @Override
        public Object getElementAt(int index) {
            if (this.allSegments == null) {
                // Before segments arrive, the list holds just the placeholder: size 1, or 0 if
                // initial is null.
                return initialString;
            } else {
                try {
                    return this.allSegments[index];
                } catch (ArrayIndexOutOfBoundsException e) {
                    LOG.log(Level.WARNING, "Segment index error", e);
                    // An out-of-range index is logged and yields null instead of throwing to the
                    // list UI.
                    return null;
                }
            }
        }

        @Override
        public int getSize() {
            if (this.allSegments == null) {
                return initialString == null ? 0 : 1;
            } else {
                return this.allSegments.length;
            }
        }

        private void valuesChanged(int sizeBefore, int sizeAfter) {
            // sizeBefore - 1 + 1 equals sizeBefore; the call valuesChanged(0, 5) reports rows 0 to
            // 4 as changed.
            fireContentsChanged(this, sizeBefore - 1 + 1, sizeAfter - 1);
        }
    }

    /**
     * Runs on the event thread, so the model's fields are written only there, never on the thread
     * that delivered the segments.
     */
    private static final class AddSegments implements Runnable {
        private final Segment[] addSegments;
        private final SegmentListModel modelToReceive;

        private AddSegments(Segment[] segments, SegmentListModel model) {
            this.addSegments = segments;
            this.modelToReceive = model;
        }

        @Override
        public void run() {
            //on Event Thread
            modelToReceive.allSegments = addSegments;
            Segment doSelect = null;
            if (modelToReceive.initialString != null) {
                for (int i = 0; i < addSegments.length; i++) {
                    Segment work = addSegments[i];
                    // Matches by name using equals; the first matching segment wins.
                    if (work.name.equals(modelToReceive.initialString)) {
                        modelToReceive.initialSegment = work;
                        // Selected is redirected only if it is still the placeholder object, so a
                        // choice the user made in the meantime is kept.
                        if (modelToReceive.selected == modelToReceive.initialString) {
                            doSelect = work;
                        }
                        break;
                    }
                }
            }
            // The list change is fired before the selection, so the new array is visible when
            // setSelectedItem fires its own event.
            modelToReceive.valuesChanged(0, addSegments.length);
            if (doSelect != null) {
                modelToReceive.setSelectedItem(doSelect);
            }
        }
    }
}
