package com.alrelia.todaychina.util;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * One shared, thread-safe HttpClient that follows the JVM's proxy settings. It speaks plain http
 * only (every caller's address is http): Android's own old org.apache.http.conn.ssl classes
 * would clash with the served client's TLS set-up.
 */
public class HttpClientTool {
	private static HttpClient httpClient;

	public HttpClientTool(Context context) {
	}

	/**
	 * Built once under the class lock; later calls return the same client.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			// 10 s to connect, and 15 s of silence while reading, before a request fails.
			RequestConfig config = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(15000).build();
			PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(RegistryBuilder
					.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
			// At most 20 open connections in all and 10 to one host.
			pool.setMaxTotal(20);
			pool.setDefaultMaxPerRoute(10);
			httpClient = HttpClientBuilder.create().useSystemProperties().setConnectionManager(pool)
					.setDefaultRequestConfig(config).build();
		}
		return httpClient;
	}

	/** The body of a 200 answer, or null. */
	public String doGet(String url) {
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = getHttpClient().execute(get);
			// The body is read before the status check; consuming it also returns the connection
			// to the pool.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
		} catch (Exception e) {
			// abort releases the connection after any failure, a timeout included.
			get.abort();
			return null;
		}
	}
}
