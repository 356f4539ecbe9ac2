package com.callazo.purple.editor.platform.api.transaction;

import com.callazo.purple.editor.platform.api.EditorPlatformException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

/**
 * Driver editor file
 */
public interface FileTransaction {

    /**
     * Return the client file attachment name.
     *
     * @return the name attached to the file.
     */
    String getFileName();

    /**
     * Return an input stream for the file
     *
     * @return an {@link InputStream} providing file data from file transaction
     * @throws EditorPlatformException when there is a problem with the file
     */
    InputStream readContent() throws EditorPlatformException;

    /**
     * Update or create the file.
     *
     * @param writeStreamConsumer This consumer will receive the output stream and write the content.
     * @throws EditorPlatformException when the file can not be written
     */
    void writeContent(Consumer<OutputStream> writeStreamConsumer) throws EditorPlatformException;

    /**
     * Delete this file
     *
     * @throws EditorPlatformException when the file can not be deleted
     */
    void delete() throws EditorPlatformException;
}
