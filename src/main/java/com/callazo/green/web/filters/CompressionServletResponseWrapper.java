/*
 * A response wrapper that routes the body through a gzip stream. The first call to getOutputStream
 * or getWriter creates one CompressionResponseStream, which is reused after that. A writer, if
 * requested, wraps that same stream in the response's character encoding. finishResponse must be
 * called after the chain has written, so the writer or stream is closed and the compressed data is
 * finished.
 */
package com.callazo.green.web.filters;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CompressionServletResponseWrapper extends HttpServletResponseWrapper {

    /**
     * threshold is passed to the stream as its gzip buffer size.
     */
    public CompressionServletResponseWrapper(HttpServletResponse response, int threshold) {
        super(response);
        this.threshold = threshold;
        this.response = response;
    }

    protected HttpServletResponse response = null;
    protected static final String info = "CompressionServletResponseWrapper";
    protected ServletOutputStream stream = null;
    protected PrintWriter writer = null;
    protected int threshold = 0;
    private int debug = 0;

    public void setDebugLevel(int debug) {
        this.debug = debug;
    }

    /**
     * The declared length is dropped, since it would not match the gzip output.
     */
    public void setContentLength(int length) {
    }

    public void finishResponse() {
        try {
            // Closing the writer flushes its encoder and closes the stream beneath it, so only one
            // of the two is closed.
            if (writer != null) {
                writer.close();
            } else {
                if (stream != null) {
                    stream.close();
                }
            }
        }
        catch (IOException | IllegalStateException e) {
        }
    }

    @Override
	public ServletOutputStream getOutputStream() throws IOException {

        if (stream == null) {
            stream = new CompressionResponseStream(response, threshold);
            ((CompressionResponseStream)stream).setDebugLevel(debug);
        }


        return (stream);


    }

    public PrintWriter getWriter() throws IOException {


        if (writer == null) {
            String charEnc = response.getCharacterEncoding();

            // A null encoding falls back to the platform default charset used by
            // PrintWriter(OutputStream).
            if (charEnc != null)
                writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charEnc));
            else
                writer = new PrintWriter(getOutputStream());
        }


        return (writer);


    }

}
