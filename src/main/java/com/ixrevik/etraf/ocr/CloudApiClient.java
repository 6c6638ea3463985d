/*
 * Single shared Alibaba cloud API client. It posts request bodies to one fixed vehicle-license OCR
 * path over HTTPS and delivers each result to the given callback asynchronously.
 */
package com.ixrevik.etraf.ocr;

import com.alibaba.cloudapi.sdk.client.ApacheHttpClient;
import com.alibaba.cloudapi.sdk.enums.HttpMethod;
import com.alibaba.cloudapi.sdk.enums.Scheme;
import com.alibaba.cloudapi.sdk.model.ApiCallback;
import com.alibaba.cloudapi.sdk.model.ApiRequest;
import com.alibaba.cloudapi.sdk.model.HttpClientBuilderParams;

public class CloudApiClient extends ApacheHttpClient {
	static CloudApiClient instance = new CloudApiClient();

	public static CloudApiClient getInstance() {
		return instance;
	}

	public void postImage(byte[] data, ApiCallback callback) {
		final String path = "/rest/160601/ocr/ocr_vehicle.json";

        final ApiRequest request = new ApiRequest(HttpMethod.POST_BODY, path, data);

        sendAsyncRequest(request, callback);
	}

	@Override
	public void init(HttpClientBuilderParams httpClientBuilderParams) {
		// Scheme and host are forced here, so callers of init supply only the credentials.
		httpClientBuilderParams.setScheme(Scheme.HTTPS);
		httpClientBuilderParams.setHost("dm-53.data.aliyun.com");
		super.init(httpClientBuilderParams);
	}
}
