/*
 * A white panel with a light gray border that looks like a button, with the text on the left, an
 * optional icon on the right and a hand cursor. It listens to its own mouse events to darken the
 * border on hover while enabled and to restore it on exit, and setEnabled grays the text. It
 * handles no clicks itself, so callers add their own listeners.
 */
package br.com.meldaria.reports.plugin.view.api;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StyledButton extends JPanel implements MouseListener {

	private JLabel textLbl;
	private JLabel iconLbl;

	public StyledButton(String text, ImageIcon icon, String tooltip) {

		setLayout(new BorderLayout());
		setToolTipText(tooltip);

		// Text is left aligned when an icon is given and centred when it is not.
		textLbl = new JLabel(text, icon != null ? JLabel.LEFT : JLabel.CENTER);
		textLbl.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

		add(textLbl, BorderLayout.WEST);
		iconLbl = new JLabel(icon, JLabel.RIGHT);
		iconLbl.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
		add(iconLbl, BorderLayout.EAST);
		setBorder(BorderFactory.createLineBorder(Color.lightGray));
		setBackground(Color.white);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(this);
	}

	@Override
	public void setEnabled(boolean state) {
		super.setEnabled(state);
		if (state) {
			textLbl.setForeground(Color.BLACK);
		} else {
			textLbl.setForeground(Color.GRAY);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (isEnabled()) {
			setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Restores the border whatever the enabled state, so it does not stay dark when the button
		// is disabled during a hover.
		setBorder(BorderFactory.createLineBorder(Color.lightGray));
	}

}
