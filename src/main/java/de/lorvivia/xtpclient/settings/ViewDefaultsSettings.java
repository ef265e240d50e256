/*
 * Keeps one XML element of per-view default settings in a private document, fills it from a
 * matching settings element on load and copies it back into the caller's document on save. Views
 * write their settings into it as child elements. Each child is found again by comparing its type
 * attribute with the view's description ID. Saving a view's defaults first drops any earlier child
 * for that view's type.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UDocument;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.XTPView;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ViewDefaultsSettings implements XTPSettings.SettingsStorable {
    private static final Logger L = Logger.getLogger(ViewDefaultsSettings.class.getName());


    private static final String VIEW_DEFAULTS_SETTINGS_EL = "viewDefaultsSettings";


    /**
     * Root of the private document, set in load or lazily by getDefaultsEl; while it is null, save
     * writes nothing.
     */
    private UElement defaultsEl;


    @Override
    public void save(UElement parentEl) {
        if (defaultsEl != null) {
            // importNode makes a deep copy, because a node owned by another document cannot be
            // appended directly.
            parentEl.appendChild(parentEl.getOwnerDocument().importNode(defaultsEl.getElement(), true));
        }
    }

    @Override
    public boolean load(UElement currentEl) {
        // Loading only happens when XTPMain.customer_cd is set; a matching element still returns
        // true if the document cannot be created, and defaultsEl then stays as it was.
        if (VIEW_DEFAULTS_SETTINGS_EL.equals(currentEl.getNodeName()) && XTPMain.customer_cd) {
            UDocument doc = createDefaultsUDocument();
            if (doc != null) {
                doc.appendChild(doc.importNode(currentEl.getElement(), true));
                defaultsEl = doc.getDocumentUElement();
            }
            return true;
        } else
            return false;
    }

    public boolean isDefaultsEl(UElement e) {
        return defaultsEl == e && defaultsEl != null;
    }

    public <T extends XTPView> void saveViewSettingsAsDefaults(T view) {
        // getDefaultsEl creates an empty viewDefaultsSettings root on first use, so a view can be
        // stored as default before any defaults were loaded.
        if (getDefaultsEl() != null) {
            removeViewDefaultsSettings(view);
            view.saveSettings(defaultsEl);
        }
    }

    public <T extends XTPView> void restoreViewSettingsFromDefaults(T view) {
        view.loadSettings(null);
    }

    public <T extends XTPView> void removeViewDefaultsSettings(T view) {
        UElement e = getViewDefaultsEl(view);
        if (e != null)
            defaultsEl.removeChild(e.getElement());
    }

    public <T extends XTPView> UElement getViewDefaultsEl(T view) {
        if (defaultsEl != null) {
            for (UElement e : defaultsEl.getChildUElements()) {
                if (view.getDescription().getID().equals(e.getAttributeValue("type")))
                    return e;
            }
        }
        return null;
    }


    private UDocument createDefaultsUDocument() {
        try {
            return Utility.createUDocument();
        } catch (Exception e) {
            L.log(Level.WARNING, "THROW", e);
            return null;
        }
    }

    private UElement getDefaultsEl() {
        if (defaultsEl == null) {
            UDocument doc = createDefaultsUDocument();
            defaultsEl = (doc == null ? null : doc.createChildElement(VIEW_DEFAULTS_SETTINGS_EL));
        }
        return defaultsEl;
    }
}
