/*
 * Loads a named properties file from the help folder under the product properties directory,
 * turning any read failure into a FileNotFoundException that gives the absolute path.
 */
package com.callazo.green.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

@SuppressWarnings("ALL")
public class HelpUtility {
    /**
     * Public and not final, so callers can point lookups elsewhere; it is resolved once, when the
     * class loads.
     */
    public static File helpPropertiesDir = new File(CJProductDirectories.getPropertiesDir() ,"help");

    public static Properties loadHelpProperties(String propertiesFileName) throws FileNotFoundException {
        File helpPropertiesFile = new File(helpPropertiesDir, propertiesFileName);
        try {
            InputStream inputStream = CJIoUtils.getStreamFromFile(helpPropertiesFile);
            Properties helpProperties = new Properties();
            helpProperties.load(inputStream);
            inputStream.close();
            return helpProperties;
        } catch (IOException e) {
            throw new FileNotFoundException("The help properties file '" + helpPropertiesFile.getAbsolutePath() + "' was not found!");
        }
    }
}
