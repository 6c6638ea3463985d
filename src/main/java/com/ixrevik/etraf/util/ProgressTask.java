/*
 * AsyncTask base class that shows a non-cancelable spinner dialog while the task runs.
 */
package com.ixrevik.etraf.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class ProgressTask<Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result> {
	private ProgressDialog progressDialog;
	private String message;

	public ProgressTask(Context context, String message) {
		progressDialog = new ProgressDialog(context);
		this.message = message;
	}

	/**
	 * Subclasses that override onPostExecute or onPreExecute must call super, or the dialog is
	 * never dismissed or never shown.
	 */
	@Override
	protected void onPostExecute(Result result) {
		DialogUtils.dismiss(progressDialog);
		progressDialog = null;
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);

		progressDialog.show();
	}

}
