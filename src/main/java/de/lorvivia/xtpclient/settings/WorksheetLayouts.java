/*
 * Stores named worksheet layouts under a worksheetLayouts element in a private document, each
 * layout being a snapshot of the environment's worksheets, and switches the environment between
 * them. setActiveLayout leaves the active flag on exactly one layout, and getActiveLayoutEl marks
 * the first layout when none is flagged. Changes that affect the active layout end in
 * reloadEnvironment. Autosave copies the live worksheets back into the active layout before a
 * switch or a save. When layouts are off, layoutsEl stays null, the mutating calls return without
 * effect and save writes plain worksheets instead.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UDocument;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * class implementing support for worksheet layouts
 *
 * <pre>
 * &lt;worksheetLayouts autosaveLayoutsEnabled="..."&gt;
 *   &lt;layout active="..." name="..."&gt;
 *     &lt;worksheet name="..."&gt;
 *       [...]
 *     &lt;/worksheet&gt;
 *   &lt;/layout&gt;
 * &lt;/worksheetLayouts&gt;
 * </pre>
 */
public class WorksheetLayouts implements XTPSettings.SettingsStorable {
    private static final Logger L = Logger.getLogger(WorksheetLayouts.class.getName());


    private static final String WORKSHEET_LAYOUTS_EL = "worksheetLayouts";
    private static final String WORKSHEET_LAYOUTS_AUTOSAVE_LAYOUTS_ENABLED_ATTR = "autosaveLayoutsEnabled";
    private static final String WORKSHEET_LAYOUTS_LAYOUT_EL = "layout";
    private static final String WORKSHEET_LAYOUTS_LAYOUT_NAME_ATTR = "name";
    private static final String WORKSHEET_LAYOUTS_LAYOUT_ACTIVE_ATTR = "active";


    private static UDocument createLayoutsUDocument() {
        try {
            return Utility.createUDocument();
        } catch (Exception e) {
            L.log(Level.WARNING, "Unexpected exception while creating UDocument, support for worksheet layouts is disabled", e);
            return null;
        }
    }

    /**
     * Drops every worksheet element found under the layout and keeps its attributes, so the layout
     * can be refilled.
     */
    private static void cleanLayoutEl(UElement layoutEl) {
        for (UElement worksheetEl : layoutEl.getUElementsByTagName("worksheet"))
            layoutEl.removeChild(worksheetEl.getElement());
    }

    /**
     * Gives a layout one worksheet with the localized new-worksheet name; used where a layout
     * would otherwise hold no worksheets.
     */
    private static UElement createEmptyWorksheetEl(UElement layoutEl) {
        UElement worksheetEl = layoutEl.createChildElement("worksheet");
        worksheetEl.setAttribute("name", Messages.getString("XTPDesktop.newWorksheetName"));
        return worksheetEl;
    }


    private final XTPEnvironment environment;
    /**
     * Root element of the private layouts document; null means layout support is off, which each
     * public method handles.
     */
    private UElement layoutsEl;
    private boolean layoutChangeInProgress; // used to suppress on-the-fly activeLayout saving


    public WorksheetLayouts(XTPEnvironment environment) {
        this.environment = environment;
        // createLayoutsUDocument logs and returns null on failure, so an XML setup error disables
        // layouts instead of failing construction.
        UDocument doc = (XTPMain.worksheets_layouts_enabled ? createLayoutsUDocument() : null);
        layoutsEl = (doc == null ? null : doc.createChildElement(WORKSHEET_LAYOUTS_EL));
    }


// --- SettingsStorable interface ---

    @Override
    public void save(UElement parentEl) {
        if (layoutsEl == null) {
            // if worksheet layouts support is disabled, save worksheets el instead
            XTPSettings.saveWorksheets(environment.getWorksheets(), parentEl);
            return;
        }

        // While reloadEnvironment runs the flag is set, so a save reached at that moment does not
        // copy the environment's worksheets into the layout just marked active.
        if (!layoutChangeInProgress)
            maybeSaveActiveLayout();

        // Copies the whole layouts subtree, including the freshly autosaved active layout, into
        // the target document.
        parentEl.appendChild(parentEl.getOwnerDocument().importNode(layoutsEl.getElement(), true));
    }


