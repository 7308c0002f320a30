package certa.mentor.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Модальный диалог параметров подключения.
 */
public class ConnectDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	final CommSettingsPanel comm = new CommSettingsPanel();
	final JCheckBox chkCalibration = new JCheckBox("Режим калибровки");
	final JButton btnOk = new JButton("Подключить");
	final JButton btnCancel = new JButton("Отмена");
	boolean accepted;

	ConnectDialog() {
		super(Main.frameInstance(), "Подключение", true);
		JPanel pnl = new JPanel(new MigLayout("", "[grow]", ""));
		pnl.add(comm, "wrap");
		pnl.add(chkCalibration, "wrap");
		pnl.add(btnOk, "split 2, al right, tag ok");
		pnl.add(btnCancel, "tag cancel");
		setContentPane(pnl);
		getRootPane().setDefaultButton(btnOk);

		// OK доступна только при верно заполненных полях; размер следует за видимыми полями
		comm.setListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnOk.setEnabled(comm.isDataValid());
				pack();
			}
		});
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!comm.isDataValid())
					return;
				comm.saveParams();
				comm.calibration = chkCalibration.isSelected();
				accepted = true;
				dispose();
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		comm.updatePortsList();
		comm.initControls();
		btnOk.setEnabled(comm.isDataValid());
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Показывает диалог и возвращает заполненную панель, или null, если подключение отменено.
	 */
	public static CommSettingsPanel showDialog() {
		ConnectDialog dlg = new ConnectDialog();
		dlg.setVisible(true);
		if (Main.frameInstance() != null)
			Main.frameInstance().endWait();
		return dlg.accepted ? dlg.comm : null;
	}
}
