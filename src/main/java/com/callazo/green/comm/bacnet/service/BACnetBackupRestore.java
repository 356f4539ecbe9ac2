package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Backs up and restores a BACnet device the standard way (ReinitializeDevice start/end backup or
 * restore, the device's Configuration_Files, AtomicReadFile / AtomicWriteFile), through the client
 * service of a connection. A backup writes each configuration file as
 * &lt;type&gt;_&lt;instance&gt;.bin in the directory, plus backup.properties that lists them in the
 * device's order; a restore writes them back in that order. Only stream access files are handled.
 */
public class BACnetBackupRestore
{
    private static final CJTrace trace = new CJTrace(BACnetBackupRestore.class);

    /** The list of the files of a backup, kept in the backup directory. */
    public static final String INDEX_FILE = "backup.properties";

    /** Bytes of an APDU that are not file data (headers and tags of the file services). */
    private static final int FILE_SERVICE_OVERHEAD = 30;

    /**
     * One flag shared by all instances. Each backup or restore clears it at its start, so an abort
     * made before then is lost.
     */
    private static volatile boolean abortRequested = false;

    private final Service service;
    private final TuningParameter waitTime;

    /**
     * @param service the client service of the connection the device is reached through
     */
    public BACnetBackupRestore(Service service)
    {
        this.service = service;
        // Wait for each request to the device, taken from bacnet.backup.timeout, or 60000 when
        // that is not set.
        this.waitTime = new TuningParameter("backupRestoreTimeout", CommEnvironment.getIntProperty("bacnet.backup.timeout", 60000));
    }

    /**
     * Asks the backup or restore under way to stop before its next file; a restore is then ended
     * with an abort-restore.
     */
    public static void abort()
    {
        abortRequested = true;
    }

    /**
     * Backs up the device into the directory (made when missing).
     */
    public void backup(String devid, File directory, String password) throws BackupRestoreException, IOException
    {
        abortRequested = false;
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot make directory " + directory);
        // This runs outside the try, so when start backup fails no end backup is sent.
        reinitialize(devid, BACnet.REINIT_STARTBACKUP, password, "start backup");
        try
        {
            waitForPreparation(devid, BACnet.PROPID_BACKUP_PREPARATION_TIME);
            List<String> files = readConfigurationFiles(devid);
            int maxAPDU = getMaxAPDU(devid);
            Properties index = new Properties();
            index.setProperty("device", devid);
            index.setProperty("count", Integer.toString(files.size()));
            for (int i = 0; i < files.size(); i++)
            {
                checkAbort();
                readAndSaveFile(devid, files.get(i), directory, maxAPDU);
                // backup.properties is written only after every file is saved, so a backup that
                // failed part way leaves no new index.
                index.setProperty("file." + i, files.get(i));
            }
            try (OutputStream out = new FileOutputStream(new File(directory, INDEX_FILE)))
            {
                index.store(out, "BACnet backup");
            }
        }
        finally
        {
            // End backup is sent even after a failure or an abort; if it fails too, its exception
            // replaces the first one.
            reinitialize(devid, BACnet.REINIT_ENDBACKUP, password, "end backup");
        }
    }

    /**
     * Restores the device from a directory made by backup. A failure (or abort) ends the restore
     * with an abort-restore.
     */
    public void restore(String devid, File directory, String password) throws BackupRestoreException, IOException
    {
        abortRequested = false;
        // The index and every listed file are checked before start restore, so an incomplete
        // backup never puts the device into restore.
        List<String> files = readIndex(directory);
        reinitialize(devid, BACnet.REINIT_STARTRESTORE, password, "start restore");
        // done is set only once end restore has succeeded; any earlier failure, end restore
        // included, leads to abort restore.
        boolean done = false;
        try
        {
            waitForPreparation(devid, BACnet.PROPID_RESTORE_PREPARATION_TIME);
            int maxAPDU = getMaxAPDU(devid);
            for (String fileid : files)
            {
                checkAbort();
                writeFile(devid, fileid, new File(directory, fileName(fileid)), maxAPDU);
            }
            reinitialize(devid, BACnet.REINIT_ENDRESTORE, password, "end restore");
            done = true;
        }
        finally
        {
            if (!done)
            {
                try
                {
                    reinitialize(devid, BACnet.REINIT_ABORTRESTORE, password, "abort restore");
                }
                catch (BackupRestoreException e)
                {
                    // A failed abort restore is only traced, so the exception that ended the
                    // restore still propagates.
                    if (trace.general) trace.error("Abort restore of " + devid + " failed", e);
                }
            }
        }
    }

    /**
     * Reads a stream access file of the device, maxAPDU less the service overhead at a time, and
     * saves it as &lt;type&gt;_&lt;instance&gt;.bin in the directory.
     * @return the saved file
     */
    public File readAndSaveFile(String devid, String fileid, File directory, int maxAPDU) throws BackupRestoreException, IOException
    {
        // With maxAPDU 480, each request asks for 450 bytes, and never fewer than 32.
        int chunk = Math.max(maxAPDU - FILE_SERVICE_OVERHEAD, 32);
        File target = new File(directory, fileName(fileid));
        try (OutputStream out = new FileOutputStream(target))
        {
            int offset = 0;
            while (true)
            {
                BACnetServiceUtility.StreamContainer sc = BACnetServiceUtility.readAtomicStreamFile(service, waitTime, devid, fileid, offset, chunk);
                // A missing buffer counts as an empty read.
                byte[] data = sc.getBuffer() == null ? new byte[0] : sc.getBuffer().getData();
                out.write(data);
                offset += data.length;
                // Stops at end-of-file or at an empty read, so a device that never reports
                // end-of-file cannot keep this looping on no data.
                if (sc.getEndOfFile() || data.length == 0)
                    break;
            }
            if (trace.verbose) trace.info("Saved " + offset + " bytes of " + fileid + " of " + devid + " in " + target);
        }
        catch (CJException e)
        {
            throw new BackupRestoreException("Reading file " + fileid + " of " + devid + " failed: " + e.getMessage(), e);
        }
        return target;
    }

    private void writeFile(String devid, String fileid, File source, int maxAPDU) throws BackupRestoreException, IOException
    {
        int chunk = Math.max(maxAPDU - FILE_SERVICE_OVERHEAD, 32);
        byte[] content = Files.readAllBytes(source.toPath());
        // The device's file is emptied before writing, so a shorter restored file leaves no old
        // tail.
        truncate(devid, fileid);
        try
        {
            int offset = 0;
            // do-while: an empty file still gets one zero-byte write at offset 0.
            do
            {
                // With 1000 bytes and a chunk of 450, the writes are 450 at 0, 450 at 450 and 100
                // at 900.
                int length = Math.min(chunk, content.length - offset);
                byte[] part = new byte[length];
                System.arraycopy(content, offset, part, 0, length);
                BACnetServiceUtility.writeAtomicStreamFile(service, waitTime, devid, fileid, offset, new ASNBuffer(part));
                offset += length;
            } while (offset < content.length);
        }
        catch (CJException e)
        {
            throw new BackupRestoreException("Writing file " + fileid + " of " + devid + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Empties the device's file (File_Size written as 0) so a shorter restored file leaves no old
     * tail; a device that does not let File_Size be written keeps its file as it is.
     */
    private void truncate(String devid, String fileid)
    {
        try
        {
            ASNBuffer size = new ASNBuffer(8);
            size.encodeUnsigned(-1, 0);
            BACnetServiceUtility.writeProperty(service, waitTime, devid, fileid, BACnet.PROPID_FILE_SIZE, -1, -1, size);
        }
        catch (CJException e)
        {
            if (trace.verbose) trace.info("File_Size of " + fileid + " of " + devid + " not written: " + e.getMessage());
        }
    }

    /**
     * @return the file objects of the device's Configuration_Files, in order ("type:instance")
     */
    public List<String> readConfigurationFiles(String devid) throws BackupRestoreException
    {
        List<String> files = new ArrayList<String>();
        try
        {
            ASNBuffer buffer = BACnetServiceUtility.readProperty(service, waitTime, devid, devid, BACnet.PROPID_CONFIGURATION_FILES, -1);
            // Reading stops at the end of the buffer or at the closing [3] that ends the property
            // value.
            while (buffer != null && buffer.hasMore() && !buffer.isClose(3))
                files.add(BACnet.intToString(buffer.decodeObjectId(-1)));
        }
        catch (CJException e)
        {
            throw new BackupRestoreException("Reading the configuration files of " + devid + " failed: " + e.getMessage(), e);
        }
        return files;
    }

    private static List<String> readIndex(File directory) throws BackupRestoreException, IOException
    {
        File indexFile = new File(directory, INDEX_FILE);
        if (!indexFile.isFile())
            throw new BackupRestoreException(directory + " holds no backup (" + INDEX_FILE + " is missing)");
        Properties index = new Properties();
        try (InputStream in = new FileInputStream(indexFile))
        {
            index.load(in);
        }
        List<String> files = new ArrayList<String>();
        int count;
        try
        {
            // A missing count is taken as 0, which gives an empty restore.
            count = Integer.parseInt(index.getProperty("count", "0").trim());
        }
        catch (NumberFormatException e)
        {
            throw new BackupRestoreException("Invalid file count in " + indexFile);
        }
        for (int i = 0; i < count; i++)
        {
            String fileid = index.getProperty("file." + i);
            if (fileid == null)
                throw new BackupRestoreException("File " + i + " is missing from " + indexFile);
            if (!new File(directory, fileName(fileid)).isFile())
                throw new BackupRestoreException("The backup of " + fileid + " is missing from " + directory);
            files.add(fileid);
        }
        return files;
    }

    /**
     * @return the name of the saved copy of a file object, e.g. "10_1.bin" for "10:1"
     */
    static String fileName(String fileid)
    {
        return fileid.replace(':', '_') + ".bin";
    }

    private void reinitialize(String devid, int state, String password, String what) throws BackupRestoreException
    {
        try
        {
            BACnetServiceUtility.reinitializeDevice(service, waitTime, devid, state, password, 0);
        }
        catch (CJException e)
        {
            throw new BackupRestoreException("The " + what + " of " + devid + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Waits the preparation time the device gives (seconds); a device without the property is
     * not waited for.
     */
    private void waitForPreparation(String devid, int propid) throws BackupRestoreException
    {
        int seconds;
        try
        {
            ASNBuffer buffer = BACnetServiceUtility.readProperty(service, waitTime, devid, devid, propid, -1, false);
            // A missing value means no wait.
            seconds = buffer == null ? 0 : buffer.decodeUnsigned(-1);
        }
        catch (CJException e)
        {
            // A device that cannot give the time is not waited for.
            return;
        }
        // Capped at one hour, so 7200 seconds given means 3600 are waited; the long multiply
        // cannot overflow.
        long end = System.currentTimeMillis() + Math.min(seconds, 3600) * 1000L;
        while (System.currentTimeMillis() < end)
        {
            checkAbort();
            try
            {
                // Sleeps at most 500 ms so an abort is seen within half a second, and at least 1
                // ms.
                Thread.sleep(Math.min(500, Math.max(1, end - System.currentTimeMillis())));
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is set again so callers still see the interrupt.
                Thread.currentThread().interrupt();
                throw new BackupRestoreException("Interrupted while waiting for " + devid);
            }
        }
    }

    private int getMaxAPDU(String devid)
    {
        if (service.getRequestProcessor() instanceof BACnetClientRequestProcessor)
        {
            BACnetClientRequestProcessor processor = (BACnetClientRequestProcessor) service.getRequestProcessor();
            return processor.getClientHelper().determinePathMaxAPDU(BACnet.stringToInt(devid), false).getMaxAPDU();
        }
        // 480 is used when the request processor is not a BACnetClientRequestProcessor.
        return 480;
    }

    private static void checkAbort() throws BackupRestoreException
    {
        if (abortRequested)
            throw new BackupRestoreException("Aborted");
    }
}
