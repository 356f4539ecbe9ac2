/*
 * Exposes one BACnet file object that is backed by a single file on disk, and serves stream-access
 * reads and writes for it. The constructor only records the directory and the naming. init() must
 * run before any property or file access, because it creates the backing file and the FileContents
 * helper that every size, date, read and write call goes through. Reads and writes are serialized
 * on one monitor, and each read is capped by getMaxFileReadSize. Each write clears the archive
 * flag and refreshes the modification date, unless a client has set that date explicitly.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.AtomicReadFileResult;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.bacnet.protocol.IFileHandler;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Represents a BACnet File Object
 *
 * The only supported file access method is Stream.
 *
 * Because this is backed by a single file, the file related properties are:
 * - - Modification_Date: the last time the file was written to
 * - - File_Size:         how large the file is in bytes
 */
public class FileObject implements IBACnetObject, IFileHandler{
    private static final CJTrace trace = new CJTrace(FileObject.class);

    private int objid = -1;
    private String name = "File";
    private String desc = "File Object";
    private String file_type = "";
    /**
     * Set when a client writes Modification_Date; while it is true, writeFile leaves the file's
     * timestamp alone instead of stamping the current time.
     */
    private boolean forced_modification_date = false;
    private boolean archive = false;
    private boolean read_only = false;
    private final int file_access_method = 1; //STREAM

    private File filePath = null;
    /**
     * Lock shared by readFile and writeFile, so that reads and writes made through those two
     * methods do not interleave.
     */
    private final Object dataBufferMonitor = new Object();
    private FileContents fileContents = null;

    /**
     * Instantiate a File Object
     *
     * - the pathname is the backing file's directory on disk
     * @param pathname the directory on the file system
     * @param filename the name used to derive the file type
     * @param instance Points to which file on the device this will be
     */
    public FileObject(String pathname, String filename, int instance) {
        // The object identifier combines the file object type with the instance, and the same
        // instance forms the default name; for example, instance 5 gives File_5.
        objid = BACnet.makeObjid(BACnet.OBJECT_TYPE_FILE, instance);
        // file_type is set once here and becomes the prefix of the backing file's name in
        // openFile.
        file_type = sanitizeName(filename);
        name = "File_" + instance;
        // pathname is a directory; the actual file inside it is only resolved and created by
        // init().
        filePath = new File(pathname);
    }

    /**
     * Derives the file type from the filename; currently always "x"
     * @param filename
     * @return
     */
    private String sanitizeName(String filename) {
        // Returns "x" for any filename, so every object reports file type x and every backing file
        // name starts with x_.
        return "x";
    }

    public void init() throws IOException {
        // The backing file's name uses file_type and name as they are at this moment, so a later
        // setObjectName does not rename the file.
        File backingFile = this.openFile(filePath);
        // Passing a method reference lets FileContents ask for the read cap on each read instead
        // of taking the value once.
        fileContents = new FileContents(backingFile, this::getMaxFileReadSize);

    }

    public long getMaxFileReadSize() {
        // Upper bound on the bytes returned by one read. A request for 200000 bytes from offset 0
        // of a 200000-byte file returns 171250 bytes with end of file false; the next read from
        // 171250 returns the remaining 28750 bytes with end of file true.
        return 171250L;
    }

    public void start() {
    }

    /**
     * See if a property is supported
     */
    private boolean propertySupported(int propid) {
        // Linear scan over the required and optional ids; decodeProperty uses it to tell a known
        // but unwritable property from an unknown one.
        int propidarray[] = getAllPropids();
        for (int i = 0; i < propidarray.length; i++)
            if (propidarray[i] == propid)
                return true;
        return false;
    }

    public void stop() {

    }

