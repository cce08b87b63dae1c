package com.lanveria.texas.poker.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;

import com.lanveria.engine.LuaEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the game as the tests need it: a fresh engine, the package signed as Android installs it. */
public class StartedGame {

	public static PokerActivity start(Intent intent) {
		LuaEngine.reset();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("5a1e")};
		return Robolectric.buildActivity(PokerActivity.class, intent).setup().get();
	}

	public static PokerActivity start() {
		return start(null);
	}
}
