/*
 * Builds the views page of the settings dialog: a default-account chooser bound live to the
 * account manager, followed by one titled panel per compatible sub-editor (grid and FX view
 * settings). Choosing an account in the combo makes it the manager's default at once. For
 * accountless managers the account row is not added at all.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.orderentry.OrderAccountCombo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ViewSettingsEditor extends JPanel implements SettingsEditor {
    public static final SettingsEditorDescriptor<ViewSettingsEditor> DESCRIPTOR = new SettingsEditorDescriptor<ViewSettingsEditor>("views", ViewSettingsEditor.class, true);


    /**
     * Offers the two IfDoneOrderCreationMode choices; the entry order must follow the enum's
     * constant order, because selection index and ordinal are used interchangeably.
     */
    public static class IfDoneComboBox extends JComboBox {
        public IfDoneComboBox() {
            super(new String[]{
                    Messages.getString("ViewSettingsEditor.alwaysIfDoneComboBoxText"),
                    Messages.getString("ViewSettingsEditor.openingIfDoneComboBoxText")
            });
        }

        public void setIfDoneOrderCreationMode(ViewSettings.IfDoneOrderCreationMode mode) {
            setSelectedIndex(mode.ordinal());
        }

        /**
         * Requires a selection: with none, getSelectedIndex is -1 and the array lookup throws.
         */
        public ViewSettings.IfDoneOrderCreationMode getIfDoneOrderCreationMode() {
            return ViewSettings.IfDoneOrderCreationMode.values()[getSelectedIndex()];
        }
    }


// --- Misc helpers ---

    public static Component wrapComponent(Component component, String title) {
        // The component sits in the centre of a BorderLayout panel, so it fills the space inside
        // the titled border.
        JPanel wrapperPanel = new JPanel(new BorderLayout());
        wrapperPanel.setBorder(BorderFactory.createTitledBorder(title));
        wrapperPanel.add(component, BorderLayout.CENTER);
        return wrapperPanel;
    }


    @SuppressWarnings("unchecked")
    public ViewSettingsEditor(final XTPEnvironment environment) {
        setLayout(new Lameout());

        setBorder(new EmptyBorder(2, 2, 2, 2));
        GBCHelper gbc = new GBCHelper().xy(0, 0).weightx(1.0).fillH();

        final JLabel accountLabel = new JLabel(Messages.getString("ViewSettingsEditor.defaultAccountLabelText"));
        accountLabel.setName("viewDefaultAccountLabel");
        // Overriding setVisible ties the label's visibility to the combo's, so hiding the combo
        // hides its label too.
        final OrderAccountCombo defaultAccountCombo = new OrderAccountCombo(environment) {
            @Override
            public void setVisible(boolean aFlag) {
                super.setVisible(aFlag);
                accountLabel.setVisible(aFlag);
            }
        };
        defaultAccountCombo.setAccount(environment.getAccountManager().getDefaultAccount());
        defaultAccountCombo.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only account changes are handled; a null selection leaves the current default
                // account unchanged.
                if ("account".equals(evt.getPropertyName())) {
                    Account a = defaultAccountCombo.getAccount();
                    if (a != null)
                        environment.getAccountManager().setDefaultAccount(a);
                }
            }
        });
        if (!environment.getAccountManager().isAccountless()) {
            // clone() keeps these per-cell tweaks out of the shared gbc, which the later rows
            // reuse.
            add(accountLabel, gbc.clone().weightx(0.0).insets(0, 0, 2, 2));
            add(defaultAccountCombo, gbc.clone().x(1).insets(0, 0, 2, 0));
        }

        // Sub-editors start on the next row and span both columns, label and combo, with x still
        // 0.
        gbc.w(2).addY(1);

        for (SettingsEditorDescriptor<?> subEditorDescriptor : SUB_SETTINGS_DESCRIPTORS) {
            if (!XTPEnvironment.isSettingsDescriptorCompatible(subEditorDescriptor, environment))
                continue;
            // A sub-editor that fails to build is logged and skipped, so the remaining ones still
            // appear, and the row advances only on success, leaving no empty row.
            try {
                Component subEditor = subEditorDescriptor.createEditor(environment);
                add(wrapComponent(subEditor, subEditorDescriptor.getName()), gbc);
                gbc.addY(1);
            } catch (Exception e) {
                L.log(Level.WARNING, "THROW", e);
            }
        }
    }


    private static final SettingsEditorDescriptor<?>[] SUB_SETTINGS_DESCRIPTORS = {
            GridViewSettingsEditor.DESCRIPTOR,
            FXViewSettingsEditor.DESCRIPTOR
    };


    private static final Logger L = Logger.getLogger(ViewSettingsEditor.class.getName());
}
