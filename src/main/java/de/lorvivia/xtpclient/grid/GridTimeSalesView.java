/*
 * Shows time-and-sales data as a compact grid whose columns are sized to their content. Every
 * table model change schedules setIdealColumnWidth on the event queue, and that method measures
 * row 0 and raises the width remembered for each model column. getPreferredSize sums those widths,
 * so the whole view is as wide as its columns plus a scroll bar.
 */
package de.lorvivia.xtpclient.grid;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.TimeSalesView;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** "Grid" variant of {@link TimeSalesView} */
public class GridTimeSalesView extends TimeSalesView {
	/**
	 * Holds the remembered width for each model column and is created on the first measurement.
	 * Entries only grow, so a column never shrinks when narrower values arrive.
	 */
	private int[] idealWidths = null;

	public GridTimeSalesView(XTPEnvironment environment) {
		super(environment,null);

		// set ideal column widths
		getStyledTable().getModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// Deferred with invokeLater so measuring runs after the current model event has
				// finished being dispatched.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setIdealColumnWidth();
					}
				});
			}
		});
		JTableHeader header = getStyledTable().getTableHeader();
		// With user resizing off, the widths set by setIdealColumnWidth stay as computed.
		header.setResizingAllowed(false);

		// add 'min size' combo box UI
		controlPanel.removeAll();
		// The inherited controls are removed first, so the panel holds only the min-size label and
		// its combo box.
		GBCHelper gbc = new GBCHelper();
		controlPanel.add(new JLabel(Messages.getString("GridTimeSalesView.minSizeLabelText")), (gbc.insets(2, 9, 2, 1).x(0).y(0)));
		controlPanel.add(comb_minSize, (gbc.insets(2, 1, 2, 1).x(1).y(0)));
	}

	/**
	 * Left empty so this view never builds an exchange picker.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void recreateExchangePicker(InstrumentExchange ie) {
		// disable exchange picker
	}

	/** recalculates the column's ideal width from renderer and values; */
	public void setIdealColumnWidth() {
		GeneralTable table = getStyledTable();
		if (table==null) return;
		if (table.getRowCount()==0) return;

		TableColumnModel columns = table.getColumnModel();
		if (columns==null) return;

		if (idealWidths==null)
			idealWidths = new int[columns.getColumnCount()];

		for (int c=0; c<table.getColumnCount(); c++) {
			TableColumn column = table.getColumn(c);
			int columnIndex = column.getModelIndex();
			// Only row 0 is measured. The renderer is asked with view column c, but the value is
			// fetched by model index, so moved columns still get their own value.
			TableCellRenderer renderer = table.getCellRenderer(0, c);
			Component component = renderer.getTableCellRendererComponent(table, model.getValueAt(0, columnIndex), false, false, 0, c);
			idealWidths[columnIndex] = Math.max(idealWidths[columnIndex], component.getMinimumSize().width);

			column.setPreferredWidth(idealWidths[columnIndex]);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// Before any row has been measured, the width is estimated from a sample text in the
		// view's font.
		if (idealWidths==null) {
			FontMetrics fm = getFontMetrics(getFont());
			int w = fm.stringWidth ("24:44:44 9999 @ 6666.6666");
			return new Dimension(w, super.getPreferredSize().height);
		}

		int w = 0;
		for (int i : idealWidths)
			w += i;
		// Adds the look-and-feel scroll bar width plus 4 pixels. For example, widths 60, 40 and 80
		// with a 17-pixel bar give 201.
		w += UIManager.getInt("ScrollBar.width") + 4;
		return new Dimension(w, super.getPreferredSize().height);
	}
}
