/*
 * Connects to an MQTT broker at a local address as client "desktop", subscribes to topic "desktop"
 * once connected, and hands each incoming payload to the main module's command handler. Every
 * connection change updates a status text and shows it as a notification. The tray's "Show IP"
 * reaches the same _showip through callSub.
 */
package com.lornelin.servermousewififast;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

import java.lang.reflect.Method;
import java.util.HashMap;

public class mqttconnector extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public static HashMap<String, Method> htSubs;
    /**
     * Creates this instance's FxBA only once. The sub table is loaded by reflection for the first
     * instance and then shared through the static htSubs. Under the shell runtime _class_globals
     * is invoked directly; otherwise it runs through the class_globals event.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.lornelin.servermousewififast", "com.lornelin.servermousewififast.mqttconnector", this);
            
        if (htSubs == null) {
            ba.loadHtSubs(this.getClass());
            htSubs = ba.htSubs;
        }
            ba.htSubs = htSubs;
        
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
            this.getClass().getMethod("_class_globals", mqttconnector.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _jfxhelper = null;
public anywheresoftware.b4j.objects.MqttAsyncClientWrapper _client = null;
public String _status = "";
public com.lornelin.servermousewififast.main _mainapp = null;
public String  _class_globals() throws Exception{
_jfxhelper = new anywheresoftware.b4j.objects.JFX();
_client = new anywheresoftware.b4j.objects.MqttAsyncClientWrapper();
_status = "";
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
// Connect is only issued here; its outcome arrives later in _mqtt_connected or _mqtt_disconnected.
_client.Initialize(ba,"","tcp://127.0.0.1:51044","desktop");
_client.Connect();
_status = "Trying to connect.";
_showip();
return "";
}
public String  _mqtt_connected(boolean _success) throws Exception{
if (_success) { 
_status = "Connected";
// Subscribes at QoS 0, so messages are delivered at most once.
_client.Subscribe("desktop",(int) (0));
 }else {
_status = "Failed to connect";
 };
_showip();
return "";
}
public String  _mqtt_disconnected() throws Exception{
_status = "Disconnected.";
_showip();
return "";
}
public String  _mqtt_messagearrived(String _topic,byte[] _payload) throws Exception{
// The topic is ignored. Access through _mainapp reaches static members of main, so in Java it
// works whatever _mainapp holds.
_mainapp._commandhandler._handledata(_payload);
return "";
}
public String  _showip() throws Exception{
_mainapp._shownotification("MQTT connector",_status,anywheresoftware.b4a.keywords.Common.False);
return "";
}
/**
 * The sender is recorded first so the called sub can read it. Only SHOWIP is dispatched; any other
 * name returns SubNotFound.
 */
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "SHOWIP"))
	return _showip();
return BA.SubDelegator.SubNotFound;
}
}
