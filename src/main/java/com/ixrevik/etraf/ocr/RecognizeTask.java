/*
 * Background task that runs license recognition off the UI thread under a progress message and
 * reports success to an optional listener. The provider is fixed to Baidu, so the constructor
 * always builds a BaiduRecognizer.
 */
package com.ixrevik.etraf.ocr;

import android.content.Context;

import com.ixrevik.etraf.billing.VehicleInfo;
import com.ixrevik.etraf.util.ProgressTask;

import java.io.File;

public class RecognizeTask extends ProgressTask {
	private final Recognizer recognizer;
	private final VehicleInfo license;
	private final File file;
	private ResultListener listener;
	private static final Provider provider = Provider.Baidu;

	private enum Provider {
		Baidu,
		Ali
	}

	public RecognizeTask(Context context, File file, VehicleInfo license) {
		super(context, "正在识别，请稍候...");
		this.file = file;
		this.license = license;
		this.recognizer = (provider == Provider.Ali) ? new AliRecognizer() : new BaiduRecognizer(context);
	}

	private void notifyListener(boolean success) {
		// When no listener is set, the result is dropped.
		if (listener != null)
			listener.onRecognized(success);
	}

	protected Boolean recognizeInBackground(Void... voids) {
		return recognizer.recognize(file, license);
	}

	public interface ResultListener {
		void onRecognized(boolean succeed);
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener is told the result before the parent's post-execute step runs.
	 */
	protected void deliverResult(Boolean result) {
		notifyListener(result);
		super.onPostExecute(result);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return recognizeInBackground();
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((Boolean) result);
	}

}
