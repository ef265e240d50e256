/*
 * Scroll pane for a GeneralTable that always shows its vertical scroll bar, keeps at least one row
 * tall and, unless the UIManager disables it, puts a button in the upper right corner that opens
 * the column menu.
 */
package de.lorvivia.clienttoolkit.table;

import de.lorvivia.clienttoolkit.GeneralScrollPane;
import de.lorvivia.clienttoolkit.XTPSkin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class GeneralTableScrollPane extends GeneralScrollPane {
    public static final Icon COL_BUTTON_ICON = XTPSkin.getInstance().getColButtonIcon();

    public JButton colButton;
    public GeneralTable table;

    public GeneralTableScrollPane(GeneralTable table) {
        super(table);
        this.table=table;
        setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        setLayout(new GeneralScrollPane.Layout() {
			@Override
            protected Dimension getMinimumContentSize(JScrollPane target) {
                Dimension minSize=super.getMinimumContentSize(target);
                // The minimum content height is one table row, whatever the parent layout
                // computes.
                minSize.height=table.getRowHeight();
                return minSize;
            }
        });

        // Only an explicit Boolean.FALSE disables the button; a missing key keeps it, and
        // colButton then stays null.
        if(UIManager.get("TableColumnMenuButton.enabled")==Boolean.FALSE) return;

        colButton=new JButton(COL_BUTTON_ICON);
       	colButton.setBackground(Color.black);
		colButton.setBorder((Border)UIManager.get("TableColumnMenuButton.border"));
		colButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The menu is rebuilt on each click, so it reflects the current columns and their
				// visibility.
				createColumnMenu().show(colButton,0,0);
			}
		});

        setCorner(JScrollPane.UPPER_RIGHT_CORNER,colButton);
    }

    protected JPopupMenu createColumnMenu() {
        return table.getGeneralColumnModel().makeColumnMenu(table);
    }
}
