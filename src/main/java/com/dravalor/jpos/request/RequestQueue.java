package com.dravalor.jpos.request;

import java.util.LinkedList;

/**
 * The requests waiting to go to the printer, in order. getInstance() is the queue of the port in
 * PortMediator; each DeviceConnection has its own.
 */
public class RequestQueue {
	private static RequestQueue requestQueue;
	private final LinkedList<byte[]> requests = new LinkedList<byte[]>();
	// requests at the head that were added with inOrder false
	private int urgentCount = 0;

	public RequestQueue() {
	}

	public static synchronized RequestQueue getInstance() {
		if (requestQueue == null)
			requestQueue = new RequestQueue();
		return requestQueue;
	}

	public void addRequest(byte[] request) {
		addRequest(request, true);
	}

	/**
	 * inOrder true appends the request. false sends it ahead of those still waiting, after the
	 * earlier ones added with false, so status requests pass a long print job in their own order.
	 */
	public synchronized void addRequest(byte[] request, boolean inOrder) {
		if (inOrder)
			requests.addLast(request);
		else
			requests.add(urgentCount++, request);
		notifyAll();
	}

	public synchronized boolean isEmpty() {
		return requests.isEmpty();
	}

	/**
	 * Takes the next request, waiting while there is none.
	 */
	public synchronized byte[] getRequest() throws InterruptedException {
		while (requests.isEmpty())
			wait();
		if (urgentCount > 0)
			urgentCount--;
		return requests.removeFirst();
	}
}
