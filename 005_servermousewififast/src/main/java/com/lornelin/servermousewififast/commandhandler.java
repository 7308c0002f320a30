package com.lornelin.servermousewififast;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4j.objects.FxBA;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Runs remote commands on this desktop. A command is UTF-8 text, the same from every connector:
 * "Command Method Args..." separated by single spaces. Command 1 is the mouse: "move X Y",
 * "click [BUTTON]", "press [BUTTON]", "release [BUTTON]" (1 left, 2 middle, 3 right; left when
 * left out), "scroll N". Command 2 is the keyboard: "type TEXT" (the rest of the text), "press KEY"
 * (a key name such as ENTER). Anything else is logged and ignored.
 */
public class commandhandler extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    public static HashMap<String, Method> htSubs;
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new FxBA("com.lornelin.servermousewififast", "com.lornelin.servermousewififast.commandhandler", this);
            
        if (htSubs == null) {
            ba.loadHtSubs(this.getClass());
            htSubs = ba.htSubs;
        }
            ba.htSubs = htSubs;
        
        }
        if (BA.isShellModeRuntimeCheck(ba)) 
            this.getClass().getMethod("_class_globals", commandhandler.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 public anywheresoftware.b4a.keywords.Common __c = null;
public Robot _robot = null;
public com.lornelin.servermousewififast.main _mainapp = null;
public String  _class_globals() throws Exception{
_robot = null;
return "";
}
public String  _initialize(anywheresoftware.b4a.BA _ba) throws Exception{
innerInitialize(_ba);
_robot = new Robot();
return "";
}
public String  _handledata(byte[] _data) throws Exception{
com.lornelin.servermousewififast.main._remotecommand _cmd = null;
try {
_cmd = _parsecommand(_data);
_runcommand(_cmd);
} catch (Exception e) {
// A packet that is no command changes nothing.
anywheresoftware.b4a.keywords.Common.Log("Not a command: "+e);
}
return "";
}
public com.lornelin.servermousewififast.main._remotecommand  _parsecommand(byte[] _data) throws Exception{
com.lornelin.servermousewififast.main._remotecommand _cmd = null;
String[] _parts = null;
_parts = new String(_data,"UTF8").trim().split(" ");
_cmd = new com.lornelin.servermousewififast.main._remotecommand();
_cmd.Initialize();
_cmd.Command = Integer.parseInt(_parts[(int) (0)]);
_cmd.Method = _parts[(int) (1)];
if ((_cmd.Method).equals("type")) { 
_cmd.Args = new Object[]{(Object)(String.join(" ",java.util.Arrays.copyOfRange(_parts,2,_parts.length)))};
 }else {
_cmd.Args = java.util.Arrays.copyOfRange(_parts,2,_parts.length);
 };
return _cmd;
}
public String  _runcommand(com.lornelin.servermousewififast.main._remotecommand _cmd) throws Exception{
switch (_cmd.Command * 100 + BA.switchObjectToInt(_cmd.Method,"move","click","press","release","scroll","type")) {
case 100: {
_robot.mouseMove(_intarg(_cmd,(int) (0),(int) (0)),_intarg(_cmd,(int) (1),(int) (0)));
 break; }
case 101: {
_robot.mousePress(_buttonmask(_cmd));
_robot.mouseRelease(_buttonmask(_cmd));
 break; }
case 102: {
_robot.mousePress(_buttonmask(_cmd));
 break; }
case 103: {
_robot.mouseRelease(_buttonmask(_cmd));
 break; }
case 104: {
_robot.mouseWheel(_intarg(_cmd,(int) (0),(int) (1)));
 break; }
case 202: {
int _key = KeyEvent.class.getField("VK_"+BA.ObjectToString(_cmd.Args[(int) (0)])).getInt(null);
_robot.keyPress(_key);
_robot.keyRelease(_key);
 break; }
case 205: {
String _text = BA.ObjectToString(_cmd.Args[(int) (0)]);
for (int _i = 0; _i < _text.length(); _i++) {
char _c = _text.charAt(_i);
// a symbol typed with shift is its key's lower character with shift (the US layout)
int _shifted = "~!@#$%^&*()_+{}|:\"<>?".indexOf(_c);
int _key = KeyEvent.getExtendedKeyCodeForChar(_shifted >= 0 ? "`1234567890-=[]\\;',./".charAt(_shifted) : _c);
boolean _shift = Character.isUpperCase(_c) || _shifted >= 0;
if (_shift) _robot.keyPress(KeyEvent.VK_SHIFT);
_robot.keyPress(_key);
_robot.keyRelease(_key);
if (_shift) _robot.keyRelease(KeyEvent.VK_SHIFT);
}
 break; }
default: {
anywheresoftware.b4a.keywords.Common.Log("Unknown command: "+_cmd.toString());
 break; }
}
;
return "";
}
public int  _intarg(com.lornelin.servermousewififast.main._remotecommand _cmd,int _index,int _default) throws Exception{
if (_cmd.Args.length<=_index) { 
return _default;};
return Integer.parseInt(BA.ObjectToString(_cmd.Args[_index]));
}
public int  _buttonmask(com.lornelin.servermousewififast.main._remotecommand _cmd) throws Exception{
switch (_intarg(_cmd,(int) (0),(int) (1))) {
case 2: {
return InputEvent.BUTTON2_DOWN_MASK; }
case 3: {
return InputEvent.BUTTON3_DOWN_MASK; }
default: {
return InputEvent.BUTTON1_DOWN_MASK; }
}
}
public Object callSub(String sub, Object sender, Object[] args) throws Exception {
BA.senderHolder.set(sender);
return BA.SubDelegator.SubNotFound;
}
}
