package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import de.lorvivia.xtpclient.AlertManagementView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.alerts.task.SubTask;
import de.lorvivia.xtpclient.alerts.task.TaskData;
import de.lorvivia.xtpclient.alerts.task.TaskHeaderPanel;
import de.lorvivia.xtpclient.net.AlertNetHandler;

public class AlertsTest {
	/**
	 * As the Alerts settings tab does: Clone opens a SubTask whose save sends T, the stand-in
	 * lists the new task with R, a clone of it follows, and Delete sends D. The alert management
	 * view shows a task's editor when the task is chosen right after the Tasks root.
	 */
	@Test
	public void tasksAreAddedListedClonedAndRemovedThroughAlertNetHandler() throws Exception {
		ClientHarness.startClient("tbmx.client.alerts.subscription.enabled=true");
		XTPEnvironment env = ClientHarness.login("demo", "demo");
		SwingUtilities.invokeAndWait(AlertNetHandler::addWindow);

		TaskData master = task("system", "PriceAbove");
		saveClone(master, "SapAbove");
		TaskData added = find("demo", "SapAbove");
		assertEquals(master.getId(), added.getMasterTaskId());
		saveClone(added, "SapAboveCopy");
		assertEquals(master.getId(), task("demo", "SapAboveCopy").getMasterTaskId());

		AlertNetHandler.sendDeleteTaskPerQueue(added);
		ClientHarness.waitFor("the removed task to go", () -> find("demo", "SapAbove") == null);
		assertNotNull(find("demo", "SapAboveCopy"));

		AlertManagementView view = ClientHarness.openView(env, AlertManagementView.getViewDescription());
		JTree tree = ClientHarness.find(view, JTree.class, t -> true);
		SwingUtilities.invokeAndWait(() -> {
			tree.setSelectionRow(0);
			tree.setSelectionRow(1);
		});
		assertNotNull(ClientHarness.find(view, TaskHeaderPanel.class, p -> true));
	}

	private static void saveClone(TaskData original, String name) throws Exception {
		SubTask[] window = new SubTask[1];
		SwingUtilities.invokeAndWait(() -> window[0] = new SubTask(original, false));
		SwingUtilities.invokeAndWait(() -> ((JTextField) ClientHarness.find(window[0], "nameJTF")).setText(name));
		// Save is refused until the instrument lookup has answered; then it locks the window.
		ClientHarness.waitFor("task " + name, () -> {
			try {
				SwingUtilities.invokeAndWait(() -> ((JButton) ClientHarness.find(window[0], "saveBT")).doClick());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return find("demo", name) != null;
		});
	}

	private static TaskData task(String owner, String name) throws Exception {
		ClientHarness.waitFor("task " + name, () -> find(owner, name) != null);
		return find(owner, name);
	}

	private static TaskData find(String owner, String name) {
		TaskData[] found = new TaskData[1];
		try {
			SwingUtilities.invokeAndWait(() -> found[0] = TaskData.getValidTaskData(owner, name));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return found[0];
	}
}
