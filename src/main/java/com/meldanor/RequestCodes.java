package com.meldanor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes.
 */
final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes()
	{
	}

	/**
	 * A new request code at each call.
	 */
	static int next()
	{
		return last.incrementAndGet();
	}
}
