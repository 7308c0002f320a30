/*
 * A delivery token for a published message that completes through the shared token base class.
 * notifyDelivery swaps in the delivered message and then signals completion. The granted QoS,
 * session-present and response getters return fixed values: an empty array, false and null.
 */
package com.lansatec.yalgaar_api;

import org.eclipse.paho.client.yalgaarv3.IYalgaarActionListener;
import org.eclipse.paho.client.yalgaarv3.IYalgaarDeliveryToken;
import org.eclipse.paho.client.yalgaarv3.YalgaarException;
import org.eclipse.paho.client.yalgaarv3.YalgaarMessage;
import org.eclipse.paho.client.yalgaarv3.internal.wire.YalgaarWireMessage;

class YalgaarDeliveryTokenAndroidService extends YalgaarTokenAndroidCommunicator implements IYalgaarDeliveryToken {

    private YalgaarMessage message;

    YalgaarDeliveryTokenAndroidService(YalgaarAsyncClient client, Object userContext, IYalgaarActionListener listener, YalgaarMessage message) {
        super(client, userContext, listener);
        this.message = message;
    }

    @Override
    public YalgaarMessage getMessage() throws YalgaarException {
        return this.message;
    }

    void setMessage(YalgaarMessage message) {
        this.message = message;
    }

    void notifyDelivery(YalgaarMessage deliveredMessage) {
        // The message is stored before notifyComplete, so a listener calling getMessage during
        // completion sees the delivered message.
        this.message = deliveredMessage;
        super.notifyComplete();
    }

    @Override
    public int[] getGrantedQos() {
        // A new empty array on each call, not null, so callers can iterate it without a check.
        return new int[0];
    }

    @Override
    public boolean getSessionPresent() {
        return false;
    }

    @Override
    public YalgaarWireMessage getResponse() {
        return null;
    }
}
