/*
 * RecyclerView adapter that groups parking orders by month, showing one header row per month
 * followed by that month's orders, in descending order of month string. setRecords and addRecords
 * rebuild the groups from the full record list. regroup fills groupsByMonth and the sorted
 * monthGroups, then computeOffsets records each header's position. Position lookups use
 * monthOffsets to find the group and the index within it. If groups exist but none holds orders,
 * the whole list collapses to one empty placeholder row.
 */
package com.ixrevik.etraf.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.BillDetailActivity;
import com.ixrevik.etraf.billing.OrderGroup;
import com.ixrevik.etraf.billing.ParkingOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Every order passed in, kept in arrival order; the groups are rebuilt from this list on each
	 * change.
	 */
	private final List<ParkingOrder> records;
	private final List<OrderGroup> monthGroups;
	/**
	 * Adapter position of each group's header; for group sizes 3 and 2 this is [0, 4].
	 */
	private final List<Integer> monthOffsets;
	private final Map<String, OrderGroup> groupsByMonth;
	private final LayoutInflater inflater;

	public RecordAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		records = new ArrayList<>();
		monthGroups = new ArrayList<>();
		groupsByMonth = new HashMap<>();
		monthOffsets = new ArrayList<>();
	}

	private int getGroupSize(int groupIndex) {
		List<ParkingOrder> orders = monthGroups.get(groupIndex).getOrders();
		return (orders != null) ? orders.size() : 0;
	}

	/**
	 * Scans from the last header backwards and returns the first one at or before the position.
	 * With offsets [0, 4], position 5 gives group 1 and position 3 gives group 0.
	 */
	private int findGroupIndex(int position) {
		for (int i = monthOffsets.size() - 1; i >= 0; i -= 1) {
			if (position >= monthOffsets.get(i)) {
				return i;
			}
		}
		return 0;
	}

	private void regroup() {
		groupsByMonth.clear();
		monthGroups.clear();
		for (ParkingOrder record : records) {
			String month = OrderGroup.formatMonth(record);
			// Orders with no month label go into no group and are never shown.
			if (TextUtils.isEmpty(month))
				continue;
			if (groupsByMonth.containsKey(month)) {
				groupsByMonth.get(month).addOrder(record);
			} else {
				groupsByMonth.put(month, new OrderGroup(record));
			}
		}
		String[] months = new String[groupsByMonth.keySet().size()];
		groupsByMonth.keySet().toArray(months);
		// Reverse sorting puts the highest month string first.
		Arrays.sort(months, Collections.reverseOrder());
		for (String month : months) {
			monthGroups.add(groupsByMonth.get(month));
		}
		notifyDataSetChanged();
		computeOffsets();
	}

	private int positionInGroup(int position) {
		int groupIndex = findGroupIndex(position);
		// Subtracts the header row; with offsets [0, 4], position 5 is order 0 of group 1.
		return (position - monthOffsets.get(groupIndex) - 1);
	}

	@Override
	public int getItemCount() {
		int total = 0;
		for (int i = 0; i < monthGroups.size(); i += 1) {
			total += getGroupSize(i);
		}
		// When the groups hold no orders at all, a single placeholder row is shown instead of bare
		// headers.
		if (monthGroups.size() > 0 && total == 0)
			return 1;
		// the headers
		total += monthGroups.size();
		// For group sizes 3 and 2 this is 5 orders plus 2 headers, 7 rows.
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int total = 0;
		for (int i = 0; i < monthGroups.size(); i += 1) {
			total += getGroupSize(i);
		}
		if (monthGroups.size() > 0 && total == 0)
			return 2;
		if (monthOffsets.contains(position)) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (getItemViewType(viewType)) {
			case 0:
				return new MonthViewHolder(inflater.inflate(R.layout.item_bill_month, parent, false));
			case 1:
				return new RecordViewHolder(inflater.inflate(R.layout.listview_item_bill, parent, false));
			case 2:
				return new EmptyViewHolder(inflater.inflate(R.layout.item_bill_empty, parent, false));
			default:
				throw new IllegalArgumentException("Wrong type!");
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The placeholder type has no case here, so its holder keeps the layout's own text.
		switch (getItemViewType(position)) {
			case 0: {
				int groupIndex = findGroupIndex(position);
				((MonthViewHolder)holder).bind(monthGroups.get(groupIndex));
				break;
			}
			case 1: {
				int groupIndex = findGroupIndex(position);
				int positionInGroup = positionInGroup(position);
				((RecordViewHolder)holder).bind(monthGroups.get(groupIndex).getOrders().get(positionInGroup));
				break;
			}
		}
	}

	/**
	 * Replaces all records, then rebuilds the groups and offsets.
	 */
	public void setRecords(List<ParkingOrder> records) {
		this.records.clear();
		this.records.addAll(records);
		regroup();
	}

	/**
	 * Appends to the existing records and regroups everything, so orders added later merge into
	 * months already shown.
	 */
	public void addRecords(List<ParkingOrder> records) {
		this.records.addAll(records);
		regroup();
	}

	/**
	 * Returns the last record added, by arrival order rather than display order, or null when
	 * there are none.
	 */
	public ParkingOrder getLastRecord() {
		if (records.size() > 0)
			return records.get(records.size() - 1);
		else return null;
	}

	/**
	 * Each header sits after the previous header and its orders: offset = previous offset +
	 * previous group size + 1.
	 */
	private void computeOffsets() {
		monthOffsets.clear();
		int offset = 0;
		for (int i = 0; i < monthGroups.size(); i += 1) {
			if (i == 0) {
				offset = 0;
			} else {
				offset += getGroupSize(i - 1) + 1;
			}
			monthOffsets.add(offset);
		}
	}

	static class RecordViewHolder extends RecyclerView.ViewHolder {
		TextView timeView;
		TextView roadInView;
		TextView roadOutView;
		TextView costView;
		View itemView;

		private RecordViewHolder(View itemView) {
			super(itemView);
			roadInView = itemView.findViewById(R.id.bill_road_in);
			roadOutView = itemView.findViewById(R.id.bill_road_out);
			timeView = itemView.findViewById(R.id.bill_time);
			costView = itemView.findViewById(R.id.bill_cost);
			this.itemView = itemView;
		}

		private static void openDetail(ParkingOrder order, View view) {
			BillDetailActivity.start(view.getContext(), order);
		}

		public void bind(ParkingOrder order) {
			// The listener is set on every bind, so a recycled row opens the detail screen for the
			// order it now shows.
			itemView.setOnClickListener(view -> openDetail(order, view));
			roadInView.setText(order.entryStationName);
			roadOutView.setText(order.exitStationName);
			costView.setText(order.getActualMoneyText());
			// Date, weekday and time are joined with three spaces between each.
			timeView.setText(order.getDateText() + "   " + order.getWeekday() + "   " + order.getTimeText());
		}
	}

	static class MonthViewHolder extends RecyclerView.ViewHolder {
		TextView monthText;

		private MonthViewHolder(View itemView) {
			super(itemView);
			monthText = itemView.findViewById(R.id.month);
		}

		public void bind(OrderGroup data) {
			monthText.setText(data.getMonthLabel());
		}
	}

	static class EmptyViewHolder extends RecyclerView.ViewHolder {
		TextView emptyText;

		private EmptyViewHolder(View itemView) {
			super(itemView);
			emptyText = itemView.findViewById(R.id.empty);
		}
	}
}
