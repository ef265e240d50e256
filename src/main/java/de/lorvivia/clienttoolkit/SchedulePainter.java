package de.lorvivia.clienttoolkit;

import de.lorvivia.toolkit.ScheduleBlock;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.JComponent;

public class SchedulePainter extends JComponent {
	
	// Painting data- 15-minute intervals for the day
	// The interval values can be any integer value (e.g. index into a PaintType list)
	private int [] entries = new int [24*60/15];
	private Color [] paintTypes;
	private int paintType;
	// Mouse dragging info
	private int dragStartEntry = -1;
	private int dragEndEntry;
	// Layout cache
	private int markHeight;
	private int marginWidth;
	private int cachedWidth;
	private int skipHours;
	private int dstJumpMinute;
	private int dstJumpAmount;
	private NumberFormat nf;
	// Model
	private ScheduleBlock block;
	
	private MouseHandler mouseHandler = new MouseHandler();
	private KeyHandler keyHandler = new KeyHandler();
	
	public SchedulePainter() {
		addMouseListener(mouseHandler);
		addMouseMotionListener(mouseHandler);
		addKeyListener(keyHandler);
		setPreferredSize(new Dimension(300,100));
		setMinimumSize(new Dimension(160,75));
		markHeight = 5;

		nf = NumberFormat.getInstance();
		nf.setMinimumIntegerDigits(2);
		nf.setMaximumFractionDigits(0);
	}
	
	public void setScheduleBlock(ScheduleBlock block) {
		this.block = block;
		
		// Update the entries
		int numBlockEntries = block.getMinutesInDay()/15;
		if(numBlockEntries != entries.length) {
			entries = new int[numBlockEntries];
		}
		int minutes[] = block.getMinutes();
		int states[] = block.getStates();
		int minutesIx = 0;
		for(int entry = 0; entry != entries.length; ++entry) {
			// Advances to the next run once this slot reaches its start minute, so each slot takes
			// the state of the run it falls in; this assumes minutes ascend and runs are at least
			// 15 minutes apart.
			if(minutesIx < minutes.length-1 && entry*15 >= minutes[minutesIx+1]) ++minutesIx;
			entries[entry] = states[minutesIx];
		}
		// Update the DST info
		if (!(block.getMinutesInDay()==1440)) {
			TimeZone tz = block.getTimeZone();
			Calendar c = Calendar.getInstance(tz);
			c.setTime(block.getEarliestApplicability(null));
			int min = 0;
			boolean origdst = tz.inDaylightTime(c.getTime());
			// Steps in 15-minute slots from the start of the day until the daylight flag flips,
			// giving the slot where the clock jumps.
			while (tz.inDaylightTime(c.getTime())==origdst) {
				c.add(Calendar.MINUTE, 15);
				min += 15;
			}
			dstJumpMinute = min;
			dstJumpAmount = c.get(Calendar.DST_OFFSET);
			// Steps back one slot so the difference of the DST offsets across the jump gives its
			// size, converted from milliseconds to minutes; e.g. a 60-minute forward jump gives
			// +60, a backward one gives -60.
			c.add(Calendar.MINUTE, -15);
			dstJumpAmount -= c.get(Calendar.DST_OFFSET);
			dstJumpAmount /= 60000;
		} else {
			// Normal-length day => no DST change
			dstJumpAmount = 0;
			dstJumpMinute = -1;
		}
			
		repaint();
	}
	
	public ScheduleBlock getScheduleBlock() {
		// First pass counts runs of equal neighbouring entries so both arrays can be sized
		// exactly; the second pass fills them with each run's start minute and state.
		int numStates = 0;
		int lastState = -1;
		for(int i = 0; i != entries.length; ++i) {
			if(entries[i] != lastState) {
				lastState = entries[i];
				++numStates;
			}
		}
		int [] minutes = new int[numStates];
		int [] states = new int[numStates];
		lastState = -1;
		numStates = 0;
		for(int i = 0; i != entries.length; ++i) {
			if(entries[i] != lastState) {
				lastState = entries[i];
				minutes[numStates] = i*15;
				states[numStates] = lastState;
				++numStates;
			}
		}
		
		return ScheduleBlock.changeScheduleBlock(block, minutes, states);
	}
	
	public int getEntryAtPoint(Point p, boolean biasLeft)
	{
		// Integer division maps the pixel to a slot; points in the margins fall outside
		// 0..length-1 and are clamped below.
		int entryNum = entries.length*(p.x-marginWidth)/(getWidth()-marginWidth*2);
		if(biasLeft) {
			// Optional "nearest" vertical line tie-breaking
			int thisEntry = marginWidth + entryNum*(getWidth()-marginWidth*2)/entries.length;
			int nextEntry = marginWidth + (entryNum + 1)*(getWidth()-marginWidth*2)/entries.length;
			if(Math.abs(nextEntry - p.x) < Math.abs(thisEntry - p.x)) ++entryNum;
		}
		entryNum = Math.max(0, entryNum);
		entryNum = Math.min(entries.length-1, entryNum);
		return entryNum;
	}

