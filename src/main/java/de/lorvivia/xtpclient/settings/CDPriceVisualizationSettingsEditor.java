/*
 * Builds a four-column panel with two radio-button tables bound live to the environment's
 * CDPriceVisualizationSettings: one picks the price update mode, the other the price label colors,
 * each color row also showing a negative and a positive sample price in that scheme's colors. Each
 * button is preselected from the stored value and writes its constant back when clicked. Choosing
 * SHOW_NEVER disables the color buttons, and the constructor applies the same rule once after both
 * tables exist.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Price visualization settings editor.
 */
public class CDPriceVisualizationSettingsEditor extends CDAbstractSettingsEditor implements SettingsEditor
{

    public static final SettingsEditorDescriptor<CDPriceVisualizationSettingsEditor> DESCRIPTOR
            = new SettingsEditorDescriptor<>("cdPriceVisualization",
                CDPriceVisualizationSettingsEditor.class, true);

    /**
     * Kept as a field, unlike the local update-mode group, because updateColorButtonsEnabled must
     * reach the color buttons after construction.
     */
    private final ButtonGroup colorSelectionButtons = new ButtonGroup();

    public CDPriceVisualizationSettingsEditor(XTPEnvironment environment)
    {
        super(environment);
        // With wrap 4 each row from addRow must fill exactly four cells, while a header ends its
        // row early with wrap.
        setLayout(new MigLayout("fillx, wrap 4", "0[]20[]10[]25[]0", "0[]0"));

        addHeader(Messages.getString("CDPriceVisualizationSettingsEditor.priceUpdateLabelText"));

        ButtonGroup priceUpdateButtons = new ButtonGroup();

        addRow(Messages.getString("CDPriceVisualizationSettingsEditor.showAllPriceUpdatesLabelText"),
               CDPriceVisualizationSettings.CDPriceUpdateMode.SHOW_ALL_PRICE_UPDATES, priceUpdateButtons);

        addRow(Messages.getString("CDPriceVisualizationSettingsEditor.showPriceChangesOnlyLabelText"),
               CDPriceVisualizationSettings.CDPriceUpdateMode.SHOW_PRICE_CHANGES_ONLY, priceUpdateButtons);

        addRow(Messages.getString("CDPriceVisualizationSettingsEditor.showNeverLabelText"),
               CDPriceVisualizationSettings.CDPriceUpdateMode.SHOW_NEVER, priceUpdateButtons);

        add(new JSeparator(), "gaptop 15, gapbottom 19, growx, span");

        addHeader(Messages.getString("CDPriceVisualizationSettingsEditor.colorsLabelText"));

        addRow(Messages.getString("CDPriceVisualizationSettingsEditor.redAndGreenLabelText"),
               CDPriceVisualizationSettings.CDPriceLabelColors.RED_AND_GREEN, colorSelectionButtons);

        addRow(Messages.getString("CDPriceVisualizationSettingsEditor.redAndBlueLabelText"),
               CDPriceVisualizationSettings.CDPriceLabelColors.RED_AND_BLUE, colorSelectionButtons);


        // Must run after the color rows are added; before that the group is empty and nothing
        // would be disabled.
        updateColorButtonsEnabled(environment.getCDPriceVisualizationSettings().getPriceUpdateMode());
    }

    private void addHeader(String columnName)
    {
        JLabel label;

        label = new JLabel(columnName);
        maybeSetHeaderFont(label);
        add(label, "gapleft 9, wrap");

        addDefaultSeparator();
    }

    /**
     * Expects a CDPriceLabelColors or CDPriceUpdateMode constant; any other enum type takes the
     * update-mode path. Color rows fill four cells with label, negative sample, positive sample
     * and button, while update-mode rows give the label span 3 so the button lands in the same
     * fourth column.
     */
    private <E extends Enum<?>> void addRow(String labelText, final E setting, ButtonGroup buttonGroup)
    {
        JLabel label;
        JRadioButton radioButton;

        label = new JLabel(labelText);
        maybeSetFont(label);

        if (setting instanceof CDPriceVisualizationSettings.CDPriceLabelColors)
        {
            add(label, "aligny 4, gapleft 9");

            label = new JLabel(Messages.getString("CDPriceVisualizationSettingsEditor.negativePriceSampleText"));
            maybeSetFont(label);
            // Sample colors come from UIManager look-and-feel keys; both color rows use the same
            // key for the negative sample, and only the positive sample differs by scheme.
            label.setForeground(UIManager.getColor("AgingTableCellRenderer.decreasingValueForeground"));
            add(label);

            label = new JLabel(Messages.getString("CDPriceVisualizationSettingsEditor.positivePriceSampleText"));
            maybeSetFont(label);

            if (setting == CDPriceVisualizationSettings.CDPriceLabelColors.RED_AND_BLUE)
            {
                label.setForeground(UIManager.getColor("AgingTableCellRenderer.altIncreasingValueForeground"));
            }
            else
            {
                label.setForeground(UIManager.getColor("AgingTableCellRenderer.increasingValueForeground"));
            }
            add(label);
        }
        else
        {
            add(label, "aligny 4, gapleft 9, span 3");
        }

        radioButton = new JRadioButton();
        maybeSetFont(radioButton);
        add(radioButton, "gaptop 3, gapbottom 3, gapright 40");
        centeredRowComponents.add(radioButton);

        CDPriceVisualizationSettings settings = environment.getCDPriceVisualizationSettings();
        if (setting instanceof CDPriceVisualizationSettings.CDPriceLabelColors)
        {
            // At most one button per group matches the stored value, so each group starts with a
            // single selection; ButtonGroup.add would deselect a later-added button if one were
            // already selected.
            radioButton.setSelected(settings.getPriceLabelColors() == setting);
        }
        else
        {
            radioButton.setSelected(settings.getPriceUpdateMode() == setting);
        }

        radioButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                CDPriceVisualizationSettings settings = environment.getCDPriceVisualizationSettings();
                if (setting instanceof CDPriceVisualizationSettings.CDPriceLabelColors)
                {
                    settings.setPriceLabelColors((CDPriceVisualizationSettings.CDPriceLabelColors)setting);
                }
                else
                {
                    settings.setPriceUpdateMode((CDPriceVisualizationSettings.CDPriceUpdateMode)setting);
                    // Applies the enable rule at once, so picking SHOW_NEVER greys out both color
                    // buttons and picking any other mode enables them again.
                    updateColorButtonsEnabled((CDPriceVisualizationSettings.CDPriceUpdateMode)setting);
                }
            }
        });
        buttonGroup.add(radioButton);
    }

    /**
     * Only toggles the enabled state; the selected color button and the stored priceLabelColors
     * stay as they are while disabled.
     */
    private void updateColorButtonsEnabled(CDPriceVisualizationSettings.CDPriceUpdateMode setting)
    {
        // Disable colors if the showing of price changes is off.
        boolean colorSelectionEnabled = setting != CDPriceVisualizationSettings.CDPriceUpdateMode.SHOW_NEVER;
        Enumeration<AbstractButton> buttons = colorSelectionButtons.getElements();
        while (buttons.hasMoreElements())
        {
            buttons.nextElement().setEnabled(colorSelectionEnabled);
        }
    }




}
