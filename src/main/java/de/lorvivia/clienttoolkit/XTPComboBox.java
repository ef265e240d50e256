package de.lorvivia.clienttoolkit;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.plaf.ComboBoxUI;

/**
 * A JComboBox that does not install its ancestor listener and registers its list data listener
 * only while displayable. This makes the ComboBox play better with the scrollpanes in the client
 * tabpanes.
 */
public class XTPComboBox extends JComboBox {

    public XTPComboBox() {
        super();
    }

    public XTPComboBox(Object items[]) {
        super(items);
    }

    public XTPComboBox(final ComboBoxModel aModel) {
        super(aModel);
    }

    public XTPComboBox(final Vector<?> items) {
        super(items);
    }

    /**
     * The list data listener is attached only while displayable. The remembered selection is
     * refreshed because changes made while detached were not observed.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        if (dataModel != null) {
            dataModel.addListDataListener(this);
            selectedItemReminder = dataModel.getSelectedItem();
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Closes a popup that would otherwise stay open after the combo box leaves the hierarchy.
        hidePopup();
        if (dataModel != null) {
            dataModel.removeListDataListener(this);
        }
    }

    @Override
    protected void installAncestorListener() {
        // intentionally no ancestor listener
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPopupVisible() {
        ComboBoxUI comboBoxUI = getUI();
        if (comboBoxUI == null) {
            return false;
        }
        return comboBoxUI.isPopupVisible(this);
    }

    /**
     * Sets the data model that the
     * <code>JComboBox</code> uses to obtain the list of items.
     *
     * @param aModel the <code>ComboBoxModel</code> that provides the displayed
     *               list of items
     * @see ComboBoxModel
     */
    @Override
    public void setModel(ComboBoxModel aModel) {
        ComboBoxModel oldModel = dataModel;
        // Listener registration mirrors addNotify and removeNotify, so it is only touched while
        // displayable.
        if (oldModel != null && isDisplayable()) {
            oldModel.removeListDataListener(this);
        }

        dataModel = aModel;

        if (dataModel != null && isDisplayable()) {
            dataModel.addListDataListener(this);
        }

        // set the current selected item.
        selectedItemReminder = dataModel.getSelectedItem();

        // Stash the current state of the popup
        boolean wasVisible = isPopupVisible();
        // UI delegates react to this event and may close the popup, so visibility is captured
        // before it fires.
        firePropertyChange("model", oldModel, dataModel);

        // Preserve the visibility state of the popup
        if (wasVisible && !isPopupVisible()) {
            // The popup was closed by the model change, so show it again.
            setPopupVisible(true);
        }
    }
}
