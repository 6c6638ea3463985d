/*
 * Describes one exit (trade number, plate, both stations, fee and time), built from a JSON object
 * and formatted for display. fromJson fills all six fields, or returns null if any key is missing
 * or has the wrong type. The display getters turn the fee, held in cents, and the time text into
 * readable strings.
 */
package com.ixrevik.etraf.billing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitRecord {
    public String tradeNo;
    public String vehiclePlate;
    public String entryStation;
    public String exitStation;

    public boolean selected;

    private int totalFee;
    private String exitTime;

    /**
     * Sample values so that a record shown before any data arrives still has something to render.
     */
    public ExitRecord() {
        totalFee = 0;
        exitTime = "2018-06-6 12:05:21";
        entryStation = "福民";
        exitStation = "机场";
        tradeNo = "023543423";
        vehiclePlate = "粤B123456";
    }

    /**
     * Any JSONException discards the partly filled record and returns null, so callers must check
     * for null.
     */
    public static ExitRecord fromJson(JSONObject json) {
        ExitRecord rec = null;
        try {
            rec = new ExitRecord();
            rec.tradeNo = json.getString("trade_no");
            rec.totalFee = json.getInt("total_fee");
            rec.exitTime = json.getString("ex_time");
            rec.entryStation = json.getString("en_station");
            rec.exitStation = json.getString("ex_station");
            rec.vehiclePlate = json.getString("vehicle_plate");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return rec;
    }

    /**
     * Re-formats "yyyy-MM-dd HH:mm:ss" as "yyyy.MM.dd", then a Chinese-locale day-of-week name,
     * then the time; if parsing fails, the raw exitTime text is returned unchanged.
     */
    public String getExitTimeText() {
        String date = "";
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date parsed = format.parse(exitTime);
            format.applyPattern("yyyy.MM.dd E HH:mm:ss");
            date = format.format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
            date = exitTime;
        }
        return date;
    }

    /**
     * totalFee is in cents, so 1250 gives "12.5" because the float text drops trailing zeros.
     */
    public String getFeeText() {
        return String.valueOf(totalFee / 100.f);
    }
}
