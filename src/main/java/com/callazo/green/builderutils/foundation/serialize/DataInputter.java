package com.callazo.green.builderutils.foundation.serialize;

import java.io.Closeable;
import java.util.List;

/**
 * Read side of an archive of named entries (zip, signed zip, archive formats): lists the entries and
 * hands out each one as a stream with its size.
 */
public interface DataInputter extends Closeable
{
    /**
     * @return the stream and size of the entry, or null if there is no such entry
     */
    EntryInputStreamInfo getInputStream(String entryName);

    /**
     * Includes the names of entries whose content may not be handed out.
     */
    List<String> getEntryNames();

    /**
     * @return false if the archive failed its checks (e.g. a signature mismatch)
     */
    boolean isValid();

    /**
     * True if the entry is stored in protected form.
     */
    boolean isEncrypted(String entryName);

    boolean hasEncryptedEntries();

    /**
     * Narrowed so that closing throws no checked exception.
     */
    @Override
    void close();
}
