package com.lanveria.entity.http;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP calls to the game's web backend.
 */
public class HttpRequest {

	private static final String TAG = "HttpRequest";

	private static final OkHttpClient client = new OkHttpClient();

	/**
	 * Sends a GET in the background; the answer is not read.
	 */
	public static void httpGet(final String url) {
		client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.w(TAG, "GET " + url + " failed", e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				response.close();
			}
		});
	}
}
