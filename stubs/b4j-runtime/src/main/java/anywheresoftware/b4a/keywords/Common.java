package anywheresoftware.b4a.keywords;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import anywheresoftware.b4a.BA;
import javafx.application.Platform;

/**
 * Stand-in runtime: the language's keywords that the generated modules call.
 */
public class Common {
	public static final boolean True = true;
	public static final boolean False = false;
	public static double Density = 1;

	private static final Random random = new Random();
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Sleep");
		t.setDaemon(true);
		return t;
	});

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

	public static void ExitApplication2(int exitCode) {
		Platform.exit();
		System.exit(exitCode);
	}
}
