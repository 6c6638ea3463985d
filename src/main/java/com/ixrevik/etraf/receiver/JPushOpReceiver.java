/*
 * Passes JPush alias operation results to JPushAliasManager.handleAliasResult first, then lets the
 * base receiver process them as usual.
 */
package com.ixrevik.etraf.receiver;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;

import com.ixrevik.etraf.util.JPushAliasManager;

/**
 * 极光推送的操作响应
 */
public class JPushOpReceiver extends cn.jpush.android.service.JPushMessageReceiver {
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        JPushAliasManager.getInstance().handleAliasResult(jPushMessage);
        super.onAliasOperatorResult(context, jPushMessage);
    }
}