	private String formatTime(int minute, boolean withMinutes) {
		String time;
		if (dstJumpAmount!=0) {
			// Time goes either forwards or backwards by dstJumpAmount at dstJumpMinute
			String add = "";
			if (dstJumpAmount!=0 && minute>=dstJumpMinute) {
				// Consider DST shift
				
				if(dstJumpAmount < 0 && minute < dstJumpMinute-dstJumpAmount) {
					// This is after the backward-shift, using the same labels as before might cause confusion,
					// and the display algorithm prevents the before-shift times from displaying, so we will use up to the
					// shifted end of the axis to display before-shift times with a ' suffix
					add = "'";
				}
				// Labels after the jump show wall-clock time, so a +60 jump at minute 120 makes
				// slot minute 120 read 03.
				minute += dstJumpAmount;
			}
			time = nf.format((minute/60)%24)+add;
		} else {
			// No DST
			time = nf.format((minute/60)%24);
		}
		if(withMinutes) time += ":"+nf.format(minute%60);
		return time;
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		// Cache some layout info
		int width = getWidth();
		int height = getHeight();
		// -2 keeps first and last clear of every slot index and of the i-1 == last test at slot 0
		// when there is no selection.
		int first = -2;
		int last = -2;
		if(dragStartEntry != -1) {
			// Selection exists
			first = Math.min(dragStartEntry, dragEndEntry);
			last = Math.max(dragStartEntry, dragEndEntry);
		}
		FontMetrics fm = g.getFontMetrics();
		int textHeight = fm.getHeight()+1;
		int textBaseline = fm.getAscent();
		char [] widestChars = new char[] { '0', '8', ':', '4', '5' };
		// The margin fits a full time label on each side of the bar.
		marginWidth = fm.charsWidth(widestChars, 0, 5);
		int barTop = textHeight + markHeight;
		int barWidth = width - 2*marginWidth;
		int barHeight = height - textHeight*3 - markHeight*2;
		
		int lastEnd = marginWidth;
		int lastHourTextEnd = 0;
		int lastBelowBarTextEnd = -30;
		int lastBelowBarRow2TextEnd = -30;
		
		if(width != cachedWidth) {
			// The widget has resized: check the widths of the numbers
			if(width > cachedWidth) skipHours = 1;
			// Measure the hour labels to find how many hours to skip
			for(int i=0; i<=entries.length; i+=4) {
				if(skipHours > 1 && ((i/4)%skipHours)!=0) continue;
				// Measure the length of the text
				String hour = nf.format(i/4);
				Rectangle2D r = fm.getStringBounds(hour, g);
				// Work out where to put the text
				int thisEnd = marginWidth + i*barWidth/entries.length;
				int thisLeft = thisEnd - (int)(r.getWidth()/1.5);
				if(thisLeft <= lastHourTextEnd) {
					// This would over-write the previous: skip one more hour and start measuring again
					++skipHours;
					// Restarts the measuring loop from hour 0 with the larger skip; the loop's +=
					// 4 brings i back to 0.
					i = -4;
					lastHourTextEnd = -30;
					continue;
				}
				lastHourTextEnd = thisLeft + (int)r.getWidth();
			}
			cachedWidth = width;
		}
		for(int i = 0; i <= entries.length; ++i) {
			// Draw the markers above and below the bar
			if(i  == entries.length) {
				// Last pixel at the end needs to be inside
				--lastEnd;
			}
			if(i % 4 == 0) {
				// Hour mark: top, long; label
				g.setColor(Color.BLACK);
				g.drawLine(lastEnd, textHeight, lastEnd, textHeight+markHeight-1);
				
				// Draw the text
				if(skipHours == 1 || ((i/4)%skipHours)==0) {
					String hour = formatTime(i*15, false);
					Rectangle2D r = fm.getStringBounds(hour, g);
					g.drawString(hour, lastEnd-(int)(r.getWidth()/2), textBaseline);
				}
			} else if(i % 2 == 0 && skipHours == 1) {
				// Half-hour mark: top, short
				g.setColor(Color.BLACK);
				g.drawLine(lastEnd, textHeight+markHeight/2, lastEnd, textHeight+markHeight-1);
			}

			// A bottom label marks the two ends and each boundary where the state changes.
			if(i == 0 || i == entries.length || entries[i-1] != entries[i]) {
				// Time mark: bottom, long; full time label
				String time = formatTime(i*15, true);
				Rectangle2D r = fm.getStringBounds(time, g);

				// Work out where this should go
				int left;
				if(i == 0) left = marginWidth - (int)r.getWidth();
				else if(i == entries.length) left = marginWidth+barWidth;
				else left = (lastEnd-(int)(r.getWidth()/2));
				
				// Work out the y coordinate: first row, second row, or no label if both rows conflict
				int top;
				// Labels need a 5-pixel gap from the previous one; if both rows would overlap,
				// only a short tick without text is drawn.
				if(left-5 < lastBelowBarRow2TextEnd && left-5 < lastBelowBarTextEnd) {
					top = 0;
				} else if(left-5 < lastBelowBarTextEnd) {
					top = barTop + barHeight + markHeight+textHeight; // second row
					lastBelowBarRow2TextEnd = left + (int)r.getWidth();
				} else {
					top = barTop + barHeight + markHeight;
					lastBelowBarTextEnd = left + (int)r.getWidth();
				}
				if(top == 0) {
					// Short tick below the bar, no label
					g.setColor(Color.BLACK);
					g.drawLine(lastEnd, barTop+barHeight, lastEnd, barTop+barHeight+markHeight/2);
				} else {
					// Long tick below the bar with label
					g.setColor(Color.GRAY);
					g.drawLine(lastEnd, barTop+barHeight, lastEnd, top);

					g.setColor(Color.BLACK);
					g.drawString(time, left, top + textBaseline);
				}
			}
			
			if(i == entries.length) break;
			

			int nextEnd = marginWidth + (i+1)*barWidth/entries.length;
			
			// Fill the background with its colour
			g.setColor(paintTypes[entries[i]]);
			g.fillRect(lastEnd, barTop, nextEnd-lastEnd, barHeight);
			
			if(i >= first && i <= last) {
				// Part of the dragging-selection
				// Dragging selection fill
				Color dragColor = paintTypes[paintType];
				// Alpha 150 lets the slot's existing colour show through under the selection.
				dragColor = new Color(dragColor.getRed(), dragColor.getGreen(), dragColor.getBlue(), 150);
				g.setColor(dragColor);
				g.fillRect(lastEnd, barTop, nextEnd-lastEnd, barHeight);

				// Dragging selection top and bottom edges
				g.setColor(Color.BLACK);
				g.drawLine(lastEnd, barTop, nextEnd-1, barTop);
				g.drawLine(lastEnd, barTop+barHeight-1, nextEnd-1, barTop+barHeight-1);
			}
			
			// Dragging mark
			if(i == first || i-1 == last) {
				// Fill pixel edges
				g.setColor(Color.BLACK);
				g.drawLine(lastEnd, barTop, lastEnd, barTop+barHeight-1);
			} else if(last == entries.length-1 && i == last) {
				g.setColor(Color.BLACK);
				g.drawLine(nextEnd-1, barTop, nextEnd-1, barTop+barHeight-1);
			}
			
			lastEnd = nextEnd;
		}
		
		// Dragging labels
		if(first >= 0) {
			g.setColor(Color.BLACK);
			String time = formatTime(first*15, true);
			Rectangle2D r = fm.getStringBounds(time, g);
			g.drawString(time, marginWidth+first*barWidth/entries.length-((int)r.getWidth()+2), 
					barTop + (barHeight-textBaseline)/2 + textBaseline);
			time = formatTime((last+1)*15, true);
			r = fm.getStringBounds(time, g);
			g.drawString(time, marginWidth+(last+1)*barWidth/entries.length+2,
					barTop + (barHeight-textBaseline)/2 + textBaseline);
		}
	}
	
