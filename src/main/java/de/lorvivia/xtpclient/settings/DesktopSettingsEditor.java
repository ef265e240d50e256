/*
 * Swing panel for editing DesktopSettings. Two check boxes and an item style combo box write their
 * values straight into the settings. When the work-in-progress flag is set, the panel also shows a
 * tree of toolbar configurations, with the default as root and one child per other configuration,
 * next to an ActiveItemSelector. Selecting a tree node loads that configuration into the selector.
 * Each selector change writes the items back into the configuration and refreshes the toolbar of
 * the desktop whose name equals the configuration ID. As a desktop listener, the panel adds and
 * removes tree nodes as desktops come and go.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.GeneralComboBox;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.beans.ActiveItemSelector;
import de.lorvivia.xtpclient.desktop.DesktopToolbarClock;
import de.lorvivia.xtpclient.desktop.DesktopToolbarConfig;
import de.lorvivia.xtpclient.desktop.DesktopToolbarDnDWrapper;
import de.lorvivia.xtpclient.desktop.DesktopToolbarItemDefinition;
import de.lorvivia.xtpclient.settings.DesktopSettings.ItemStyle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class DesktopSettingsEditor extends JPanel implements SettingsEditor, ChangeListener, XTPEnvironment.DesktopListener {
	public static final SettingsEditorDescriptor<DesktopSettingsEditor> DESCRIPTOR
			= new SettingsEditorDescriptor<DesktopSettingsEditor> ("desktop", DesktopSettingsEditor.class, false);

	private final XTPEnvironment environment;
	private final DesktopSettings settings;

	private ActiveItemSelector<DesktopToolbarItemDefinition> selector;
	private JTree desktopSelectorTree;

	private DSTreeModel treeModel;

	private final JCheckBox showTabExtensionsCB;
	private final JCheckBox showPanicButtonCB;

	/**
	 * Keeps its own reference to the root so that desktop nodes can be added and removed with the
	 * matching tree events, which the JTree needs to redraw.
	 */
	private class DSTreeModel extends DefaultTreeModel {
		private DefaultMutableTreeNode dsRoot;
		public DSTreeModel(DefaultMutableTreeNode root) {
			super(root);
			dsRoot = root;
		}
		/**
		 * getConfiguration creates the configuration if it is missing. With the work-in-progress
		 * flag off it returns the default, so the new node holds the same object as the root.
		 */
		public void addDesktop(XTPDesktop desktop) {
			DesktopToolbarConfig cfg = settings.getConfiguration(desktop.getName(), desktop.getTitle());
			DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(cfg);
			dsRoot.add(newNode);
			fireTreeNodesInserted(dsRoot, dsRoot.getPath(),
					new int[] {dsRoot.getIndex(newNode)}, new Object[] {newNode});
		}
		/**
		 * Looks the configuration up through getConfiguration, which may create it as a side
		 * effect. Only the first child whose user object equals it is removed; if none matches,
		 * nothing happens. The event reports index i, where the child sat before removal.
		 */
		public void removeDesktop(XTPDesktop desktop) {
			DesktopToolbarConfig cfg = settings.getConfiguration(desktop.getName(), desktop.getTitle());
			for (int i=0; i<dsRoot.getChildCount(); i++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)dsRoot.getChildAt(i);
				if (node.getUserObject().equals(cfg)) {
					dsRoot.remove(i);
					fireTreeNodesRemoved(dsRoot, dsRoot.getPath(), new int[] {i}, new Object[] {node});
					return;
				}
			}
		}
	}

	public DesktopSettingsEditor(XTPEnvironment environment) {
		this.environment = environment;
		settings = environment.getDesktopSettings();

		// Each check box starts from the stored value, and every click pushes the new state into
		// the settings at once.
		showTabExtensionsCB = new JCheckBox(Messages.getString("DesktopSettingsEditor.showTabExtensionsCheckBoxText")); //$NON-NLS-1$
		showTabExtensionsCB.setSelected(environment.getDesktopSettings().isTabExtensionsEnabled());
		showTabExtensionsCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DesktopSettingsEditor.this.environment.getDesktopSettings().setTabExtensionsEnabled(
						DesktopSettingsEditor.this.showTabExtensionsCB.isSelected());
			}
		});

		showPanicButtonCB = new JCheckBox(Messages.getString("DesktopSettingsEditor.showPanicButtonCheckBoxText")); //$NON-NLS-1$
		showPanicButtonCB.setSelected(environment.getDesktopSettings().isPanicButtonShown());
		showPanicButtonCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DesktopSettingsEditor.this.environment.getDesktopSettings().setPanicButtonShown(
						DesktopSettingsEditor.this.showPanicButtonCB.isSelected());
			}
		});

		// Must run before the listeners below are registered, because their callbacks call
		// refreshSelectorContent, which needs the tree and the selector to exist.
		initComponents();
		environment.addDesktopListener(this);
		settings.addDesktopSettingsListener(new DesktopSettings.DesktopSettingsListener() {
			@Override
			public void desktopSettingsChanged() {
			DesktopSettingsEditor.this.refreshSelectorContent();
			}
		});
	}

	private void initComponents() {
		// The root holds the default configuration and its children are the other configurations
		// in sorted order.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(settings.defaultToolbarConfig);
		for (DesktopToolbarConfig cfg : settings.getNonDefaultConfigurations()) {
			root.add(new DefaultMutableTreeNode(cfg));
		}
		treeModel = new DSTreeModel(root);
		desktopSelectorTree = new JTree(treeModel);
		desktopSelectorTree.setName("desktopSelectorTree"); //$NON-NLS-1$
		desktopSelectorTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		selector = new ActiveItemSelector<DesktopToolbarItemDefinition>(
				"Available Toolbar Items", "Active Toolbar Items") { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public void popupTriggered(MouseEvent mouseEvent,
					final DesktopToolbarItemDefinition selectedItem) {
		    	// Only clock items get a context menu. Its callbacks store the time zone ID, or
		    	// the color's RGB int as a string, as a parameter of that item in the selected
		    	// configuration.
		    	if (selectedItem != null
		    			&& selectedItem.getType() == DesktopToolbarClock.DEFAULT_DEFINITION.getType()) {
		    		new DesktopToolbarClock.ClockContextMenu(selectedItem) {
						@Override
						protected void setClockTimeZone(TimeZone newTimezone) {
							settings.changeToolbarItemParameter(getSelectedConfig(), selectedItem, "timezone", newTimezone.getID()); //$NON-NLS-1$
						}
		    			@Override
						protected void setClockForeground(Color newColor) {
		    				settings.changeToolbarItemParameter(getSelectedConfig(), selectedItem,
		    						"color", String.valueOf(newColor.getRGB())); //$NON-NLS-1$
		    			}
		    		}.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
		    	}
			}
		};
		selector.addChangeListener(this);
		selector.setItemDefaultable(false);
		selector.setWarningForAddAll("<html>The Desktop will become very wide if you add all Items.<br><br>"
				+"Do you really want to add all Items to the Desktops Toolbar?</html>");
		selector.setKeepAvailableItemsSorted(true);
		// The listener is registered before setSelectionRow(1), so the first selection already
		// fills the selector. If row 1 does not exist, getSelectedConfig later falls back to the
		// root.
		desktopSelectorTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				refreshSelectorContent();
			}
		});
		desktopSelectorTree.setSelectionRow(1);

		JLabel itemStyleLabel = new JLabel(Messages.getString("DesktopSettingsEditor.toolbarItemStyleLabelText")); //$NON-NLS-1$
		final GeneralComboBox<ItemStyle> itemStyleCombo = new GeneralComboBox<ItemStyle>(ItemStyle.values());
		itemStyleCombo.setSelectedItem(environment.getDesktopSettings().getToolbarItemStyle());
		// setToolbarItemStyle ignores a style equal to the current one. Several item events for
		// one combo change therefore cause at most one toolbar refresh.
		itemStyleCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				environment.getDesktopSettings().setToolbarItemStyle(
						itemStyleCombo.getSelectedItem());
			}
		});

		setLayout(new Lameout());
		GBCHelper gbc = new GBCHelper();

		JScrollPane sp = new JScrollPane(desktopSelectorTree);
		sp.setPreferredSize(new Dimension(100, 80));

		add(showTabExtensionsCB, gbc.xy(0,0).w(3).weightx(1).fillH().insets(2,2,2,2));
		add(showPanicButtonCB, gbc.addY(1));
		add(itemStyleLabel, gbc.addY(1).w(1).weightx(0).fillNone());
		add(itemStyleCombo, gbc.addX(1));
		// Without the work-in-progress flag, only the check boxes and the style combo are laid
		// out. The tree and selector are still built and kept up to date, but never added to the
		// panel.
		if (!XTPMain.wip_desktopSettings) return;
		add(Box.createHorizontalGlue(), gbc.addX(1).weightx(1).fillH());
		add(new JSeparator(SwingConstants.HORIZONTAL), gbc.x(0).addY(1).w(3));
		add(sp, gbc.addY(1));
		add(selector, gbc.addY(1).weighty(1).fillBoth());
	}

	/**
	 * Reloads the available items as the sorted catalog plus the multi-usable subset, then shows
	 * the active items of the selected configuration.
	 */
	private void refreshSelectorContent() {
		selector.setAvailableItems(settings.getAllAvailableDefinitions(), settings.getMultiusableDefinitions());
		selector.setSelectedItems(getSelectedConfig().getItems());
	}

	private XTPDesktop getSelectedDesktop() {
		DesktopToolbarConfig config = getSelectedConfig();
		for (XTPDesktop desktop : environment.getDesktops()) {
			if (desktop.getName().equals(config.getID())) return desktop;
		}
		return null;
	}

	/**
	 * If nothing is selected, it selects row 0 and returns the default. That selection fires the
	 * tree listener, which refreshes the selector against the root.
	 */
	private DesktopToolbarConfig getSelectedConfig() {
		DefaultMutableTreeNode selectedNode =
				(DefaultMutableTreeNode)desktopSelectorTree.getLastSelectedPathComponent();
		if (selectedNode != null) {
			return (DesktopToolbarConfig)selectedNode.getUserObject();
		} else {
			desktopSelectorTree.setSelectionRow(0);
			return settings.defaultToolbarConfig;
		}
	}

	/**
	 * The cast requires each matching desktop's title component to be a DesktopToolbarDnDWrapper.
	 */
	private void saveToSettingsAndRefreshToolbar() {
		DesktopToolbarConfig config = getSelectedConfig();
		config.setItems(selector.getSelectedItems());

		for (XTPDesktop desktop : environment.getDesktops()) {
			if (desktop.getName().equals(config.getID())) {
				((DesktopToolbarDnDWrapper)desktop.getTitleComponent()).getDesktopToolbar().refresh();
			}
		}

		selector.repaint();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		saveToSettingsAndRefreshToolbar();
	}

	@Override
	public void desktopAdded(XTPDesktop desktop) {
		treeModel.addDesktop(desktop);
	}

	@Override
	public void desktopRemoved(XTPDesktop desktop) {
		treeModel.removeDesktop(desktop);
	}
}
