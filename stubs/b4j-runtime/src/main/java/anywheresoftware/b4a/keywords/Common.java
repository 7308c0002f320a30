package anywheresoftware.b4a.keywords;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import javafx.application.Platform;

/**
 * Stand-in runtime: the language's keywords that the generated modules call.
 */
public class Common {
	public static final boolean True = true;
	public static final boolean False = false;
	public static final Object Null = null;
	public static final FileHelper File = new FileHelper();
	public static double Density = 1;

	private static final Random random = new Random();
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Sleep");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Files; the assets folder is "Files/" on the class path.
	 */
	public static class FileHelper {
		private static final String ASSETS = "AssetsDir";

		public String getDirAssets() {
			return ASSETS;
		}

		public InputStream OpenInput(String dir, String fileName) throws FileNotFoundException {
			if (!dir.equals(ASSETS))
				return new FileInputStream(new java.io.File(dir, fileName));
			InputStream in = Common.class.getResourceAsStream("/Files/" + fileName);
			if (in == null)
				throw new FileNotFoundException(fileName);
			return in;
		}
	}

	public static void setDensity(double dpi) {
		Density = dpi / 96;
	}

	public static void Log(String message) {
		System.out.println(message);
	}

	public static void LogDebug(String message) {
		System.out.println(message);
	}

	public static char Chr(int code) {
		return (char) code;
	}

	/**
	 * A random whole number from min (included) to max (excluded).
	 */
	public static int Rnd(int min, int max) {
		return min + random.nextInt(max - min);
	}

	/**
	 * Resumes the sub on the UI thread after ms milliseconds; the caller returns meanwhile.
	 */
	public static void Sleep(final BA ba, final BA.ResumableSub rsub, int ms) {
		timer.schedule(() -> ba.runOnUiThread(() -> {
			try {
				rsub.resume(ba, null);
			} catch (Exception e) {
				BA.printException(e, true);
			}
		}), ms, TimeUnit.MILLISECONDS);
	}

	public static boolean Not(boolean value) {
		return !value;
	}

	public static List ArrayToList(Object[] items) {
		List l = new List();
		l.Initialize();
		for (Object o : items)
			l.Add(o);
		return l;
	}

	/**
	 * Calls the sub of a class module instance and returns its result.
	 */
	public static Object CallSubNew(BA ba, Object component, String sub) throws Exception {
		return ((BA.SubDelegator) component).callSub(sub, ba, null);
	}

	/**
	 * A value as smart-string text; numbers without decimals when they are whole.
	 */
	public static String SmartStringFormatter(String format, Object value) {
		if (value instanceof Number)
			return BA.NumberToString(((Number) value).doubleValue());
		return String.valueOf(value);
	}

	public static void ExitApplication() {
		ExitApplication2(0);
	}

	public static void ExitApplication2(int exitCode) {
		Platform.exit();
		System.exit(exitCode);
	}
}
