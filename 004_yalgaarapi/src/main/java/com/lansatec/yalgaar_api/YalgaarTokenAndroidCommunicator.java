package com.lansatec.yalgaar_api;

import org.eclipse.paho.client.yalgaarv3.IYalgaarActionListener;
import org.eclipse.paho.client.yalgaarv3.IYalgaarToken;
import org.eclipse.paho.client.yalgaarv3.internal.wire.YalgaarWireMessage;

/**
 * Token of an operation of {@link YalgaarAsyncClient}: its topics, its listener, and the
 * communicator's own token once there is one.
 */
class YalgaarTokenAndroidCommunicator implements IYalgaarToken {

    private final YalgaarAsyncClient client;
    private final Object userContext;
    private final IYalgaarActionListener listener;
    private final String[] topics;
    private IYalgaarToken delegate;
    private boolean complete;

    YalgaarTokenAndroidCommunicator(YalgaarAsyncClient client, Object userContext, IYalgaarActionListener listener) {
        this(client, userContext, listener, null);
    }

    YalgaarTokenAndroidCommunicator(YalgaarAsyncClient client, Object userContext, IYalgaarActionListener listener, String[] topics) {
        this.client = client;
        this.userContext = userContext;
        this.listener = listener;
        this.topics = topics;
    }

    void setDelegate(IYalgaarToken delegate) {
        this.delegate = delegate;
    }

    /**
     * Marks the operation done and tells the listener.
     */
    void notifyComplete() {
        synchronized (this) {
            complete = true;
            notifyAll();
        }
        if (listener != null)
            listener.onSuccess(this);
    }

    @Override
    public int[] getGrantedQos() {
        return delegate == null ? new int[0] : delegate.getGrantedQos();
    }

    @Override
    public boolean getSessionPresent() {
        return delegate != null && delegate.getSessionPresent();
    }

    @Override
    public YalgaarWireMessage getResponse() {
        return delegate == null ? null : delegate.getResponse();
    }
}
