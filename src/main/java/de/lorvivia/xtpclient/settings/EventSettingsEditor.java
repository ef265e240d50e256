/*
 * Builds the event settings page, with a tree of event types and their definitions on the west
 * side and the editor of the selected definition in the center. The inner tree panel reacts to
 * each selection by swapping the center editor and switching the add, remove and rename actions on
 * or off. Add either creates a fresh definition under a type or copies a selected definition, and
 * rename changes a definition's name; both take the name from UniqueNameUtil. Every change goes
 * through the environment's event settings or event tree model, after which the affected node is
 * looked up again and selected. Restoring defaults opens a dialog that lists the built-in
 * definitions and the parsed XReader alerts as check boxes.
 */
package de.lorvivia.xtpclient.settings;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.UniqueNameUtil;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.events.EventDefinition;
import de.lorvivia.xtpclient.events.EventType;
import de.lorvivia.xtpclient.events.NewsEventDefinition;
import de.lorvivia.xtpclient.events.XReaderSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This panel contains a tree of all {@link EventDefinition}s so one can easily
 * navigate through the events. In addition it contains a panel which contains
 * the sub editor of a specific {@link EventDefinition}.
 */
public class EventSettingsEditor extends JPanel implements SettingsEditor {

	/**
	 * Descriptor that registers this editor under the key "events".
	 */
	public static final SettingsEditorDescriptor<EventSettingsEditor> DESCRIPTOR = new SettingsEditorDescriptor<>(
			"events", EventSettingsEditor.class, false);

	private final XTPEnvironment environment;
	private final JPanel eventDefinitionPanel;

	private class EventTreePanel extends TreePanel {
		public EventTreePanel(TreeModel model) {
			super(model);
			tree.setRootVisible(false);
		}

		/**
		 * Gathers the names already used by definitions of the given type and hands them, with the
		 * base name, to UniqueNameUtil. Callers treat a null result as an abort and change
		 * nothing. Add passes true for initWithUniqueName and rename passes false.
		 */
		private String getUniqueName(EventType<?> eventType, String baseName, boolean initWithUniqueName) {
			Collection<String> currentNames = environment.getEventTreeModel().getNames(eventType);
			return UniqueNameUtil.createUniqueName(baseName, currentNames, initWithUniqueName, false,
					Messages.getString("EventSettingsEditor.thingType"), this);
		}

		/**
		 * A selected type yields a new definition from eventType.create, and a selected definition
		 * yields a copy of itself with the same type. Any other selection, such as the hidden
		 * root, does nothing. The suggested name is built from the "newEventNameFormat" message
		 * with the type's display name filled in.
		 */
		@Override
		public void handleAdd(Object selection) {
			EventDefinition<?> eventDefinition = null;

			EventType<?> eventType;

			if (selection instanceof EventType) {
				eventType = (EventType<?>) selection;
			} else if (selection instanceof EventDefinition) {
				eventDefinition = (EventDefinition<?>) selection;
				eventType = eventDefinition.getType();
			} else {
				eventType = null;
			}

			if (eventType != null) {
				String name = getUniqueName(eventType,
						MessageFormat.format(Messages.getString("EventSettingsEditor.newEventNameFormat"),
								eventType.getDisplayName()),
						true);
				if (name != null) {
					if (eventDefinition == null) {
						eventDefinition = eventType.create(environment, null);
						eventDefinition.setName(name);
					} else {
						// clone an existing settings
						eventDefinition = eventDefinition.copy(name);
					}
					// The definition is added through the event settings, but the tree path is
					// read from the tree model. If no path is found, the current selection is left
					// as it was.
					environment.getEventSettings().addEventDefinition(eventDefinition);

					// select new event
					TreePath path = environment.getEventTreeModel().getTreePath(eventDefinition);
					if (path != null) {
						tree.setSelectionPath(path);
					}
				}
			}
		}

		/**
		 * Only definitions can be removed, and only after the user answers yes to the confirmation
		 * dialog; types are never removed here.
		 */
		@Override
		public void handleRemove(Object selection) {
			if (selection instanceof EventDefinition) {
				int response = NiftyOptionPane.showConfirmDialog(this,
						Messages.getString("EventSettingsEditor.removeEventDefinitionDialogText"), //$NON-NLS-1$
						Messages.getString("EventSettingsEditor.removeEventDefinitionDialogTitle"), //$NON-NLS-1$
						JOptionPane.YES_NO_OPTION, "RemoveEventDefinitionDialog"); //$NON-NLS-1$
				if (response == JOptionPane.YES_OPTION) {
					environment.getEventTreeModel().removeEventDefinition((EventDefinition<?>) selection);
				}
			}
		}

