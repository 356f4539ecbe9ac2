/*
 * Writes captured bytes to a file, either raw or as a PDU with length, direction and source
 * address, and exposes that file along with close and close-check operations.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import java.io.File;
import java.io.IOException;

public interface WiresharkStream {

    void write(byte[] buffer, int offset, int length) throws IOException;

    void write(byte[] pduBuffer, int pduLen, int direction, byte[] sourceAddress) throws IOException;

    void write(byte[] buffer) throws IOException;

    void checkClose();

    void closeStream() throws IOException;

    File getFile();
}
