/*
 * Five Runnables that wait on a latch are queued first, so the three update requests queued after
 * them have not yet run when stop is called. The latch is then released, and each request's
 * callback shows whether it was stopped or ran.
 */
package com.calvatix.update.thread;

import static org.junit.Assert.assertEquals;

import com.calvatix.update.http.IHttpCallback;
import com.calvatix.update.http.TaskRunnable;
import com.calvatix.update.task.CalvatixUpdateTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stopping a queued request. The URLs have a scheme that cannot be fetched, so a request that runs reports
 * "http failexception" and one that was stopped reports the stop.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {

	private static CalvatixUpdateTask task(String url, String channel) {
		CalvatixUpdateTask task = new CalvatixUpdateTask();
		task.setHttpUrl(url);
		// The channel param makes up the query that stop compares along with the URL.
		task.addParam("channel", channel);
		return task;
	}

	private static BlockingQueue<String> queue(String url, String channel) {
		final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		ThreadPool.execute(new TaskRunnable(new IHttpCallback() {
			@Override
			public void onGetData(Object obj) {
				heard.add("data");
			}

			@Override
			public void onError(String errorMsg) {
				heard.add(errorMsg);
			}
		}, task(url, channel)));
		return heard;
	}

	@Test
	public void stopsTheQueuedRequestWithSameUrlAndQuery() throws Throwable {
		final CountDownLatch release = new CountDownLatch(1);
		for (int i = 0; i < 5; i++) {
			ThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			});
		}
		// One request matches the stop exactly, one differs only in URL, and one differs only in
		// query.
		BlockingQueue<String> same = queue("none://update/a", "beta");
		BlockingQueue<String> otherUrl = queue("none://update/b", "beta");
		BlockingQueue<String> otherQuery = queue("none://update/a", "alpha");

		// A new task with an equal URL and params is passed, not the queued instance, so the match
		// is made on those values.
		ThreadPool.stop(task("none://update/a", "beta"), false);
		release.countDown();

		// poll returns null if nothing is heard within 10 seconds, which fails the assertion; the
		// message is compared exactly as the code spells it.
		assertEquals("runnable has bean stoped", same.poll(10, TimeUnit.SECONDS));
		assertEquals("http failexception", otherUrl.poll(10, TimeUnit.SECONDS));
		assertEquals("http failexception", otherQuery.poll(10, TimeUnit.SECONDS));
	}
}
