/*
 * Builds a scrollable Swing panel with one block of controls for each click action in the
 * environment's click-trading settings, choosing the controls by the action's type. Each nested
 * helper class wraps one action, and its listeners write the user's edits straight into that
 * action's fields. syncGUI goes the other way and copies the action's current values into the
 * controls. The helpers extend one another, so each syncGUI override first calls super.syncGUI and
 * then syncs its own controls. The constructor lays out every block, keeps each helper it creates,
 * and calls syncGUIs once at the end so the controls start from the stored values.
 */
package de.lorvivia.xtpclient.settings;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.GeneralComboBox;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.orderentry.OrderRestrictionsCombo;
import de.lorvivia.xtpclient.settings.ClickTradingSettings.CancelClickAction;
import de.lorvivia.xtpclient.settings.ClickTradingSettings.ClickAction;
import de.lorvivia.xtpclient.settings.ClickTradingSettings.ClickCount;
import de.lorvivia.xtpclient.settings.ClickTradingSettings.ConfirmableClickAction;
import de.lorvivia.xtpclient.settings.ClickTradingSettings.CreateOrderClickAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

public class ClickTradingSettingsEditor extends JPanel implements SettingsEditor {
    public static final SettingsEditorDescriptor<ClickTradingSettingsEditor> DESCRIPTOR = new SettingsEditorDescriptor<ClickTradingSettingsEditor>("clickTrading", ClickTradingSettingsEditor.class, true);

    /**
     * Source of the actions shown; the listeners below change those action objects in place rather
     * than writing to a separate copy.
     */
    private final ClickTradingSettings clickTradingSettings;

    /**
     * Groups the restriction combo and the "in trade only" checkbox for one create-order action in
     * a small panel. The checkbox is enabled only while the combo has a restriction selected.
     */
    private static class OrderRestrictionGUIElements {
        private final CreateOrderClickAction clickAction;

        private final JPanel restrictionsPanel;
        private final OrderRestrictionsCombo restrictionsCombo;
        private final JCheckBox restrictionsInTradeOnlyCheck;

