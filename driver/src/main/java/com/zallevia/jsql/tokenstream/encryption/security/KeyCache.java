/*
 * Caches decrypted column encryption keys in a process-wide singleton, keyed by server name,
 * encrypted key bytes and key store name. On a miss, getKey picks a key store provider in a fixed
 * order and has it decrypt the key. It wraps the result in a SymmetricKey, stores it, and
 * schedules a CacheCleaner task for that entry. The whole lookup runs under one static lock, so
 * two threads asking for the same key never decrypt it twice at once.
 */
package com.zallevia.jsql.tokenstream.encryption.security;

import com.zallevia.jsql.JSQLConnection;
import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.Util;
import com.zallevia.jsql.tokenstream.encryption.EncryptionKey;
import com.zallevia.jsql.tokenstream.encryption.security.provider.EncryptionKeyStoreProvider;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class KeyCache {

    /**
     * Entry lifetime in seconds: two hours converts to 7200, which is the delay passed to the
     * scheduler in getKey.
     */
    private static long keyCacheTimeLive = TimeUnit.SECONDS.convert(2, TimeUnit.HOURS);
    private static final KeyCache instance = new KeyCache();
    /**
     * One worker thread runs every scheduled task, and its threads are daemons, so pending tasks
     * do not keep the JVM alive at shutdown.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Static, so it serializes getKey across every caller of the singleton; the check-then-insert
     * on the cache depends on it.
     */
    protected static Object lock = new Object();

    /**
     * Keys are the "server:encodedKey:storeName" strings built in getKey.
     */
    private final ConcurrentHashMap<String, SymmetricKey> cache;

    private KeyCache() {
        this.cache = new ConcurrentHashMap<>();
    }

    static KeyCache getInstance() {
        return instance;
    }

    ConcurrentHashMap<String, SymmetricKey> getCache() {
        return this.cache;
    }

    SymmetricKey getKey(
            EncryptionKey encryptionKey,
            JSQLConnection connection) throws JSQLException {
        SymmetricKey symmetricKey;
        synchronized (lock) {
            // The lookup string has the form "server:base64:storeName". For server "srv" and store
            // "MSSQL_CERTIFICATE_STORE" it gives "srv:<base64 of key
            // bytes>:MSSQL_CERTIFICATE_STORE", so the same encrypted key from two servers or two
            // stores is cached twice.
            StringBuilder keyName = new StringBuilder(connection.getAlwaysEncryptedServerName());
            keyName.append(":");
            keyName.append(Util.encodeBase64(new String(encryptionKey.getEncryptedKey(), Charset.forName("UTF-8")).getBytes()));
            keyName.append(":");
            keyName.append(encryptionKey.getKeyStoreName());
            String lookupValue = keyName.toString();
            if (!this.cache.containsKey(lookupValue)) {
                // Providers are tried in this order: the connection's own, then the global system
                // registry, then the global custom registry. The first non-null result wins.
                EncryptionKeyStoreProvider provider = connection.getSystemEncryptionKeyStoreProvider(encryptionKey.getKeyStoreName());
                if (provider == null) {
                    provider = EncryptionKeyStoreProvider.getGlobalSystemColumnEncryptionKeyStoreProvider(encryptionKey.getKeyStoreName());
                }

                if (provider == null) {
                    provider = EncryptionKeyStoreProvider.getGlobalCustomColumnEncryptionKeyStoreProvider(encryptionKey.getKeyStoreName());
                }

                if (provider == null) {
                    throw new JSQLException("Failed to decrypt a column encryption key. Invalid key store provider name: "
                            + encryptionKey.getKeyStoreName()
                            + ". A key store provider name must denote either a system key store provider or a registered custom key store provider.");
                }

                // If decryption or the SymmetricKey constructor throws, the exception propagates
                // before anything is cached or scheduled, so the next call tries again.
                byte[] symKey = provider.decryptColumnEncryptionKey(
                        encryptionKey.getKeyPath(),
                        encryptionKey.getAsymmetricAlgo(),
                        encryptionKey.getEncryptedKey());
                symmetricKey = new SymmetricKey(symKey);
                cache.putIfAbsent(lookupValue, symmetricKey);
                // A cleaner task is scheduled once for each miss, to run keyCacheTimeLive seconds
                // later with this entry's lookup string.
                scheduler.schedule(new CacheCleaner(lookupValue), keyCacheTimeLive, TimeUnit.SECONDS);
            } else {
                symmetricKey = cache.get(lookupValue);
            }
        }
        return symmetricKey;
    }
}
