/*
 * Keeps a pending flag and wakes one thread waiting on this object's monitor; every method
 * synchronizes on the instance.
 */
package com.zallevia.jsql;

public class WakeupLatch
{
    private boolean pending = false;
    private int counter = 0;
    private int wakeCount = 0;
    
    private synchronized void clearPending()
    {
	pending = false;
    }
	    
    public synchronized void signal(boolean wakeup, boolean pending)
    {
	// A false argument clears the field that this parameter shadows.
	if(pending == false)
	    clearPending();
	if(wakeup == true)
	    wakeWaiter();	
    }

    private synchronized void wakeWaiter()
    {
	wakeCount++;
	notify();
    }
    
    public synchronized void setPending()
    {
	pending = true;
    }
}
