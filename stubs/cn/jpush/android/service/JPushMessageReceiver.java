// Stand-in for the JPush SDK's operation-result receiver: hands each alias result to onAliasOperatorResult.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.JPUSH_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every result goes to onAliasOperatorResult; the real receiver also has tag and other
        // result callbacks.
        if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            onAliasOperatorResult(context, (JPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
        }
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }
}
