package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.StatusButton;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.alerts.task.TaskData;
import de.lorvivia.xtpclient.net.AlertNetHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Settings page of the alert contacts: the action groups of the alert server, i.e. the contacts
 * an alert can be sent to, as the server reports them. While the page is shown it keeps the alert
 * connection open, so the list is filled on connecting.
 */
public class ContactSettingsEditor extends JPanel implements SettingsEditor {

    private static final Logger logger = Logger.getLogger(ContactSettingsEditor.class.getName());

    public static final SettingsEditorDescriptor<ContactSettingsEditor> DESCRIPTOR =
            new SettingsEditorDescriptor<>("contacts", ContactSettingsEditor.class, false);

    public ContactSettingsEditor(XTPEnvironment environment) {
        super(new BorderLayout());
        // the combo box model of the action groups follows the groups the server sends
        JList<?> contactList = new JList<>(TaskData.ActionGroups.getValueBox().getModel());
        contactList.setName("contactList");
        JScrollPane scrollPane = new JScrollPane(contactList);
        scrollPane.setBorder(BorderFactory.createTitledBorder(Messages.getString("ContactSettingsEditor.contactsTitle")));
        add(scrollPane, BorderLayout.CENTER);
        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        statusPanel.add(new StatusButton(NetStatus.NetType.ALERT));
        add(statusPanel, BorderLayout.SOUTH);
    }

    @Override
    public void addNotify() {
        // Registering in addNotify and releasing in removeNotify ties the alert connection to the
        // page being displayable.
        try {
            super.addNotify();
            AlertNetHandler.addWindow();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected Error", e);
        }
    }

    @Override
    public void removeNotify() {
        try {
            super.removeNotify();
            AlertNetHandler.releaseWindow();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unexpected Error", e);
        }
    }
}
