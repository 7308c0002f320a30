/*
 * Runs a small JavaFX MQTT test console: a fixed-size window with a command field, a pane echoing
 * what was sent and a pane showing what arrived. start sets up the runtime, runs the one-time
 * global setup and raises appstart, which builds the window and, given six start arguments,
 * connects right away. Entering text in the send field runs a resumable state machine that either
 * parses an mqttconnect(...) command into the shared connection fields and reconnects, or
 * publishes the text to the current publish topic. The broker callbacks append status lines and
 * incoming payloads to the receive pane, and UP/DOWN recall entries from a command history of at
 * most 100 entries that these handlers share.
 */
package b4j.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.B4AException;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4j.agraham.reflection.Reflection;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.MqttAsyncClientWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.PaneWrapper;
import anywheresoftware.b4j.objects.TextInputControlWrapper;

import javafx.application.Application;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class main extends Application{
	/**
	 * The resumable sub reaches the static fields through parent.mostCurrent; because those fields
	 * are static, this instance is not the one JavaFX creates for start, and which instance it is
	 * does not matter.
	 */
	public static main mostCurrent = new main();
	/**
	 * Runtime context that every event raise, layout load and MQTT initialization in this class
	 * goes through.
	 */
	public static BA ba = new FxBA("b4j.example", "b4j.example.main", null);

	static {
		// Runs in the static initializer, so this class's subs are loaded into ba before main or
		// start can raise any event on it.
		ba.loadHtSubs(main.class);
		// Only under a context whose class name ends in ShellBA are SHELL and then CREATE raised,
		// CREATE carrying this class name and ba.
		if (ba.getClass().getName().endsWith("ShellBA")) {
			ba.raiseEvent2(null, true, "SHELL", false);
			ba.raiseEvent2(null, true, "CREATE", true, "b4j.example.main", ba);
		}
	}

	public static Common __c = null;
	public static JFX _fx = null;
	public static Form _mainform = null;
	public static PaneWrapper.ConcretePaneWrapper _panel_main = null;
	public static MqttAsyncClientWrapper _mqtt = null;
	public static MqttAsyncClientWrapper.MqttConnectOptionsWrapper _mo = null;
	public static String _random_id = "";
	public static ByteConverter _bc = null;
	/**
	 * Connection settings, filled either from the six start arguments or from a parsed mqttconnect
	 * command; each new connection is built from them.
	 */
	public static String _server = "";
	public static String _port = "";
	public static String _username = "";
	public static String _password = "";
	public static String _pub_topic = "";
	public static String _sub_topic = "";
	public static LabelWrapper _label_send = null;
	public static TextInputControlWrapper.TextFieldWrapper _text_send = null;
	public static LabelWrapper _label_tx = null;
	public static TextInputControlWrapper.TextAreaWrapper _text_tx = null;
	public static LabelWrapper _label_rx = null;
	public static TextInputControlWrapper.TextAreaWrapper _text_rx = null;
	/**
	 * The topic publishing uses; it is copied from _pub_topic each time connection settings are
	 * taken in.
	 */
	public static String _publish_topic = "";
	/**
	 * Up to 100 sent commands, oldest at index 0; the index is set to the newest entry after each
	 * stored command and moved by UP/DOWN.
	 */
	public static List _key_history = null;
	public static int _key_history_index = 0;
	public static boolean _mqtt_is_connected = false;
	public static prel _prel = null;
	/**
	 * Guard that lets initializeProcessGlobals run its setup only once.
	 */
	private static boolean processGlobalsRun;

	public static Class<?> getObject() {
		return main.class;
	}
	public static void main(String[] args) {
		launch(args);
	}
	@Override
	public void start(Stage stage) {
		try {
		    // Turns off LCD subpixel text rendering in JavaFX; it is set here, before any window
		    // is built.
		    System.setProperty("prism.lcdtext", "false");

			FxBA.application = this;
			Screen s = Screen.getPrimary();
			// Screen density comes from the primary screen's DPI.
			Common.setDensity (s.getDpi());
		Common.LogDebug("Program started.");
		// Must come before appstart is raised, since _appstart uses _key_history, _mqtt and _mo,
		// which this call creates.
		initializeProcessGlobals();
		Form f1 = new Form();
		// Wraps the JavaFX stage in a 950 by 650 Form, the same size _appstart later fixes.
		f1.initWithStage(ba, stage, 950.0d, 650.0d);
		// Raises appstart so _appstart receives the form and the raw command-line arguments as a
		// String array.
		ba.raiseEvent(null, "appstart", f1, (String[])getParameters().getRaw().toArray(new String[0]));
		} catch (Throwable t) {
			// Any failure during startup prints the exception and ends the process with exit
			// status 1.
			BA.printException(t, true);
			System.exit(1);
		}
	}
		public static boolean _application_error(B4AException _error,String _stacktrace) throws Exception{
		 return true;
	}
	public static String  _appstart(anywheresoftware.b4j.objects.Form _form,String[] _args) throws Exception{
Reflection _ef = null;
_mainform = _form;
// Loads the layout named main into the root pane; the following lines size, position and hook the
// views from it.
_mainform.getRootPane().LoadLayout(ba,"main");
_mainform.setWindowTop((double) (80));
_mainform.setWindowLeft((double) (80));
_mainform.setTitle(BA.ObjectToString("ACME MQTT tester"));
// Minimum and maximum are both 950 by 650, so together with setResizable(false) the window keeps
// one size.
_mainform.SetWindowSizeLimits((double) (950),(double) (650),(double) (950),(double) (650));
_mainform.setResizable(anywheresoftware.b4a.keywords.Common.False);
// Leaves a 10-pixel margin on each side: a 950 by 650 form gives a 930 by 630 panel placed at (10,
// 10). _mainform_resize repeats the same arithmetic.
_panel_main.SetSize(_mainform.getWidth()-20,_mainform.getHeight()-20);
_panel_main.setTop((double) (10));
_panel_main.setLeft((double) (10));
 // route key events of the send field to cmd_keypressed_event (command history)
_ef = new Reflection();
// Registers for KeyEvent.ANY on the send field's underlying node, so pressed, typed and released
// events all arrive and the handler filters them.
_ef.Target = (Object)(_text_send.getObject());
_ef.AddEventHandler(ba,"cmd_keypressed","javafx.scene.input.KeyEvent.ANY");
// The history must exist before the first key event or sent command touches it.
_key_history.Initialize();
_mainform.Show();
 // start parameters: server, port, username, password, pub topic, sub topic
if (_args.length==6) { 
_server = _args[(int) (0)];
_port = _args[(int) (1)];
_username = _args[(int) (2)];
_password = _args[(int) (3)];
_pub_topic = _args[(int) (4)];
_sub_topic = _args[(int) (5)];
anywheresoftware.b4a.keywords.Common.Log(_prel._prel_formated_date()+"Server: "+_server);
anywheresoftware.b4a.keywords.Common.Log(_prel._prel_formated_date()+"Port: "+_port);
anywheresoftware.b4a.keywords.Common.Log(_prel._prel_formated_date()+"Username: "+_username);
// The password itself is never written to the log.
anywheresoftware.b4a.keywords.Common.Log(_prel._prel_formated_date()+"Password: ********");
anywheresoftware.b4a.keywords.Common.Log(_prel._prel_formated_date()+"Pub topic: "+_pub_topic);
anywheresoftware.b4a.keywords.Common.Log(_prel._prel_formated_date()+"Sub topic: "+_sub_topic);
_publish_topic = _pub_topic;
// The client id is mqtt-tester followed by a random number, so two testers running at once are
// unlikely to share an id on the broker.
_mqtt.Initialize(ba,"mqtt","tcp://"+_server+":"+_port,"mqtt-tester"+anywheresoftware.b4a.BA.NumberToString(anywheresoftware.b4a.keywords.Common.Rnd((int) (0),(int) (99999999))));
_mo.Initialize(_username,_password);
// With a clean session the broker keeps no subscriptions from an earlier session, so
// _mqtt_connected subscribes again after every connect.
_mo.setCleanSession(anywheresoftware.b4a.keywords.Common.True);
// Connect2 returns before the connection is made; success or failure arrives later through
// _mqtt_connected.
_mqtt.Connect2(_mo.getObject());
 }else {
// Every line appended to a pane ends in CR LF (Chr 13, Chr 10).
_text_rx.setText(BA.ObjectToString(_text_rx.getText()+"No start parameters, use <connect> command first"+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10)))));
// Puts the caret just before the trailing CR LF so the pane shows its last line; for text abc plus
// CR LF (length 5) the caret goes to 3.
_text_rx.SetSelection(_text_rx.getText().length()-2,_text_rx.getText().length()-2);
 };
