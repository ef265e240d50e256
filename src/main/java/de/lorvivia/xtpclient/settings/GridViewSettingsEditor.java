/*
 * Builds a Swing panel that edits the shared GridViewSettings in place: a last-size check box, an
 * if-done mode combo box and, for each available action, a row of three combo boxes for mouse
 * button, click count and modifier keys. The listeners write straight into the settings or the
 * live Action objects, with no separate apply step. After each combo box selection,
 * postComboBoxItemChanged rechecks all actions for identical triggers, outlines clashing rows in
 * red, sets their isDoubleUsed flags and enables the click-count and modifier boxes only for
 * active actions.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class GridViewSettingsEditor extends JPanel implements SettingsEditor {

	public static final SettingsEditorDescriptor<GridViewSettingsEditor> DESCRIPTOR = new SettingsEditorDescriptor<>("grid", GridViewSettingsEditor.class, true);

	/**
	 * Taken once from a fresh combo box when the class is initialized, and restored whenever a row
	 * stops clashing.
	 */
	private static final Border BORDER_COMBOBOX_DEFAULT = new JComboBox<>().getBorder();
	private static final Border BORDER_COMBOBOX_HIGHLIGHT = new LineBorder(Color.RED);
	
	private final ViewSettingsEditor.IfDoneComboBox cbIfDone;
	private final JCheckBox cbLastSizeVisible = new JCheckBox(Messages.getString("GridViewSettingsEditor.showLastSizeCheckBoxText"));
	
	// one combo box per available action, indexed like availableActions
	private final JComboBox[] mouseButtonCBs;
	private final JComboBox[] clickCountCBs;
	private final JComboBox[] additionalButtonCBs;
	
	private final List<GridViewSettings.Action> availableActions;
	
	/**
	 * Keeps the Action its combo box belongs to. Only SELECTED events are handled, because a
	 * selection change also fires DESELECTED for the old item and the duplicate check would
	 * otherwise run twice.
	 */
	private abstract class AbstractActionItemListener implements ItemListener {
		private GridViewSettings.Action action;

		public abstract void itemSelected(ItemEvent e);
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				itemSelected(e);
				GridViewSettingsEditor.this.postComboBoxItemChanged();
			}
		}
		public AbstractActionItemListener(GridViewSettings.Action action) {
			super();
			this.action = action;
		}
		
		public GridViewSettings.Action getAction() {
			return action;
		}
	}
	
	/**
	 * Each widget receives its current value before its listener is attached, so the initial
	 * selection writes nothing back and runs no duplicate check.
	 */
	public GridViewSettingsEditor(XTPEnvironment environment) {
		cbLastSizeVisible.setName("cbShowLastSize");
		cbIfDone = new ViewSettingsEditor.IfDoneComboBox();
		cbIfDone.setName("gridViewIfDoneCB");
		
		this.availableActions = environment.getViewSettings().getGridViewSettings().getAvailableActions();
		int actionsCount = availableActions.size();
		mouseButtonCBs = new JComboBox[actionsCount];
		clickCountCBs = new JComboBox[actionsCount];
		additionalButtonCBs = new JComboBox[actionsCount];
		
		cbLastSizeVisible.setSelected(environment.getViewSettings().getGridViewSettings().isLastSizeVisible());
		cbLastSizeVisible.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				environment.getViewSettings().getGridViewSettings().setLastSizeVisible(cbLastSizeVisible.isSelected());
			}
		});
		
		
		cbIfDone.setIfDoneOrderCreationMode(environment.getViewSettings().getGridViewSettings().getIfDoneOrderCreationMode());
		cbIfDone.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				environment.getViewSettings().getGridViewSettings().setIfDoneOrderCreationMode(cbIfDone.getIfDoneOrderCreationMode());
			}
		});
		
		setLayout(new Lameout());
		GBCHelper gbc = new GBCHelper().insets(2, 2, 2, 2).west().y(0).x(1);
		add(cbLastSizeVisible, gbc.w(3).weightx(1.0).fillH());
		
		add(new JSeparator(), gbc.addY(1).w(4).x(0));
		
		add(new JLabel(Messages.getString("GridViewSettingsEditor.ifDoneLabelText")), gbc.addY(1).w(1).east().fillNone().weightx(0.0));
		add(cbIfDone, gbc.x(1).w(3).west().fillH().weightx(1.0));
		
		add(new JSeparator(), gbc.addY(1).w(4).x(0));
		
		add(new JLabel(Messages.getString("GridViewSettingsEditor.mouseButtonLabelText")),gbc.addY(1).x(1).weightx(0.0));
		add(new JLabel(Messages.getString("GridViewSettingsEditor.clickCountLabelText")),gbc.addX(1));
		add(new JLabel(Messages.getString("GridViewSettingsEditor.additionalLabelText")),gbc.addX(1));
		
		for(int i = 0; i<availableActions.size(); i++) {
			final GridViewSettings.Action currentAction = availableActions.get(i);
			
			add(new JLabel(currentAction.description), gbc.x(0).addY(1).w(1).east().fillNone().weightx(0.0));
			
			mouseButtonCBs[i] = new JComboBox<>(GridViewSettings.MOUSE_BUTTON_ENTRIES);
			mouseButtonCBs[i].setName("mouseButtonCB"+i);
			mouseButtonCBs[i].setSelectedItem(currentAction.trigger.mouseButton);
			mouseButtonCBs[i].addItemListener(new AbstractActionItemListener(currentAction) {
				@Override
				public void itemSelected(ItemEvent e) {
					// Assigns a field of the action's own trigger, which is a clone, so the
					// default stays intact for the reset button.
					getAction().trigger.mouseButton = (EnumEntry) e.getItem();
				}
			});
			
			clickCountCBs[i] = new JComboBox<>(GridViewSettings.CLICK_COUNT_ENTRIES);
			clickCountCBs[i].setName("clickCountCB"+i);
			clickCountCBs[i].setSelectedItem(currentAction.trigger.clickCount);
			clickCountCBs[i].addItemListener(new AbstractActionItemListener(currentAction) {
				@Override
				public void itemSelected(ItemEvent e) {
					getAction().trigger.clickCount = (EnumEntry) e.getItem();
				}
			});
			
			additionalButtonCBs[i] = new JComboBox<>(GridViewSettings.ADDITIONAL_BUTTON_ENTRIES);
			additionalButtonCBs[i].setName("additionalButtonCB"+i);
			additionalButtonCBs[i].setSelectedItem(currentAction.trigger.additionalButton);
			additionalButtonCBs[i].addItemListener(new AbstractActionItemListener(currentAction) {
				@Override
				public void itemSelected(ItemEvent e) {
					getAction().trigger.additionalButton = (EnumEntry) e.getItem();
				}
			});
			
			add(mouseButtonCBs[i], gbc.addX(1).fillH().weightx(1.0));
			add(clickCountCBs[i], gbc.addX(1));
			add(additionalButtonCBs[i], gbc.addX(1));
		}
		
		// applyDefaultTrigger swaps in a new trigger object, and each combo box is then set to
		// match. A box whose selection actually changes fires its listener, which writes the same
		// value into the new trigger and reruns the duplicate check; unchanged boxes fire nothing.
		JButton resetToDefault = new JButton(Messages.getString("GridViewSettingsEditor.resetToDefaultButtonText"));
		resetToDefault.setName("resetAllActionsToDefaultBtn");
		resetToDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Index i is also used for the combo box arrays, so this list must have the size
				// and order of the one the rows were built from.
				List<GridViewSettings.Action> actions = environment.getViewSettings().getGridViewSettings().getAvailableActions();
				for(int i=0; i < actions.size(); i++) {
					GridViewSettings.Action action = actions.get(i);
					action.applyDefaultTrigger();
					mouseButtonCBs[i].setSelectedItem(action.trigger.mouseButton);
					clickCountCBs[i].setSelectedItem(action.trigger.clickCount);
					additionalButtonCBs[i].setSelectedItem(action.trigger.additionalButton);
				}
			}
		});
		add(resetToDefault, gbc.addY(1).x(1).w(3).weightx(1.0));
		
		// Runs once so the initial outlines, enabled states and isDoubleUsed flags match the
		// current triggers, replacing any flag read from saved settings.
		postComboBoxItemChanged();
	}
	
	/**
	 * Clears every row first, so a resolved clash loses its outline and flag, then compares each
	 * action with every later one. Example with actions 0 and 2 both bound to a right single click
	 * without key: pair (0,2) is equal, so rows 0 and 2 turn red and both flags become true while
	 * row 1 stays plain.
	 */
	private void postComboBoxItemChanged() {
		// Reset all borders and double-use flags before all actions are rechecked
		for(int i = 0; i<availableActions.size(); i++) {
			setComboBoxesBorder(i, false);
			availableActions.get(i).isDoubleUsed = false;
		}
		for(int i = 0; i<availableActions.size(); i++) {
			// Compared by identity, which holds because the combo box items are the very objects
			// of MOUSE_BUTTON_ENTRIES.
			boolean isDeactivated = (EnumEntry)mouseButtonCBs[i].getSelectedItem() == GridViewSettings.MOUSE_BUTTON_DEACTIVATE;
			clickCountCBs[i].setEnabled(!isDeactivated);
			additionalButtonCBs[i].setEnabled(!isDeactivated);
			
			GridViewSettings.Action actionOne = availableActions.get(i);
			// A deactivated action is never flagged: it is skipped as the first of a pair, and as
			// the second it cannot equal an active trigger because the mouse buttons differ.
			if(!actionOne.trigger.mouseButton.equals(GridViewSettings.MOUSE_BUTTON_DEACTIVATE)) {
				for(int j = i+1; j<availableActions.size(); j++) {
					GridViewSettings.Action actionTwo = availableActions.get(j);
					if(actionOne.trigger.equals(actionTwo.trigger)) {
						setComboBoxesBorder(j, true);
						setComboBoxesBorder(i, true);
						
						actionOne.isDoubleUsed = true;
						actionTwo.isDoubleUsed = true;
					}
				}
			}
		}
	}
	
	private void setComboBoxesBorder(int actionIndex, boolean highlite) {
		Border border = null;
		if(highlite)
			border = BORDER_COMBOBOX_HIGHLIGHT;
		else
			border = BORDER_COMBOBOX_DEFAULT;
		mouseButtonCBs[actionIndex].setBorder(border);
		clickCountCBs[actionIndex].setBorder(border);
		additionalButtonCBs[actionIndex].setBorder(border);
	}
}
