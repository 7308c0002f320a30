package certa.mentor.tool;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Точка входа: открывает главное окно и хранит настройки программы между запусками.
 */
public class Main {

	/**
	 * Настройки в простом файле свойств в домашней папке пользователя. Каждое save* сразу
	 * записывает файл.
	 */
	public static class Props {
		private final File file;
		private final Properties values = new Properties();

		Props(File file) {
			this.file = file;
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				// файла еще нет: остаются значения по умолчанию
			}
		}

		public synchronized String getString(String key, String def) {
			return values.getProperty(key, def);
		}

		public int getInt(String key, int def) {
			return Utils.StringToIntDef(getString(key, null), def);
		}

		public boolean getBool(String key, boolean def) {
			String s = getString(key, null);
			return s == null ? def : Boolean.parseBoolean(s);
		}

		public synchronized void saveString(String key, String value) {
			values.setProperty(key, value == null ? "" : value);
			try (OutputStream out = new FileOutputStream(file)) {
				values.store(out, "ViCS Tool");
			} catch (IOException e) {
				System.err.println("Не удалось сохранить настройки: " + e);
			}
		}

		public void saveInt(String key, int value) {
			saveString(key, Integer.toString(value));
		}

		public void saveBool(String key, boolean value) {
			saveString(key, Boolean.toString(value));
		}
	}

	public static final Props props = new Props(new File(System.getProperty("user.home"), ".vics-tool.properties"));

	private static MainFrame frame;

	public static MainFrame frameInstance() {
		return frame;
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame = new MainFrame();
				// Окно открывается развернутым, если в настройках не сохранено обратное.
				if (!props.getBool(MainFrame.PROP_MAXIMIZE, true))
					frame.setExtendedState(Frame.NORMAL);
				frame.setVisible(true);
			}
		});
	}
}
