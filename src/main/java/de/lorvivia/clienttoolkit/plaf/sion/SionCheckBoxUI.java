package de.lorvivia.clienttoolkit.plaf.sion;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * SION look and feel CheckBoxUI implementation.
 *
 */
public class SionCheckBoxUI extends SionRadioButtonUI
{
	/**
	 * The trailing dot lets keys such as "CheckBox.select" be built by plain concatenation.
	 */
	private static final String PROPERTY_PREFIX = "CheckBox" + ".";
	
	/**
	 * Return a instance of the UI delegate for the specified component.
	 * This method is used by the UIManager to create the correct UI
	 * delegate for each of the components.
	 * 
	 * @param c The component to create the UI delegate for.
	 * @return The UI delegate.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new SionCheckBoxUI();
	}
	
	/**
	 * Return the linked prefix for the UI defaults class.
	 * 
	 * @return The defaults prefix.
	 */
	@Override
	public String getPropertyPrefix( )
	{
		return PROPERTY_PREFIX;
	}
}
