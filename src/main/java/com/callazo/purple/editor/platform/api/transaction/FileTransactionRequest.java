package com.callazo.purple.editor.platform.api.transaction;

/**
 * FileTransactionRequest identifies a {@link FileTransaction} to be provided by a
 * {@link com.callazo.purple.editor.platform.api.PlatformFactory}.
 */
public interface FileTransactionRequest {

    /**
     * @return the name of the requested file
     */
    String getName();

    /**
     * @return the ID associated with this request.
     */
    int getId();

    /**
     * @return true if the file should be created when it does not exist.
     */
    boolean createIfMissing();
}
