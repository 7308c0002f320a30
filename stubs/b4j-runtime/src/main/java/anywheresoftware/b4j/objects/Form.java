package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Stand-in runtime: a window. It raises <event>_Closed when it closes and <event>_Resize(width,
 * height) when its size changes.
 */
public class Form {
	private Stage stage;
	private Scene scene;
	private PaneWrapper.ConcretePaneWrapper rootPane;

	/**
	 * The program's first window, on the stage JavaFX hands to start; its events are "MainForm".
	 */
	public void initWithStage(BA ba, Stage stage, double width, double height) {
		init(ba, "mainform", stage, width, height);
	}

	public void Initialize(BA ba, String eventName, double width, double height) {
		init(ba, eventName.toLowerCase(java.util.Locale.ROOT), new Stage(), width, height);
	}

	/**
	 * The window's style: a javafx StageStyle name such as "UTILITY"; set before Show.
	 */
	public void SetFormStyle(String style) {
		stage.initStyle(StageStyle.valueOf(style));
	}

	private void init(final BA ba, final String eventName, Stage stage, double width, double height) {
		this.stage = stage;
		Pane root = new Pane();
		rootPane = new PaneWrapper.ConcretePaneWrapper();
		rootPane.setObject(root);
		scene = new Scene(root, width, height);
		stage.setScene(scene);
		stage.setOnHidden(e -> ba.raiseEvent(this, eventName + "_closed"));
		scene.widthProperty().addListener((o, a, b) -> ba.raiseEvent(this, eventName + "_resize", getWidth(), getHeight()));
		scene.heightProperty().addListener((o, a, b) -> ba.raiseEvent(this, eventName + "_resize", getWidth(), getHeight()));
	}

	public PaneWrapper.ConcretePaneWrapper getRootPane() {
		return rootPane;
	}

	public void setWindowTop(double top) {
		stage.setY(top);
	}

	public void setWindowLeft(double left) {
		stage.setX(left);
	}

	public void setTitle(String title) {
		stage.setTitle(title);
	}

	public void SetWindowSizeLimits(double minWidth, double minHeight, double maxWidth, double maxHeight) {
		stage.setMinWidth(minWidth);
		stage.setMinHeight(minHeight);
		stage.setMaxWidth(maxWidth);
		stage.setMaxHeight(maxHeight);
	}

	public void setResizable(boolean resizable) {
		stage.setResizable(resizable);
	}

	/** the width of the form's content */
	public double getWidth() {
		return scene.getWidth();
	}

	public double getHeight() {
		return scene.getHeight();
	}

	public void Show() {
		stage.show();
	}
}
