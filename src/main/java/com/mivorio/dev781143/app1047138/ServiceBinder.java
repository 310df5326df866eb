/*
 * Lets a bound client reach its local service through a weak reference; the service read from
 * serviceRef can be null once collected, so clients must check it.
 */
package com.mivorio.dev781143.app1047138;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
	final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
