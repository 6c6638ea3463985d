/*
 * Receives a parsed API response object of the caller's chosen type.
 */
package com.ixrevik.etraf.api;

public interface ResponseCallback<T extends BaseResponse> {
    void onResponse(T res);
}
