/*
 * Builds server URIs from host, port and SSL flag, and owns the asynchronous client for the
 * current connection. connectAction creates a new client on each call, fills connect options with
 * session mode, timing, an optional SSL socket factory and the credentials stored in
 * ConnectionHelper, then starts the connect. getClient and disconnectAction act on whichever
 * client was created last. The two handle methods produce the string that identifies a client,
 * without and with a colon before the client ID.
 */
package com.lansatec.yalgaar_api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.eclipse.paho.client.yalgaarv3.YalgaarConnectOptions;

class ClientConnections {

    Context context;
    YalgaarAsyncClient client;

    public ClientConnections(Context context) {
        this.context = context;
    }

    public String getClientHandle(String brokerURL, int mqttPort, String clientID, boolean isSSLEnable) {
        try {
            String serverURI = null;
            if (isSSLEnable) {
                serverURI = "ssl://";
                Log.e("SSLConnection","Doing an SSL Connect");
            } else {
                serverURI = "tcp://";
            }
            serverURI = serverURI + brokerURL + ":" + mqttPort;
            return serverURI + clientID;

        } catch (Exception e) {
            return null;
        }
    }
    public String getClientHandleWithColon(String brokerURL, int mqttPort, String clientID, boolean isSSLEnable) {
        try {
            String serverURI=null;
            if(isSSLEnable){
                serverURI="ssl://";
            }
            else
            {
                serverURI="tcp://";
            }
            serverURI=serverURI+brokerURL+":"+mqttPort+":";
            return serverURI+clientID;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false when the SSL socket factory cannot be built, leaving the new, unconnected
     * client in the field. Otherwise it returns whether connect handed back a non-null token.
     */
    public boolean connectAction(String brokerURL, String clientID, int mqttPort, boolean persistentSessionFlag, boolean isSSLEnable, int timeout, int alive) {
        YalgaarConnectOptions conOpt = new YalgaarConnectOptions();
        String serverURI = null;
        if (isSSLEnable) {
            serverURI = "ssl://";
        } else {
            serverURI = "tcp://";
        }
        serverURI = serverURI + brokerURL + ":" + mqttPort;

        client = createClient(context, serverURI, clientID);

        // A persistent session is the opposite of a clean one: true keeps the session.
        conOpt.setCleanSession(!persistentSessionFlag);
        conOpt.setConnectionTimeout(timeout);
        conOpt.setKeepAliveInterval(alive);
        if (isSSLEnable) {
            try {
                conOpt.setSocketFactory(SslUtil.buildSslSocketFactory(context));
            } catch (Exception e1) {
                e1.printStackTrace();
                return false;
            }
        }


        // Credentials come from ConnectionHelper's static fields; an empty value leaves that
        // option unset.
        if (!TextUtils.isEmpty(ConnectionHelper.UserName))
            conOpt.setUserName(ConnectionHelper.UserName);

        if (!TextUtils.isEmpty(ConnectionHelper.Password))
            conOpt.setPassword(ConnectionHelper.Password.toCharArray());


        return client.connect(conOpt, null, null) != null;

    }

    /**
     * A null client or a failing disconnect both yield false.
     */
    public boolean disconnectAction() {
        try {
            client.disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public YalgaarAsyncClient getClient(){
        return client;
    }

    public YalgaarAsyncClient createClient(Context context, String serverURI, String clientID) {
        return new YalgaarAsyncClient(context, serverURI, clientID);
    }

}
