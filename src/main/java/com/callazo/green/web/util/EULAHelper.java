/*
 * Reads license_agreement.htm from the product bin directory and returns its text. When the file
 * is missing or cannot be read, the result is an empty string.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProductDirectories;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class EULAHelper {

	/**
	 * Fetch the license agreement text
	 * @return String
	 */
	public static String getLicenseText() {
        String licenseText = "";
        File licenseFile = new File(CJProductDirectories.getBinDir() + "/license_agreement.htm");
        if (licenseFile.exists()) {
            InputStream inputFile = null;
            OutputStream results = null;
            try {
                inputFile = new FileInputStream(licenseFile);
                results = new ByteArrayOutputStream();
                CJIoUtils.streamCopy(inputFile, results);
                // The bytes are decoded with the platform default charset.
                licenseText = results.toString();
            } catch (IOException e) {
                // The finally block still closes both streams before this empty result is
                // returned.
                return licenseText;
            } finally {
                IOUtils.closeQuietly(inputFile);
                IOUtils.closeQuietly(results);
            }
        }
        return licenseText;
    }

}
