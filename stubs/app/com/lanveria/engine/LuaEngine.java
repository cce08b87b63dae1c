package com.lanveria.engine;

import android.content.Context;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native Lua/cocos engine, which is not part of this repository. It keeps the
 * dict store the Java side writes to, records the Lua functions called and the key presses handed
 * to the game, keeps the text of its IME edit box, and runs work for Lua on one "lua" thread. Each of these is printed to {@link #out}
 * when it is set, and kept in {@link #events}.
 */
public class LuaEngine {

	public static PrintStream out;

	public static final List<String> events = new CopyOnWriteArrayList<String>();

	private static final Map<String, Map<String, String>> dict = new HashMap<String, Map<String, String>>();

	private static ExecutorService luaThread = newLuaThread();

	private static String imeText;

	public static synchronized void dictSet(String group, String key, String value) {
		Map<String, String> values = dict.get(group);
		if (values == null) {
			values = new HashMap<String, String>();
			dict.put(group, values);
		}
		values.put(key, value);
		record("dict_set " + group + "/" + key + " = " + value);
	}

	public static synchronized String dictGet(String group, String key) {
		Map<String, String> values = dict.get(group);
		return values == null ? null : values.get(key);
	}

	public static synchronized void dictDelete(String group) {
		dict.remove(group);
		record("dict_delete " + group);
	}

	public static void callLua(String functionName) {
		record("call_lua " + functionName);
	}

	public static void keyDown(int keyCode) {
		record("key " + keyCode);
	}

	/** The game's IME edit box opens with this text, as when the player starts typing. */
	public static synchronized void openIMEEdit(String text) {
		imeText = text;
		record("ime open " + text);
	}

	/** Closes the IME edit box and returns its text ("" when none is open). */
	public static synchronized String closeIMEEdit() {
		String text = imeText == null ? "" : imeText;
		imeText = null;
		record("ime closed " + text);
		return text;
	}

	/** The engine loads its scripts once the activity is set up. */
	public static void loadScripts(Context context) {
		record("lua scripts loaded");
	}

	public static void runOnLuaThread(Runnable runnable) {
		luaThread.execute(runnable);
	}

	/** Waits until the work handed to the Lua thread so far has run. */
	public static void drain() {
		try {
			luaThread.submit(new Runnable() {
				public void run() {
				}
			}).get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Forgets everything, as a fresh engine start would. */
	public static synchronized void reset() {
		dict.clear();
		events.clear();
		imeText = null;
		luaThread.shutdownNow();
		luaThread = newLuaThread();
	}

	private static synchronized void record(String event) {
		events.add(event);
		if (out != null) {
			out.println("engine: " + event);
		}
	}

	private static ExecutorService newLuaThread() {
		return Executors.newSingleThreadExecutor(r -> new Thread(r, "lua"));
	}
}
