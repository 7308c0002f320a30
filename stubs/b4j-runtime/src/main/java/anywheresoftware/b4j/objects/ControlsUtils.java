package anywheresoftware.b4j.objects;

import org.controlsfx.control.Notifications;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Stand-in runtime: notifications on ControlsFX.
 */
public class ControlsUtils {

	/**
	 * Shows a notification at position (a javafx Pos name) for duration ms; type 3 is
	 * information, 4 an error, anything else a plain one.
	 */
	public void ShowNotification3(String title, String text, int type, Form owner, String position, int duration) {
		Notifications n = Notifications.create().title(title).text(text).position(Pos.valueOf(position))
				.hideAfter(Duration.millis(duration));
		if (type == 4)
			n.showError();
		else if (type == 3)
			n.showInformation();
		else
			n.show();
		for (Window w : Window.getWindows())
			if (w instanceof Popup && !w.getProperties().containsKey(ControlsUtils.class)
					&& ((Popup) w).getContent().stream().anyMatch(node -> node.getStyleClass().contains("notification-bar")))
				keepOnScreen((Popup) w);
	}

	/**
	 * ControlsFX places a notification by its width before its text is laid out, so a wide one
	 * ran off the screen's right edge: it is moved back whenever its width or place changes.
	 */
	private static void keepOnScreen(final Popup popup) {
		popup.getProperties().put(ControlsUtils.class, Boolean.TRUE);
		ChangeListener<Number> fit = (property, before, width) -> {
			double right = Screen.getPrimary().getBounds().getMaxX();
			// back inside, 5 px from the edge, where ControlsFX puts a popup's right side (its bar
			// keeps 15 px, its shadow takes 10 of them)
			if (popup.getAnchorX() + popup.getWidth() > right)
				popup.setAnchorX(Math.max(0, right - popup.getWidth() - 5));
		};
		popup.widthProperty().addListener(fit);
		popup.anchorXProperty().addListener(fit);
		fit.changed(null, null, null);
	}
}
