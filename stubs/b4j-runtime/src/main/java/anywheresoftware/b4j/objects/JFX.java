package anywheresoftware.b4j.objects;

import java.io.IOException;
import java.io.InputStream;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.keywords.Common;
import javafx.scene.image.Image;

/**
 * Stand-in runtime: JavaFX helpers.
 */
public class JFX {

	public static class ImageWrapper extends AbsObjectWrapper<Image> {
	}

	/**
	 * Loads an image file; the assets folder is "Files/" on the class path.
	 */
	public ImageWrapper LoadImage(String dir, String fileName) throws IOException {
		ImageWrapper w = new ImageWrapper();
		try (InputStream in = Common.File.OpenInput(dir, fileName)) {
			w.setObject(new Image(in));
		}
		return w;
	}
}
