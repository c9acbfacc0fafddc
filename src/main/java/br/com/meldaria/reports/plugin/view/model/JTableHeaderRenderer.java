package br.com.meldaria.reports.plugin.view.model;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer that draws through the table's own header renderer, so it keeps its look, and
 * applies the alignment given by setHorizontalAlignment.
 */
public class JTableHeaderRenderer extends DefaultTableCellRenderer {

	private TableCellRenderer headerRenderer;

	public JTableHeaderRenderer(JTable table) {
		// Taken once, at construction. The table must already have a header, and later changes of
		// its default renderer are not seen.
		headerRenderer = table.getTableHeader().getDefaultRenderer();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component c = headerRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// A non-label component keeps the header renderer's own alignment.
		if (c instanceof JLabel) {
			((JLabel) c).setHorizontalAlignment(getHorizontalAlignment());
		}
		return c;
	}
}
