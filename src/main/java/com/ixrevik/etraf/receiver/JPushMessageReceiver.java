/*
 * Handles JPush broadcasts by action: it stores a new registration id, saves credential data from
 * received notifications, opens a payment detail screen when a notification is tapped, and syncs
 * the push alias once connected. The registration branch and syncAlias share state in
 * PreferenceStore. Re-registering clears the cached alias under "jpush_alias", so the next
 * connected event sets the alias again. All branches run inside one try block, so any failure is
 * only logged.
 */
package com.ixrevik.etraf.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ixrevik.etraf.activity.MessageDetailActivity;
import com.ixrevik.etraf.billing.PaymentRecord;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.data.CredentialTasks;
import com.ixrevik.etraf.util.JPushAliasManager;
import com.ixrevik.etraf.util.PreferenceStore;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            Log.d("JIGUANG", "[JPushMessageReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Log.d("JIGUANG", "[JPushMessageReceiver] 接收Registration Id : " + regId);
                PreferenceStore pref = PreferenceStore.getInstance();
                // An unchanged registration id returns early and keeps the cached alias.
                if (TextUtils.equals(regId, pref.getString("jpush_reg_id")))
                    return;
                pref.putString("jpush_reg_id", regId);
                // Clearing the cached alias makes syncAlias see a mismatch on the next connection
                // and set the alias again for the new id.
                pref.putString("jpush_alias", "");
                Log.d("JIGUANG", "[JPushMessageReceiver] clear alias");
                return;
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Log.d("JIGUANG", "[JPushMessageReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                processCustomMessage(context, bundle);
                return;
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Log.d("JIGUANG", "[JPushMessageReceiver] 接收到推送下来的通知");
                int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Log.d("JIGUANG", "[JPushMessageReceiver] 接收到推送下来的通知的ID: " + notificationId);
                String strJson = bundle.getString("cn.jpush.android.EXTRA");
                JSONObject jsonData = new JSONObject(strJson);
                // The notification's EXTRA JSON is handed on as is; malformed JSON throws here and
                // lands in the outer catch.
                CredentialTasks.getInstance().saveCredential(jsonData);
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Log.d("JIGUANG", "[JPushMessageReceiver] 用户点击打开了通知");
                String strJson = bundle.getString("cn.jpush.android.EXTRA");
                JSONObject jsonData = new JSONObject(strJson);
                // Every field uses getString, so a missing key throws JSONException and the detail
                // screen is not opened.
                PaymentRecord record = new PaymentRecord();
                record.recordId = -1;
                record.vehiclePlate = jsonData.getString("vehicle_plate");
                record.payType = jsonData.getString("pay_type");
                record.payStatus = jsonData.getString("pay_status");
                record.payMoney = jsonData.getString("actual_money");
                record.payTime = jsonData.getString("pay_time");
                record.payNo = jsonData.getString("pay_no");
                record.bankType = jsonData.getString("bank_type");

                // 打开一个Activity
                Intent activityIntent = new Intent(context, MessageDetailActivity.class);
                activityIntent.putExtra("MessageModel", record.toBundle());
                // A receiver context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to
                // start one. CLEAR_TOP brings an existing instance forward by clearing the
                // activities above it.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(activityIntent);
                return;
            } else if("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Log.d("JIGUANG", "[JPushMessageReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
                return;
            }else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                if (connected) { // set or delete alias once connected
                    syncAlias();
                }
                Log.w("JIGUANG", "[JPushMessageReceiver]" + intent.getAction() +" connected state change to "+connected);
            } else {
                Log.d("JIGUANG", "[JPushMessageReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            // Covers missing extras, bad JSON and failed startActivity alike; the broadcast is
            // then dropped after logging.
            Log.e("JIGUANG", e.getMessage());
        }
    }

    /**
     * Compares the session user id with the cached alias. An empty id deletes the alias, a
     * different id sets it, and an equal one does nothing. Example: user id "123" with a cached ""
     * (after re-registration) calls setAlias("123").
     */
    private static void syncAlias() {
        String alias = UserSession.snapshot().getUserId();
        String cachedAlias = PreferenceStore.getInstance().getString("jpush_alias");
        if (TextUtils.isEmpty(alias)) {
            JPushAliasManager.getInstance().deleteAlias();
            Log.d("JIGUANG", "delete alias ");
        } else if (!TextUtils.equals(alias, cachedAlias)) {
            JPushAliasManager.getInstance().setAlias(alias);
            Log.d("JIGUANG", "set alias to " + alias);
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Builds one "key:..., value:..." line per extra for the debug log.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // These two keys hold an int and a boolean, so they are read with typed getters rather
            // than getString.
            if ("cn.jpush.android.NOTIFICATION_ID".equals(key)) {
                sb.append("\nkey:").append(key).append(", value:").append(bundle.getInt(key));
            } else if("cn.jpush.android.CONNECTION_CHANGE".equals(key)) {
                sb.append("\nkey:").append(key).append(", value:").append(bundle.getBoolean(key));
            } else if ("cn.jpush.android.EXTRA".equals(key)) {
                // An empty EXTRA is skipped and adds no line at all.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.i("JIGUANG", "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it =  json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        // Each field of the EXTRA JSON gets its own line, tagged with the bundle
                        // key.
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " +json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // Bad EXTRA JSON only logs an error; the other keys are still printed.
                    Log.e("JIGUANG", "Get message extra JSON error!");
                }

            } else {
                // Any other key is read as a string.
                sb.append("\nkey:").append(key).append(", value:").append(bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void processCustomMessage(Context context, Bundle bundle) {
        // Custom messages are only logged; no further handling happens.
        Log.d("JIGUANG", " processCustomMessage");
    }
}
