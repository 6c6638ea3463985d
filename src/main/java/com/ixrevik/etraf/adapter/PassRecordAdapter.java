/*
 * ListView adapter that shows exit records. Each row holds the entry and exit station, the fee,
 * the exit time and a selection check box. Row views are reused through a holder stored in the
 * view tag.
 */
package com.ixrevik.etraf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.ExitRecord;

import java.util.List;

public class PassRecordAdapter extends BaseAdapter {
    /**
     * The caller's list itself is kept, not a copy, so changes made to it show after
     * notifyDataSetChanged.
     */
    private final List<ExitRecord> records;
    private final LayoutInflater inflater;

    public PassRecordAdapter(Context context, List<ExitRecord> data){
         this.inflater = LayoutInflater.from(context);
         this.records = data;
     }

    public ExitRecord getRecord(int position){
        return records.get(position);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

     @Override
     public View getView(int position, View convertView, ViewGroup parent) {
        PassRecordViewHolder viewHolder;
        // A new row is inflated only when none can be recycled. Its holder is stored in the tag so
        // later binds skip the view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_pass_record, parent, false);
            viewHolder = new PassRecordViewHolder(convertView);
            convertView.setTag(viewHolder);
         } else {
            viewHolder = (PassRecordViewHolder) convertView.getTag();
        }
        viewHolder.bind(getRecord(position));

         return convertView;
     }

    private static class PassRecordViewHolder {
        TextView inLabel;
        TextView outLabel;
        TextView feeLabel;
        TextView timeLabel;
        CheckBox checkBox;

        public PassRecordViewHolder(View itemView) {
            checkBox = itemView.findViewById(R.id.sel_indicator);
            inLabel = itemView.findViewById(R.id.label_in);
            outLabel = itemView.findViewById(R.id.label_out);
            feeLabel = itemView.findViewById(R.id.label_fee);
            timeLabel = itemView.findViewById(R.id.label_time);
        }

        public void bind(ExitRecord data){
            // The box only shows the record's selected flag; nothing here writes a tap back to the
            // record.
            checkBox.setChecked(data.selected);
            // The fee text gets the yuan sign appended.
            feeLabel.setText(data.getFeeText() + "元");
            timeLabel.setText(data.getExitTimeText());
            inLabel.setText(data.entryStation);
            outLabel.setText(data.exitStation);
        }
    }
}