return "";
}
public static String  _cmd_keypressed_event(NodeWrapper.ConcreteEventWrapper _eventdata) throws Exception{
Reflection _ev = null;
String _code = "";
String _et = "";
_ev = new Reflection();
_ev.Target = _eventdata.getObject();
// getCode and getEventType are called by name on the JavaFX KeyEvent, and their results are
// compared as strings such as UP and KEY_PRESSED.
_code = BA.ObjectToString(_ev.RunMethod("getCode"));
_et = BA.ObjectToString(_ev.RunMethod("getEventType"));
// Only KEY_PRESSED is handled; the typed and released events of the same key pass through
// untouched.
if ((_et).equals("KEY_PRESSED")) { 
 // UP / DOWN arrows browse the command history
if ((_code).equals("UP")) { 
if (_key_history.getSize()>0) { 
// Shows the entry at the index first, then moves the index down, stopping at 0. With three entries
// and index 2, UP shows the third, then the second, then the first, and further UP keeps showing
// the first.
_text_send.setText(BA.ObjectToString(_key_history.Get(_key_history_index)));
// Moves the caret to the end of the recalled text.
_text_send.SetSelection(_text_send.getText().length(),_text_send.getText().length());
if (_key_history_index>0) { 
_key_history_index = (int) (_key_history_index-1);};
 };
// Consumed even when the history is empty, so the arrow key never moves the caret inside the
// field.
_eventdata.Consume();
 }else if((_code).equals("DOWN")) { 
if (_key_history.getSize()>0) { 
// Same show-then-move order, moving up and stopping at size minus 1; so the first DOWN after a run
// of UP shows the entry one older than the last one UP displayed.
_text_send.setText(BA.ObjectToString(_key_history.Get(_key_history_index)));
_text_send.SetSelection(_text_send.getText().length(),_text_send.getText().length());
if (_key_history_index<(_key_history.getSize()-1)) { 
_key_history_index = (int) (_key_history_index+1);};
 };
_eventdata.Consume();
 };
 };
return "";
}
public static boolean  _connect_command_complete(String _text) throws Exception{
// True when the text holds the five commas and the closing bracket that the connect parse looks
// for, so that no indexOf in it comes back -1.
int _lstart = _text.indexOf("(")+1;
// For mqttconnect(h,1,u,p,t,s) the search starts after the bracket, finds five commas and then a
// closing bracket after the last one. For mqttconnect(h,1) the third search returns -1, _lstart
// becomes 0 and the result is false; a found comma always gives at least 1, so 0 means only not
// found.
for (int _i = 0; _i < 5; _i++) {
_lstart = _text.indexOf(",",_lstart)+1;
if (_lstart==0) return false;
}
return _text.indexOf(")",_lstart)!=-1;
}
public static String  _mainform_closed() throws Exception{
// Closing the window ends the whole process with status 0.
anywheresoftware.b4a.keywords.Common.ExitApplication2(0);
return "";
}
public static String  _mainform_resize(double _width,double _height) throws Exception{
// The width and height arguments are not used; the panel is sized from the form itself, keeping
// the 10-pixel margin set in _appstart.
_panel_main.SetSize(_mainform.getWidth()-20,_mainform.getHeight()-20);
_panel_main.setTop((double) (10));
_panel_main.setLeft((double) (10));
return "";
}
public static String  _mqtt_connected(boolean _success) throws Exception{
if (_success==anywheresoftware.b4a.keywords.Common.True) { 
anywheresoftware.b4a.keywords.Common.Log(_prel._prel_formated_date()+"Connected to MQTT broker");
_text_rx.setText(BA.ObjectToString(_text_rx.getText()+_prel._prel_formated_date()+"Connected to MQTT broker"+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10)))));
_text_rx.SetSelection(_text_rx.getText().length()-2,_text_rx.getText().length()-2);
// Subscribes to _sub_topic with QoS 1 after each successful connect; a later mqttconnect comes
// back through here with its new topic.
_mqtt.Subscribe(_sub_topic,(int) (1));
 }else {
// A failed connect, whether it came from start arguments or from mqttconnect, ends up in this
// branch.
anywheresoftware.b4a.keywords.Common.Log(_prel._prel_formated_date()+"MQTT conn fail, restart the application");
_text_rx.setText(BA.ObjectToString(_text_rx.getText()+_prel._prel_formated_date()+"MQTT conn fail, restart the application"+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10)))));
_text_rx.SetSelection(_text_rx.getText().length()-2,_text_rx.getText().length()-2);
 // no more text can be entered
