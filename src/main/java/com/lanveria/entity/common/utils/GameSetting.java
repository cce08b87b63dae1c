/*
 * Provides typed get and put calls over one private SharedPreferences file, "settingPrefe", taken
 * from the application. Each call hands a small ISharedPrefAccess callback to
 * readFromSharedPreferences or saveToSharedPreferences. These lock on _writer, open the file and
 * let the callback do the actual get or edit. Puts use commit, which writes synchronously and
 * returns whether the write succeeded. The public string constants are key names for callers.
 */
package com.lanveria.entity.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanveria.texaspoker.LanveriaApp;

public class GameSetting {

	public static String CREATE_SHORTCUT = "create_shortcut";
	
	/**
	 * A zero-length array serves only as the lock object. Reads and writes share it, so within
	 * this process they never run at the same time.
	 */
	final public static byte[] _writer = new byte[0];
	final public static String SETTING_NAME = "settingPrefe";
	public final static String SYSINFOTIME = "sysinfotime"; 
	
	public static String RANDOMGUESTIDFLAG = "randomguestidflag";
	
	public static String OPERATOR = "operator"; //运营商
	public static String PHONENUMBER = "phonenumber"; //手机号码
	public static String LATITUDE = "latitude"; //纬度
	public static String LONGITUDE = "longitude"; //经度
	
	private static <T> T readFromSharedPreferences(String key, T obj,
			ISharedPrefAccess<T> access) {
		if (key == null && key.length() <= 0) {
			return null;
		}
		synchronized (_writer) {
			SharedPreferences p = LanveriaApp.getApplication()
					.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
			// The callback decides both what is read or written and the return type.
			return access.access(p);
		}
	}

	public static <T> boolean saveToSharedPreferences(String key,
			ISharedPrefAccess<Boolean> access) {
		if (key == null && key.length() <= 0) {
			return false;
		}
		synchronized (_writer) {
			SharedPreferences p = LanveriaApp.getApplication()
					.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);
			return access.access(p);
		}
	}

	public static String getString(final String key, final String defVal) {
		return readFromSharedPreferences(key, defVal,
				new ISharedPrefAccess<String>() {

					public String access(SharedPreferences pr) {
						return pr.getString(key, defVal);
					}

				});
	}

	public static boolean putString(final String key, final String value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {

			public Boolean access(SharedPreferences pr) {
				SharedPreferences.Editor e = pr.edit();
				// commit blocks until the value is written and returns false if the write fails.
				return e.putString(key, value).commit();
			}
		});
	}
	
	public static int getInt(final String key, final int defVal) {
		return readFromSharedPreferences(key, defVal,
				new ISharedPrefAccess<Integer>() {
					public Integer access(SharedPreferences pr) {
						return pr.getInt(key, defVal);
					}

				});
	}

	public static boolean putInt(final String key, final int value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {

			public Boolean access(SharedPreferences pr) {
				SharedPreferences.Editor e = pr.edit();
				return e.putInt(key, value).commit();
			}
		});
	}
	
	public static long getLong(final String key, final long defVal) {
		return readFromSharedPreferences(key, defVal,
				new ISharedPrefAccess<Long>() {
					public Long access(SharedPreferences pr) {
						return pr.getLong(key, defVal);
					}

				});
	}

	public static boolean putLong(final String key, final long value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {

			public Boolean access(SharedPreferences pr) {
				SharedPreferences.Editor e = pr.edit();
				return e.putLong(key, value).commit();
			}
		});
	}

	public static boolean putBoolean(final String key, final boolean value) {
		return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {

			public Boolean access(SharedPreferences pr) {
				SharedPreferences.Editor e = pr.edit();
				return e.putBoolean(key, value).commit();
			}
		});
	}

	public static boolean getBoolean(final String key, final boolean defaultValue) {
		return readFromSharedPreferences(key, defaultValue,
				new ISharedPrefAccess<Boolean>() {

					public Boolean access(SharedPreferences pr) {
						return pr.getBoolean(key, defaultValue);
					}

				}).booleanValue();
	}

	/**
	 * The callback receives the opened preferences and returns either the value read or the commit
	 * result.
	 */
	public static interface ISharedPrefAccess<T> {
		public T access(SharedPreferences pr);
	}

}
