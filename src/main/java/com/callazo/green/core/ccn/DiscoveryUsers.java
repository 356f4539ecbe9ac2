/*
 * Tracks the user sessions that are running discovery in one static set shared by all instances,
 * and every access locks on that set. isDiscoveryInProgress reports whether anyone other than the
 * given user is running discovery: for the set {A, B} it is true for A, and for {A} it is false
 * for A but true for B.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiscoveryUsers {
    public static final Set currentUsers = new HashSet();

    public void registerUser(UserSession userSession) {
        synchronized (currentUsers) {
            currentUsers.add(userSession);
        }
    }

    public void unregisterUser(UserSession userSession) {
        synchronized (currentUsers) {
            currentUsers.remove(userSession);
        }
    }

    /**
     * Is discovery operation running for a user, other than that given user?
     * @param user
     */
    public static  boolean isDiscoveryInProgress(UserSession user) {
        synchronized (currentUsers) {
            if (currentUsers.contains(user)) return currentUsers.size() > 1;
            return !currentUsers.isEmpty();
        }
    }

    public static List copyCurrentUsers() {
        synchronized (currentUsers) {
            // The copy is taken under the lock, so callers can iterate it without holding the
            // lock.
            return new ArrayList(currentUsers);
        }
    }
}
