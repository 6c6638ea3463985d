// Stand-in for the JPush SDK's entry point: the push service answers with the broadcasts the real one sends.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.service.JPushMessageReceiver;

import java.util.UUID;

public class JPushInterface {

    /**
     * Registers the device (one registration id per install) and connects: the app hears the
     * REGISTRATION and then the CONNECTION broadcast.
     */
    public static void init(Context context) {
        // The registration id is made here and kept on the device, where the real SDK gets it from
        // the JPush server.
        SharedPreferences prefs = context.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE);
        String regId = prefs.getString("registration_id", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", regId).apply();
        }
        send(context, new Intent("cn.jpush.android.intent.REGISTRATION")
                .putExtra("cn.jpush.android.REGISTRATION_ID", regId));
        send(context, new Intent("cn.jpush.android.intent.CONNECTION")
                .putExtra("cn.jpush.android.CONNECTION_CHANGE", true));
    }

    public static void setAlias(Context context, int sequence, String alias) {
        // The alias is ignored and the result is always success (error code 0), where the real SDK
        // can report a failing code.
        answer(context, new JPushMessage(sequence, 0));
    }

    public static void deleteAlias(Context context, int sequence) {
        answer(context, new JPushMessage(sequence, 0));
    }

    /** The result of an alias operation goes to the app's JPushMessageReceiver subclass. */
    private static void answer(Context context, JPushMessage message) {
        send(context, new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra(JPushMessageReceiver.EXTRA_MESSAGE, message));
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
