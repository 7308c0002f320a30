package anywheresoftware.b4a;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;

/**
 * Stand-in runtime: a module's event dispatcher. Subs are the module's methods named "_sub"; an
 * event "Name_Event" calls the sub "_name_event" with the event's arguments, on the UI thread.
 */
public abstract class BA {
	public static String packageName;
	public static final ThreadLocal<Object> senderHolder = new ThreadLocal<>();

	public final String className;
	/** the class module instance whose subs are called; null for a code module (static subs) */
	public final Object eventTarget;
	public HashMap<String, Method> htSubs;

	public interface IterableList {
		int getSize();

		Object Get(int index);
	}

	public interface SubDelegator {
		Object SubNotFound = new Object();

		Object callSub(String sub, Object sender, Object[] args) throws Exception;
	}

	/**
	 * A sub that can wait (Sleep): the generated code keeps its place in state and is resumed.
	 */
	public abstract static class ResumableSub {
		public int state;

		public abstract void resume(BA ba, Object[] result) throws Exception;
	}

	protected BA(String packageName, String className, Object eventTarget) {
		if (BA.packageName == null)
			BA.packageName = packageName;
		this.className = className;
		this.eventTarget = eventTarget;
	}

	protected abstract boolean onUiThread();

	public abstract void runOnUiThread(Runnable r);

	public void loadHtSubs(Class<?> c) {
		htSubs = new HashMap<>();
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().startsWith("_")) {
				m.setAccessible(true);
				htSubs.put(m.getName().substring(1).toLowerCase(Locale.ROOT), m);
			}
		}
	}

	public boolean subExists(String sub) {
		return htSubs != null && htSubs.containsKey(sub.toLowerCase(Locale.ROOT));
	}

	public Object raiseEvent(Object sender, String event, Object... params) {
		return raiseEvent2(sender, false, event, false, params);
	}

	/**
	 * Calls the event's sub; nothing happens when the module has none. Raised from another thread,
	 * the sub runs later on the UI thread and null is returned.
	 */
	public Object raiseEvent2(final Object sender, boolean allowDuringPause, String event,
			boolean throwErrorIfMissing, final Object... params) {
		final Method m = htSubs == null ? null : htSubs.get(event.toLowerCase(Locale.ROOT));
		if (m == null) {
			if (throwErrorIfMissing)
				throw new RuntimeException("Sub " + event + " was not found.");
			return null;
		}
		if (!onUiThread()) {
			runOnUiThread(() -> invoke(m, sender, params));
			return null;
		}
		return invoke(m, sender, params);
	}

	private Object invoke(Method m, Object sender, Object[] params) {
		senderHolder.set(sender);
		try {
			return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : eventTarget, params);
		} catch (InvocationTargetException e) {
			printException(e.getCause(), true);
		} catch (Exception e) {
			printException(e, true);
		}
		return null;
	}

	public static void printException(Throwable t, boolean print) {
		t.printStackTrace();
	}

	public static boolean isShellModeRuntimeCheck(BA ba) {
		return false;
	}

	public static boolean fastSubCompare(String s1, String s2) {
		return s1.equalsIgnoreCase(s2);
	}

	public static String ObjectToString(Object o) {
		return String.valueOf(o);
	}

	public static String NumberToString(double value) {
		if (value == Math.rint(value) && Math.abs(value) < 1e15)
			return Long.toString((long) value);
		return Double.toString(value);
	}

	public static int switchObjectToInt(Object test, Object... values) {
		for (int i = 0; i < values.length; i++)
			if (values[i].equals(test))
				return i;
		return -1;
	}

	/**
	 * A type's public fields as "[Name=value, ...]".
	 */
	public static String TypeToString(Object o, boolean isClass) {
		StringBuilder sb = new StringBuilder("[");
		for (Field f : o.getClass().getFields()) {
			if (sb.length() > 1)
				sb.append(", ");
			try {
				Object v = f.get(o);
				sb.append(f.getName()).append('=').append(v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v);
			} catch (IllegalAccessException e) {
				sb.append(f.getName());
			}
		}
		return sb.append(']').toString();
	}
}
