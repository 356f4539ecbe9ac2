package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Turns a resource file written in its own language (".native", UTF-8) into a Java properties
 * file: every character beyond ASCII is written as a "\\uXXXX" escape, as native2ascii does.
 */
public class PropertiesTranslator
{
    private final String nativeFile;
    private final String propertiesFile;

    public PropertiesTranslator(String nativeFile, String propertiesFile)
    {
        this.nativeFile = nativeFile;
        this.propertiesFile = propertiesFile;
    }

    /**
     * @throws CJException if the native file cannot be read or the properties file written
     */
    public void translate() throws CJException
    {
        try (Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(nativeFile), StandardCharsets.UTF_8));
             Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(propertiesFile), StandardCharsets.ISO_8859_1)))
        {
            int c;
            boolean first = true;
            while ((c = in.read()) != -1)
            {
                // a byte order mark at the start is dropped
                if (first && c == '\uFEFF')
                {
                    first = false;
                    continue;
                }
                first = false;
                if (c < 0x80)
                    out.write(c);
                else
                    out.write(String.format("\\u%04x", c));
            }
        }
        catch (IOException e)
        {
            throw new CJException("Cannot translate " + nativeFile + " to " + propertiesFile + ": " + e.getMessage(), e);
        }
    }
}
