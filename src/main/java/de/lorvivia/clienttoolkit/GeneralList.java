/*
 * Typed JList that casts selected values to T and converts between typed and untyped cell
 * renderers through two private proxies. setCellRenderer with a typed renderer, also reached
 * through setSafeCellRenderer, stores it and installs a wrapper. getSafeCellRenderer returns the
 * stored renderer or, when none is stored, wraps the current untyped one. The deprecated overrides
 * keep untyped access working and point callers to the safe variants.
 */
package de.lorvivia.clienttoolkit;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class GeneralList<T> extends JList {

    /**
     * Holds the typed renderer; null until one is set or getSafeCellRenderer first wraps the
     * untyped renderer.
     */
    private GeneralListCellRenderer<T> setRenderer;

    public GeneralList() {
    }

    public GeneralList(final Object listData[]) {
        super(listData);
    }

    public GeneralList(GeneralListModel<T> model) {
        super(model);
    }

    public GeneralList(Vector listData) {
        super(listData);
    }

    /**
     * The collection is copied into a new Vector in its iteration order.
     */
    public GeneralList(Collection<T> items) {
        super(new Vector(items));
    }

    @Override
    public T getSelectedValue() {
        return (T) super.getSelectedValue();
    }

    /**
     * Returns a new list holding the selected values in the order getSelectedValues gives, each
     * cast to T; with no selection the list is empty, not null.
     */
    public List<T> getSafeSelectedValues() {
        Object[] oa = super.getSelectedValues();
        List<T> tl = new ArrayList<T>();

        for (Object o : oa) {
            tl.add((T) o);
        }
        return tl;
    }

    /**
     * @param listData the items to display
     * @deprecated Use setSafeListData() instead.
     */
    @Deprecated
    @Override
    public void setListData(Object[] listData) {
        // The cast to T[] is erased to Object[], so it never fails at runtime and the elements are
        // not checked.
        super.setListData((T[]) listData);
    }

    /**
     * @param listData the items to display
     */
    public void setSafeListData(T[] listData) {
        super.setListData(listData);
    }

    /**
     * @param listData the items to display
     * @deprecated Use setSafeListData() instead.
     */
    @Deprecated
    @Override
    public void setListData(Vector listData) {
        super.setListData(listData);
    }

    /**
     * @param listData the items to display
     */
    public void setSafeListData(Vector<? extends T> listData) {
        super.setListData(listData);
    }

    /**
     * @deprecated Use getSafeSelectedValues() instead
     */
    @Deprecated
    @Override
    public Object[] getSelectedValues() {
        return super.getSelectedValues();
    }

    /**
     * @param aRenderer the renderer for the list cells
     * @deprecated Use setSafeCellRenderer() instead
     */
    @Deprecated
    @Override
    public void setCellRenderer(ListCellRenderer aRenderer) {
        super.setCellRenderer(aRenderer);
    }

    /**
     * Lets a typed renderer serve as a Swing ListCellRenderer; each value is cast to T without a
     * runtime check.
     */
    private static final class ListCellRendererProxy<T> implements ListCellRenderer {

        private final GeneralListCellRenderer<T> renderer;

        ListCellRendererProxy(GeneralListCellRenderer<T> aRenderer) {
            renderer = aRenderer;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            return renderer.getSafeListCellRendererComponent(list, (T) value, index, isSelected,
                    cellHasFocus);
        }
    }

    /**
     * The reverse adapter, presenting the list's untyped renderer through the typed interface.
     */
    private static final class GeneralListCellRendererProxy<T> implements GeneralListCellRenderer<T> {

        private final ListCellRenderer renderer;

        GeneralListCellRendererProxy(ListCellRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public Component getSafeListCellRendererComponent(JList list, T value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
            return renderer.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
        }
    }

    /**
     * This overload takes the typed interface, so it is chosen by the argument's static type; it
     * stores the renderer before installing its wrapper.
     */
    public void setCellRenderer(GeneralListCellRenderer<T> aRenderer) {
        setRenderer = aRenderer;
        super.setCellRenderer(new ListCellRendererProxy<T>(aRenderer));
    }

    public void setSafeCellRenderer(GeneralListCellRenderer<T> aRenderer) {
        setCellRenderer(aRenderer);
    }

    @Deprecated
    @Override
    public ListCellRenderer getCellRenderer() {
        return super.getCellRenderer();
    }

    public GeneralListCellRenderer<T> getSafeCellRenderer() {
        if (setRenderer == null) {
            // Wrapped lazily once; later calls return the same wrapper until a typed renderer is
            // set.
            setRenderer = new GeneralListCellRendererProxy<T>(super.getCellRenderer());
        }
        return setRenderer;
    }
}
