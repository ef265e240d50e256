/*
 * Builds the Swing form for an option strategy template: a bold header row, then two grid rows per
 * leg, one with buy/sell and option type labels plus size, expiry and strike/price controls, the
 * next with a price ticker label. After the rows exist, the template's group tree is walked
 * recursively, and in same-expiry and same-strike groups whose children are legs, the first leg's
 * spinner drives the others through change listeners. The two leg-to-spinner maps filled during
 * layout are the only link between the layout step and the grouping step.
 */
package de.lorvivia.xtpclient.optionstrategy;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.TickerPriceLabel;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.orderentry.OrderDateSpinner;
import de.lorvivia.xtpclient.orderentry.OrderDualPriceSpinner;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OptionStrategyPanel extends JPanel {

    /**
     * Passed on to the size and price spinners that each leg row creates.
     */
    private final XTPEnvironment environment;

    /**
     * The current leg grid, or null before the first template is set; it is kept so that a new
     * template can take the old grid out first.
     */
    private JPanel legsPanel;

    public OptionStrategyPanel(XTPEnvironment environment) {
        super(new BorderLayout());
        this.environment = environment;
    }

    private static JComponent makeHeadingLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    /**
     * Rebuilds the grid for the given template and replaces any earlier one; ost.legs must not be
     * null, while ost.groups may be.
     */
    public void setOptionStrategyTemplate(OptionStrategyTemplate ost) {
        // Adding a new component to BorderLayout.CENTER does not remove the old one as a child, so
        // without this the previous grid would stay inside the panel.
        if (legsPanel != null)
            remove(legsPanel);
        
        legsPanel = new JPanel(new Lameout());
        GBCHelper gbc = new GBCHelper().xy(0, 0).insets(2, 2, 2, 2).west();
        legsPanel.add(makeHeadingLabel("B/S"), gbc);
        legsPanel.add(makeHeadingLabel("Type"), gbc.addX(1));
        legsPanel.add(makeHeadingLabel("Size"), gbc.addX(1));
        legsPanel.add(makeHeadingLabel("Expiry"), gbc.addX(1));
        legsPanel.add(makeHeadingLabel("Strike/Price"), gbc.addX(1));
        // The headers sit on row 0, so the first leg starts on row 1.
        gbc.addY(1);
        
        // Keyed by leg object so that groupLegs can reach a leg's expiry and strike spinners from
        // the group tree.
        Map<LegTemplate, OrderDateSpinner> legExpiries = new HashMap<LegTemplate, OrderDateSpinner>();
        Map<LegTemplate, OrderDualPriceSpinner> legStrikes = new HashMap<LegTemplate, OrderDualPriceSpinner>();
        for (LegTemplate leg : ost.legs) {
            JLabel orderTypeLabel = new JLabel(leg.orderType.name());
            // Both the buy/sell label and the option type label use this colour: red for SELL,
            // green otherwise.
            Color background = leg.orderType == OrderType.SELL ? XTPSkin.getInstance().getRedBackground()
                    : XTPSkin.getInstance().getGreenBackground();
            orderTypeLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            orderTypeLabel.setHorizontalAlignment(JLabel.CENTER);
            orderTypeLabel.setOpaque(true);
            orderTypeLabel.setBackground(background);
            // x(0) moves back to the first column for each leg; the zero right inset here and the
            // zero left inset on the next label let the two coloured labels meet with no gap, and
            // the clone keeps fill and insets off the shared gbc.
            legsPanel.add(orderTypeLabel, gbc.x(0).clone().fillBoth().insets(2, 2, 2, 0));
            
            String optionTypeName;
            switch (leg.optionType) {
            case CALL:
                optionTypeName = "Call";
                break;
                
            case PUT:
                optionTypeName = "Put";
                break;
                
            case UNDERLYING:
                optionTypeName = "Underlying";
                break;
                
            // Any other option type is shown as "?".
            default:
                optionTypeName = "?";
            }
            JLabel optionTypeLabel = new JLabel(optionTypeName);
            optionTypeLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            optionTypeLabel.setHorizontalAlignment(JLabel.CENTER);
            optionTypeLabel.setOpaque(true);
            optionTypeLabel.setBackground(background);
            legsPanel.add(optionTypeLabel, gbc.addX(1).clone().fillBoth().insets(2, 0, 2, 2));
            // An underlying leg gets an editable size spinner, while an option leg shows its fixed
            // factor, for example "×2" for a sizeFactor of 2.
            if (leg.optionType == OptionType.UNDERLYING)
                legsPanel.add(new OrderSizeSpinner(environment, null), gbc.addX(1));
            else
                legsPanel.add(new JLabel("\u00D7" + leg.sizeFactor), gbc.addX(1));
            
            OrderDateSpinner expirySpinner = new OrderDateSpinner();
            legExpiries.put(leg, expirySpinner);
            // The weight of 1 on the expiry and strike cells lets those two columns take the extra
            // width.
            legsPanel.add(expirySpinner, gbc.addX(1).clone().weightx(1).fillBoth());
            OrderDualPriceSpinner strikeSpinner = new OrderDualPriceSpinner(environment);
            legStrikes.put(leg, strikeSpinner);
            legsPanel.add(strikeSpinner, gbc.addX(1).clone().weightx(1).fillBoth());
            // Each leg uses two rows: with two legs, the controls are on rows 1 and 3 and the
            // ticker labels on rows 2 and 4, starting at the Size column.
            gbc.addY(1);
            legsPanel.add(new TickerPriceLabel(true), gbc.clone().x(2).w(2).fillBoth());
            gbc.addY(1);
        }
        add(legsPanel, BorderLayout.CENTER);
        
        // Grouping runs only after every leg's spinners are in the maps, so every leg in a group
        // can be looked up.
        if (ost.groups != null)
            for (Group group : ost.groups)
                groupLegs(legExpiries, legStrikes, group);
        
        // The children changed, possibly while the panel was showing, so layout and painting must
        // be redone.
        revalidate();
        repaint();
    }

    /**
     * Walks one group node: a null group or one with no children ends the walk. Only
     * SameExpiryGroup and SameStrikeGroup nodes whose first child is a leg link their spinners.
     */
    private void groupLegs(final Map<LegTemplate, OrderDateSpinner> legExpiries, final Map<LegTemplate, OrderDualPriceSpinner> legStrikes, Group group) {
        if (group == null)
            return;
        Group[] subGroups = group.getSubGroups();
        if (subGroups == null || subGroups.length == 0)
            return;
        
        if (group instanceof SameExpiryGroup && subGroups[0] instanceof LegTemplate) {
            final OrderDateSpinner master = legExpiries.get(subGroups[0]);
            for (int i=1; i<subGroups.length; i++) {
                final OrderDateSpinner slave = legExpiries.get(subGroups[i]);
                // The follower is disabled so that only the first leg's expiry can be edited, and
                // the listener copies each change across.
                slave.setEnabled(false);
                // Each follower gets its own listener on the first spinner; with three legs, the
                // first spinner carries two listeners.
                master.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        slave.setValue(master.getValue());
                    }
                });
            }
        }
        if (group instanceof SameStrikeGroup && subGroups[0] instanceof LegTemplate) {
            final OrderDualPriceSpinner master = legStrikes.get(subGroups[0]);
            for (int i=1; i<subGroups.length; i++) {
                final OrderDualPriceSpinner slave = legStrikes.get(subGroups[i]);
                slave.setEnabled(false);
                master.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e) {
                        slave.setValue(master.getValue());
                    }
                });
            }
        }
        
        // Nested groups at any depth are handled the same way through recursion.
        for (Group subGroup : subGroups)
            groupLegs(legExpiries, legStrikes, subGroup);
    }
}
