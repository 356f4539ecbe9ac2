/*
 * Builds keys from records through newKey and checks them through ApiKey and KeyManager. A new
 * key's one-time secret opens only that key and stays out of its stored hash and record. Expiry is
 * judged against the current time, with no expiration meaning never expired. EndpointProtection
 * parses comma-separated path:letters rules, dropping malformed ones, and validEndpoint matches an
 * HTTP method and a path against them.
 */
package com.callazo.green.apikey;

import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * API keys: a new key's secret, shown once, authenticates against that key only (the stored salted
 * hash), expiry, and the endpoint rules a key carries.
 */
class ApiKeyTest
{
    private static ApiKey newKey(String ref, String endpoints, LocalDateTime expiration)
    {
        ApiKeyRecord rec = new ApiKeyRecord();
        rec.refName = ref;
        rec.expiration = expiration;
        // The rules come as a comma-separated list of path:letters; an empty string is allowed and
        // used for the expiry checks.
        rec.endpoints = EndpointProtection.parseProtectionRecords(endpoints);
        return ApiKey.createFromRecord(rec);
    }

    @Test
    void newKeyAuthenticatesWithItsSecretOnly()
    {
        ApiKey first = newKey("first", "/api/*:R", null);
        ApiKey second = newKey("second", "/api/*:R", null);
        String secret = first.getFirstTimeVisibleKey().orElseThrow();
        assertTrue(secret.startsWith(ApiKey.KEY_PREFIX));
        // The stored hash must not contain the secret's body after the prefix in plain text.
        assertFalse(first.getHashedKey().contains(secret.substring(ApiKey.KEY_PREFIX.length())));
        assertEquals("first", first.getDisplayName());

        KeyManager manager = KeyManager.getInstance();
        // tried first against the wrong key, the secret must still open its own key afterwards
        assertFalse(manager.authenticateApiKey(second, secret));
        assertTrue(manager.authenticateApiKey(first, secret));
        assertFalse(manager.authenticateApiKey(first, secret + "x"));
        // The body without its prefix is refused, so the prefix is part of what is checked.
        assertFalse(manager.authenticateApiKey(first, secret.substring(ApiKey.KEY_PREFIX.length())));
        assertFalse(manager.authenticateApiKey(first, secret + "y".repeat(100)));
        assertFalse(first.asRecord().toString().contains(secret));
    }

    @Test
    void keyCutShortBeforeItsSecretIsRefused()
    {
        ApiKey key = newKey("short", "/api/*:R", null);
        // The prefix minus its last character, so the input ends before any secret begins.
        String cut = ApiKey.KEY_PREFIX.substring(0, ApiKey.KEY_PREFIX.length() - 1);
        assertFalse(KeyManager.getInstance().authenticateApiKey(key, cut));
    }

    @Test
    void expiryAndEndpointRules()
    {
        assertTrue(newKey("old", "", LocalDateTime.now().minusMinutes(1)).expired());
        assertFalse(newKey("new", "", LocalDateTime.now().plusDays(1)).expired());
        assertFalse(newKey("none", "", null).expired());

        // Two valid rules plus two malformed ones: bad has no colon and :R has an empty path; the
        // size check below shows only the valid two are kept.
        ApiKey key = newKey("k", "/api/points/*:RU,/api/alarms:CD,bad,:R", null);
        // RU admits GET and PUT, and CD admits POST and DELETE but not GET; HEAD matches none of
        // the letters.
        assertTrue(key.validEndpoint("GET", "/api/points/1"));
        // The trailing wildcard also matches an empty remainder after /api/points/.
        assertTrue(key.validEndpoint("PUT", "/api/points/"));
        assertFalse(key.validEndpoint("POST", "/api/points/1"));
        assertTrue(key.validEndpoint("POST", "/api/alarms"));
        assertTrue(key.validEndpoint("DELETE", "/api/alarms"));
        // /api/alarms has no wildcard, so a subpath does not match.
        assertFalse(key.validEndpoint("DELETE", "/api/alarms/1"));
        assertFalse(key.validEndpoint("GET", "/api/alarms"));
        assertFalse(key.validEndpoint("HEAD", "/api/points/1"));
        assertEquals(2, key.asRecord().endpoints.size());
        assertEquals(List.of(), EndpointProtection.parseProtectionRecords("nocolon"));
    }
}
