/*
 * A search widget with two layouts, chosen by XTPMain.customer_cd. When the flag is set, it shows
 * a compact combo without its arrow and a separate search button, laid out with Lameout. Otherwise
 * it shows a view button above the combo in a BorderLayout. The same flag decides the width type,
 * and it also decides whether searchButton exists. That field is what addToToolbar and
 * attachDndWrapper test.
 */
package de.lorvivia.xtpclient.desktop;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.SionComboBoxUI;
import de.lorvivia.xtpclient.SearchView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSearchComboBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DesktopToolbarSearch extends JPanel implements DesktopToolbarComponent {
    public static final DesktopToolbarItemDefinition DEFAULT_DEFINITION =
            new DesktopToolbarItemDefinition("searchField", "Widget - Search Field", false);

    private XTPSearchComboBox searchCombo;
    private DesktopToolbarViewButton searchButton;
    
    public DesktopToolbarSearch(XTPEnvironment environment) {
        super(new BorderLayout());
        setName(DEFAULT_DEFINITION.getType() + "DesktopToolbar");
        searchCombo = new XTPSearchComboBox(null);
        searchCombo.setName("comb_search");
        
        if(XTPMain.customer_cd) {
        	searchCombo.putClientProperty(SionComboBoxUI.HIDE_ARROW_BUTTON_CLIENT_PROPERTY, Boolean.TRUE);
        		
        	// The Insets value carries a size: top is used as the width and left as the height.
        	// When the key is not defined, the combo keeps its default size.
        	Insets fixedSize = UIManager.getInsets("XTP.desktopToolbarSearchFieldFixedSize");
        	if(fixedSize != null) {
        		searchCombo.setPreferredSize(new Dimension(fixedSize.top, fixedSize.left));
        		// A minimum equal to the preferred size keeps the layout from shrinking the combo.
        		searchCombo.setMinimumSize(searchCombo.getPreferredSize());
        	}
        	
            // The cast assumes the combo's editor component is a JTextField.
            final JTextField tf = (JTextField)searchCombo.getEditor().getEditorComponent();        	
        	tf.setName("desktopToolbarSearchField");
        	
        	final String deactivateActionName = "deactivate";
        	// Escape is bound in the field's focused input map. It clears the text and then clears
        	// the global focus owner, so the field also loses focus.
        	tf.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), deactivateActionName);
        	tf.getActionMap().put(deactivateActionName, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					tf.setText(null);
					KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
				}
			});
        	
        	tf.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {					
					// Clearing is deferred until the current event has been handled, so other
					// listeners on the same Enter still read the typed term.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							tf.setText(null);
						}
					});					
					
				}
			});
        	
        	final JButton doSearchButton = new JButton(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					 String term = tf.getText();
				       // An empty or null term opens a new SearchView on the active desktop's
				       // worksheet; any other term runs the combo's search and then clears the
				       // field.
				       if(term == null || term.isEmpty()) {
				    	   SearchView search = environment.createView(environment.findActiveDesktop().getWorksheet(), SearchView.getViewDescription(), null);
				           search.open();
				       }
				       else {
				    	   searchCombo.triggerSearch();
				    	   tf.setText(null);       	   
				       }
					
				}
			});
        	doSearchButton.setName("doSearchButton");
        	doSearchButton.setIcon(XTPSkin.getInstance().getImageIcon("but_search"));
        	doSearchButton.setRolloverIcon(XTPSkin.getInstance().getImageIcon("but_search_rollover"));
        	doSearchButton.setRolloverEnabled(true);
        	doSearchButton.setOpaque(false);
        	doSearchButton.putClientProperty("paintBackgroundEnabled", Boolean.FALSE);
        	        	
            setLayout(new Lameout());
            GBCHelper gbc = new GBCHelper();
            // The same insets object is changed again below, so the button gets left 5 and right
            // 10 while keeping top 21.
            gbc.insets.set(21, 11, 0 ,0);
            add(searchCombo, gbc.weightxy(0, 0).xy(0,0));
            
            gbc.insets.left = 5;
            gbc.insets.right = 10;
            add(doSearchButton, gbc.addX(1));
            
        }
        else {
            // searchButton is created only in this branch, and its text sits to the right of the
            // icon.
            searchButton = new DesktopToolbarViewButton(environment, SearchView.getViewDescription());
            searchButton.setVerticalTextPosition(SwingConstants.CENTER);
            searchButton.setHorizontalTextPosition(SwingConstants.TRAILING);
            searchButton.setRolloverEnabled(true);        	
            add(searchButton, BorderLayout.CENTER);            
            add(searchCombo, BorderLayout.SOUTH);

        }
                
        setOpaque(false);
    }
    
    public XTPSearchComboBox getSearchComboBox() {
        return searchCombo;
    }

    @Override
    public void addToToolbar(DesktopToolbar toolbar) {
        // searchButton is null when the flag is set, so no desktop property is stored then.
        if(searchButton != null)
        	searchButton.putClientProperty(toolbar);
        
        toolbar.add(this);
    }

    @Override
    public WidthType getWidthType() {
        // In the compact layout the widget keeps its own width; otherwise it fills the free space.
        return XTPMain.customer_cd ? WidthType.OWN_WIDTH : WidthType.FILLER;
    }

    @Override
    public boolean isDragable() {
        return true;
    }
    
    @Override
    public void attachDndWrapper(DesktopToolbarDnDWrapper wrapper) {
        // Drag support is attached to searchButton only; it is null when XTPMain.customer_cd is set.
        if(searchButton != null)
        	new DesktopToolbarDnDWrapper.ComponentDnDSupport(searchButton, wrapper);
    }
}
