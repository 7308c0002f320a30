package certa.mentor.tool;

import java.net.URL;
import java.util.Locale;

public class Utils {

	public static boolean strEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Число с заданным количеством знаков после точки, например (12.345, 2) дает "12.35".
	 */
	public static String FormatDouble(double value, int precision) {
		return String.format(Locale.ROOT, "%." + precision + "f", value);
	}

	public static int StringToIntDef(String s, int def) {
		if (s == null)
			return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Дробное число из текста; запятая принимается как десятичный разделитель. NaN, если это не
	 * число.
	 */
	public static double StringToDouble(String s) {
		if (strEmpty(s))
			return Double.NaN;
		try {
			return Double.parseDouble(s.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	public static int Round(double value) {
		return (int) Math.round(value);
	}

	/**
	 * Ресурс (картинка) из пакета программы на class path.
	 */
	public static URL getResource(String name) {
		return Utils.class.getResource(name);
	}
}
