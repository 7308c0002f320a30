package com.lornelin.servermousewififast;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

import java.lang.reflect.Method;
import java.util.HashMap;

public class udpconnector extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public static HashMap<String, Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.lornelin.servermousewififast", "com.lornelin.servermousewififast.udpconnector", this);
            
        if (htSubs == null) {
            ba.loadHtSubs(this.getClass());
            htSubs = ba.htSubs;
        }
            ba.htSubs = htSubs;
        
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
            this.getClass().getMethod("_class_globals", udpconnector.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public anywheresoftware.b4a.objects.SocketWrapper.UDPSocket _udpsocket = null;
public anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper _serversocket = null;
public int _port = 0;
public com.lornelin.servermousewififast.main _mainapp = null;
public String  _class_globals() throws Exception{
_udpsocket = new anywheresoftware.b4a.objects.SocketWrapper.UDPSocket();
// Only used for GetMyIP.
_serversocket = new anywheresoftware.b4a.objects.SocketWrapper.ServerSocketWrapper();
_port = (int) (54324);
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
_udpsocket.Initialize(ba,"Udp",_port,(int) (8192));
_showip();
return "";
}
public String  _udp_packetarrived(anywheresoftware.b4a.objects.SocketWrapper.UDPSocket.UDPPacket _packet) throws Exception{
byte[] _data = null;
// Each datagram is one command.
_data = new byte[_packet.getLength()];
System.arraycopy(_packet.getData(),_packet.getOffset(),_data,(int) (0),_packet.getLength());
_mainapp._commandhandler._handledata(_data);
return "";
}
public String  _showip() throws Exception{
_mainapp._shownotification("UDP connector","IP address: "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_serversocket.GetMyIP()))+"\nMake sure that the following port is open in the firewall (UDP): "+anywheresoftware.b4a.keywords.Common.SmartStringFormatter("",(Object)(_port))+"",anywheresoftware.b4a.keywords.Common.False);
return "";
}
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
if (BA.fastSubCompare(sub, "SHOWIP"))
	return _showip();
return BA.SubDelegator.SubNotFound;
}
}
