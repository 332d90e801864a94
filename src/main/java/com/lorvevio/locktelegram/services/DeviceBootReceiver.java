/*
 * Starts the lock service when a broadcast arrives, but only if a lock method is set; the intent's
 * action is not checked, so every broadcast reaching it has the same effect.
 */
package com.lorvevio.locktelegram.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvevio.locktelegram.model.BlockWhatsapp;

/**
 * BroadcastReceiver that listens for Device Boot.
 */
public class DeviceBootReceiver extends BroadcastReceiver {
    public DeviceBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BlockWhatsapp bw = BlockWhatsapp.getInstance(context.getApplicationContext());
        if (bw.isLockMethodSet())
            bw.startService();
    }
}
