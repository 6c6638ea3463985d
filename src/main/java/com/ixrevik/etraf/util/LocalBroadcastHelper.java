/*
 * Wraps LocalBroadcastManager for one in-process event. Senders call sendUserStateChanged, and
 * every receiver registered here gets each send until it is unregistered with the same receiver
 * object.
 */
package com.ixrevik.etraf.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * One in-process broadcast: the login state, name or avatar of the user has changed.
 */
public final class LocalBroadcastHelper {
    public static final String ACTION_USER_STATE_CHANGED = "com.ixrevik.etraf.USER_STATE_CHANGED";

    public static void sendUserStateChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_USER_STATE_CHANGED));
    }

    public static void registerUserStateReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_USER_STATE_CHANGED));
    }

    public static void unregisterUserStateReceiver(Context context, BroadcastReceiver receiver) {
        // Removes this receiver from every filter it was registered with, not only this action.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
