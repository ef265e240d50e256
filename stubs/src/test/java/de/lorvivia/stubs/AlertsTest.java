package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import de.lorvivia.xtpclient.AlertManagementView;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.alerts.AlertTreePanel;
import de.lorvivia.xtpclient.alerts.task.SubTask;
import de.lorvivia.xtpclient.alerts.task.TaskData;
import de.lorvivia.xtpclient.alerts.task.TaskHeaderPanel;
import de.lorvivia.xtpclient.net.AlertNetHandler;

public class AlertsTest {
	/**
	 * As the Alerts settings tab does: Clone opens a SubTask whose save sends T, the stand-in
	 * lists the new task with R, a clone of it follows, and Delete sends D. The alert management
	 * view shows a task's editor when the task is chosen right after the Tasks root; there an edited
	 * task is saved and another, renamed too, cancelled, and neither asks to be stored when left.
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

		// an edited task asks to be stored before it is left; saved, it is left without a question,
		// and so is one whose change is cancelled
		assertEquals("", ClientHarness.severeLogged(() -> {
			TaskHeaderPanel saved = select(view, tree, 2);
			SwingUtilities.invokeAndWait(() -> often(saved).setSelectedItem(TaskData.LifeCyles.getValueByName('T')));
			SwingUtilities.invokeLater(() -> tree.setSelectionRow(1));
			assertTrue(ClientHarness.pressDialogButton("OK").contains("Task must be stored or canceled"));
			SwingUtilities.invokeAndWait(() -> ClientHarness.find(saved, JButton.class, b -> "Save Task".equals(b.getText())).doClick());
			TaskHeaderPanel cancelled = select(view, tree, 3);
			assertEquals(Character.valueOf('T'), saved.getTaskData().getLifeCycle());
			// a name typed and entered is stored as a change, and cancelled with the others
			String name = cancelled.toString();
			JFormattedTextField nameField = ClientHarness.find(cancelled, JFormattedTextField.class, f -> name.equals(f.getText()));
			SwingUtilities.invokeAndWait(() -> {
				nameField.setText("Renamed");
				nameField.postActionEvent();
			});
			assertEquals("Renamed", cancelled.toString());
			SwingUtilities.invokeAndWait(() -> {
				often(cancelled).setSelectedItem(TaskData.LifeCyles.getValueByName('T'));
				ClientHarness.find(cancelled, JButton.class, b -> "Cancel Changes".equals(b.getText())).doClick();
			});
			assertEquals("Once per Day", often(cancelled).getSelectedItem().toString());
			assertEquals(name + "|" + name, cancelled + "|" + nameField.getText());
			select(view, tree, 1);
		}));
	}

	/** Chooses the task in that row, as a click does, and waits for its editor; a question to store the task left stops it. */
	private static TaskHeaderPanel select(AlertManagementView view, JTree tree, int row) throws Exception {
		SwingUtilities.invokeLater(() -> tree.setSelectionRow(row));
		TaskHeaderPanel task = ((AlertTreePanel.TaskTreeNode) tree.getPathForRow(row).getLastPathComponent()).getTask();
		ClientHarness.waitFor("the task in row " + row, () -> ClientHarness.find(view, TaskHeaderPanel.class, p -> true) == task);
		return task;
	}

	/** The task's "alert how often" box. */
	private static JComboBox<?> often(TaskHeaderPanel task) {
		return ClientHarness.find(task, JComboBox.class, c -> c.getItemAt(0) == TaskData.LifeCyles.getValueByName('O'));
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
