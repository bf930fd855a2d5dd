/*
 * Reinitialises the AppData singleton with the receiving context whenever a broadcast reaches this
 * receiver, ignoring the intent.
 */
package eu.fenririo.blackbox.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.fenririo.blackbox.classes.AppData;

public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppData.get().Init(context);
	}
}
