package com.callazo.salamander.foundation.connection;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataLazyInputter;
import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.salamander.common.SalFileUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.dom4j.io.SAXReader;

/**
 * Reads sal library files through a CompressedArchiveDataLazyInputter.
 * 
 */
public class SalArchiveDataFormat implements SalFileDataFormat {
    private File salFile;
    /**
     * Null until attachFile succeeds; isFileAttached tests only this field.
     */
    private CompressedArchiveDataLazyInputter dataFile = null;


    /**
     * Attaches a SalArchiveDataFormat to a file and then check for data loss
     * @param file The sal file attach -- it must already exist on the filesystem
     */
    @Override
    public void attachFile(File file) throws SalConnectionException {
        try {
            salFile = file;
            // Assigned before validation, so a file that fails the checks still counts as
            // attached.
            dataFile = new CompressedArchiveDataLazyInputter(file);
        } catch(IOException e) {
            throw new SalConnectionException("The library, " + file.getName() + ", is corrupt or not a valid SAL library.", e);
        }

        checkFileContents();
    }


    /**
     * Checks the file contents for data loss and validity of the file
     * @throws com.callazo.salamander.foundation.connection.SalConnectionException
     */
    private void checkFileContents() throws SalConnectionException {
        //throw an exception if there is no file version. That is how we determine valid library
        if (SalFileUtility.getSalVersion(salFile) == null ||
                !salFile.getName().endsWith(".sal")) {
            throw new SalConnectionException("Invalid sal file name " + salFile.getAbsolutePath());
        }

        //if the file fails to get file_info, it probably isn't a valid sal
        try {
            final String entryName = "file_info.xml";
            InputStream inputStream = getEntryAsStream(entryName, false);
            if (inputStream == null) {
                throw new SalConnectionException("Unable to validate contents in the sal file.  Missing file_info");
            }

            try {
                SAXReader xmlReader = SalamanderUtility.makeSecureReader();
                xmlReader.read(inputStream);

                // The stream is closed on both success and failure so the archive entry is not
                // left open.
                inputStream.close();
            }catch (Exception e) {
                try {
                    inputStream.close();
                }catch (Exception e1) {
                    //Don't want to crash on catching a potential exception from the
                    //Closing of the stream since the original stream may be corrupt
                }

                // This exception is caught by the outer handler and wrapped again with the file
                // name.
                throw new SalConnectionException("Cannot load sal contents into DOM.  Not valid sal file", e);
            }
        }catch (Exception e) {
            throw new SalConnectionException(salFile.getName() + " is not valid Sal file", e);
        }
    }


    /**
     * Checks if a file has been attached to the format
     *
     * @return True if a file object has been attached
     */
    @Override
    public boolean isFileAttached() {
        return dataFile != null;
    }


    /**
     * Retrieves the sal file that this format class references
     *
     * @return The sal file that this class is utilizing
     */
    @Override
    public File getSalFile() {
        return salFile;
    }


    /**
     * Grabs the requested named entry as a stream.
     *
     * @param entryName          The name of the requested entry
     * @param isEngineeringFile  Not used by this format
     * @return The input stream representation of that entry or null if it doesn't exist
     */
    @Override
    public InputStream getEntryAsStream(String entryName, boolean isEngineeringFile) {
        InputStream inStream;
        try {
            inStream = dataFile.getInputStream(entryName).inputStream;
        } catch (Exception e) {
            inStream = null;
        }

        return inStream;
    }


    /**
     * Opens the sal file and reserves it for reading operations.  This is a public wrapper for
     * our internal call of a similar kind to give users the ability to do file operations at will
     */
    @Override
    public void openFile() throws SalConnectionException {
        try {
            if (dataFile != null) {
                dataFile.close();
                dataFile = new CompressedArchiveDataLazyInputter(salFile);
            }
        }catch (IOException e) {
            throw new SalConnectionException("Compressed Archive Data Format Exception - Cannot open file " +
                    salFile.getAbsolutePath(), e);
        }
    }


    /**
     * Closes the sal file and lets other classes utilize this object
     */
    @Override
    public void closeFile() throws SalConnectionException {
        try {
            // Throws if no file was attached, since the resulting NullPointerException is wrapped
            // as a close failure.
            dataFile.close();
        }catch (Exception e) {
            throw new SalConnectionException("Cannot close sal file " + salFile.getAbsolutePath(), e);
        }
    }


    /**
     * Grabs the extension of the xml files for this sal format
     *
     * @return The extension of the xml files
     */
    @Override
    public String getXMLExtension() {
        return ".xml";
    }
}
