/*
 * Builds a Swing view for requesting option strategies as four stacked rows. The rows are a picker
 * for the underlying instrument, exchange and strategy; the OptionStrategyPanel for the chosen
 * template; a buy/sell and size row with a Request button; and a table of requests beside
 * Re-request, Edit and Remove buttons. The strategy combo is filled from
 * OptionStrategyTemplates.INSTANCE and drives the panel through an item listener. Settings from
 * the passed element are loaded only after all components have been added.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.FocusLabelGroup;
import de.lorvivia.clienttoolkit.GeneralScrollPane;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.SionBorders;
import de.lorvivia.clienttoolkit.table.GeneralDefaultTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.optionstrategy.OptionStrategyPanel;
import de.lorvivia.xtpclient.optionstrategy.OptionStrategyTemplate;
import de.lorvivia.xtpclient.optionstrategy.OptionStrategyTemplates;
import de.lorvivia.xtpclient.orderentry.OrderExchangeIDCombo;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EnumSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public final class OptionStrategyRequestView extends XTPView {
    /**
     * Registers the view as "optionStrategyRequest", with a resource key for its display name,
     * four flags and two null trailing arguments.
     */
    public static final XTPView.Description<OptionStrategyRequestView> VIEW_DESCRIPTION =
    	new XTPView.Description<OptionStrategyRequestView>(
    	"optionStrategyRequest", 
    	"OptionStrategyRequestView.viewName", 
    	OptionStrategyRequestView.class, 
    	EnumSet.of(
    		XTPView.Description.Flag.HAS_ACCOUNT, 
    		XTPView.Description.Flag.OEPROHIBIT, 
    		XTPView.Description.Flag.REQUIRES_ACCOUNT, 
    		XTPView.Description.Flag.REQUIRES_EXPLICIT_ENABLE),
    	null, null);
    
    public OptionStrategyRequestView(XTPEnvironment environment, UElement viewEl) {
	    super(environment, VIEW_DESCRIPTION);
	    setLayout(new Lameout());

	    DefaultComboBoxModel strategyTypeCBM = new DefaultComboBoxModel();
	    // The templates appear in the order of the strats collection, and DefaultComboBoxModel
	    // selects the first element added, so an empty collection leaves the selection null.
	    for (OptionStrategyTemplate ost: OptionStrategyTemplates.INSTANCE.strats) {
            strategyTypeCBM.addElement(ost);
	    }
        final JComboBox strategyTypeCB = new JComboBox(strategyTypeCBM);
        
	    JPanel strategySourcePanel = new JPanel(new Lameout().west());
	    GBCHelper gbc = new GBCHelper().xy(0,0).insets(2, 2, 2, 2);
	    strategySourcePanel.add(new FocusLabelGroup("U. Instrument", new InstrumentPicker()), gbc);
	    gbc.addX(1);
	    strategySourcePanel.add(new FocusLabelGroup("Exchange", new OrderExchangeIDCombo()), gbc);
	    gbc.addX(1);
	    strategySourcePanel.add(new FocusLabelGroup("Strategy", strategyTypeCB), gbc);
        
	    final OptionStrategyPanel optionStrategyPanel =
	    	new OptionStrategyPanel(environment);
	    // JComboBox fires a DESELECTED and a SELECTED event for each change, so this runs twice;
	    // both runs read the current selection and apply the same template, deferred by
	    // invokeLater until event handling finishes.
	    strategyTypeCB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
		        SwingUtilities.invokeLater(new Runnable() {
		            public void run() {
		                optionStrategyPanel.setOptionStrategyTemplate((OptionStrategyTemplate)strategyTypeCB.getSelectedItem());
		            }
		        });
			}
	    });
	    // The listener only reacts to later changes, so the initial template is applied here
	    // directly; with no templates this passes null.
	    optionStrategyPanel.setOptionStrategyTemplate((OptionStrategyTemplate)strategyTypeCB.getSelectedItem());

	    JPanel requestPanel = new JPanel(new Lameout());
	    JButton requestButton = new JButton("Request");
	    requestButton.setName("requestButton");
	    requestButton.setBorder(SionBorders.getRoundButtonBorder());
	    
	    // weighty(1) lets the Buy/Sell, Size and Request cells stretch vertically within their
	    // row.
	    GBCHelper layoutGbc = new GBCHelper().xy(0,0).insets(2,2,2,2).fillBoth().weighty(1);
	    requestPanel.add(new FocusLabelGroup("Buy/Sell", 
	    	new JComboBox(new String[]{"Buy","Sell","Buy/Sell"})), layoutGbc);
	    layoutGbc.addX(1);
	    requestPanel.add(new FocusLabelGroup("Size", new OrderSizeSpinner(environment, null)), layoutGbc);
	    layoutGbc.addX(1);
	    requestPanel.add(requestButton, layoutGbc);

	    JPanel tablePanel = new JPanel(new Lameout());
	    JButton rerequestButton = new JButton("Re-request");
	    rerequestButton.setName("rerequestButton");
	    rerequestButton.setBorder(SionBorders.getRoundButtonBorder());    
	    
	    JButton editButton = new JButton("Edit");
	    JButton removeButton = new JButton("Remove");
	    
	    GeneralDefaultTableModel optionRequestTM = new GeneralDefaultTableModel();
	    optionRequestTM.setColumnIdentifiers(new String[]{"U.Name", "Exchange", "Strategy", "B/S", "Size", "Requested"});
	    optionRequestTM.addRow(new String[]{"DT.TELEKOM AG NA", "TEST", "STD 29.04.2011 @7700", "Buy/Sell", "5", "27.04.2011"});
	    optionRequestTM.addRow(new String[]{"DT.TELEKOM AG NA", "TEST", "CALL-U 29.04.2011 250@7700 vs 29.04.2011 25@7388.50", "Buy/Sell", "5", "26.04.2011"});
	    final GeneralTable optionRequestTable = new GeneralTable(optionRequestTM);
	    // With auto-resize off, columns keep their widths and the scroll pane scrolls horizontally
	    // rather than squeezing the columns.
	    optionRequestTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	    
	    layoutGbc = new GBCHelper().xy(0,0).insets(2,2,2,2);
	    tablePanel.add(new GeneralScrollPane(optionRequestTable), 
	    	layoutGbc.clone().h(3).weightxy(1,1).fillBoth());
	    layoutGbc.fillH().north();
	    tablePanel.add(rerequestButton, layoutGbc.xy(1,0));
	    tablePanel.add(editButton, layoutGbc.xy(1,1));
	    tablePanel.add(removeButton, layoutGbc.xy(1,2));

	    layoutGbc = new GBCHelper().xy(0,0).fillBoth();
	    add(strategySourcePanel, layoutGbc);
	    layoutGbc.addY(1);
	    add(optionStrategyPanel, layoutGbc);
	    layoutGbc.addY(1);
	    add(requestPanel, layoutGbc);
	    layoutGbc.addY(1);
	    // weightxy(1,1) is set only after the first three adds, so of the four rows only the table
	    // panel carries weight.
	    add(tablePanel, layoutGbc.weightxy(1,1));
	    
		loadSettings(viewEl);
    }
    
}
