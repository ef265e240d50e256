/*
 * A Swing panel for editing the order line configurations held by the environment's
 * OrderLineSettings. The combo box picks a configuration, the checkbox sets its cancel mode, and
 * two ActiveItemSelectors edit its fields and exchanges. updateSettings copies currentSetting into
 * the widgets while updateLock is set, and every widget change event runs storeSettings to write
 * the widgets back into currentSetting. Switching the combo selection stores the old configuration
 * before the new one is loaded. The entry at index 0 cannot be renamed or deleted, and the reset
 * button is enabled only while it is selected.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.XTPComboBox;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Exchange.IteratorMode;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.beans.ActiveItemSelector;
import de.lorvivia.xtpclient.beans.ActiveItemSelector.CloneableItemContent;
import de.lorvivia.xtpclient.settings.OrderLineConfig.OrderLineField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OrderLineSettingsEditor extends JPanel implements ChangeListener,
		SettingsEditor {

	public static final SettingsEditorDescriptor<OrderLineSettingsEditor> DESCRIPTOR = new SettingsEditorDescriptor<OrderLineSettingsEditor>("orderLines", OrderLineSettingsEditor.class, true);

	/**
	 * Wraps an OrderLineField so the selector shows its display name. Equality and hash code come
	 * from the wrapped field, so a freshly built wrapper, such as the default item made in
	 * updateSettings, equals the wrapper of the same field in the available list.
	 */
	public final static class FieldItemContent extends CloneableItemContent<FieldItemContent>{

		private final OrderLineField field;

		public FieldItemContent(OrderLineField field) {
			this.field = field;
		}

		@Override
		public String toString() {
			return field.getDisplayName();
		}

		@Override
		public FieldItemContent clone() {
			return new FieldItemContent(this.field);
		}

		@Override
		public int hashCode() {
			return field.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj) {
				return true;
			}
			if(obj == null) {
				return false;
			}
			if(getClass() != obj.getClass()) {
				return false;
			}
			FieldItemContent other = (FieldItemContent) obj;
			return field.equals(other.field);
		}
	}

	/**
	 * Wraps one exchange symbol; toString returns the symbol itself, which convertToStringList
	 * uses to read it back.
	 */
	public static class StringItemContent extends CloneableItemContent<StringItemContent>{

		private final String value;

		public StringItemContent(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		@Override
		public StringItemContent clone() {
			return new StringItemContent(value);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// A null value contributes 0, so its hash is 31 * 1 + 0 = 31; equals likewise treats
			// two null values as equal.
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(getClass() != obj.getClass())
				return false;
			StringItemContent other = (StringItemContent) obj;
			if(value == null) {
				if(other.value != null)
					return false;
			}
			else if(!value.equals(other.value))
				return false;
			return true;
		}

	}
	/**
	 * Its configuration list is kept aligned index by index with the combo model by the add and
	 * delete buttons.
	 */
	private final OrderLineSettings orderLineSettings;

	/**
	 * Configuration shown in the widgets; while it is null, updateSettings and storeSettings do
	 * nothing.
	 */
	private OrderLineConfig currentSetting;
	private XTPComboBox comb_view;
	private JButton bt_add, bt_del, bt_reset;
	private JCheckBox cancelModeEnabledCheckBox;
	private ActiveItemSelector<FieldItemContent> fieldSelector;
	private ActiveItemSelector<StringItemContent> exchangeSelector;

	/**
	 * Set while updateSettings fills the widgets, so change events fired during loading do not
	 * write half-loaded widget state back into currentSetting.
	 */
	private boolean updateLock;

	public OrderLineSettingsEditor(XTPEnvironment environment) {
		super(new BorderLayout());
		// The settings must be fetched before initComponents builds the combo from them;
		// updateSettings then fills the widgets for the initial selection.
		orderLineSettings = environment.getOrderLineSettings();
		initComponents();
		updateSettings();
	}

	private void initComponents() {
		int item = 0;
		comb_view = new XTPComboBox(orderLineSettings
				.getOrderLineConfigs().toArray());
		currentSetting = (OrderLineConfig) comb_view.getSelectedItem();
		cancelModeEnabledCheckBox = new JCheckBox(Messages.getString("OrderLineSettingsEditor.cancelModeEnabledCheckBoxText")); //$NON-NLS-1$
		cancelModeEnabledCheckBox.addChangeListener(this);
		fieldSelector = new ActiveItemSelector<FieldItemContent>(
				Messages.getString("OrderLineSettingsEditor.availableColumnsLabelText"), //$NON-NLS-1$
				Messages.getString("OrderLineSettingsEditor.activeColumnsLabelText")); //$NON-NLS-1$
		fieldSelector.addChangeListener(this);
		exchangeSelector = new ActiveItemSelector<StringItemContent>(
				Messages.getString("OrderLineSettingsEditor.availableExchangesLabelText"), //$NON-NLS-1$
				Messages.getString("OrderLineSettingsEditor.activeExchangesLabelText")); //$NON-NLS-1$
		exchangeSelector.addChangeListener(this);
		comb_view.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				Object o = comb_view.getSelectedItem();
				// An edited combo text arrives as a String rather than a configuration; it becomes
				// the new name of currentSetting, and the configuration object is selected again.
				if(o instanceof String) {
					if(currentSetting != null) {
						currentSetting.name = (String)o;
						comb_view.setSelectedItem(currentSetting);
					}
				}
				else {
					// Stores the widgets into the previous configuration before currentSetting is
					// replaced and the widgets are reloaded.
					storeSettings();
					currentSetting = (OrderLineConfig) comb_view.getSelectedItem();
					updateSettings();
					// Index 0 is the fixed entry: it is not editable or deletable, but it can be
					// reset.
					comb_view.setEditable(comb_view.getSelectedIndex() > 0);
					bt_del.setEnabled(comb_view.getSelectedIndex() > 0);
					bt_reset.setEnabled(comb_view.getSelectedIndex() == 0);
				}
			}
		});
		bt_add = new JButton(new AbstractAction(Messages.getString("OrderLineSettingsEditor.addButtonText")) { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				// Inserts before the current selection but never at index 0. For example, with
				// nothing selected (-1) or index 0 selected, the new entry goes to 1; with index 3
				// selected, it goes to 3 and the old entry moves to 4. The same index is used in
				// the list and in the model.
				int newpos = comb_view.getSelectedIndex();
				if(newpos < 1) {
					newpos = 1;
				}
				OrderLineConfig newsetting = new OrderLineConfig(Messages.getString("OrderLineSettingsEditor.newOrderLineConfigName")); //$NON-NLS-1$
				orderLineSettings.getOrderLineConfigs().add(newpos, newsetting);
				((DefaultComboBoxModel)comb_view.getModel()).insertElementAt(newsetting, newpos);
				comb_view.setSelectedIndex(newpos);
			}
		});
		bt_del = new JButton(new AbstractAction(Messages.getString("OrderLineSettingsEditor.removeButtonText")) { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				int selindex = comb_view.getSelectedIndex();
				// No selection (-1) and the fixed entry (0) are never removed.
				if(selindex < 1) {
					return;
				}
				orderLineSettings.getOrderLineConfigs().remove(selindex);
				((DefaultComboBoxModel)comb_view.getModel()).removeElementAt(selindex);
			}
		});
		bt_del.setEnabled(false);
		bt_reset = new JButton(new AbstractAction(Messages.getString("OrderLineSettingsEditor.resetButtonText")) { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				// After the defaults are restored, the widgets are reloaded from currentSetting
				// and listeners are notified.
				orderLineSettings.resetDefault();
				updateSettings();
				orderLineSettings.fireChanged(currentSetting);
			}
		});

		GBCHelper gbc = new GBCHelper();
		JPanel panelCtrl = new JPanel(new Lameout());
		// All controls share one row; only the combo gets extra width.
		panelCtrl.add(new JLabel(Messages.getString("OrderLineSettingsEditor.styleNameLabelText")), gbc.xy(item, 0).insets(1, 1, 1, 1)); //$NON-NLS-1$
		panelCtrl.add(comb_view, gbc.addX(1).weightx(1).fillBoth());
		panelCtrl.add(bt_add, gbc.addX(1).weightx(0));
		panelCtrl.add(bt_del, gbc.addX(1));
		panelCtrl.add(bt_reset, gbc.addX(1));
		add(panelCtrl, BorderLayout.NORTH);

		// Fields get the larger share: the divider is set at 80% and 90% of any resize goes to the
		// top selector.
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, fieldSelector, exchangeSelector);
		split.setDividerLocation(0.8d);
		split.setResizeWeight(0.9d);
		split.setContinuousLayout(true);

		JPanel configPanel = new JPanel(new Lameout());
		// A fresh helper stacks the rows in one column; only the split pane grows vertically.
		configPanel.add(new JSeparator(), (gbc = new GBCHelper().xy(0, 0).weightx(1).fillH()));
		configPanel.add(cancelModeEnabledCheckBox, gbc.addY(1));
		configPanel.add(split, gbc.addY(1).weighty(1).fillBoth());
		add(configPanel, BorderLayout.CENTER);
	}

	/**
	 * Makes one wrapper per string in iteration order; an empty collection gives an empty list.
	 */
	private static List<StringItemContent> convertToStringItemContentList(Collection<String> strings) {
		List<StringItemContent> list = new ArrayList<StringItemContent>();
		for(String s: strings) {
			list.add(new StringItemContent(s));
		}
		return list;
	}

	private static List<FieldItemContent> convertToFieldItemContents(Collection<OrderLineField> fields) {
		List<FieldItemContent> list = new ArrayList<FieldItemContent>();
		for(OrderLineField field: fields) {
			list.add(new FieldItemContent(field));
		}
		return list;
	}

	private static List<OrderLineField> convertToFields(Collection<FieldItemContent> items) {
		List<OrderLineField> list = new ArrayList<OrderLineField>();
		for(FieldItemContent item: items) {
			list.add(item.field);
		}
		return list;
	}

	/**
	 * Reads each symbol back through toString.
	 */
	private static List<String> convertToStringList(Collection<StringItemContent> items) {
		List<String> list = new ArrayList<String>();
		for(StringItemContent item: items) {
			list.add(item.toString());
		}
		return list;
	}

	private void updateSettings() {
		if(currentSetting == null) {
			return;
		}
		updateLock = true;
		cancelModeEnabledCheckBox.setSelected(currentSetting.isCancelModeEnabled());
		// All fields are offered; the permanent fields are passed to the selector separately from
		// the configuration's own selection.
		fieldSelector.setAvailableItems(convertToFieldItemContents(OrderLineConfig.getAllFields()));
		fieldSelector.setSelectedItems(convertToFieldItemContents(currentSetting.fields), convertToFieldItemContents(OrderLineConfig.getPermanentFields()));
		fieldSelector.setDefaultItem(new FieldItemContent(currentSetting.defaultField));
		List<String> tradeableExchangeIDs = new ArrayList<String>();
		// Symbols are copied into a local list while holding the exchanges lock, so the selectors
		// are filled after the lock is released.
		synchronized(Exchange.getExchangesLock()) {
			for(Iterator<Exchange> it = Exchange.getExchangeIterator(IteratorMode.EVER_TRADEABLE_BY_USER_NON_LOAN); it.hasNext(); ) {
				Exchange exchange = it.next();
				tradeableExchangeIDs.add(exchange.getSymbol());
			}
		}
		exchangeSelector.setAvailableItems(convertToStringItemContentList(tradeableExchangeIDs));
		exchangeSelector.setSelectedItems(convertToStringItemContentList(currentSetting.exchangeIDs));
		updateLock = false;
	}

	private void storeSettings() {
		// Skipped while updateLock is set, which covers the change events raised by updateSettings
		// itself.
		if(currentSetting == null || updateLock) {
			return;
		}
		// Cancel mode and the default field are written on every call, but without a notification.
		currentSetting.setCancelModeEnabled(cancelModeEnabledCheckBox.isSelected());
		List<OrderLineField> newFields = convertToFields(fieldSelector.getSelectedItems());
		List<String> newExchangeIDs = convertToStringList(exchangeSelector.getSelectedItems());
		currentSetting.defaultField = fieldSelector.getDefaultItem().field;
		// List.equals compares in order, so reordering columns [A, B] to [B, A] counts as a change
		// and fires, while toggling only the checkbox fires nothing.
		if(!currentSetting.fields.equals(newFields) || !currentSetting.exchangeIDs.equals(newExchangeIDs)) {
			currentSetting.fields = newFields;
			currentSetting.exchangeIDs = newExchangeIDs;
			orderLineSettings.fireChanged(currentSetting);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		storeSettings();
	}

}
