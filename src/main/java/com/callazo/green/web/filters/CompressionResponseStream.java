/*
 * A servlet output stream that gzips every byte written and sends the result to the wrapped
 * response's own output stream. The constructor adds the Content-Encoding header and opens the
 * gzip stream straight away. Readiness checks and write listeners are handed to the underlying
 * stream.
 */
package com.callazo.green.web.filters;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class CompressionResponseStream extends ServletOutputStream {
    private int debug = 0;
    private ServletOutputStream servletOutputStream;

    public CompressionResponseStream(HttpServletResponse response, int buffer) throws IOException {

        super();

        response.addHeader("Content-Encoding", "gzip");
        servletOutputStream = response.getOutputStream();
        // The buffer argument sets the gzip stream's internal buffer size in bytes.
        gzipstream = new GZIPOutputStream(servletOutputStream, buffer);

    }

    protected GZIPOutputStream gzipstream = null;

    public void setDebugLevel(int debug) {
        this.debug = debug;
    }

    @Override
	public void close() throws IOException {
        // Closing writes the gzip trailer and also closes the underlying response stream.
        gzipstream.close();
    }

    @Override
	public void flush() throws IOException {
        gzipstream.flush();
    }

    @Override
	public void write(int b) throws IOException {
        gzipstream.write(b);
    }

    @Override
	public void write(@NotNull byte[] b) throws IOException {
        gzipstream.write(b);
    }

    @Override
	public void write(@NotNull byte[] b, int off, int len) throws IOException {
        gzipstream.write(b, off, len);
    }

    @Override
    public boolean isReady() {
        // Readiness reflects the raw stream, not data still waiting in the gzip buffer.
        return servletOutputStream.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        servletOutputStream.setWriteListener(writeListener);
    }
}
