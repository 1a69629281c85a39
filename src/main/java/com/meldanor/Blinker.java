package com.meldanor;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running.
 */
final class Blinker
{
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable runnable;
	final long interval = 500L;
	boolean running;

	Blinker(final Runnable task)
	{
		runnable = new Runnable()
		{
			@Override public final void run()
			{
				task.run();
				if (running)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
