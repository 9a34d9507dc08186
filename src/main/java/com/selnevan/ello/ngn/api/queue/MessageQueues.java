package com.selnevan.ello.ngn.api.queue;

import java.util.ArrayDeque;

/**
 * The outgoing messages held back while the network did not answer; resend hands them on again,
 * oldest first.
 */
public final class MessageQueues
{
	public static final MessageQueue messageQueue = new MessageQueue();

	public static final class MessageQueue
	{
		private final ArrayDeque<Runnable> pending = new ArrayDeque<Runnable>();

		public synchronized void add(Runnable send) {
			pending.add(send);
		}

		public void resend() {
			Runnable send;
			while ((send = poll()) != null) {
				send.run();
			}
		}

		private synchronized Runnable poll() {
			return pending.poll();
		}
	}
}