_text_send.setEnabled(anywheresoftware.b4a.keywords.Common.False);
 };
return "";
}
public static String  _mqtt_disconnected() throws Exception{
// Unlike a failed connect, this keeps the send field enabled, so a new mqttconnect can still be
// entered.
anywheresoftware.b4a.keywords.Common.Log(_prel._prel_formated_date()+"Disconnected from MQTT broker, restart the application");
_text_rx.setText(BA.ObjectToString(_text_rx.getText()+_prel._prel_formated_date()+"Disconnected from MQTT broker, restart the application"+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10)))));
_text_rx.SetSelection(_text_rx.getText().length()-2,_text_rx.getText().length()-2);
return "";
}
public static String  _mqtt_messagearrived(String _topic,byte[] _payload) throws Exception{
// The topic argument is ignored; the payload is decoded as UTF-8 and shown after a timestamp.
_text_rx.setText(BA.ObjectToString(_text_rx.getText()+_prel._prel_formated_date()+_bc.StringFromBytes(_payload,"utf8")+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10)))));
_text_rx.SetSelection(_text_rx.getText().length()-2,_text_rx.getText().length()-2);
return "";
}
public static void  initializeProcessGlobals() {
    
    // The flag is set before the setup runs, so a setup that throws is not retried on a later
    // call; its exception is rethrown wrapped in a RuntimeException.
    if (main.processGlobalsRun == false) {
	    main.processGlobalsRun = true;
		try {
		        		
            main._process_globals();
// main's globals are set up first, then prel's.
prel._process_globals();
        
        } catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
}
public static String  _process_globals() throws Exception{
// Creates fresh wrappers and resets every setting to empty; _mqtt and _mo only become usable once
// Initialize is called on them during a connect.
_fx = new JFX();
_mainform = new Form();
_panel_main = new PaneWrapper.ConcretePaneWrapper();
_mqtt = new MqttAsyncClientWrapper();
_mo = new MqttAsyncClientWrapper.MqttConnectOptionsWrapper();
_random_id = "";
_bc = new ByteConverter();
_server = "";
_port = "";
_username = "";
_password = "";
_pub_topic = "";
_sub_topic = "";
_label_send = new LabelWrapper();
_label_tx = new LabelWrapper();
_label_rx = new LabelWrapper();
_text_send = new TextInputControlWrapper.TextFieldWrapper();
_text_tx = new TextInputControlWrapper.TextAreaWrapper();
_text_rx = new TextInputControlWrapper.TextAreaWrapper();
_publish_topic = "";
_key_history = new List();
_key_history_index = 0;
_mqtt_is_connected = false;
return "";
}
public static String  _text_rx_mouseclicked(NodeWrapper.MouseEventWrapper _eventdata) throws Exception{
 // double-click clears the receiver pane
if (_eventdata.getClickCount()==2) { 
_text_rx.setText(BA.ObjectToString(""));
 };
return "";
}
public static void  _text_send_action() throws Exception{
// No parent instance is passed; the sub reads everything through parent.mostCurrent, which Java
// resolves as static field access without dereferencing the null parent.
ResumableSub_text_send_Action rsub = new ResumableSub_text_send_Action(null);
rsub.resume(ba, null);
}
/**
 * Walks numbered states, each case setting the next state before breaking back into the loop; a
 * return leaves the sub, and the only pause is the one-second Sleep, after which resume continues
 * at state 39.
 */
public static class ResumableSub_text_send_Action extends BA.ResumableSub {
public ResumableSub_text_send_Action(main parent) {
this.parent = parent;
}
main parent;
/**
 * Message text for the usage hint, and the start and end positions used while cutting fields out
 * of the command.
 */
String _lmessage = "";
int _lstart = 0;
int _lend = 0;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 26;
// When not connected, only a complete mqttconnect command is acted on; when connected, control
// goes on to state 16.
if (parent.mostCurrent._mqtt.getConnected()==anywheresoftware.b4a.keywords.Common.False) { 
this.state = 3;
}else {
this.state = 15;
}if (true) break;

case 3:
this.state = 4;
if (true) break;

case 4:
this.state = 7;
// Text without mqttconnect(, or with too few commas or no closing bracket after them, gets the
// usage message.
if (parent.mostCurrent._text_send.getText().indexOf("mqttconnect(")==-1 || !_connect_command_complete(parent.mostCurrent._text_send.getText())) { 
this.state = 6;
}if (true) break;

case 6:
this.state = 7;
 // no complete connect command: show usage, and say so when not connected
_lmessage = (parent.mostCurrent._mqtt.getConnected() ? "" : "Not connected to MQTT broker."+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10))));
_lmessage = _lmessage+"You need to use connect command as follows:"+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10)));
_lmessage = _lmessage+"    mqttconnect(<broker_FQDN/IP>,<broker_port>,<broker_user>,"+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10)));
_lmessage = _lmessage+"       <broker_password>,<pub_topic>,<sub_topic>)";
parent.mostCurrent._text_rx.setText(BA.ObjectToString(parent.mostCurrent._text_rx.getText()+_lmessage+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10)))));
parent.mostCurrent._text_rx.SetSelection(parent.mostCurrent._text_rx.getText().length()-2,parent.mostCurrent._text_rx.getText().length()-2);
// Returns without storing the text in the history or clearing the field, so the entry can be
// corrected in place.
if (true) return ;
if (true) break;

