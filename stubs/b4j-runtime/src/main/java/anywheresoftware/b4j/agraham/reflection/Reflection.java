package anywheresoftware.b4j.agraham.reflection;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.NodeWrapper;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;

/**
 * Stand-in runtime: reflection on the Target object.
 */
public class Reflection {
	public Object Target;

	/**
	 * Adds a handler for eventType ("package.Class.FIELD", a static EventType) to the Target node;
	 * each event raises "<eventName>_event" with the event wrapped.
	 */
	@SuppressWarnings("unchecked")
	public void AddEventHandler(final BA ba, final String eventName, String eventType) throws Exception {
		int dot = eventType.lastIndexOf('.');
		EventType<Event> type = (EventType<Event>) Class.forName(eventType.substring(0, dot))
				.getField(eventType.substring(dot + 1)).get(null);
		final Object target = Target;
		((Node) target).addEventHandler(type, e -> {
			NodeWrapper.ConcreteEventWrapper w = new NodeWrapper.ConcreteEventWrapper();
			w.setObject(e);
			ba.raiseEvent(target, eventName + "_event", w);
		});
	}

	/**
	 * Calls the Target's public method without arguments.
	 */
	public Object RunMethod(String method) throws Exception {
		return Target.getClass().getMethod(method).invoke(Target);
	}
}