    @Override
    public boolean load(UElement currentEl) {
        if (layoutsEl == null || !WORKSHEET_LAYOUTS_EL.equals(currentEl.getNodeName()))
            return false;

        Document doc = layoutsEl.getOwnerDocument();
        // The loaded element replaces the document root, and layoutsEl is wrapped again because
        // the old element is now detached.
        doc.replaceChild(doc.importNode(currentEl.getElement(), true), layoutsEl.getElement());
        layoutsEl = new UElement(doc.getDocumentElement());

        // Loads the active layout's worksheets into the environment; if none was flagged, the
        // first layout is marked and used.
        loadActiveLayout();
        return true;
    }


// --- Worksheet layouts management ---

    public boolean isWorksheetLayoutsSupportEnabled() {
        return layoutsEl != null;
    }

    public boolean isAutosaveLayoutsEnabled() {
        // Autosave counts as on when support is off or the attribute is absent.
        return (layoutsEl == null ? true : layoutsEl.getBooleanAttribute(WORKSHEET_LAYOUTS_AUTOSAVE_LAYOUTS_ENABLED_ATTR, true));
    }

    public void setAutosaveLayoutsEnabled(boolean enable) {
        if (layoutsEl != null)
            layoutsEl.setAttribute(WORKSHEET_LAYOUTS_AUTOSAVE_LAYOUTS_ENABLED_ATTR, enable);
    }

    public List<String> enumerateLayouts() {
        List<String> layoutNames = null;
        if (layoutsEl != null) {
            layoutNames = new ArrayList<String>();
            // A layout without a name attribute is listed as "?"; with support off the result is
            // null rather than an empty list.
            for (UElement child : layoutsEl.getUElementsByTagName(WORKSHEET_LAYOUTS_LAYOUT_EL))
                layoutNames.add(child.getAttribute(WORKSHEET_LAYOUTS_LAYOUT_NAME_ATTR, "?"));
        }
        return layoutNames;
    }

    public String getActiveLayoutName() {
        UElement activeLayoutEl = getActiveLayoutEl();
        return (activeLayoutEl == null ? null : activeLayoutEl.getAttributeValue(WORKSHEET_LAYOUTS_LAYOUT_NAME_ATTR));
    }

    public void setActiveLayout(String name) {
        if (layoutsEl == null)
            return;

        // The outgoing layout is autosaved before the flag moves, so switching keeps its current
        // worksheets.
        maybeSaveActiveLayout();

        UElement activeLayoutEl = findLayoutEl(name);
        if (activeLayoutEl == null)
            throw new IllegalArgumentException("Layout " + name + " doesn't exist");

        // Nothing happens when the target is already active and autosave is on; with autosave off,
        // choosing the active layout still reloads the environment.
        if (!activeLayoutEl.getBooleanAttribute(WORKSHEET_LAYOUTS_LAYOUT_ACTIVE_ATTR, false) || !isAutosaveLayoutsEnabled()) {
            // Sets the flag on the target and removes it from every other layout, matched by DOM
            // element identity.
            for (UElement child : layoutsEl.getUElementsByTagName(WORKSHEET_LAYOUTS_LAYOUT_EL)) {
                if (child.getElement() == activeLayoutEl.getElement()) {
                    child.setAttribute(WORKSHEET_LAYOUTS_LAYOUT_ACTIVE_ATTR, true);
                } else
                    child.removeAttribute(WORKSHEET_LAYOUTS_LAYOUT_ACTIVE_ATTR);
            }

            reloadEnvironment(); // restart environment
        }
    }

