package com.callazo.green.apikey;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * API keys on a Derby system, as the shell's apikey command keeps them: a created key is stored
 * below the key folder and, read back from the database, opens with the secret shown at creation;
 * a second key of the same name (in any case) is refused; a deleted key is gone.
 */
class KeyManagerTest
{
    /**
     * The test system is created and opened before any test, and the same system serves every test
     * in the class.
     */
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("apikeys1");
        CoreDatabaseServer.open("apikeys1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void createdKeyIsStoredAndOpensWithItsSecretUntilDeleted() throws Exception
    {
        KeyManager manager = KeyManager.getInstance();
        // Starts from what the database holds, so the manager carries no key left over from an
        // earlier run in this JVM.
        manager.reload();
        ApiKeyRecord rec = new ApiKeyRecord();
        rec.refName = "reader";
        rec.displayName = "Reader";
        rec.endpoints = EndpointProtection.parseProtectionRecords("/api/points/*:R,/api/alarms/*:RUCD");
        // The secret can be read only from the object the create call returns; after a reload it
        // is empty (checked below), so it has to be kept here.
        String secret = manager.createApiKey(Operator.getRootOperator(), rec).getFirstTimeVisibleKey().orElseThrow();

        // Reloads so that the checks below run against the key as read back from the database, not
        // the object created above.
        manager.reload();
        ApiKey stored = manager.findApiKey("reader").orElseThrow();
        assertEquals("Reader", stored.getDisplayName());
        assertTrue(stored.getFirstTimeVisibleKey().isEmpty());
        assertTrue(manager.authenticateApiKey(stored, secret));
        assertTrue(stored.validEndpoint("GET", "/api/points/7"));
        assertTrue(stored.validEndpoint("DELETE", "/api/alarms/7"));

        ApiKeyRecord twin = new ApiKeyRecord();
        // This name differs from the stored one only in case, and creating it must still be
        // refused.
        twin.refName = "READER";
        assertThrows(CJDataValueException.class, () -> manager.createApiKey(Operator.getRootOperator(), twin));

        manager.deleteApiKey(Operator.getRootOperator(), "reader");
        manager.reload();
        assertTrue(manager.findApiKey("reader").isEmpty());
        // An empty list shows that no key of any name remains after the delete.
        assertEquals(List.of(), collect(manager));
    }

    private static List<String> collect(KeyManager manager)
    {
        List<String> names = new java.util.ArrayList<>();
        manager.foreach(key -> names.add(key.getRefName()));
        return names;
    }
}