case 7:
this.state = 8;
// A connect command is echoed without the timestamp that published text gets at state 32.
parent.mostCurrent._text_tx.setText(BA.ObjectToString(parent.mostCurrent._text_tx.getText()+parent.mostCurrent._text_send.getText()+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10)))));
parent.mostCurrent._text_tx.SetSelection(parent.mostCurrent._text_tx.getText().length()-2,parent.mostCurrent._text_tx.getText().length()-2);
if (true) break;

case 8:
 // the history keeps at most 100 commands
this.state = 13;
// At 100 entries the oldest, at index 0, is dropped before adding, so the size stays 100 and the
// index becomes 99.
if (parent.mostCurrent._key_history.getSize()<100) { 
this.state = 10;
}else {
this.state = 12;
}if (true) break;

case 10:
this.state = 13;
parent.mostCurrent._key_history.Add((Object)(parent.mostCurrent._text_send.getText()));
 if (true) break;

case 12:
this.state = 13;
parent.mostCurrent._key_history.RemoveAt((int) (0));
parent.mostCurrent._key_history.Add((Object)(parent.mostCurrent._text_send.getText()));
 if (true) break;

case 13:
this.state = 26;
parent.mostCurrent._key_history_index = (int) (parent.mostCurrent._key_history.getSize()-1);
 // parse mqttconnect(server,port,username,password,pub_topic,sub_topic)
