/* Stand-in for xUtils 2 (not served by any registry): a successful response. */
package com.lidroid.xutils.http;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

public class ResponseInfo<T> {
    public final T result;
    public final int statusCode;
    private final Header[] headers;

    public ResponseInfo(T result, int statusCode, Header[] headers) {
        this.result = result;
        this.statusCode = statusCode;
        this.headers = headers;
    }

    public Header[] getAllHeaders() {
        return headers;
    }

    public Header[] getHeaders(String name) {
        List<Header> found = new ArrayList<Header>();
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) found.add(header);
        }
        return found.toArray(new Header[0]);
    }
}
