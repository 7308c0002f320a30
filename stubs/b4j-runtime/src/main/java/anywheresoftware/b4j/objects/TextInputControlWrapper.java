package anywheresoftware.b4j.objects;

import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

/**
 * Stand-in runtime: text fields and text areas.
 */
public class TextInputControlWrapper<T extends TextInputControl> extends NodeWrapper<T> {

	public static class TextFieldWrapper extends TextInputControlWrapper<TextField> {
	}

	public static class TextAreaWrapper extends TextInputControlWrapper<TextArea> {
	}

	public String getText() {
		return getObject().getText();
	}

	public void setText(String text) {
		getObject().setText(text);
	}

	public void SetSelection(int start, int end) {
		getObject().selectRange(start, end);
	}
}
