package anywheresoftware.b4j.objects;

import javafx.scene.control.Label;

/**
 * Stand-in runtime: a label.
 */
public class LabelWrapper extends NodeWrapper<Label> {
}
