/*
 * Builds the Swing panel that edits QuoteSheetSettings taken from the environment. It has an
 * exchanges section with the default exchange ids field and the auto-open depth filter editor, an
 * own-orders section with three checkboxes, and a flashing section with a mode combo box and a
 * level-2 checkbox. Each control starts from the current settings and writes straight back through
 * the settings setters, so changes apply at once. The own-orders section is added only when the
 * account manager isn't accountless. One GBCHelper is reused and changed in place between adds, so
 * the order of its position calls decides where controls land.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class QuoteSheetSettingsEditor extends JPanel implements SettingsEditor {

    /**
     * Registers this editor under id "quoteSheets" with no account required;
     * SettingsEditorDescriptor finds the public constructor taking XTPEnvironment by reflection,
     * so that signature must stay.
     */
    public final static SettingsEditorDescriptor<QuoteSheetSettingsEditor> DESCRIPTOR =
            new SettingsEditorDescriptor<QuoteSheetSettingsEditor>("quoteSheets", QuoteSheetSettingsEditor.class, false);

    private JTextField tf_defaultExchangeIDs;
    private JCheckBox ownOrdersShownCheck, inactiveOrdersShownCheck, stopOrdersShownCheck;
    private JComboBox comb_flash;
    private JCheckBox cb_flashL2;
    private final QuoteSheetSettings quoteSheetSettings;

    public QuoteSheetSettingsEditor(XTPEnvironment environment) {

        super(new Lameout());

        quoteSheetSettings = environment.getQuoteSheetSettings();

        // Shared constraint, starting at cell 0,0, top-left, filling horizontally with 2-pixel
        // insets; later calls change this same object.
        GBCHelper gbch =
                new GBCHelper().xy(0, 0).northwest().weightxy(0.0, 0.0).fillH().insets(2, 2, 2, 2);

        JPanel exchangesPanel = new JPanel(new Lameout());
        exchangesPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("QuoteSheetSettingsEditor.exchangesTitle"))); //$NON-NLS-1$
        exchangesPanel.add(
                new JLabel(Messages.getString("QuoteSheetSettingsEditor.defaultExchangesLabelText")),
                gbch);
        // Shows getDefaultExchangeIDs, so when the customer flag forces "$" the field shows "$",
        // and committing it writes "$" into the stored field.
        this.tf_defaultExchangeIDs = new JTextField(quoteSheetSettings.getDefaultExchangeIDs());
        // Enter commits the text, and the focus listener below commits it as well, so leaving the
        // field without pressing Enter still stores it.
        tf_defaultExchangeIDs.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        quoteSheetSettings.setDefaultExchangeIDs(
                                tf_defaultExchangeIDs.getText());
                    }
                });
        tf_defaultExchangeIDs.addFocusListener(
                new FocusListener() {
                    @Override
                    public void focusGained(FocusEvent e) {
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        quoteSheetSettings.setDefaultExchangeIDs(
                                tf_defaultExchangeIDs.getText());
                    }
                });
        // Moves to column 1 and gives the text field the spare width.
        gbch.x(1).weightx(1.0);
        exchangesPanel.add(tf_defaultExchangeIDs, gbch);

        final Component autoOpenDepthExchangesEditor =
                quoteSheetSettings.getAutoOpenDepthExchanges().createFilterEditor(false);
        // These two use fresh GBCHelpers spanning both columns at rows 1 and 2, leaving the shared
        // gbch at column 1, row 0, weight 1.
        exchangesPanel.add(
                new JLabel(Messages.getString("QuoteSheetSettingsEditor.autoOpenLevel2LabelText")),
                new GBCHelper().xywh(0, 1, 2, 1).west().insets(4, 2, 2, 2));
        exchangesPanel.add(
                autoOpenDepthExchangesEditor,
                new GBCHelper().xywh(0, 2, 2, 1).fillBoth().weightxy(1.0, 1.0).insets(2, 2, 2, 2));

        // The three sections stack in column 0 of this panel at rows 0, 1 and 2.
        add(exchangesPanel, new GBCHelper().xy(0, 0).northwest().fillH().weightxy(1.0, 0.0).insets(2, 2, 2, 2));

        JPanel ownOrdersPanel = new JPanel(new Lameout());
        ownOrdersPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("QuoteSheetSettingsEditor.ownOrdersTitle"))); //$NON-NLS-1$
        ownOrdersShownCheck =
                new JCheckBox(Messages.getString("QuoteSheetSettingsEditor.showOwnOrdersCheckBoxText"));
        ownOrdersShownCheck.setSelected(quoteSheetSettings.getOwnOrdersVisible());
        ownOrdersShownCheck.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        quoteSheetSettings.setOwnOrdersVisible(ownOrdersShownCheck.isSelected());
                    }
                });
        // gbch still carries column 1, row 0 and weight 1 from the exchanges section, so the first
        // checkbox lands there.
        ownOrdersPanel.add(ownOrdersShownCheck, gbch);
        inactiveOrdersShownCheck =
                new JCheckBox(Messages.getString("QuoteSheetSettingsEditor.showInactiveOrdersCheckBoxText")); //$NON-NLS-1$
        inactiveOrdersShownCheck.setSelected(quoteSheetSettings.getInactiveOrdersVisible());
        inactiveOrdersShownCheck.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        quoteSheetSettings.setInactiveOrdersVisible(
                                inactiveOrdersShownCheck.isSelected());
                    }
                });
        // Indents by 16 on the left and moves down one row; the stop-orders box then goes one row
        // further with the same indent.
        gbch.insets(2, 16, 2, 2).addY(1);
        ownOrdersPanel.add(inactiveOrdersShownCheck, gbch);
        stopOrdersShownCheck =
                new JCheckBox(Messages.getString("QuoteSheetSettingsEditor.showStopOrdersCheckBoxText")); //$NON-NLS-1$
        stopOrdersShownCheck.setSelected(quoteSheetSettings.getStopOrdersVisible());
        stopOrdersShownCheck.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        quoteSheetSettings.setStopOrdersVisible(stopOrdersShownCheck.isSelected());
                    }
                });
        gbch.addY(1);
        ownOrdersPanel.add(stopOrdersShownCheck, gbch);

        // Without an account the own-orders section is built but never added, leaving row 1 empty.
        if (!environment.getAccountManager().isAccountless())
            add(ownOrdersPanel, new GBCHelper().xy(0, 1).northwest().fillH().weightxy(1.0, 0.0).insets(2, 2, 2, 2));

        JPanel flashPanel = new JPanel(new Lameout());
        flashPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("QuoteSheetSettingsEditor.flashingTitle"))); //$NON-NLS-1$
        // Reset gbch
        gbch.insets(2, 2, 2, 2).weightxy(0.0, 0.0).xy(0, 0).east();
        flashPanel.add(
                new JLabel(Messages.getString("QuoteSheetSettingsEditor.flashQuotesLabelText")), gbch);
        // Order must match FLASH_NEVER, FLASH_ONCHANGE and FLASH_ONEVERYTICK, because the combo
        // index is used as the flash mode value in both directions.
        String[] flashOptions = {
                Messages.getString("QuoteSheetSettingsEditor.neverFlashOptionName"), //$NON-NLS-1$
                Messages.getString("QuoteSheetSettingsEditor.everyChangeFlashOptionName"), //$NON-NLS-1$
                Messages.getString("QuoteSheetSettingsEditor.everyTickFlashOptionName") //$NON-NLS-1$
        };
        comb_flash = new JComboBox(flashOptions);
        // JComboBox.setSelectedIndex throws IllegalArgumentException for a stored value below -1
        // or above 2.
        comb_flash.setSelectedIndex(quoteSheetSettings.getFlashQuotesheets());
        comb_flash.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Every selection change stores the index as the flash mode and notifies
                        // the settings listeners.
                        quoteSheetSettings.setFlashQuotesheets(comb_flash.getSelectedIndex());
                    }
                });
        // Stops filling so the combo box keeps its preferred width, aligned left.
        gbch.x(1).weightx(1.0).fillNone().west();
        flashPanel.add(comb_flash, gbch);
        // Add Checkbox for flashing L2 data
        cb_flashL2 =
                new JCheckBox(
                        Messages.getString("QuoteSheetSettingsEditor.flashLevel2CheckBoxText"), // $NON-NLS-1$
                        quoteSheetSettings.isFlashL2());
        cb_flashL2.addActionListener(
                new ActionListener() {
                    // Set the new flash value by selecting or unselecting checkbox
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        quoteSheetSettings.setFlashL2(cb_flashL2.isSelected());
                    }
                });
        // The level-2 checkbox goes to column 0, row 1, centered, under the flash label.
        gbch.xy(0, 1).center();
        flashPanel.add(cb_flashL2, gbch);

        add(flashPanel, new GBCHelper().xy(0, 2).northwest().fillH().weightxy(1.0, 0.0).insets(2, 2, 2, 2));
    }
}
