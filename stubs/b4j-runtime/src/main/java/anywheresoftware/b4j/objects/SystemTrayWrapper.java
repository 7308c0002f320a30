package anywheresoftware.b4j.objects;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.util.Locale;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;

/**
 * Stand-in runtime: the desktop's system tray (AWT); it needs a tray on the desktop.
 */
public class SystemTrayWrapper extends AbsObjectWrapper<SystemTray> {

	/**
	 * A tray icon with a menu; choosing an item raises <event>_MenuClick(item).
	 */
	public static class TrayIconWrapper extends AbsObjectWrapper<TrayIcon> {
		public void Initialize(final BA ba, String eventName, Image image, List menuItems) {
			final String event = eventName.toLowerCase(Locale.ROOT) + "_menuclick";
			PopupMenu menu = new PopupMenu();
			for (int i = 0; i < menuItems.getSize(); i++) {
				final String item = String.valueOf(menuItems.Get(i));
				MenuItem mi = new MenuItem(item);
				mi.addActionListener(e -> ba.raiseEvent(this, event, item));
				menu.add(mi);
			}
			TrayIcon icon = new TrayIcon(toAwt(image), "", menu);
			icon.setImageAutoSize(true);
			setObject(icon);
		}

		private static BufferedImage toAwt(Image image) {
			int w = (int) image.getWidth(), h = (int) image.getHeight();
			BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			PixelReader r = image.getPixelReader();
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					b.setRGB(x, y, r.getArgb(x, y));
			return b;
		}
	}

	public void Initialize() {
		setObject(SystemTray.getSystemTray());
	}

	public void AddTrayIcon(TrayIconWrapper icon) throws AWTException {
		getObject().add(icon.getObject());
	}
}
