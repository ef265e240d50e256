/*
 * Builds a settings panel with three groups bound live to the environment's
 * CDOrderConfirmationSettings: a table choosing single- or double-click order actions per action
 * type, a table turning confirmation off or on per action type, and three chained checkboxes. Each
 * control reads its first state from the settings when built and writes back from an action
 * listener on every user click, so there is no separate apply step. The checkboxes form a
 * visibility chain in which a lower box shows only while every box above it is checked.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class CDOrderConfirmationSettingsEditor extends CDAbstractSettingsEditor implements SettingsEditor
{
    public static final SettingsEditorDescriptor<CDOrderConfirmationSettingsEditor> DESCRIPTOR
        = new SettingsEditorDescriptor<>("cdOrderConfirmation", CDOrderConfirmationSettingsEditor.class, true);


    public CDOrderConfirmationSettingsEditor(final XTPEnvironment environment)
    {
        super(environment);
        // Three columns with wrap 3 mean every header or row below must add exactly three
        // components to fill one grid row, which addHeader and addRow each do.
        setLayout(new MigLayout("fillx, wrap 3", "0[]50[]50[]0", "0[]0"));

        String column1 = Messages.getString("CDOrderConfirmationSettingsEditor.orderColumnName");
        String column2 = Messages.getString("CDOrderConfirmationSettingsEditor.singleClickColumnName");
        String column3 = Messages.getString("CDOrderConfirmationSettingsEditor.doubleClickColumnName");
        addHeader(column1, column2, column3);

        addRow(Messages.getString("CDOrderConfirmationSettingsEditor.orderCreationLabelText"),
               CDOrderConfirmationSettings.OrderActionType.CREATION, true);
        addRow(Messages.getString("CDOrderConfirmationSettingsEditor.orderModificationLabelText"),
               CDOrderConfirmationSettings.OrderActionType.MODIFICATION, true);
        addRow(Messages.getString("CDOrderConfirmationSettingsEditor.orderCancellationLabelText"),
               CDOrderConfirmationSettings.OrderActionType.CANCELLATION, true);

        // Places a null entry in the inherited centeredRowComponents list between the first
        // table's radio buttons and the second table's.
        centeredRowComponents.add(null);

        add(new JSeparator(), "gaptop 15, gapbottom 19, growx, span");

        column1 = Messages.getString("CDOrderConfirmationSettingsEditor.confirmationColumnName");
        column2 = Messages.getString("CDOrderConfirmationSettingsEditor.offColumnName");
        column3 = Messages.getString("CDOrderConfirmationSettingsEditor.onColumnName");
        addHeader(column1, column2, column3);

        // In this second table the middle column means confirmation off and the right column on.
        addRow(Messages.getString("CDOrderConfirmationSettingsEditor.orderCreationLabelText"),
                CDOrderConfirmationSettings.OrderActionType.CREATION, false);
        addRow(Messages.getString("CDOrderConfirmationSettingsEditor.orderModificationLabelText"),
                CDOrderConfirmationSettings.OrderActionType.MODIFICATION, false);
        addRow(Messages.getString("CDOrderConfirmationSettingsEditor.orderCancellationLabelText"),
                CDOrderConfirmationSettings.OrderActionType.CANCELLATION, false);

        // The boxes are created bottom-up, rorqcb then roacb then cb, because each anonymous
        // listener captures the boxes below it, and Java requires a captured local to be
        // definitely assigned before the inner class body.
        final JCheckBox cb;
        final JCheckBox roacb;
        final JCheckBox rorqcb;

        rorqcb = new JCheckBox(
                Messages.getString("CDOrderConfirmationSettingsEditor.reverseOrderRequestQuoteCheckBoxText"),
                environment.getCDOrderConfirmationSettings().isReverseOrderRequestQuoteEnabled());
        maybeSetFont(rorqcb);
        rorqcb.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                environment.getCDOrderConfirmationSettings().setReverseOrderRequestQuoteEnabled(rorqcb.isSelected());
            }
        });

        roacb = new JCheckBox(
                Messages.getString("CDOrderConfirmationSettingsEditor.reverseOrderCheckBoxText"),
                environment.getCDOrderConfirmationSettings().isReverseOrderEnabled());
        maybeSetFont(roacb);
        roacb.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Hiding the request-quote box leaves its stored setting untouched; only its
                // visibility follows this box.
                environment.getCDOrderConfirmationSettings().setReverseOrderEnabled(roacb.isSelected());
                rorqcb.setVisible(roacb.isSelected());
            }
        });

        cb = new JCheckBox(
                Messages.getString("CDOrderConfirmationSettingsEditor.cdoevOpenAfterOrderSendingCheckBoxText"),
                environment.getCDOrderConfirmationSettings().isCDOEVOpenAfterOrderSendingEnabled());
        maybeSetFont(cb);
        cb.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Unchecking hides both dependent boxes without clearing their stored values;
                // rechecking shows the request-quote box again only if the reverse-order box is
                // still checked.
                environment.getCDOrderConfirmationSettings().setCDOEVOpenAfterOrderSendingEnabled(cb.isSelected());
                roacb.setVisible(cb.isSelected());
                rorqcb.setVisible(cb.isSelected() && roacb.isSelected());
            }
        });

        // Listeners run only on user clicks, so the starting visibility is set here from the
        // loaded values by the same rules the listeners apply.
        roacb.setVisible(cb.isSelected());
        rorqcb.setVisible(cb.isSelected() && roacb.isSelected());

        add(cb, "gaptop 30, span");
        add(roacb, "span");
        add(rorqcb, "span");

    }

    /**
     * Adds one header row of three labels filling the three grid columns, the first indented like
     * the row labels, then the inherited default separator.
     */
    private void addHeader (String column1,String column2,String column3)
    {
        JLabel label;

        label = new JLabel(column1);
        maybeSetHeaderFont(label);
        add(label, "gapleft 9");

        label = new JLabel(column2);
        maybeSetHeaderFont(label);
        add(label);

        label = new JLabel(column3);
        maybeSetHeaderFont(label);
        add(label, "gapright 30");

        addDefaultSeparator();
    }

    /**
     * Adds one row of a label and two mutually exclusive radio buttons. With
     * singleClickActionControl true the left button means single-click enabled; with false the
     * left button means confirmation off and the right one confirmation on.
     */
    private void addRow(String labelText, final CDOrderConfirmationSettings.OrderActionType orderActionType, final boolean singleClickActionControl)
    {
        JLabel label;
        JRadioButton radioButton;

        label = new JLabel(labelText);
        maybeSetFont(label);

        add(label, "aligny 4, gapleft 9");

        radioButton = new JRadioButton();
        maybeSetFont(radioButton);
        add(radioButton, "gaptop 3, gapbottom 3");
        centeredRowComponents.add(radioButton);

        final JRadioButton radioButton1 = radioButton;

        radioButton = new JRadioButton();
        maybeSetFont(radioButton);
        add(radioButton);

        final JRadioButton radioButton2 = radioButton;

        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(radioButton1);
        buttonGroup.add(radioButton2);

        CDOrderConfirmationSettings settings = environment.getCDOrderConfirmationSettings();
        boolean settingValue;

        if (singleClickActionControl)
        {
            settingValue = settings.isSingleClickOrderActionEnabled(orderActionType);
        }
        else
        {
            // Negated so that true always means "select the left button": CANCELLATION with
            // confirmation enabled gives false, so the right (on) button is selected.
            settingValue = !settings.isOrderActionConfirmationEnabled(orderActionType);
        }

        buttonGroup.setSelected(settingValue ? radioButton1.getModel() : radioButton2.getModel(), true);

        // One listener serves both buttons and reads the group's selection, not the event source;
        // in confirmation mode it stores true only when the right button is chosen, mirroring the
        // inversion used when loading.
        ActionListener buttonActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                CDOrderConfirmationSettings settings = environment.getCDOrderConfirmationSettings();
                if (singleClickActionControl)
                {
                    settings.setSingleClickOrderActionEnabled(orderActionType,
                        buttonGroup.getSelection() == radioButton1.getModel());
                }
                else
                {
                    settings.setOrderActionConfirmationEnabled(orderActionType,
                        buttonGroup.getSelection() == radioButton2.getModel());
                }
            }
        };
        radioButton1.addActionListener(buttonActionListener);
        radioButton2.addActionListener(buttonActionListener);
    }

}