        /**
         * Takes the checkbox so the combo's item listener can enable or disable it. Each item
         * change also writes the combo's restriction ID into the action.
         */
        private static OrderRestrictionsCombo createOrderRestrictionsCombo(
                final CreateOrderClickAction clickAction, final JCheckBox restrictionsInTradeOnlyCheck) {
            final OrderRestrictionsCombo restrictionsCombo = new OrderRestrictionsCombo();
            restrictionsCombo.setName(clickAction.name + "_restrictions");
            restrictionsCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    clickAction.restrictions = restrictionsCombo.getRestrictionID();
                    restrictionsInTradeOnlyCheck.setEnabled(restrictionsCombo.getRestriction() != null);
                }
            });
            return restrictionsCombo;
        }

        /**
         * The checkbox writes its selected state into the action on every action event, that is,
         * on each user click.
         */
        private static JCheckBox createRestrictionsInTradeOnlyCheck(final CreateOrderClickAction clickAction) {
            final JCheckBox restrictionsInTradeOnlyCheck = new JCheckBox(Messages.getString("ClickTradingSettingsEditor.restrictionsInTradeOnlyCheckBoxText")); //$NON-NLS-1$
            restrictionsInTradeOnlyCheck.setName(clickAction.name + "_restrictionsInTradeOnly");
            restrictionsInTradeOnlyCheck.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    clickAction.restrictionsInTradeOnly = restrictionsInTradeOnlyCheck.isSelected();
                }
            });
            return restrictionsInTradeOnlyCheck;
        }

        public OrderRestrictionGUIElements(final CreateOrderClickAction clickAction) {
            this.clickAction = clickAction;

            // The checkbox must exist before the combo, because the combo's listener keeps a
            // reference to it.
            restrictionsInTradeOnlyCheck = createRestrictionsInTradeOnlyCheck(clickAction);
            restrictionsCombo = createOrderRestrictionsCombo(clickAction, restrictionsInTradeOnlyCheck);

            // Sets the starting enabled state, since the item listener only reacts to later
            // changes.
            restrictionsInTradeOnlyCheck.setEnabled(restrictionsCombo.getRestriction() != null);

            restrictionsPanel = new JPanel(new Lameout());
            GBCHelper tmpGBC = new GBCHelper();
            restrictionsPanel.add(restrictionsCombo, tmpGBC);
            restrictionsPanel.add(restrictionsInTradeOnlyCheck, tmpGBC);
        }

        /**
         * Copies the restriction ID and the in-trade-only flag from the action into the two
         * controls, reading them through the getters.
         */
        public void syncGUI() {
            restrictionsCombo.setRestrictionID(clickAction.getRestrictions());
            restrictionsInTradeOnlyCheck.setSelected(clickAction.isRestrictionsInTradeOnly());
        }

    }

    /**
     * Base helper: a checkbox bound to the action's enabled flag. Subclasses add further controls
     * and extend syncGUI.
     */
    private static class ClickActionGUI<T extends ClickAction> {
        public final T clickAction;

        public final JCheckBox enabledCB;

        public ClickActionGUI(final T clickAction, final String text) {
            this.clickAction = clickAction;

            enabledCB = new JCheckBox(text);
            enabledCB.setName(clickAction.name + "_enable");
            // setSelected does not fire ActionListeners on a JCheckBox, so this call and syncGUI
            // do not loop back into the action.
            enabledCB.setSelected(clickAction.enabled);
            enabledCB.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getClickAction().enabled = enabledCB.isSelected();
                }
            });
        }

        public final T getClickAction() {
            return clickAction;
        }

        public void syncGUI() {
            enabledCB.setSelected(clickAction.enabled);
        }
    }

    /**
     * Passes an empty label to super so the checkbox has no text. The text goes into a JLabel
     * after the click-count combo instead, giving a row such as [x] [count] text. The combo's
     * listener writes the chosen count into clickCountTrigger.
     */
    private static class ClickCountConfigurableClickActionGUI<T extends ClickAction> extends ClickActionGUI<T> {
        public final GeneralComboBox<ClickCount> clickCountCombo = new GeneralComboBox<ClickCount>(ClickCount.values());

        public final JPanel enabledAndClickCountPanel;

        public ClickCountConfigurableClickActionGUI(final T clickAction, final String text) {
            super(clickAction, "");

            clickCountCombo.setName(clickAction.name + "_clickCount");
            clickCountCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getClickAction().clickCountTrigger = clickCountCombo.getSelectedItem();
                }
            });

            // A plain JPanel uses FlowLayout, so the three parts appear left to right in the order
            // they are added.
            enabledAndClickCountPanel = new JPanel();
            enabledAndClickCountPanel.add(enabledCB);
            enabledAndClickCountPanel.add(clickCountCombo);
            enabledAndClickCountPanel.add(new JLabel(text));
        }

        @Override
        public void syncGUI() {
            super.syncGUI();

            clickCountCombo.setSelectedItem(clickAction.clickCountTrigger);
        }
    }

    /**
     * Adds a confirmation combo filled from OrderFunction.CONFIRM_ENTRIES, converted to and from
     * the action's confirmReq through HotkeySettingsEditor.getCBID and setCBID. The combo is not
     * placed in the row panel; the caller places it.
     */
    private static class ConfirmableClickActionGUI<T extends ConfirmableClickAction> extends
            ClickCountConfigurableClickActionGUI<T> {
        public final GeneralComboBox<EnumEntry> confirmReqCombo = new GeneralComboBox<EnumEntry>(
                OrderFunction.CONFIRM_ENTRIES);

        public ConfirmableClickActionGUI(final T clickAction, final String text) {
            super(clickAction, text);

            confirmReqCombo.setName(clickAction.name + "_confirmation");
            confirmReqCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    getClickAction().confirmReq = HotkeySettingsEditor.getCBID(confirmReqCombo);
                }
            });
        }

        @Override
        public void syncGUI() {
            super.syncGUI();

            HotkeySettingsEditor.setCBID(confirmReqCombo, clickAction.confirmReq);
        }
    }

    /**
     * GUI for a create-order action that is not sent immediately. It has a labelled checkbox but
     * no click-count combo, plus the restriction controls that the caller places.
     */
    private static class FillOrderLineClickActionGUI extends ClickActionGUI<CreateOrderClickAction> {
        public final OrderRestrictionGUIElements restrictionElements;

        public FillOrderLineClickActionGUI(final CreateOrderClickAction clickAction, final String text) {
            super(clickAction, text);

            restrictionElements = new OrderRestrictionGUIElements(clickAction);
        }

        @Override
        public void syncGUI() {
            super.syncGUI();

            restrictionElements.syncGUI();
        }
    }

    /**
     * GUI for an immediately sent create-order action: the checkbox, click count and confirmation
     * controls, plus the restriction controls. syncGUI syncs the inherited controls first and the
     * restrictions last.
     */
    private static class CreateOrderClickActionGUI extends ConfirmableClickActionGUI<CreateOrderClickAction> {
        public final OrderRestrictionGUIElements restrictionElements;

        public CreateOrderClickActionGUI(final CreateOrderClickAction clickAction, final String text) {
            super(clickAction, text);

            restrictionElements = new OrderRestrictionGUIElements(clickAction);
        }

        @Override
        public void syncGUI() {
            super.syncGUI();

            restrictionElements.syncGUI();
        }
    }

    /**
     * Adds a two-cell row. The left component sits in column 0, aligned right, with a 32-pixel
     * left inset that indents it under the block's heading line. The right component sits in
     * column 1, aligned left.
     */
    private static void addOE(JPanel target, Component left, Component right) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 32, 2, 2);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 0;
        target.add(left, gbc);
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        target.add(right, gbc);
    }

    /**
     * Appends a colon to the label text, so "Price" becomes "Price:".
     */
    private static void addOE(JPanel target, String left, JComponent right) {
        addOE(target, new JLabel(left + ":"), right);
    }

    /**
     * The right-hand value becomes a plain JLabel, so the row is display only.
     */
    private static void addOE(JPanel target, String left, String right) {
        addOE(target, left, new JLabel(right));
    }

    /**
     * Adds four display-only rows for a create-order action: the default account name, and the
     * toString of the action, price source and size source. None of these can be edited here.
     */
    private static void addCreateOrderStuff(JPanel panel, CreateOrderClickAction coca) {
        addOE(panel, Messages.getString("ClickTradingSettingsEditor.accountLabelText"), Messages.getString("ClickTradingSettingsEditor.defaultAccountName")); //$NON-NLS-1$ //$NON-NLS-2$
        addOE(panel, Messages.getString("ClickTradingSettingsEditor.actionLabelText"), coca.action.toString()); //$NON-NLS-1$
        addOE(panel, Messages.getString("ClickTradingSettingsEditor.priceLabelText"), coca.priceFrom.toString()); //$NON-NLS-1$
        
        addOE(panel, Messages.getString("ClickTradingSettingsEditor.sizeLabelText"), coca.sizeFrom.toString()); //$NON-NLS-1$
    }

    /**
     * One helper per displayed action, in display order; syncGUIs walks this list.
     */
    private final List<ClickActionGUI<?>> clickActionGUIs = new ArrayList<ClickActionGUI<?>>();

    public ClickTradingSettingsEditor(XTPEnvironment environment) {
        clickTradingSettings = environment.getClickTradingSettings();

        setLayout(new BorderLayout());

        JPanel panel = new JPanel(new Lameout());
        // The -1 equals GridBagConstraints.RELATIVE. Each line starts a new row at column 0, spans
        // both addOE columns and is aligned left. sepGBC copies it and adds horizontal fill so a
        // separator stretches across both columns.
        GBCHelper lineGBC = new GBCHelper().xy(0, -1).w(2).anchor(GridBagConstraints.WEST);
        GBCHelper sepGBC = lineGBC.copy();
        sepGBC.fill = GridBagConstraints.HORIZONTAL;

        final ClickAction[] clickActions = clickTradingSettings.getClickActions();
        // The loop stops at the explicit break after the last action, so no separator follows
        // the final block. The loop condition ends it when that break is skipped or the action
        // array is empty.
        for (int i = 0; i < clickActions.length; ++i) {
            ClickAction ca = clickActions[i];

            // Every message format below receives the mouse button name.
            String mouseButtonTriggerName = ca.mouseButtonTrigger.toString();

            ClickActionGUI<?> gui;

            if (ca instanceof CreateOrderClickAction) {
                final CreateOrderClickAction coca = (CreateOrderClickAction) ca;

                // When the last action is skipped here, `continue` jumps past the break check and
                // the loop condition ends the loop. Skipped actions also get no GUI, so syncGUIs
                // never touches them.
                if (!coca.isSentImmediately() && !XTPMain.orderLine_enabled) {
                    // do not display non-functional settings
                    continue;
                }

                // Both create-order formats take the mouse button name and the colCumTrigger text.
                // The fill-order-line format also takes the click count first, because that
                // variant has no click-count combo and fixes the count in its label.
                String actionTriggerName = coca.colCumTrigger.toString();
                if (coca.isSentImmediately()) {
                    String text = MessageFormat.format(Messages.getString("ClickTradingSettingsEditor.createOrderFormat"), mouseButtonTriggerName, actionTriggerName); //$NON-NLS-1$
                    final CreateOrderClickActionGUI cocaGUI = new CreateOrderClickActionGUI(coca, text);
                    panel.add(cocaGUI.enabledAndClickCountPanel, lineGBC);
                    addCreateOrderStuff(panel, coca);

                    addOE(panel, Messages.getString("ClickTradingSettingsEditor.iocFOKLabelText"), cocaGUI.restrictionElements.restrictionsPanel); //$NON-NLS-1$

                    addOE(panel, Messages.getString("ClickTradingSettingsEditor.confirmationLabelText"), cocaGUI.confirmReqCombo); //$NON-NLS-1$

                    gui = cocaGUI;
                } else {
                    String text = MessageFormat.format(Messages.getString("ClickTradingSettingsEditor.fillOrderLineFormat"), coca.clickCountTrigger.toString(), mouseButtonTriggerName, actionTriggerName); //$NON-NLS-1$
                    final FillOrderLineClickActionGUI folcaGUI = new FillOrderLineClickActionGUI(coca, text);
                    
                    panel.add(folcaGUI.enabledCB, lineGBC);
                    addCreateOrderStuff(panel, coca);

                    addOE(panel, Messages.getString("ClickTradingSettingsEditor.iocFOKLabelText"), folcaGUI.restrictionElements.restrictionsPanel); //$NON-NLS-1$
                    
                    gui = folcaGUI;
                }
            } else if (ca instanceof CancelClickAction) {
                // Picks the plural message when more than one own order can be affected. For
                // example, ownOrderCountMaxTrigger 1 gives the single-order text and 2 gives the
                // multi-order text.
                boolean multi = ca.ownOrderCountMaxTrigger > 1;
                String text = MessageFormat.format(multi ? Messages.getString("ClickTradingSettingsEditor.cancelMultiOrderFormat") : Messages.getString("ClickTradingSettingsEditor.cancelSingleOrderFormat"), mouseButtonTriggerName); //$NON-NLS-1$ //$NON-NLS-2$
                final ConfirmableClickActionGUI<CancelClickAction> ccaGUI = new ConfirmableClickActionGUI<CancelClickAction>((CancelClickAction) ca, text);
                panel.add(ccaGUI.enabledAndClickCountPanel, lineGBC);

                addOE(panel, Messages.getString("ClickTradingSettingsEditor.confirmationLabelText"), ccaGUI.confirmReqCombo); //$NON-NLS-1$
                
                gui = ccaGUI;
            } else {
                boolean multi = ca.ownOrderCountMaxTrigger > 1;
                // The "<html>" prefix makes the Swing JLabel render the text as HTML. This covers
                // every action that is neither create-order nor cancel; it gets the click-count
                // row but no confirmation combo.
                String text = "<html>"+MessageFormat.format(multi ? Messages.getString("ClickTradingSettingsEditor.multiFillOrderLine") : Messages.getString("ClickTradingSettingsEditor.singleFillOrderLine"), mouseButtonTriggerName); //$NON-NLS-1$
                final ClickCountConfigurableClickActionGUI<ClickAction> ccccaGUI = new ClickCountConfigurableClickActionGUI<ClickAction>(ca, text);
                panel.add(ccccaGUI.enabledAndClickCountPanel, lineGBC);
                
                gui = ccccaGUI;
            }

            clickActionGUIs.add(gui);

            if(i == clickActions.length - 1)
                break;

            panel.add(new JSeparator(), sepGBC);
        }

        // Horizontal glue in column 2 with weight 1.0 takes up any spare width, which keeps the
        // two content columns packed at the left.
        panel.add(Box.createHorizontalGlue(), new GBCHelper().xy(2, 0).weightx(1.0));

        JScrollPane scrollPane = new JScrollPane(panel);
        add(scrollPane, BorderLayout.CENTER);

        // Runs only after every helper exists, so all controls start from the current action
        // values.
        syncGUIs();
    }

    private void syncGUIs() {
        for (ClickActionGUI<?> clickActionGUI : clickActionGUIs) {
            clickActionGUI.syncGUI();
        }
    }
}
