package br.com.meldaria.reports.plugin.view.model;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of text rows under the given column names; cells are not editable, so a double
 * click selects a row instead of editing it.
 */
public class SimpleTableModel extends AbstractTableModel {

	private List<String[]> rows;
	private String[] columns;

	public SimpleTableModel(List<String[]> rows, String[] columns) {
		// Kept, not copied. add and remove change the caller's list, and changes made to it
		// elsewhere fire no event.
		this.rows = rows;
		this.columns = columns;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return columns[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		return rows.get(row)[column];
	}

	public void add(String[] row) {
		rows.add(row);
		// A new row is always last, e.g. with 3 rows before it, row 3 is announced.
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public void remove(int row) {
		rows.remove(row);
		fireTableRowsDeleted(row, row);
	}
}
