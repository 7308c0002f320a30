package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.application.Application;
import javafx.application.Platform;

/**
 * Stand-in runtime: the dispatcher of a JavaFX program; the UI thread is the JavaFX thread.
 */
public class FxBA extends BA {
	public static Application application;

	public FxBA(String packageName, String className, Object eventTarget) {
		super(packageName, className, eventTarget);
	}

	@Override
	protected boolean onUiThread() {
		return Platform.isFxApplicationThread();
	}

	@Override
	public void runOnUiThread(Runnable r) {
		Platform.runLater(r);
	}
}
