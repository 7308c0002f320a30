/*
 * Holds static connection settings shared across the package: host, ports, timing values and the
 * user name and password that ClientConnections reads. The host can be changed, read back or reset
 * only when AESHelper.isValidUser accepts the given key and secret; otherwise the settings are
 * left as they are and the call returns false, null or nothing.
 */
package com.lansatec.yalgaar_api;

import java.util.ArrayList;

/**
 * This class store the provided credentials values
 *
 */
public class ConnectionHelper {
    static String HostURL = "api.yalgaar.io";
    static int BrokerDefultPort = 1883;
    static int BrokerSSLPort = 8883;
    static int QExpires = 60000;
    static int QTimeOut = 30;
    static int QkeepAlive = 60;

    static String UserName = "";
    static String Password = "";

    public static boolean setServerCredentials(String mqttBrokerUrl, String Key, String Secrate) {
        if (AESHelper.isValidUser(Key, Secrate)) {
            ConnectionHelper.HostURL = mqttBrokerUrl;
            return true;
        } else {

            return false;
        }


    }

    /**
     * The list has two entries: the host, then BrokerDefultPort as text.
     */
    public static ArrayList<String> getServerCredentials(String Key, String Secrate) {
        if (AESHelper.isValidUser(Key, Secrate)) {
            ArrayList<String> response = new ArrayList<>();
            response.add(HostURL);
            response.add(String.valueOf(BrokerDefultPort));
            return response;
        } else {
            return null;
        }


    }

    public static void reset(String Key, String Secrate) {
        if (AESHelper.isValidUser(Key, Secrate)) {
            HostURL = "api.yalgaar.io";
        }

    }
}
