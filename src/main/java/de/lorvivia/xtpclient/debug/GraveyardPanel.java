/*
 * Provides a one-column debug table whose rows are rebuilt only when Refresh is pressed. The
 * action requests a garbage collection, asks the environment for its zombie array and replaces the
 * rows with one row per element's string form.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the zombie objects reported by the environment after a garbage collection.
 */
public class GraveyardPanel extends JPanel
{

  public GraveyardPanel(XTPEnvironment environment)
  {
    setLayout(new BorderLayout());

    GeneralTable table = new GeneralTable();

    DefaultTableModel model = (DefaultTableModel) table.getModel();
    // Drops any default columns so the table has exactly the single "Object" column.
    model.setColumnCount(0);
    model.addColumn("Object");

    add(new GeneralTableScrollPane(table), BorderLayout.CENTER);

    Action refreshAction = new AbstractAction("Refresh")
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // This is only a request to the JVM, made before reading so the list follows a collection
        // attempt.
        System.gc();
        Object[] zombies = environment.getZombies();
        // Existing rows are dropped first so each refresh shows only the current array; an empty
        // array leaves the table empty.
        model.setRowCount(0);
        for (int i=0; i < zombies.length; i++)
        {
          model.addRow(new Object[] { zombies[i].toString() });
        }
      }
    };
    add(new JButton(refreshAction), BorderLayout.SOUTH);
  }
}
