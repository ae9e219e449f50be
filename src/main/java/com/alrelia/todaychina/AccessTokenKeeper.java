/*
 * Saves and restores a Weibo access token's uid, token string and expiry time in a private
 * preferences file. writeAccessToken commits all three values together, and readAccessToken
 * rebuilds a token from them.
 */
package com.alrelia.todaychina;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo token in SharedPreferences.
 */
public class AccessTokenKeeper {
	/**
	 * writeAccessToken and readAccessToken must use the same file name, or a saved token reads
	 * back as empty.
	 */
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// A null context or token writes nothing and gives no error.
		if (context == null || token == null) return;
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString("uid", token.getUid())
				.putString("access_token", token.getToken())
				.putLong("expires_in", token.getExpiresTime())
				.commit();
	}

	public static Oauth2AccessToken readAccessToken(Context context) {
		if (context == null) return null;
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Unless the context is null, a new token is always returned. Keys that were never saved
		// read back as an empty uid, an empty token and an expiry of 0.
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(pref.getString("uid", ""));
		token.setToken(pref.getString("access_token", ""));
		token.setExpiresTime(pref.getLong("expires_in", 0));
		return token;
	}
}
