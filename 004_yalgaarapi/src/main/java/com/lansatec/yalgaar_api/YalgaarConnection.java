/*
 * Opens a client connection to the broker and routes its outcome to a ConnectionCallback.
 * ConnectToYalgaar picks the SSL or default port, applies optional AES settings and builds the
 * client id. It then registers an ApplicationReceiver under the connection's client handle, and
 * only after that asks ClientConnections to connect. Failures are reported through
 * connectionErrorCallback instead of being thrown. isAES and isPresenceEnable are static, so each
 * call overwrites them for every instance.
 */
package com.lansatec.yalgaar_api;

import android.content.Context;
import android.os.StrictMode;
import android.text.TextUtils;

import com.lansatec.yalgaar_api.AES.AESType;
import com.lansatec.yalgaar_api.exception.ConnectFailureException;
import com.lansatec.yalgaar_api.interfaces.ConnectionCallback;

class YalgaarConnection {
    boolean isSSL = false;
    int port;
    Context context;
    String hostURL;
    /**
     * Set on each connect: true only when an AESType was passed, in which case AESHelper also
     * receives the AES settings.
     */
    static boolean isAES = false;
    static boolean isPresenceEnable = false;
    String clientID,clientKey;

    ClientConnections objClientConnections = null;
    AESType objAESType = null;
    ApplicationReceiver objApplicationReceiver;

    public void ConnectToYalgaar(Context objContext, String objClientKey, boolean isSSL, AESType objAESType,String objOpenSSLForAES, String objClientID, ConnectionCallback callBack) throws ConnectFailureException {
        this.clientKey = objClientKey;
        context = objContext;
        hostURL = ConnectionHelper.HostURL;
        this.isSSL = isSSL;
        this.objAESType = objAESType;
        if (objAESType == null) {
            isAES = false;
        } else {
            isAES = true;
            AESHelper.setAESProperty(objOpenSSLForAES, objAESType);
        }
        if (isSSL) {
            port = ConnectionHelper.BrokerSSLPort;
        } else {
            port = ConnectionHelper.BrokerDefultPort;
        }
        objClientConnections = new ClientConnections(context);
        // Without a client-supplied id a time-based one is generated and presence stays off
        if (TextUtils.isEmpty(objClientID)) {
            String time = String.valueOf(System.currentTimeMillis());
            // For example, key "k" at millis 123 gives "k/And123", while a supplied id "u1" gives
            // "k/u1".
            this.clientID = objClientKey + "/" + "And" + time;
            isPresenceEnable = false;
        } else {
            this.clientID = objClientKey + "/" + objClientID;
            isPresenceEnable = true;
        }
        // Allows the connection to be opened on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            objApplicationReceiver = new ApplicationReceiver();
            // The receiver is registered under this handle before connecting, so the connection's
            // callbacks have a listener when they arrive.
            String clientHandle = this.objClientConnections.getClientHandleWithColon(hostURL, port, this.clientID, isSSL);
            objApplicationReceiver.registerReceiver(context, clientHandle, callBack, this.objClientConnections);
        } catch (Exception e) {
            callBack.connectionErrorCallback("Could not connect to server");
            // Returns so that no connect is attempted once receiver setup has failed.
            return;
        }
        // False covers a missing ClientConnections as well as any exception thrown by
        // connectAction.
        if (connectToRabbitMQ() == false) {
            callBack.connectionErrorCallback("Could not connect to server");
        }
    }

    @SuppressWarnings("deprecation")
    protected boolean connectToRabbitMQ() {
        try {
            if (this.objClientConnections==null)
                return false;
            else
                return this.objClientConnections.connectAction(this.hostURL, this.clientID, port, true, this.isSSL, ConnectionHelper.QTimeOut, ConnectionHelper.QkeepAlive);
        } catch (Exception e) {
            return false;
        }
    }

    protected boolean disposeConnection() {
        // Relies on ConnectToYalgaar having run first, since objClientConnections is only assigned
        // there.
        return this.objClientConnections.disconnectAction();
    }

    protected void disConnectCallback(){
        try {
            // Clearing the callback stops further notifications to the caller; an exception here,
            // such as when no receiver was created, is ignored.
            this.objApplicationReceiver.connectionCallBack = null;
        }catch (Exception e){

        }
    }
}
