package com.ralvotro.creatore.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters, in the order they are put. toString() gives "key=value&..." with the
 * values URL-encoded: the GET query and the POST body.
 */
public class RequestParams {
	private final LinkedHashMap<String, String> mParams = new LinkedHashMap<>();

	public void put(String key, Object value) {
		mParams.put(key, value == null ? "" : value.toString());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : mParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			try {
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}
}