_lstart = 0;
_lend = 0;
// Fields are cut verbatim between the first bracket, the commas and the closing bracket:
// mqttconnect(host,1883,u,pw,out,in) gives server host, port 1883, username u, password pw, pub
// topic out and sub topic in. Spaces after a comma stay in the next value, and a comma inside a
// value shifts every later field.
_lstart = parent.mostCurrent._text_send.getText().indexOf("(")+1;
_lend = parent.mostCurrent._text_send.getText().indexOf(",",_lstart);
parent.mostCurrent._server = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
_lstart = (int) (_lend+1);
_lend = parent.mostCurrent._text_send.getText().indexOf(",",_lstart);
parent.mostCurrent._port = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
_lstart = (int) (_lend+1);
_lend = parent.mostCurrent._text_send.getText().indexOf(",",_lstart);
parent.mostCurrent._username = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
_lstart = (int) (_lend+1);
_lend = parent.mostCurrent._text_send.getText().indexOf(",",_lstart);
parent.mostCurrent._password = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
_lstart = (int) (_lend+1);
_lend = parent.mostCurrent._text_send.getText().indexOf(",",_lstart);
parent.mostCurrent._pub_topic = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
_lstart = (int) (_lend+1);
_lend = parent.mostCurrent._text_send.getText().indexOf(")",_lstart);
parent.mostCurrent._sub_topic = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Server: "+parent.mostCurrent._server);
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Port: "+parent.mostCurrent._port);
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Username: "+parent.mostCurrent._username);
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Password: ********");
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Pub topic: "+parent.mostCurrent._pub_topic);
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Sub topic: "+parent.mostCurrent._sub_topic);
parent.mostCurrent._publish_topic = parent.mostCurrent._pub_topic;
// Initializes the same client again with the new broker URI and a new random id, then connects;
// the outcome arrives through _mqtt_connected.
parent.mostCurrent._mqtt.Initialize(ba,"mqtt","tcp://"+parent.mostCurrent._server+":"+parent.mostCurrent._port,"mqtt-tester"+anywheresoftware.b4a.BA.NumberToString(anywheresoftware.b4a.keywords.Common.Rnd((int) (0),(int) (99999999))));
parent.mostCurrent._mo.Initialize(parent.mostCurrent._username,parent.mostCurrent._password);
parent.mostCurrent._mo.setCleanSession(anywheresoftware.b4a.keywords.Common.True);
parent.mostCurrent._mqtt.Connect2(parent.mostCurrent._mo.getObject());
// Clearing the field ends this command; the connect path returns here and never reaches
// publishing.
parent.mostCurrent._text_send.setText(BA.ObjectToString(""));
if (true) return ;
if (true) break;

