package com.lanveria.texas.poker.login;

import android.content.Intent;

import com.lanveria.engine.LuaEngine;
import com.lanveria.start.Start;

import org.robolectric.Robolectric;

/** Starts the game on the start command's device, with a fresh engine. */
public class StartedGame {

	public static PokerActivity start(Intent intent) {
		LuaEngine.reset();
		Start.prepareDevice();
		return Robolectric.buildActivity(PokerActivity.class, intent).setup().get();
	}

	public static PokerActivity start() {
		return start(null);
	}
}
