/*
 * Receives broadcasts, but its onReceive does nothing with the context or intent.
 */
package com.weltetor.kasssaccomobileloan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Payment_Received extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
