/*
 * Requests added with false go ahead of those added with no flag or with true. Each of these
 * groups keeps first-in, first-out order: 3, 4 and the later 5 come out before 1 and 2.
 */
package com.dravalor.jpos.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestQueueTest {

	@Test
	public void requestsAddedWithFalsePassWaitingOnesInTheirOwnOrder() throws Exception {
		RequestQueue queue = new RequestQueue();
		queue.addRequest(new byte[] {1});
		queue.addRequest(new byte[] {2}, true);
		queue.addRequest(new byte[] {3}, false);
		queue.addRequest(new byte[] {4}, false);
		assertArrayEquals(new byte[] {3}, queue.getRequest());
		// Even though it is added after a getRequest, 5 still comes out before 1 and 2.
		queue.addRequest(new byte[] {5}, false);
		for (byte expected : new byte[] {4, 5, 1, 2})
			assertArrayEquals(new byte[] {expected}, queue.getRequest());
		assertTrue(queue.isEmpty());
	}
}
