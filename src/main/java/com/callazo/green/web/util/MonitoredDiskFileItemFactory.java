package com.callazo.green.web.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * A commons-fileupload item factory whose items report every byte written into them to an
 * OutputStreamListener, so the progress of a multipart upload can be shown while it is parsed.
 */
public class MonitoredDiskFileItemFactory extends DiskFileItemFactory
{
    private final OutputStreamListener listener;

    public MonitoredDiskFileItemFactory(OutputStreamListener listener)
    {
        super();
        this.listener = listener;
    }

    @Override
    public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName)
    {
        // Every item gets the same listener, so the counts of all fields and files of one request
        // add up in it.
        MonitoredDiskFileItem item = new MonitoredDiskFileItem(fieldName, contentType, isFormField, fileName,
                getSizeThreshold(), getRepository(), listener);
        // The item is built here rather than by super.createItem, so the factory's default charset
        // has to be copied onto it.
        item.setDefaultCharset(getDefaultCharset());
        return item;
    }

    /**
     * A disk file item whose output stream counts the bytes written.
     */
    static class MonitoredDiskFileItem extends DiskFileItem
    {
        private final OutputStreamListener listener;

        MonitoredDiskFileItem(String fieldName, String contentType, boolean isFormField, String fileName,
                              int sizeThreshold, java.io.File repository, OutputStreamListener listener)
        {
            super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
            this.listener = listener;
        }

        @Override
        public OutputStream getOutputStream() throws IOException
        {
            // Each call wraps a new stream, and each wrapper calls startListening once more on the
            // shared listener.
            return new MonitoredOutputStream(super.getOutputStream(), listener);
        }
    }

    /**
     * Passes the bytes on and tells the listener how many went through.
     */
    static class MonitoredOutputStream extends FilterOutputStream
    {
        private final OutputStreamListener listener;

        MonitoredOutputStream(OutputStream target, OutputStreamListener listener)
        {
            super(target);
            this.listener = listener;
            // startListening runs once per stream, when it is built and before any byte is
            // written.
            listener.startListening();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // Overriding this form keeps FilterOutputStream from writing byte by byte. The
            // listener hears of the bytes only after the target has taken them, so a failing write
            // reports nothing.
            out.write(b, off, len);
            listener.bytesRead(len);
        }

        @Override
        public void write(int b) throws IOException
        {
            out.write(b);
            listener.bytesRead(1);
        }

        @Override
        public void close() throws IOException
        {
            // done is not called when super.close throws.
            super.close();
            listener.done();
        }
    }
}
