/*
 * Runs a tray-only JavaFX desktop app. start builds the process globals once, wraps the stage in a
 * Form and raises appstart. appstart hides a tiny utility window off screen, adds a tray icon with
 * "Show IP" and "Exit", then starts the TCP, UDP and MQTT connectors and finally the command
 * handler. The connectors are kept in one list so the tray's "Show IP" item can ask each of them
 * in turn to report its state. Notifications from every part go through one static method that
 * picks the notification type from an error flag.
 */
package com.lornelin.servermousewififast;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;

import javafx.application.Application;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class main extends Application {

	/**
	 * Holds a command number, a method name and its arguments. Initialize resets these to 0, an
	 * empty name and an empty Args array, so the fill loop runs zero times.
	 */
	public static class _remotecommand {
		public boolean IsInitialized;
		public int Command;
		public String Method;
		public Object[] Args;

		public _remotecommand() {
		}

		public void Initialize() {
			IsInitialized = true;
			Command = 0;
			Method = "";
			Args = new Object[0];
			for (int i = 0; i < Args.length; i++) {
				Args[i] = new Object();
			}

		}

		@Override
		public String toString() {
			return BA.TypeToString(this, false);
		}

	}

	public static main mostCurrent = new main();
	public static BA ba = new FxBA("com.lornelin.servermousewififast", "com.lornelin.servermousewififast.main", null);
	static {
		ba.loadHtSubs(main.class);
		
        // The SHELL and CREATE events are raised at class load only under the shell runtime.
        if (ba.getClass().getName().endsWith("ShellBA")) {
	        ba.raiseEvent2(null, true, "SHELL", false);
		    ba.raiseEvent2(null, true, "CREATE", true, "com.lornelin.servermousewififast.main", ba);
		}
	}
	public static String _appstart(anywheresoftware.b4j.objects.Form _form1,String[] _args) throws Exception{
anywheresoftware.b4j.objects.SystemTrayWrapper.TrayIconWrapper _trayicon = null;
// Tiny utility form moved off screen; the app is used through the tray icon.
_mainform.Initialize(ba,"",10.0,10.0);
_mainform.SetFormStyle("UTILITY");
_mainform.setWindowLeft((double) (100000));
_mainform.Show();
_systemtray.Initialize();
_trayicon = new anywheresoftware.b4j.objects.SystemTrayWrapper.TrayIconWrapper();
_trayicon.Initialize(ba,"",_jfxhelper.LoadImage(main.mostCurrent.__c.File.getDirAssets(),"b4J_16_16.png").getObject(),main.mostCurrent.__c.ArrayToList(new Object[]{(Object)("Show IP"),(Object)("Exit")}));
_systemtray.AddTrayIcon(_trayicon);
// Connectors start before the list is built and before the command handler, and each may show a
// notification while starting.
_tcpconnector._initialize(ba);
_udpconnector._initialize(ba);
_mqttconnector._initialize(ba);
// The order of this list is the order in which "Show IP" queries the connectors: TCP, UDP, then
// MQTT.
_connectors = main.mostCurrent.__c.ArrayToList(new Object[]{(Object)(_tcpconnector),(Object)(_udpconnector),(Object)(_mqttconnector)});
_commandhandler._initialize(ba);
return "";
}
public static String  _exitapp() throws Exception{
main.mostCurrent.__c.ExitApplication();
return "";
}
public static String  _process_globals() throws Exception{
_jfxhelper = new anywheresoftware.b4j.objects.JFX();
_systemtray = new anywheresoftware.b4j.objects.SystemTrayWrapper();
_controlsutils = new anywheresoftware.b4j.objects.ControlsUtils();
_mainform = new anywheresoftware.b4j.objects.Form();
_udpconnector = new udpconnector();
_tcpconnector = new tcpconnector();
_mqttconnector = new mqttconnector();
_commandhandler = new commandhandler();
_connectors = new anywheresoftware.b4a.objects.collections.List();
return "";
}
public static String  _shownotification(String _title,String _text,boolean _iserror) throws Exception{
int _type = 0;
// The two checks below cover both cases, so this 0 is always replaced: 4 for an error, 3
// otherwise.
_type = 0;
if (_iserror) { 
_type = 4;};
if (__c.Not(_iserror)) { 
_type = 3;};
_controlsutils.ShowNotification3(_title,_text,_type,(Form)(__c.Null),"BOTTOM_RIGHT",(int) (8000));
return "";
}
public static String  _tc_menuclick(String _item) throws Exception{
// switchObjectToInt gives the item's position in the list, so "Exit" is 0 and "Show IP" is 1; any
// other text matches no case and does nothing.
switch (BA.switchObjectToInt(_item,"Exit","Show IP")) {
case 0: {
_exitapp();
 break; }
case 1: {
final anywheresoftware.b4a.BA.IterableList connectors = _connectors;
final int connectorCount = connectors.getSize();
for (int index = 0; index < connectorCount;index++){
Object _c = connectors.Get(index);
// Calls ShowIp by name on each connector; in the connectors shown, callSub maps "SHOWIP" to
// _showip.
__c.CallSubNew(ba,(Object)(_c),"ShowIp");
 }
 break; }
}
;
return "";
}
    private static boolean processGlobalsRun = false;
    @Override
	public void start (final Stage stage) {
		// Any failure during startup is printed and ends the process with exit code 1.
		try {
    		FxBA.application = this;
            Common.setDensity(Screen.getPrimary().getDpi());
            
            Common.LogDebug("Program started.");
            // Globals must exist before appstart runs, since appstart uses _mainform, _systemtray
            // and the connectors created in _process_globals.
            initializeProcessGlobals();
            
            Form f = new Form();
		    f.initWithStage(ba, stage, 600.0, 400.0);
            // The stage-backed form and the raw command-line arguments become appstart's two
            // parameters.
            ba.raiseEvent(null, "appstart", f, (String[])(getParameters().getRaw().toArray(new String[0])));
		}
		catch (Throwable t) {
			BA.printException(t, true);
			System.exit(1);
            
		}
	}
	public static void main(String[] args) {
		Application.launch(args);
	}
     public static Class<?> getObject() {
		return main.class;
	}
    private static byte[][] keys;
    // XORs the bytes in place with the package name, a fixed key and a value derived from len.
    public static String unscramble(byte[] b, int len) throws Exception {
   	  if (keys == null) {
   		  keys = new byte[3][];
   		  keys[0] = BA.packageName.getBytes("UTF8");
   		  keys[1] = "".getBytes("UTF8");
   	  }
   	  // Example: len 16 becomes 2, then 871542, which is split into keys[2] most significant byte
   	  // first.
   	  len /= 8;
   	  len += 871540;
   	  keys[2] = new byte[] {(byte)(len >>> 24), (byte)(len >>> 16), (byte)(len >>> 8), (byte)len};
   	  for (int i = 0;i < 3;i++) {
    	 for (int j = 0;j < b.length;j++) {
      		b[j] = (byte)(b[j] ^ keys[i][j % keys[i].length]);
      	}
   	  }
   	  return new String(b, "UTF8");
     }

public static void initializeProcessGlobals() {
             // The flag is set before _process_globals runs, so a nested or repeated call does
             // nothing; a checked failure is rethrown unchecked.
             if (main.processGlobalsRun == false) {
	             main.processGlobalsRun = true;
		 try {
main._process_globals();
		
            } catch (Exception e) {
	            throw new RuntimeException(e);
            }
		
        }
    }
public static anywheresoftware.b4a.keywords.Common __c = null;
public static anywheresoftware.b4j.objects.JFX _jfxhelper = null;
public static anywheresoftware.b4j.objects.SystemTrayWrapper _systemtray = null;
public static anywheresoftware.b4j.objects.ControlsUtils _controlsutils = null;
public static anywheresoftware.b4j.objects.Form _mainform = null;
public static udpconnector _udpconnector = null;
public static tcpconnector _tcpconnector = null;
public static mqttconnector _mqttconnector = null;
public static commandhandler _commandhandler = null;
public static anywheresoftware.b4a.objects.collections.List _connectors = null;
}
