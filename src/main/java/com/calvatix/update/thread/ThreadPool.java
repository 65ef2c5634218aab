/*
 * Shares one lazily created executor for running TaskRunnable jobs and lets callers cancel a
 * queued job by its task. execute creates the pool on first use. getRunnable and stop look only at
 * jobs still waiting in the queue, and they find a job by matching its URL and params.
 */
package com.calvatix.update.thread;

import com.calvatix.update.http.TaskRunnable;
import com.calvatix.update.task.IHttpTask;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
	private static ThreadPool mThreadPool = null;
	private static ThreadPoolExecutor threadPool = null;

	private ThreadPool() {
		// Five core threads, up to ten, and idle extra threads are kept for three seconds. Because
		// the queue is unbounded, extra jobs wait in it instead of starting threads beyond the
		// five core ones.
		threadPool = new ThreadPoolExecutor(5, 10, 3, TimeUnit.SECONDS,
				new LinkedBlockingDeque<Runnable>(),
				new ThreadPoolExecutor.CallerRunsPolicy());
	}

	/**
	 * Synchronized, so concurrent first calls build one pool.
	 */
	private static synchronized void instance() {
		if (mThreadPool == null) {
			mThreadPool = new ThreadPool();
		}
	}

	public static void execute(Runnable command) {
		instance();
		if (threadPool != null) {
			threadPool.execute(command);
		}
	}

	public static void stop(IHttpTask<?> task, boolean isBitmapThread) throws Throwable {
		TaskRunnable tr = getRunnable(task, isBitmapThread);
		if (tr != null) {
			// A stopped job still runs when it is dequeued, but it reports an error instead of
			// sending its request.
			tr.stop();
		}
	}

	/**
	 * Only searches queued tasks, not running ones; returns null if nothing was ever executed.
	 */
	public static TaskRunnable getRunnable(IHttpTask<?> task, boolean isBitmapThread) throws Throwable {
		BlockingQueue<Runnable> workQueue = threadPool != null ? threadPool.getQueue() : null;
		if (workQueue != null) {
			Iterator<Runnable> iterator = workQueue.iterator();
			while (iterator.hasNext()) {
				Runnable runnable = iterator.next();
				if (runnable instanceof TaskRunnable) {
					TaskRunnable tr = (TaskRunnable) runnable;
					if (tr.equals(task)) {
						return tr;
					}
				}
			}
		}
		return null;
	}
}
