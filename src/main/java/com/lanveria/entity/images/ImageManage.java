/*
 * Bridges Lua requests to image picking and image upload and reports each outcome to the Lua event
 * named by key as a JSON string. doHeadChangeImage hands the pick request to the SaveImage that
 * Game.mGame returns for key. upLoadImage uploads a saved image on a new thread with a blocking
 * call and turns the server reply into result, imageName and url. uploadFeedBackImage starts an
 * okhttp upload and sends fId and the reply fields from its callback.
 */
package com.lanveria.entity.images;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.http.HttpRequest;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.entity.php.JSONUtil;
import com.lanveria.made.AppActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageManage {

	public static final String TAG = "ImageManage";

	public void doHeadChangeImage(String key, String param) {
		SaveImage image = Game.mGame.getSaveImage(key);
		image.doPickPhotoFromGallery(param);
	}

	/**
	 * 图片上传，通过http
	 * 
	 * return "result":结果。 1：有效 0：无效 "imageName": 图片名称 "url": 服务器图片存放的绝对路径
	 */
	public void upLoadImage(final String key, final String param) {
		// The upload blocks until the server answers, so it runs on its own thread, and the Lua
		// event is raised from that thread.
		new Thread() {
			@Override
			public void run() {
				String name = "";
				String url = "";
				String api = "";
				String imgExt = ".png";
				int isChange = 0;
				// Keys are read in order and a missing one throws, which leaves it and every later
				// key at its default; e.g. without "imgExt" the extension stays ".png" and
				// isChange stays 0.
				try {
					JSONObject jsonobj = new JSONObject(param);
					name = jsonobj.getString("Name");
					api = jsonobj.getString("Api");
					url = jsonobj.getString("Url");
					imgExt = jsonobj.getString("imgExt");
					isChange = jsonobj.getInt("isChange");

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// isChange 为0时取应用内部目录，否则取图片目录
				String imagePath = "";
				// E.g. name "a", imgExt ".png" and isChange 0 give <filesDir>/images/a.png; any
				// other isChange gives <image path>a.png.
				if (isChange == 0) {
					imagePath = Game.mGame.getFilesDir().getAbsolutePath()
							+ "/images/" + name + imgExt;
				} else {
					imagePath = AppActivity.mActivity.getImagePath() + name
							+ imgExt;
				}
				String responseJson;
				try {
					responseJson = HttpRequest.uploadImage(url, imagePath, api);
					// A null pUrl means the server did not answer with result 1; the event then
					// reports result 0, without "url".
					String pUrl = explainPhotoUrl(responseJson);
					Map<String, Object> retInfo = new HashMap<String, Object>();

					if (pUrl != null) {
						retInfo.put("url", pUrl);
					}
					retInfo.put("imageName", name);

					retInfo.put("result", pUrl != null ? 1 : 0);
					JsonUtil json = new JsonUtil(retInfo);
					String jsonStr = json.toString();
					CallLuaManager.callLuaEvent(key, jsonStr);
					return;
				} catch (Exception e) {
					// Any exception from the upload or the reply handling reports only result 0,
					// without imageName.
					e.getMessage();
					Map<String, Object> retInfo = new HashMap<String, Object>();
					retInfo.put("result", 0);

					JsonUtil json = new JsonUtil(retInfo);
					String jsonStr = json.toString();
					CallLuaManager.callLuaEvent(key, jsonStr);
				}
			}
		}.start();
	}

	/**
	 * Gives the url only when the response parses and its result is 1, e.g. {"result":1,"url":"u"}
	 * gives "u" while {"result":2} or a null response gives null.
	 */
	protected String explainPhotoUrl(String responseJson) {
		JSONObject resultJson = null;
		if (responseJson != null) {
			resultJson = JSONUtil.parse(responseJson);
		}
		if (resultJson == null) {
			return null;
		}

		int result = JSONUtil.getInt(resultJson, "result", 0);
		if (result != 1) {
			return null;
		}

		return JSONUtil.getString(resultJson, "url", "");
	}

	/**
	 * 图片上传请求，通过okhttp
	 */
	public void uploadFeedBackImage(final String key, final String param) {
		String name = "";
		String url = "";
		String api = "";
		String imgExt = ".png";
		// Same in-order reading as in upLoadImage; there is no isChange here, so the file always
		// comes from the image directory.
		try {
			JSONObject jsonobj = new JSONObject(param);
			name = jsonobj.getString("Name");
			api = jsonobj.getString("Api");
			url = jsonobj.getString("Url");
			imgExt = jsonobj.getString("imgExt");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String imagePath = AppActivity.mActivity.getImagePath() + name + imgExt;
		try {
			// An exception while starting the request is only printed, and Lua then gets no event
			// for key.
			HttpRequest.uploadFeedBackImage(url, imagePath, api, new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					// A failed request reports fId 0 and result 0.
					Map<String, Object> retInfo = new HashMap<String, Object>();
					retInfo.put("fId", 0);

					retInfo.put("result", 0);

					JsonUtil json = new JsonUtil(retInfo);
					String jsonStr = json.toString();
					CallLuaManager.callLuaEvent(key, jsonStr);
				}

				@Override
				public void onResponse(Call call, Response response)
						throws IOException {
					// A reply reports fId and isSave taken from the "ret" object, and carries no
					// "result" key.
					JSONObject obj = JSONUtil.parse(response.body().string());
					JSONObject jsonObject = JSONUtil.getJSONObject(obj, "ret");
					long fid = JSONUtil.getLong(jsonObject, "fid", 0L);
					int isSave = JSONUtil.getInt(jsonObject, "isSave", 0);
					Map<String, Object> retInfo = new HashMap<String, Object>();
					retInfo.put("fId", fid);
					retInfo.put("isSave", isSave);

					JsonUtil json = new JsonUtil(retInfo);
					String jsonStr = json.toString();
					CallLuaManager.callLuaEvent(key, jsonStr);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
