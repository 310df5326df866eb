/*
 * Broadcast receiver without behaviour: onReceive ignores every intent it is given.
 */
package com.mivorio.dev781143.app1047138;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public SoundboardIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
