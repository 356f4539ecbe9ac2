/*
 * Slows a servlet response down to a simulated modem speed. Output taken through either
 * getOutputStream or getWriter goes into one ThrottledOutputStream. After each write, that stream
 * flushes the real stream and sleeps for as long as the bytes would take at
 * ModemSimulatorFilter.speed. The stream is created lazily, and only one of the stream or the
 * writer may be used per response. finishResponse pushes out any text the writer still buffers.
 */
package com.callazo.green.web.filters;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper of ModemSimulatorFilter: everything written to the response is passed on no
 * faster than a modem of ModemSimulatorFilter.speed Kbit/s would carry it.
 */
public class ModemSimulatorResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Used only in the debug message that finishResponse prints.
     */
    private final String name;
    private ThrottledOutputStream stream = null;
    private PrintWriter writer = null;

    public ModemSimulatorResponseWrapper(HttpServletResponse response, String name) {
        super(response);
        this.name = name;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // The servlet API lets a response use either the byte stream or the writer, never both, so
        // the wrapper enforces that here and in getWriter.
        if (writer != null) {
            throw new IllegalStateException("getWriter() has already been called for this response");
        }
        if (stream == null) {
            stream = new ThrottledOutputStream(getResponse().getOutputStream());
        }
        return stream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer != null) {
            return writer;
        }
        if (stream != null) {
            throw new IllegalStateException("getOutputStream() has already been called for this response");
        }
        // The writer wraps a throttled stream of its own, so text output is slowed down as well.
        stream = new ThrottledOutputStream(getResponse().getOutputStream());
        // The response's character encoding picks the bytes. The PrintWriter does not autoflush,
        // so text waits in the OutputStreamWriter buffer until it is flushed.
        writer = new PrintWriter(new OutputStreamWriter(stream, getCharacterEncoding()));
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        // The writer is flushed first so its buffered characters reach the throttled stream before
        // the wrapped response flushes its own buffer.
        if (writer != null) {
            writer.flush();
        } else if (stream != null) {
            stream.flush();
        }
        super.flushBuffer();
    }

    /**
     * Flushes what is still buffered, so the whole response goes out at the simulated speed.
     */
    public void finishResponse() {
        // Flushing the writer encodes the characters it still holds and writes them through the
        // throttled stream, so they are counted and delayed too.
        if (writer != null) {
            writer.flush();
        }
        if (stream != null) {
            try {
                stream.flush();
            } catch (IOException e) {
                // the client went away
            }
            // When debug is above 1, this prints the total bytes counted, which includes bytes
            // written while speed was 0 or less.
            if (ModemSimulatorFilter.debug > 1) {
                System.out.println("ModemSimulator sent " + stream.count + " bytes of " + name);
            }
        }
    }

    /**
     * Writes through to the real stream, sleeping after each write for as long as the bytes would
     * take at the simulated speed (speed Kbit/s = speed * 125 bytes per second).
     */
    private static class ThrottledOutputStream extends ServletOutputStream {
        private final ServletOutputStream target;
        /**
         * Running total of bytes passed to the target. delay increments it before it checks the
         * speed.
         */
        long count = 0;

        ThrottledOutputStream(ServletOutputStream target) {
            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            target.write(b);
            delay(1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            target.write(b, off, len);
            delay(len);
        }

        @Override
        public void flush() throws IOException {
            target.flush();
        }

        private void delay(int bytes) throws IOException {
            count += bytes;
            // The speed is read on every write, so a change made to the filter's speed affects
            // responses already in progress.
            int speed = ModemSimulatorFilter.speed;
            if (speed <= 0) {
                return;
            }
            // One Kbit/s is 125 bytes per second. For example, 1000 bytes at speed 56 gives
            // 1000000 / 7000 = 142 ms. Integer division truncates, so 1 byte at speed 56 gives 0
            // ms and no sleep. The long arithmetic keeps bytes * 1000 from overflowing an int.
            long millis = (bytes * 1000L) / (speed * 125L);
            if (millis > 0) {
                // The bytes are flushed before the pause so the client receives them first, the
                // way a slow link would deliver them.
                target.flush();
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is turned into an
                    // IOException, so callers further up can still see it.
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted", e);
                }
            }
        }

        @Override
        public boolean isReady() {
            return target.isReady();
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            target.setWriteListener(writeListener);
        }
    }
}
