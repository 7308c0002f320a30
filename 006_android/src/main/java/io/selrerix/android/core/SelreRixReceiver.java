/*
 * Each broadcast is acted on only if SDK initialization succeeds, and is then routed by action.
 * User-present and restored-connectivity broadcasts request a keep-alive. A ping alarm reschedules
 * itself, requests a keep-alive and takes a wake lock, which KeepAliveListener releases after a
 * successful ping.
 */
package io.selrerix.android.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.selrerix.android.SdkBootstrap;
import io.selrerix.android.util.DeviceHelper;
import io.selrerix.android.util.Logger;

import java.util.Calendar;

/**
 * Receives user-present, ping alarm and connectivity broadcasts and turns each into a keep-alive
 * request to SelreRixService.
 */
public class SelreRixReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {

        String action = intent.getAction();
        Logger.debug();

        // Initialization is checked before the null-action check, so broadcasts are ignored
        // whenever it returns false.
        if (!SdkBootstrap.initialize(context.getApplicationContext()))
            return;

        if (action == null)
            return;

        // When user present: keep service alive
        if (action.equals(Intent.ACTION_USER_PRESENT))
        {
            // When isDaemonVersion is true, the user-present broadcast triggers nothing.
            if (!DeviceHelper.isDaemonVersion())
                SelreRixController.keepAlive(context);

            // when receive ping intent
        } else if (action.equals("io.selrerix.android.intent.ping"))
        {
            Logger.debug();
            if (!SdkBootstrap.initialize(context.getApplicationContext()))
                return;

            // Reusing the received intent with FLAG_UPDATE_CURRENT yields the same PendingIntent
            // each time, so setting the alarm replaces the pending one rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            // The interval has a floor of 280 seconds, so a setting of 120 gives 280 while 600
            // stays 600.
            int pingIntervalSeconds = SelreRixService.pingIntervalSeconds >280 ? SelreRixService.pingIntervalSeconds : 280;
            now.add(Calendar.SECOND, pingIntervalSeconds);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at the wall-clock time even while the device sleeps, which is what
            // keeps the ping cycle going.
            alarmManager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pendingIntent);

            SelreRixController.keepAlive(context);
            // The lock is held until KeepAliveListener releases it in onSuccess.
            DeviceHelper.acquireWakeLock(context);

        } else if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
        {

            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null)
                return;

            Logger.info();

            // When connectivity restored
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
            {

                if (NetworkInfo.State.CONNECTED == networkInfo.getState())
                {
                    // When isDaemonVersion is true, the keep-alive is requested with delay 0;
                    // otherwise the delay is 3000 ms, passed in the time extra.
                    if (DeviceHelper.isDaemonVersion())
                        SelreRixController.scheduleKeepAlive(context, 0);
                    else
                        SelreRixController.scheduleKeepAlive(context, 3000);

                    // When connectivity lost or intermittent
                } else if (NetworkInfo.State.DISCONNECTED == networkInfo.getState())
                {

                    Logger.info();

                } else
                {
                    Logger.info();
                }
            }
        }
    }
}
