/*
 * Starts the tpms_service service each time a broadcast reaches this receiver, logging every
 * receipt at error level first.
 */
package com.peltarix.cartpms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "CARTPMS";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "RestartServiceReceiver onReceive");
        // The intent names tpms_service explicitly, with the application context.
        context.startService(new Intent(context.getApplicationContext(), tpms_service.class));

    }
}
