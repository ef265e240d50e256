/*
 * Extends the basic editor pane delegate with scaling support. installUI registers a fresh scale
 * cache and one property listener shared by every editor pane through ScalableUISupport, and
 * uninstallUI removes that same listener before the basic teardown runs.
 */
package de.lorvivia.clienttoolkit.plaf.sion;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicEditorPaneUI;

public class SionEditorPaneUI extends BasicEditorPaneUI
{

	public static ComponentUI createUI(JComponent c)
	{
		return new SionEditorPaneUI();
	}

	private static PropertyChangeListener propertyChangeHandler = new ScalableUISupport.PropertyChangeHandler();

	@Override
	public void installUI(JComponent c)
	{
		super.installUI(c);
		ScalableUISupport.installScalableUI(c, new ScalableUISupport.ScaleCache(), propertyChangeHandler);
	}

	@Override
	public void uninstallUI(JComponent c)
	{
		ScalableUISupport.uninstallScalableUI(c, propertyChangeHandler);
		super.uninstallUI(c);
	}
}
