package certa.mentor.tool;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Красная подсказка под неверно заполненным полем. Скрыта, пока проверка ее не покажет.
 */
public class ErrorLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public ErrorLabel(String text) {
		super(text);
		setForeground(Color.RED);
		setVisible(false);
	}
}
