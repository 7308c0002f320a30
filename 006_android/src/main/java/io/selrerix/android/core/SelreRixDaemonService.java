package io.selrerix.android.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.selrerix.android.util.Logger;

/**
 * Started by another app's pull-up ("com.android.intent.daemon.pullup"), it starts the push
 * service again unless push is stopped.
 */
public class SelreRixDaemonService extends Service
{

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.debug();
        SelreRixController.startService(getApplicationContext());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