		@Override
		public void handleRename(Object selection) {
			if (selection instanceof EventDefinition) {
				EventDefinition<?> eventDefinition = (EventDefinition<?>) selection;
				// The current name is the starting point, so the user edits the existing name
				// rather than a generated one.
				String name = getUniqueName(eventDefinition.getType(), eventDefinition.getName(), false);
				if (name != null) {
					environment.getEventTreeModel().renameEventDefinition(eventDefinition, name);

					// make sure that the selection is still valid
					TreePath path = environment.getEventTreeModel().getTreePath(eventDefinition);
					if (path != null) {
						tree.setSelectionPath(path);
					}
				}
			}
		}

		/**
		 * The dialog has a label spanning two columns, then one pre-checked box per default
		 * factory compatible with this environment, then one per XReader alert, then Restore and
		 * Cancel side by side on the last row.
		 */
		@Override
		public void handleRestoreDefaults() {
			final NiftyDialog dialog = new NiftyDialog(XTPEnvironment.findActiveFrame(),
					Messages.getString("EventSettingsEditor.restoreDefaultsDialogTitle"), true);

			JPanel panel = new JPanel(new Lameout());
			GBCHelper gbc = new GBCHelper();

			gbc.x(0).y(0).weightxy(1, 1).w(2).fillBoth().insets(2, 2, 2, 2);
			panel.add(new JLabel(Messages.getString("EventSettingsEditor.restoreDefaultsLabelText")), gbc); //$NON-NLS-1$

			gbc.insets(0, 0, 0, 0);

			// These two lists are kept parallel: check box i belongs to factory i. That is why an
			// incompatible factory is skipped before either add, so the indexes stay aligned.
			final List<JCheckBox> defaultEventCheckBoxes = new ArrayList<>();
			// factories in the same order as their check boxes
			final List<EventSettings.EventDefinitionFactory<? extends EventDefinition<?>>> defaultEventFactories = new ArrayList<>();
			for (EventSettings.EventDefinitionFactory<? extends EventDefinition<?>> factory : EventSettings.DEFAULT_EVENT_DEFINITION_FACTORIES) {
				if (!XTPEnvironment.isEventTypeCompatible(factory.eventType, environment)) {
					continue;
				}
				JCheckBox cb = new JCheckBox(MessageFormat.format(
						Messages.getString("EventSettingsEditor.restoreDefaultsCheckBoxFormat"), //$NON-NLS-1$
						factory.eventType.toString(), factory.getDisplayName()), true);
				defaultEventCheckBoxes.add(cb);
				defaultEventFactories.add(factory);
				gbc.addY(1);
				panel.add(cb, gbc);
			}

			// When parse returns null, the alert list is empty and no XReader check boxes are
			// added.
			XReaderSettings xreaderSettings = XReaderSettings.parse();
			final List<XReaderSettings.Alert> xreaderAlerts;
			if (xreaderSettings == null) {
				xreaderAlerts = Collections.emptyList();
			} else {
				xreaderAlerts = xreaderSettings.alerts;
			}
			// Every alert gets a box, so index i here matches xreaderAlerts.get(i) in the confirm
			// handler.
			final List<JCheckBox> xreaderCheckBoxes = new ArrayList<>();
			for (XReaderSettings.Alert a : xreaderAlerts) {
				JCheckBox cb = new JCheckBox(MessageFormat.format(
						Messages.getString("EventSettingsEditor.restoreXReaderDefaultsCheckBoxFormat"), //$NON-NLS-1$
						a.name), true);
				xreaderCheckBoxes.add(cb);
				gbc.addY(1);
				panel.add(cb, gbc);
			}

			// Weighty 0 and width 1 keep the button row compact, with the two buttons in columns 0
			// and 1.
			gbc.addY(1).weighty(0).w(1).insets(2, 2, 2, 2);
			JButton confirmButton = new JButton(Messages.getString("EventSettingsEditor.restoreButtonText")); //$NON-NLS-1$
			confirmButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// A second confirmation guards the replacement. If the user answers no,
					// nothing is replaced, but the dialog is still closed below.
					if (JOptionPane.YES_OPTION == NiftyOptionPane.showConfirmDialog(dialog,
							Messages.getString("EventSettingsEditor.reallyRestoreDialogText"), //$NON-NLS-1$
							Messages.getString("EventSettingsEditor.reallyRestoreDialogTitle"), //$NON-NLS-1$
							JOptionPane.YES_NO_OPTION, "realyRestore")) { //$NON-NLS-1$
						for (int i = 0; i < defaultEventCheckBoxes.size(); i++) {
							if (defaultEventCheckBoxes.get(i).isSelected()) {
								// Each checked factory builds a fresh definition, which replaces
								// the existing one in the tree model.
								environment.getEventTreeModel().replaceEventDefinition(
										defaultEventFactories.get(i).create(environment));
							}
						}
						for (int i = 0; i < xreaderCheckBoxes.size(); i++) {
							if (xreaderCheckBoxes.get(i).isSelected()) {
								XReaderSettings.Alert a = xreaderAlerts.get(i);
								// Each checked alert becomes a news definition with the alert's
								// name as its name and its Lucene query as the trigger. The
								// highlight color sets both the new and the old status tape
								// colors, but only when it is non-null. A sound source is set only
								// when a sound pathname is given.
								NewsEventDefinition xrNewsEventDefinition = new NewsEventDefinition(environment, null);
								xrNewsEventDefinition.setName(a.name);
								xrNewsEventDefinition.setTrigger(a.getLuceneQueryString());
								xrNewsEventDefinition.getStandardEventActions().addToStatusTape = a.actions.highlight;
								if (a.actions.highlightColor != null) {
									xrNewsEventDefinition.getStandardEventActions().statusTapeNewColor = a.actions.highlightColor;
									xrNewsEventDefinition.getStandardEventActions().statusTapeOldColor = a.actions.highlightColor;
								}
								xrNewsEventDefinition.getStandardEventActions().showDialog = a.actions.showDialog;
								xrNewsEventDefinition.getStandardEventActions().playSound = a.actions.playSound;
								String soundPath = a.actions.playSoundPathname;
								if (soundPath != null) {
									xrNewsEventDefinition.getStandardEventActions().soundSource = new SoundSource(
											new File(soundPath));
								}
								environment.getEventTreeModel().replaceEventDefinition(xrNewsEventDefinition);
							}
						}
					}
					// This runs whether or not the restore was confirmed.
					dialog.dispose();
				}
			});
			panel.add(confirmButton, gbc);

			gbc.addX(1);
			JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText")); //$NON-NLS-1$
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
				}
			});
			panel.add(cancelButton, gbc);
			dialog.getContentPane().add(panel, BorderLayout.CENTER);
			dialog.pack();
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
		}

		/**
		 * The center panel is emptied on every selection. A definition shows its editor, if
		 * createEditor returns one, and enables all actions, with add turned into copy. A type
		 * allows only add. Anything else disables everything.
		 */
		@Override
		public void handleSelection(Object selection) {
			Object selectedUserObject = selection;
			eventDefinitionPanel.removeAll();
			if (selectedUserObject instanceof EventDefinition) {
				EventDefinition<?> eventDefinition = (EventDefinition<?>) selectedUserObject;
				Component editor = eventDefinition.createEditor();
				if (editor != null) {
					eventDefinitionPanel.add(editor, BorderLayout.CENTER);
				}
				setAddEnabled(true);
				setAddTextToCopy(true);
				setRemoveEnabled(true);
				setRenameEnabled(true);
			} else if (selectedUserObject instanceof EventType<?>) {
				setAddEnabled(true);
				setAddTextToCopy(false);
				setRemoveEnabled(false);
				setRenameEnabled(false);
			} else {
				setAddEnabled(false);
				setAddTextToCopy(false);
				setRemoveEnabled(false);
				setRenameEnabled(false);
			}

			// The panel's children change after it is shown, so revalidate and repaint are needed
			// to lay out and draw the new editor.
			eventDefinitionPanel.revalidate();
			eventDefinitionPanel.repaint();
		}

	}

	/**
	 * The center panel is created before the tree panel, because the selection handler fills that
	 * panel.
	 */
	public EventSettingsEditor(XTPEnvironment environment) {
		this.environment = environment;
		setLayout(new BorderLayout());
		eventDefinitionPanel = new JPanel(new BorderLayout());
		add(createTreePanel(environment.getEventSettings()), BorderLayout.WEST);
		add(eventDefinitionPanel, BorderLayout.CENTER);
	}

	private JPanel createTreePanel(EventSettings eventSettings) {

		TreePanel tree = new EventTreePanel(environment.getEventTreeModel());
		// Single selection matches the handlers, which each act on one selected object. The
		// visible restore button is the way into handleRestoreDefaults.
		tree.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setRestoreButtonVisible(true);
		return tree;
	}

}
