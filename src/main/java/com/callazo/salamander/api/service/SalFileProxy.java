package com.callazo.salamander.api.service;

import java.util.List;

/**
 * Read access to a SAL archive file (for example a symbol archive), entries loaded on demand.
 */
public interface SalFileProxy extends AutoCloseable
{
    List<String> getEntryNames();

    boolean isValid();

    boolean isEncrypted(String entryName);

    boolean hasEncryptedEntries();

    /**
     * Declares no checked exception, so try-with-resources needs no catch for closing.
     */
    @Override
    void close();
}
