package certa.mentor.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Enter запускает действие. Источник события - заданное поле, а если оно не задано, то
 * компонент, в котором нажали Enter.
 */
public class EnterHandler extends KeyAdapter {
	private final ActionListener action;
	private final JTextField field;

	public EnterHandler(ActionListener action, JTextField field) {
		this.action = action;
		this.field = field;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			action.actionPerformed(new ActionEvent(field != null ? field : e.getSource(),
					ActionEvent.ACTION_PERFORMED, "enter"));
	}
}