case 15:
this.state = 16;
if (true) break;

case 16:
this.state = 25;
// When already connected, a new mqttconnect( command replaces the current connection, and an
// incomplete one gets the usage message and leaves it. Any other text falls through to publishing.
if (parent.mostCurrent._text_send.getText().indexOf("mqttconnect(")!=-1) { 
this.state = _connect_command_complete(parent.mostCurrent._text_send.getText()) ? 18 : 6;
}if (true) break;

case 18:
this.state = 19;
 // close the existing connection and give it a second to finish
parent.mostCurrent._mqtt.Close();
anywheresoftware.b4a.keywords.Common.Sleep(ba,this,1000);
this.state = 39;
return;
// While paused the handler has returned; on resuming here the field is read again, so whatever it
// holds after the second is what gets echoed, stored and parsed.
case 39:
this.state = 19;
parent.mostCurrent._text_tx.setText(BA.ObjectToString(parent.mostCurrent._text_tx.getText()+parent.mostCurrent._text_send.getText()+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10)))));
parent.mostCurrent._text_tx.SetSelection(parent.mostCurrent._text_tx.getText().length()-2,parent.mostCurrent._text_tx.getText().length()-2);
 if (true) break;

case 19:
this.state = 24;
if (parent.mostCurrent._key_history.getSize()<100) { 
this.state = 21;
}else {
this.state = 23;
}if (true) break;

case 21:
this.state = 24;
parent.mostCurrent._key_history.Add((Object)(parent.mostCurrent._text_send.getText()));
 if (true) break;

case 23:
this.state = 24;
parent.mostCurrent._key_history.RemoveAt((int) (0));
parent.mostCurrent._key_history.Add((Object)(parent.mostCurrent._text_send.getText()));
 if (true) break;

case 24:
this.state = 25;
parent.mostCurrent._key_history_index = (int) (parent.mostCurrent._key_history.getSize()-1);
 // parse mqttconnect(server,port,username,password,pub_topic,sub_topic)
