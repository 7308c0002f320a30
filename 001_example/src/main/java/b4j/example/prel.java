package b4j.example;

import anywheresoftware.b4a.BA;

public class prel {
	private static prel mostCurrent = new prel();
	public static Object getObject() {
		throw new RuntimeException("Code module does not support this method.");
	}
public static main _main = null;
public static String  _process_globals() throws Exception{
return "";
}
public static String  _prel_formated_date() throws Exception{
 // timestamp prefix of every pane and log line, for example "2026-12-15 10:04:59 > "
return BA.ObjectToString(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()))+" > ";
}
}
