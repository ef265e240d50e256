/*
 * Reads and writes the viewSettings element, which holds the account manager's default account as
 * an attribute. The grid and FX view settings are written into and read back from that same
 * element.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountManager;
import de.lorvivia.xtpclient.XTPSettings;

/**
 * public class handling all view specific settings (except those of single views)
 */
public class ViewSettings implements XTPSettings.SettingsStorable {

    private static final String VIEW_SETTINGS_EL = "viewSettings";


    /**
     * Constant order matters: IfDoneComboBox maps its entry indices straight to these ordinals.
     */
    public enum IfDoneOrderCreationMode {ALWAYS, OPENING_ONLY}


    private final AccountManager accountManager;
    private GridViewSettings gridViewSettings;
    private FXViewSettings fxViewSettings;


    public ViewSettings(AccountManager accountManager) {
        this.accountManager = accountManager;
        this.gridViewSettings = new GridViewSettings();
        this.fxViewSettings = new FXViewSettings();
    }

    public GridViewSettings getGridViewSettings() {
        return gridViewSettings;
    }

    public FXViewSettings getFXViewSettings() {
        return fxViewSettings;
    }


// --- SettingsStorable interface ---

    @Override
    public void save(UElement parentEL) {
        UElement viewSettingsEl = parentEL.createChildElement(VIEW_SETTINGS_EL);
        Account defaultAccount = accountManager.getDefaultAccount();
        if (defaultAccount != null)
            viewSettingsEl.setAttribute(DEFAULT_ACCOUNT_ATTR, defaultAccount.getID());
        // Both sub-settings append beneath viewSettingsEl, so load can hand them that same element
        // back.
        gridViewSettings.saveSettings(viewSettingsEl);
        fxViewSettings.saveSettings(viewSettingsEl);
    }

    @Override
    public boolean load(UElement viewSettingsEl) {
        if (!VIEW_SETTINGS_EL.equals(viewSettingsEl.getNodeName()))
            return false;

        // The attribute is passed to Account.findAccount as read, and whatever it returns becomes
        // the default account, including when the attribute is missing.
        accountManager.setDefaultAccount(Account.findAccount(viewSettingsEl.getAttributeValue(DEFAULT_ACCOUNT_ATTR)));
        gridViewSettings.loadSettings(viewSettingsEl);
        fxViewSettings.loadSettings(viewSettingsEl);
        return true;
    }


    private static final String DEFAULT_ACCOUNT_ATTR = "defaultAccount";
}
