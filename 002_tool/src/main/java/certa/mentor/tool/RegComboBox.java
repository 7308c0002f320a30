package certa.mentor.tool;

import javax.swing.JComboBox;

/**
 * Список выбора нового значения регистра; пустой первый элемент означает "не менять".
 */
public class RegComboBox extends JComboBox<String> {
	private static final long serialVersionUID = 1L;

	public RegComboBox(String[] items) {
		super(items);
	}
}
