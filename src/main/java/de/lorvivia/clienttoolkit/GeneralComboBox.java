/*
 * Typed combo box built on XTPComboBox. The typed getters cast the superclass results to T, and
 * the safe add and remove methods call the untyped ones. Two private proxies convert renderers in
 * each direction. setSafeRenderer stores a typed renderer and installs it wrapped; getSafeRenderer
 * returns that one, or wraps the current untyped renderer on first use. setRenderer clears the
 * stored typed renderer, so the next getSafeRenderer wraps the new untyped one.
 */
package de.lorvivia.clienttoolkit;

import java.awt.Component;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class GeneralComboBox<T> extends XTPComboBox {

    private GeneralListCellRenderer<? super T> safeRenderer;

    public GeneralComboBox() {
    }

    public GeneralComboBox(final T items[]) {
        super(items);
    }

    public GeneralComboBox(GeneralComboBoxModel<T> model) {
        super(model);
    }

    public GeneralComboBox(Vector<T> items) {
        super(items);
    }

    public GeneralComboBox(Collection<T> items) {
        // The collection is copied into a new Vector in its iteration order so the superclass's
        // Vector constructor can be used.
        super(new Vector(items));
    }

    @Deprecated
    @Override
    public void addItem(Object anObject) {
        super.addItem(anObject);
    }

    public void addSafeItem(T anObject) {
        super.addItem(anObject);
    }

    @Override
    public T getItemAt(int index) {
        return (T) super.getItemAt(index);
    }

    @Override
    public T getSelectedItem() {
        return (T) super.getSelectedItem();
    }

    @Deprecated
    @Override
    public void removeItem(Object anObject) {
        super.removeItem(anObject);
    }

    public void removeSafeItem(T anObject) {
        super.removeItem(anObject);
    }

    @Deprecated
    @Override
    public void setRenderer(ListCellRenderer aRenderer) {
        // Dropping the stored typed renderer keeps getSafeRenderer from returning one that is no
        // longer installed.
        safeRenderer = null;
        super.setRenderer(aRenderer);
    }

    /**
     * Linear scan of the model for the selected item, comparing by identity first and then by
     * equals; returns the first match, or -1 when nothing matches or the model is empty. For a
     * model [a, null, b] with null selected, index 1 is found by the identity test.
     */
    @Override
    public int getSelectedIndex() {
        Object o = dataModel.getSelectedItem();
        int s = dataModel.getSize();

        for (int i = 0; i < s; i++) {
            Object lo = dataModel.getElementAt(i);

            if (lo == o) {		// true if both are NULL
                return i;
            }
            else if (lo != null && lo.equals(o)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Lets a typed renderer serve as a Swing ListCellRenderer; the value is cast to T without a
     * runtime check.
     */
    private static final class ListCellRendererProxy<T> implements ListCellRenderer {

        private final GeneralListCellRenderer<? super T> renderer;

        ListCellRendererProxy(GeneralListCellRenderer<? super T> aRenderer) {
            renderer = aRenderer;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            return renderer.getSafeListCellRendererComponent(list, (T) value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * The reverse adapter, presenting an untyped Swing renderer through the typed interface.
     */
    private static final class GeneralListCellRendererProxy<T> implements GeneralListCellRenderer<T> {

        private final ListCellRenderer renderer;

        GeneralListCellRendererProxy(ListCellRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public Component getSafeListCellRendererComponent(JList list, T value, int index, boolean isSelected, boolean cellHasFocus) {
            return renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    public void setSafeRenderer(GeneralListCellRenderer<? super T> aRenderer) {
        safeRenderer = aRenderer;
        super.setRenderer(new ListCellRendererProxy<T>(aRenderer));
    }

    @Deprecated
    @Override
    public ListCellRenderer getRenderer() {
        return super.getRenderer();
    }

    public GeneralListCellRenderer<? super T> getSafeRenderer() {
        if (safeRenderer == null) {
            // Wrapped lazily on first request and reused until setRenderer or setSafeRenderer
            // replaces it.
            safeRenderer = new GeneralListCellRendererProxy<T>(super.getRenderer());
        }
        return safeRenderer;
    }
}
