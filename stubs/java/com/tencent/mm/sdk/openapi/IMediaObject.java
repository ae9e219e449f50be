/* Stand-in for the WeChat SDK (a sharing service that cannot be had here): keeps what the app sends where a test can read it, and answers as an installed client that accepted it. */
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}
