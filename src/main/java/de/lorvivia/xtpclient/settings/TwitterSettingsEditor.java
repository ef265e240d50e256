/*
 * Shows a form with a user name field and a password field bound to the environment's shared
 * TwitterSettings. Changes flow both ways: a property change on either field copies both fields
 * into the settings object, and the settings object's change notification copies its values back
 * into the fields. The constructor registers both directions and then fills the fields once from
 * the settings.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Allows editing of the fields in a {@link TwitterSettings} object
 *
 */
public class TwitterSettingsEditor extends JPanel implements SettingsEditor {
    public static final SettingsEditorDescriptor<TwitterSettingsEditor> DESCRIPTOR =
            new SettingsEditorDescriptor<TwitterSettingsEditor>("twitter", TwitterSettingsEditor.class, true);

    private final TwitterSettings twitterSettings;
    private final JTextField usernameTextField;
    private final JPasswordField passwordField;

    /**
     * Creates a TwitterSettingsEditor
     *
     * @param environment the environment
     */
    public TwitterSettingsEditor(XTPEnvironment environment) {
        setLayout(new BorderLayout());
        // This is the same object the change listener is attached to below, so both sync methods
        // and the notification work on one instance.
        twitterSettings = environment.getTwitterSettings();

        // Create the login panel
        JPanel loginPanel = new JPanel();
        loginPanel.setBorder(new TitledBorder("Login details"));
        loginPanel.setLayout(new Lameout());
        usernameTextField = new JTextField();
        usernameTextField.setColumns(10);
        // PropertyChangeListener fires on bound property changes of the component, not on each
        // document edit; each such change copies both fields into the settings.
        usernameTextField.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                syncToSettings();
            }
        });
        passwordField = new JPasswordField();
        passwordField.setColumns(10);
        passwordField.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                syncToSettings();
            }
        });
        GBCHelper gbc = new GBCHelper().insets(2, 2, 2, 2);
        loginPanel.add(new JLabel("Twitter user name or email address: "), gbc.xy(0,0).east());
        loginPanel.add(usernameTextField, gbc.xy(1,0).west());
        loginPanel.add(new JLabel("Password: "), gbc.xy(0,1).east());
        loginPanel.add(passwordField, gbc.xy(1,1).west());
        add(loginPanel, BorderLayout.NORTH);


        // Registered before the first sync, so later fireSettingsChanged calls refresh the fields.
        environment.getTwitterSettings().addChangeListener(new TwitterSettings.ChangeListener() {
            @Override
            public void twitterSettingsChanged() {
                syncFromSettings();
            }
        });
        // Initial fill, done last so that both fields already exist when the stored values are
        // shown.
        syncFromSettings();
    }

    /**
     * Updates the editor GUI with the values from the settings object
     */
    public void syncFromSettings() {
        usernameTextField.setText(twitterSettings.getUsername());
        passwordField.setText(twitterSettings.getPassword());
    }

    /**
     * Updates the settings object with the values from the GUI
     */
    public void syncToSettings() {
        twitterSettings.setUsername(usernameTextField.getText());
        // getPassword returns a char array, which is turned into a String for the settings object.
        twitterSettings.setPassword(new String(passwordField.getPassword()));
    }
}
