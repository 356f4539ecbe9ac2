/*
 * Reads S-record text (an S0 header, S3 data records with 32-bit addresses, an S7 terminator) from
 * a stream into one flat byte image, and writes an image back out as S-record lines. A manager
 * wraps one input stream: readSRecords pulls lines through next and parse, and collects S3 records
 * into a shared list. makeMpxImage then lays that list out relative to the first record's address.
 * getVersionDataRecord reads the same stream and can stop early, so calling it first consumes the
 * header and leaves readSRecords to resume after the match. SRecordReader runs the read and the
 * image build on its own thread and closes the manager afterwards, while SRecordVersion decodes
 * firmware version data from either a record's bytes or a module info string.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public final class SRecordManager {
    private static final CJTrace trace = new CJTrace(SRecordManager.class);

    /**
     * Selectors for getVersionRecord and getVersionRecordFromString; getVersionRecord treats any
     * value other than FIRMWARE_MAIN as boot, whereas getVersionByType matches only these two
     * values.
     */
    public static final int FIRMWARE_BOOT = 0;
    public static final int FIRMWARE_MAIN = 1;

    /**
     * Prefixes that identify a version: the first data bytes of a version S3 record, and the start
     * of a token in a module info string.
     */
    final static String FIRMWARE_MAIN_STR = "MAIN";
    final static String FIRMWARE_BOOT_STR = "BOOT";

    /**
     * The constructor starts a worker thread, so construction alone begins consuming the manager's
     * stream, and callers then block in waitForMpxImage. Because run and waitForMpxImage both
     * synchronize on this object, a waiter cannot see ready until run has finished.
     */
    public static class SRecordReader implements Runnable {
        private SRecordManager srecordManager;
        private byte[] image = null;
        private boolean ready = false;
        /**
         * Holds the SRecordException from the worker; it is rethrown to the waiter in place of the
         * image.
         */
        private SRecordException excp = null;

        public SRecordReader(SRecordManager srecordManager) {
            this.srecordManager = srecordManager;
            Thread t = new Thread(this);
            t.start();
        }

        /**
         * The manager is closed in every outcome, which empties its record list, so one manager
         * serves one read. An unchecked exception, such as a NumberFormatException from parse,
         * still reaches the finally block; ready is then set with both excp and image null, and
         * the waiter receives null.
         */
        public synchronized void run() {
            try {
                srecordManager.readSRecords();
                image = srecordManager.makeMpxImage();
            } catch (SRecordException e) {
                excp = e;
            } finally {
                // ready is set before notify so that the waiter's loop condition already holds
                // when it wakes.
                ready = true;
                notify();
                if (srecordManager != null)
                    srecordManager.close();
            }
        }

        /**
         * Loops on ready to absorb spurious wakeups, and an interrupt is ignored so the wait
         * simply resumes. Every call after completion returns the same array or rethrows the same
         * exception.
         */
        public synchronized byte[] waitForMpxImage() throws SRecordException {
            while (!ready) {
                try {
                    wait();
                } catch (InterruptedException dont_care) {
                }
            }
            if (excp != null) throw excp;
            return image;
        }
    }

    /**
     * Holds one firmware version, filled by either parseModuleString or parseBytes; both set the
     * same fields, so versions from the two sources can be compared with equals.
     */
    public static class SRecordVersion {
        private String name;
        private int crc;
        private int id;
        private int majorVersion;
        private int minorVersion;
        private char buildChar;
        private int build;

        /**
         * Traced with "MAIN(id=7,ver=1.19i:18a,crc=0x699F)": the tokens are MAIN, id=7,
         * ver=1.19i:18a and crc=0x699F, giving id 7 and crc 0x699F. versionString "1.19i:18a"
         * yields build "18a" = 394, then "1.19i" with buildChar 'i', major 1 and minor 19.
         */
        public void parseModuleString(String version) throws SRecordException {
            try {
                //Remember: this string is coming from the module info record, NOT an SRecord.
                //"MAIN(id=7,ver=1.19i:18a,crc=0x699F)"
                StringTokenizer tokens = new StringTokenizer(version, "(,)");
                // Fewer than four tokens means the id, ver and crc fields are not all present, so
                // the string is rejected.
                if (tokens.countTokens() < 4) {
                    throw new SRecordException("Invalid module version string.  This could be an exec6 module.");
                }
                name = tokens.nextToken();

                String idInfo = tokens.nextToken();
                String versionInfo = tokens.nextToken();
                String crcInfo = tokens.nextToken();
                if (trace.detail) trace.info("name = " + name + " id = " + idInfo + " version = "
                        + versionInfo + " crc = " + crcInfo);

                // A token without '=' makes indexOf return -1 and substring throw; the Throwable
                // handler below turns that into an SRecordException.
                int idLoc = idInfo.indexOf('=');
                if (!idInfo.substring(0, idLoc).equals("id"))
                    throw new SRecordException("Id information is incorrect: " + idInfo);
                id = Integer.parseInt(idInfo.substring(idLoc + 1, idInfo.length()));

                int crcLoc = crcInfo.indexOf('=');
                if (!crcInfo.substring(0, crcLoc).equals("crc"))
                    throw new SRecordException("crc information is incorrect: " + crcInfo);
                // Integer.decode accepts the 0x prefix, so "0x699F" yields 27039.
                crc = Integer.decode(crcInfo.substring(crcLoc + 1, crcInfo.length()));

                int verLoc = versionInfo.indexOf('=');
                if (!versionInfo.substring(0, verLoc).equals("ver")) {
                    throw new SRecordException("version information is incorrect: " + versionInfo);
                }
                String versionString = versionInfo.substring(verLoc + 1, versionInfo.length());
                // At least five characters are needed: the last four are ':' plus three build
                // digits, leaving at least one for the major number.
                if (versionString.length() <= 4) {
                    throw new SRecordException("version string information is incorrect: " + versionString);
                }
                //The major/minor part of the string looks as so:
                //"1.19i"
                String buildString = versionString.substring(versionString.length() - 3, versionString.length());
                // The build was taken from the last three characters; dropping four removes those
                // and the character before them, so the colon is assumed by position rather than
                // checked.
                String mmString = versionString.substring(0, versionString.length() - 4);
                // A trailing non-digit is the build letter; when there is none, buildChar is 0,
                // which getShortVersion leaves out.
                if (!Character.isDigit(mmString.charAt(mmString.length() - 1))) {
                    buildChar = mmString.charAt(mmString.length() - 1);
                    mmString = mmString.substring(0, mmString.length() - 1);
                } else {
                    buildChar = 0;
                }
                int mmLoc = mmString.indexOf('.');
                // Without a dot, as in "2i:010", the whole remainder is the major number and minor
                // becomes 0.
                if (mmLoc > 0) {
                    majorVersion = Integer.parseInt(mmString.substring(0, mmLoc));
                    minorVersion = Integer.parseInt(mmString.substring(mmLoc + 1, mmString.length()));
                } else {
                    majorVersion = Integer.parseInt(mmString);
                    minorVersion = 0;
                }
                // The build digits are read as hex, so "18a" becomes 394.
                build = Integer.parseInt(buildString, 16);
            } catch (SRecordException e) {
                e.addInfo("parseString: ");
                throw e;
            } catch (Throwable dont_actually_care) {
                // Any other failure, such as a NumberFormatException, becomes an SRecordException
                // carrying the cause's message.
                throw new SRecordException("parseModuleString error: " + dont_actually_care.getMessage());
            }
        }

        /**
         * The first twelve bytes are read as fixed fields: bytes 0–3 are the name in the default
         * charset, 4–5 the crc and 6–7 the id, both big-endian. Byte 8 is the major version, byte
         * 9 the minor, and bytes 10–11 a big-endian word packing the build letter and build
         * number.
         */
        public void parseBytes(byte[] data) throws SRecordException {
            try {
                name = new String(data, 0, 4);
                if (trace.verbose) trace.info("Name=" + name);
                //Parse the crc field
                crc = (data[4] & 0xff) << 8 | data[5] & 0xff;
                if (trace.verbose) trace.info("crc=" + crc);

                //Parse the id field
                id = (data[6] & 0xff) << 8 | data[7] & 0xff;
                if (trace.verbose) trace.info("id=" + id);

                //Parse the major version field
                majorVersion = (data[8] & 0xff);
                if (trace.verbose) trace.info("majorVersion=" + majorVersion);

                //Parse the minor version field;
                minorVersion = (data[9] & 0xff);
                if (trace.verbose) trace.info("minorVersion=" + minorVersion);

                //now extract the build information"
                int encodeBuild = (data[10] & 0xff) << 8 | data[11] & 0xff;
                // The top five bits index letters counted from '`', and the low eleven bits are
                // the build. For 0x498A this gives 9, hence 'i', and build 0x18A = 394; a zero top
                // field leaves buildChar 0.
                if (trace.verbose) trace.info("encodeBuild=" + encodeBuild);

                //Parse the build character
                buildChar = (char) (((encodeBuild & 0xF800) != 0) ? ('`' + (encodeBuild >> 11)) : 0);

                //Parse out the build number"
                build = encodeBuild & 0x07FF;
            } catch (Throwable t) {
                // Any failure, typically an array shorter than twelve bytes, is reported as an
                // SRecordException.
                throw new SRecordException("SRecord information incorrect.  Couldn't parse the version numbers. " + data);
            }
        }

        /**
         * This overloads rather than overrides Object.equals, so it applies only when the
         * argument's static type is SRecordVersion. It compares name, crc, major, minor, build
         * letter and build, but not id.
         */
        public boolean equals(SRecordVersion that) {
            if (namesDifferent(that)) return false;

            if ((crc == that.crc) && (majorVersion == that.majorVersion) &&
                    (minorVersion == that.minorVersion) &&
                    (buildChar == that.buildChar) && (build == that.build))
                return true;
            return false;
        }

        /**
         * Names must match exactly. parseBytes always takes four bytes, while parseModuleString
         * takes whatever precedes '(', so names from the two sources match only for four-character
         * module names.
         */
        public boolean namesDifferent(SRecordVersion that) {
            return !that.name.equals(this.name);
        }

        public String getName() {
            return name;
        }

        public int getCrc() {
            return crc;
        }

        public int getid() {
            return id;
        }

        public int getMajorVersion() {
            return majorVersion;
        }

        public int getMinorVersion() {
            return minorVersion;
        }

        public char getBuildChar() {
            return buildChar;
        }

        public int getBuild() {
            return build;
        }

        /**
         * Builds major, '.', minor, the build letter when it is a letter, ':' and the hex build,
         * the layout parseModuleString reads back. The minor goes through CJIO.padNumToLength with
         * width 2 and the hex build with width 3.
         */
        public String getShortVersion() {
            StringBuffer sbVersion = new StringBuffer(10);
            sbVersion.append(getMajorVersion());
            sbVersion.append(".");
            sbVersion.append(CJIO.padNumToLength(Integer.toString(getMinorVersion()), 2));

            // A buildChar of 0 from either parser is not a letter, so nothing is appended for it.
            if (Character.isLetter(getBuildChar()) && !Character.isSpaceChar(getBuildChar())) {
                sbVersion.append(getBuildChar());
            }
            sbVersion.append(":");
            String build = Integer.toHexString(getBuild());
            sbVersion.append(CJIO.padNumToLength(build, 3));

            return sbVersion.toString();
        }

        /**
         * Wraps getShortVersion in the name(id=…,ver=…,crc=0x…) form that parseModuleString
         * tokenizes, with the crc in uppercase hex.
         */
        public String getFullVersion() {
            StringBuffer sbVersion = new StringBuffer();
            sbVersion.append(getName());
            sbVersion.append("(id=");
            sbVersion.append(getid());
            sbVersion.append(",ver=");

            sbVersion.append(getShortVersion());

            sbVersion.append(",crc=0x");
            String crc = Integer.toHexString(getCrc()).toUpperCase();
            sbVersion.append(CJIO.padNumToLength(crc, 4));
            sbVersion.append(")");
            return sbVersion.toString();
        }

        public String toString() {
            StringBuffer str = new StringBuffer();
            str.append("Name=" + name);
            str.append(" id=" + id);
            str.append(" major=" + majorVersion);
            str.append(" minor=" + minorVersion);
            str.append(" char=" + buildChar);
            str.append(" build=" + build);
            str.append(" crc=" + crc);
            return str.toString();
        }
    }

    /**
     * One S-record line, either parsed or about to be written; -1 marks fields that parse never
     * set, as on S0, S7 or unrecognised lines. count covers the address, data and checksum bytes.
     */
    static class SRecord {
        int count = -1;
        int recordType = -1;
        int address = -1;
        byte[] data;
        int checksum = -1;

        public SRecord() {
            data = null;
        }

        public int getCount() {
            return count;
        }

        public int getType() {
            return recordType;
        }

        public int getAddress() {
            return address;
        }

        public int getCheckSum() {
            return checksum;
        }

        public byte[] getData() {
            return data;
        }

        /**
         * Compares the bytes of text in the default charset with the start of data; records
         * without data, such as S0 or S7 from parse, never match.
         */
        public boolean startsWith(String text) {
            byte[] input = text.getBytes();
            if (data == null || data.length < input.length) return false;

            for (int i = 0; i < input.length; i++) {
                if (data[i] != input[i]) return false;
            }
            return true;
        }
    }

    String singleLine = null;
    BufferedReader reader;

    /**
     * S3 records in file order; null until add creates the list, and set back to null by close.
     * readSRecords treats null as meaning the S0 header has not been read yet.
     */
    List s3records = null;
    /**
     * The last record found by getVersionDataRecord.
     */
    SRecordManager.SRecord versionRecord = null;

    /**
     * Internal type codes rather than S-record digits; toSRecordFormat maps them back by the
     * literal values 0, 1 and 2.
     */
    public static int TYPE_S0 = 0;
    public static int TYPE_S3 = 1;
    public static int TYPE_S7 = 2;

    /**
     * Decodes the stream with the platform default charset; nothing is read until readSRecords or
     * getVersionDataRecord runs.
     */
    public SRecordManager(InputStream inputStream) {
        reader = new BufferedReader(new InputStreamReader(inputStream));
    }

    /**
     * Clearing the list empties it for anyone still holding a reference, and setting it to null
     * sends a later read back through the header check.
     */
    public void close() {
        try {
            if (reader != null)
                reader.close();
        } catch (IOException ex) {
            if (trace.general) trace.error("SRecordManager CAN'T CLOSE READER");
            reader = null;
        }
        if (s3records != null)
            s3records.clear();
        s3records = null;
    }

    /**
     * Finds the S3 record whose data begins with MAIN or BOOT and decodes its bytes with
     * parseBytes.
     */
    public SRecordVersion getVersionRecord(int type) throws SRecordException {
        SRecord s3r = getVersionDataRecord(type);
        if (s3r == null) {
            String str = (type == SRecordManager.FIRMWARE_MAIN) ? FIRMWARE_MAIN_STR : FIRMWARE_BOOT_STR;
            throw new SRecordException("Can't find Version SRecord for " + str);
        }
        SRecordVersion s3Version = new SRecordVersion();
        s3Version.parseBytes(s3r.getData());
        return s3Version;
    }

    //Iterates over the lines.  Makes a list of SRecords;
    public void readSRecords() throws SRecordException {
        // Reads through the S7 line and keeps only S3 records; extra S0 lines and lines of other
        // or unknown types are skipped. If the stream ends before S7, next throws. When
        // getVersionDataRecord has already started the list, it consumed the header, and reading
        // resumes after the record it stopped on.
        try {
            if (s3records == null) {
                //Get the header info out:
                SRecord nextRecord = next();
                if (nextRecord.getType() != TYPE_S0) {
                    throw new SRecordException("First record should be S0. File invalid format.");
                }
            }
            for (SRecord nextRecord = next(); nextRecord.getType() != TYPE_S7; nextRecord = next()) {
                if (nextRecord.getType() == TYPE_S3) {
                    add(nextRecord);
                }
            }
        } catch (IOException e) {
            throw new SRecordException("Can't read S records out of file: " + e.getMessage());
        }
    }

    //returns the MPX byte image that was in the s records.
    public byte[] makeMpxImage() throws SRecordException {
        // Lays the records into one array indexed from the first record's address; gaps stay zero,
        // and a record overlapping an earlier one overwrites it. With records at 0x1000 (32 bytes)
        // and 0x1020 (16 bytes), offset is 0x1000 and the size is max(32, 0x20 + 16) = 48. An
        // empty or null list makes get(0) or the call throw, which is reported as makeMpxImage
        // failed.
        int totalCount = 0;
        try {
            List recordList = getS3Records();

            int offset = ((SRecord) recordList.get(0)).getAddress();

            //Remember: the count of an s3 record includes 4 address
            //bytes and 1 checksum byte.
            SRecord lastRecord = (SRecord) recordList.get(recordList.size() - 1);
            long imageEnd = 0;
            for (Iterator iter = recordList.iterator(); iter.hasNext();) {
                SRecord nextRecord = (SRecord) iter.next();
                // The extent is computed in long, and a record below the first record's address
                // would need a negative index, so it is rejected.
                long start = (long) nextRecord.getAddress() - offset;
                if (start < 0) {
                    throw new SRecordException("SRecord address " + nextRecord.getAddress()
                            + " lies before image start " + offset);
                }
                imageEnd = Math.max(imageEnd, start + nextRecord.getData().length);
            }
            // Java array sizes are int, so larger extents are rejected before allocation.
            if (imageEnd > Integer.MAX_VALUE) {
                throw new SRecordException("SRecord image size " + imageEnd + " is too large");
            }
            totalCount = (int) imageEnd;
            if (trace.general)
                trace.info("totalCount = " + totalCount + " LastRecordCount = " + lastRecord.getCount());

            byte[] bigBuffer = new byte[totalCount];
            byte[] buffer;

            for (Iterator iter = recordList.iterator(); iter.hasNext();) {
                SRecord nextRecord = (SRecord) iter.next();
                buffer = nextRecord.getData();
                int address = nextRecord.getAddress();
                // The extent pass guarantees that address - offset plus the length fits within
                // totalCount, so the copy stays in bounds.
                System.arraycopy(buffer, 0, bigBuffer, address - offset, buffer.length);
            }
            if (trace.general) trace.info("Image size = " + bigBuffer.length);

            return bigBuffer;
        } catch (Exception e) {
            throw new SRecordException("makeMpxImage failed: " + e.getMessage());
        }
    }

    /**
     * Write an S Record file consisting of the MPX image provided.
     *
     * @param outFile the file to write this image
     * @param mpxImage the image to write.
     * @throws IOException if the file can't be written
     */
    public static void writeSRecordsToFile(File outFile, byte[] mpxImage) throws IOException{
        // Frames the data with an S0 header carrying "HDR" after a two-byte address, and an S7
        // whose four zero data bytes fill the address field, since toSRecordFormat derives an
        // address length of 5 - 4 - 1 = 0. The S0 checksum is ~(6 + 0x48 + 0x44 + 0x52) & 0xff =
        // ~228 & 0xff = 0x1B.
        List<SRecord> sRecords = extractSRecords(mpxImage);
        SRecord sRecord = new SRecord();
        sRecord.recordType = TYPE_S0;
        sRecord.count = 6;
        sRecord.address = 0;
        sRecord.data = "HDR".getBytes();
        sRecords.add(0, sRecord);
        SRecord endRecord = new SRecord();
        endRecord.recordType = TYPE_S7;
        endRecord.count = 5;
        endRecord.address = 0;
        endRecord.data = new byte[4];
        sRecords.add(endRecord);
        writeToFile(outFile, sRecords);
    }

    /**
     * Cuts the image into 32-byte chunks with a shorter last one. A 70-byte image gives 70 / 32 =
     * 2 plus one for the remainder of 6, so three records at 0, 32 and 64 with counts 37, 37 and
     * 11; an empty image gives none.
     */
    private static List<SRecord> extractSRecords(byte[] mpxImage){
        int maxRecordSize = 32; //data bytes per S3 record
        int numSRecords = mpxImage.length / maxRecordSize;
        if (mpxImage.length % maxRecordSize != 0)
            numSRecords++;
        List<SRecord> srecords = new ArrayList<SRecord>(numSRecords);
        int offset = 0;
        for (int i = 0; i < numSRecords; i++) {
            int bytesToRead = (mpxImage.length - offset) > maxRecordSize ? maxRecordSize : mpxImage.length - offset;
            byte[] srecordData = new byte[bytesToRead];
            System.arraycopy(mpxImage, offset, srecordData, 0, srecordData.length);
            SRecord srecord = new SRecord();
            srecord.recordType = TYPE_S3;
            // One checksum byte and four address bytes, which toSRecordFormat turns back into a
            // four-byte address.
            srecord.count = srecordData.length + 1 + 4;
            // Addresses start at 0, because makeMpxImage dropped the load offset when it built the
            // image.
            srecord.address = offset;
            srecord.data = srecordData;
            srecords.add(srecord);
            offset = offset + bytesToRead;
        }
        return srecords;
    }

    /**
     * Writes one record per line using the platform line separator; the writer is closed even when
     * a write fails, and any partly written file is left as it is.
     */
    private static void writeToFile(File outFile, List<SRecord> sRecords) throws IOException {
        BufferedWriter writer = null;
        try {
            writer =new BufferedWriter(new FileWriter(outFile));
            for (SRecord record : sRecords) {
                writer.write(toSRecordFormat(record));
                writer.newLine();
            }
        } finally {
            if (writer != null){
                writer.close();
            }
        }
    }

    /**
     * Emits the type, the count as two hex digits, the address in addressLength bytes, the data in
     * hex and a checksum, all uppercase. The checksum is the ones' complement of the low byte of
     * the sum of count, each address byte and each data byte. For 6 data bytes at address 64, that
     * sum starts 11 + 64.
     */
    private static String toSRecordFormat(SRecord srecord){
        StringBuffer buff = new StringBuffer(srecord.getCount() + 4);

        int type = srecord.getType();
        if (type == 0){
            buff.append("S0");
        }
        else if (type == 1){
            buff.append("S3");
        }
        else if (type == 2){
            buff.append("S7");
        }
        else {
            // Any other code is an unchecked error, which ends writeToFile with the file partly
            // written.
            throw new CJRuntimeException("Unexpected S Record type: " + type);
        }
        buff.append(CJIO.toHex(srecord.count, 2).toUpperCase());
        // The address width comes from count: 4 bytes for S3 records from extractSRecords, 2 for
        // the S0 header and 0 for the S7 trailer.
        int addressLength = srecord.count - srecord.data.length - 1;   //The -1 is for the checksum length
        buff.append(CJIO.toHex(srecord.address, addressLength*2).toUpperCase());
        buff.append(CJIO.byteArrayToString(srecord.data).toUpperCase());

        int sum = srecord.count;
        for (int i = 0; i < addressLength; i++) sum += (srecord.address >>> (8 * i)) & 0xff;
        for (int i = 0; i < srecord.data.length; i++) sum += srecord.data[i] & 0xff;
        buff.append(CJIO.toHex(~sum & 0xff, 2).toUpperCase());

        return buff.toString();
    }

    /**
     * Without a loaded list, reads the stream from the header and stops at the first record
     * starting with the prefix; otherwise it searches the list.
     */
    private SRecord getVersionDataRecord(int type) throws SRecordException {
        String lookfor = "";
        if (type == SRecordManager.FIRMWARE_MAIN)
            lookfor = FIRMWARE_MAIN_STR;
        else
            lookfor = FIRMWARE_BOOT_STR;

        if (s3records == null) {
            try {
                //Get the header info out:
                SRecord nextRecord = next();
                if (nextRecord.getType() != TYPE_S0) {
                    throw new SRecordException("First record should be S0. File invalid format.");
                }
                for (nextRecord = next(); nextRecord.getType() != TYPE_S7; nextRecord = next()) {
                    if (nextRecord.getType() == TYPE_S3) {
                        add(nextRecord);
                    }
                    // S3 records are added before this test, and only they carry data, so a match
                    // is already in the list; returning here leaves the rest of the stream for
                    // readSRecords.
                    if (nextRecord.startsWith(lookfor)) {
                        versionRecord = nextRecord;
                        return nextRecord;
                    }
                }
                // Reaching S7 without a match returns null after reading the whole file.
                return null;
            } catch (IOException e) {
                throw new SRecordException("Can't read S records out of file. " + e.getMessage());
            }
        } else {
            // Once records are loaded only the records read so far are searched.
            for (Iterator iter = s3records.iterator(); iter.hasNext();) {
                SRecord nextRecord = (SRecord) iter.next();
                if (nextRecord.startsWith(lookfor)) {
                    versionRecord = nextRecord;
                    return nextRecord;
                }
            }
            return null;
        }
    }

    private void add(SRecordManager.SRecord srecord) {
        if (s3records == null) s3records = new ArrayList();
        s3records.add(srecord);
    }

    /**
     * Each call consumes exactly one line; end of stream is an error because every caller expects
     * an S7 line before it.
     */
    private SRecordManager.SRecord next() throws SRecordException, IOException {
        if (reader != null) {
            singleLine = reader.readLine();
            if (singleLine == null) throw new SRecordException("Unexpected end of S record file");
            return parse(singleLine);
        } else {
            throw new SRecordException("Reader is invalid");
        }
    }

    private List getS3Records() {
        return s3records;
    }

    /**
     * For S3 with count 0x25 = 37, the data is 32 bytes spanning characters 12 to 76, and the
     * checksum takes the last two characters of a 78-character line. An address of 80000000 or
     * above makes Integer.parseInt throw, and a line shorter than its count implies makes
     * substring throw; both propagate unchecked.
     */
    private SRecordManager.SRecord parse(String line) {
        SRecordManager.SRecord currentSRecord = new SRecordManager.SRecord();
        //Line layout: S, type, count, address, data, checksum
        if (line.length() < 2) return currentSRecord;
        String type = line.substring(0, 2);

        if (type.equals("S0")) {
            currentSRecord.recordType = TYPE_S0;
            return currentSRecord;
        } else if (type.equals("S7")) {
            currentSRecord.recordType = TYPE_S7;
            return currentSRecord;
        } else if (type.equals("S3")) {
            currentSRecord.recordType = TYPE_S3;
            //grab count
            String strcount = line.substring(2, 4);
            currentSRecord.count = Integer.parseInt(strcount, 16);

            //grab address
            String straddress = line.substring(4, 12);
            currentSRecord.address = Integer.parseInt(straddress, 16);

            //grab the checksum
            String strchecksum = line.substring(line.length() - 2, line.length());
            try {
                // An unreadable checksum is stored as 0.
                currentSRecord.checksum = Integer.parseInt(strchecksum, 16);
            } catch (NumberFormatException excp) {
                currentSRecord.checksum = 0;
            }

            //grab data
            String strdata = line.substring(12, (currentSRecord.count * 2) + 2);
            int j = 0;
            // count minus four address bytes and one checksum byte.
            currentSRecord.data = new byte[currentSRecord.count - 5];
            // strdata holds 2 * (count - 5) characters, so j ends exactly at data.length.
            for (int i = 0; i < strdata.length(); i += 2) {
                currentSRecord.data[j++] = (byte)
                        ((Character.digit(strdata.charAt(i), 16) << 4) +
                                Character.digit(strdata.charAt(i + 1), 16));
            }
            return currentSRecord;
        }
        return currentSRecord;
    }

    public static SRecordManager.SRecordVersion getVersionRecordFromString(int type, String moduleVersion)
            throws SRecordException {
        // Returns null when no token of the requested type exists or the type is neither constant;
        // otherwise parses that token as a module string.
        String typeString = getVersionByType(type, moduleVersion);
        if (typeString.equals("")) return null;

        SRecordManager.SRecordVersion oldSVersion = new SRecordManager.SRecordVersion();
        oldSVersion.parseModuleString(typeString);
        return oldSVersion;
    }

    private static String getVersionByType(int type, String moduleVersion) {
        // Splits on whitespace and returns the first token that begins with the requested prefix,
        // for example "MAIN(id=7,…)" from a string listing both modules.
        StringTokenizer tokens = new StringTokenizer(moduleVersion);
        while (tokens.hasMoreTokens()) {
            String first = tokens.nextToken();
            if ((type == SRecordManager.FIRMWARE_MAIN) && (first.startsWith(SRecordManager.FIRMWARE_MAIN_STR))) {
                return first;
            }
            if ((type == SRecordManager.FIRMWARE_BOOT) && (first.startsWith(SRecordManager.FIRMWARE_BOOT_STR))) {
                return first;
            }
        }
        return "";
    }

    /**
     * Prints hex 7FFFFFFF and 80000000 parsed as long, then the int cast of the second, which
     * wraps to -2147483648.
     */
    public static void main(String[] args){
        long address = Long.parseLong("7FFFFFFF", 16);
        System.out.println("Address=" + address);
        address = Long.parseLong("80000000", 16);
        System.out.println("Address=" + address);

        System.out.println("Cast address=" + (int)address);
    }
}
