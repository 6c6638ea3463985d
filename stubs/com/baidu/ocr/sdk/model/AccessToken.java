// Stand-in for the Baidu OCR SDK's access token; the stand-in OCR never grants one.
package com.baidu.ocr.sdk.model;

public class AccessToken {
}
