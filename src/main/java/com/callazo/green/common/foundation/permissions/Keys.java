package com.callazo.green.common.foundation.permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The permissions keys the user holds, read from the key files in FoundationConstants.keysDir.
 * <p>
 * Key files are enciphered, and neither the cipher nor its key is part of this build, so no key
 * file can be read: every key file is counted as unreadable and opens nothing.
 */
public class Keys
{
    /**
     * Start empty so no getter ever returns null; ensureLoaded fills them on first use.
     */
    private static List<Key> keys = Collections.emptyList();
    private static List<Key> expiredKeys = Collections.emptyList();
    private static List<File> unreadableKeyFiles = Collections.emptyList();
    private static boolean loaded;

    private Keys()
    {
    }

    /**
     * Reads the key folder again.
     */
    public static synchronized void reload()
    {
        List<File> unreadable = new ArrayList<File>();
        // listFiles returns null when the folder is missing or cannot be read; that counts as no
        // key files.
        File[] files = FoundationConstants.keysDir.listFiles(FoundationConstants.keyFileFilter);
        if (files != null)
        {
            for (File file : files)
            {
                // a key file cannot be deciphered without the cipher
                unreadable.add(file);
            }
        }
        // The lists are replaced whole, so a list handed out earlier does not change.
        keys = Collections.emptyList();
        expiredKeys = Collections.emptyList();
        unreadableKeyFiles = Collections.unmodifiableList(unreadable);
        loaded = true;
    }

    /**
     * The getters also lock the class, so two threads calling first read the folder once.
     */
    private static synchronized void ensureLoaded()
    {
        if (!loaded)
        {
            reload();
        }
    }

    /**
     * @return the readable, unexpired keys
     */
    public static synchronized List<Key> getKeys()
    {
        ensureLoaded();
        return keys;
    }

    /**
     * @return the readable keys that have expired
     */
    public static synchronized List<Key> getExpiredKeys()
    {
        ensureLoaded();
        return expiredKeys;
    }

    /**
     * @return the key files that could not be read
     */
    public static synchronized List<File> getUnreadableKeyFiles()
    {
        ensureLoaded();
        return unreadableKeyFiles;
    }
}
