/*
 * Feeds a list of payment records to an AdapterView, one row per record. Each row's views are
 * found once and kept in a holder stored in the row's tag, so recycled rows skip those lookups.
 * getView inflates a row only when no recycled view is passed in, then fills four text views from
 * the record at that position: summary, amount, plate and full date.
 */
package com.ixrevik.etraf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.billing.PaymentRecord;

import java.util.List;

public class CredentialAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<PaymentRecord> credentials;

    public CredentialAdapter(Context context, List<PaymentRecord> credentialList) {
        inflater = LayoutInflater.from(context);
        // The caller's list is kept by reference, not copied, so changes made to it appear once
        // the view is told to refresh.
        credentials = credentialList;
    }

    public PaymentRecord getCredential(int position) {
        return credentials.get(position);
    }

    @Override
    public int getCount() {
        return credentials.size();
    }

    @Override
    public Object getItem(int i) {
        return getCredential(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids stay stable only while the list order does not
        // change.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CredentialHolder holder;
        // A null convertView means no row is available for reuse; otherwise the holder saved in
        // the tag avoids repeating the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_credential, parent, false);
            holder = new CredentialHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CredentialHolder) convertView.getTag();
        }

        holder.bind(getCredential(position));
        return convertView;
    }

    private static class CredentialHolder {
        TextView payInfoView, moneyView, plateView, timeView;

        public CredentialHolder(View view) {
            payInfoView = view.findViewById(R.id.payInfo);
            moneyView = view.findViewById(R.id.money);
            plateView = view.findViewById(R.id.plate);
            timeView = view.findViewById(R.id.time);
        }

        public void bind(PaymentRecord credential) {
            payInfoView.setText(credential.getSummary());
            moneyView.setText(credential.getAmountText());
            plateView.setText(credential.vehiclePlate);
            timeView.setText(credential.getFullDate());
        }
    }
}
