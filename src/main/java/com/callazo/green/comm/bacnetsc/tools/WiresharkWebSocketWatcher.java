/*
 * Writes captured packets to a pcap file that Wireshark can open, with every multi-byte field
 * big-endian. startWatcher opens or reuses a WiresharkStream, notifies the state observer and
 * writes the 24-byte global header. Each watchPacket call then appends a 16-byte record header, a
 * 14-byte pseudo datagram header of the two addresses, one 0x83 byte and the packet bytes.
 * stopWatcher notifies the observer, closes the stream and clears it, after which watchPacket does
 * nothing. The capture methods and setters are synchronized, so records from different threads do
 * not interleave.
 */
package com.callazo.green.comm.bacnetsc.tools;

import com.callazo.green.addonsupport.bacnet.api.connection.WiresharkStream;
import com.callazo.green.comm.bacnetsc.common.SCUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class WiresharkWebSocketWatcher {

	private static final int BVLC_SC_CONSTANT = 0x83;
	private static final int DL_TYPE = 1;

	private WiresharkStream out;
	private File filepath = new File(".");
	/**
	 * The default name's timestamp, in yyyyMMdd_HHmmss form, is fixed when the watcher is
	 * constructed, not when capture starts.
	 */
	private String filename = "SC_capture" + makeTimePartOfName() + ".pcap";
	private Consumer<Boolean> captureStateObserver = this::defaultObserver;

	public WiresharkWebSocketWatcher()
	{
	}

	public WiresharkWebSocketWatcher(WiresharkStream stream)
	{
		this.out = stream;
	}

	public static String makeTimePartOfName()
	{
		DateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return fmt.format(new Date());
	}

	public void defaultObserver(boolean state)
	{
		SCUtil.debug("Default observer used to notify capture state change. Changed to: " + state);
	}

	public synchronized void setFilepath(File path)
	{
		this.filepath = path;
	}

	public synchronized void setFilename(String name)
	{
		this.filename = name;
	}

	public synchronized void setStateChangeObserver(Consumer<Boolean> stateChangeObserver)
	{
		captureStateObserver = stateChangeObserver;
	}

	/**
	 * Convert a short into a byte array
	 */
	private static byte[] shortToByteArray(short value)
	{
		int length = 2;
		byte[] xs = new byte[length];
		int i = 0;
		// Most significant byte first: length drops to 1 before the first shift, so 0x0102 gives
		// {0x01, 0x02}.
		while (length-- != 0) {
			xs[i++] = (byte) (value >> (length * 8));
		}
		return xs;
	}

	/**
	 * Same big-endian order as shortToByteArray, e.g. 0x0A0B0C0D gives {0x0A, 0x0B, 0x0C, 0x0D}.
	 */
	private static byte[] intToByteArray(int value)
	{
		int length = 4;
		byte[] xs = new byte[length];
		int i = 0;
		while (length-- != 0) {
			byte b = (byte) (value >> (length * 8));
			xs[i++] = b;
		}
		return xs;
	}

	/**
	 * Returns the next free index, so callers chain the result as a write cursor.
	 */
	private int addIntToArray(int value, byte[] buffer, int destStart)
	{
		byte[] tmp = intToByteArray(value);
		System.arraycopy(tmp, 0, buffer, destStart, tmp.length);
		return destStart + tmp.length;
	}

	private int addShortToArray(short value, byte[] buffer, int destStart)
	{
		byte[] tmp = shortToByteArray(value);
		System.arraycopy(tmp, 0, buffer, destStart, tmp.length);
		return destStart + tmp.length;
	}

	/**
	 * Fields are magic, version 2.4, zero time zone and accuracy, snapshot length 65535 and the
	 * link type from dlType, 24 bytes in all. A reader infers from the big-endian magic that the
	 * other fields are big-endian too.
	 */
	private byte[] wiresharkHeader(int dlType)
	{
		int magicNumber = 0xA1B2C3D4; // decimal -1582119980
		short versionMajor = 2;
		short versionMinor = 4;
		int timezone = 0;
		int sigfigs = 0;
		int snaplen = (64 * 1024) - 1;
		int network = dlType;
		byte[] lpBuffer = new byte[24];
		int pktlen = 0;
		pktlen = addIntToArray(magicNumber, lpBuffer, pktlen);
		pktlen = addShortToArray(versionMajor, lpBuffer, pktlen);
		pktlen = addShortToArray(versionMinor, lpBuffer, pktlen);
		pktlen = addIntToArray(timezone, lpBuffer, pktlen);
		pktlen = addIntToArray(sigfigs, lpBuffer, pktlen);
		pktlen = addIntToArray(snaplen, lpBuffer, pktlen);
		pktlen = addIntToArray(network, lpBuffer, pktlen);
		return lpBuffer;
	}

	/**
	 * Seconds and microseconds of the current time, then frameSize as both captured and original
	 * length; 1234567 ms gives 1234 s and 567000 µs.
	 */
	private byte[] wiresharkPacketTime(int frameSize)
	{
		long time = System.currentTimeMillis();
		int tsSec = (int) (time / 1000);
		int tsUsec = (int) ((time % 1000) * 1000);
		byte[] pheader = new byte[16];
		int pktlen = 0;
		pktlen = addIntToArray(tsSec, pheader, pktlen);
		pktlen = addIntToArray(tsUsec, pheader, pktlen);
		pktlen = addIntToArray(frameSize, pheader, pktlen);
		pktlen = addIntToArray(frameSize, pheader, pktlen);
		return pheader;
	}

	/**
	 * Bytes 0-5 come from dest and 6-11 from source; addresses shorter than six bytes are
	 * zero-padded, bytes past the sixth are dropped, and bytes 12-13 hold 0xFFFF.
	 */
	public byte[] wiresharkPacketDatagramHeader(byte[] dest, byte[] source)
	{
		byte[] header = new byte[14];
		for (int i = 0; i < 6; i++) {
			if (dest.length > i) {
				header[i] = dest[i];
			} else {
				header[i] = 0;
			}
		}
		for (int i = 6; i < 12; i++) {
			if (source.length > (i - 6)) {
				header[i] = source[i - 6];
			} else {
				header[i] = 0;
			}
		}

		int pktindex = 12;
		addShortToArray((short) 0xFFFF, header, pktindex);

		return header;
	}

	public synchronized void watchPacket(@NotNull byte[] source, @NotNull byte[] destination, @NotNull ByteBuffer packet)
	{
		if (out == null) {
			return; // If not open, what the heck are we doing here...
		}

		// With 100 payload bytes the record header declares 100 + 1 + 14 = 115.
		int size = packet.remaining();

		byte[] pheader = wiresharkPacketTime(size + 1 + 14); // 1 for BVLC-SC addition; and 14 size for datagram header

		byte[] header = wiresharkPacketDatagramHeader(destination, source); // devices MAC's

		try {
			out.write(pheader);
			out.write(header);
			byte[] bvlcScType = {(byte) BVLC_SC_CONSTANT}; // signedness issues on writing to byteArray that necessitates this extra step :-/
			out.write(bvlcScType); // add in the bvlc-sc identifier
			// Copies from index 0 of the backing array whatever the buffer's position, taking
			// remaining() bytes.
			out.write(packet.array(), 0, size);
			// If the closer fires, it calls stopWatcher on this thread; the monitor is reentrant,
			// so that call proceeds and leaves out null.
			out.checkClose(); // will stop watcher if data limit reached
		} catch (IOException e) {
			// A write failure ends the capture, and later packets are dropped.
			SCUtil.error("Stopping SC Wireshark watcher due to: " + e.getMessage());
			stopWatcher();
		}
	}

	// start watcher used default buffered size and no max file limit
	public synchronized void startWatcher() throws IOException
	{
		// -1 disables the size limit, which in BufferedFileLimitingOutputStream also means
		// unbuffered writes flushed per record.
		startWatcher(512000, -1L);
	}

	// the stream's closer stops the watcher once the size limit is reached
	public synchronized void startWatcher(int bufferSize, long maxFileSize) throws IOException
	{
		// A stream passed to the constructor is kept; otherwise FileOutputStream without append
		// truncates any existing file content.
		if (out == null) {
			File file = openFile(filepath, filename);

			out = new BufferedFileLimitingOutputStream(file, new FileOutputStream(file), bufferSize, aVoid -> stopWatcher(), maxFileSize);
		}

		captureStateObserver.accept(true);

		// The global header has to precede every record that watchPacket writes.
		byte[] wHeader = wiresharkHeader(DL_TYPE);

		out.write(wHeader);
	}

	public synchronized void stopWatcher()
	{
		// The observer hears false even when no capture is open.
		captureStateObserver.accept(false);

		if (out != null) {
			try {
				// Close errors are ignored so that out is cleared regardless.
				out.closeStream();
			} catch (IOException ignore) {

			}
			out = null;
		}
	}

	private File openFile(File path, String fileName) throws IOException {

		File file = new File(path, fileName);

		// An existing file is reused; createNewFile returning false is reported as an IOException
		// naming the absolute path.
		if (!file.exists())
		{
			boolean created = file.createNewFile();
			if (!created)
			{
				throw new IOException("Could not create file." + file.getAbsolutePath());
			}
		}

		return file;
	}
}
