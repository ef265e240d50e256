/*
 * Describes how a table cell's value is laid out, here its horizontal alignment, and supplies a
 * JavaBeans property editor that edits it through a combo box. The editor keeps a reference to a
 * formatting object. setFormatting pushes that object's alignment into the combo box, a combo
 * change only fires an event, and getFormatting reads the combo selection back into a copy.
 * Alignment is saved as a text ID in a UElement attribute by saveSettings and read back by
 * loadSettings. The static initializer registers the editor with PropertyEditorManager once this
 * class is initialized.
 */
package de.lorvivia.clienttoolkit.table;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.toolkit.UElement;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class GeneralTableCellFormatting implements Cloneable {
	public static interface FormattingEditor extends PropertyEditor {
		public JComponent getSwingComponent();
		public void setFormatting(GeneralTableCellFormatting formatting);
		public GeneralTableCellFormatting getFormatting();
	}
	
	/**
	 * Combo box indexes follow the order of its items: 0 is left, 1 is right and 2 is centre.
	 * updateSwingComponent and updateFormatting must keep this mapping in step.
	 */
	public static class DefaultFormattingEditor implements FormattingEditor {
		protected GeneralTableCellFormatting formatting;
		JPanel panel;
		JComboBox hAlignCB;
		
		@Override
		public Component getCustomEditor() {
			return getSwingComponent();
		}
		
		/**
		 * Builds the panel on the first call and returns the same panel afterwards. The combo box
		 * gets its selection from the stored formatting before the listener is attached, so that
		 * first selection fires no event.
		 */
		public JComponent getSwingComponent() {
			if(panel==null) {
				panel = new JPanel();
				panel.setName("Test");
				hAlignCB = new JComboBox(new String[] { 
					CTMessages.getString("GeneralTableCellFormatting.leftFormattingText"), 
					CTMessages.getString("GeneralTableCellFormatting.rightFormattingText"),
					CTMessages.getString("GeneralTableCellFormatting.centreFormattingText")
				});
				updateSwingComponent();
				hAlignCB.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Old and new values always differ, so PropertyChangeSupport never drops
						// the event as unchanged. The event carries no alignment, so listeners
						// must call getFormatting to read the new value.
						firePropertyChanged("horizontalAlignment", Boolean.TRUE, Boolean.FALSE);
					}
					
				});
				panel.add(hAlignCB);
			}
			return panel;
		}
			
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			if(changeSupport==null) {
				changeSupport = new PropertyChangeSupport(this);
			}
			changeSupport.addPropertyChangeListener(listener);
		}
	
		public void removePropertyChangeListener(PropertyChangeListener listener) {
			if(changeSupport!=null) {
				changeSupport.removePropertyChangeListener(listener);
			}
		}
		
		PropertyChangeSupport changeSupport;
		
		public void firePropertyChanged(String propertyName, Object oldValue, Object newValue) {
			if(changeSupport!=null) {
				changeSupport.firePropertyChange(propertyName, oldValue, newValue);
			}
		}
		
		private void updateSwingComponent() {
			// Does nothing until both the combo box and a formatting exist. An alignment other
			// than left, right or centre leaves the index at 0, so it shows as left.
			if(hAlignCB!=null && formatting!=null) {
				int hAlign = formatting.getHorizontalAlignment();
				int ix=0;
				switch(hAlign) {
				case SwingConstants.CENTER: ix=2; break;
				case SwingConstants.LEFT: ix=0; break;
				case SwingConstants.RIGHT: ix=1; break;
				}
				hAlignCB.setSelectedIndex(ix);
			}
		}

		/**
		 * Stores the object itself, not a copy. If the panel already exists, its selection is
		 * updated at once.
		 */
		public void setFormatting(GeneralTableCellFormatting formatting) {
			this.formatting = formatting;
			updateSwingComponent();
		}
		
		/**
		 * Needs the combo box to exist, and getFormatting only calls this after checking that.
		 * With no selection (index -1), the alignment falls back to left.
		 */
		protected void updateFormatting(GeneralTableCellFormatting formatting) {
			int ix = hAlignCB.getSelectedIndex();
			int hAlign = SwingConstants.LEFT;
			switch(ix) {
			case 0: hAlign = SwingConstants.LEFT; break;
			case 1: hAlign = SwingConstants.RIGHT; break;
			case 2: hAlign = SwingConstants.CENTER; break;
			}
			formatting.setHorizontalAlignment(hAlign);
		}
		
		protected GeneralTableCellFormatting createFormatting() {
			return new GeneralTableCellFormatting();
		}
		
		/**
		 * Before the panel is built, this returns the stored object itself. Afterwards it returns
		 * a new object carrying the combo selection, so the editor never changes the stored
		 * formatting. With no stored formatting, createFormatting supplies one, and subclasses can
		 * override it to return their own type.
		 */
		public GeneralTableCellFormatting getFormatting() {
			if(hAlignCB==null) {
				return formatting;
			} else {
				GeneralTableCellFormatting newFormatting;
				if(formatting==null) {
					newFormatting = createFormatting();
				} else {
					newFormatting = formatting.clone();
				}
				updateFormatting(newFormatting);
				return newFormatting;
			}
		}
		
		@Override
		public boolean isPaintable() {
			return false;
		}

		@Override
		public boolean supportsCustomEditor() {
			return true;
		}

		@Override
		public Object getValue() {
			return getFormatting();
		}
		@Override
		public void setValue(Object value) {
			setFormatting((GeneralTableCellFormatting)value);
		}
		@Override
		public String getAsText() {
			GeneralTableCellFormatting formatting = getFormatting();
			int align = formatting.getHorizontalAlignment();
			// Any alignment other than left or right, for example SwingConstants.LEADING, shows
			// the centre text.
			String alignStr = align==SwingConstants.LEFT?CTMessages.getString("GeneralTableCellFormatting.leftFormattingText"):(
					align==SwingConstants.RIGHT?CTMessages.getString("GeneralTableCellFormatting.rightFormattingText"):CTMessages.getString("GeneralTableCellFormatting.centreFormattingText")
			);
			return alignStr;
		}
		@Override
		public String getJavaInitializationString() {
			return "";
		}
		@Override
		public String[] getTags() {
			return null;
		}
		@Override
		public void setAsText(String text) {
		}
		@Override
		public void paintValue(Graphics gfx, Rectangle box) {
		}
		
	}
	
	static {
		// Runs once, when the class is initialized, so the registration exists only after
		// something has loaded this class.
		PropertyEditorManager.registerEditor(GeneralTableCellFormatting.class, DefaultFormattingEditor.class);
	}
	
	public Class<? extends GeneralTableCellFormatting> getRegisteredClass() { return GeneralTableCellFormatting.class; }
	
	public int getHorizontalAlignment() { return horizontalAlignment; }
	public void setHorizontalAlignment(int horizontalAlignment) { this.horizontalAlignment = horizontalAlignment; }
	
	int horizontalAlignment = SwingConstants.LEFT;
	public GeneralTableCellFormatting.FormattingEditor getEditor() {
		return new GeneralTableCellFormatting.DefaultFormattingEditor();
	}
	public Object processValue(Object value) {
		return value;
	}

	/**
	 * Any value other than CENTER or RIGHT maps to "left". For example, SwingConstants.LEADING is
	 * saved as "left" and loads back as LEFT.
	 */
	public static String horizontalAlignmentValToID(int val) {
		switch(val) {
		case SwingConstants.CENTER: return "center";
		case SwingConstants.RIGHT: return "right";
		}
		return "left";
	}
	/**
	 * Matching is exact and case-sensitive, so null, "Right" or any unknown ID gives LEFT. This
	 * reverses horizontalAlignmentValToID for the three IDs that method produces.
	 */
	public static int horizontalAlignmentIDToVal(String id) {
		if(id!=null) {
			if("right".equals(id)) return SwingConstants.RIGHT;
			if("center".equals(id)) return SwingConstants.CENTER;
		}
		return SwingConstants.LEFT;
	}
	@Override
	public String toString() {
		return "[GeneralTableCellFormatting: horizontalAlignment=" + horizontalAlignment + "]";
	}
	public void saveSettings(UElement formattingEl) {
		formattingEl.setAttribute("horizontalAlignment", horizontalAlignmentValToID(getHorizontalAlignment()));
	}
	public void loadSettings(UElement formattingEl) {
		setHorizontalAlignment(horizontalAlignmentIDToVal(formattingEl.getAttributeValue("horizontalAlignment")));
	}
	/**
	 * A field-by-field copy is enough here because the only field declared in this class is an
	 * int.
	 */
	public GeneralTableCellFormatting clone() {
		try {
			return (GeneralTableCellFormatting)super.clone();
		} catch (CloneNotSupportedException ex) {
			L.log(Level.WARNING, "THROW", ex);
			return null;
		}
	}
	private static Logger L = Logger.getLogger(GeneralTableCellFormatting.class.getName());
}