    @Override
    public int getObjid() {
        return objid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int[] getAllPropids() {
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }

    private final int requiredPropidArray[] = {
            BACnet.PROPERTY_ID_OBJECT_IDENTIFIER,
            BACnet.PROPERTY_ID_OBJECT_NAME,
            BACnet.PROPERTY_ID_OBJECT_TYPE,
            BACnet.PROPERTY_ID_PROPERTY_LIST,
            BACnet.PROPERTY_ID_FILE_TYPE,
            BACnet.PROPERTY_ID_FILE_SIZE,
            BACnet.PROPERTY_ID_MODIFICATION_DATE,
            BACnet.PROPERTY_ID_ARCHIVE,
            BACnet.PROPERTY_ID_READ_ONLY,
            BACnet.PROPERTY_ID_FILE_ACCESS_METHOD
    };
    private final int optionalPropidArray[] = {
            BACnet.PROPERTY_ID_DESCRIPTION,
            BACnet.PROPERTY_ID_PROFILE_NAME
    };

    @Override
    public int[] getRequiredPropids() {
        return requiredPropidArray;
    }

    @Override
    public int[] getOptionalPropids() {
        return optionalPropidArray;
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case BACnet.PROPERTY_ID_OBJECT_IDENTIFIER:
                p.encodeObjectId(-1, objid);
                break;
            case BACnet.PROPERTY_ID_OBJECT_NAME:
                p.encodeCharacterString(-1, name, (byte) 0);
                break;
            case BACnet.PROPERTY_ID_DESCRIPTION:
                p.encodeCharacterString(-1, desc, (byte) 0);
                break;
            case BACnet.PROPERTY_ID_OBJECT_TYPE:
                p.encodeEnumerated(-1, BACnet.OBJECT_TYPE_FILE);
                break;
            case BACnet.PROPERTY_ID_PROPERTY_LIST:
                // Returns instead of breaking, so the array index check below is skipped for this
                // property and the index is passed on to ObjectHelper.
                new ObjectHelper(this, "", BACnet.getObjidInstance(getObjid())).encodePropertyListProperty(p, index);
                return;
            case BACnet.PROPERTY_ID_PROFILE_NAME:
                //FIXME hardcoded
                p.encodeCharacterString(-1, "Profile Name", (byte) 0);
                break;
            case BACnet.PROPERTY_ID_FILE_TYPE:
                p.encodeCharacterString(-1, file_type, (byte) 0);
                break;
            case BACnet.PROPERTY_ID_FILE_ACCESS_METHOD:
                // Always use Stream
                p.encodeEnumerated(-1, file_access_method);
                break;
            case BACnet.PROPERTY_ID_FILE_SIZE:
                // The size is narrowed to int before encoding; it comes from FileContents.getSize,
                // which gives 0 when the backing file does not exist.
                int fileSize = (int) this.getFileSize();
                p.encodeUnsigned(-1, fileSize);
                break;
            case BACnet.PROPERTY_ID_MODIFICATION_DATE:
                // A missing backing file yields a Date at epoch 0 from FileContents.
                CJTimeStamp modification_date = new CJTimeStamp(fileContents.getModificationDate());
                p.encodeDateTime(-1, modification_date);
                break;
            case BACnet.PROPERTY_ID_ARCHIVE:
                p.encodeBoolean(-1, archive);
                break;
            case BACnet.PROPERTY_ID_READ_ONLY:
                p.encodeBoolean(-1, read_only);
                break;
            default:
                // Any property id not handled by a case above, including ids this object never
                // lists, is reported as unknown.
                throw new BACnetErrorException(
                        BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                        "", -1,
                        objid, propid, index, -1);
        }
        // None of the properties are arrays
        if (index != -1)
            throw new BACnetErrorException(
                    BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    "", -1,
                    objid, propid, index, -1);
    }

    public void setObjectName(String name) {
        this.name = name;
    }

