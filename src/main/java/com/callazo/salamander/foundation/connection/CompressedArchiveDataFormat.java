/*
 * Reads entries of a sal library archive through a lazy inputter. attachFile stores the file and
 * opens the inputter, then validates the file. To pass, the file must end in .sal, have a sal
 * version, and hold a file_info.xml entry that parses as XML. Entry lookups return null on any
 * failure instead of throwing. openFile only reopens an inputter that already exists, so
 * attachFile must come first.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataLazyInputter;
import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.salamander.common.SalFileUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.dom4j.io.SAXReader;

public class CompressedArchiveDataFormat implements SalFileDataFormat {
    private File salFile;
    private CompressedArchiveDataLazyInputter dataInputter;

    @Override
    public void attachFile(File salFile) throws SalConnectionException {
        try {
            this.salFile = salFile;
            this.dataInputter = new CompressedArchiveDataLazyInputter(salFile);
        } catch (IOException e) {
            // A failure to open the inputter stops here, before validation runs, even though
            // salFile has already been set.
            throw new SalConnectionException("Can't read commpressed archive file " + salFile.getAbsolutePath(), e);
        }

        checkFileContents();
    }


    /**
     * Checks the file for corruption.  If the file is not in a valid format,
     * an error is thrown.
     *
     * @throws SalConnectionException If the file is not a valid sal file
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
            // getEntryAsStream swallows lookup errors, so a missing or unreadable entry arrives
            // here as null.
            InputStream inputStream = getEntryAsStream(entryName, false);
            if (inputStream == null) {
                throw new SalConnectionException("Unable to validate contents in the sal file.  Missing file_info");
            }

            try {
                SAXReader xmlReader = SalamanderUtility.makeSecureReader();
                xmlReader.read(inputStream);
                return;
            }catch (Exception e) {
                throw new SalConnectionException("Cannot load sal contents into DOM.  Not valid sal file", e);
            }
        }catch (Exception e) {
            // This outer catch also catches both SalConnectionExceptions thrown above, so callers
            // always see them wrapped under this message.
            throw new SalConnectionException("Not valid Sal file", e);
        }

    }


    @Override
    public boolean isFileAttached() {
        return dataInputter != null;
    }


    @Override
    public File getSalFile() {
        return salFile;
    }


    @Override
    public InputStream getEntryAsStream(String entryName, boolean isEngineeringFile) {
        InputStream inStream;
        try {
            // Any exception yields null, including the one from a null inputter before attachFile.
            inStream = dataInputter.getInputStream(entryName).inputStream;
        }catch (Exception e) {
            inStream = null;
        }

        return inStream;
    }


    @Override
    public void openFile() throws SalConnectionException {
        try {
            // With no inputter yet this does nothing; an attached file is closed and reopened to
            // get a fresh reader.
            if (dataInputter != null) {
                dataInputter.close();
                this.dataInputter = new CompressedArchiveDataLazyInputter(salFile);
            }
        }catch (IOException e) {
            throw new SalConnectionException("Compressed Archive Data Format Exception - Cannot open file " +
                    salFile.getAbsolutePath(), e);
        }
    }


    @Override
    public void closeFile() throws SalConnectionException {
        // Requires a prior successful attachFile, since dataInputter is null until then.
        dataInputter.close();
    }


    @Override
    public String getXMLExtension() {
        return ".xml";
    }
}
