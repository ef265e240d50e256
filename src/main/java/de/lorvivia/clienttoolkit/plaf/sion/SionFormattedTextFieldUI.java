/*
 * Reuses the Sion text field delegate for formatted text fields, changing only the prefix under
 * which UI defaults are read.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SionFormattedTextFieldUI extends SionTextFieldUI
{

	public static ComponentUI createUI(JComponent c)
	{
		return new SionFormattedTextFieldUI();
	}

    @Override
    protected String getPropertyPrefix()
    {
		return "FormattedTextField";
    }

}
