// Stand-in for the Baidu OCR SDK's entry point: the cloud service can't be had, so every request answers with an OCRError.
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;

public class OCR {
    private static final OCR instance = new OCR();

    public static OCR getInstance() {
        return instance;
    }

    /** No token is ever granted. */
    public AccessToken getAccessToken() {
        return null;
    }

    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context, String ak, String sk) {
        // Always fails here, whatever the keys; the SDK fetches a token from the cloud and hands
        // it to onResult.
        answerError(listener);
    }

    public void recognizeVehicleLicense(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        answerError(listener);
    }

    /** Like the real service, the answer comes later on another thread. */
    private static void answerError(OnResultListener<?> listener) {
        new Thread(() -> listener.onError(new OCRError("OCR service unavailable"))).start();
    }
}
