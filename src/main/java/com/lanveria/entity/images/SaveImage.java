/*
 * Picks an image from the gallery or the camera, optionally has the system crop it to a square,
 * saves it into the app image directory under imageName, optionally uploads it, and reports the
 * outcome as JSON to the Lua event named by strDicName. doPickPhotoFromGallery stores the request
 * options in fields and calls initPictureFile before starting the picker or the camera, so
 * photoFile and a cleared crop cache exist when results come back. Results are handled by
 * onSaveBitmap, or by cropPhoto followed by onCropped; both save methods end in callLuaImgPath,
 * which reads the static saveSuccess flag they set. Because the options live in fields, a new
 * request overwrites those of one still in progress.
 */
package com.lanveria.entity.images;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.SDTools;
import com.lanveria.entity.common.utils.ConfigUtil;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.http.HttpRequest;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.entity.php.JSONUtil;
import com.lanveria.entity.sysInfo.PermissionManager;
import com.lanveria.entity.widget.GameString;
import com.lanveria.made.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveImage {
	public static final String TAG = "SaveImage";

	/**
	 * Request codes passed to startActivityForResult for the gallery pick, the camera shot and the
	 * crop.
	 */
	public static final int PHOTO_PICKED_WITH_DATA = 1001;
	public static final int CAMERA_PICKED_WITH_DATA = 1002;
	public static final int CAMERA_CORPED_WITH_DATA = 1003;

	/**
	 * Values of the "Type" key: 0 opens the gallery, 1 the camera, and any other value only
	 * prepares the files.
	 */
	private final int PHOTO = 0;
	private final int CAMERA = 1;

	/**
	 * Passed through ConfigUtil.getX for both outputX and outputY of the crop, so the output is
	 * square.
	 */
	private static int crop = 135;
	/**
	 * Divisor for the decode sample size when cropping; see onCropped.
	 */
	private static final int MAXSIZE = 256;

	private Game activity;

	/**
	 * MediaStore copy that cropPhoto makes for a Uri outside the media authority; onCropped
	 * deletes it and clears this field.
	 */
	private Uri mTempUri;

	private String strDicName;
	private String imageName = "headIcon03";
	private String api = "";
	private String url = "";
	private int mtype = 0;
	private boolean mIsNeedUpload = false;	// 图片是否需要上传到服务器
	private boolean mIsNeedCrop = true;	//图片是否需要裁切

	public static final int CAMERA_CROP_MESSAGEID = 2001;

	private File photoFile;

	/**
	 * 裁切输出的缓存文件地址
	 */
	private Uri mCacheImageUri2 = Uri.fromFile(new File(SDTools.getTempPath()
			+ "/temp2.jpg"));

	/**
	 * Static, so every SaveImage instance shares it; onCropped and onSaveBitmap set it right
	 * before callLuaImgPath reads it.
	 */
	private static boolean saveSuccess = false;

	public SaveImage(Game activity, String strDicName) {
		this.activity = activity;
		this.strDicName = strDicName;
	}

	public boolean getIsNeedCrop() {
		return mIsNeedCrop;
	}

	public void doPickPhotoFromGallery(String param) {
		// Keys are read in order and a missing one throws, leaving it and every later option at
		// its previous value; e.g. without "Type" the earlier mtype, upload and crop settings are
		// reused.
		try {
			JSONObject jsonobj = new JSONObject(param);
			imageName = jsonobj.getString("Name");
			api = jsonobj.getString("Api");
			url = jsonobj.getString("Url");
			mtype = jsonobj.getInt("Type");
			mIsNeedUpload = jsonobj.optInt("isNeedUpload", 0) == 1;
			// An isNeedCrop of 1 turns cropping off; an absent key or any other value keeps it on.
			mIsNeedCrop = (jsonobj.optInt("isNeedCrop", 0) != 1);
		} catch (JSONException e1) {
		}
		// 准备临时文件和照片文件
		initPictureFile();
		// Type 1 opens the camera only when the permission check passes; otherwise nothing is
		// started here.
		if (mtype == PHOTO) {
			// 直接从相册获取
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			activity.startActivityForResult(
					Intent.createChooser(intent,
							GameString.getString("chose_picture")),
					PHOTO_PICKED_WITH_DATA);
		} else if (mtype == CAMERA) {
			// 从相机获取
			if (PermissionManager.getInstance().checkCameraPermissions(Game.CAMERA_PERMISSION_REQUEST))
				takePictures();
		}
	}

	/**
	 * Deletes the crop cache file so onCropped cannot decode a crop left from an earlier request,
	 * makes sure the image directory exists, and creates a new empty photoFile named imageName
	 * followed by the digits of System.currentTimeMillis(), with no extension.
	 */
	public void initPictureFile() {
		// 生成临时crop路径对象
		File f = new File(SDTools.getTempPath() + "/temp2.jpg");
		if (f.exists()) {
			f.delete();
		}
		// 生成相片保存路径对象
		File path = new File(AppActivity.mActivity.getImagePath());
		if (!path.exists()) {
			path.mkdirs();
		}

		// 生成唯一文件，文件名为图片名 + 时间戳
		photoFile = new File(path, imageName + System.currentTimeMillis());
		if (!photoFile.exists()) {
			try {
				// A failed creation is only printed; photoFile still points at the path.
				photoFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 照相
	 */
	public void takePictures() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		Uri uri = null;
		// Before Android N the camera gets a file Uri; from N on it gets a FileProvider content
		// Uri under the authority <package>.fileProvider, since file Uris can no longer be passed
		// to other apps there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			uri = Uri.fromFile(photoFile);
		} else {
			uri = FileProvider.getUriForFile(activity,
					activity.getPackageName() + ".fileProvider", photoFile);
		}
		// The camera writes the full image into photoFile, which onCropped reads when cropping is
		// off and deletes afterwards.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("autofocus", true);
		intent.putExtra("fullScreen", true);
		activity.startActivityForResult(intent, CAMERA_PICKED_WITH_DATA);
	}

	/**
	 * 裁切图片
	 * 
	 */
	public void cropPhoto(Uri uri) {
		// 调用系统截图框
		Intent intent = new Intent("com.android.camera.action.CROP");
		// A null uri means the camera photo in photoFile, with the Uri built the same way as in
		// takePictures.
		if (uri == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				uri = Uri.fromFile(photoFile);
			} else {
				uri = FileProvider.getUriForFile(activity,
						activity.getPackageName() + ".fileProvider", photoFile);
			}
		}
		String authority = uri.getAuthority();
		// A Uri outside the media authority is first copied into MediaStore, and the copy is kept
		// in mTempUri so that onCropped can delete it.
		if (!MediaStore.AUTHORITY.equals(authority)) {
			mTempUri = uri = getImageUriWithAuthority(activity, uri);
		}
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", ConfigUtil.getX(crop));
		intent.putExtra("outputY", ConfigUtil.getX(crop));
		intent.putExtra("scale", true);
		// The crop writes to mCacheImageUri2 and also returns the bitmap in the "data" extra;
		// onCropped tries the extra first, then that file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCacheImageUri2);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection

		// Lets the cropping app read the source Uri and write the output Uri.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// On the model "MX4 Pro" the intent is posted to the game handler as message
		// CAMERA_CROP_MESSAGEID after 500 ms instead of being started here.
		if ("MX4 Pro".equals(Build.MODEL)) {
			// MX4 Pro 以Message的方式延迟传递intent
			Message msg = new Message();
			msg.what = CAMERA_CROP_MESSAGEID;
			msg.obj = intent;
			Game.getGameHandler().sendMessageDelayed(msg, 500);
		} else {
			activity.startActivityForResult(intent,
					CAMERA_CORPED_WITH_DATA);
		}
	}

	/**
	 * Decodes the image and inserts a copy titled "temp" into the MediaStore image collection,
	 * then returns that copy's Uri. It returns null when the Uri has no authority, the stream
	 * cannot be opened or its data is no image.
	 */
	public static Uri getImageUriWithAuthority(Context context, Uri uri) {
		if (uri.getAuthority() != null) {
			InputStream is = null;
			Uri result = null;
			try {
				is = context.getContentResolver().openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				if (bitmap == null) {
					return null;
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				// insertImage returns the new row's Uri as a string, and that row is what
				// cropPhoto stores in mTempUri.
				result = Uri.parse(MediaStore.Images.Media.insertImage(
						context.getContentResolver(), bitmap, "temp", null));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * 处理截图框
	 * 
	 * @param data
	 *            图片数据
	 */
	public void onCropped(final Intent data) {
		// Sources are tried in this order: the "data" extra bitmap, then the crop output file,
		// then the file behind the returned Uri, else, without cropping, the camera's photo.
		Uri uri = null;
		Bitmap bitmap = null;
		// A null data skips both the extra and the returned Uri.
		if (data != null) {
			bitmap = data.getParcelableExtra("data");
			uri = data.getData();
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(mCacheImageUri2.getPath());
		}
		// The temporary MediaStore copy is removed whatever the outcome.
		if (null != mTempUri) {
			activity.getContentResolver().delete(mTempUri, null, null);
			mTempUri = null;
		}
		if (bitmap != null) {
			AppActivity.mActivity.getImagePath();
			saveSuccess = SDTools.saveBitmap(activity,
					AppActivity.mActivity.getImagePath(), imageName, bitmap);
			bitmap.recycle();
		} else {
			// With cropping on and no returned Uri there is nothing left to read, so the save
			// fails.
			if (uri != null || !mIsNeedCrop) {
				// getPath returns null when the data column cannot be read, which ends as a failed
				// save.
				String photo = uri != null ? getPath(uri) : photoFile.getPath();
				if (photo == null) {
					saveSuccess = false;
					callLuaImgPath();
					return;
				}

				BitmapFactory.Options opts = new BitmapFactory.Options();
				// 设置只读取图片大小
				opts.inJustDecodeBounds = true;
				// 实际解析得到的图片，opt里面会被设置outWidth和outHeight
				BitmapFactory.decodeFile(photo, opts);
				//计算缩放比例后再生成图片，防止OOM
				// 取出图片宽高最大值
				int max_wh = opts.outHeight > opts.outWidth ? opts.outHeight : opts.outWidth;
				// 根据宽高最大值计算缩放比例
				if (mIsNeedCrop) {
					// E.g. a 3000x2000 photo gives 3000/256 = 11 with cropping and 3000/800 = 3
					// without; the decoder rounds these down to the powers of two 8 and 2, and an
					// image smaller than the divisor gives 0, which decodes at full size.
					opts.inSampleSize = max_wh / MAXSIZE;
				} else {
					opts.inSampleSize = max_wh / 800;
				}

				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(photo, opts);
				if (bitmap != null) {
					Log.d(TAG,
							"onCropped: width = "+ bitmap.getWidth()
									+" height = "+bitmap.getHeight());
					// With cropping on the image is saved through saveBitmapNative, with cropping
					// off through saveBitmap.
					if (mIsNeedCrop)
						saveSuccess = SDTools.saveBitmapNative(
								AppActivity.mActivity.getImagePath(), imageName, bitmap);
					else
						saveSuccess = SDTools.saveBitmap(activity,
								AppActivity.mActivity.getImagePath(), imageName,
								bitmap);
					bitmap.recycle();
				} else {
					saveSuccess = false;
				}
			} else {
				saveSuccess = false;
			}
		}
		// 删除拍照生成的图片文件
		if (photoFile.exists()) {
			// photoFile must have been set by initPictureFile before this method runs; the camera
			// file is removed after every crop result, and the log shows whether the deletion
			// worked.
			Log.d(TAG,
					"onCropped: " + photoFile.delete());
		}

		// 回调
		callLuaImgPath();
	}

	/**
	 * 保存选取的图片
	 * 
	 * @param data
	 *            选取结果
	 * @param resolver
	 *            用于读取图片的ContentResolver
	 */
	public void onSaveBitmap(Intent data, ContentResolver resolver) {
		Bitmap bitmap = null;
		// data must not be null; a returned Uri is loaded through MediaStore, and without one the
		// bitmap comes from the "data" extra.
		Uri uri = data.getData();

		if (uri != null) {
			// 得到bitmap
			try {
				bitmap = android.provider.MediaStore.Images.Media.getBitmap(
						resolver, uri);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Bundle extra = data.getExtras();
			if (extra != null) {
				bitmap = extra.getParcelable("data");
			}
		}

		// Unlike onCropped, this path leaves photoFile and the crop cache alone.
		if (bitmap != null) {
			saveSuccess = SDTools.saveBitmap(activity,
					AppActivity.mActivity.getImagePath(), imageName, bitmap);
			bitmap.recycle();
		} else {
			saveSuccess = false;
		}

		// 回调
		callLuaImgPath();
	}

	// 回调函数
	private void callLuaImgPath() {
		// A failed save sends a null payload; a save without upload sends imageName, name and
		// result 1; with upload the event waits for the server reply.
		if (saveSuccess) {
			// 只有保存成功才将文件名传递给lua

			final String name = imageName;
			if (mIsNeedUpload) {	// 如果需要上传图片
				// The upload reads imageName plus ".png" from the image directory, so it only
				// finds the file if the save step wrote it under that name.
				final String filePath = AppActivity.mActivity.getImagePath()
						+ imageName + ".png";
				try {
					// name is a final copy, so the callbacks report this request's name even if
					// imageName changes before they run.
					HttpRequest.uploadImage(url, filePath, api, new Callback() {
						@Override
						public void onFailure(Call ca, IOException e) {

							Log.w(TAG,
									"upload image error" + strDicName);
							// A failed request reports only result 0.
							Map<String, Object> retInfo = new TreeMap<String, Object>();
							retInfo.put("result", 0);

							JsonUtil json = new JsonUtil(retInfo);
							String jsonStr = json.toString();
							CallLuaManager.callLuaEvent(strDicName, jsonStr);
						}

						@Override
						public void onResponse(Call call, Response response) {
							String responseJson = null;
							try {
								Log.w(TAG,
										"upload image error onResponse");
								responseJson = response.body().string();

							} catch (IOException e) {
								Log.w(TAG,
										"upload image error onResponse IOException");
								e.printStackTrace();
							}
							String pUrl = explainPhotoUrl(responseJson);
							Map<String, Object> retInfo = new TreeMap<String, Object>();

							// A backend that did not answer with result 1 failed the upload.
							if (pUrl == null) {
								// onFailure gets a null exception here, which it does not use.
								onFailure(call, null);
								return;
							}
							retInfo.put("url", pUrl);
							// After upload the file is renamed to the MD5 of the returned url plus
							// ".png". Lua gets that full path as "imageName" and the original name
							// as "name".
							String newFilePath = AppActivity.mActivity
									.getImagePath() + Md5.hash(pUrl) + ".png";
							File oldFile = new File(filePath);
							File newFile = new File(newFilePath);
							// Lua receives newFilePath as imageName whether or not the rename
							// succeeded.
							oldFile.renameTo(newFile);
							retInfo.put("imageName", newFilePath);
							retInfo.put("name", name);
							retInfo.put("result", 1);

							JsonUtil json = new JsonUtil(retInfo);
							String jsonStr = json.toString();
							CallLuaManager.callLuaEvent(strDicName, jsonStr);
						}
					});
				} catch (Exception e) {
					Log.w(TAG,
							"upload image error0000");
					// An exception while starting the request reports result 0, the same as a
					// failed upload.
					Map<String, Object> retInfo = new TreeMap<String, Object>();
					retInfo.put("result", 0);

					JsonUtil json = new JsonUtil(retInfo);
					String jsonStr = json.toString();
					CallLuaManager.callLuaEvent(strDicName, jsonStr);
				}
			} else {
				// 获取当前原生app的img路径
				Map<String, Object> retInfo = new HashMap<String, Object>();
				// Without upload, imageName and name both carry the bare imageName, not a path.
				retInfo.put("imageName", imageName);
				retInfo.put("name", name);
				retInfo.put("result", 1);

				JsonUtil json = new JsonUtil(retInfo);
				String jsonStr = json.toString();
				CallLuaManager.callLuaEvent(strDicName, jsonStr);
			}
		} else {
			Log.w(TAG,
					"upload image error123");
			// A failed save sends a null payload rather than an object with result 0.
			CallLuaManager.callLuaEvent(strDicName, null);
		}
	}

	/**
	 * Same rule as in ImageManage: null unless the response parses and its result is 1, otherwise
	 * the value of "url".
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
	 * 根据URI定位文件地址
	 * 
	 * @param uri
	 *            图片URI
	 * @return 文件路径，无法获取时为null
	 */
	private String getPath(Uri uri) {
		String photo = null;
		if (uri != null) {
			// 获取图片路径
			Cursor cursor = null;
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				cursor = activity.managedQuery(uri, proj, null, null, null);
				if (cursor == null) {
					photo = uri.toString();
					photo = photo.replace("file://", "");
				} else {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// Only the first row is read.
					cursor.moveToFirst();
					photo = cursor.getString(column_index);
				}
			} catch (SecurityException e) {
				// 无权访问data字段时返回null
				photo = null;
			} finally {
				// 游标处理
				if (Build.VERSION.SDK_INT < 14 && cursor != null) {
					// Cursors from managedQuery are closed here only below API 14; from 14 on the
					// activity manages them.
					cursor.close();
				}
			}
		}
		return photo;
	}

	/**
	 * 解析图片为Bitmap对象
	 * 
	 * @param uri
	 *            图片URI
	 * @return 解析得到的Bitmap，文件不存在时为null
	 */
	private Bitmap decodeBitmapFromUri(Uri uri) {
		try {
			// decodeStream gives null for data that is not an image, and a Uri that cannot be
			// opened is caught and also gives null.
			return BitmapFactory.decodeStream(Game.mGame
					.getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

}
