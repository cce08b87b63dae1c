package com.lanveria.entity.core;

import com.lanveria.engine.LuaEngine;

/**
 * Hands a key press on to the game.
 */
public class KeyDispose {

	public void dispatch(int keyCode) {
		LuaEngine.keyDown(keyCode);
	}
}
