package io.selrerix.example;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.selrerix.android.core.SelreRixService;

/**
 * The host's part under Robolectric, which runs no service by itself: it creates the push
 * service when it is first started, hands it each startService intent, destroys it when it stops
 * itself, lets the main thread run what was posted to it, and lets the clock of the handlers go
 * on with real time.
 */
public class PushHost {
	final Application app;
	ServiceController<SelreRixService> service;
	int startId;

	public PushHost(Application app) {
		this.app = app;
	}

	public SelreRixService service() {
		return service == null ? null : service.get();
	}

	public void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!SelreRixService.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			if (service == null)
				service = Robolectric.buildService(SelreRixService.class, intent).create();
			service.get().onStartCommand(intent, 0, ++startId);
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				service = null;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** runs the host until the condition holds or ms pass */
	public boolean runUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			pump();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
		return done.getAsBoolean();
	}
}
