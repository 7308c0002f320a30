package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.AbsObjectWrapper;

/**
 * Stand-in runtime: an exception handed to Application_Error.
 */
public class B4AException extends AbsObjectWrapper<Throwable> {
}
