/*
 * Lists the user's bound vehicle plates and handles the actions for each one: unbinding the plate,
 * editing it, unbinding or changing its payment method, and starting payment signing. Each row's
 * holder wires its controls to a popup menu and to confirmation dialogs. A confirmed unbind shows
 * the host activity's progress indicator and calls the vehicle or payment API. Its callback hides
 * the indicator, then on success updates the list or the record and refreshes the rows, or on
 * failure toasts the server's message. One confirmation dialog at a time is tracked in a field
 * that all holders share, so dismissDialog can close it from outside.
 */
package com.ixrevik.etraf.adapter;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.BaseTitleActivity;
import com.ixrevik.etraf.activity.EditPlateActivity;
import com.ixrevik.etraf.api.BaseResponse;
import com.ixrevik.etraf.api.PaymentApi;
import com.ixrevik.etraf.api.VehicleApi;
import com.ixrevik.etraf.billing.VehicleRecord;
import com.ixrevik.etraf.util.DialogUtils;
import com.ixrevik.etraf.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

public class PlateAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private BaseTitleActivity activity;
    private List<VehicleRecord> plates = new ArrayList<>();
    /**
     * The confirmation dialog currently shown, or null; holders replace and clear it through
     * closeDialog.
     */
    private AlertDialog dialog;

    public PlateAdapter(BaseTitleActivity activity) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    private void unbindPlate(VehicleRecord plate) {
        showLoading();
        // The plate stays in the list until the server answers, and the callback gets the same
        // record so it can be removed afterwards.
        VehicleApi.deleteVehicle(plate.getPlate(), plate.getColor(), result -> onPlateUnbindDone(plate, result));
    }

    private void onPlateUnbound(VehicleRecord plate, BaseResponse result) {
        if (result.isSuccess()) {
            // After setPlates this is the caller's own list object, so the removal also shows up
            // there.
            plates.remove(plate);
            notifyDataSetChanged();
            Toast.makeText(activity, "解绑车牌成功！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoading() {
        activity.showProgress();
    }

    private void unbindPayment(VehicleRecord plate) {
        showLoading();
        // Unlike deleteVehicle, signOut takes the color as a string, hence String.valueOf.
        PaymentApi.signOut(plate.getPlate(), String.valueOf(plate.getColor()), result -> onPaymentUnbindDone(plate, result));
    }

    private void onPaymentUnbound(VehicleRecord plate, BaseResponse result) {
        if (result.isSuccess()) {
            // bind and showPopupMenu read the record's sign type, so the refresh redraws the row
            // from the updated record.
            plate.clearSignType();
            notifyDataSetChanged();
            Toast.makeText(activity, "解绑支付成功！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void hideLoading() {
        activity.dismissProgress();
    }

    private void onPaymentUnbindDone(VehicleRecord plate, BaseResponse result) {
            // The progress indicator is hidden before the result is handled, so it goes away on
            // failure as well as on success.
            hideLoading();
            onPaymentUnbound(plate, result);
    }

    private void onPlateUnbindDone(VehicleRecord plate, BaseResponse result) {
        hideLoading();
        onPlateUnbound(plate, result);
    }

    public void dismissDialog() {
        // Does nothing when no dialog is tracked, and unlike closeDialog it leaves the field
        // pointing at the dismissed dialog.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void setPlates(List<VehicleRecord> source) {
        // A null list is rejected at once; otherwise getCount would fail on the next layout pass.
        if (source == null) {
            throw new NullPointerException("source不允许为null");
        }
        // The list is stored by reference, not copied.
        plates = source;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return plates.size();
    }

    @Override
    public Object getItem(int i) {
        return plates.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlateHolder holder;
        // Reuses the holder kept in the tag when a recycled row is passed in, and inflates a new
        // row only when none is.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_plate, parent, false);
            holder = new PlateHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PlateHolder) convertView.getTag();
        }

        holder.bind(plates.get(position));
        return convertView;
    }

   /**
    * Non-static inner class, so it can reach the adapter's activity, its dialog field and its
    * unbind methods.
    */
   class PlateHolder {
        TextView plateNumberView;
        Button addChargeButton;
        ImageView menuIcon, payIcon;

        PlateHolder(View view) {
            plateNumberView = view.findViewById(R.id.item_plate_number);
            addChargeButton = view.findViewById(R.id.item_add_charge);
            menuIcon = view.findViewById(R.id.item_menu);
            payIcon = view.findViewById(R.id.pay_icon);
        }

        private void closeDialog() {
            // Here dialog is the adapter's shared field; it is dismissed through DialogUtils and
            // cleared, so the next dialog starts with none tracked.
            DialogUtils.dismiss(dialog);
            dialog = null;
        }

        private void onMenuAction(int itemId, VehicleRecord plate) {
            // Ids not listed here are ignored. Editing a plate and changing its payment open other
            // screens directly, while both unbind actions first ask for confirmation.
            switch (itemId) {
                case R.id.full_unbind_plate:
                    //解绑车牌
                    showUnbindPlateDialog(plate);
                    break;

                case R.id.full_modify_plate:
                    //修改车牌
                    EditPlateActivity.start(activity, plate.toVehicleForm());
                    break;

                case R.id.full_unbind_pay:
                    //解绑支付
                    showUnbindPaymentDialog(plate);
                    break;

                case R.id.full_modify_pay:
                    //修改支付方式
                    WXEntryActivity.start(activity, plate.toPlateInfo());
                    break;
            }
        }

        private void onPlateDialogCancel(DialogInterface dialog, int ignored) {
            closeDialog();
        }

        private void onUnbindPlateConfirmed(VehicleRecord plate, DialogInterface dialog, int ignored) {
            closeDialog();
            unbindPlate(plate);
        }

        private void onMoreClick(VehicleRecord plate, View ignored) {
            showPopupMenu(plate);
        }

        private boolean onPopupItemClick(VehicleRecord plate, MenuItem item) {
            onMenuAction(item.getItemId(), plate);
            // Returning true marks the menu click as handled.
            return true;
        }

        private void onPaymentDialogCancel(DialogInterface dialog, int ignored) {
            closeDialog();
        }

        private void showUnbindPaymentDialog(VehicleRecord plate) {
            // A plate without a sign type has nothing to unbind, so no dialog is shown.
            if (!plate.hasSignType()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("提示");
            builder.setMessage("解绑支付后，您将无法享受到便利的电子通行支付服务，确认解绑？");

            builder.setNegativeButton("取消", (dialog, ignored) -> onPaymentDialogCancel(dialog, ignored));
            builder.setPositiveButton("解绑支付", (dialog, ignored) -> onUnbindPaymentConfirmed(plate, dialog, ignored));
            // Closing any earlier dialog first keeps a single dialog tracked, and the new one
            // replaces it in the shared field.
            closeDialog();
            PlateAdapter.this.dialog = builder.show();
        }

        private void onUnbindPaymentConfirmed(VehicleRecord plate, DialogInterface dialog, int ignored) {
            closeDialog();
            unbindPayment(plate);
        }

        private void openPaySigning(VehicleRecord plate, View ignored) {
            WXEntryActivity.start(activity, plate.toPlateInfo());
        }

        private void showUnbindPlateDialog(VehicleRecord plate) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("提示");
            builder.setMessage("车牌解绑后，您将无法享受到便利的电子通行支付服务，确认解绑？");

            builder.setNegativeButton("取消", (dialog, ignored) -> onPlateDialogCancel(dialog, ignored));
            builder.setPositiveButton("解绑车牌", (dialog, ignored) -> onUnbindPlateConfirmed(plate, dialog, ignored));
            closeDialog();
            PlateAdapter.this.dialog = builder.show();
        }

        private void showPopupMenu(VehicleRecord plate) {
            //当前车牌是否绑定了支付
            int menuRes = plate.hasSignType() ? R.menu.popup_menu : R.menu.popup_menu_without_charge;

            // The popup is anchored to this row's menu icon, so it opens beside the row that was
            // tapped.
            PopupMenu menu = new PopupMenu(activity, menuIcon);
            MenuInflater menuInflater = menu.getMenuInflater();
            menuInflater.inflate(menuRes, menu.getMenu());

            menu.setOnMenuItemClickListener(item -> onPopupItemClick(plate, item));
            menu.show();
        }

        void bind(VehicleRecord plate) {
            plateNumberView.setText(plate.getPlate());

            //支付未关联，显示“支付”按钮
            if (plate.hasSignType()) {
                // Visibility is set in both branches because the recycled row may have been bound
                // to a different plate before.
                addChargeButton.setVisibility(View.GONE);
            } else {
                addChargeButton.setVisibility(View.VISIBLE);
                addChargeButton.setOnClickListener(view -> openPaySigning(plate, view));
            }

            menuIcon.setOnClickListener(view -> onMoreClick(plate, view));

            //根据支付方式类型不同，显示不同的图标
            if (plate.isWeixinSigned()) {
                payIcon.setImageResource(R.mipmap.wechat);
            } else if (plate.isAlipaySigned()) {
                payIcon.setImageResource(R.mipmap.alipay);
            } else if (plate.isCmbSigned()) {
                payIcon.setImageResource(R.mipmap.cmb);
            } else {
                payIcon.setVisibility(View.INVISIBLE);
                return;
            }
            payIcon.setVisibility(View.VISIBLE);
        }
    }
}
