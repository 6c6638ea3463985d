package com.ixrevik.etraf.api;

import android.util.ArrayMap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentApi {
    private static void signInWithType(String vehicleID, String vehiclePlate, int signType,
                                       ResponseCallback<SignInResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("vehicle_plate", vehicleID.toUpperCase());
        params.put("vehicle_color", vehiclePlate);
        params.put("sign_type", String.valueOf(signType));
        params.put("opr_system", "ANDROID");
        HttpClient.requestWithParams("/api/v1/pay/signin", params,
                new DelayedPaymentCallback(callback, new SignInResponse()));

    }

    public static void signIn(String vehicleID, String vehiclePlate,
                              ResponseCallback<SignInResponse> callback) {
        signInWithType(vehicleID, vehiclePlate, 1, callback);
    }

    private static class DelayedPaymentCallback extends ApiCallback2 {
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
        if (AppCounts.getInstance().deductionCount > 0) {
            try {
                Thread.sleep(AppCounts.getInstance().deductionCount);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    public static void signInAlternate(String vehicleID, String vehiclePlate,
                                       ResponseCallback<SignInResponse> callback) {
        signInWithType(vehicleID, vehiclePlate, 2, callback);
    }

    public static void signInAdvanced(String vehicleID, String vehiclePlate,
                                      ResponseCallback<SignInResponse> callback) {
        signInWithType(vehicleID, vehiclePlate, 3, callback);
    }

    public static void signOut(String vehicleID, String vehiclePlate,
                               ResponseCallback<BaseResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("vehicle_plate", vehicleID.toUpperCase());
        params.put("vehicle_color", vehiclePlate);
        HttpClient.requestWithParams("/api/v1/pay/signout", params,
                new PaymentApi.DelayedPaymentCallback(callback, new BaseResponse()));
    }

    public static class SignInResponse extends BaseResponse {
        public String signUrl;

        @Override
        public void parseJson(JSONObject json) throws JSONException {
            super.parseJson(json);
            if (!isSuccess()) return;
            JSONObject jsonData = json.getJSONObject("data");
            int signed = jsonData.getInt("signed");
            if (signed == 1) {
                signUrl = jsonData.getString("signUrl");
            }
        }
    }
}
