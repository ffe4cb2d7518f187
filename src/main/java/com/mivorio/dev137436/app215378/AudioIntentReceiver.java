/*
 * Broadcast receiver whose onReceive is empty, so nothing happens with received intents.
 */
package com.mivorio.dev137436.app215378;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
