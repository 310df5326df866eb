/*
 * Runs started services under Robolectric: start hands an intent to the service controller cached
 * under its class name, creating the service on first use, and run alternates idle with pulling
 * the next intent the application recorded as started until none is left. The constructor routes
 * AsyncTask work through an executor that runs each task on a new thread and counts it, so idle
 * waits for background work as well as loopers. Each instance registers the media content provider
 * under authority "media" and exposes it as mediaStore.
 */
package com.mivorio.dev781143.app1047138;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the Android host's part under Robolectric, where started and bound services do not run
 * by themselves: each intent handed to startService (or sent through a PendingIntent) goes to the
 * real service, one instance per class, and the loopers and AsyncTasks are run until all is idle.
 * The device's MediaStore is the stand-in that it installs.
 */
public final class ServiceHost {
	/**
	 * Static because the AsyncTask executor override is global; it counts tasks from every
	 * instance.
	 */
	private static final AtomicInteger busyTasks = new AtomicInteger();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Application app = RuntimeEnvironment.getApplication();
	final MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
	/**
	 * Start id for onStartCommand, rising from 1 with each intent.
	 */
	private int startId;

	public ServiceHost() {
		Executor tracked = task -> {
			busyTasks.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					busyTasks.decrementAndGet();
				}
			}).start();
		};
		ShadowPausedAsyncTask.overrideExecutor(tracked);
	}

	/** The running instance of a service, created (onCreate) on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		return (T) controller(type.getName()).get();
	}

	/** Creates the service and registers its binder, so that an activity's bindService connects to it. */
	public <T extends Service> T bindable(Class<T> type) {
		T service = service(type);
		// bindService for this component then connects to the binder onBind returned.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
			service.onBind(new Intent(app, type)));
		return service;
	}

	/** Hands one intent to its service now, as the host would. */
	public void start(Intent intent) {
		ServiceController<? extends Service> controller = controller(intent.getComponent().getClassName());
		controller.get().onStartCommand(intent, 0, ++startId);
	}

	/** Delivers every started intent, round after round, until none is left and all is idle. */
	public void run() {
		// Caps chains of services starting one another at 500 intents; exceeding it throws.
		for(int round = 0; round < 500; round++) {
			// Idling first lets work from the last intent record new started intents before the
			// next pull.
			idle();
			Intent next = shadowOf(app).getNextStartedService();
			if(next == null) {
				return;
			}
			start(next);
		}
		throw new IllegalStateException("services keep starting one another");
	}

	/** Runs the background loopers, the AsyncTasks and the main looper until none has work. */
	public static void idle() {
		// Each pass idles live background loopers, waits for tasks, then stops if the main looper
		// is idle; otherwise it runs the main looper and tries again, as that can post more work.
		// After 1000 passes it returns without error.
		for(int pass = 0; pass < 1000; pass++) {
			for(Looper looper : ShadowLooper.getAllLoopers()) {
				if((looper != Looper.getMainLooper()) && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			while(busyTasks.get() > 0) {
				try {
					Thread.sleep(5);
				} catch(InterruptedException e) {
					// Restores the interrupt flag and stops waiting.
					Thread.currentThread().interrupt();
					return;
				}
			}
			if(shadowOf(Looper.getMainLooper()).isIdle() && (busyTasks.get() == 0)) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(String className) {
		return services.computeIfAbsent(className, name -> {
			try {
				// create() runs onCreate once; the controller is kept, so later intents reach the
				// same instance.
				return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
			} catch(ClassNotFoundException e) {
				throw new IllegalArgumentException(name, e);
			}
		});
	}
}
