package de.lorvivia.clienttoolkit.cdprintdialog;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.Paper;
import java.util.HashMap;
import java.util.Map;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

/**
 * A panel which display various radio buttons. This class is utilized to enables
 * the creation of a panel that allows the user to adjust print-related 
 * settings such as quality or sides.
 * 
 */
class PrintDialogRadioButtonPanel extends CDPrintDialog.PrintDialogPanel {
    /**
     * Private radio button with support for icons. This class is used by
     * the <code>PrintDialogRadioButtonPanel</code> class. It wraps the 
     * radio button with the icons and provides the mouse and focus listener for
     * the correct usage.
     */
    private static class IconRadioButton extends AbstractButton {
        private static final String PROPERTY_PREFIX = "RadioButton.";
        
        /**
         * Create a new <code>IconRadioButton</code> with icon 
         * and a title.
         * @param icon the icon to draw next to the radio button
         * @param buttonText displayed text
         */
        public IconRadioButton(Icon icon, String buttonText) {
            // The one-pixel empty border keeps the size equal to the focused one-pixel line
            // border, so gaining focus does not shift the layout.
            setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            setLayout(new Lameout());
            GBCHelper gbc = new GBCHelper();
            gbc.insets(2, 2, 2, 2);
            radioButton = new JRadioButton();
            // The inner radio button gets the same listener because its own clicks would not reach
            // the outer component's mouse listeners.
            radioButton.addMouseListener(mouseListener);
            add(radioButton, gbc);
            iconLabel = new JLabel();
            if(icon != null) iconLabel.setIcon(icon);
            add(iconLabel, gbc);
            textLabel = new JLabel(buttonText);
            add(textLabel, gbc);
            // Sharing the inner radio button's model lets the button group and isSelected act on
            // this component and the painted radio button at once.
            setModel(radioButton.getModel());
            addMouseListener(mouseListener);
            addFocusListener(focusListener);
            // Only the outer component takes focus, so the focus border is drawn around the whole
            // row rather than the small radio button.
            radioButton.setFocusable(false);
        }
        
        /**
         * Set the enable state of this <code>IconRadioButton</code>
         * @param enable <code>true</code> to enable this radio button
         */
        @Override
        public void setEnabled(boolean enable ) {
            // The child components are enabled separately because disabling a container does not
            // grey out its children.
            super.setEnabled(enable);
            radioButton.setEnabled(enable);
            iconLabel.setEnabled(enable);
            textLabel.setEnabled(enable);
        }
        
        /**
         * The private mouse listener which update this radio button.
         */
        private final MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if(!isEnabled()) return;
                requestFocusInWindow();
                // The selection is toggled by hand; inside a ButtonGroup, clearing the selected
                // button is ignored, so a second click leaves it selected.
                setSelected(!isSelected());
                // The event source is the listener object, not the button, so a listener that
                // looks up the source in a map keyed by buttons finds no entry.
                fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
            }
        };
        
        /**
         * The private focus listener which update the border of this radio button.
         */
        private final FocusListener focusListener = new FocusListener() {
            public void focusLost(FocusEvent e) {
                setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            }
            public void focusGained(FocusEvent e) {
                setBorder(BorderFactory.createLineBorder(getFocusColor(), 1));
            }
        };
        
        private final JRadioButton radioButton;
        
        private final JLabel iconLabel;
        
        private final JLabel textLabel;
        
        private Color getFocusColor() {
            // May return null when the look and feel defines no such key.
            return UIManager.getColor(PROPERTY_PREFIX + "focus");
        }
    }
    
    /**
     * Create a new <code>PrintDialogRadioButtonPanel</code> for the given
     * properties class.
     * @param type class of the attribute that is adjusted
     */
    public PrintDialogRadioButtonPanel(Class<? extends PrintRequestAttribute> type) {
        this.type = type;
        setLayout(new Lameout());
    }
    
    /**
     * Update this radio button panel to the 
     * current job settings.
     * @param printer current printer
     * @param attributes current print attributes
     * @param paper printer paper
     */
    @Override
    public void update(PrintService printer, PrintRequestAttributeSet attributes, Paper paper) {
        // Null when the attribute set holds no value of this type; then no button matches and all
        // are cleared.
        currentAttribute = (PrintRequestAttribute)attributes.get(type);
        
        for(Map.Entry<IconRadioButton, PrintRequestAttribute> entry : buttonToAttribute.entrySet()) {
            IconRadioButton button = entry.getKey();
            PrintRequestAttribute attribute = entry.getValue();
            // With no printer every button is disabled; support is tested against the whole
            // current attribute set, so other choices can rule out a value.
            button.setEnabled(printer != null && printer.isAttributeValueSupported(attribute, null, attributes));
            button.setSelected(attribute.equals(currentAttribute));
        }
        
        // When nothing is set yet, the printer's default is sent as a change from null, which the
        // listener is expected to store and feed back through update.
        if(currentAttribute == null && printer != null) {
            PrintRequestAttribute defaultAttribute = (PrintRequestAttribute)
                printer.getDefaultAttributeValue(type);
            if(defaultAttribute != null) {
                fireAttributeChange(null, defaultAttribute);
            }
        }
    }
    
    /**
     * Create a new radio button with icon at the next available line. 
     * @param buttonText Title of the radio button entry
     * @param attribute the attribute value of this entry
     * @param iconName name of the skin icon
     * @return new button
     */
    protected AbstractButton createButton(String buttonText, PrintRequestAttribute attribute, String iconName) {
        Icon icon = XTPSkin.getInstance().getIcon(iconName);
        return addButton(new IconRadioButton(icon, buttonText), attribute);
    }
    
    /**
     * Create a new radio button at the next available line. This method 
     * is used by subclasses to add more radio buttons to the panel.
     * @param buttonText Title of the entry
     * @param attribute the attribute value of this entry
     * @return new button
     */
    protected AbstractButton createButton(String buttonText, PrintRequestAttribute attribute) {
        return addButton(new IconRadioButton(null, buttonText), attribute);
    }

    /**
     * Add the button to the panel.
     * @param button button to add
     * @param attribute attribute of the button
     * @return added button
     */
    private AbstractButton addButton(IconRadioButton button, PrintRequestAttribute attribute) {
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The lookup uses the event source, so it relies on the source being a key of this
                // map.
                PrintRequestAttribute attribute = buttonToAttribute.get(event.getSource());
                fireAttributeChange(currentAttribute, attribute);
            }
        });
        this.buttonToAttribute.put(button, attribute);
        buttonGroup.add(button);
        // Each button takes the next grid column to the right, anchored west.
        add(button, new GBCHelper().addX(1).west());
        return button;
    }
    
    /**
     * HashMap iteration order is not insertion order, so update visits the buttons in no fixed
     * order.
     */
    private final Map<IconRadioButton, PrintRequestAttribute> buttonToAttribute =
        new HashMap<IconRadioButton, PrintRequestAttribute>();
    
    private final ButtonGroup buttonGroup = new ButtonGroup();
    
    /**
     * type of the print attribute
     */
    private final Class<? extends PrintRequestAttribute> type;
    
    /**
     * cache the currently chosen print attribute
     */
    private PrintRequestAttribute currentAttribute;
}
