/*
 * Supplies a horizontal separator line as a template element. It holds no value, so clearing,
 * enabling, response flags and setValue do nothing.
 */
package de.lorvivia.xtpclient.blocktrade;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.xtpclient.orders.OrderSnapshot;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSeparator;

public class SeparatorElement extends AbstractElement
{
	public static final String ELEMENT_TYPE = "S";

	private JSeparator separator;	

	public SeparatorElement(TMsgParser tm)
	{
		super(tm);
		separator = new JSeparator();
	}

	@Override
	protected void clearField() {}
	@Override
	protected void setEnabled(boolean enabled) {}

	@Override
	public void addLabeledComponent(JPanel panel, GBCHelper gbc)
	{
		// The separator starts at column 0 and spans both the label and field columns, stretching
		// horizontally. addY then moves the shared helper to the next row.
		panel.add(separator, gbc.x(0).w(2).weightx(1).fillH());
		gbc.addY(1);
	}	

	@Override
	protected Component getComponent()
	{
		return separator;
	}

	@Override
	protected void addResponseFlags(FlagBuilder flags, FlagBuilder tags) {}
	@Override
	public void setValue(OrderSnapshot orderSnapshot) {}
}
