package com.lanveria.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric's device lacks:
 * each inserted image is a row whose file lies in the cache folder. It answers insert, openFile,
 * query (any column of the row, "_data" the file's path), update and delete. Start.prepareDevice,
 * which the start command and the tests call, registers it with Robolectric.setupContentProvider.
 */
public class MediaStoreProvider extends ContentProvider {

	private final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();
	private long lastId;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		File dir = new File(getContext().getCacheDir(), "media");
		dir.mkdirs();
		row.put(MediaStore.MediaColumns.DATA, new File(dir, ++lastId + ".img").getAbsolutePath());
		rows.put(lastId, row);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastId);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues row = row(uri);
		if (row == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
				ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ContentValues row = row(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		if (row != null) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContentValues row = row(uri);
		if (row == null) {
			return 0;
		}
		row.putAll(values);
		return 1;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		ContentValues row = rows.remove(ContentUris.parseId(uri));
		if (row == null) {
			return 0;
		}
		new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
	}

	private synchronized ContentValues row(Uri uri) {
		return rows.get(ContentUris.parseId(uri));
	}
}
