package com.evvivo.tools.listener;

import java.util.ArrayList;
import java.util.List;

/**
 * The render loop's tick: tasks handed in with runOnNextTick run on the render thread when the
 * frame after them has been drawn.
 */
public enum GlobalTicker {
	INSTANCE;

	private final List<Runnable> pending = new ArrayList<Runnable>();

	public synchronized void runOnNextTick(final Runnable task) {
		pending.add(task);
	}

	/**
	 * Called once per drawn frame; runs and clears the tasks queued so far.
	 */
	public void syncOnNextTick() {
		final List<Runnable> tasks;
		synchronized (this) {
			// The queue is copied under the lock and run outside it. A task may queue another,
			// which runs on the following tick, and runOnNextTick never waits for running tasks.
			tasks = new ArrayList<Runnable>(pending);
			pending.clear();
		}
		for (Runnable task : tasks) {
			task.run();
		}
	}
}
