/*
 * Dispatches the service's internal handler messages by their what code to service methods. Codes
 * 1001, 1002, 1003 and 1009 go to handleTimeout along with the code and message. The other known
 * codes map to keep-alive, change notice, connect, reconnect and alarm scheduling, and unknown
 * codes are only logged.
 */
package io.selrerix.android.core;

import android.os.Handler;
import android.os.Message;

import io.selrerix.android.util.Logger;

final class MessageHandler extends Handler
{

    final SelreRixService service;

    MessageHandler(SelreRixService service)
    {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg)
    {

        super.handleMessage(msg);

        switch (msg.what)
        {

        // 1000 is a keep-alive, and 1007 a forced one.
        case 1000:

            service.keepAlive(false);
            break;

        // These timeout codes match the ones the listeners cancel: 1001 for publish, 1002 for
        // subscribe and 1003 for commands.
        case 1001:

            service.handleTimeout(1001, msg);
            break;

        case 1002:

            service.handleTimeout(1002, msg);
            break;

        case 1003:

            service.handleTimeout(1003, msg);
            break;

        case 1004:

            service.notifyConnectionChanged();
            break;

        case 1005:

            service.connect();
            break;

        case 1006:

            service.reconnect();
            break;

        case 1007:

            service.keepAlive(true);
            break;

        case 1008:

            service.scheduleAlarm();
            break;

        case 1009:

            service.handleTimeout(1009, msg);
            break;

        default:

            Logger.info();
        }
    }
}
