/*
 * Swing panel that edits the API settings returned by the environment and writes each user change
 * into that object as soon as it happens. Listeners on the controls push values into the settings,
 * and updateGUI reads them back to set selections and enabled states, so the widgets mirror the
 * settings object. The constructor builds the fields, then initComponents wires the listeners and
 * lays out up to three titled panels, and only then does updateGUI fill in the first values. The
 * RTD rate field exists only when XTPMain.excelRTDGatePresent is true; otherwise it is null and is
 * checked before it is filled, listened to or laid out.
 */
package de.lorvivia.xtpclient.settings;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.NumericTextField;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.orderentry.OrderAccountCombo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class APISettingsEditor extends JPanel implements SettingsEditor, PropertyChangeListener {
    public static final SettingsEditorDescriptor<APISettingsEditor> DESCRIPTOR =
            new SettingsEditorDescriptor<>("api", APISettingsEditor.class, false);

    /**
     * Settings object taken from the environment; the listeners below write into it directly, and
     * this class has no separate apply or cancel step.
     */
    private APISettings apiSettings;

    private final OrderAccountCombo apiAccountCombo;
    private final NumericTextField apiDDERateLimitTxt;
    private final NumericTextField apiRTDRateLimitTxt;
    private final JCheckBox apiEnabledCheck = new JCheckBox(Messages.getString("APISettingsEditor.acceptAPIConnectionsCheckBoxText")); //$NON-NLS-1$
    private final JTextField apiAcceptFromTxt = new JTextField();
    /**
     * The default-port label shows XTPMain.api_port, formatted into the localized message.
     */
    private final JRadioButton apiDefaultPortRB = new JRadioButton(MessageFormat.format(Messages.getString("APISettingsEditor.defaultAPIPortRadioButtonTextFormat"), new Object[]{Integer.toString(XTPMain.api_port)})); //$NON-NLS-1$
    private final JRadioButton apiCustomPortRB = new JRadioButton(Messages.getString("APISettingsEditor.customRadioButtonText")); //$NON-NLS-1$
    /**
     * Port bounds of 1 to 65535 are set on this field in initComponents.
     */
    private final NumericTextField apiCustomPortTxt = new NumericTextField(false, false, false);
    private final JCheckBox apiTradingPermittedCheck = new JCheckBox(Messages.getString("APISettingsEditor.allowAPITradingCheckBoxText")); //$NON-NLS-1$
    private final JLabel apiAccountLabel = new JLabel(Messages.getString("APISettingsEditor.accountLabelText")); //$NON-NLS-1$

    public APISettingsEditor(XTPEnvironment environment) {
        super();
        apiSettings = environment.getAPISettings();
        // Overriding setVisible keeps the account label's visibility in step with the combo,
        // whatever code shows or hides the combo.
        apiAccountCombo = new OrderAccountCombo(environment) {
            @Override
            public void setVisible(boolean aFlag) {
                super.setVisible(aFlag);
                apiAccountLabel.setVisible(aFlag);
            }
        };
        apiDDERateLimitTxt = new NumericTextField(false, false, false, 5);
        // Without the RTD gate this stays null, and the RTD row is left out of the rate-limit
        // panel.
        apiRTDRateLimitTxt = XTPMain.excelRTDGatePresent ? new NumericTextField(false, false, false, 5) : null;
        // initComponents must run before updateGUI, because it is where the port range and the
        // listeners are set up.
        initComponents(environment);
        updateGUI();
    }

    /**
     * Updates the GUI according to changes in the edited object.
     */
    private void updateGUI() {
        // The enable flag controls the enabled state of every other control, so turning the API
        // off greys out the whole editor except this check box.
        apiEnabledCheck.setSelected(apiSettings.isAPIEnabled());
        apiAcceptFromTxt.setText(apiSettings.getAcceptFrom());
        apiAcceptFromTxt.setEnabled(apiSettings.isAPIEnabled());
        apiDefaultPortRB.setEnabled(apiSettings.isAPIEnabled());
        apiCustomPortRB.setEnabled(apiSettings.isAPIEnabled());
        // The port value is written into the custom field even when the default port is selected;
        // the field is then only disabled.
        apiCustomPortTxt.setIntValue(apiSettings.getPort());
        // The custom port field is enabled only when the API is enabled and a custom port is in
        // use; enabled with the default port still leaves it disabled.
        if (apiSettings.isPortDefault()) {
            apiDefaultPortRB.setSelected(true);
            apiCustomPortTxt.setEnabled(false);
        } else {
            apiCustomPortRB.setSelected(true);
            apiCustomPortTxt.setEnabled(apiSettings.isAPIEnabled());
        }
        apiDDERateLimitTxt.setIntValue(apiSettings.getDDEMaxTicksPerSecond());
        apiDDERateLimitTxt.setEnabled(apiSettings.isAPIEnabled());
        if (null != apiRTDRateLimitTxt) {
            apiRTDRateLimitTxt.setIntValue(apiSettings.getRTDMaxTicksPerSecond());
            apiRTDRateLimitTxt.setEnabled(apiSettings.isAPIEnabled());
        }
        // Only the enabled state of the trading check box is refreshed here; its checked state is
        // set once in initComponents.
        apiTradingPermittedCheck.setEnabled(apiSettings.isAPIEnabled());
        apiAccountCombo.setEnabled(apiSettings.isAPIEnabled());
    }

    /**
     * Called once from the constructor; it adds listeners each time it runs, so calling it again
     * would register them twice.
     */
    public void initComponents(XTPEnvironment environment) {
        setLayout(new Lameout());

        apiEnabledCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                apiSettings.setAPIEnabled(apiEnabledCheck.isSelected());
                // Re-syncing after the change enables or disables every dependent control
                // together.
                updateGUI();
            }
        });

        // The source-address text is saved both on Enter and on focus loss, so text that is typed
        // and then tabbed away from is still stored.
        apiAcceptFromTxt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                apiSettings.setAcceptFrom(apiAcceptFromTxt.getText());
            }
        });

        apiAcceptFromTxt.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                apiSettings.setAcceptFrom(apiAcceptFromTxt.getText());
            }
        });

        // 1 to 65535 is the valid TCP port range.
        apiCustomPortTxt.setMinValue(1);
        apiCustomPortTxt.setMaxValue(65535);

        apiDefaultPortRB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (apiDefaultPortRB.isSelected()) {
                    // -1 marks the default port; updateGUI then selects the default radio button
                    // and disables the custom field.
                    apiSettings.setPort(-1);
                    updateGUI();
                }
            }
        });

        apiCustomPortRB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (apiCustomPortRB.isSelected()) {
                    // Switching to custom stores whatever number is currently in the field, so the
                    // last custom port comes back.
                    apiSettings.setPort(apiCustomPortTxt.getIntValue());
                    updateGUI();
                }
            }
        });

        apiCustomPortTxt.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                // Edits to the custom port are stored when the field loses focus, not on each
                // keystroke.
                apiSettings.setPort(apiCustomPortTxt.getIntValue());
            }
        });

        // Grouping makes the two port choices mutually exclusive.
        ButtonGroup portButtonGroup = new ButtonGroup();
        portButtonGroup.add(apiDefaultPortRB);
        portButtonGroup.add(apiCustomPortRB);

        apiTradingPermittedCheck.setSelected(apiSettings.isTradingPermitted());
        apiTradingPermittedCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                apiSettings.setTradingPermitted(apiTradingPermittedCheck.isSelected());
                updateGUI();
            }
        });

        apiAccountLabel.setName("apiAccountLabel"); //$NON-NLS-1$
        // Preselects the account whose ID is stored in the settings.
        apiAccountCombo.setAccount(Account.findAccount(apiSettings.getDefaultAccountID()));

        // Registered for every property; propertyChange reacts only to "account".
        apiAccountCombo.addPropertyChangeListener(this);

        // "immediateValue" events let the rate limits be stored while the user types.
        apiDDERateLimitTxt.addPropertyChangeListener("immediateValue", this); //$NON-NLS-1$

        if (null != apiRTDRateLimitTxt) {
            apiRTDRateLimitTxt.addPropertyChangeListener("immediateValue", this); //$NON-NLS-1$
        }

        JPanel connectionsPanel = new JPanel(new Lameout());
        connectionsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("APISettingsEditor.connectionsTitle"))); //$NON-NLS-1$

        // The same helper is reused across add calls, so each call builds on the position and
        // options left by the one before; for example, the source-address label spans columns 0
        // and 1, and addX(2) then puts the text field in column 2.
        GBCHelper gbc = new GBCHelper();
        connectionsPanel.add(apiEnabledCheck, gbc.xy(0, 0).w(2).west().insets(2, 2, 2, 2));
        connectionsPanel.add(new JLabel(Messages.getString("APISettingsEditor.sourceAddressesLabelText")), gbc.xy(0, 1).w(2).insets(2, 2, 2, 2)); //$NON-NLS-1$
        connectionsPanel.add(apiAcceptFromTxt, gbc.addX(2).w(1).weightx(1).fillH().insets(2, 0, 2, 2));
        connectionsPanel.add(new JSeparator(), gbc.x(0).addY(1).w(3).insets(2, 2, 2, 2));
        connectionsPanel.add(new JLabel(Messages.getString("APISettingsEditor.destinationPortLabelText")), gbc.x(0).addY(1).w(3).insets(2, 2, 2, 2)); //$NON-NLS-1$
        connectionsPanel.add(apiDefaultPortRB, gbc.x(0).addY(1).w(3).weightx(0).fillNone().west().insets(2, 2, 2, 2));
        connectionsPanel.add(apiCustomPortRB, gbc.x(0).addY(1).w(1).weightx(0).fillNone().west().insets(2, 2, 2, 2));
        connectionsPanel.add(apiCustomPortTxt, gbc.addX(1).w(2).weightx(1).fillH().west().insets(2, 0, 2, 2));

        JPanel tradingPanel = new JPanel(new Lameout());
        tradingPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("APISettingsEditor.tradingTitle"))); //$NON-NLS-1$
        gbc = new GBCHelper();
        tradingPanel.add(apiTradingPermittedCheck, gbc.xy(0, 0).w(1).weightx(0).west().insets(2, 2, 2, 2));
        tradingPanel.add(apiAccountLabel, gbc.addY(1).east().insets(2, 2, 2, 2));
        tradingPanel.add(apiAccountCombo, gbc.addX(1).weightx(1).fillH().west().insets(2, 2, 2, 2));

        JPanel rateLimitPanel = new JPanel(new Lameout());
        rateLimitPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("APISettingsEditor.excelRateLimitTitle"))); //$NON-NLS-1$

        gbc = new GBCHelper().weightx(0);
        rateLimitPanel.add(new JLabel(Messages.getString("APISettingsEditor.ddeTicksRateLabelText")), gbc.xy(0, 0).west().insets(2, 2, 2, 2)); //$NON-NLS-1$
        rateLimitPanel.add(apiDDERateLimitTxt, gbc.xy(1, 0).west().insets(2, 0, 2, 2));
        rateLimitPanel.add(new JLabel(Messages.getString("APISettingsEditor.unlimitedDDETicksLabelText")), gbc.xy(2, 0).west().insets(2, 2, 2, 2)); //$NON-NLS-1$
        if (null != apiRTDRateLimitTxt) {
            rateLimitPanel.add(new JLabel(Messages.getString("APISettingsEditor.rtdTicksRateLabelText")), gbc.xy(0, 1).west().insets(2, 2, 2, 2)); //$NON-NLS-1$
            rateLimitPanel.add(apiRTDRateLimitTxt, gbc.xy(1, 1).west().insets(2, 0, 2, 2));
            rateLimitPanel.add(new JLabel(Messages.getString("APISettingsEditor.unlimitedRTDTicksLabelText")), gbc.xy(2, 1).west().insets(2, 2, 2, 2)); //$NON-NLS-1$
        }

        gbc = new GBCHelper().weightx(1).fillH().insets(2, 2, 2, 2);
        add(connectionsPanel, gbc.xy(0, 0));
        // In accountless mode the trading panel is left out, and row 1 stays empty because the
        // rate-limit panel keeps row 2.
        if (!environment.getAccountManager().isAccountless()) {
            add(tradingPanel, gbc.xy(0, 1));
        }
        add(rateLimitPanel, gbc.xy(0, 2));
    }

    /* (non-Javadoc)
    * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
    */
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        if ("account".equals(propertyChangeEvent.getPropertyName())) { //$NON-NLS-1$
            Account account = apiAccountCombo.getAccount();
            // A null selection leaves the stored default account ID unchanged.
            if (null != account) {
                apiSettings.setDefaultAccountID(account.getID());
            }
        } else if ("immediateValue".equals(propertyChangeEvent.getPropertyName())) { //$NON-NLS-1$
            // Both rate fields report "immediateValue", so the event source decides which limit is
            // written.
            if (propertyChangeEvent.getSource() == apiDDERateLimitTxt) {
                apiSettings.setDDEMaxTicksPerSecond(apiDDERateLimitTxt.getIntValue());
            } else {
                apiSettings.setRTDMaxTicksPerSecond(apiRTDRateLimitTxt.getIntValue());
            }
        }
    }

}
