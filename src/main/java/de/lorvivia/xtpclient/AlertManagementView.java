/*
 * Shows an alert tree on the west and a scrollable panel in the centre, which the tree panel
 * fills. Each time Swing adds the view to a displayable hierarchy it registers a window with
 * AlertNetHandler, and removal releases it again. Exceptions during construction and in both
 * notify calls are logged as warnings, not thrown.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.alerts.AlertTreePanel;
import de.lorvivia.xtpclient.alerts.task.TaskData;
import de.lorvivia.xtpclient.net.AlertNetHandler;

import java.awt.BorderLayout;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * View for editing and managing alerts.
 */
public class AlertManagementView
extends XTPView {
	private static final Logger L = Logger.getLogger(AlertManagementView.class.getName());
	private static final Description<AlertManagementView> VIEW_DESCRIPTION = new Description<>(
			"alertmanagement",
			"AlertManagementView.viewName",
			AlertManagementView.class,
			EnumSet.of(Description.Flag.REQUIRES_EXPLICIT_ENABLE)
	);
	public static Description<AlertManagementView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}

	AlertTreePanel treePanel;
	JComponent rightPane;

	/**
	 * Create a new AlertManagementView.
	 */
	public AlertManagementView(XTPEnvironment environment,UElement viewEl) {
		super(environment,VIEW_DESCRIPTION);
		// A failure here is only logged, so the view may be constructed with parts missing.
		try {
			initComponents();
			loadSettings(viewEl);
			if(L.isLoggable(Level.FINER)) {
				L.finer("Creating AlertManagementView:"+viewEl);
			}
		} catch(Exception e) {
			L.log(Level.WARNING,"Unexpected Error",e);
		}
	}

	private void initComponents() {
		this.setLayout(new BorderLayout());
		rightPane = new JPanel();

		// The tree panel gets the right-hand pane and this view, and fills the pane when the tree
		// is used.
		treePanel = new AlertTreePanel(TaskData.createTreeNodes(), rightPane, this);
		this.add(treePanel, "West");
		this.add(new JScrollPane(rightPane), "Center");

	}

	@Override
	public void addNotify() {
		try {
			super.addNotify();
			// Paired with releaseWindow in removeNotify; each addNotify must be matched by one
			// removeNotify for the count in AlertNetHandler to stay balanced.
			AlertNetHandler.addWindow();
		} catch(Exception e) {
			L.log(Level.WARNING,"Unexpected Error",e);
		}
	}
	@Override
	public void removeNotify() {
		try {
			super.removeNotify();
			AlertNetHandler.releaseWindow();
		} catch(Exception e) {
			L.log(Level.WARNING,"Unexpected Error",e);
		}
	}
}
