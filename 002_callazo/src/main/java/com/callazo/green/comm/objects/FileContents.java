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
 * Utility class for managing the contents of a File
 *
 * This class handles reading and writing the file's contents
 *  on the file system
 *
 */
public class FileContents {

    /**
     * A handle to the file on the file system
     */
    private final File backingFile;
    /**
     * Read on every getContents call, so the cap can change without a new instance; the value is
     * narrowed with intValue.
     */
    private final Supplier<Long> MAX_FILE_READ_SIZE;

    public FileContents(File backingFile, Supplier<Long> maxFileReadSize) {
        this.backingFile = backingFile;
        this.MAX_FILE_READ_SIZE = maxFileReadSize;
    }

    /**
     * A missing file reports the epoch, new Date(0), not an error.
     */
    public Date getModificationDate(){
        long date = 0;
        // If the file exists - use its modification date
        if(backingFile.exists()) {
            date = backingFile.lastModified();
        }
        return new Date(date);
    }
    public void setModificationDate(LocalDateTime modificationDate){

        if(backingFile.exists()) {
            // The local date-time is read as UTC; when the file does not exist nothing happens.
            backingFile.setLastModified(modificationDate.toInstant(ZoneOffset.UTC).toEpochMilli());
        }
    }

    /**
     * Get the reported size of the file
     */
    public long getSize(){
        if(backingFile.exists()) {
            return backingFile.length();
        }
        return 0;
    }

    /**
     * Write data to the file, overwriting any existing data
     * @param start where in the file the writing will begin
     * @param count How many bytes will be written
     * @param data The byte stream of data to be written
     * @param allowAppend If true, the data may extend past the current end of the file
     * @throws IOException
     */
    public void setContents(int start, int count, byte[] data, boolean allowAppend)
            throws IOException{
        // An append is a write without the bounds check
        if(!allowAppend){
            // This is the bounds-checked overload; count is used only for that check, and the
            // whole data array is written.
            setContents(start, count, data);
        }else{
            // No bounds check here, so writing past the end extends the file.
            writeFileOffset(start, data);
        }

    }

    /**
     * Write data to the file, staying within the current length of the file
     * @param start where in the file the writing will begin
     * @param count How many bytes will be written
     * @param data The byte stream of data to be written
     * @throws IOException
     */
    public void setContents(int start, int count, byte[] data)
            throws IOException{
        // Example: length 100, start 90, count 10 passes (100 is not > 100); count 11 throws
        // BufferOverflowException.
        int length = (int) this.backingFile.length();
        //Check that the data from 'start' to 'end' is within bounds
        if((start + count) > length ){
            throw new BufferOverflowException();
        }
        writeFileOffset(start, data);
    }

    /**
     * Get the file contents, or some part thereof
     * @param start where in the file the reading will begin
     * @param count how many bytes will be read
     * @return A data structure containing end of file flag, file start and the content read
     * @throws IOException
     */
    public ReadFileResult getContents(int start, int count) throws IOException{

        // File.length gives 0 for a missing file, so reading it before the exists check does not
        // throw.
        int length = (int)backingFile.length();

        // If the file does not exist, or is empty, or start is ge end of file,
        if(!backingFile.exists() || length == 0 || start >= length) {
            // The requested start is echoed back with endOfFile true and no bytes.
            return new ReadFileResult(true,start, new byte[0]);
        }

        // A negative start is clamped to 0, and that clamped value is what the result reports.
        start = Math.max(0, start);
        // Don't read past the end of the file
        count = Math.min(count, length - start);

        // Example: with a cap of 171250, a request for 200000 bytes returns 171250, and endOfFile
        // is false if more bytes remain.
        int maxSize = MAX_FILE_READ_SIZE.get().intValue();

        if (count > maxSize){
            count = maxSize;
        }

        byte[] data = readFileOffset(start, count);
        // Example: length 1000, start 900, count 100 gives 1000 >= 1000, so endOfFile is true.
        boolean endOfFile = start + count >= backingFile.length();

        System.out.println("EOF=" + endOfFile + " length=" + backingFile.length() + " start=" + start + " " + count);
        return new ReadFileResult(endOfFile, start, data);
    }



    //region Internal Logic
    protected byte[] readFileOffset(int start, int count) throws IOException{
        // One read call is made; a result of 0 or -1 bytes yields an empty array instead of count
        // zeros.
        byte[] content = new byte[count];
        byte[] result;
        try(RandomAccessFile raf = new RandomAccessFile(backingFile, "r")){
            raf.seek(start);
            int bytesRead = raf.read(content);
            if(bytesRead <= 0){
                result = new byte[] {};
            }else {
                result = content;
            }
            return result;
        }
    }



    protected void writeFileOffset(int start, byte[] content) throws IOException{
        // Mode "rw" creates the file if it does not exist.
        try(RandomAccessFile raf = new RandomAccessFile(backingFile, "rw")){
            raf.seek(start);
            raf.write(content);
        }
    }
    //endregion

    public File getBackingFile() {
        return backingFile;
    }

    //region boiler plate
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileContents that = (FileContents) o;
        // Equality and hashCode use only the backing file; the size supplier is ignored.
        return Objects.equals(backingFile, that.backingFile);
    }

    @Override
    public int hashCode() {

        return Objects.hash(backingFile);
    }

    @Override
    public String toString() {
        return "FileContents{" +
                "backingFile=" + backingFile +
                '}';
    }

    //endregion

    public static class ReadFileResult{
        /**
         * byteStream keeps the caller's array as given; it is not copied here or on return.
         */
        private final boolean endOfFile;
        private final int fileStartPosition;
        private final byte[] byteStream;

        public ReadFileResult(boolean endOfFile, int fileStartPosition, byte[] data) {

            this.endOfFile = endOfFile;
            this.fileStartPosition = fileStartPosition;
            this.byteStream = data;
        }

        public boolean isEndOfFile() {
            return endOfFile;
        }

        public int getFileStartPosition() {
            return fileStartPosition;
        }

        public byte[] getByteStream() {
            return byteStream;
        }



        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ReadFileResult that = (ReadFileResult) o;
            // Arrays.equals compares contents, matching the Arrays.hashCode used in hashCode.
            return endOfFile == that.endOfFile &&
                    fileStartPosition == that.fileStartPosition &&
                    Arrays.equals(byteStream, that.byteStream);
        }

        @Override
        public int hashCode() {

            int result = Objects.hash(endOfFile, fileStartPosition);
            result = 31 * result + Arrays.hashCode(byteStream);
            return result;
        }

        @Override
        public String toString() {
            return "ReadFileResult{" +
                    "endOfFile=" + endOfFile +
                    ", fileStartPosition=" + fileStartPosition +
                    ", byteStream=" + Arrays.toString(byteStream) +
                    '}';
        }
    }
}
