/*
 * Starts the lock service on each broadcast it receives, without reading the intent or checking
 * that a lock method is set, and passes the receiver's context straight to getInstance.
 */
package com.lorvevio.locktelegram.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvevio.locktelegram.model.BlockWhatsapp;

/**
 * BroadcastReceiver that listens for changes in packages.
 */
public class PackgeReplacedReceiver extends BroadcastReceiver {
    public PackgeReplacedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BlockWhatsapp.getInstance(context).startService();
    }
}
