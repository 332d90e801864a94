/*
 * Starts the lock service when it receives a broadcast, provided a lock method is set; the intent
 * is ignored, and BlockWhatsapp gets the application context rather than the receiver's.
 */
package com.lorvevio.locktelegram.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvevio.locktelegram.model.BlockWhatsapp;

/**
 * BroadcastReceiver that listens for the user unlocking their device.
 */
public class UserPresentReceiver extends BroadcastReceiver {
    public UserPresentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BlockWhatsapp bw = BlockWhatsapp.getInstance(context.getApplicationContext());
        if (bw.isLockMethodSet())
            bw.startService();
    }
}
