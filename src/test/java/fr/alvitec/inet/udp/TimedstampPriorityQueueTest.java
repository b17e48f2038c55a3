/*
 * Checks TimedstampPriorityQueue, where put takes a value with a delay and get blocks until the
 * earliest deadline is due. A put must wake a get that is waiting either on an empty queue or on a
 * head due later. print must show each pending value with the time it has left. Each test gets its
 * own queue from the field.
 */
package fr.alvitec.inet.udp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimedstampPriorityQueueTest {
	private final TimedstampPriorityQueue<String> queue = new TimedstampPriorityQueue<>();

	@Test
	void handsOutTheEarliestDeadlineFirstOnceItIsDue() throws InterruptedException {
		long start = System.nanoTime();
		queue.put("late", 150, TimeUnit.MILLISECONDS);
		// Put second but due sooner, so coming out first shows the order follows deadlines, not
		// insertion.
		queue.put("early", 100, TimeUnit.MILLISECONDS);
		assertEquals("early", queue.get());
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
		assertEquals("late", queue.get());
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(150));
	}

	// Starts a get, waits until it blocks in the given state, then puts a value due now.
	private String putWhileGetWaits(Thread.State waiting) throws InterruptedException {
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				got.add(queue.get());
			} catch (InterruptedException e) {
				return;
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Polls up to 300 times, 10 ms apart, about three seconds, for the reader to park in the
		// expected state before putting.
		for (int i = 0; i < 300 && reader.getState() != waiting; i++) {
			Thread.sleep(10);
		}
		assertEquals(waiting, reader.getState());
		queue.put("now", 0, TimeUnit.MILLISECONDS);
		return got.poll(3, TimeUnit.SECONDS);
	}

	@Test
	void aPutWakesAGetWaitingOnAnEmptyQueueOrALaterHead() throws InterruptedException {
		assertEquals("now", putWhileGetWaits(Thread.State.WAITING));
		// With a head due in a minute, get waits with a timeout, hence TIMED_WAITING; the value
		// due now must still wake it and come out ahead of later.
		queue.put("later", 1, TimeUnit.MINUTES);
		assertEquals("now", putWhileGetWaits(Thread.State.TIMED_WAITING));
	}

	@Test
	void printListsWhatIsPending() throws Throwable {
		queue.put("x", 1, TimeUnit.MINUTES);
		String out = UDPProxyTest.printed(queue::print);
		// The pattern expects 59 and three more digits, just under one minute, because a little
		// time passes between the put and print.
		assertTrue(out.matches("\\[\\| x in 59\\d{3}ms \\|\\]\\R"), out);
	}
}
