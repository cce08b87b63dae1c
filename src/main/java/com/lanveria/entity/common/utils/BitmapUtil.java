/*
 * Resizes bitmaps, encodes them as PNG bytes or writes them to a file, and reports an image file's
 * pixel size to the native side as JSON. The methods are independent static helpers with no shared
 * state. The size report builds its JSON with JsonUtil and stores it through
 * AppActivity.dict_set_string.
 */
package com.lanveria.entity.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.lanveria.activity.Game;
import com.lanveria.made.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmapUtil {

	/**
	 * A non-positive target size keeps the source size. If the size is unchanged and no matrix is
	 * passed, src itself is returned, not a copy. Otherwise the scale is added to the caller's
	 * matrix in place, so a passed matrix is modified. For example, 200x100 to 100x100 gives sx
	 * 0.5 and sy 1.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight,
            Matrix matrix){
		if (src == null || src.isRecycled()) {
			return null;
		}
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		if (dstWidth <= 0 || dstHeight <= 0) {
			dstWidth = srcWidth;
			dstHeight = srcHeight;
		}
		if (dstWidth != srcWidth || dstHeight != srcHeight) {
			if (matrix == null) {
				matrix = new Matrix();
			}
			float sx = (float) dstWidth / srcWidth;
			float sy = (float) dstHeight / srcHeight;
			// preScale puts the scale before any transform already in the matrix, so the source is
			// resized first and the caller's transform is applied to the resized image.
			matrix.preScale(sx, sy);
		} else {
			if (matrix == null) {
				return src;
			}
		}
		return Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight,
				matrix, true);
	}
	/**
	 * PNG is lossless, so the quality value 100 has no effect here.
	 */
	public static byte[] bmpToByteArray(final Bitmap bitmap, final boolean needRecycle) {
        if (bitmap == null) {
            return null;
        }
        byte[] result = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling after compress is possible because the pixels are already in the stream. A
        // caller that passes true must not use the bitmap afterwards.
        if (needRecycle) {
        	bitmap.recycle();
        }
        result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * filePath and fileName are joined with no separator, so filePath must end with one, for
     * example "/sdcard/img/" + "a.png". The return value is fileName, not the full path, and it is
     * also returned when writing throws an IOException, which is only logged.
     */
    public static String saveBitmapAsFile(Bitmap bmp, String filePath, String fileName, Bitmap.CompressFormat fomart){
        if (filePath == null || filePath.length() == 0 || fileName == null || fileName.length() == 0) {
            return null;
        }
        if (bmp == null) {
            return null;
        }
        if (bmp.isRecycled()) {
            return null;
        }
        String filePathName = filePath+fileName;
        File f = null;
        FileOutputStream fOut = null;
        f = new File(filePathName);
        try {
            // Any existing file of the same name is deleted and recreated, so it is replaced.
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
        } catch (IOException e) {
            return null;
        }
        String fullPath = f.getAbsolutePath();
        try {
            fOut = new FileOutputStream(fullPath);
            if (fOut != null) {
            	// Quality 90 affects lossy formats such as JPEG; PNG ignores it.
            	bmp.compress(fomart, 90, fOut);
            	fOut.flush();
            	fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileName;
    }
	
	/**
	 * scale the bitmap as width*height
	 * 
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return
	 */
    public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
        if (bitmap == null) {

            return null;
        }
        float oldWidth = bitmap.getWidth();
        float oldHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Ratios map the old size onto the requested size, for example 400 wide to 200 gives 0.5.
        float scaleDatioWidth = width / oldWidth;
        float scaleDatioHeight = height / oldHeight;
        matrix.postScale(scaleDatioWidth, scaleDatioHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, (int) oldWidth,
                (int) oldHeight, matrix, true);
    }

    /**
     * params is JSON whose "path" is relative to the game's image directory. The result
     * {"width":w,"height":h} is stored with callback as both the dictionary name and the key.
     */
    public static void computeBitmapsizeByPath(String callback,String params) {
        // decode only the image bounds, not the pixels
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String path = "";
        try {
            JSONObject obj = new JSONObject(params);
            if (obj != null) {
                // optString returns "" when "path" is absent, and the decode then targets the
                // image directory itself.
                path = obj.optString("path");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled; they stay -1 if the
        // file cannot be decoded.
        BitmapFactory.decodeFile(Game.mGame.getImagePath()+File.separator+path, options);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("width", options.outWidth);
        map.put("height", options.outHeight);
        JsonUtil jsonUtil = new JsonUtil(map);
        AppActivity.dict_set_string(callback, callback, jsonUtil.toString());
    }
}
