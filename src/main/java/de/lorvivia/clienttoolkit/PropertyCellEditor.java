package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.plaf.sion.SionColors;
import de.lorvivia.clienttoolkit.propertyeditors.SwingColorEditor;
import de.lorvivia.clienttoolkit.propertyeditors.SwingDateTimeEditor;
import de.lorvivia.clienttoolkit.propertyeditors.SwingFontEditor;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.niftywindow.NiftyUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.sql.Time;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * The table cell editor for a generic Property table.
 * 
 */
public class PropertyCellEditor extends AbstractCellEditor implements
		TableCellEditor, TableCellRenderer {
	/**
	 * Used for warnings when no editor or no custom editor component is available.
	 */
	private static Logger L = Logger.getLogger(PropertyCellEditor.class.getName());

	/**
	 * Part of inheritance support. This indicates that the current table does not
	 * support inheritance.
	 */
	public static final int INHERITANCE_IRRELEVANT = 0;

	/**
	 * Part of inheritance support. This indicates that the current table contains
	 * an inherited value.
	 */
	public static final int INHERITANCE_ENABLED = 1;

	/**
	 * Part of inheritance support. This indicates that the current table contains
	 * an overridden value.
	 */
	public static final int INHERITANCE_DISABLED = 2;

	public static interface InheritanceTableModel {
		/**
		 * Get the inheritance type (see above) that is at the given position in the
		 * table.
		 * 
		 * @param row
		 *          position in the table
		 * @param column
		 *          position in the table
		 * @return the inheritance type.
		 */
		public int getInheritanceAt(int row, int column);
	};

	static {
		// date and time editors
		PropertyEditorManager.registerEditor(Date.class,
				SwingDateTimeEditor.class);
		PropertyEditorManager.registerEditor(java.sql.Date.class,
				SwingDateTimeEditor.SwingSQLDateEditor.class);
		PropertyEditorManager.registerEditor(Time.class,
				SwingDateTimeEditor.SwingSQLTimeEditor.class);

		// colour editor
		PropertyEditorManager.registerEditor(AlphaColor.class,
				SwingColorEditor.class);
		PropertyEditorManager.registerEditor(Color.class, SwingColorEditor.class);

		// font editor
		PropertyEditorManager.registerEditor(Font.class, SwingFontEditor.class);
		PropertyEditorManager.registerEditor(SwingFontEditor.FixedFont.class,
				SwingFontEditor.SwingFixedFontEditor.class);
		PropertyEditorManager.registerEditor(SwingFontEditor.PropFont.class,
				SwingFontEditor.SwingPropFontEditor.class);
	}

	/**
	 * A button that shows the property value and pops up the property editor's
	 * custom editor in a dialog.
	 */
	public class PropertyPopupButton extends JButton {
		private NiftyDialog dialog;

		private PropertyEditor pe;

		private JCheckBox inheritCB;

		private ActionListener cancelActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelCellEditing();
			}
		};

		/**
		 * The value argument is not used; the button text comes from the editor's current value.
		 */
		public PropertyPopupButton(PropertyEditor pe, Object value) {
			super();
			setOpaque(false);
			this.pe = pe;
			refresh();
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					popupEditor();
				}
			});
		}

		/**
		 * Paintable editors draw their value over the button instead of using its text.
		 */
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(SionColors.getButtonForeground(this));
			if (pe != null && pe.isPaintable()) {
				pe.paintValue(g, getBounds());
			}
		}

		private void popupEditor() {
			// Only editors that provide a custom editor component can be popped up.
			if (pe == null || !pe.supportsCustomEditor()) {
				return;
			}
			Component ce = pe.getCustomEditor();
			if (ce == null) {
				return;
			}
			Window window = NiftyUtilities.getFrameOrDialogForComponent(this);
			String title = CTMessages.getString("PropertyCellEditor.dialogTitle");
			if (window instanceof Frame) {
				dialog = new NiftyDialog((Frame) window, title, true);
			} else {
				// Any window that is not a Frame is cast to Dialog.
				dialog = new NiftyDialog((Dialog) window, title, true);
			}
			// Escape cancels the edit like the cancel button.
			dialog.setEscapeActionListener(cancelActionListener);
			dialog.setLocationRelativeTo(this);
			dialog.getContentPane().setLayout(new BorderLayout());
			if (inheritance != INHERITANCE_IRRELEVANT) {
				// support inherit checkbox
				dialog.getContentPane().add(
						inheritCB = new JCheckBox(
								CTMessages.getString("PropertyCellEditor.inheritCheckBoxText")),
						BorderLayout.NORTH);
				inheritCB.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						// Inherited state is read by PropertyPanel.getValue, which returns null
						// while inherited.
						inherited = inheritCB.isSelected();
					}
				});
				// Listener to listen for changes in the prop editor and clear
				// the inherit cb in that case.
				final PropertyChangeListener pcl = new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						inheritCB.setSelected(false);
					}
				};
				pe.addPropertyChangeListener(pcl);
				dialog.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						// The editor may outlive the dialog, so the listener is removed when it
						// closes to avoid clearing a stale checkbox.
						pe.removePropertyChangeListener(pcl);
					}
				});
				// Initialised after the listeners so the change listener copies the starting state
				// into inherited.
				inheritCB.setSelected(inheritance == INHERITANCE_ENABLED);
			}
			dialog.getContentPane().add(ce, BorderLayout.CENTER);
			JPanel butPanel = new JPanel(new GridLayout(1, 2, 2, 0));
			JButton okBut = new JButton(UIManager.getString("OptionPane.okButtonText"));
			butPanel.add(okBut);
			okBut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopCellEditing();
				}
			});
			JButton cancelBut = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
			butPanel.add(cancelBut);
			cancelBut.addActionListener(cancelActionListener);
			dialog.getContentPane().add(butPanel, BorderLayout.SOUTH);
			dialog.pack();
			Point p = Util.adjustPopupLocationToFitScreen(dialog, this, 0,
					getSize().height, false, true);
			dialog.setLocation(p);
			dialog.setVisible(true);
		}

		/** Refresh the button text to fit the property editor's current value. */
		public void refresh() {
			// Paintable editors are drawn in paintComponent, so no text is set for them.
			if (!pe.isPaintable()) {
				setText(pe.getAsText());
			}
		}

		/** Cancel the popup. */
		public void cancel() {
			if (dialog != null) {
				dialog.dispose();
				dialog = null;
			}
		}
	}

	public class PropertyPanel extends JPanel {
		/**
		 * The most recently requested class. Used to prevent re-constructsion of the
		 * editor, replacing it with a new value instead.
		 */
		private Class<?> cl;

		private PropertyEditor pe;

		private Component ce;

		private boolean inPlace = false;

		public PropertyPanel(Class<?> cl, Object value) {
			super();
			setLayout(new BorderLayout());
			set(cl, value);
		}

		/**
		 * Set the a new class/value on this panel, resets the container.
		 */
		public void set(Class<?> cl, Object value) {
			// Class identity decides reuse: the same class only gets a new value on the existing
			// editor.
			if (this.cl == cl) {
				// class not changed, just replace value, faster this way.
				if (pe != null) {
					pe.setValue(value);
					if (this.ce instanceof PropertyPopupButton) {
						((PropertyPopupButton) this.ce).refresh();
					}
				}
				return;
			}
			// class changed, reset.
			this.cl = cl;
			if (this.ce != null) {
				remove(this.ce);
			}
			pe = findPropertyEditor(cl);
			if (pe != null) {
				pe.setValue(value);
				// inPlace is always false here, so the popup button branch is the one taken.
				if (pe.supportsCustomEditor() && inPlace) {
					Component ce = pe.getCustomEditor();
					if (ce == null) {
						L
								.warning("PropertyCellEditor$PropertyPanel.set(): PropertyEditor claims to support custom editor, but returns null!");
						ce = new JLabel("!");
					}
				} else {
					// The panel's ce field holds the button so cancel and refresh can reach it.
					this.ce = new PropertyPopupButton(pe, value);
				}
			} else {
				L
						.warning("PropertyCellEditor$PropertyPanel.set(): No property editor found for class "
								+ cl);
				this.ce = new JLabel("?");
			}
			add(this.ce, BorderLayout.CENTER);
		}

		/**
		 * Get the current editor value. If using overridden inheritance style, it
		 * will only supply a value if not inherited.
		 */
		public Object getValue() {
			// Null while inherited signals that no overriding value is stored.
			if (inherited || pe == null) {
				return null;
			}
			return pe.getValue();
		}

		/**
		 * Cancel the current edit session.
		 */
		public void cancel() {
			if (ce instanceof PropertyPopupButton) {
				((PropertyPopupButton) ce).cancel();
			}
		}

		/**
		 * Find a property editor.
		 * 
		 * @param cl
		 *          the type of object we are looking for a property editor for.
		 * @return a class capable of editing the indicated data; null if no editor
		 *         found.
		 */
		private PropertyEditor findPropertyEditor(Class<?> cl) {
			PropertyEditor pe;
			pe = PropertyEditorManager.findEditor(cl);
			return pe;
		}

	};

	/**
	 * The property panel used by this editor.
	 */
	private PropertyPanel pp;

	/**
	 * The inheritance type of the currently editing cell. Retrieved in {@link #getTableCellEditorComponent(JTable, Object, boolean, int, int)}.
	 */
	private int inheritance = INHERITANCE_IRRELEVANT;

	/**
	 * Inherited state of the "active" cell. The current value of this variable is
	 * only valid while an edit of some kind is going on.
	 */
	private boolean inherited;

	/**
	 * A cell editor that makes use of an associated Property editor.
	 * 
	 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable,
	 *      java.lang.Object, boolean, int, int)
	 */
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// The table must be a GeneralTable, which supplies the class for each cell.
		Class<?> cl = ((GeneralTable) table).getCellClass(row, column);
		inheritance = INHERITANCE_IRRELEVANT;
		if (table.getModel() instanceof InheritanceTableModel) {
			// Row and column are converted to model indexes since the model knows nothing of
			// sorting or column reordering.
			inheritance = ((InheritanceTableModel) table.getModel())
					.getInheritanceAt(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
		}
		inherited = inheritance == INHERITANCE_ENABLED;
		// One panel is reused across edits; set replaces only the value when the class stays the
		// same.
		if (pp == null) {
			pp = new PropertyPanel(cl, value);
		} else {
			pp.set(cl, value);
		}
		GeneralTableCellRenderer.configureComponent(pp, table, isSelected, true,
				row, column);
		return pp;
	}

	/**
	 * Callback method: Cancel has been pressed. Do cleanup.
	 * 
	 * @see javax.swing.CellEditor#cancelCellEditing()
	 */
	public void cancelCellEditing() {
		if (pp != null) {
			pp.cancel();
		}
		super.cancelCellEditing();
	}

	/**
	 * Closes the popup like "cancel", then stops editing.
	 * 
	 * @see javax.swing.CellEditor#stopCellEditing()
	 */
	public boolean stopCellEditing() {
		// The popup dialog is closed before editing stops so it does not remain open after the
		// value is read.
		if (pp != null) {
			pp.cancel();
		}
		return super.stopCellEditing();
	}

	/**
	 * Callback method: Get the new edited value.
	 * 
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue() {
		// Assumes an edit has begun, since pp is created in getTableCellEditorComponent.
		return pp.getValue();
	}

	/**
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
	 *      java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		Class<?> cellCl = ((GeneralTable) table).getCellClass(row, column);
		// A new panel is created per rendered cell, so rendering never shares state with the
		// editor's panel.
		PropertyPanel pp = new PropertyPanel(cellCl, value);
		GeneralTableCellRenderer.configureComponent(pp, table, isSelected,
				hasFocus, row, column);
		return pp;
	}
}