    public void saveActiveLayout() {
        UElement activeLayoutEl = getActiveLayoutEl();
        // Replaces the layout's worksheets with one saved element per current environment
        // worksheet.
        if (activeLayoutEl != null) {
            cleanLayoutEl(activeLayoutEl);
            for (XTPWorksheet worksheet : environment.getWorksheets())
                XTPSettings.saveWorksheet(worksheet, activeLayoutEl);
        }
    }

    public void maybeSaveActiveLayout() {
        if (isAutosaveLayoutsEnabled())
            saveActiveLayout();
    }

    public void ensureActiveLayout() {
        if (layoutsEl == null)
            return;

        // Runs only when no layout exists; the current worksheets then become a layout named by
        // the localized current-layout text and marked active.
        if (layoutsEl.getElementsByTagName(WORKSHEET_LAYOUTS_LAYOUT_EL).getLength() <= 0) {
            // set current environment worksheets as default worksheet layout
            UElement layoutEl = layoutsEl.createChildElement(WORKSHEET_LAYOUTS_LAYOUT_EL);
            layoutEl.setAttribute(WORKSHEET_LAYOUTS_LAYOUT_NAME_ATTR, Messages.getString("WorksheetLayouts.currentLayoutName"));
            layoutEl.setAttribute(WORKSHEET_LAYOUTS_LAYOUT_ACTIVE_ATTR, true);
            saveActiveLayout();
        }
    }

    public void createEmptyLayout(String name) {
        if (layoutsEl == null)
            return;

        UElement layoutEl = findLayoutEl(name);
        // Names must be unique; the new layout is not made active and holds one empty worksheet.
        if (layoutEl != null)
            throw new IllegalArgumentException("Layout " + name + " already exists");

        layoutEl = layoutsEl.createChildElement(WORKSHEET_LAYOUTS_LAYOUT_EL);
        layoutEl.setAttribute(WORKSHEET_LAYOUTS_LAYOUT_NAME_ATTR, name);
        createEmptyWorksheetEl(layoutEl);
    }

    public void resetLayoutToDefaults(String name) {
        if (layoutsEl == null)
            return;

        UElement layoutEl = findLayoutEl(name);
        if (layoutEl == null)
            throw new IllegalArgumentException("Layout " + name + " doesn't exist");

        cleanLayoutEl(layoutEl);

        // Defaults come from the customer default settings file: worksheets under its first
        // worksheets element are copied in, and each child of its root is offered to
        // loadQuotesheets with false. If the file, its root or that element is missing, the layout
        // ends up with only the empty worksheet added below.
        byte[] defaultSettings = XTPMain.loadCustomerDefaultSettingsFile();
        if (defaultSettings != null) {
            UElement defaultSettingsRootEl = XTPSettings.getEnvironmentSettings(new ByteArrayInputStream(defaultSettings));
            if (defaultSettingsRootEl != null) {
                UElement defaultSettingsWorksheetsEl = defaultSettingsRootEl.getUElementByTagNameIndex("worksheets", 0);
                if (defaultSettingsWorksheetsEl != null) {

                    UNodeList worksheetElList = defaultSettingsWorksheetsEl.getUElementsByTagName("worksheet");
                    for (UElement worksheetEl : worksheetElList)
                        layoutEl.appendChild(layoutEl.getOwnerDocument().importNode(worksheetEl.getElement(), true));

                    for (UElement quotesheetsEl : defaultSettingsRootEl.getChildUElements())
                        XTPSettings.loadQuotesheets(environment, quotesheetsEl, false);
                }
            }
        }

        if (layoutEl.getElementsByTagName("worksheet").getLength() == 0)
            createEmptyWorksheetEl(layoutEl);

        // Only a change to the active layout is made visible by reloading.
        if (layoutEl.getBooleanAttribute(WORKSHEET_LAYOUTS_LAYOUT_ACTIVE_ATTR, false))
            reloadEnvironment();
    }

    public void renameLayout(String newName, String oldName) {
        if (layoutsEl == null)
            return;

        UElement layoutEl = findLayoutEl(oldName);
        if (layoutEl == null)
            throw new IllegalArgumentException("Layout " + oldName + " doesn't exist");

        layoutEl.setAttribute(WORKSHEET_LAYOUTS_LAYOUT_NAME_ATTR, newName);
    }

