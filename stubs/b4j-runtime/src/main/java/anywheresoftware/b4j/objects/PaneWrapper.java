package anywheresoftware.b4j.objects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * Stand-in runtime: a pane that views are placed on.
 */
public class PaneWrapper<T extends Pane> extends NodeWrapper<T> {

	public static class ConcretePaneWrapper extends PaneWrapper<Pane> {
	}

	/**
	 * Loads the layout file "Files/<name>.layout" from the class path into this pane. Each line
	 * is "name|type|parent|left|top|width|height|text", type one of Pane, Label, TextField,
	 * TextArea, parent a view above it or empty for this pane. Each view is set into the
	 * module's field "_name" and raises its events under its name: name_Action (TextField, on
	 * Enter) and name_MouseClicked.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void LoadLayout(final BA ba, String name) throws Exception {
		InputStream in = PaneWrapper.class.getResourceAsStream("/Files/" + name + ".layout");
		if (in == null)
			throw new IOException("Layout not found: " + name);
		Map<String, Pane> parents = new HashMap<>();
		Class<?> module = Class.forName(ba.className);
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				String[] p = line.split("\\|", -1);
				final String view = p[0];
				Node node;
				switch (p[1]) {
				case "Pane":
					node = new Pane();
					parents.put(view, (Pane) node);
					break;
				case "Label":
					node = new Label(p[7]);
					break;
				case "TextField":
					node = new TextField(p[7]);
					break;
				case "TextArea":
					node = new TextArea(p[7]);
					break;
				default:
					throw new IOException("Unknown view type: " + p[1]);
				}
				(p[2].isEmpty() ? getObject() : parents.get(p[2])).getChildren().add(node);
				Field f = module.getField("_" + view);
				final AbsObjectWrapper w = (AbsObjectWrapper) f.getType().getDeclaredConstructor().newInstance();
				w.setObject(node);
				f.set(ba.eventTarget, w);
				NodeWrapper nw = (NodeWrapper) w;
				nw.setLeft(Double.parseDouble(p[3]));
				nw.setTop(Double.parseDouble(p[4]));
				nw.SetSize(Double.parseDouble(p[5]), Double.parseDouble(p[6]));
				if (node instanceof TextField)
					((TextField) node).setOnAction(e -> ba.raiseEvent(w, view + "_action"));
				node.setOnMouseClicked(e -> {
					NodeWrapper.MouseEventWrapper me = new NodeWrapper.MouseEventWrapper();
					me.setObject(e);
					ba.raiseEvent(w, view + "_mouseclicked", me);
				});
			}
		}
	}
}
