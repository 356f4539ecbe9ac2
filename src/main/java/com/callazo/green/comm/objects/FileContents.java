package com.callazo.green.comm.objects;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferOverflowException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Wraps one file on disk. Each read or write opens and closes the file itself, so no handle is
 * held between calls. Equality and hash depend only on the backing file.
 */
public class FileContents
{
    private final File                backingFile;
    /**
     * Read again on every getContents call, so a changed limit applies to the next read.
     */
    private final Supplier<Long>      MAX_FILE_READ_SIZE;

    /**
     * @param backingFile the file on disk where the data is stored
     * @param maxFileReadSize supplies the largest number of bytes returned by a single read
     */
    public FileContents(final File backingFile, Supplier<Long> maxFileReadSize)
    {
        this.backingFile = backingFile;
        this.MAX_FILE_READ_SIZE = maxFileReadSize;
    }

    /**
     * Returns the epoch instant (1970-01-01T00:00Z) when the file does not exist.
     */
    public Date getModificationDate()
    {
        long date = 0;

        if (backingFile.exists()) {
            // Only millisecond resolution is available from File.lastModified()
            date = backingFile.lastModified();
        }
        return new Date(date);
    }
    public void setModificationDate(LocalDateTime modificationDate)
    {
        if ( backingFile.exists()) {
            // The LocalDateTime is taken as UTC, so callers must pass a UTC wall-clock value.
            // Nothing happens if the file is missing.
            backingFile.setLastModified((modificationDate.toInstant(ZoneOffset.UTC).toEpochMilli()));
        }
    }
    /**
     * A missing file reports 0, the same as an empty one.
     */
    public long getSize()
    {
        if (backingFile.exists())
            return backingFile.length();
        else
            return 0;
    }

    /**
     * With allowAppend the size check is skipped and a write past the end extends the file. In
     * both paths all of data is written, whatever count says.
     */
    public void setContents(int start, int count, byte[] data, boolean allowAppend) throws IOException
    {

        if (!allowAppend)
            setContents(start, count, data);
        else
            writeFileOffset(start, data);
    }

    public void setContents(int start, int count, byte[] data) throws IOException
    {

        int length = (int) backingFile.length();

        // A write must end within the current length. For example, length 100, start 90, count 20
        // gives 110 > 100 and throws.
        if (start + count > length) throw new BufferOverflowException();
        writeFileOffset(start, data);
    }

    /**
     * @param start offset into data, needs to be up to file length (not larger)
     * @param count of the requested bytes to retrive
     * @return Safe minimum file data based on {@code start}, {@code count} and the maximum file size to be read
     */
    public ReadFileResult getContents(int start, int count) throws IOException
    {
        int length = (int) backingFile.length();

        // Check for empty file or start past end of file
        if ( !(backingFile.exists()) || (length == 0) || (start >= length) )
            return  new ReadFileResult(true, start, new byte[0]);

        // start will not exceed file (or be negative)
        start = Math.max(0, start);
        // making end point safe based on file and max file read size

        count = Math.min(count, length - start);

        // Worked example: length 1000, start 200, count 5000 becomes min(5000, 800) = 800. With a
        // max of 500 it becomes 500, and EOF is false because 700 < 1000.
        int maxSize = MAX_FILE_READ_SIZE.get().intValue();
        count = (count > maxSize) ? maxSize : count;


        // get file data from file given start and count
        byte[] data = readFileOffset(start, count);



        // check for end of file
        boolean endOfFile = ((backingFile.length()) <=  (start + count));

        System.out.println("EOF=" + endOfFile + " length=" + backingFile.length()+ " start=" + start +" " + count);

        // EOF is true only when start + count reaches the length, so a read cut short by the max
        // size reports false.
        return new ReadFileResult(endOfFile, start,data);
        }

    protected byte[] readFileOffset(int start, int count) throws IOException
    {
        // A single read may fill fewer than count bytes. The array keeps its full length, with
        // zeros after the bytes read.
        byte[] content = new byte[count];


        try (RandomAccessFile raf = new RandomAccessFile(backingFile, "r"))
        {
            raf.seek(start);
            int bytesRead = raf.read(content);
            // A count of 0, or nothing left to read, gives an empty array.
            if (bytesRead <= 0)
               return new byte[0];
            return content;
        }
    }

    /**
     * A low level byte writer to the backingFile
     *
     * @param start beginning offset of the data
     * @param content of the data to write
     * @throws IOException if the writing is unsuccessful
     */
    protected void writeFileOffset(int start, byte[] content) throws IOException
    {
        // "rw" creates the file if it is missing. The write overwrites in place from start,
        // extends the file if it runs past the end, and never truncates.
        try (RandomAccessFile raf = new RandomAccessFile(backingFile, "rw"))
        {
            raf.seek(start);
            raf.write(content);
        }
    }

    public File getBackingFile()
    {
        return backingFile;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileContents that = (FileContents) o;
        return Objects.equals(backingFile, that.backingFile);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(backingFile);
    }

    @Override
    public String toString()
    {
        return "FileContents{" + "backingFile=" + backingFile + '}';
    }

    /**
     * The byte array is kept as given, with no copy. Equality and hash compare array contents.
     */
    public static class ReadFileResult
    {
        private final boolean  endOfFile;
        private final int      fileStartPosition;
        private final byte[]   byteStream;

        public ReadFileResult(boolean endOfFile, int fileStartPosition, byte[] data)
        {
            this.endOfFile = endOfFile;
            this.fileStartPosition = fileStartPosition;
            this.byteStream = data;
        }

        public boolean isEndOfFile()
        {
            return endOfFile;
        }

        public int getFileStartPosition()
        {
            return fileStartPosition;
        }

        public byte[] getByteStream()
        {
            return byteStream;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ReadFileResult that = (ReadFileResult) o;
            return endOfFile == that.endOfFile && fileStartPosition == that.fileStartPosition && Arrays.equals(byteStream, that.byteStream);
        }

        @Override
        public int hashCode()
        {
            int result = Objects.hash(endOfFile, fileStartPosition);
            result = 31 * result + Arrays.hashCode(byteStream);
            return result;
        }

        @Override
        public String toString()
        {
            return "ReadFileResult{" + "endOfFile=" + endOfFile + ", fileStartPosition=" + fileStartPosition + ", byteStream=" + Arrays.toString(byteStream) + '}';
        }
    }
}
