/*
 * Monitor-guarded flag: update clears it unless drop is true, and with waitForSignal increments
 * signalCount and calls notify to wake one thread waiting on this object.
 */
package com.zallevia.jsql;

public final class SyncFlag {

	private boolean flag = false;

	private int waitCount = 0;

	private int signalCount = 0;

	public synchronized void set() {
		flag = true;
	}

	private synchronized void clear() {
		flag = false;
	}

	public synchronized void update(boolean waitForSignal, boolean drop) {

		if ((drop == false) ) {
			clear();
		}

		if (waitForSignal == true) {
			incrementAndNotify();
		}
	}

	private synchronized void incrementAndNotify() {
		signalCount++;
		notify();
	}
}
