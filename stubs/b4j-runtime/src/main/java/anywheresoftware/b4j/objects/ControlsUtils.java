package anywheresoftware.b4j.objects;

import org.controlsfx.control.Notifications;

import javafx.geometry.Pos;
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
	}
}
