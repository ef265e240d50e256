/*
 * Extends the basic Swing combo box UI with four additions: a background derived through
 * SionColors on each paint, an Enter action that commits the popup list selection, a timed
 * type-ahead search, and an arrow button that a client property can hide. The key handler stores
 * each event time in the shared field time, and the key selection manager compares it with
 * lastTime and timeFactor to decide whether a key extends the current prefix or starts a new
 * search. A PrefixFinder placed in a client property can replace the default list search. Model
 * and ancestor changes re-register the list data listener, then refresh the editor and layout
 * through a synthetic prototypeDisplayValue event.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ActionMapUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.Position;

/**
 * The combo box UI of the Sion look and feel.
 */
public class SionComboBoxUI extends BasicComboBoxUI {
	


	/**
     * Constructs a new instance of <code>SionComboBoxUI</code>.
     */
    public SionComboBoxUI()
    {
        super();
    }


	/**
	 * {@inheritDoc}
	 */
	public static ComponentUI createUI(JComponent c) {
		return new SionComboBoxUI();
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void installDefaults() {
		super.installDefaults();
		 
		// The type-ahead window in milliseconds is read from the ComboBox.timeFactor default,
		// which must hold a Long, and falls back to 1000 when the default is absent.
		Long f = (Long)UIManager.get("ComboBox.timeFactor");
		timeFactor = (f != null ) ? f.longValue() : 1000L;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void installKeyboardActions() {
		super.installKeyboardActions();
		
		// Enter commits the row highlighted in the popup list and closes the popup; isEnabled
		// reports false while the popup is hidden, so Swing does not treat the binding as handled
		// then.
		Action enterAction = new AbstractAction(){

			public void actionPerformed(ActionEvent e) {
				if (comboBox.isPopupVisible()) {
		            comboBox.setSelectedIndex(popup.getList().getSelectedIndex());
		            comboBox.setPopupVisible(false);
		        }
			}
			
			public boolean isEnabled() {
				return comboBox.isPopupVisible();
			}
		};
		
		ActionMapUIResource enterActionMap = new ActionMapUIResource();
		enterActionMap.put("enterPressed", enterAction);
		
		// If the component's map is itself a UIResource, the new map wraps it and replaces it.
		// Otherwise the code walks the chain of application maps to the last one whose parent is a
		// UIResource and splices the new map in below it, so application bindings still win over
		// enterPressed. If no UIResource parent is found, nothing is installed.
		ActionMap map = comboBox.getActionMap();
		if (map == null) {
			return;
		} else if (map instanceof UIResource) {
			enterActionMap.setParent(map);
			comboBox.setActionMap(enterActionMap);
		} else {
			while (!(map.getParent() instanceof UIResource)) {
				if (map.getParent() == null) {
					return;
				}
				map = map.getParent();
			}
			enterActionMap.setParent(map.getParent());
			map.setParent(enterActionMap);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void installUI( final JComponent c) {
		super.installUI(c);
		// A manager set by the application, which is not a UIResource, is kept; only a null or
		// UI-installed manager is replaced by the type-ahead manager.
		if (keySelectionManager == null || keySelectionManager instanceof UIResource) {
			keySelectionManager = new SionKeySelectionManager();
		}
		comboBox.setKeySelectionManager(keySelectionManager);
		
		SionUtilities.installStandardDefaults(c, "ComboBox.");	
		
	}
    
    /**
     * {@inheritDoc}
     */
    public void uninstallUI(final JComponent c)
    {
        // Removes the scale factor that the property handler copied onto the popup list.
        listBox.putClientProperty( "JComponent.scaleFactor", null );
        SionUtilities.uninstallStandardDefaults(c);
        super.uninstallUI(c);
    }
	
    /**
     * {@inheritDoc}
     */
	protected ComboBoxEditor createEditor() {
		return new SionComboBoxEditor.UIResource();
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected KeyListener createKeyListener() {
        return new SionKeyHandler();
    }

	/**
	 * {@inheritDoc}
	 */
	protected FocusListener createFocusListener() {
        final FocusListener delegate = super.createFocusListener();
        
        // Delegates to the basic focus handling and then repaints the whole combo box, so painting
        // picks up the new focus state.
        return new FocusListener() {
            public void focusGained(FocusEvent e) {
                delegate.focusGained(e);
                comboBox.repaint();
            }
            
            public void focusLost(FocusEvent e) {
                delegate.focusLost(e);
                comboBox.repaint();
            }
        };
    }

    /**
     * When this property is Boolean.TRUE before the button is created, createArrowButton returns
     * null; when it becomes TRUE later, the property handler removes the existing button.
     */
    public static String HIDE_ARROW_BUTTON_CLIENT_PROPERTY = "SionComboBoxUI.hideArrowButton";
	
	/**
	 * Creates the arrow button, or none if the hide arrow button client
	 * property is set.
	 */
	protected JButton createArrowButton() {
	    if(Boolean.TRUE.equals(comboBox.getClientProperty(HIDE_ARROW_BUTTON_CLIENT_PROPERTY))) {
			return null;
		}
 		SionArrowButton arrowButton =  new SionArrowButton(SwingConstants.SOUTH, UIManager
				.getColor("ComboBox.buttonBackground"), UIManager
				.getColor("ComboBox.buttonShadow"), UIManager
				.getColor("ComboBox.buttonDarkShadow"), UIManager
				.getColor("ComboBox.buttonHighlight"));
 		 arrowButton.setArrowSize(0.6);
 		 arrowButton.setOpaque(false);
 		return arrowButton;
    }

	/**
	 * {@inheritDoc}
	 */
	protected Rectangle rectangleForCurrentValue() {
        // The value area is the inner box minus the arrow button width, and the width is zero when
        // the button is hidden. Example: a 120x24 box with 2-pixel insets and a 20-pixel button
        // gives (2,2,96,20) left-to-right, and (22,2,96,20) right-to-left, where the button sits
        // on the left.
        int width = comboBox.getWidth();
        int height = comboBox.getHeight();
        Insets insets = getInsets();
        int buttonSize = arrowButton != null ? arrowButton.getWidth() : 0;
        if ( comboBox.getComponentOrientation().isLeftToRight()) {
            return new Rectangle(insets.left,
                             insets.top,
                             width - (insets.left + insets.right + buttonSize),
                             height - (insets.top + insets.bottom));
        }
        else {
            return new Rectangle(insets.left + buttonSize,
                             insets.top,
                             width - (insets.left + insets.right + buttonSize),
                             height - (insets.top + insets.bottom));
        }
    }

	/**
	 * {@inheritDoc}
	 */
	public void paint(Graphics g, JComponent c) {
		// The background is stored back into the combo box before super.paint, so the basic
		// painting, the arrow button and the popup list all use the same derived color.
		Color bg = comboBox.getBackground();
		
		// a UIResource background is replaced by the derived button background
		if (bg instanceof UIResource) {
			bg = SionColors.getButtonBackground(c);
		}
		
		comboBox.setBackground(bg);
		if (arrowButton != null) {
			arrowButton.setBackground(bg);
		}
		// keep the popup list in sync with the combo box
		listBox.setBackground(bg );        
        listBox.setForeground( comboBox.getForeground() );
        listBox.setEnabled(comboBox.isEnabled() );
        listBox.setFont( comboBox.getFont() );
        

		super.paint(g, c);
	}

	protected ListCellRenderer createRenderer() {
		return new SionComboBoxRenderer.SionComboBoxRendererUIResource();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void paintCurrentValue(Graphics g, Rectangle bounds,
			boolean hasFocus) {

		ListCellRenderer renderer = comboBox.getRenderer();
		// Index -1 with selected and focus both false asks the renderer for the display value, not
		// for a list row.
		Component c = renderer.getListCellRendererComponent(listBox, comboBox
				.getSelectedItem(), -1, false, false);
 	    
		// panels used as renderers are validated before painting so
		// their layout is computed
		boolean shouldValidate = false;
		if (c instanceof JPanel) {
			shouldValidate = true;
		}
		
		currentValuePane.paintComponent(g, c, comboBox, bounds.x, bounds.y,
				bounds.width, bounds.height, shouldValidate);
	}
	
	
	private PropertyChangeEvent dummyRevalidateEvent;

	/**
	 * Sends a prototypeDisplayValue change with null values through the installed listener, so the
	 * basic handler marks the cached display size dirty and revalidates; the event is created once
	 * and reused.
	 */
	protected void reallyRevalidate() {
		if (dummyRevalidateEvent == null) {
			dummyRevalidateEvent = new PropertyChangeEvent(comboBox, "prototypeDisplayValue", null, null);
		}
		
		propertyChangeListener.propertyChange(dummyRevalidateEvent);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	protected PropertyChangeListener createPropertyChangeListener() {
		return new SionPropertyChangeHandler();
	}
	
	public class SionPropertyChangeHandler extends PropertyChangeHandler {
		public void propertyChange(PropertyChangeEvent e) {
			// property changes from the editor only get the default handling
			if (e.getSource() != editor) {
				String propertyName = e.getPropertyName();
				// Any source other than the editor is the combo box this handler is installed on,
				// so the cast holds.
				JComboBox comboBox = (JComboBox) e.getSource();

				if ("model".equals(propertyName)) {
					// A model change on a combo box that is not displayable skips the basic
					// handling entirely; the ancestor branch runs setupModel once the box joins a
					// displayable hierarchy.
					if (!comboBox.isDisplayable()) {
						return;
					}

				} else if ("ancestor".equals(propertyName)) {
					// A null new ancestor means removal, so the listener is detached from the
					// model; on addition it is attached again. Together with installListeners this
					// keeps the listener registered only while the box is displayable. Both cases
					// return without the basic handling.
					if (e.getNewValue() == null) {
						if (comboBox.getModel() != null
								&& listDataListener != null) {
							comboBox.getModel().removeListDataListener(
									listDataListener);
						}
					} else {
						if (comboBox.getModel() != null
								&& listDataListener != null) {
							comboBox.getModel().addListDataListener(listDataListener);
							setupModel(comboBox, comboBox.getModel()); // TODO: do we need this?
						}
					}
					listBox.putClientProperty( "JComponent.scaleFactor", ScalableUISupport.getScaleFactor(comboBox));
					return;
				} else if ("JComponent.scaleFactor".equals(e.getPropertyName())) {
					listBox.putClientProperty( "JComponent.scaleFactor", e.getNewValue() );
		            // token value, we use it as the size of the editor changes (because of the button)
		            super.propertyChange( new PropertyChangeEvent( comboBox, "renderer", comboBox.getRenderer(), comboBox.getRenderer() ));
		            return;
		        } else if (HIDE_ARROW_BUTTON_CLIENT_PROPERTY.equals(e.getPropertyName()) && Boolean.TRUE.equals(comboBox.getClientProperty(HIDE_ARROW_BUTTON_CLIENT_PROPERTY))) {
		        	if (arrowButton != null) {
		        		comboBox.remove(arrowButton);
		        		arrowButton = null;
		        		comboBox.revalidate();
		        	}
		        }
			}
	        
			super.propertyChange(e);
		}
	}

	@Override
	protected void installListeners() {
		super.installListeners();
		
		// the model may be null
		ComboBoxModel model =comboBox.getModel();
		// The basic method registers listDataListener on the model; for a box that is not yet
		// displayable it is removed again, and the ancestor branch adds it back when the box is
		// shown.
		if (model!=null && listDataListener != null && !comboBox.isDisplayable()) {
			model.removeListDataListener(listDataListener);
		}
	}

	@Override
	protected void uninstallListeners() {
		super.uninstallListeners();
		
	}

	
	/**
	 * Refreshes the editor and the layout after the model changed.
	 */
	protected void setupModel(JComboBox comboBox, ComboBoxModel aModel) {
		// The editor is reconfigured with the selected item only when one exists; reallyRevalidate
		// then recomputes the size and repaint redraws the new value.
		if (editor != null ) { // TODO: do we need this?
			comboBox.configureEditor(comboBox.getEditor(), comboBox.getSelectedItem());
		}
		reallyRevalidate();
		comboBox.repaint();
	}
	
	
	
    /**
     * State shared by the key handler and the selection manager: lastTime is the time of the last
     * accepted key, and 0 forces a new search; time is the current event time; timeFactor is the
     * window in milliseconds.
     */
    private long lastTime = 0L;
    private long time = 0L;
    private long timeFactor = 1000L;

	private JComboBox.KeySelectionManager keySelectionManager;
    public class SionKeyHandler implements KeyListener { 

        public void keyPressed(KeyEvent e) { 
            // A navigation key clears lastTime so the next typed character starts a fresh prefix.
            // Other keys without Alt, Ctrl or Meta record their time and go through
            // selectWithKeyChar, which asks the selection manager and consumes the event only when
            // a row was selected.
            if (isNavigationKey(e.getKeyCode(), e.getModifiers())) { 
                lastTime = 0L; 
            } 
            else if (comboBox.isEnabled() 
                && comboBox.getModel().getSize() != 0 
                && isTypeAheadKey(e)) { 
                time = e.getWhen(); 
                if (comboBox.selectWithKeyChar(e.getKeyChar())) 
                    e.consume(); 
            } 
        } 

        public void keyTyped(KeyEvent e) {}
        public void keyReleased(KeyEvent e) {} 

        private boolean isTypeAheadKey(KeyEvent e) { 
            return !e.isAltDown() && !e.isControlDown() && !e.isMetaDown(); 
        } 

	}

    private boolean isNavigationKey(int keyCode, int modifiers) {
    	// A key counts as navigation when the ancestor input map binds that keystroke with these
    	// modifiers.
    	InputMap im = comboBox.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    	KeyStroke key = KeyStroke.getKeyStroke(keyCode, modifiers);
    	if (im == null || im.get(key) == null) {
    		return false;
    	} else {
    		return true;
    	}
    	
    }
    
    private class SionKeySelectionManager implements JComboBox.KeySelectionManager,
            UIResource {

        private String prefix = "";
        private String typedString = "";
			
		public int selectionForKey( char keyChar, ComboBoxModel model) {
			// Example with items Apple, Avocado, Apricot and Apple selected: 'a' after a pause
			// gives start 1 and prefix "a", so Avocado (1) is chosen. Pressing 'a' again within
			// the window gives typedString "aa", keeps prefix "a" and advances the start to 2, so
			// Apricot is chosen.
			if (lastTime == 0L) {
				prefix = "";
				typedString = "";
			}
			int startIndex = comboBox.getSelectedIndex();

			if (time - lastTime < timeFactor) {
				typedString += keyChar;
				if ((prefix.length() == 1)
						&& (keyChar == prefix.charAt(0))) {
					// Subsequent same key presses move the keyboard focus to the
					// next
					// object that starts with the same letter.
					startIndex += 1;
				} else {
					prefix = typedString;
				}
			} else {
				startIndex += 1;
				typedString = "" + keyChar;
				prefix = typedString;
			}

			lastTime = time;

			// A start past the last row, or a start of -1, wraps to the first row.
			if (startIndex < 0 || startIndex >= model.getSize()) {
				startIndex = 0;
			}

			PrefixFinder prefixFinder = getPrefixFinder(comboBox);
			int index = prefixFinder.findPrefix(prefix, startIndex);
					
			// When a prefix of several characters finds nothing, lastTime is cleared and the call
			// repeats. With real event times, time minus 0 exceeds the window, so the repeat is a
			// one-character search starting after the current row, and the recursion stops there.
			if (index < 0 && typedString.length() > 1) {
				lastTime = 0L;
				return selectionForKey( keyChar, model);
			}
					
			
			return index;
        }
    }
	
	
	/**
	 * {@inheritDoc}
	 */
	protected ComboPopup createPopup() {
		return new SionComboPopup(comboBox);
	}

	/**
     * Instructs the comboBox to hide or show the popup list of values. Note,
     * this implementation only does so when the popup exists.
     */
    public void setPopupVisible(JComboBox c, boolean v) {
        if (popup != null) {
			super.setPopupVisible(c, v);
		}
    }
    
    /**
     * Determines whether the popup is visible or not.
     * @param c The <code>JComboBox</code> to apply the operation to.
     *
     * @return true if the popup is visible
     */
    public boolean isPopupVisible( JComboBox c) {
    	if (popup == null) {
    		return false;
    	}
        return popup.isVisible();
    }

    /**
     * Updates the Laf for this component
     * 
     * @param g
     * @param c
     */
	public void update(Graphics g, JComponent c) {
        SionUtilities.paintUI(g, c, this);
	}

	/**
	 * A PrefixFinder set as a client property replaces the search. The default searches the popup
	 * list forward from startIx and retries from row 0 when nothing matches; the result is -1 when
	 * no row matches.
	 */
	private PrefixFinder getPrefixFinder(JComboBox comboBox) {
		PrefixFinder pf = (PrefixFinder) comboBox.getClientProperty(PREFIX_FINDER_CLIENT_PROPERTY);
		if (pf != null) {
			return pf;
		}
		return new PrefixFinder() {
			public int findPrefix(String prefix, int startIx) {
				int foundIx = listBox.getNextMatch(prefix, startIx, Position.Bias.Forward);
				if (foundIx < 0 && startIx > 0) {
					foundIx = listBox.getNextMatch(prefix, 0, Position.Bias.Forward);
				}
				return foundIx;
			}
		};
	}

	public static String PREFIX_FINDER_CLIENT_PROPERTY = "SionComboBoxUI.prefixFinder";

	/**
	 * Implementations return the index of the matching row, or a negative value when there is
	 * none; a negative result for a typed string of several characters makes the manager restart
	 * with the last key alone.
	 */
	public interface PrefixFinder {
		int findPrefix(String prefix, int startIx);
	}
}
