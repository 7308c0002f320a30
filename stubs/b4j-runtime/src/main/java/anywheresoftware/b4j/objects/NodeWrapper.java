package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * Stand-in runtime: a view placed at a position with a size.
 */
public class NodeWrapper<T extends Node> extends AbsObjectWrapper<T> {

	public static class ConcreteEventWrapper extends AbsObjectWrapper<Event> {
		/** stops the event here, so the view does not act on it too */
		public void Consume() {
			getObject().consume();
		}
	}

	public static class MouseEventWrapper extends AbsObjectWrapper<MouseEvent> {
		public int getClickCount() {
			return getObject().getClickCount();
		}
	}

	public void setLeft(double left) {
		getObject().setLayoutX(left);
	}

	public void setTop(double top) {
		getObject().setLayoutY(top);
	}

	public void SetSize(double width, double height) {
		Region r = (Region) getObject();
		r.setMinSize(width, height);
		r.setPrefSize(width, height);
		r.setMaxSize(width, height);
	}

	public void setEnabled(boolean enabled) {
		getObject().setDisable(!enabled);
	}
}
