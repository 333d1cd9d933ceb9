/*
 * Thread whose run delegates to the given Runnable, carrying the timeout converted to
 * milliseconds: 5 seconds becomes 5000.
 */
package com.zallevia.jsql;

/**
 *
 * Used to manage query timeouts
 */
class TimeoutThread extends Thread {

    public int timeoutMillis;
    
    TimeoutThread(Runnable runnable, int timeoutSecs) 
    {
        super(runnable);
        this.timeoutMillis = 1000*timeoutSecs;
    }
}
