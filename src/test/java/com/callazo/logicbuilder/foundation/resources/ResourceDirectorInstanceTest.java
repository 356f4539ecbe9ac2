package com.callazo.logicbuilder.foundation.resources;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Files embedded in a control program: a file added under a key already taken is read from the
 * file itself, a file that cannot be read gives no key, and a resource shared by two adds stays
 * until both users have removed it.
 */
class ResourceDirectorInstanceTest
{
    @Test
    void fileAddedUnderATakenKeyIsReadFromItself(@TempDir Path dir) throws Exception
    {
        ResourceDirectorInstance director = new ResourceDirectorInstance();
        // Takes the key logo.png with content {1}.
        director.addResource("logo.png", new byte[]{1}, "logo.png", false, ResourceTypeConstants.USER_MISCELLANEOUS);
        File other = Files.write(dir.resolve("other.png"), new byte[]{2, 3}).toFile();

        // Same name, other content: a new key logo_2.png is made and its content comes from the
        // file, {2, 3}, not from the resource already under logo.png.
        String key = director.addResource("logo.png", other, false, ResourceTypeConstants.USER_MISCELLANEOUS);
        assertEquals("logo_2.png", key);
        assertArrayEquals(new byte[]{2, 3}, director.getResource(key).getBuffer());
    }

    @Test
    void missingFileGivesNoKey(@TempDir Path dir)
    {
        // A file that cannot be read gives null instead of a key.
        assertNull(new ResourceDirectorInstance().addResource(dir.resolve("gone.png").toFile(), false, ResourceTypeConstants.USER_MISCELLANEOUS));
    }

    @Test
    void sharedContentStaysUntilItsLastUserRemovesIt(@TempDir Path dir) throws Exception
    {
        ResourceDirectorInstance director = new ResourceDirectorInstance();
        File file = Files.write(dir.resolve("pump.txt"), new byte[]{7}).toFile();
        String key = director.addResource(file, false, ResourceTypeConstants.USER_MISCELLANEOUS);
        // Adding the same file again returns the same key and counts a second user.
        assertEquals(key, director.addResource(file, false, ResourceTypeConstants.USER_MISCELLANEOUS));

        // One removal after two adds leaves the resource in place.
        director.removeResource(key);
        assertNotNull(director.getResource(key));
    }
}
