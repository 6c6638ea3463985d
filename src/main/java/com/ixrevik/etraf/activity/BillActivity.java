/*
 * Shows one bill page per bound vehicle, with plate numbers as tab titles. onCreate links a
 * ViewPager to a BillPagerAdapter and the TabLayout to that pager, then checks the network: with a
 * connection it shows progress and requests the vehicle list, and without one it shows a notice.
 * The list callback closes the progress and either passes the records to the adapter or shows the
 * server message in a toast. The adapter keeps one BillFragment per record, in record order.
 */
package com.ixrevik.etraf.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.api.NetworkUtils;
import com.ixrevik.etraf.api.VehicleApi;
import com.ixrevik.etraf.billing.VehicleRecord;
import com.ixrevik.etraf.fragment.BillFragment;

import java.util.ArrayList;
import java.util.List;

public class BillActivity extends BaseTitleActivity {
    private TabLayout tabLayout;
    private BillPagerAdapter adapter;

    /**
     * Progress is dismissed before the branch, so the spinner opened in loadBills closes whether
     * the request succeeds or fails.
     */
    private void handleBillResult(VehicleApi.VehicleListResponse response) {
        dismissProgress();
        if (response.isSuccess()) {
            showBills(response.vehicles);
        } else {
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The tab strip is made visible only for two or more plates, for example 3 records give 3
     * pages with tabs. One plate gives a single page and leaves the tab visibility as the layout
     * sets it. Zero plates give no pages and show the no-plate notice.
     */
    private void showBills(List<VehicleRecord> plates) {
        adapter.setPlates(plates);
        if (plates.size() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
        } else if (plates.size() == 0) {
            ((TextView) findViewById(R.id.notice_msg)).setText(R.string.no_plate_bind);
            findViewById(R.id.notice_msg).setVisibility(View.VISIBLE);
        }
    }

    private void loadBills() {
        showProgress();
        VehicleApi.listVehicles(response -> handleBillResult(response));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);

        setTitle("账单");

        // The adapter is set on the pager before setupWithViewPager, so the tabs are built from
        // its titles.
        adapter = new BillPagerAdapter(getSupportFragmentManager());
        tabLayout = findViewById(R.id.bill_tabs);
        ViewPager viewPager = findViewById(R.id.bill_viewPager);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        boolean hasNetwork = NetworkUtils.isNetworkAvailable(this);
        if (hasNetwork) {
            loadBills();
        } else {
            ((TextView) findViewById(R.id.notice_msg)).setText(R.string.no_network);
            findViewById(R.id.notice_msg).setVisibility(View.VISIBLE);
        }
    }

    /**
     * fragments and plates stay index-aligned, so getItem and getPageTitle for the same position
     * describe the same vehicle.
     */
    private static class BillPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<>();
        private List<VehicleRecord> plates = new ArrayList<>();

        private BillPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Clearing first means a repeated setPlates replaces the pages and does not append to
         * them.
         */
        private void rebuildFragments() {
            fragments.clear();
            for (VehicleRecord record : plates) {
                fragments.add(BillFragment.newInstance(record.getPlate(), record.getColor()));
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * The caller's list is stored as given. notifyDataSetChanged makes the pager read getCount
         * and the pages again.
         */
        void setPlates(List<VehicleRecord> records) {
            plates = records;
            rebuildFragments();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return plates.get(position).getPlate();
        }
    }
}
