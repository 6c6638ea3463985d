/*
 * Lets the user sign a password-free payment agreement for one plate through WeChat, Alipay or the
 * CMB card. Each channel runs the same way: a click handler calls a choose step, which stops if
 * the plate is already signed. For WeChat and Alipay it also stops if the app is absent. When the
 * plate already has a sign type it asks for confirmation, then calls PaymentApi with the plate
 * number and color. The result callback either opens the returned sign URL or shows a prompt. The
 * plate is read from the intent on creation and on each new intent, and without one the screen
 * closes and opens the plate manager.
 */
package com.ixrevik.etraf.wxapi;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.ixrevik.etraf.R;
import com.ixrevik.etraf.activity.BaseTitleActivity;
import com.ixrevik.etraf.activity.CmbWebActivity;
import com.ixrevik.etraf.api.PaymentApi;
import com.ixrevik.etraf.billing.PlateInfo;
import com.ixrevik.etraf.widget.PaySignInfoDialog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class WXEntryActivity extends BaseTitleActivity implements IWXAPIEventHandler {
	/**
	 * Packs the plate into a Bundle under "model", the key loadModel reads back.
	 */
	public static void start(Context context, PlateInfo model) {
		Intent starter = new Intent(context, WXEntryActivity.class);
		starter.putExtra("model", model.toBundle());
		context.startActivity(starter);
	}


	/**
	 * Created and registered in onCreate; onNewIntent and openWebview both use it, so they rely on
	 * onCreate having run first.
	 */
	IWXAPI wxApi;

	/**
	 * Set by loadModel; every choose and pay step dereferences it, relying on loadModel finishing
	 * the activity when it stays null.
	 */
	PlateInfo model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_payment);
		this.setTitle("支付签约");
		this.bindClickListeners();

		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		// MOVE_TASK_WITH_HOME moves this task to the front with the home activity behind it.
		am.moveTaskToFront(this.getTaskId(),ActivityManager.MOVE_TASK_WITH_HOME);

		this.wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		this.wxApi.registerApp("YOUR_WECHAT_APP_ID");
		this.loadModel();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first so loadModel reads the new extras instead of the launch
		// intent.
		this.setIntent(intent);
		// The SDK dispatches to onReq or onResp on this handler, and both do nothing.
		this.wxApi.handleIntent(intent, this);
		this.loadModel();
	}

	@Override
	public void onReq(BaseReq baseReq) {}

	@Override
	public void onResp(BaseResp baseResp) {
	}

	private void loadModel() {
		Intent intent = this.getIntent();
		Bundle modelBundle = intent.getBundleExtra("model");
		// A missing bundle keeps any plate loaded from an earlier intent, so a later intent
		// without extras reuses the previous plate.
		if(modelBundle != null) this.model = PlateInfo.fromBundle(modelBundle);
		if(model != null) return;
		// Reached only when no plate has ever been loaded; the screen closes and the plate manager
		// deep link opens.
		this.finish();
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("app://com.ixrevik.etraf/platemanager")));
	}

	private void bindClickListeners() {
		this.findViewById(R.id.ll_weixin).setOnClickListener(this::onWeixinClick);
		this.findViewById(R.id.ll_zhifubao).setOnClickListener(this::onAlipayClick);
		this.findViewById(R.id.ll_zhaohang).setOnClickListener(this::onCmbClick);
		this.findViewById(R.id.ll_pay_description).setOnClickListener(this::onDescriptionClick);
	}

	private void chooseWeixinPay() {
		// Checked before the install check, so an existing WeChat agreement is reported even when
		// WeChat is absent.
		if (this.model.isWeixinSigned()) {
			this.showPrompt("已和微信签订免密支付协议");
			return;
		}

		if (isPackageMissing(this, "com.tencent.mm")) {
			this.showPrompt("未检测到微信应用，请确认已经安装微信！");
			return;
		}

		// A plate that already has a sign type needs confirmation to switch; otherwise signing
		// starts at once.
		if(this.model.hasSignType()) {
			new AlertDialog.Builder(this).setMessage("您要使用微信作为此车牌的支付方式吗?")
					.setTitle("提示").setPositiveButton("是", this::onWeixinConfirm)
					.setNegativeButton("取消", WXEntryActivity::onWeixinCancel).create().show();
			return;
		}

		this.payWithWeixin();
	}

	private void onWeixinResult(PaymentApi.SignInResponse result) {
		this.dismissProgress();

		String message;
		if(result.isSuccess()) {
			// Success with a sign URL continues signing inside WeChat; success without one is
			// reported as already signed.
			if(result.signUrl != null) {
				this.openWebview(result.signUrl);
				// Finishes right after sending the request to WeChat, whether or not WeChat opens
				// it.
				this.finish();
				return;
			} else {
				message = "已和微信签订免密支付协议";
			}
		} else {
			message = result.getMessage();
		}

		this.showPrompt(message);
	}

	private void payWithWeixin() {
		this.showProgress();
		// The color goes out as its decimal string, so 2 is sent as "2".
		PaymentApi.signIn(this.model.plateNumber, String.valueOf(this.model.color), this::onWeixinResult);
	}

	private void onWeixinClick(View view) {
		this.chooseWeixinPay();
	}

	private void onWeixinConfirm(DialogInterface dialog, int which) {
		this.payWithWeixin();
	}

	private static void onWeixinCancel(DialogInterface dialogInterface, int i) {

	}

	private void openWebview(String url) {
		OpenWebview.Req req = new OpenWebview.Req();
		req.url = url;
		// Sends an OpenWebview request so WeChat shows the sign URL in its own web view.
		this.wxApi.sendReq(req);
	}


	private void chooseAlipayPay() {
		if(this.model.isAlipaySigned()) {
			this.showPrompt("已和支付宝签订免密支付协议");
			return;
		}

		if(isPackageMissing(this, "com.eg.android.AlipayGphone")) {
			this.showPrompt("未检测到支付宝应用，请确认已经安装支付宝！");
			return;
		}

		if(this.model.hasSignType()) {
			new AlertDialog.Builder(this).setMessage("您要使用支付宝作为此车牌的支付方式吗?")
			.setTitle("提示").setPositiveButton("是", this::onAlipayConfirm)
			.setNegativeButton("取消", WXEntryActivity::onAlipayCancel).create().show();

			return;
		}

		this.payWithAlipay();
	}

	private void payWithAlipay() {
		String plateNumber = this.model.plateNumber;
		int plateColor = this.model.color;
		this.showProgress();
		PaymentApi.signInAlipay(plateNumber, Integer.toString(plateColor), this::onAlipayResult);
	}

	private void onAlipayClick(View view) {
		this.chooseAlipayPay();
	}

	private void onAlipayResult(PaymentApi.SignInResponse result) {
		this.dismissProgress();

		String message;
		if (result.isSuccess()) {
			if(result.signUrl != null) {
				// openAlipay finishes the activity itself, and only if the Alipay launch succeeds.
				this.openAlipay(result.signUrl);
				return;
			} else {
				message = "已和支付宝签订免密支付协议";
			}
		} else {
			message = result.getMessage();
		}

		this.showPrompt(message);
	}

	private void onAlipayConfirm(DialogInterface dialog, int which) {
		this.payWithAlipay();
	}

	private static void onAlipayCancel(DialogInterface dialog, int which) {
	}

	private void openAlipay(String url) {
		try {
			url = "alipays://platformapi/startapp?appId=20000067&url=" + encodeUrl(url) +
					"&return=app://com.ixrevik.etraf/platemanager";
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			this.finish();
		} catch (ActivityNotFoundException e) {
			// With no handler for the alipays scheme the user gets a toast and remains on this
			// screen.
			Toast.makeText(this, "无法启动支付宝！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Form-encodes, so a space becomes "+" rather than "%20"; if UTF-8 is unsupported it returns
	 * an empty string, which callers append unchanged.
	 */
	private static String encodeUrl(String url) {
		try {
			url = URLEncoder.encode(url, "utf-8");
			return url;
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}


	private void chooseCmbPay() {
		// No install check here; openCmb chooses between the CMB app and the in-app web page.
		if(this.model.isCmbSigned()) {

			this.showPrompt("已和招行一卡通签订免密支付协议");
			return;
		}

		if(!this.model.hasSignType()) {
			this.payWithCmb();
			return;
		}

		new AlertDialog.Builder(this).setMessage("您要使用招行一卡通作为此车牌的支付方式吗?")
		.setTitle("提示").setPositiveButton("是", this::onCmbConfirm)
				.setNegativeButton("取消", WXEntryActivity::onCmbCancel).create().show();
	}

	private void onCmbClick(View view) {
		this.chooseCmbPay();
	}

	private void payWithCmb() {
		this.showProgress();
		PaymentApi.signInCmb(this.model.plateNumber, String.valueOf(this.model.color), this::onCmbResult);
	}

	private void onCmbConfirm(DialogInterface dialog, int which) {
		this.payWithCmb();
	}

	private static void onCmbCancel(DialogInterface dialog, int which) {
	}

	private void onCmbResult(PaymentApi.SignInResponse result) {
		this.dismissProgress();

		String message;
		if (result.isSuccess()) {
			if(result.signUrl != null) {
				// Unlike the other two channels this screen is not finished after opening CMB, so
				// going back returns here.
				this.openCmb(result.signUrl);
				return;
			} else {
				message = "已和招行一卡通签订免密支付协议";
			}
		} else {
			message = result.getMessage();
		}

		this.showPrompt(message);
	}

	private void openCmb(String url) {
		Intent intent;
		// Without the cmb.pb package the encoded URL goes to CmbWebActivity under "params";
		// otherwise it rides in a cmbmobilebank deep link as jsonRequestData.
		if(isPackageMissing(this, "cmb.pb")) {
			intent = new Intent(this, CmbWebActivity.class);
			intent.putExtra("params", encodeUrl(url));

		} else {/*执行唤起相关操作*/
			String intentUrl = "cmbmobilebank://CMBLS/FunctionJump?action=gofuncid&funcid=0027013&requesttype=post&cmb_app_trans_parms_start=here&jsonRequestData="
					+ encodeUrl(url);
			intent = new Intent();
			intent.setData(Uri.parse(intentUrl));
			intent.setAction(Intent.ACTION_VIEW);
		}

		this.startActivity(intent);
	}

	private void onDescriptionClick(View view) {
		this.showDescription();
	}

	private void showDescription() {
		PaySignInfoDialog dlg = new PaySignInfoDialog(this);
		dlg.show();
	}

	private static boolean isPackageMissing(Context context, String packageName) {
		// Returns false on the first name match; a null list or no match returns true, meaning
		// missing.
		List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
		if (installedPackages != null) {
			for(int idx = 0; idx < installedPackages.size(); idx++) {
				if(TextUtils.equals(packageName, installedPackages.get(idx).packageName)) {
					return false;
				}
			}
		}
		return true;
	}

	private void showPrompt(String message) {
		// Every status and error message goes through this titled alert, whose OK button only
		// closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, WXEntryActivity::onPromptOk);
		builder.show();
	}

	private static void onPromptOk(DialogInterface dialog, int which) {

	}
}