	public void setPaintType(int paintType) {
		this.paintType = paintType;
	}
	
	public void setPaintTypes(Color... paintTypes) {
		this.paintTypes = paintTypes.clone();
	}
	
	public void paintEntries(int startIx, int endIx) {
		// Both ends are inclusive and must lie within entries; nothing repaints here.
		for(int i=startIx; i<=endIx; ++i) entries[i] = paintType; 
	}
	
	private class MouseHandler implements MouseListener, MouseMotionListener {
		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
			// Start the drag
			if(e.getButton() == MouseEvent.BUTTON1) {
				// Focus is requested so the Escape key can cancel the drag.
				if(!hasFocus() && isRequestFocusEnabled()) requestFocusInWindow();
				dragStartEntry = getEntryAtPoint(e.getPoint(), true);
				dragEndEntry = dragStartEntry;
			} else {
				dragStartEntry = -1;
			}
			repaint();
		}

		public void mouseReleased(MouseEvent e) {
			if(dragStartEntry == -1) return;
			
			// The release point ends the selection and may differ from the last drag point;
			// entries in the inclusive range take the current paint type.
			int dragEndEntry = getEntryAtPoint(e.getPoint(), false);
			int first = Math.min(dragStartEntry, dragEndEntry);
			int last = Math.max(dragStartEntry, dragEndEntry);
			// Add the changes
			for(int i=first; i<=last; ++i) entries[i] = paintType;
			dragStartEntry = -1;
			
			repaint();
		}

		public void mouseDragged(MouseEvent e) {
			System.out.println("hasFocus "+ hasFocus());
			System.out.println("isFocusOwner "+ isFocusOwner());
			if(dragStartEntry == -1) return;
			
			dragEndEntry = getEntryAtPoint(e.getPoint(), false);
			repaint();
		}

		public void mouseMoved(MouseEvent e) {
		}
		
	}
	
	private class KeyHandler implements KeyListener {
		public void keyPressed(KeyEvent e) {
			if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				// Escape drops the selection without changing any entries.
				dragStartEntry = -1;
				repaint();
			}
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {			
		}
		
	}
}
