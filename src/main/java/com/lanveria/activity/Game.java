package com.lanveria.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;

import com.lanveria.engine.LuaEngine;
import com.lanveria.entity.huodong.HuodongPopwindow;
import com.lanveria.entity.voice.SpeexManager;
import com.lanveria.entity.voice.socket.speex.SpeexInfo;
import com.lanveria.entity.images.SaveImage;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.entity.sysInfo.SystemInfo;
import com.lanveria.entity.widget.GameString;
import com.lanveria.fbtr.R;
import com.lanveria.made.AppActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The game activity: holds the view the Java side adds its views to, and is where Lua calls in.
 */
public class Game extends AppActivity implements SensorEventListener {

	private static final String TAG = "Game";

	public static Game mGame;

	/** The activity popup, while HuodongManager has one. */
	public HuodongPopwindow huodongPopwindow;
	/** Whether the device's motion is passed on to Lua (SystemManager.checkSensorEvent). */
	public boolean sensorCallLua;
	/** The Lua event each accelerometer reading goes to while sensorCallLua is on: {"x":..,"y":..,"z":..}. */
	public static final String SENSOR_EVENT = "sensorChanged";

	/** The managers Lua calls, by the class name it uses. */
	private static final String[][] MANAGERS = {
			{"BitmapUtil", "com.lanveria.entity.common.utils.BitmapUtil"},
			{"ImageManage", "com.lanveria.entity.images.ImageManage"},
			{"HuodongManager", "com.lanveria.entity.huodong.HuodongManager"},
			{"WebViewManager", "com.lanveria.entity.webview.WebViewManager"},
			{"VoiceManager", "com.lanveria.entity.voice.VoiceManager"},
			{"SystemManager", "com.lanveria.entity.sysInfo.SystemManager"},
			{"SystemInfo", "com.lanveria.entity.sysInfo.SystemInfo"},
			{"C2dmManager", "com.lanveria.fcm.C2dmManager"},
			{"LogUtil", "com.lanveria.entity.common.utils.LogUtil"}};

	private final HashMap<String, Object> mManagers = new HashMap<String, Object>();

	private FrameLayout mContainView;

	/** Request code of the camera permission prompt that SaveImage starts. */
	public static final int CAMERA_PERMISSION_REQUEST = 1010;

	private static Handler mGameHandler;

	/** One image flow per Lua key, and the one whose pick or crop is under way. */
	private final HashMap<String, SaveImage> mSaveImages = new HashMap<String, SaveImage>();
	private SaveImage mSaveImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGame = this;
		SpeexInfo.speexManager = new SpeexManager();
		GameString.initString(getString(R.string.game_strings));
		mGameHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == SaveImage.CAMERA_CROP_MESSAGEID) {
					mGame.startActivityForResult((Intent) msg.obj, SaveImage.CAMERA_CORPED_WITH_DATA);
				}
			}
		};
		mContainView = new FrameLayout(this);
		setContentView(mContainView);
		OnBeforeLuaLoad();
		LuaEngine.loadScripts(this);
	}

	/** The accelerometer is listened to while the game is in front. */
	@Override
	protected void onResume() {
		super.onResume();
		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (sensorCallLua) {
			TreeMap<String, Object> values = new TreeMap<String, Object>();
			values.put("x", event.values[0]);
			values.put("y", event.values[1]);
			values.put("z", event.values[2]);
			CallLuaManager.callLuaEvent(SENSOR_EVENT, new JsonUtil(values).toString());
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Runs before the engine loads its scripts, so what it writes is there when Lua starts.
	 */
	protected void OnBeforeLuaLoad() {
		SystemInfo systemInfo = new SystemInfo();
		systemInfo.init();
		systemInfo.initPhoneInfo();
		systemInfo.initSignatures();
		systemInfo.initMacAddress();
		systemInfo.initSysImeiId();
	}

	/**
	 * The link the game was opened with (e.g. from a fan page), or null when it was started
	 * normally.
	 */
	public String getUrlActionParam() {
		return getIntent().getDataString();
	}

	public FrameLayout getContainView() {
		return mContainView;
	}

	public static Handler getGameHandler() {
		return mGameHandler;
	}

	public SaveImage getSaveImage(String key) {
		SaveImage image = mSaveImages.get(key);
		if (image == null) {
			image = new SaveImage(this, key);
			mSaveImages.put(key, image);
		}
		mSaveImage = image;
		return image;
	}

	/**
	 * The gallery, camera and crop answers go on with the image flow under way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || mSaveImage == null) {
			return;
		}
		if (requestCode == SaveImage.PHOTO_PICKED_WITH_DATA) {
			if (mSaveImage.getIsNeedCrop()) {
				mSaveImage.cropPhoto(data.getData());
			} else {
				mSaveImage.onSaveBitmap(data, getContentResolver());
			}
		} else if (requestCode == SaveImage.CAMERA_PICKED_WITH_DATA) {
			if (mSaveImage.getIsNeedCrop()) {
				mSaveImage.cropPhoto(null);
			} else {
				mSaveImage.onCropped(data);
			}
		} else if (requestCode == SaveImage.CAMERA_CORPED_WITH_DATA) {
			mSaveImage.onCropped(data);
		}
	}

	/** Once the player allows the camera, the picture that asked for it is taken. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED && mSaveImage != null) {
			mSaveImage.takePictures();
		}
	}

	/**
	 * Lua's call into Java: the manager's (key, param) method. Returns false when there is no such
	 * manager or method.
	 */
	public boolean callJava(String className, String methodName, String key, String param) {
		try {
			String name = className;
			for (String[] manager : MANAGERS) {
				if (manager[0].equals(className)) {
					name = manager[1];
				}
			}
			Class<?> cls = Class.forName(name);
			Method method = cls.getMethod(methodName, String.class, String.class);
			Object target = null;
			if (!Modifier.isStatic(method.getModifiers())) {
				target = mManagers.get(name);
				if (target == null) {
					target = cls.newInstance();
					mManagers.put(name, target);
				}
			}
			method.invoke(target, key, param);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "lua call " + className + "." + methodName + " failed", e);
			return false;
		}
	}
}
