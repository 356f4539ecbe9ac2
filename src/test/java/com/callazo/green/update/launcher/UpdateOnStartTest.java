package com.callazo.green.update.launcher;

import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.UpdateTestProduct;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks that the start-time updater neither applies nor removes an update that is not signed for
 * the UPDATE authority.
 */
class UpdateOnStartTest
{
    @TempDir
    Path dir;

    private String userDir;

    @BeforeEach
    void setUp() throws Exception
    {
        // user.dir belongs to the whole JVM: it is saved here and put back after each test, so
        // later tests see the working directory they started with.
        userDir = System.getProperty("user.dir");
        // the factory wires in the product classes first; the fixture then points them at dir
        UpdateManagerFactory.getSingletonInstance();
        System.setProperty("user.dir", dir.toString());
        new UpdateTestProduct(dir.toFile(), "8.0.100", "A", "B").install();
    }

    @AfterEach
    void restore()
    {
        System.setProperty("user.dir", userDir);
    }

    /** Job 4: an update that is not signed for the UPDATE authority is not applied at start. */
    @Test
    void unsignedUpdateIsRefused() throws Exception
    {
        File update = UpdateTestProduct.writeUpdate(new File(dir.toFile(), "update_on_restart/fix1.update"),
                UpdateTestProduct.patchManifest("fix1.update", "8.0*", "A:B"), "webroot/fixed.txt", "new");

        // False: executeMain applied nothing.
        assertFalse(UpdateOnStart.executeMain(new String[0]));

        // The refused update file stays where it was and its entry webroot/fixed.txt is never
        // written, so no part of it is applied.
        assertTrue(update.exists());
        assertFalse(new File(dir.toFile(), "webroot/fixed.txt").exists());
    }
}
