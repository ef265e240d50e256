/*
 * Builds a panel with a schedule painter and a column of coloured radio buttons, one per paint
 * type. Choosing a button sets the painter's current paint type to that type's position in the
 * constructor's array. The colours are passed to the painter in the same order, so index i picks
 * both the button and the fill colour. Schedule blocks are passed through to the painter and read
 * back from it.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.ScheduleBlock;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SchedulePanel extends JPanel {
	
	/**
	 * Sets the stored index as the painter's paint type, so later drag selections are filled with
	 * it.
	 */
	public static class PaintTypeAction extends AbstractAction {
		private final SchedulePainter schedulePainter;
		private final int paintType;
		
		public PaintTypeAction(SchedulePainter schedulePainter, String name, int paintType) {
			super(name);
			this.schedulePainter = schedulePainter;
			this.paintType = paintType;
		}

		public void actionPerformed(ActionEvent e) {
			schedulePainter.setPaintType(paintType);
		}
	}
	
	public static class PaintType {
		public final String name;
		public final Color color;

		public PaintType(String name, Color color) {
			this.name = name;
			this.color = color;
		}
		
	}
	
	/**
	 * The painter uses each schedule state as an index into these colours, so state 0 paints red.
	 */
	public static final PaintType [] USER_ACCESS_PAINT_TYPES = new PaintType[] {
		new PaintType("No access", Color.RED),
		new PaintType("View-only", Color.ORANGE),
		new PaintType("Full access", Color.GREEN)
	};
	
	
	private final SchedulePainter schedulePainter = new SchedulePainter();
	private final AbstractButton[] paintTypeButtons;
	
	private static final class ColourRadioButton extends JRadioButton
	{
		ColourRadioButton( Action a )
		{
			super( a );
			setOpaque( false );
		}
		
		@Override
		public void paint(Graphics g)
		{
			g.setColor( getBackground() );
			// Fills a 16-pixel strip with the background colour behind the radio indicator as a
			// colour swatch. setOpaque(false) leaves the rest of the button unfilled.
			g.fillRect( 1, 0, 16, getHeight() - 1);
			super.paint(g);
		}
	}
	
	public SchedulePanel(PaintType [] paintTypes) {
		Color [] paintColors = new Color [paintTypes.length];
		for (int i =0; i<paintTypes.length; i++) {
			paintColors[i] = paintTypes[i].color;
		}
		schedulePainter.setPaintTypes(paintColors);
		ButtonGroup grp = new ButtonGroup();

		setLayout(new Lameout());
		GBCHelper gbc = new GBCHelper();
		
		// Weight x of 1.0 gives the painter all extra width.
		add(schedulePainter, gbc.xywh(0, 0, 1, 0).weightxy(1.0, 0.0).fillBoth().center().insets(2, 2, 2, 2));  
		paintTypeButtons = new JRadioButton[paintTypes.length];
		for(int i=0; i<paintTypes.length; ++i) {
			AbstractAction paintTypeAction = new PaintTypeAction(schedulePainter, paintTypes[i].name, i);
			AbstractButton paintTypeBut = new ColourRadioButton(paintTypeAction);
			paintTypeButtons[i] = paintTypeBut;
			// Starts the first button selected, matching setPaintType(0) below.
			if (i==0) paintTypeBut.setSelected(true);
			paintTypeBut.setBackground( paintTypes[i].color );
			grp.add(paintTypeBut);
			add(paintTypeBut, gbc.xywh(1, i, 1, 1).weightxy(0.0, 0.0).fillNone().west().insets(2, 2, 2, 2));  			
		}
		// Vertical glue under the last button takes the extra height, keeping the buttons packed
		// at the top.
		add(Box.createVerticalGlue(), gbc.xywh(1, paintTypes.length, 1, 1).weightxy(0.0, 1.0).fillNone().center().insets(0, 0, 0, 0)); 
		
		schedulePainter.setPaintType(0);
	}

	public void setName(String name) {
		super.setName(name);
		// For a panel named "x", the children become "xPainter", "xButton0", "xButton1" and so on.
		schedulePainter.setName(name + "Painter");
		for(int i=0; i != paintTypeButtons.length; ++i) {
			paintTypeButtons[i].setName(name+"Button"+i);
		}
	}

	public void setScheduleBlock(ScheduleBlock block) {
		schedulePainter.setScheduleBlock(block);
	}
	
	public ScheduleBlock getScheduleBlock() {
		return schedulePainter.getScheduleBlock();
	}
}
