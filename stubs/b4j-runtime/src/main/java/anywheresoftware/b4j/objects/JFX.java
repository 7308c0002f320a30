package anywheresoftware.b4j.objects;

/**
 * Stand-in runtime: JavaFX helpers.
 */
public class JFX {
}
