/*
 * Builds an invoice from a server JSON object and turns its raw fields into display text:
 * resource-formatted labels, a Chinese-style issue date, a yuan amount and a status label. The
 * getters read the private fields that fromJson fills and do not check them for null.
 */
package com.ixrevik.etraf.billing;

import android.content.Context;

import com.ixrevik.etraf.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Invoice {

	public String invoiceId;
	public String spUrl;
	public String pdfUrl;
	public String spUrlSecondary;
	
	private String invoiceCode;
	private String invoiceNo;
	private String issueDate;
	private String taxpayerName;
	private String status;
	private String totalFee;
	
	public static Invoice fromJson(JSONObject obj) {
		// Any missing key makes getString throw, so the whole invoice is dropped and null is
		// returned; callers must check for null.
		try {
			Invoice invoice = new Invoice();
			invoice.invoiceId = obj.getString("id");
			invoice.invoiceCode = obj.getString("invoice_code");
			invoice.invoiceNo = obj.getString("invoice_no");
			invoice.issueDate = obj.getString("issue_date");
			invoice.taxpayerName = obj.getString("taxpayer_name");
			invoice.totalFee = obj.getString("total_fee");
			invoice.spUrl = obj.getString("sp_url");
			invoice.pdfUrl = obj.getString("pdf_url");
			invoice.spUrlSecondary = obj.getString("sp_url");
			invoice.status = obj.getString("status");
			
			return invoice;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private String formatIssueDate() {
		SimpleDateFormat fmtTime = new SimpleDateFormat(
				"yyyyMMddHHmmss", Locale.CHINA);

		try {

			// issueDate is expected as yyyyMMddHHmmss; if it does not parse, the raw string is
			// returned unchanged.
			Date date = fmtTime.parse(issueDate);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			// Calendar.MONTH is zero-based, hence the +1.
			return year + "年" + (month + 1) + "月" + day + "日";

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return issueDate;
	}
	
	public String getTotalFeeYuan() {
		// totalFee must be an integer string in hundredths; "1250" gives 12.5, and a non-numeric
		// or null value throws NumberFormatException.
		float f = Integer.parseInt(totalFee) / 100f;
		
		return String.valueOf(f);
	}
	
	public String getInvoiceCodeText(Context context) {
		return String.format(context.getString(R.string.invoice_code), invoiceCode);
	}
	
	public String getStatusText() {

		// Only "0" and "2" have their own labels; any other value, null included, falls through to
		// the issued label.
		if("0".equals(status))
			return "开票中";
		else if("2".equals(status))
			return "开票失败";
		
		// 已开票
		return "已开票";
	}
	
	public String getInvoiceNumberText(Context context) {
		return String.format(context.getString(R.string.invoice_number), invoiceNo);
	}
	
	public String getIssueDateText(Context context) {
		return String.format(context.getString(R.string.invoice_date), formatIssueDate());
	}
	
	public boolean isIssued() {
		// Only "1" counts as issued here, although getStatusText also shows unknown codes as
		// issued.
		return "1".equals(status);
	}
	
	public String getTaxpayerText(Context context) {
		return String.format(context.getString(R.string.invoice_orz), taxpayerName);
	}
}
