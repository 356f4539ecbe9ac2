/*
 * Builds the text for a version entry named "version.txt". The text is a single line, "file
 * version = " plus the value from VersionInfo, and it ends with a line separator.
 */
package com.callazo.green.builderutils.foundation.serialize;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.IOException;

public class VersionText
{
    public interface VersionInfo
    {
        String getFileVersion();
    }

    public static final String VersionTextEntry = "version.txt";

    public static String getVersionText(VersionInfo versionInfo)
    {
        try
        {
            CharArrayWriter charArrayWriter = new CharArrayWriter();
            BufferedWriter bufferedWriter = new BufferedWriter(charArrayWriter);
            bufferedWriter.write("file version = " + versionInfo.getFileVersion());
            // newLine writes the platform line separator, so the text ends in "\n" or "\r\n"
            // depending on the system.
            bufferedWriter.newLine();
            bufferedWriter.flush();
            bufferedWriter.close();
            return charArrayWriter.toString();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        // Reached only after an IOException, in which case callers get null rather than text.
        return null;
    }
}
