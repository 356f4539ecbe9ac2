package com.callazo.salamander.api.service;

import java.io.IOException;

/**
 * Write access to a new SAL archive file.
 */
public interface SalFileOutputProxy extends AutoCloseable
{
    void writeEntry(String name, byte[] buffer) throws Exception;

    /**
     * Narrowed to IOException, so try-with-resources callers need not catch Exception for close.
     */
    @Override
    void close() throws IOException;
}
