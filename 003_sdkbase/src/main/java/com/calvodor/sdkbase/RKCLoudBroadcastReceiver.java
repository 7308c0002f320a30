/*
 * Receives long-poll broadcasts sent to this app's own package and routes them by id. The id NMN
 * starts a fetch of waiting messages through RKCloud's shared HTTP kit, but only once RKCloud has
 * been initialised; any other id goes to MessageManager.
 */
package com.calvodor.sdkbase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RKCLoudBroadcastReceiver extends BroadcastReceiver
{
	private static String logTag = RKCLoudBroadcastReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		String pckName = intent.getPackage();
		
		RKCloudLog.d(logTag, "----------------" + logTag + ":onReceive--begin---------------- pckName = "+pckName);
		
		{// just recevie by itself.
			String myPackageName = context.getPackageName();
			
			// A null intent package also fails this check, so only broadcasts explicitly targeted
			// at this package get past it.
			if (!myPackageName.equals(pckName))
			{
				return;
			}
		}
		
		final String action = intent.getAction();
		
		RKCloudLog.d(logTag, logTag + ":onReceive--action="+ intent.getAction());
		
		if ("lps.message.receive".equals(action))
		{
			final String lpsId = intent.getStringExtra("lps.message.key");
			RKCloudLog.d(logTag, logTag + ":onReceive--lpsId=" + lpsId);

			if (lpsId.equals("NMN"))
			{
				// userPrefs is only assigned in RKCloud.init and is never set back to null, so
				// null here means init has not run in this process.
				if (RKCloud.userPrefs != null)
				{
					RKCloudLog.d(logTag, logTag + ":onReceive--received NMN, and call getMmessage()");
					RKCloud.rkCloudHttpKit.getMessage();
					return;
				}
				else
				{
					RKCloudLog.w(logTag, logTag + ":onReceive--received NMN, but RKCloud is uninit, so ingore.");
					return;
				}
			}
			else
			{
				MessageManager.getInstance().onReceivedMessage(lpsId);
			}

		}
		
		RKCloudLog.d(logTag, "----------------" + logTag + ":onReceive--end----------------");
	}

}
