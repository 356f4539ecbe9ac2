/*
 * Holds objects for one-time handoff in a static ConcurrentHashMap shared by all callers.
 * putInToSession stores an object with the current time under a fresh random nonce and returns
 * that nonce; getFromSession hands the object back once and removes it. Both calls then sweep out
 * entries whose stored time is an hour or more old.
 */
package com.callazo.green.addonsupport;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class AddonDataSessionManager {

    private static final ConcurrentHashMap<String, AddonDataSessionObject> addonMapData = new ConcurrentHashMap<>();

    /**
     * One hour; an entry is dropped once its stored time is at least this far in the past.
     */
    private static final long TIME_TO_WAIT_TO_REMOVE_KEY_FROM_MAP = TimeUnit.HOURS.toMillis(1);

    public static String putInToSession(Object object) {
        String randomNonce = generateNonce();

        AddonDataSessionObject toPutIntoSession = new AddonDataSessionObject(System.currentTimeMillis(), object);
        addonMapData.put(randomNonce, toPutIntoSession);
        runMapCleanUp();

        return randomNonce;
    }

    /**
     * Returns null for an unknown, expired or already-used nonce; a found entry is removed so each
     * nonce works once.
     */
    @Nullable
    public static Object getFromSession(String nonce) {
        Object objToReturn = null;
        AddonDataSessionObject sessionObject = addonMapData.get(nonce);
        if (sessionObject != null) {
            objToReturn = sessionObject.getObj();
            addonMapData.remove(nonce);
        }
        runMapCleanUp();
        return objToReturn;
    }

    private static String generateNonce() {
        SecureRandom random = new SecureRandom();
        // 30 random bytes encode to exactly 40 URL-safe Base64 characters (30 × 8 / 6 = 40), so no
        // padding arises.
        byte bytes[] = new byte[30];
        random.nextBytes(bytes);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(bytes);
    }

    /**
     * Walks the whole map on every put and get; removing through the iterator is permitted on a
     * ConcurrentHashMap.
     */
    private static void runMapCleanUp() {
        Iterator itr = addonMapData.entrySet().iterator();

        while (itr.hasNext()) {
            Map.Entry<String, AddonDataSessionObject> entry = (Map.Entry<String, AddonDataSessionObject>) itr.next();
            long timePassedSinceObjectAdded = System.currentTimeMillis() - entry.getValue().getExpireTime();
            if (timePassedSinceObjectAdded >= TIME_TO_WAIT_TO_REMOVE_KEY_FROM_MAP) {
                itr.remove();
            }
        }
    }
}