    public void copyLayout(String dstName, String srcName) {
        if (layoutsEl == null)
            return;

        if (dstName.equals(srcName))
            throw new IllegalArgumentException();
        UElement layoutEl = findLayoutEl(srcName);
        if (layoutEl == null)
            throw new IllegalArgumentException("Layout " + srcName + " doesn't exist");

        // Deep clone of the source, renamed and stripped of the active flag, so the copy does not
        // compete with the active layout.
        Element newLayoutEl = (Element) layoutEl.cloneNode(true);
        newLayoutEl.setAttribute(WORKSHEET_LAYOUTS_LAYOUT_NAME_ATTR, dstName);
        newLayoutEl.removeAttribute(WORKSHEET_LAYOUTS_LAYOUT_ACTIVE_ATTR);
        layoutsEl.appendChild(newLayoutEl);
    }

    public void removeLayout(String name) {
        if (layoutsEl == null)
            return;

        // The last remaining layout is reset to defaults rather than removed, so at least one
        // layout stays; resetLayoutToDefaults then checks the name.
        if (layoutsEl.getElementsByTagName(WORKSHEET_LAYOUTS_LAYOUT_EL).getLength() == 1) {
            resetLayoutToDefaults(name);
            return;
        }

        UElement layoutEl = findLayoutEl(name);
        if (layoutEl == null)
            throw new IllegalArgumentException("Layout " + name + " doesn't exist");

        layoutsEl.removeChild(layoutEl.getElement());

        // The flag is read from the already detached element; after removing the active layout, no
        // layout is flagged, and getActiveLayoutEl marks the first remaining one when next asked.
        if (layoutEl.getBooleanAttribute(WORKSHEET_LAYOUTS_LAYOUT_ACTIVE_ATTR, false))
            reloadEnvironment();
    }


// --- Internals (misc) ---

    private UElement getActiveLayoutEl() {
        if (layoutsEl == null)
            return null;

        for (UElement child : layoutsEl.getUElementsByTagName(WORKSHEET_LAYOUTS_LAYOUT_EL)) {
            if (child.getBooleanAttribute(WORKSHEET_LAYOUTS_LAYOUT_ACTIVE_ATTR) == Boolean.TRUE)
                return child;
        }
        // With no flagged layout the first one is marked active as a side effect, so even
        // read-only callers may change the document.
        UElement activeLayoutEl = layoutsEl.getUElementByTagNameIndex(WORKSHEET_LAYOUTS_LAYOUT_EL, 0);
        if (activeLayoutEl != null)
            activeLayoutEl.setAttribute(WORKSHEET_LAYOUTS_LAYOUT_ACTIVE_ATTR, true);
        return activeLayoutEl;
    }

    private UElement findLayoutEl(String name) {
        if (layoutsEl == null)
            return null;

        for (UElement child : layoutsEl.getUElementsByTagName(WORKSHEET_LAYOUTS_LAYOUT_EL)) {
            // The first layout with an exactly equal name wins; name must not be null.
            if (name.equals(child.getAttributeValue(WORKSHEET_LAYOUTS_LAYOUT_NAME_ATTR)))
                return child;
        }
        return null;
    }

    private void loadActiveLayout() {
        UElement activeLayoutEl = getActiveLayoutEl();
        if (activeLayoutEl != null) {
            for (UElement worksheetEl : activeLayoutEl.getUElementsByTagName("worksheet"))
                XTPSettings.loadWorksheet(environment, worksheetEl);
        }
    }

    private void reloadEnvironment() {
        // The flag brackets the reload so that save skips autosaving meanwhile; if
        // reloadEnvironment throws, it stays set.
        layoutChangeInProgress = true;
        XTPEnvironment.reloadEnvironment(environment);
        layoutChangeInProgress = false;
    }
}
