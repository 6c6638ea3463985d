/*
 * Collects parking orders under one month heading. The heading is computed once, from the exitTime
 * of the order passed to the constructor, so orders added later never change it. formatMonth gives
 * a separate yyyy-MM string from an order's exitTime.
 */
package com.ixrevik.etraf.billing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderGroup {

	private String monthLabel;

	private List<ParkingOrder> orders = new ArrayList<>();

	public OrderGroup(ParkingOrder order) {

		this.monthLabel = formatGroupTitle(order);
		orders.add(order);

	}

	public static String formatMonth(ParkingOrder order) {
		SimpleDateFormat fmtTime = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		// Returns an empty string when exitTime does not parse as yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat fmtMonth = new SimpleDateFormat("yyyy-MM");

		try {
			return fmtMonth.format(fmtTime.parse(order.exitTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return "";
	}
	
	private String formatGroupTitle(ParkingOrder order) {
		SimpleDateFormat fmtTime = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Calendar now = Calendar.getInstance();

		try {

			Date date = fmtTime.parse(order.exitTime);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			int yearNum = now.get(Calendar.YEAR);
			int targetNum = calendar.get(Calendar.YEAR);

			// Orders from the current calendar year show only the month, such as "3月"; other years
			// add the year in front.
			if (yearNum == targetNum) {

				return new SimpleDateFormat("M月").format(date);

			} else {
				return new SimpleDateFormat("yyyy年M月").format(date);
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return "";

	}

	public List<ParkingOrder> getOrders() {
		// Returns the live list, so caller changes affect the group.
		return orders;
	}

	public void addOrder(ParkingOrder order) {
		orders.add(order);

	}
	
	public String getMonthLabel() {
		return monthLabel;
	}

}
