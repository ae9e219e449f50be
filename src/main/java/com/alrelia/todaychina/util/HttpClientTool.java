package com.alrelia.todaychina.util;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/** One shared, thread-safe HttpClient that follows the JVM's proxy settings. */
public class HttpClientTool {
	private static HttpClient httpClient;

	public HttpClientTool(Context context) {
	}

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			RequestConfig config = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(15000).build();
			httpClient = HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config)
					.setMaxConnTotal(20).setMaxConnPerRoute(10).build();
		}
		return httpClient;
	}

	/** The body of a 200 answer, or null. */
	public String doGet(String url) {
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = getHttpClient().execute(get);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() == 200 ? body : null;
		} catch (Exception e) {
			get.abort();
			return null;
		}
	}
}
