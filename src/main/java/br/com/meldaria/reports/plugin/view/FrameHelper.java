/*
 * Static Swing helpers that wrap components in single-row or single-column GridLayout panels
 * padded with empty borders, add components to an existing panel, and switch a window between the
 * wait and default cursor. Overloads without some border arguments delegate to a fuller overload
 * with zeros, so all padding is applied in one place.
 */
package br.com.meldaria.reports.plugin.view;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class FrameHelper {
	public static JPanel toHBox(JComponent... components) {
		return toHBox(0, 0, components);
	}

	/**
	 * Each component gets one equal-width cell. The arguments arrive as top, bottom, left, right
	 * and are reordered into the top, left, bottom, right order that createEmptyBorder expects.
	 */
	public static JPanel toHBox(int topBorder, int bottomBorder, int leftBorder, int rightBorder, JComponent... components) {
		JPanel pnl = new JPanel(new GridLayout(1, components.length));
		pnl.setBorder(BorderFactory.createEmptyBorder(topBorder, leftBorder, bottomBorder, rightBorder));

		for (JComponent comp : components)
			pnl.add(comp);

		return pnl;
	}

	public static JPanel toHBox(int leftBorder, int rightBorder, JComponent... components) {
		return toHBox(0, 0, leftBorder, rightBorder, components);
	}

	public static JPanel toVBox(JComponent... components) {
		return toVBox(0, 5, components);
	}

	public static JPanel toVBox(int topBorder, int bottomBorder, JComponent... components) {
		JPanel pnl = new JPanel();
		pnl.setLayout(new GridLayout(components.length, 1));
		pnl.setBorder(BorderFactory.createEmptyBorder(topBorder, 0, bottomBorder, 0));

		for (JComponent comp : components)
			pnl.add(comp);

		return pnl;
	}

	public static void addComponents(JPanel panel, JComponent... components) {
		for (JComponent comp : components)
			panel.add(comp);
	}

	public static void setBusyCursor(Window frame, boolean flag) {
		if (flag)
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		else
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
}
