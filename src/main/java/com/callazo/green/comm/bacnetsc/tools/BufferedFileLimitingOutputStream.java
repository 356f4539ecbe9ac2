/*
 * Wraps one FileOutputStream as a capture sink that counts the bytes written and, when checkClose
 * runs, hands control to a caller-supplied closer once a byte limit is reached. A limit of -1
 * selects an unbuffered mode with no limit, where writes go straight to the file stream and are
 * flushed after each record. Any other limit routes writes through a BufferedOutputStream over the
 * same file stream.
 */
package com.callazo.green.comm.bacnetsc.tools;

import com.callazo.green.addonsupport.bacnet.api.connection.WiresharkStream;
import com.callazo.green.comm.bacnetsc.common.SCUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class BufferedFileLimitingOutputStream implements WiresharkStream
{
	private final BufferedOutputStream internalStream;
	private final FileOutputStream alternateInternalStream; // alternative to buffered file stream
	/**
	 * Running total of bytes passed to the write methods, compared with maxFileSize in checkClose;
	 * nothing resets it.
	 */
	private int currentCount;
	private Consumer closer;
	private long maxFileSize;
	private boolean checkMaxFileSize = true;
	private boolean doNotUseBuffering = false; // need this for unbuffered file IO

	private File file;

	public BufferedFileLimitingOutputStream(File file, @NotNull FileOutputStream out, int bufferSize, Consumer<Void> closer, long maxFileSize) {
		alternateInternalStream = out;
		internalStream = new BufferedOutputStream(out, bufferSize);
		this.closer = closer;
		// -1 turns off the limit check and sends every write straight to the file stream; any
		// other value keeps buffering and the limit.
		if (maxFileSize == -1L) {
			checkMaxFileSize = false;
			doNotUseBuffering = true; // need this to ensure records makes it to disk
		}
		this.maxFileSize = maxFileSize;
		this.file = file;
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		currentCount += bytes.length;
		if (doNotUseBuffering)
			alternateInternalStream.write(bytes);
		else
			internalStream.write(bytes);
	}

	@Override
	public void write(@NotNull byte[] bytes, int offset, int length) throws IOException {
		currentCount += length;
		if (doNotUseBuffering)
			alternateInternalStream.write(bytes, offset, length);
		else
			internalStream.write(bytes, offset, length);
	}

	/**
	 * This stream holds records already formatted by the watcher, so only the PDU bytes are
	 * written; direction and source address are not recorded here.
	 */
	@Override
	public void write(@NotNull byte[] pduBuffer, int pduLen, int direction, byte[] sourceAddress) throws IOException {
		write(pduBuffer, 0, pduLen);
	}

	public void flush() throws IOException {
		if (doNotUseBuffering)
			alternateInternalStream.flush();
		else
			internalStream.flush();
	}

	public void close() throws IOException {
		if (doNotUseBuffering)
			alternateInternalStream.close();
		else
			internalStream.close();
	}

	public FileDescriptor getFD() throws IOException {
		return alternateInternalStream.getFD();
	}

	@Override
	public void checkClose() {
		// In unbuffered mode each record is pushed out at once and the closer is never called.
		if (doNotUseBuffering)
		{
			try {
				alternateInternalStream.flush();
			} catch (IOException ignore) {
			}
			return;
		}
		// The limit is tested only after a whole record, so the file can exceed it by one record:
		// limit 1000, count 990, a 30-byte record reaches 1020 and only then triggers the closer.
		if (checkMaxFileSize && currentCount >= maxFileSize)
		{
			SCUtil.info("Stopping SC Wireshark watcher because file has reached its max limit of " + maxFileSize + " bytes.");
			closer.accept(null);
		}
	}

	@Override
	public void closeStream() throws IOException {
		// Flush first so buffered bytes reach the file, and sync before close because the
		// descriptor is invalid once the stream is closed.
		flush();
		getFD().sync();
		close();
	}

	public File getFile() {
		return file;
	}
}
