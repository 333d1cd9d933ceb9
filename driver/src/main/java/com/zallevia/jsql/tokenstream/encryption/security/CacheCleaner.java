/*
 * When run, removes one lookup value from the KeyCache map while holding KeyCache.lock,
 * serializing with other holders of that lock.
 */
package com.zallevia.jsql.tokenstream.encryption.security;

class CacheCleaner implements Runnable {
    private String lookupValue;

    CacheCleaner(String lookupValue) {
        this.lookupValue = lookupValue;
    }

    @Override
    public void run() {
        synchronized(KeyCache.lock) {
            KeyCache.getInstance().getCache().remove(lookupValue);
        }
    }
}
