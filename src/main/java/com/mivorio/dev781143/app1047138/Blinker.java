/*
 * Runs a task every INTERVAL_MILLISECS on the Handler's thread: start schedules tick, and tick
 * runs the task and then posts itself again, until stop removes it.
 */
package com.mivorio.dev781143.app1047138;

import android.os.Handler;

/**
 * Runs a runnable every half second on the thread that created it, from start() until stop().
 */
final class Blinker
{
	static final long INTERVAL_MILLISECS = 500;

	/**
	 * The no-argument Handler binds to the looper of the creating thread, so a Blinker must be
	 * built on a thread that has one.
	 */
	private final Handler handler = new Handler();
	private final Runnable task;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, INTERVAL_MILLISECS);
		}
	};

	Blinker(Runnable task)
	{
		this.task = task;
	}

	// Starts over: a second start does not add a second series of ticks.
	void start()
	{
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLISECS);
	}

	void stop()
	{
		handler.removeCallbacks(tick);
	}
}
