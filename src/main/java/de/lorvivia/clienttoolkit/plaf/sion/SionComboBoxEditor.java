package de.lorvivia.clienttoolkit.plaf.sion;

import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class SionComboBoxEditor extends BasicComboBoxEditor {
	/**
	 * The UIResource version of the SionComboBoxEditor.
	 */
	public static class UIResource
	extends SionComboBoxEditor
	implements javax.swing.plaf.UIResource
	{
	    // subclass exists simply to provide the UIResource "marker" to 
	    // the configureEditor method.
	}

	
	/**
     * Create the JTextField.
     */
    protected JTextField createEditorComponent() {
        JTextField editor = new JTextField("", 4) {
            public void setBorder(Border border) {
                // Don't set a UIResource border since we're the editor for
                // the combo box.
                if (!(border instanceof javax.swing.plaf.UIResource)) {
                    // Assignments of non UIResource borders still go through.
                    super.setBorder(border);
                }
            }
        };
        // Removes any border; a later UIResource border is ignored by the override above.
        editor.setBorder(null);
        return editor;
    }
}
