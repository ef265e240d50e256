/*
 * Supplies a table header popup menu: the nested menu when the UIManager flag
 * CDTableHeaderPopupMenu.enabled is true, else the superclass's menu. The nested menu rebuilds all
 * its items on every show for the column under the click. It offers column resizing, a colour
 * dialog, a font style submenu, a sort reset, and one item per table column. Colour and font
 * changes go through the table's Style at the column's cell style index. Item enablement is set
 * from the current state after building and before the menu is displayed.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.FontUtilites;
import de.lorvivia.clienttoolkit.colorchooser.GeneralColorChooser;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableColumn;
import de.lorvivia.clienttoolkit.table.GeneralTableHeaderPopupMenuFactory;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.niftywindow.NiftyUtilities;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Style;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;

public class XTPTableHeaderPopupMenuFactory extends GeneralTableHeaderPopupMenuFactory {

	/**
	 * One instance serves repeated shows for its table, so each show starts by discarding the
	 * previous items.
	 */
	private static class CDTableHeaderPopupMenu extends JPopupMenu {
		private final GeneralTable table;

		public CDTableHeaderPopupMenu(GeneralTable table) {
			super();
			this.table = table;
		}

		public void show(Component invoker, int x, int y) {
			removeAll();

			// columnAtPoint gives -1 when no column is under the point. The index is final so
			// every listener built below acts on the column clicked for this show.
			final int columnViewIx = table.getTableHeader().columnAtPoint(new Point(x, y));

			JMenuItem resizeColumnItem = add(CTMessages.getString("GeneralTable.resizeColumnMenuText"));
			resizeColumnItem.setName("resizeColumnItem");
			resizeColumnItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					table.setColumnDefSize(columnViewIx, false);
				}
			});

			JMenuItem resizeAllColumnsItem = add(CTMessages
					.getString("GeneralTable.resizeAllColumnsMenuText"));
			resizeAllColumnsItem.setName("resizeAllColumnsItem");
			resizeAllColumnsItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					table.resizeAllColumns();
				}
			});

			addSeparator();

			JMenuItem columnColorsMenuItem = add(new JMenuItem(
					Messages.getString("CDTableHeaderPopupMenu.columnColorsMenuText")));
			columnColorsMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The dialog opens with the column's current colours. A null entry in the
					// result leaves that colour unchanged.
					Color[] colors = GeneralColorChooser.chooseDualColors(NiftyUtilities
							.getFrameOrDialogForComponent(table), getColumnBackground(columnViewIx),
							getColumnForeground(columnViewIx), Messages
									.getString("CDTableHeaderPopupMenu.columnColorsDialogTitle"),
							"columnColorsDialog");
					if (colors[0] != null)
						setColumnBackground(columnViewIx, colors[0]);
					if (colors[1] != null)
						setColumnForeground(columnViewIx, colors[1]);
				}
			});

			ActionListener fontActionHandler = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The style applied is read back from the clicked item's own font, so the font
					// each item is given below is what defines its style.
					EnumSet<FontUtilites.FontStyle> fontStyle = FontUtilites
							.getFontStyle(((JComponent) e.getSource()).getFont());
					setColumnFontStyle(columnViewIx, fontStyle);
				}
			};
			JMenu fontMenu = new JMenu(
					Messages.getString("CDTableHeaderPopupMenu.columnFontMenuText"));
			add(fontMenu);
			JMenuItem regularFontItem = fontMenu.add(Messages
					.getString("CDTableHeaderPopupMenu.regularFontMenuText"));
			regularFontItem.setName("regularColumnFontItem");
			regularFontItem.setFont(regularFontItem.getFont().deriveFont(Font.PLAIN));
			regularFontItem.addActionListener(fontActionHandler);
			JMenuItem boldFontItem = fontMenu.add(Messages
					.getString("CDTableHeaderPopupMenu.boldFontMenuText"));
			boldFontItem.setName("boldColumnFontItem");
			boldFontItem.setFont(boldFontItem.getFont().deriveFont(Font.BOLD));
			boldFontItem.addActionListener(fontActionHandler);
			JMenuItem italicFontItem = fontMenu.add(Messages
					.getString("CDTableHeaderPopupMenu.italicFontMenuText"));
			italicFontItem.setName("italicColumnFontItem");
			italicFontItem.setFont(italicFontItem.getFont().deriveFont(Font.ITALIC));
			italicFontItem.addActionListener(fontActionHandler);
			JMenuItem boldItalicFontItem = fontMenu.add(Messages
					.getString("CDTableHeaderPopupMenu.boldItalicFontMenuText"));
			boldItalicFontItem.setName("boldItalicColumnFontItem");
			boldItalicFontItem.setFont(boldItalicFontItem.getFont().deriveFont(Font.BOLD
					| Font.ITALIC));
			boldItalicFontItem.addActionListener(fontActionHandler);
			JMenuItem underlineFontItem = fontMenu.add(Messages
					.getString("CDTableHeaderPopupMenu.underlineFontMenuText"));
			underlineFontItem.setName("underlineColumnFontItem");
			underlineFontItem.setFont(FontUtilites.deriveFont(underlineFontItem.getFont(),
					EnumSet.of(FontUtilites.FontStyle.UNDERLINE)));
			underlineFontItem.addActionListener(fontActionHandler);
			// The underline item is built, wired and given an enabled state, but stays hidden.
			underlineFontItem.setVisible(false);

			addSeparator();

			JMenuItem disableSortItem = add(CTMessages
					.getString("GeneralTable.disableSortingMenuText"));
			disableSortItem.setName("disableSortItem");
			disableSortItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					GeneralRowSorter<?> sorter = table.getGeneralRowSorter();
					// Setting empty sort keys on the sorter, when one exists, is how sorting is
					// turned off.
					if (sorter != null)
						sorter.setSortKeys(Collections.emptyList());
				}
			});

			addSeparator();

			Enumeration<TableColumn> e = table.getColumnModel().getColumns();
			while (e.hasMoreElements()) {
				// The cast relies on every column in the model being a GeneralTableColumn.
				GeneralTableColumn column = (GeneralTableColumn) e.nextElement();
				JMenuItem menuItem = column.createMenuItem();
				menuItem.putClientProperty("menuClosedOnClick", Boolean.FALSE);
				// The clicked column's entry is marked bold and coloured with
				// XTP.titlePaneActiveForeground; with columnViewIx -1 no entry is marked.
				if (columnViewIx == table.convertColumnIndexToView(column.getModelIndex())) {
					menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
					menuItem.setForeground(UIManager.getColor("XTP.titlePaneActiveForeground"));
				}
				add(menuItem);
			}

			// A click outside any column disables single-column resizing.
			resizeColumnItem.setEnabled(columnViewIx != -1);
			resizeAllColumnsItem.setEnabled(table.getColumnCount() > 0);
			// Disabling sorting is offered only when a primary sort key exists and has an order.
			GeneralRowSorter.SortKey sortKey = table.getSortKey(0);
			disableSortItem.setEnabled(sortKey != null
					&& sortKey.getSortOrder() != GeneralSortOrder.UNSORTED);

			// Each style item is disabled when it matches the column's current style. E.g. a bold
			// column disables only the bold item, and regular is enabled whenever any style is
			// set.
			EnumSet<FontUtilites.FontStyle> fontStyle = getColumnFontStyle(columnViewIx);
			regularFontItem.setEnabled(!fontStyle.isEmpty());
			boldFontItem.setEnabled(!fontStyle.equals(EnumSet.of(FontUtilites.FontStyle.BOLD)));
			italicFontItem.setEnabled(!fontStyle.equals(EnumSet.of(FontUtilites.FontStyle.ITALIC)));
			boldItalicFontItem.setEnabled(!fontStyle.equals(EnumSet.of(FontUtilites.FontStyle.BOLD,
					FontUtilites.FontStyle.ITALIC)));
			underlineFontItem.setEnabled(!fontStyle.equals(EnumSet.of(FontUtilites.FontStyle.UNDERLINE)));

			super.show(invoker, x, y);
		}

		/**
		 * Each accessor below maps the view index to the model index and then to the descriptor's
		 * cell style index. Columns sharing a style index therefore share colours and fonts.
		 */
		private Color getColumnBackground(int columnViewIx) {
			Style style = (Style) table.getStyle();
			int cellStyleIx = style.getDescriptor().getColumnCellStyleIndex(
					table.convertColumnIndexToModel(columnViewIx));
			return style.getTableCellBackground(cellStyleIx);
		}

		private void setColumnBackground(int columnViewIx, Color color) {
			Style style = (Style) table.getStyle();
			int cellStyleIx = style.getDescriptor().getColumnCellStyleIndex(
					table.convertColumnIndexToModel(columnViewIx));
			style.setTableCellBackground(cellStyleIx, color);
		}

		private Color getColumnForeground(int columnViewIx) {
			Style style = (Style) table.getStyle();
			int cellStyleIx = style.getDescriptor().getColumnCellStyleIndex(
					table.convertColumnIndexToModel(columnViewIx));
			return style.getTableCellForeground(cellStyleIx);
		}

		private void setColumnForeground(int columnViewIx, Color color) {
			Style style = (Style) table.getStyle();
			int cellStyleIx = style.getDescriptor().getColumnCellStyleIndex(
					table.convertColumnIndexToModel(columnViewIx));
			style.setTableCellForeground(cellStyleIx, color);
		}

		private EnumSet<FontUtilites.FontStyle> getColumnFontStyle(int columnViewIx) {
			Style style = (Style) table.getStyle();
			int cellStyleIx = style.getDescriptor().getColumnCellStyleIndex(
					table.convertColumnIndexToModel(columnViewIx));
			return FontUtilites.getFontStyle(style.getTableCellFont(cellStyleIx));
		}

		private void setColumnFontStyle(int columnViewIx, EnumSet<FontUtilites.FontStyle> fontStyle) {
			Style style = (Style) table.getStyle();
			int cellStyleIx = style.getDescriptor().getColumnCellStyleIndex(
					table.convertColumnIndexToModel(columnViewIx));
			Font font = style.getTableCellFont(cellStyleIx);
			// The font is derived only when its style differs; otherwise the same font is written
			// back.
			if (!FontUtilites.getFontStyle(font).equals(fontStyle))
				font = FontUtilites.deriveFont(font, fontStyle);
			style.setTableCellFont(cellStyleIx, font);
		}

	}

	/**
	 * A null table gets no menu.
	 */
	public JPopupMenu createHeaderPopupMenu(GeneralTable table) {
		if (table == null)
			return null;
		return UIManager.getBoolean("CDTableHeaderPopupMenu.enabled") ? new CDTableHeaderPopupMenu(
				table) : super.createHeaderPopupMenu(table);
	}
}