_lstart = 0;
_lend = 0;
// Same parsing and reconnect as state 13, now replacing the connection closed at state 18.
_lstart = parent.mostCurrent._text_send.getText().indexOf("(")+1;
_lend = parent.mostCurrent._text_send.getText().indexOf(",",_lstart);
parent.mostCurrent._server = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
_lstart = (int) (_lend+1);
_lend = parent.mostCurrent._text_send.getText().indexOf(",",_lstart);
parent.mostCurrent._port = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
_lstart = (int) (_lend+1);
_lend = parent.mostCurrent._text_send.getText().indexOf(",",_lstart);
parent.mostCurrent._username = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
_lstart = (int) (_lend+1);
_lend = parent.mostCurrent._text_send.getText().indexOf(",",_lstart);
parent.mostCurrent._password = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
_lstart = (int) (_lend+1);
_lend = parent.mostCurrent._text_send.getText().indexOf(",",_lstart);
parent.mostCurrent._pub_topic = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
_lstart = (int) (_lend+1);
_lend = parent.mostCurrent._text_send.getText().indexOf(")",_lstart);
parent.mostCurrent._sub_topic = parent.mostCurrent._text_send.getText().substring(_lstart,_lend);
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Server: "+parent.mostCurrent._server);
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Port: "+parent.mostCurrent._port);
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Username: "+parent.mostCurrent._username);
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Password: ********");
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Pub topic: "+parent.mostCurrent._pub_topic);
anywheresoftware.b4a.keywords.Common.Log(parent.mostCurrent._prel._prel_formated_date()+"Sub topic: "+parent.mostCurrent._sub_topic);
parent.mostCurrent._publish_topic = parent.mostCurrent._pub_topic;
parent.mostCurrent._mqtt.Initialize(ba,"mqtt","tcp://"+parent.mostCurrent._server+":"+parent.mostCurrent._port,"mqtt-tester"+anywheresoftware.b4a.BA.NumberToString(anywheresoftware.b4a.keywords.Common.Rnd((int) (0),(int) (99999999))));
parent.mostCurrent._mo.Initialize(parent.mostCurrent._username,parent.mostCurrent._password);
parent.mostCurrent._mo.setCleanSession(anywheresoftware.b4a.keywords.Common.True);
parent.mostCurrent._mqtt.Connect2(parent.mostCurrent._mo.getObject());
parent.mostCurrent._text_send.setText(BA.ObjectToString(""));
if (true) return ;
if (true) break;

case 25:
this.state = 26;
 if (true) break;

case 26:
this.state = 29;
// Empty text is neither published nor stored in the history.
if (parent.mostCurrent._text_send.getText().length()==0) { 
this.state = 28;
}if (true) break;

case 28:
this.state = 29;
if (true) return ;
if (true) break;

case 29:
this.state = 32;
// Text reaching this state never contains mqttconnect(, since state 16 sent every such command
// elsewhere, so it is published.
if (parent.mostCurrent._text_send.getText().indexOf("mqttconnect(")==-1) { 
this.state = 31;
}if (true) break;

case 31:
this.state = 32;
// Publishes the field text as UTF-8 bytes to _publish_topic, the pub topic from the latest connect
// command or start arguments.
parent.mostCurrent._mqtt.Publish(parent.mostCurrent._publish_topic,parent.mostCurrent._text_send.getText().getBytes("utf8"));
 if (true) break;

case 32:
this.state = 33;
// Published text is echoed with a timestamp in front.
parent.mostCurrent._text_tx.setText(BA.ObjectToString(parent.mostCurrent._text_tx.getText()+parent.mostCurrent._prel._prel_formated_date()+parent.mostCurrent._text_send.getText()+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+anywheresoftware.b4a.BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10)))));
parent.mostCurrent._text_tx.SetSelection(parent.mostCurrent._text_tx.getText().length()-2,parent.mostCurrent._text_tx.getText().length()-2);
 if (true) break;

case 33:
this.state = 38;
if (parent.mostCurrent._key_history.getSize()<100) { 
this.state = 35;
}else {
this.state = 37;
}if (true) break;

case 35:
this.state = 38;
parent.mostCurrent._key_history.Add((Object)(parent.mostCurrent._text_send.getText()));
 if (true) break;

case 37:
this.state = 38;
parent.mostCurrent._key_history.RemoveAt((int) (0));
parent.mostCurrent._key_history.Add((Object)(parent.mostCurrent._text_send.getText()));
 if (true) break;

case 38:
this.state = -1;
// After each sent line the index points at the newest entry, so the next UP recalls it.
parent.mostCurrent._key_history_index = (int) (parent.mostCurrent._key_history.getSize()-1);
parent.mostCurrent._text_send.setText(BA.ObjectToString(""));
// With state -1 the next pass of the loop hits case -1 and the sub returns.
if (true) break;
}
}
}
}
public static String  _text_tx_mouseclicked(NodeWrapper.MouseEventWrapper _eventdata) throws Exception{
 // double-click clears the sender pane
if (_eventdata.getClickCount()==2) { 
_text_tx.setText(BA.ObjectToString(""));
 };
return "";
}
}
