/*
 * Shows a dialog for managing worksheet layouts: listing them sorted, activating, creating,
 * renaming, copying, removing or resetting one, and switching autosave. showLayoutManagementDialog
 * is the only entry point and runs init, update and show in that order, because update needs the
 * model and check box built by init. Each action that changes the set of names calls
 * worksheetLayouts first and then reloads the list model, so the list always mirrors what
 * worksheetLayouts enumerates. layoutNamesList is shared by the model, the renderer and the name
 * prompt.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.xtpclient.settings.WorksheetLayouts;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class LayoutManagementDialog {
	public static void showLayoutManagementDialog(XTPEnvironment environment, Window owner) {
		LayoutManagementDialog dialog= new LayoutManagementDialog(environment, owner);
		dialog.init();
		dialog.update();
		dialog.show();
	}
	
	/**
	 * Serves the names in layoutNamesList and reports an empty list while it is null.
	 */
	private class LayoutListModel extends AbstractListModel {
		@Override
		public int getSize() {
			return layoutNamesList != null ? layoutNamesList.size() : 0;
		}

		@Override
		public String getElementAt(int index) {
			return layoutNamesList != null ? layoutNamesList.get(index) : null;
		}
		
		/**
		 * Rebuilds the list from worksheetLayouts and selects the active layout.
		 */
		public void update() {
			int layoutNamesListSize= layoutNamesList != null ? layoutNamesList.size() : 0;
			
			// Old entries are cleared and their removal is fired before the list is replaced, so
			// the JList never indexes a list that changed without notice; with three names this
			// fires removal of 0..2.
			if (layoutNamesListSize > 0) {
				layoutNamesList.clear();
				fireIntervalRemoved(this, 0, layoutNamesListSize - 1);
			}
			
			layoutNamesList= worksheetLayouts.enumerateLayouts();
			// If enumeration yields null the list stays empty, and neither activeLayoutName nor
			// the selection is updated.
			if (layoutNamesList == null) {
				return;
			}
				
			// Sorting happens before the add event, so indices in the event match the sorted
			// order.
			Collections.sort(layoutNamesList);
			layoutNamesListSize= layoutNamesList.size();
			if (layoutNamesListSize > 0) {
				fireIntervalAdded(this, 0, layoutNamesListSize - 1);
			}
			
			activeLayoutName= worksheetLayouts.getActiveLayoutName();
			layoutList.setSelectedIndex(layoutNamesList.indexOf(activeLayoutName));
		}

	}
	
	private NiftyDialog dialog;
	private Window owner;
	private WorksheetLayouts worksheetLayouts;
	private List<String> layoutNamesList;
	private String activeLayoutName;
	private LayoutListModel layoutListModel;
	private JList layoutList;
	private JCheckBox autosaveLayoutsCheckBox;
	
	private LayoutManagementDialog(XTPEnvironment environment, Window owner) {
		worksheetLayouts= environment.getWorksheetLayouts();
		this.owner= owner;
	}
	
	private void init() {
		dialog= NiftyDialog.createDialog(owner, Messages.getString("LayoutManagementDialog.layoutManagementDialogTitle"), true); //$NON-NLS-1$
		dialog.setName("layoutManagementDialog");
		// One 300 px list column and one button column, with seven rows; since the list spans six
		// rows, the six buttons fill rows one to six of the second column and the check box spans
		// both columns in row seven.
		dialog.setLayout(new MigLayout("wrap", //$NON-NLS-1$
				"30[300]20[]30", //$NON-NLS-1$
				"30[]15[]15[]15[]15[]15[]15[]30" //$NON-NLS-1$
		));
		
		// Sets the selected name as active; a click with nothing selected does nothing.
		Action activateLayoutAction= new AbstractAction(Messages.getString("LayoutManagementDialog.activateLayoutActionName")) { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				String selectedLayoutName= (String)layoutList.getSelectedValue();
				if (selectedLayoutName != null) {
					activeLayoutName= selectedLayoutName;
					worksheetLayouts.setActiveLayout(activeLayoutName);
				}
			}
		};
		
		layoutListModel= new LayoutListModel();
		
		layoutList= new JList(layoutListModel);
		ListCellRenderer delegateCellRenderer= layoutList.getCellRenderer();
		// Wraps the default renderer and only swaps the font, shown bold for the active layout;
		// both fonts come from UI properties and fall back to fonts derived from the dialog font.
		layoutList.setCellRenderer(new ListCellRenderer() {
			private final Font regularLayoutFont= SionUtilities.getUIProperty(Font.class, "LayoutManagementDialog.regularLayoutFont", dialog.getFont().deriveFont(Font.PLAIN)); //$NON-NLS-1$
			private final Font activeLayoutFont= SionUtilities.getUIProperty(Font.class, "LayoutManagementDialog.activeLayoutFont", dialog.getFont().deriveFont(Font.BOLD)); //$NON-NLS-1$

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component renderer= delegateCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				renderer.setFont(value == activeLayoutName ? activeLayoutFont : regularLayoutFont);
				return renderer;
			}
		});
		layoutList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		layoutList.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Double clicks activate only when the click lies inside the selected cell;
				// getCellBounds gives null when nothing is selected, so clicks on empty space
				// below the last entry are ignored.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					int ix= layoutList.getSelectedIndex();
					Rectangle selectionRectangle= layoutList.getCellBounds(ix, ix);
					if (selectionRectangle != null && selectionRectangle.contains(e.getPoint())) {
						activateLayoutAction.actionPerformed(null);
					}
				}
			}
		});
		JScrollPane sp= new JScrollPane(layoutList);
		dialog.add(sp, "grow, span 1 6"); //$NON-NLS-1$
		
		String buttonConstraints= "growx"; //$NON-NLS-1$
		JButton activateLayoutButton= new JButton(activateLayoutAction);
		dialog.add(activateLayoutButton, buttonConstraints);

		JButton newLayoutButton= new JButton(new AbstractAction(Messages.getString("LayoutManagementDialog.newLayoutActionName")) { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				// The action's own label becomes the title of the name prompt; a null result means
				// the user cancelled.
				String name= getNewLayoutName((String)getValue(NAME), null);
				if (name != null) {
					worksheetLayouts.createEmptyLayout(name);
					layoutListModel.update();
				}
			}
		});
		dialog.add(newLayoutButton, buttonConstraints);
		
		JButton renameLayoutButton= new JButton(new AbstractAction(Messages.getString("LayoutManagementDialog.renameLayoutActionName")) { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				String oldName= (String)layoutList.getSelectedValue();
				if (oldName != null) {
					String newName= getNewLayoutName((String)getValue(NAME), oldName);
					if (newName != null) {
						// renameLayout takes the new name first and the old one second; copyLayout
						// below takes destination before source.
						worksheetLayouts.renameLayout(newName, oldName);
						layoutListModel.update();
					}
				}
			}
		});
		dialog.add(renameLayoutButton, buttonConstraints);
		
		JButton copyLayoutButton= new JButton(new AbstractAction(Messages.getString("LayoutManagementDialog.copyLayoutActionName")) { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				String srcName= (String)layoutList.getSelectedValue();
				if (srcName != null) {
					String dstName= getNewLayoutName((String)getValue(NAME), srcName);
					if (dstName != null) {
						worksheetLayouts.copyLayout(dstName, srcName);
						layoutListModel.update();
					}
				}
			}
		});
		dialog.add(copyLayoutButton, buttonConstraints);
		
		JButton removeLayoutButton= new JButton(new AbstractAction(Messages.getString("LayoutManagementDialog.removeLayoutActionName")) { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				String name= (String)layoutList.getSelectedValue();
				if (name != null) {
					// Asks for confirmation naming the layout before it is removed.
					int res= NiftyOptionPane.showConfirmDialog(dialog, MessageFormat.format(Messages.getString("LayoutManagementDialog.removeLayoutDialogFormat"), name), Messages.getString("LayoutManagementDialog.removeLayoutDialogTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, XTPSkin.getInstance().getIcon("question_dialog"), "layoutRemovalConfirmationDialog"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (res == JOptionPane.YES_OPTION) {
						worksheetLayouts.removeLayout(name);
						layoutListModel.update();
					}
				}
			}
		});
		dialog.add(removeLayoutButton, buttonConstraints);
		
		JButton resetLayoutButton= new JButton(new AbstractAction(Messages.getString("LayoutManagementDialog.resetLayoutActionName")) { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				String name= (String)layoutList.getSelectedValue();
				if (name != null) {
					int res= NiftyOptionPane.showConfirmDialog(dialog, MessageFormat.format(Messages.getString("LayoutManagementDialog.resetLayoutDialogFormat"), name), Messages.getString("LayoutManagementDialog.resetLayoutDialogTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, XTPSkin.getInstance().getIcon("question_dialog"), "layoutResetConfirmationDialog"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (res == JOptionPane.YES_OPTION) {
						// Resetting keeps the name, so the list is not reloaded.
						worksheetLayouts.resetLayoutToDefaults(name);
					}
				}
			}
		});
		dialog.add(resetLayoutButton, buttonConstraints);

		autosaveLayoutsCheckBox= new JCheckBox(new AbstractAction(Messages.getString("LayoutManagementDialog.autosaveLayoutsActionName")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Applies the check box state straight to worksheetLayouts on every toggle.
				worksheetLayouts.setAutosaveLayoutsEnabled(autosaveLayoutsCheckBox.isSelected());
			}
		});
		dialog.add(autosaveLayoutsCheckBox, "span 2"); //$NON-NLS-1$
		
		Action escAction= new AbstractAction("close") { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		// Escape closes the dialog from any focused child through the root pane key binding.
		escAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false));
		Util.addKeyAction(dialog.getRootPane(), escAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		// Enter triggers the activate button while the dialog has focus.
		dialog.getRootPane().setDefaultButton(activateLayoutButton);
		((JComponent)dialog.getContentPane()).putClientProperty("backgroundPaintSource", SionUtilities.getPaintSource("tbmx.view.backgroundPaintSource")); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The layout is fixed by pack in show, so resizing is disabled.
		dialog.setResizable(false);
	}	
	
	private void update() {
		// Loads the list and reads the current autosave setting into the check box.
		layoutListModel.update();
		autosaveLayoutsCheckBox.setSelected(worksheetLayouts.isAutosaveLayoutsEnabled());
	}
	
	private void show() {
		// Sizing must come before positioning so setLocationRelativeTo centers the final size.
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}	
	
	/**
	 * Prompts until the user enters a name that is not blank and not already in layoutNamesList,
	 * or cancels, in which case null is returned.
	 */
	private String getNewLayoutName(String dialogTitle, String oldName) {
		String name= ""; //$NON-NLS-1$
		
		while (name != null && name.trim().isEmpty()) {
			// Each round proposes a unique name built from the base name and the current names as
			// the default input.
			name= UniqueNameUtil.createUniqueName(Messages.getString("LayoutManagementDialog.layoutBaseName"), layoutNamesList); //$NON-NLS-1$
			name= NiftyOptionPane.showInputDialog(dialog, Messages.getString("LayoutManagementDialog.layoutNameInputDialogText"), dialogTitle, name, "layoutNameInputDialog");
			// A taken name brings up the repeat prompt, prefilled with the rejected name, until a
			// free name is entered or the user cancels; a blank entry then starts the outer loop
			// again with a fresh proposal.
			while (name != null && layoutNamesList.indexOf(name) > -1) {
				name= NiftyOptionPane.showInputDialog(dialog, Messages.getString("LayoutManagementDialog.layoutNameInputRepeatDialogText"), dialogTitle, name, "layoutNameInputDialog");
			}
		}
		
		return name;
	}	
	
}
