/*
 * Carries one payment record between Android components in a Bundle and turns its coded fields
 * into display text. fromBundle and toBundle use the same short keys, so a record survives a round
 * trip. The getters map the status and pay-type codes to labels, re-format the compact 14-digit
 * payTime, and convert the amount from cents to yuan. getSummary joins the pay-type and status
 * labels into one line.
 */
package com.ixrevik.etraf.billing;

import android.os.Bundle;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PaymentRecord {
    public int recordId;
    public String payStatus;
    public String payMoney;
    public String payType;
    public String vehiclePlate;
    public String payTime;
    public String payNo;
    public String bankType;

    /**
     * Keys missing from the bundle leave recordId at 0 and the strings null.
     */
    public static PaymentRecord fromBundle(Bundle bundle) {
        PaymentRecord rec = new PaymentRecord();
        rec.recordId = bundle.getInt("id");
        rec.payStatus = bundle.getString("ps");
        rec.payMoney = bundle.getString("pm");
        rec.payType = bundle.getString("ptp");
        rec.vehiclePlate = bundle.getString("no");
        rec.payTime = bundle.getString("pt");
        rec.payNo = bundle.getString("pn");
        rec.bankType = bundle.getString("bt");
        return rec;
    }

    /**
     * Only the code "1" counts as success; null, empty and every other value read as failure.
     */
    public String getStatusText() {
        if (TextUtils.equals(payStatus, "1"))
            return "成功";
        else
            return "失败";
    }

    /**
     * Parses a 14-digit timestamp such as "20180606120521" and keeps only the month and day,
     * giving "6月6日"; a parse failure returns an empty string.
     */
    public String getShortDate() {
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMddhhmmss");
        SimpleDateFormat outFormat = new SimpleDateFormat("M月d日");
        String date = "";
        try {
            Date parsed = inFormat.parse(payTime);
            date = outFormat.format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Unlike getShortDate, a parse failure here returns the raw payTime text, so something is
     * still shown.
     */
    public String getFullDate() {
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String date = payTime;
        try {
            Date parsed = inFormat.parse(payTime);
            date = outFormat.format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * payMoney holds cents as text, so "1250" becomes "￥12.5元"; empty or non-numeric input yields
     * an empty string.
     */
    public String getAmountText() {
        if (TextUtils.isEmpty(payMoney))
            return "";
        try {
            float money = Float.parseFloat(payMoney);
            return "￥" + (money / 100) + "元";
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Codes "01", "02" and "03" map to three named payment channels; any other value, including
     * null, maps to the "other" label.
     */
    public String getPayTypeText() {
        if (TextUtils.equals(payType, "01"))
            return "微信";
        else if (TextUtils.equals(payType, "02"))
            return "支付宝";
        else if (TextUtils.equals(payType, "03"))
            return "银联";
        else
            return "其他方式";
    }

    /**
     * Must write exactly the keys that fromBundle reads.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", recordId);
        bundle.putString("ps", payStatus);
        bundle.putString("pm", payMoney);
        bundle.putString("ptp", payType);
        bundle.putString("no", vehiclePlate);
        bundle.putString("pt", payTime);
        bundle.putString("pn", payNo);
        bundle.putString("bt", bankType);
        return bundle;
    }

    public String getSummary() {
        return getPayTypeText() + "扣款" + getStatusText();
    }
}
