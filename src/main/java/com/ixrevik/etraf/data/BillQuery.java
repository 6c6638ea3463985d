/*
 * Starts an asynchronous parking-bill query for a plate and color through TrafficApi, then hands
 * the returned orders to a caller callback. queryBills wraps each request in a new AsyncTask whose
 * background step only issues the API call. The callback runs from TrafficApi's response handler,
 * and only when the response reports success.
 */
package com.ixrevik.etraf.data;

import android.os.AsyncTask;
import android.util.Log;

import com.ixrevik.etraf.api.TrafficApi;
import com.ixrevik.etraf.billing.ParkingOrder;

import java.util.List;

public final class BillQuery {
    private static BillQuery instance = new BillQuery();

    private BillQuery() {
    }

    public static BillQuery getInstance() {
        return instance;
    }

    /**
     * nextKey is passed to the API unchanged as the paging key. Each call starts its own task, so
     * overlapping calls are neither merged nor cancelled.
     */
    public void queryBills(String plate, int color, String nextKey, BillQueryCallback callback) {
        new BillQueryTask(plate, color, nextKey, callback).execute();
    }

    public interface BillQueryCallback {
        void onQueryComplete(List<ParkingOrder> bills);
    }

    private static class BillQueryTask extends AsyncTask<Void, Void, Void> {

        private final String plate;
        private final int color;
        private final String nextKey;
        private final BillQueryCallback callback;

        public BillQueryTask(String plate, int color, String nextKey, BillQueryCallback callback) {
            this.plate = plate;
            this.color = color;
            this.nextKey = nextKey;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            TrafficApi.queryTrafficBill(plate, color, nextKey, response -> {
                if(response.isSuccess()) {
                    callback.onQueryComplete(response.bills);
                }else {
                    Log.w("BillAsyncTask","账单API查询失败, code "+response.getCode());
                }
            });
            return null;
        }
    }
}
