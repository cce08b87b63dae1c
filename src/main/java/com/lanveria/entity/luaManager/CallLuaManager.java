package com.lanveria.entity.luaManager;

import com.lanveria.made.AppActivity;

/**
 * Sends an event to Lua: the JSON goes into the dict under the event's key, then the Lua function
 * of that name is called, both on the Lua thread. A null JSON calls the function alone.
 */
public class CallLuaManager {

	public static void callLuaEvent(final String key, final String json) {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				if (json != null) {
					AppActivity.dict_set_string(key, key, json);
				}
				AppActivity.call_lua(key);
			}
		});
	}
}
