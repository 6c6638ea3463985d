/*
 * Holds an API reply's result code together with its display text from ErrorMessages. Subclasses
 * call parseJson first, then read their own data only when isSuccess holds.
 */
package com.ixrevik.etraf.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示API请求的结果基类
 */
public class BaseResponse {
    private int code;
    private String message;

    public void setCode(int code) {
        this.code = code;
        // Codes missing from the table leave message null.
        this.message = ErrorMessages.getMessage(code);
    }

    public void parseJson(JSONObject json) throws JSONException {
        setCode(json.getInt("code"));
    }

    public boolean isSuccess() {
        return code == 10000;
    }

    public boolean isNetworkError() {
        return code == -1;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
