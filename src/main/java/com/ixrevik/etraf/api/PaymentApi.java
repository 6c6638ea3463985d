/*
 * Sends vehicle pay sign-in and sign-out requests. The three sign-in variants all go through
 * signInWithType and differ only in the sign_type value. Every reply passes through
 * DelayedPaymentCallback, which sleeps for AppCounts.deductionCount milliseconds on the pool
 * thread before HttpCallback handles it.
 */
package com.ixrevik.etraf.api;

import android.util.ArrayMap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentApi {
    private static void signInWithType(String vehiclePlate, String vehicleColor, int signType,
                                       ResponseCallback<SignInResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        // The plate is upper-cased before sending, so "ab123" and "AB123" both go out as "AB123".
        // A null plate throws here on the caller's thread, before any request is queued.
        params.put("vehicle_plate", vehiclePlate.toUpperCase());
        params.put("vehicle_color", vehicleColor);
        // sign_type is 1 for signIn, 2 for signInAlipay and 3 for signInCmb; opr_system is always
        // ANDROID.
        params.put("sign_type", String.valueOf(signType));
        params.put("opr_system", "ANDROID");
        HttpClient.requestWithParams("/api/v1/pay/signin", params,
                new DelayedPaymentCallback(callback, new SignInResponse()));

    }

    public static void signIn(String vehiclePlate, String vehicleColor,
                              ResponseCallback<SignInResponse> callback) {
        signInWithType(vehiclePlate, vehicleColor, 1, callback);
    }

    private static class DelayedPaymentCallback extends HttpCallback {
        DelayedPaymentCallback(ResponseCallback delegate, BaseResponse initialResponse) {
            super(delegate, initialResponse);
        }

        @Override
        public void onSuccess(JSONObject json) {
            awaitMinDelay();
            super.onSuccess(json);
        }
    }

    private static void awaitMinDelay() {
        // A count of zero or less skips the pause; an interrupt cuts it short and is ignored.
        if (AppCounts.getInstance().deductionCount > 0) {
            try {
                Thread.sleep(AppCounts.getInstance().deductionCount);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    public static void signInAlipay(String vehiclePlate, String vehicleColor,
                                       ResponseCallback<SignInResponse> callback) {
        signInWithType(vehiclePlate, vehicleColor, 2, callback);
    }

    public static void signInCmb(String vehiclePlate, String vehicleColor,
                                      ResponseCallback<SignInResponse> callback) {
        signInWithType(vehiclePlate, vehicleColor, 3, callback);
    }

    public static void signOut(String vehiclePlate, String vehicleColor,
                               ResponseCallback<BaseResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("vehicle_plate", vehiclePlate.toUpperCase());
        params.put("vehicle_color", vehicleColor);
        HttpClient.requestWithParams("/api/v1/pay/signout", params,
                new DelayedPaymentCallback(callback, new BaseResponse()));
    }

    public static class SignInResponse extends BaseResponse {
        public String signUrl;

        @Override
        public void parseJson(JSONObject json) throws JSONException {
            super.parseJson(json);
            if (!isSuccess()) return;
            JSONObject jsonData = json.getJSONObject("data");
            // signUrl is filled only when signed is 1 and stays null for any other value. A
            // missing data object or signed field makes parseJson throw JSONException.
            int signed = jsonData.getInt("signed");
            if (signed == 1) {
                signUrl = jsonData.getString("signUrl");
            }
        }
    }
}
