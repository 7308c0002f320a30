package certa.mentor.tool;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Панель, которая видна, пока контроллер не подключен.
 */
public class IntroPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public IntroPanel() {
		super(new MigLayout("", "push[]push", "push[]push"));
		add(new JLabel("<html><center><b>" + MainFrame.TITLE + "</b><br><br>"
				+ "Нажмите «Подключить...», чтобы подключиться к контроллеру.</center></html>"));
	}
}
