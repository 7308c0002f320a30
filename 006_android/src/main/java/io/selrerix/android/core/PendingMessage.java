/*
 * Holds one request for the service to send: its type, topic, payload, QoS, opaque user content
 * and the callback id that links it to a listener in the controller's callback map. The
 * constructor never sets command, so it starts at zero.
 */
package io.selrerix.android.core;

public final class PendingMessage
{

    public byte command;
    public int type;
    public String topic;
    public String msg;
    public int qos;
    public int callbackId;
    public Object userContent;

    public PendingMessage(int type, String topic, String msg, int qos, Object userContent, int callbackId)
    {
        this.type = type;
        this.callbackId = callbackId;
        this.topic = topic;
        this.msg = msg;
        this.qos = qos;
        this.userContent = userContent;
    }

    /**
     * Returns a debuggable string representation.
     */
    @Override
    public final String toString()
    {

        // The string leaves out qos, callbackId and command.
        StringBuilder sb = new StringBuilder();
        sb.append("type").append(" = ").append(this.type);
        sb.append(" topic").append(" = ").append(this.topic);
        sb.append(" msg").append(" = ").append(this.msg);
        sb.append(" userContent").append(" = ").append(this.userContent);
        return sb.toString();
    }
}
