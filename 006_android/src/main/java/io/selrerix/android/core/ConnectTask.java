/*
 * Runs on its own thread to connect the service to the broker: it restores stored credentials,
 * else asks the service for them, then hands itself to connectBroker.
 */
package io.selrerix.android.core;

import io.selrerix.android.util.Logger;

final class ConnectTask extends Thread{
    final SelreRixService service;

    public ConnectTask(SelreRixService selreRixService)
    {
        super();
        service = selreRixService;
        service.setStopped(true);
    }

    public final void run()
    {
        Logger.info();
        boolean hasCredentials;
        if(!SelreRixService.restoreCredentials(service.getApplicationContext())) {
            Logger.debug();
            hasCredentials = service.requestCredentials();
        } else {
            hasCredentials = true;
        }
        // With no credentials, it clears the stopped flag and schedules a reconnect.
        if(hasCredentials) {
            service.connectBroker(this);
            return;
        } else {
            service.setStopped(false);
            service.scheduleReconnect();
            Logger.warn();
            return;
        }
    }
}
