package anywheresoftware.b4a;

/**
 * Stand-in runtime: a class module; its instance raises events to its own subs through ba.
 */
public interface B4AClass {

	public abstract static class ImplB4AClass implements B4AClass {
		protected BA ba;
	}
}
