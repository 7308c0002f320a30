/*
 * Listens on TCP port 54323 for a single client at a time and passes each received message to the
 * main module's command handler. The stream uses prefix mode, so each newdata buffer is one whole
 * message. A new connection closes any current stream, and the socket goes back to listening after
 * every accept. Notifications show the machine's IP and port while waiting, and report connects
 * and disconnects.
 */
package com.lornelin.servermousewififast;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

import java.lang.reflect.Method;
import java.util.HashMap;

public class tcpconnector extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public static HashMap<String, Method> htSubs;
    /**
     * Creates this instance's FxBA only once and shares the reflectively loaded sub table through
     * the static htSubs. Class globals are then set either by a direct call in shell mode or
     * through the class_globals event.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.lornelin.servermousewififast", "com.lornelin.servermousewififast.tcpconnector", this);
            
        if (htSubs == null) {
            ba.loadHtSubs(this.getClass());
            htSubs = ba.htSubs;
        }
            ba.htSubs = htSubs;
        
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
            this.getClass().getMethod("_class_globals", tcpconnector.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4j.objects.JFX _jfxhelper = null;
public anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper _serversocket = null;
public int _port = 0;
public anywheresoftware.b4a.randomaccessfile.AsyncStreams _asyncstreams = null;
public com.lornelin.servermousewififast.main _mainapp = null;
public String  _class_globals() throws Exception{
_jfxhelper = new anywheresoftware.b4j.objects.JFX();
_serversocket = new anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper();
_port = (int) (54323);
_asyncstreams = new anywheresoftware.b4a.randomaccessfile.AsyncStreams();
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
// Server socket events use the SockServer prefix, which is why they arrive in
// _sockserver_newconnection.
_serversocket.Initialize(ba,_port,"SockServer");
_serversocket.Listen();
_showip();
return "";
}
public String  _sockserver_newconnection(boolean _successful,anywheresoftware.b4a.objects.SocketWrapper _newsocket) throws Exception{
if (_successful) { 
// Closing the existing stream before replacing it means only the newest connection is served.
if (_asyncstreams.IsInitialized()) { 
_asyncstreams.Close();};
// Prefix mode with BigEndian false: each message must be preceded by its length as a 4-byte
// little-endian integer, and astream_newdata receives the message without that header.
_asyncstreams.InitializePrefix(ba,(java.io.InputStream)(_newsocket.getInputStream()),anywheresoftware.b4a.keywords.Common.False,(java.io.OutputStream)(_newsocket.getOutputStream()),"astream");
_mainapp._shownotification("TCP connector","Connected",anywheresoftware.b4a.keywords.Common.False);
 };
// Keep accepting new connections.
_serversocket.Listen();
return "";
}
public String  _astream_terminated() throws Exception{
// Shown with the error flag set, so it uses the error notification type.
_mainapp._shownotification("TCP connector","Disconnected",anywheresoftware.b4a.keywords.Common.True);
_asyncstreams.Close();
return "";
}
public String  _astream_newdata(byte[] _buffer) throws Exception{
_mainapp._commandhandler._handledata(_buffer);
return "";
}
public String  _astream_error() throws Exception{
// Any stream error is handled exactly like a disconnect.
_astream_terminated();
return "";
}
public String  _showip() throws Exception{
// If a stream has been set up, this reports a connected state; otherwise it reports the address
// from GetMyIP and the listening port.
if (_asyncstreams.IsInitialized()) { 
_mainapp._shownotification("TCP connector","TCP is connected",anywheresoftware.b4a.keywords.Common.False);
 }else {
_mainapp._shownotification("TCP connector","IP address: "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_serversocket.GetMyIP()))+"\nWaiting for TCP connection.\nMake sure that the following port is open in the firewall (TCP): "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_port))+"",anywheresoftware.b4a.keywords.Common.False);
 };
return "";
}
/**
 * The sender is recorded first; only SHOWIP is dispatched, and any other name returns SubNotFound.
 */
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "SHOWIP"))
	return _showip();
return BA.SubDelegator.SubNotFound;
}
}
