/*
 * Wraps the invoice endpoints. Each call builds its parameter map, posts it through HttpClient,
 * and hands the reply to a DelayedInvoiceCallback with an empty response object of the matching
 * type for HttpCallback to fill. List and history replies parse the data array into ExitRecord and
 * Invoice items, skipping entries that are not objects or that fromJson returns null for.
 * Successful replies are held back by awaitMinDelay on the pool thread before HttpCallback handles
 * them.
 */
package com.ixrevik.etraf.api;

import android.util.ArrayMap;

import com.ixrevik.etraf.billing.ExitRecord;
import com.ixrevik.etraf.billing.Invoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceApi {

    public static class InvoiceListResponse extends BaseResponse {
        public ArrayList<ExitRecord> records;

        public InvoiceListResponse() {
            records = new ArrayList<>();
        }

        @Override
        public void parseJson(JSONObject responseObj) throws JSONException {
            super.parseJson(responseObj);

            // On a failure code the list is left empty and data is never read.
            if (!isSuccess()) return;
            JSONArray invoicesJsonArray = responseObj.getJSONArray("data");
            int count = invoicesJsonArray != null? invoicesJsonArray.length() : 0;
            for (int i = 0; i < count; i++) {
                ExitRecord record = ExitRecord.fromJson(invoicesJsonArray.optJSONObject(i));
                if (record != null) {
                    records.add(record);
                }
            }
        }
    }

    public static class InvoiceHistoryResponse extends BaseResponse {
        public ArrayList<Invoice> invoices;

        public InvoiceHistoryResponse() {
            invoices = new ArrayList<>();
        }

        @Override
        public void parseJson(JSONObject responseObj) throws JSONException {
            super.parseJson(responseObj);
            if (!isSuccess()) return;

            JSONArray invoicesJsonArray = responseObj.getJSONArray("data");

            int count = invoicesJsonArray != null? invoicesJsonArray.length() : 0;
            for (int i = 0; i < count; i++) {
                Invoice invoice = Invoice.fromJson(invoicesJsonArray.optJSONObject(i));
                if (invoice != null) {
                    invoices.add(invoice);
                }

            }
        }
    }

    private static class DelayedInvoiceCallback extends HttpCallback {

        DelayedInvoiceCallback(ResponseCallback delegate, BaseResponse initialResponse) {
            super(delegate, initialResponse);
        }

        @Override
        public void onSuccess(JSONObject json) {
            // The pause happens before HttpCallback handles the reply, and it runs on the HTTP
            // pool thread, so that thread stays occupied for the whole delay.
            awaitMinDelay();
            super.onSuccess(json);
        }
    }

    /**
     * Joins the trade numbers with commas and no spaces: ["A1", "B2", "C3"] gives "A1,B2,C3", a
     * single item gives itself, and an empty list gives an empty string.
     */
    private static String joinIds(List<String> tradeNos) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = tradeNos.size(); i < len; i++) {
            sb.append(tradeNos.get(i));
            if (i != len - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public static void listInvoices(ResponseCallback<InvoiceListResponse> callback) {
        // No parameters are passed, so the POST carries no body at all.
        HttpClient.request("/api/v1/invoice/list",
                new DelayedInvoiceCallback(callback, new InvoiceListResponse()));
    }

    public static void getInvoiceHistory(String id, ResponseCallback<InvoiceHistoryResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        // A null id leaves the map empty, so the body is the JSON text {} with no id field.
        if (null != id) {
            params.put("id", id);
        }

        HttpClient.requestWithParams("/api/v1/invoice/history", params,
                new DelayedInvoiceCallback(callback, new InvoiceHistoryResponse()));
    }

    public static void issueInvoice(List<String> tradeNos, String taxID, String orgName, String email, ResponseCallback<BaseResponse> callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("order_list", joinIds(tradeNos));
        params.put("taxpayer_no", taxID);
        params.put("taxpayer_name", orgName);
        params.put("email", email);
        HttpClient.requestWithParams("/api/v1/invoice/issue", params,
                new DelayedInvoiceCallback(callback, new BaseResponse()));
    }

    private static void awaitMinDelay() {
        // invoiceCount is used directly as milliseconds for Thread.sleep. Zero or a negative value
        // skips the pause, and an interrupt ends it early without the interrupt flag being
        // restored.
        if (AppCounts.getInstance().invoiceCount> 0) {
            try {
                Thread.sleep(AppCounts.getInstance().invoiceCount);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
}
