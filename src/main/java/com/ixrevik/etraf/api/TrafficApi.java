/*
 * Queries traffic bills for a vehicle one page at a time. The reply's data array is parsed into
 * ParkingOrder items, dropping entries that are not objects or that ParkingOrder.fromJson returns
 * null for.
 */
package com.ixrevik.etraf.api;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.ixrevik.etraf.billing.ParkingOrder;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficApi {

    public static void queryTrafficBill(String vehiclePlate, int vehicleColor, String nextKey,
                                        ResponseCallback<TrafficBillResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("vehicle_plate", vehiclePlate.toUpperCase());
        // The colour travels as decimal text, so 2 is sent as "2".
        params.put("vehicle_color", Integer.toString(vehicleColor));
        // A null or empty nextKey sends no last_index at all; any other value is passed through
        // unchanged.
        if (!TextUtils.isEmpty(nextKey)) {
            params.put("last_index", nextKey);
        }
        HttpClient.requestWithParams("/api/v1/traffic/bill", params,
                new HttpCallback(callback, new TrafficBillResponse()));
    }

    public static class TrafficBillResponse extends BaseResponse {
        public ArrayList<ParkingOrder> bills;

        public TrafficBillResponse() {
            bills = new ArrayList<>();
        }

        @Override
        public void parseJson(JSONObject json) throws JSONException {
            super.parseJson(json);

            if (!isSuccess()) return;
            JSONArray ordersJsonArray = json.getJSONArray("data");

            // An empty data array, or a failure code above, leaves bills as the empty list set in
            // the constructor rather than null.
            if (ordersJsonArray == null || ordersJsonArray.length() <= 0) {
                return;
            }
            for (int i = 0, len = ordersJsonArray.length(); i < len; i++) {
                ParkingOrder order = ParkingOrder.fromJson(ordersJsonArray.optJSONObject(i));
                if (order != null) {
                    bills.add(order);
                }
            }
        }
    }
}
