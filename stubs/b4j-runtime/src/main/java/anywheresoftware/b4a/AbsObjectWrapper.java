package anywheresoftware.b4a;

/**
 * Stand-in runtime: base of the wrappers, holding the wrapped object.
 */
public abstract class AbsObjectWrapper<T> {
	private T object;

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}

	public boolean IsInitialized() {
		return object != null;
	}
}
