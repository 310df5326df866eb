/*
 * Counts up from 1 on one process-wide atomic counter, so callers on any thread get distinct
 * codes.
 */
package com.mivorio.dev781143.app1047138;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call, so no two intents replace each other.
 */
final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes()
	{
	}

	static int next()
	{
		return last.incrementAndGet();
	}
}
