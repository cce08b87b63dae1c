package com.lanveria.customer.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanveria.customer.service.main.LanveriaCustomerServiceManager;
import com.lanveria.start.Start;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the customer-service tests share: waiting on the main looper, and entering the chat as a host app does. */
public final class KefuHelper {

	private KefuHelper() {
	}

	/** Lets the main looper run for up to 30 s, until the condition holds; whether it holds. */
	public static boolean idleUntil(BooleanSupplier condition) {
		try {
			return Start.idleUntil(condition, 3000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper run for up to 30 s, until the condition holds, and fails if it does not. */
	public static void until(BooleanSupplier condition) {
		assertTrue("timed out", idleUntil(condition));
	}

	/** Enters the chat from the host and opens the screen it starts, on the port (tlsPort when it asks for TLS). */
	public static Activity openChat(Activity host, String params, int port, int tlsPort) throws Exception {
		LanveriaCustomerServiceManager.getInstance().enterChat(host, params);
		Intent intent = shadowOf(host).getNextStartedActivity();
		Bundle bundle = intent.getBundleExtra("lanveria_im_infos");
		bundle.putString("port", String.valueOf(bundle.getBoolean("ssl") ? tlsPort : port));
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}
}
