/*
 * Presents the styles of an XTPView as a thing picker. Index 0 is always the view's new style, and
 * each later index is one entry of a cached, name-sorted list made of the root style and its
 * direct children. Registering the single listener hooks the style tree model, the root style and
 * the view. From then on, structure and name changes rebuild the cache, and style changes on the
 * view only trigger a notification. Removing the listener unhooks all three and drops the cache.
 * So addThingPickerModelListener must run before any index above 0 is read, and edits, deletes and
 * saves go through the view's environment and its StyleTreeModel.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.xtpclient.settings.StyleEditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public class StylePickerModel extends ThingPicker.AbstractThingPickerModel {

    private static final Logger log = Logger.getLogger(StylePickerModel.class.getName());

    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // A "children" or "name" change alters which styles are listed or their sort order, so
            // the list is rebuilt; the handler is attached to both the root style and the view, so
            // the source check limits "style" changes to the view's own selection.
            if ("children".equals(evt.getPropertyName()) || "name".equals(evt.getPropertyName())) {
                updateList();
            } else if (evt.getSource() == view && "style".equals(evt.getPropertyName())) {
                notifyListener();
            }
        }
    };
    private TreeModelListener treeModelListener = new TreeModelListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void treeStructureChanged(TreeModelEvent e) {
            updateList();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
            // The cached list is not rebuilt here; if the selected style is neither the new style
            // nor in that list, the view falls back to the new style.
            Style s = view.getStyle();
            if (s != view.getNewStyle() && !styleList.contains(s)) {
                view.setStyle(view.getNewStyle());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void treeNodesInserted(TreeModelEvent e) {}

        /**
         * {@inheritDoc}
         */
        @Override
        public void treeNodesChanged(TreeModelEvent e) {}
    };

    private XTPView view;
    /**
     * Holds the root style plus its direct children, without the new style; it is null before a
     * listener is added and after it is removed.
     */
    private List<Style> styleList = null;
    /**
     * Only one listener is kept, so a later registration replaces the earlier one after a warning.
     */
    private ThingPickerModelListener listener;

    public StylePickerModel(XTPView view) {
        super();
        this.view = view;
    }

    private void updateList() {
        Style rootStyle = view.getRootStyle();
        // With no root style, the previous list stays in place and no notification is sent.
        if (rootStyle == null) {
            return;
        }
        styleList = new ArrayList<>();
        styleList.add(rootStyle);
        for (Style style : rootStyle.getChildren()) {
            styleList.add(style);
        }
        // Sorting after the root is added places the root by its name, not necessarily first.
        Collections.sort(styleList, Style.STYLE_NAME_COMPARATOR);
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.thingPickerModelChanged(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addThingPickerModelListener(ThingPickerModelListener listener) {
        if (this.listener != null) {
            log.warning("Only one listener is supported");
        }
        this.listener = listener;
        // The same handler objects are hooked here and unhooked in removeThingPickerModelListener,
        // so both sides must name the same model, root style and view.
        view.getEnvironment().getStyleTreeModel().addTreeModelListener(treeModelListener);
        view.getRootStyle().addPropertyChangeListener(propertyChangeListener);
        view.addPropertyChangeListener(propertyChangeListener);
        updateList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeThingPickerModelListener(ThingPickerModelListener listener) {
        // The argument is ignored, so whatever listener is registered is cleared.
        this.listener = null;
        view.getRootStyle().removePropertyChangeListener(propertyChangeListener);
        view.getEnvironment().getStyleTreeModel().removeTreeModelListener(treeModelListener);
        view.removePropertyChangeListener(propertyChangeListener);
        styleList = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThingTypeID() {
        return "style";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThingType() {
        return Messages.getString("StylePickerModel.thingType");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThingTitle() {
        return Messages.getString("StylePickerModel.thingTitle");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icon getThingPickerIcon() {
        return XTPSkin.getInstance().getStyleIcon();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getThingCount() {
        if (styleList == null) {
            return 1;
        }
        // One extra row is counted for the new style at index 0; for example, a root with three
        // children gives a list of 4 and a count of 5.
        return styleList.size() + 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Style getThing(int thingIndex) {
        if (thingIndex == 0) {
            return view.getNewStyle();
        }
        // Index i above 0 reads list entry i - 1, so index 1 is the first style by name.
        return styleList.get(thingIndex - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThingName(int thingIndex) {
        return getThing(thingIndex).getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThingSelected(int thingIndex) {
        // Selection is tested by identity, so an equal but distinct Style object never counts as
        // selected.
        return getThing(thingIndex) == view.getStyle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThingNew(int thingIndex) {
        return thingIndex == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThingEditable(int thingIndex) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThingEditedInline(int thingIndex) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelectedThing(int thingIndex) {
        view.setStyle(getThing(thingIndex));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void editThing(int thingIndex) {
        if (isThingNew(thingIndex)) {
            // The new style has no place in the tree yet, so it is edited in a dialog built here
            // around a StyleEditor, while listed styles go to the environment's editStyle.
            NiftyDialog dialog = new NiftyDialog(JOptionPane.getFrameForComponent(view), Messages.getString("StylePickerModel.editNewStyleDialogTitle"), true);
            StyleEditor editor = new StyleEditor();
            Style style = getThing(thingIndex);
            editor.setStyle(style);
            dialog.add(editor, "Center");
            dialog.pack();
            dialog.setLocationRelativeTo(view);
            dialog.setVisible(true);
        } else {
            view.getEnvironment().editStyle(getThing(thingIndex));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setThingEditedInline(int thingIndex, boolean thingEditedInline) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsThingInlineEditing() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsThingEditing() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThingDefault(int thingIndex) {
        return getThing(thingIndex).isDefaultHandler();
    }

    public void saveThing(int thingIndex) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteThing(int thingIndex) {
        StyleTreeModel stm = view.getEnvironment().getStyleTreeModel();
        StyleTreeModel.StyleTreeNode s = stm.findStyleTreeNode(getThing(thingIndex));
        // A style with no node in the tree, such as the new style at index 0, is left alone.
        if (s != null) {
            stm.removeStyle(s);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsThingSaving() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsThingDeleting() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveThing(int thingIndex, String name) {
        Style style = getThing(thingIndex);
        // A default-handler style becomes the parent of the saved copy; any other style gets a
        // sibling under its own parent.
        Style parent = style.isDefaultHandler() ? style : style.getParent();
        Style newStyle = view.getEnvironment().findStyle(style.getDescriptor().getID(), name);
        // An existing style with the same descriptor ID and name is reused and overwritten, but a
        // default handler found this way is not; a new style is created and added to the tree
        // instead.
        if (newStyle == null || newStyle.isDefaultHandler()) {
            newStyle = style.createAnother(parent, false, name);
            view.getEnvironment().getStyleTreeModel().addStyle(parent, newStyle);
        }
        // The picked style's settings are copied into the target, and the view then switches to
        // the target, which fires the view's "style" change.
        style.copyTo(newStyle);
        view.setStyle(newStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThingSaveNameSuggestion(int thingIndex) {
        return getThing(thingIndex).getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThingNameTaken(int thingIndex, String name) {
        // The name is checked across the whole tree, but only against styles whose descriptor is
        // the same object as the picked style's descriptor.
        return view.getEnvironment().getStyleTreeModel().isStyleNameTaken(getThing(thingIndex).getDescriptor(), name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThingNameOverwritable(int thingIndex, String name) {
        return true;
    }
}
