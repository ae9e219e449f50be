package com.alrelia.todaychina.action;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Both listeners of a discovery request; by default it only logs.
 */
public class CustomResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

	@Override
	public void onResponse(JSONObject response) {
		// String.valueOf logs a null response as "null" instead of throwing.
		Log.d("discovery", String.valueOf(response));
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Log.e("discovery", String.valueOf(error));
	}
}
