// Stand-in for the Baidu OCR SDK's error: what every request of the stand-in OCR answers.
package com.baidu.ocr.sdk.exception;

public class OCRError extends Exception {
    public OCRError(String message) {
        super(message);
    }
}
