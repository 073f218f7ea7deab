/*
 * Announces the end of an update for one device: sendDfuCompleted puts the MAC address under
 * EXTRA_MAC on an ACTION_DFU_COMPLETED intent and broadcasts it.
 */
package com.amazon.device.bluetoothdfulib.tasks;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.bluetoothdfu.Manifest;

/**
 * Broadcasts sent when an update ends, received by holders of RECEIVE_DFU_BROADCASTS.
 */
public class Broadcast {

    public static final String ACTION_DFU_COMPLETED = "com.amazon.device.bluetoothdfu.action.DFU_COMPLETED";
    public static final String EXTRA_MAC = "mac";

    public static void sendDfuCompleted(Context context, String mac) {
        Intent intent = new Intent(ACTION_DFU_COMPLETED);
        intent.putExtra(EXTRA_MAC, mac);
        // Only receivers that hold RECEIVE_DFU_BROADCASTS get this intent, so apps without that
        // permission never see the address.
        context.sendBroadcast(intent, Manifest.permission.RECEIVE_DFU_BROADCASTS);
    }
}
