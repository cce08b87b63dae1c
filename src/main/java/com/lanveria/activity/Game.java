package com.lanveria.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.lanveria.engine.LuaEngine;
import com.lanveria.entity.sysInfo.SystemInfo;
import com.lanveria.made.AppActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * The game activity: holds the view the Java side adds its views to, and is where Lua calls in.
 */
public class Game extends AppActivity {

	private static final String TAG = "Game";

	public static Game mGame;

	/** Whether the device's motion is passed on to Lua (SystemManager.checkSensorEvent). */
	public boolean sensorCallLua;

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGame = this;
		mContainView = new FrameLayout(this);
		setContentView(mContainView);
		OnBeforeLuaLoad();
		LuaEngine.loadScripts(this);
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
		systemInfo.initSysMacAddress();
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
