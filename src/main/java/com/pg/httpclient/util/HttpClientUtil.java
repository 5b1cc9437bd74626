package com.pg.httpclient.util;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpClientUtil {

	private static final int TIMEOUT_MILLIS = 60000;

	/**
	 * A new request factory for each call; the caller destroys it when done.
	 */
	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
		requestFactory.setConnectTimeout(TIMEOUT_MILLIS);
		requestFactory.setReadTimeout(TIMEOUT_MILLIS);
		return requestFactory;
	}

}
