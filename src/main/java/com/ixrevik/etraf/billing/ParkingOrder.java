/*
 * Holds one order's vehicle, entry, exit and payment fields. Orders arrive from server JSON
 * through fromJson and pass between screens as a Bundle through toBundle and fromBundle, which
 * share camel-case keys. The getters turn numeric codes, amounts in hundredths and exitTime into
 * display text. Every date getter parses exitTime as yyyy-MM-dd HH:mm:ss and returns an empty
 * string if it does not parse.
 */
package com.ixrevik.etraf.billing;

import android.os.Bundle;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingOrder {
	
	public String vehiclePlate;
	public int vehicleColor;		// 车牌颜色：0-蓝牌，1-黄牌，2-黑牌，3-白牌，4-渐变绿色，5-黄绿双拼色，6-蓝白渐变色
	public String entryNo;
	public String entryRoadName;
	public String entryStationName;
	/**
	 * Only exitTime is parsed by the getters; entryTime is carried as is.
	 */
	public String entryTime;
	public String exitNo;
	public String exitRoadName;
	public String exitStationName;
	public String exitTime;
	public int payType;				// 支付类型：1-微信支付，2-支付宝，3-银联，其他-其他
	public String orderNo;
	public int payStatus;			// 支付状态：1-成功，2-失败，3-已退款，其他-处理中
	public String totalMoney;		// 订单总金额
	public String payNo;
	public String bankType;
	public String refundNumber;
	public String refundTime;
	public String actualMoney;
	public String discountMoney;
	public String payTime;
	
	public static ParkingOrder fromBundle(Bundle bundle) {
		// Absent keys give null strings and 0 for ints, so a missing payStatus shows the
		// processing label and a missing vehicleColor shows the blue-plate name.
		ParkingOrder order = new ParkingOrder();
		order.vehiclePlate = bundle.getString("vehiclePlate");
		order.vehicleColor = bundle.getInt("vehicleColor");
		order.entryNo = bundle.getString("entranceNo");
		order.entryRoadName = bundle.getString("enroadName");
		order.entryStationName = bundle.getString("enstationName");
		order.entryTime = bundle.getString("enTime");
		order.exitNo = bundle.getString("extranceNo");
		order.exitRoadName = bundle.getString("exroadName");
		order.exitStationName = bundle.getString("exstationName");
		order.exitTime = bundle.getString("exTime");
		order.payType = bundle.getInt("payType");
		order.orderNo = bundle.getString("orderNo");
		order.payStatus = bundle.getInt("payStatus");
		order.totalMoney = bundle.getString("totalMoney");
		order.actualMoney = bundle.getString("actualMoney");
		order.discountMoney = bundle.getString("discountMoney");
		order.payTime = bundle.getString("payTime");
		order.payNo = bundle.getString("payNo");
		order.bankType = bundle.getString("bankType");
		order.refundNumber = bundle.getString("refundNumber");
		order.refundTime = bundle.getString("refundTime");
		
		return order;
	}
	
	public static ParkingOrder fromJson(JSONObject obj) {
		try {
			// The first sixteen keys are required, and a missing or non-integer value for any of
			// them makes the whole order null; the five payment and refund details default to an
			// empty string when absent.
			ParkingOrder order = new ParkingOrder();
			order.vehiclePlate = obj.getString("vehicle_plate");
			order.vehicleColor = obj.getInt("vehicle_color");
			order.entryNo = obj.getString("entrance_no");
			order.entryRoadName = obj.getString("enroad_name");
			order.entryStationName = obj.getString("enstation_name");
			order.entryTime = obj.getString("en_time");
			order.exitNo = obj.getString("extrance_no");
			order.exitRoadName = obj.getString("exroad_name");
			order.exitStationName = obj.getString("exstation_name");
			order.exitTime = obj.getString("ex_time");
			order.payType = obj.getInt("pay_type");
			order.orderNo = obj.getString("order_no");
			order.payStatus = obj.getInt("pay_status");
			order.totalMoney = obj.getString("total_money");
			order.actualMoney = obj.getString("actual_money");
			order.discountMoney = obj.getString("discount_money");
			order.payTime = obj.has("pay_time") ? obj.getString("pay_time") : "";
			order.payNo = obj.has("pay_no") ? obj.getString("pay_no") : "";
			order.bankType = obj.has("bank_type") ? obj.getString("bank_type") : "";
			order.refundNumber = obj.has("refund_number") ? obj.getString("refund_number") : "";
			order.refundTime = obj.has("refund_time") ? obj.getString("refund_time") : "";
			
			return order;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private String formatYuan(String fen) {
		// Amounts are strings in hundredths: "1250" becomes "12.5元", while a null, empty or
		// non-numeric string becomes an empty string.
		if(!TextUtils.isEmpty(fen)) {
			try {
				float f = Float.parseFloat(fen) / 100;
				return f + "元";
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	public String getActualMoneyText() {
		return formatYuan(actualMoney);
	}

	public String getPayStatusText() {
		String text;

		switch (payStatus) {
			case 1: text = "成功"; break;
			case 2: text = "失败"; break;
			case 3: text = "已退款"; break;
			default: text = "处理中"; break;
		}

		return text;
	}

	public String getWeekday() {

		String[] weekdays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
		SimpleDateFormat fmtTime = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		try {
			Date date = fmtTime.parse(exitTime);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// 该方法返回星期几，所以需要减1
			int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;

			// DAY_OF_WEEK runs from 1 for Sunday to 7, so the index runs 0 to 6 and matches the
			// array, which starts with Sunday; Wednesday, 4, gives index 3.
			return weekdays[weekIndex];
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return "";
	}

	public String getDateText() {
		SimpleDateFormat inSDF = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		// Keeps only the date part, separated by dots; getTimeText returns the time part as
		// 24-hour HH:mm. Only the parser is given Locale.CHINA, and the output formatters use the
		// default locale.
		SimpleDateFormat outSDF = new SimpleDateFormat("yyyy.MM.dd");

		try {
			Date date = inSDF.parse(exitTime);

			return outSDF.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return "";
	}

	public String getTimeText() {
		SimpleDateFormat inSDF = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		SimpleDateFormat outSDF = new SimpleDateFormat("HH:mm");

		try {
			Date date = inSDF.parse(exitTime);

			return outSDF.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * 根据颜色代号转换为该颜色名称
	 */
	public String getPlateColorName() {
		String colorText = "";
		// Codes outside 0 to 6 return an empty string.
		switch (vehicleColor) {
			case 0:
				colorText = "蓝牌";
				break;

			case 1:
				colorText = "黄牌";
				break;

			case 2:
				colorText = "黑牌";
				break;

			case 3:
				colorText = "白牌";
				break;

			case 4:
				colorText = "渐变绿色";
				break;

			case 5:
				colorText = "黄绿双拼色";
				break;

			case 6:
				colorText = "蓝白渐变色";
				break;

			default:
				break;
		}

		return colorText;
	}

	public String getPayTypeName() {
		String text;

		switch (payType) {
			case 1: text = "微信"; break;
			case 2: text = "支付宝"; break;
			// Code 3 appends a space and bankType, which is empty when fromJson found no
			// bank_type.
			case 3: text = "银联 " + bankType; break;
			default: text = "其他"; break;
		}

		return text;
	}
	
	public Bundle toBundle() {
		// Writes the same keys fromBundle reads, so a round trip keeps all 21 fields; these keys
		// differ from the JSON names, such as entranceNo versus entrance_no.
		Bundle bundle = new Bundle();
		bundle.putString("vehiclePlate", vehiclePlate);
		bundle.putInt("vehicleColor", vehicleColor);
		bundle.putString("entranceNo", entryNo);
		bundle.putString("enroadName", entryRoadName);
		bundle.putString("enstationName", entryStationName);
		bundle.putString("enTime", entryTime);
		
		bundle.putString("extranceNo", exitNo);
		bundle.putString("exroadName", exitRoadName);
		bundle.putString("exstationName", exitStationName);
		bundle.putString("exTime", exitTime);
		
		bundle.putInt("payType", payType);
		bundle.putString("orderNo", orderNo);
		bundle.putInt("payStatus", payStatus);
		bundle.putString("totalMoney", totalMoney);
		bundle.putString("actualMoney", actualMoney);
		bundle.putString("discountMoney", discountMoney);
		bundle.putString("payTime", payTime);
		bundle.putString("payNo", payNo);
		bundle.putString("bankType", bankType);
		bundle.putString("refundNumber", refundNumber);
		bundle.putString("refundTime", refundTime);
		
		return bundle;
		
	}
	
}
