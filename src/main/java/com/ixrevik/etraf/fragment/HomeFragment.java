/*
 * Builds the home screen: an auto-scrolling banner, message and plate-binding notices, and a grid
 * of eight service entries. The notices show only while UserSession is not expired, and they are
 * checked again on every onStart and on each user-state broadcast. Three entries open activities
 * behind a login check, two open the customer-service dialog, and three only show a
 * not-yet-available toast. The receiver is registered with the view and removed with it, so
 * broadcasts reach it only while the notice views exist.
 */
package com.ixrevik.etraf.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.BillActivity;
import com.ixrevik.etraf.activity.InvoiceInquiryActivity;
import com.ixrevik.etraf.activity.PlateBindingActivity;
import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.util.CustomerServiceDialog;
import com.ixrevik.etraf.util.LocalBroadcastHelper;
import com.ixrevik.etraf.widget.BannerView;
import com.ixrevik.etraf.widget.BindingNoticeView;
import com.ixrevik.etraf.widget.GridPanel;
import com.ixrevik.etraf.widget.MessageNoticeView;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends android.support.v4.app.Fragment {

    private BannerView banner;

    private MessageNoticeView messageNotice;

    private BindingNoticeView bindingNotice;

    /**
     * Runs the notice check again on each user-state broadcast, so the notices follow the session
     * without waiting for the next onStart.
     */
    private BroadcastReceiver userChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Home","user changed");
            refreshNoticeVisibility();
        }
    };

    private void refreshNoticeVisibility() {
        // An expired session hides both notices; otherwise each notice reloads its own content.
        if (UserSession.snapshot().isExpired()) {
            bindingNotice.setVisibility(View.GONE);
            messageNotice.setVisibility(View.GONE);
        } else {
            bindingNotice.refresh();
            messageNotice.loadMessages();
        }
    }

    private void bindViews(View view) {
        banner = view.findViewById(R.id.banner);
        messageNotice = view.findViewById(R.id.msg_notice);
        bindingNotice = view.findViewById(R.id.bind_notice);

        setupGrid(view);
    }

    /**
     * Each grid entry that opens an activity goes through here, so the login check applies to all
     * of them. A failed check shows a toast and starts nothing.
     */
    private void openActivity(Class clz) {
        if (checkLoggedIn()) {
            Intent intent = new Intent(getActivity(), clz);
            getContext().startActivity(intent);
        }
    }

    private void setupGrid(View view) {
        List<GridPanel.GridItem> items = new ArrayList<>();
        items.add(new GridPanel.GridItem(R.drawable.home_wugan, "无感支付", this::openPlateBinding));
        items.add(new GridPanel.GridItem(R.drawable.home_zhangdan, "账单查询", this::openBill));
        items.add(new GridPanel.GridItem(R.drawable.home_tongxing, "通行服务", this::showNotOpenToast));
        items.add(new GridPanel.GridItem(R.drawable.home_fapiao, "电子发票", this::openInvoice));
        items.add(new GridPanel.GridItem(R.drawable.home_tuoche, "拖车救援", this::openRoadRescue));
        items.add(new GridPanel.GridItem(R.drawable.home_lujing, "路径路费", this::showNotOpenToast));

        // Through onRescueClick, this entry opens the same customer-service dialog as the rescue
        // entry, also without a login check.
        items.add(new GridPanel.GridItem(R.drawable.home_toushu, "投诉建议", this::onRescueClick));
        items.add(new GridPanel.GridItem(R.drawable.home_gengduo, "更多服务", this::showNotOpenToast));

        GridPanel panel = view.findViewById(R.id.entry);
        panel.setItems(items, 4);
    }

    private boolean checkLoggedIn() {
        if (UserSession.snapshot().isExpired()) {
            Toast.makeText(getContext(), "您需要先登录账号！", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void showNotOpenToast() {
        Toast.makeText(getContext(), "暂未开通，敬请期待！", Toast.LENGTH_SHORT).show();
    }

    private void openRoadRescue() {
        CustomerServiceDialog.showCustomerServiceDialog(getContext());
    }

    private void onRescueClick() {
        openRoadRescue();
    }

    private void openInvoice() {
        openActivity(InvoiceInquiryActivity.class);
    }

    private void openBill() {
        openActivity(BillActivity.class);
    }

    private void openPlateBinding() {
        openActivity(PlateBindingActivity.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews(view);

        // Registered here and unregistered in onDestroyView, so the pair follows the view's
        // lifetime and a rebuilt view does not add the receiver twice.
        LocalBroadcastHelper.registerUserStateReceiver(getContext(),userChangeReceiver);
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastHelper.unregisterUserStateReceiver(getContext(),userChangeReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started here and stopped in onStop, so auto-scroll runs only while the fragment is
        // visible.
        banner.startAutoScroll();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked on each start so that a login made on another screen shows up when the user
        // returns.
        refreshNoticeVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stopAutoScroll();
    }
}
