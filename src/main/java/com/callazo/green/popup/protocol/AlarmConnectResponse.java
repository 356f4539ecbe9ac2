/*
 * Server's reply to a connect: a response code, then a length-prefixed salt for protocol revision
 * three and later, then a reject text for REJECT or a length-prefixed file body for UPDATE. On the
 * server, encode streams the update file from disk. On the client, decode streams the body into a
 * temporary file, reporting progress to the feedback object from the static listener and stopping
 * if that object reports a cancel.
 */
package com.callazo.green.popup.protocol;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class AlarmConnectResponse extends AlarmMessage {
    private static final CJTrace trace = new CJTrace(AlarmConnectResponse.class);

    public static final int RESPONSE_OK = 1;      // Integer response to submitted password when password is OK
    public static final int RESPONSE_REJECT = 2;  // Integer response to submitted password when password is rejected
    public static final int RESPONSE_UPDATE = 3;  // Integer response to submitted password when password is OK and client is obsolete
    private int responseCode;
    private String rejectMsg; // message included if clients password was denied.
    private File updateFile;
    /**
     * Eight-byte default that the salt constructor or decode replaces. Its length is always sent
     * before its bytes.
     */
    private byte saltArray[] = new byte[8];

    public AlarmConnectResponse() {
        super();
        responseCode = RESPONSE_OK;
    }

    public AlarmConnectResponse(byte[] salt) {
        super();
        responseCode = RESPONSE_OK;
        saltArray = salt;
    }

    public AlarmConnectResponse(String reason) {
        super();
        responseCode = RESPONSE_REJECT;
        rejectMsg = reason;
    }

    public AlarmConnectResponse(File update) {
        super();
        responseCode = RESPONSE_UPDATE;
        updateFile = update;
    }

    public String getType() {
        return TYPE_CONNECT_RESP;
    }

    void encode(ObjectOutputStream os, int targetRev) throws IOException {
        os.writeInt(responseCode);
        // The salt block exists only from revision three, so decode must be given the same
        // targetRev or every later field is read out of place.
        if (targetRev >= PROTOCOL_REV_THREE){
            os.writeInt(saltArray.length);
            // A zero-length salt sends only the length 0 and no bytes.
            if (saltArray.length > 0)
                os.write(saltArray);
        }
        if (responseCode == RESPONSE_REJECT) {
            os.writeUTF(rejectMsg);
        } else if (responseCode == RESPONSE_UPDATE) {
            InputStream fis = null;
            try {
                fis = new BufferedInputStream(new FileInputStream(updateFile));
                long len = updateFile.length();
                // The length goes ahead of the bytes so the reader knows how many to copy, because
                // streamCopy stops after exactly len bytes.
                os.writeLong(len);
                streamCopy(fis, os, len, null);
                fis.close();
            } catch (IOException e) {
                if (trace.on)
                    trace.error("Error sending update to client", e);
                // the length has not been written yet, so report the failure instead
                if (fis == null) {
                    os.writeLong(-1);
                    os.writeUTF(e.getMessage());
                }
            } finally {
                // Also closes the file when copying fails before the explicit close.
                IOUtils.closeQuietly(fis);
            }
        }
    }

    void decode(ObjectInputStream is, int targetRev) throws IOException {
        responseCode = is.readInt();
        if (targetRev >= PROTOCOL_REV_THREE){
            int saltLen = is.readInt();
            // readBytes can return fewer bytes if the stream ends early. On a mismatch, decode
            // returns before the reject or update part is read.
            if (saltLen > 0) {
                saltArray = readBytes(is, saltLen);
                int len = saltArray.length;
                if (len != saltLen) {
                    if (trace.on)
                        trace.error("Error downloading update: " + rejectMsg);
                    return;
                }
            }
        }
        if (responseCode == RESPONSE_REJECT) {
            rejectMsg = is.readUTF();
        } else if (responseCode == RESPONSE_UPDATE) {
            long len = is.readLong();
            // A negative length is the sender's failure marker, -1 followed by a message.
            // rejectMsg then holds that message and updateFile stays null.
            if (len < 0) {
                rejectMsg = is.readUTF();
                if (trace.on)
                    trace.error("Error downloading update: " + rejectMsg);
                return;
            }
            else {
                LongOperationInteractionInterface feedback = null;
                // listener is static and may be null. When it is set, downloadingUpdate(len)
                // supplies the object used for progress and cancellation.
                if (listener != null)
                    feedback = listener.downloadingUpdate(len);
                updateFile = File.createTempFile("auto", "update");
                OutputStream fos = new BufferedOutputStream(new FileOutputStream(updateFile));
                try {
                    streamCopy(is, fos, len, feedback);
                } catch (IOException e) {
                    if (trace.on)
                        trace.error("Error downloading update", e);
                    if (feedback != null)
                        feedback.operationHasBeenCanceled();
                    IOUtils.closeQuietly(fos);
                    //noinspection ResultOfMethodCallIgnored
                    updateFile.delete();
                    updateFile = null;
                    rejectMsg = e.getMessage();
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            }
        }
    }

    /**
     * Reads until size bytes are collected or the stream ends, in chunks of at most 10240. The
     * result can be shorter than size, for example 5 bytes when asked for 8 and the stream ends.
     */
    private static byte[] readBytes(InputStream in, int size) throws IOException {
        byte[] chunk = new byte[Math.min(size, 10240)];
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
        while (buf.size() < size) {
            int num = in.read(chunk, 0, Math.min(chunk.length, size - buf.size()));
            if (num < 0)
                break;
            buf.write(chunk, 0, num);
        }
        return buf.toByteArray();
    }

    /**
     * Copies exactly size bytes, for example 25000 as reads of at most 10240, 10240 and 4520. It
     * throws EOFException if the input ends first, and InterruptedIOException when feedback
     * reports a cancel after a chunk is written. stepComplete runs once per byte, so feedback sees
     * size steps in all.
     */
    private static void streamCopy(InputStream in, OutputStream out, long size,
                                   LongOperationInteractionInterface feedback) throws IOException {
        byte[] buffer = new byte[10240];
        for (int bytesRead = 0; bytesRead < size;) {
            // The cast cannot overflow, because the minimum is never above 10240.
            int num = in.read(buffer, 0, (int) Math.min(buffer.length, size - bytesRead));
            if (num < 0)
                throw new EOFException("Unexpected end of stream");
            out.write(buffer, 0, num);
            bytesRead += num;
            if (feedback != null) {
                if (feedback.hasCancelled())
                    throw new InterruptedIOException("Operation cancelled");
                for (int i = 0; i < num; ++i)
                    feedback.stepComplete();
            }
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getRejectMessage() {
        return rejectMsg;
    }

    public File getUpdateFile() {
        return updateFile;
    }

    public byte[] getSaltArray() {
        return saltArray;
    }

    public String toString() {
        if (responseCode == RESPONSE_OK)
            return "OK";
        else if (responseCode == RESPONSE_REJECT)
            return "REJECT: " + rejectMsg;
        else if (responseCode == RESPONSE_UPDATE)
            return "UPDATE: " + updateFile.getPath();

        return "*** unknown response code ***";
    }

    public static interface UpdateDownloadListener {
        public LongOperationInteractionInterface downloadingUpdate(long size);
    }
    /**
     * One listener is shared by every instance and read during decode, so it must be set before
     * the response is read.
     */
    public static UpdateDownloadListener listener;
}
