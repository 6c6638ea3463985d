// Stand-in for the Baidu OCR SDK's recognition result: the JSON answer of the service.
package com.baidu.ocr.sdk.model;

public class OcrResponseResult {
    private String jsonRes;

    public String getJsonRes() {
        // jsonRes is never set in this stub, so this always returns null, unlike the SDK, which
        // returns the service's JSON answer.
        return jsonRes;
    }
}
