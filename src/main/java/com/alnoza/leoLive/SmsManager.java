/*
 * Queues text messages and sends them over one SMS connection from a background thread. The
 * constructor opens the connection and starts the worker. queueSms joins the address and the text
 * with a marker string, appends the entry and wakes the worker, which takes entries in order and
 * sends each through sendNow. close sets quit, wakes the worker, waits for it and closes the
 * connection. The constructor, close, run and queueSms each check settings.smsActive first and do
 * nothing when it is off.
 */
package com.alnoza.leoLive;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends SMS from a single worker thread; the queue is the lock and wait/notify object shared by
 * the worker, queueSms and close.
 */
public final class SmsManager implements Runnable {

	/**
	 * Stays null when SMS is inactive or opening failed; sendNow then fails every message.
	 */
	private MessageConnection connection = null;

	/**
	 * sentCount counts every entry taken, including failed ones; queueSms uses a zero count to
	 * mean it is the first call.
	 */
	private int sentCount, failedCount;

	private Thread worker = null;
	private Settings settings;

	/**
	 * Set by the worker when it finds the queue empty and is about to wait; queueSms refuses
	 * messages until then.
	 */
	private boolean queueReady = false;
	private boolean quit = false;
	private Vector queue = new Vector();

	public SmsManager() {
		settings = GpsTrackLive.getSettings();
		open();
	}

	private boolean open() {
		if (!settings.smsActive) {
			GpsTrackLive.log((byte) 4, "SMSmanager.open: SMS is not active");
			return false;
		}
		try {
			// Opened without a host, so sendNow gives each message its own address.
			connection = (MessageConnection) Connector.open("sms://:50001");
		} catch (Exception e) {
			GpsTrackLive.log((byte) 2, "SMSmanager.open: Exception1 :"
					+ e.toString());
			return false;
		}
		quit = false; // before the worker starts, so that a close right away is kept
		worker = new Thread(this);
		worker.start();
		return true;
	}

	// asks the worker to quit, waits for it and closes the connection
	public final void close() {
		// With SMS inactive, neither the worker nor the connection is touched.
		if (!settings.smsActive) {
			GpsTrackLive.log((byte) 4, "SMSmanager.close: SMS is not active");
			return;
		}

		if (worker != null) {
			if (!quit)
				// only if not yet asked to quit
				synchronized (queue) {
					quit = true;
					queue.notify();
				}
			Thread currentWorker = worker;
			// Cleared before joining, so a second close skips the join and only closes the
			// connection again.
			worker = null;
			try {
				// Blocks until run sees quit at the top of its loop and returns.
				currentWorker.join();
			} catch (InterruptedException e) {
				GpsTrackLive.log((byte) 2,
						"SMSmanager.close: Exception: " + e.getMessage());
			}
		}

		try {
			if (connection == null)
				return;
			connection.close();
		} catch (Exception e) {
			GpsTrackLive.log((byte) 2, "SMSmanager.close: Exception2 :"
					+ e.toString());
		}
	}

	public final void run() {
		if (!settings.smsActive) {
			GpsTrackLive.log((byte) 3, "SMSmanager.run: SMS is not active");
			return;
		}
		// The counters restart on each run of the worker.
		sentCount = 0;
		failedCount = 0;

		try {
			queueReady = false; // ensure a false state in case of a re-run
			while (!quit) {
				String item = null;
				// The entry is taken under the lock but sent after the lock is released, so
				// queueSms is not blocked while a message goes out.
				synchronized (queue) {
					if (queue.size() > 0) {
						GpsTrackLive.log((byte) 6,
								"SMSmanager.run: will get element from queue");
						item = (String) queue.elementAt(0);
						queue.removeElementAt(0);
					} else {
						queueReady = true;
						GpsTrackLive.log((byte) 6,
								"SMSmanager.run: waiting at queue");
						try {
							// Releases the lock while waiting; the worker is woken by the notify
							// in queueSms or close.
							queue.wait();
						} catch (Exception e) {
							GpsTrackLive.log((byte) 2,
									"SMSmanager.run: Exception in queue.wait() :"
											+ e.getMessage());
						}
						GpsTrackLive.log((byte) 5,
								"SMSmanager.run: woke up from queue");
					}

				}

				if (item != null) {
					sentCount++;
					// The marker is 11 characters long, so "123#sep^*^sep#hi" splits at position 3
					// into "123" and the text from position 14, "hi".
					int pos = item.indexOf("#sep^*^sep#");
					if (!sendNow(item.substring(0, pos),
							item.substring(pos + 11, item.length())))
						failedCount++;

				}
			}
		} catch (Exception e) {
			GpsTrackLive.log((byte) 2, "SMSmanager.run: Exception 1:"
					+ e.getMessage());
		}
	}

	public final boolean queueSms(String to, String msg) {
		if (!settings.smsActive) {
			GpsTrackLive.log((byte) 4,
					"SMSmanager.sendSMS: SMS is not active");
			return false;
		}
		// Before any entry has been taken, it waits up to 5 × 300 ms = 1.5 s for the worker to
		// reach its first wait.
		if (sentCount == 0) {
			try {
				int retry = 0;
				while (retry < 5 && !queueReady) {
					retry++;
					GpsTrackLive.log((byte) 2,
							"SMSmanager.sendSMS: sleeping for 300ms");
					Thread.sleep(300);
				}
			} catch (Exception e) {
				GpsTrackLive.log((byte) 2,
						"SMSmanager.sendSMS: Exception in sleep :"
								+ e.getMessage());
			}
		}
		// If the worker is still not waiting, the message is dropped and the caller gets false.
		if (!queueReady) {
			GpsTrackLive.log((byte) 3,
					"SMSmanager.sendSMS: queue is not yet listening");
			return false;
		}
		GpsTrackLive.log((byte) 6, "SMSmanager.sendSMS: before synchronized");
		// add message to the queue for sending
		synchronized (queue) {

			// Checked under the lock so nothing is added after close has set quit.
			if (!quit) { // if quit is on - close has been asked
				GpsTrackLive.log((byte) 6, "SMSmanager.sendSMS: adding to queue");
				queue.addElement(to + "#sep^*^sep#" + msg);
				queue.notify();
				return true;
			} else {
				GpsTrackLive.log((byte) 6, "SMSmanager.sendSMS: quit was TRUE");
				return false;
			}
		}

	}

	/**
	 * Returns false for a null connection, a null message or any exception, and run counts each
	 * such case in failedCount.
	 */
	private boolean sendNow(String to, String msg) {
		if (connection == null) {
			GpsTrackLive.log((byte) 2,
					"SMSmanager.sendSMSreal: sender is null");
			return false;
		}
		String address = ("sms://" + to);
		GpsTrackLive.log((byte) 6, "SMSmanager.sendSMSreal: " + msg + " -> " + to);

		try {

			// Send a message
			TextMessage textmessage = (TextMessage) (connection
					.newMessage(MessageConnection.TEXT_MESSAGE));

			if (textmessage == null) {
				GpsTrackLive.log((byte) 2,
						"SMSmanager.sendSMSreal: failed to create TextMessage");
				return false;
			} else {
				textmessage.setPayloadText(msg);
				textmessage.setAddress(address);
				connection.send(textmessage);
				return true;
			}
		} catch (Exception e) {
			GpsTrackLive.log((byte) 2, "SMSmanager.sendSMSreal: Exception :"
					+ e.toString());
			return false;
		}
	}
}