    /**
     * Set the size of the file
     * This will result in a discarding of the old file
     * @param fileSize
     */
    public void setFileSize(long fileSize) {
        try {
            // The existing file is deleted first, so resizing discards all previous content and
            // the new file holds only zeros up to the requested size.
            Files.deleteIfExists(fileContents.getBackingFile().toPath());
            try (SeekableByteChannel outputChannel = Files.newByteChannel(fileContents.getBackingFile().toPath(), EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.SYNC))) {
                // For a positive size the channel is positioned one byte before the end; for
                // example, size 10 positions at 9, and writing one zero byte there makes the file
                // exactly 10 bytes long. For size 0 nothing is written and the file is left empty.
                SeekableByteChannel outputChannelOffset = outputChannel.position(fileSize > 0 ? fileSize - 1 : fileSize);
                if (fileSize > 0) {
                    outputChannelOffset.write(ByteBuffer.allocate(1).put((byte) 0).flip());
                }
            }
        }catch(IOException e){
            // The IOException is wrapped in an unchecked exception, so a failed resize reaches
            // decodeProperty callers as a RuntimeException rather than as a BACnet error.
            throw new RuntimeException(e);
        }
    }

    /**
     * Set the file's modification date
     * @param mod_date
     */
    public void setModification_date(long mod_date) {

        // Working in a GMT calendar keeps the instant unchanged through the LocalDateTime step
        // below, because FileContents converts the value back using UTC.
        final Calendar cal = new GregorianCalendar( TimeZone.getTimeZone("GMT") );
        cal.setTime(new Date(mod_date));
        // Milliseconds are dropped, so 1500 ms becomes 1000 ms and the stored timestamp has
        // whole-second precision.
        cal.set(Calendar.MILLISECOND, 0);
        long gmtdate = cal.getTimeInMillis();

        System.out.println( "Set Date on " + BACnet.intToDisplayString(objid) + new Date(gmtdate) );

        LocalDateTime modificationDate = LocalDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
        // FileContents changes the timestamp only if the backing file exists, but the forced flag
        // is set either way, which stops writeFile from restamping the date.
        fileContents.setModificationDate(modificationDate);
        forced_modification_date = true;

    }

    public long getModification_date() {
        // Milliseconds since the epoch, or 0 when the backing file is missing.
        return fileContents.getModificationDate().getTime();
    }

    /**
     * Get the file size as a count of bytes
     * @return the file size in bytes
     */
    public long getFileSize() {
        return fileContents.getSize();
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {
            // Only Archive, File_Size, Modification_Date and Object_Name are accepted for writing
            // here.
            case BACnet.PROPERTY_ID_ARCHIVE:
                this.archive = p.decodeBoolean(-1);
                break;
            case BACnet.PROPERTY_ID_FILE_SIZE:
                long tmp_file_size = p.decodeUnsigned(-1);
                // Writing File_Size recreates the backing file at the new length and discards its
                // previous content.
                this.setFileSize(tmp_file_size);
                break;
            case BACnet.PROPERTY_ID_MODIFICATION_DATE:
                CJTimeStamp tmp_mod_date = p.getAsnBuffer().decodeDateTime(-1);
                this.setModification_date(tmp_mod_date.getDate().getTime());
                break;
            case BACnet.PROPERTY_ID_OBJECT_NAME:
                String tmp_obj_name = p.decodeCharacterString(-1);
                // Changes only the reported name; once init() has run, the backing file keeps the
                // name it was created with.
                this.name = tmp_obj_name;
                break;
            default:
                // A listed property that is not writable gets write access denied; any other id is
                // unknown.
                if (propertySupported(propid))
                    throw new BACnetErrorException(
                            BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
                            "", -1, objid, propid, index, -1);
                else
                    throw new BACnetErrorException(
                            BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                            "", -1, objid, propid, index, -1);
        }

        // None of the properties are arrays
        if (index != -1)
            throw new BACnetErrorException(
                    BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                    "", -1,
                    objid, propid, index, -1);

    }

    @Override
    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {
        // No property of this object is a list, so both list element services are refused.
        throw new BACnetErrorException(
                BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                "", -1,
                objid, propid, index, -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {
        throw new BACnetErrorException(
                BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                "", -1,
                objid, propid, index, -1);
    }


    @Override
    public String tsProperty(int propid, int index) {
        switch (propid) {
            case BACnet.PROPERTY_ID_OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(objid);
            case BACnet.PROPERTY_ID_OBJECT_NAME:
                return name;
            case BACnet.PROPERTY_ID_DESCRIPTION:
                return desc;
            case BACnet.PROPERTY_ID_OBJECT_TYPE:
                return "file";
            case BACnet.PROPERTY_ID_PROFILE_NAME:
                return "profile name";
            case BACnet.PROPERTY_ID_FILE_TYPE:
                return file_type;
            case BACnet.PROPERTY_ID_MODIFICATION_DATE:
                // Date.toString formats the timestamp in the JVM's default time zone.
                return new Date(getModification_date()).toString();
            case BACnet.PROPERTY_ID_ARCHIVE:
                return (archive ? "true" : "false");
            case BACnet.PROPERTY_ID_READ_ONLY:
                return (read_only ? "true" : "false");
            case BACnet.PROPERTY_ID_FILE_ACCESS_METHOD:
                return "stream";
            default:
                return "(unknown property)";
        }
    }


    //region Backing file
    private File openFile(File path) throws IOException {
        File file = null;
        // With the constructor's defaults, instance 5 gives x_File_5.bin inside the configured
        // directory.
        String pathFileName = this.file_type + "_" + this.name + ".bin";
        try {

            file = new File(path, pathFileName);

            if (!file.exists()) {
                // createNewFile returns false if the file appeared between the exists check and
                // this call, and that case is treated as a failure.
                boolean created = file.createNewFile();
                if (!created) {
                    throw new IOException("Could not create file." + file.getAbsolutePath());
                }
                // A date forced before the file existed is replaced by the current time when the
                // file is created. The flag is then cleared, so later writes stamp the date again.
                if (this.forced_modification_date) {
                    file.setLastModified(new Date().getTime());
                    forced_modification_date = false;
                }
            }
        } catch (IOException io) {
            // The stack trace is printed, and the same exception is rethrown to the caller of
            // init().
            io.printStackTrace();
            throw io;
        }
        return file;
    }
    //endregion

    @Override
    public String toString() {
        return BACnet.intToDisplayString(objid);
    }

    @Override
    public AtomicReadFileResult readFile(int start, int count) throws BACnetException {
        boolean endOfFile = false;

        // Before init() there is no backing store, so the read is refused with an invalid file
        // start position error.
        if (this.fileContents == null) {
            throw new BACnetErrorException(
                    BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_INVALID_FILE_START_POSITION,
                    null, -1, objid, -1, -1, -1);
        }

        int newCount = count;
        System.out.println("ReadFile: " + start + " " + count);
        try {
            byte[] bytes;
            synchronized (dataBufferMonitor) {
                // getContents clamps start and count to the file and to the read cap; a start at
                // or past the end returns no bytes with end of file true.
                FileContents.ReadFileResult readResult = this.fileContents.getContents(start, newCount);
                bytes = readResult.getByteStream();
                endOfFile = readResult.isEndOfFile();
            }
            System.out.println("EOF=" + endOfFile);
            // The reply echoes the caller's start rather than the position that FileContents used
            // for the read.
            return new AtomicReadFileResult(endOfFile, start, bytes);
        }catch(IOException e){
            throw new BACnetErrorException(
                    BACnetErrorException.ERROR_SERVICES,
                    BACnetErrorException.ERROR_OTHER,
                    e.getMessage(), -1, -1, -1, -1, -1);
        }
    }

    @Override
    public int writeFile(int start, byte[] data) throws BACnetException {
        synchronized (dataBufferMonitor) {
            try {
                // Writes go straight to writeFileOffset without the length check in
                // FileContents.setContents, so data may extend the file past its current end.
                // fileContents must already have been set by init().
                this.fileContents.writeFileOffset(start, data);
                // Clear archive flag to indicate changed content
                archive = false;

                // Unless a client has forced a date, each write stamps the current time as the
                // modification date.
                if (!this.forced_modification_date) {
                    //FIXME timezone is hardcoded as GMT
                    LocalDateTime now = LocalDateTime.ofInstant(new Date().toInstant(), TimeZone.getTimeZone("GMT").toZoneId());
                    fileContents.setModificationDate(now);
                }
            }catch(IOException ex){
                throw new BACnetErrorException(
                        BACnetErrorException.ERROR_SERVICES,
                        BACnetErrorException.ERROR_OTHER,
                        ex.getMessage(), -1, -1, -1, -1, -1);
            }
        }

        // The start offset is returned unchanged as the position of the written data.
        return start;
    }
}
