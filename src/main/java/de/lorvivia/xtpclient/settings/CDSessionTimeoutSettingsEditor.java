/*
 * Builds a settings panel that shows a header, a separator and one label-plus-radio-button row for
 * each session timeout choice. All rows share one ButtonGroup. Each row preselects itself when its
 * timeout equals the environment's current timeout, and writes its choice back to the
 * environment's timeout settings when clicked. A row is disabled, with a purchase-offer tooltip,
 * when the settings report its timeout as not allowed.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class CDSessionTimeoutSettingsEditor extends CDAbstractSettingsEditor
        implements SettingsEditor
{

    public static final SettingsEditorDescriptor<CDSessionTimeoutSettingsEditor> DESCRIPTOR =
            new SettingsEditorDescriptor<CDSessionTimeoutSettingsEditor> (
                    "cdSessionTimeout", CDSessionTimeoutSettingsEditor.class, true);

    public CDSessionTimeoutSettingsEditor (XTPEnvironment environment)
    {
        super (environment);

        // "wrap 2" lays out each row as two cells, a label and then a radio button; the header
        // uses an explicit wrap so it takes a row on its own; "0[]50[]0" sets no outer gaps and a
        // 50-pixel gap between the two columns.
        setLayout (new MigLayout ("fillx, wrap 2", "0[]50[]0", "0[]0"));

        JLabel label =
                new JLabel (Messages.getString ("CDSessionTimeoutSettingsEditor.sessionTimeoutColumnName"));
        maybeSetHeaderFont (label);
        add (label, "gapleft 9, wrap");

        addDefaultSeparator ();

        ButtonGroup buttonGroup = new ButtonGroup ();
        // The order of these calls is the order of the rows from top to bottom; all five rows go
        // into the same group, so selecting one deselects the others.
        addRow (CDSessionTimeoutSettings.TimeoutSetting.DEFAULT_TIMEOUT, buttonGroup);
        addRow (CDSessionTimeoutSettings.TimeoutSetting.TIMEOUT_60_MINUTES, buttonGroup);
        addRow (CDSessionTimeoutSettings.TimeoutSetting.TIMEOUT_120_MINUTES, buttonGroup);
        addRow (CDSessionTimeoutSettings.TimeoutSetting.TIMEOUT_240_MINUTES, buttonGroup);
        addRow (CDSessionTimeoutSettings.TimeoutSetting.NO_TIMEOUT, buttonGroup);
    }

    private void addRow (final CDSessionTimeoutSettings.TimeoutSetting timeoutSetting,
            ButtonGroup buttonGroup)
    {
        JLabel label = new JLabel (timeoutSetting.getDisplayName ());
        maybeSetFont (label);
        add (label, "aligny 4, gapleft 9");

        JRadioButton radioButton = new JRadioButton ();
        maybeSetFont (radioButton);
        add (radioButton, "gaptop 3, gapbottom 3");
        centeredRowComponents.add (radioButton);

        // The selection is matched on milliseconds, not on the enum, so if the current timeout
        // equals none of the rows, no button starts selected.
        radioButton.setSelected (timeoutSetting.timeoutMillis ==
                environment.getCDSessionTimeoutSettings ().getTimeoutMillis ());

        radioButton.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                // The enum choice is stored, not its millisecond value; nothing else in the panel
                // is updated, because the ButtonGroup already moves the selection.
                environment.getCDSessionTimeoutSettings ().setTimeoutSetting (timeoutSetting);
            }
        });

        // This runs after selection, so a row whose timeout is not allowed can still appear
        // selected but disabled when it is the current setting.
        boolean allowed = environment.getCDSessionTimeoutSettings ().isTimeoutAllowed (
                timeoutSetting.timeoutMillis);
        label.setEnabled (allowed);
        radioButton.setEnabled (allowed);
        if (!allowed)
        {
            String offer =
                    Messages.getString ("CDSessionTimeoutSettingsEditor.buyOfferTooltipText");
            label.setToolTipText (offer);
            radioButton.setToolTipText (offer);
        }

        // The button joins the group only at the end; under Swing's ButtonGroup rules a
        // preselected button added to a group that already holds a selection is deselected, so the
        // first matching row wins.
        buttonGroup.add (radioButton);
    }

}
