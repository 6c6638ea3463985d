/*
 * Recognizes a vehicle license image through the Baidu OCR SDK and turns its callbacks into a
 * blocking call. recognize first makes sure the SDK holds an access token, waiting on the lock for
 * TokenListener when a token must be fetched. It then starts the license request and waits again
 * until RecognitionListener either parses the result into the VehicleInfo or reports an error.
 * Both listeners wake the waiter through the same lock, and success carries the result back.
 */
package com.ixrevik.etraf.ocr;

import android.content.Context;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.ixrevik.etraf.billing.VehicleInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduRecognizer implements Recognizer {
	private final Context context;
	private final Object lock = new Object();
	private boolean success;

	public BaiduRecognizer(Context context) {
		this.context = context;
	}

	/**
	 * The token lives in the OCR singleton, so a fetch and wait happen only when none is held yet.
	 * Returns whether a token exists afterwards.
	 */
	private boolean ensureAccessToken() {
		synchronized (lock) {
			if (OCR.getInstance().getAccessToken() == null) {
				OCR.getInstance().initAccessTokenWithAkSk(new TokenListener(), context, "YOUR_API_KEY", "YOUR_SECRET_KEY");
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Checked again here because TokenListener wakes this thread on error as well, without
			// passing on the outcome.
			return OCR.getInstance().getAccessToken() != null;
		}
	}

	/**
	 * Returns the "words" text of the named field, or null when the field is absent.
	 */
	private static String getWords(JSONObject json, String name) {
		try {
			return ((JSONObject) json.get(name)).getString("words");
		} catch (JSONException e) {
			return null;
		}
	}

	private boolean recognizeSync(File file, VehicleInfo info) {
		synchronized (lock) {
			// Reset first, so a wait that ends before the listener reports gives failure.
			success = false;
			startRecognition(file, info);
			try {
				lock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return success;
	}

	private void startRecognition(File file, VehicleInfo info) {
		OcrRequestParams param = new OcrRequestParams();
		param.setImageFile(file);
		// Asks for orientation detection and high accuracy mode.
		param.putParam("detect_direction", true);
		param.putParam("accuracy", "high");

		OCR.getInstance().recognizeVehicleLicense(param, new RecognitionListener(info));
	}

	@Override
	public boolean recognize(File file, VehicleInfo info) {
		if (ensureAccessToken()) {
			return recognizeSync(file, info);
		} else {
			return false;
		}
	}

	class RecognitionListener implements OnResultListener<OcrResponseResult> {
		private final VehicleInfo target;

		private RecognitionListener(VehicleInfo target) {
			this.target = target;
		}

		@Override
		public void onResult(OcrResponseResult result) {
			handleResult(result);
		}

		public void handleResult(OcrResponseResult responseResult) {
			synchronized (lock) {
				try {
					// A reply without a words_result object throws here and is reported as a
					// failure.
					parseResult(responseResult.getJsonRes());
					success = true;
				} catch (JSONException e) {
					e.printStackTrace();
					success = false;
				}

				lock.notify();
			}
		}

		public void parseResult(String data) throws JSONException {
			JSONObject json = new JSONObject(data);
			JSONObject wordsResult = (JSONObject)json.get("words_result");
			// Each field is read under its Chinese label on the license. A missing label leaves
			// that field null, unlike the empty strings AliRecognizer sets.
			target.plateNumber = getWords(wordsResult, "号牌号码");
			target.vehicleType = getWords(wordsResult, "车辆类型");
			target.owner = getWords(wordsResult, "所有人");
			target.address = getWords(wordsResult, "住址");
			target.usage = getWords(wordsResult, "使用性质");
			target.model = getWords(wordsResult, "品牌型号");
			target.vehicleCode = getWords(wordsResult, "车辆识别代号");
			target.engineNumber = getWords(wordsResult, "发动机号码");
		}

		@Override
		public void onError(OCRError ocrError) {
			synchronized (lock) {
				success = false;
				lock.notify();
			}
		}
	}

	class TokenListener implements OnResultListener<AccessToken> {
		@Override
		public void onResult(AccessToken result) {
			onTokenResult(result);
		}

		/**
		 * The token itself is ignored; ensureAccessToken reads it back from the OCR singleton.
		 */
		public void onTokenResult(AccessToken accessToken) {
			synchronized (lock) {
				lock.notify();
			}
		}

		@Override
		public void onError(OCRError ocrError) {
			synchronized (lock) {
				lock.notify();
			}
		}
	}
}
