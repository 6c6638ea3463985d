/*
 * Recognizes a vehicle license image through an Alibaba cloud OCR endpoint and blocks the caller
 * until the asynchronous reply arrives. The image is down-sampled, encoded as JPEG and sent as
 * Base64 inside a JSON body through the shared CloudApiClient. A ResponseCallback parses the reply
 * into the given VehicleInfo, sets success and wakes the waiting thread through the lock. Because
 * recognize blocks, RecognizeTask calls it from its background step.
 */
package com.ixrevik.etraf.ocr;

import android.graphics.Bitmap;
import android.util.ArrayMap;
import android.util.Base64;

import com.alibaba.cloudapi.sdk.constant.SdkConstant;
import com.alibaba.cloudapi.sdk.model.ApiCallback;
import com.alibaba.cloudapi.sdk.model.ApiRequest;
import com.alibaba.cloudapi.sdk.model.ApiResponse;
import com.alibaba.cloudapi.sdk.model.HttpClientBuilderParams;
import com.ixrevik.etraf.billing.VehicleInfo;
import com.ixrevik.etraf.util.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AliRecognizer implements Recognizer {

	static {
		HttpClientBuilderParams builderParams = new HttpClientBuilderParams();
		builderParams.setAppKey("YOUR_APP_KEY");
		builderParams.setAppSecret("YOUR_APP_SECRET");
		CloudApiClient.getInstance().init(builderParams);
	}

	private final Object lock = new Object();
	/**
	 * Set by the callback while holding the lock and read by recognize after the wait ends.
	 */
	private boolean success;

	private static String toBase64(File file) {
		Bitmap bitmap = BitmapUtils.decodeSampledBitmap(file, 512);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 keeps the sampled image at full JPEG quality.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] bytes = baos.toByteArray();
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	private static void requestRecognition(File file, ApiCallback callback) {
		String base64 = toBase64(file);
		ArrayMap<String, Object> params = new ArrayMap<>(2);
		params.put("image", base64);
		ArrayMap<String, Object> configMap = new ArrayMap<>(1);
		configMap.put("side", "face");
		// The configure value is itself JSON text nested as a string, not as an object.
		params.put("configure", new JSONObject(configMap).toString());
		JSONObject json = new JSONObject(params);
		String body = json.toString();
		CloudApiClient.getInstance().postImage(body.getBytes(SdkConstant.CLOUDAPI_ENCODING), callback);
	}

	@Override
	public boolean recognize(File file, VehicleInfo info) {
		synchronized (lock) {
			// Reset first, so an interrupt or a wake before a callback reports gives failure.
			success = false;
			requestRecognition(file, new ResponseCallback(info));
			try {
				// The lock is released during the wait, so the callback can take it, set success
				// and notify.
				lock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return success;
	}

	private class ResponseCallback implements ApiCallback {
		private final VehicleInfo target;

		private ResponseCallback(VehicleInfo target) {
			this.target = target;
		}

		public void parseResult(String data) throws JSONException {
			JSONObject json = new JSONObject(data);
			// optString gives an empty string for a missing key, so absent fields become empty
			// rather than null.
			target.plateNumber = json.optString("plate_num");
			target.vehicleType = json.optString("vehicle_type");
			target.owner = json.optString("owner");
			target.address = json.optString("addr");
			target.usage = json.optString("use_character");
			target.model = json.optString("model");
			target.vehicleCode = json.optString("vin");
			target.engineNumber = json.optString("engine_num");
		}

		@Override
		public void onFailure(ApiRequest request, Exception e) {
			synchronized (lock) {
				success = false;
				lock.notify();
			}
		}

		@Override
		public void onResponse(ApiRequest request, ApiResponse response) {
			synchronized (lock) {
				// Any status other than 200 counts as failure, and the body is not parsed.
				if (response.getCode() == HttpURLConnection.HTTP_OK) {
					try {
						byte[] bytes = response.getBody();
						parseResult(new String(bytes, SdkConstant.CLOUDAPI_ENCODING));
						success = true;
					} catch (JSONException e) {
						e.printStackTrace();
						success = false;
					}
				} else {
					success = false;
				}
				lock.notify();
			}
		}
	}
}
