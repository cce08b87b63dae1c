package com.lanveria.entity.http;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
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

	/**
	 * Uploads the image file and returns the backend's answer; throws when it can't be reached.
	 */
	public static String uploadImage(String url, String path, String api) throws IOException {
		try (Response response = client.newCall(uploadRequest(url, path, api)).execute()) {
			return response.body().string();
		}
	}

	/** Uploads the image file in the background; the callback gets the backend's answer. */
	public static void uploadImage(String url, String path, String api, Callback callback) {
		client.newCall(uploadRequest(url, path, api)).enqueue(callback);
	}

	/** Uploads a feedback screenshot in the background; the callback gets the backend's answer. */
	public static void uploadFeedBackImage(String url, String path, String api, Callback callback) {
		uploadImage(url, path, api, callback);
	}

	/** A multipart POST of the file (part "file") with the "api" field. */
	private static Request uploadRequest(String url, String path, String api) {
		File file = new File(path);
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("api", api)
				.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/png"), file))
				.build();
		return new Request.Builder().url(url).post(body).build();
	}
}
