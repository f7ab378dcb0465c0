package com.pelvalix.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks one at a time, in the order they were handed in, on a background thread, and calls
 * onQueueFinished each time the queue has drained. Tasks may block (wait for other threads, run
 * database transactions); they never run on the caller's thread.
 */
public class SerialExecutor implements Executor {

	private static final String TAG = SerialExecutor.class.getSimpleName();

	private static final AtomicInteger THREAD_COUNT = new AtomicInteger(1);

	/**
	 * Shared by all instances. Each instance keeps at most one of its tasks in it at a time, so
	 * its own tasks stay in order.
	 */
	private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "SerialExecutor #" + THREAD_COUNT.getAndIncrement());
			// Queued work must not keep the process alive on its own.
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Object mLock = new Object();
	private final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
	private final boolean mNotifyOnMainThread;
	/**
	 * True from the first queued task until the queue has drained and onQueueFinished has run (or,
	 * when notifying on the main thread, has been posted).
	 */
	private boolean mRunning = false;

	/**
	 * @param notifyOnMainThread
	 *            true to post onQueueFinished to the main thread; false to call it on the background
	 *            thread right after the last task, while hasTasksInQueue still answers true.
	 */
	public SerialExecutor(boolean notifyOnMainThread) {
		mNotifyOnMainThread = notifyOnMainThread;
	}

	/**
	 * Appends the task to the queue and starts the queue if it was idle.
	 */
	@Override
	public void execute(Runnable task) {
		if (task == null) {
			throw new NullPointerException("task");
		}
		synchronized (mLock) {
			mTasks.offer(task);
			if (mRunning) {
				return;
			}
			mRunning = true;
		}
		THREAD_POOL.execute(mDrainer);
	}

	/**
	 * True while a task is queued or running, or the drained queue is still being reported.
	 */
	public boolean hasTasksInQueue() {
		synchronized (mLock) {
			return mRunning;
		}
	}

	/**
	 * Called once each time the queue has run empty. Does nothing unless overridden.
	 */
	protected void onQueueFinished() {
	}

	private final Runnable mDrainer = new Runnable() {
		@Override
		public void run() {
			while (true) {
				Runnable next;
				synchronized (mLock) {
					next = mTasks.poll();
				}
				if (next != null) {
					try {
						next.run();
					} catch (RuntimeException e) {
						// One failing task must not stop the tasks queued after it.
						Log.e(TAG, "Task failed", e);
					}
					continue;
				}
				if (mNotifyOnMainThread) {
					synchronized (mLock) {
						if (!mTasks.isEmpty()) {
							continue;
						}
						mRunning = false;
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onQueueFinished();
						}
					});
					return;
				}
				try {
					onQueueFinished();
				} catch (RuntimeException e) {
					Log.e(TAG, "onQueueFinished failed", e);
				}
				synchronized (mLock) {
					// Tasks handed in during the callback are run before the executor goes idle.
					if (mTasks.isEmpty()) {
						mRunning = false;
						return;
					}
				}
			}
		}
	};
}
