package b4j.example;

import javafx.application.Platform;
import javafx.stage.Window;

/**
 * Starts the tester as a user does and closes its window: the program must end with status 0.
 */
public class CloseHarness {
	public static void main(String[] args) throws Exception {
		new Thread(() -> main.main(new String[0])).start();
		for (int i = 0; i < 200; i++) {
			Thread.sleep(100);
			if (main._text_rx != null && main._text_rx.IsInitialized()) {
				Platform.runLater(() -> Window.getWindows().get(0).hide());
				break;
			}
		}
		Thread.sleep(10000);
		System.exit(3);
	}
}
