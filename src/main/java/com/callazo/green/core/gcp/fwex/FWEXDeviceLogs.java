/*
 * Reads numbered files from a device in three ways: into memory, onto disk under the current log
 * directory, or as an open stream. A DriverInfo built from the node supplies the file numbers for
 * current and archived logs, and FWEXUtility performs the device transfer.
 */
package com.callazo.green.core.gcp.fwex;

import com.callazo.green.common.CJException;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.DriverInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FWEXDeviceLogs {

    public String readCurrentLogsFromDevice(CoreNode currentNode, int numberOfTries) throws CJException {
        DriverInfo driverInfo = DriverInfo.create(currentNode);
        // The returned bytes are decoded with the platform default charset.
        byte[] currentLogBytes = FWEXUtility.readFileFromDevice(currentNode, driverInfo.getCurrentLogsFileNumber(), numberOfTries);

        return new String(currentLogBytes);
    }

    public ArchiveFileStreamInfo readArchivedLogsFromDevice(CoreNode currentNode, String fileName, int numberOfTries) throws CJException, IOException {
        DriverInfo driverInfo = DriverInfo.create(currentNode);
        int archiveLogsFileNumber = driverInfo.getArchiveLogsFileNumber();

        // The node must be a CoreHWDevice for this cast to succeed.
        return readFileByStreamingFromDevice((CoreHWDevice) currentNode, archiveLogsFileNumber, fileName);
    }

    public File readFileFromDevice(CoreHWDevice device, int fileNumber, String fileName) throws CJException, IOException {
        // Delegates with a single try.
        return readFileFromDevice(device, fileNumber, fileName, 1);
    }

    public File readFileFromDevice(CoreHWDevice device, int fileNumber, String fileName, int numberOfTries) throws CJException, IOException {
        byte[] readFile = FWEXUtility.readFileFromDevice(device,fileNumber, numberOfTries);
        File logsDirectory = FileLogger.getCurrentLogDirectory();
        File logFile = new File(logsDirectory, fileName);
        // Creating the parent directories covers a log directory that does not exist yet, and also
        // a fileName that contains subdirectories.
        logFile.getParentFile().mkdirs();

        Path logFilePath = logFile.toPath();
        // When the device returns null, nothing is written but the File is still returned, so it
        // may not exist or may hold an earlier copy.
        if (readFile != null) {
            // CREATE with TRUNCATE_EXISTING replaces any earlier file of the same name instead of
            // appending to it.
            Files.write(logFilePath, readFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }
        return logFile;
    }

    public ArchiveFileStreamInfo readFileByStreamingFromDevice(CoreHWDevice device, int fileNumber, String fileName) throws CJException, IOException {
        // Nothing is read here; the stream from the device is handed back together with the name
        // for the caller to consume.
        ArchiveFileStreamInfo info = new ArchiveFileStreamInfo();
        info.setInputStream(FWEXUtility.readFileStreamFromDevice(device, fileNumber));
        info.setFileName(fileName);

        return info;
    }

    public static class ArchiveFileStreamInfo {
        private InputStream inputStream;
        private String fileName;

        public InputStream getInputStream() {
            return inputStream;
        }

        public void setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

}
