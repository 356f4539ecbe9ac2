/*
 * Drops blank lines and trims surrounding whitespace from the rest, ending each kept line with the
 * platform line separator. read() asks readLine() for lines until one is non-empty and keeps it in
 * buffer. It then returns that line one character per call, advancing bufferIndex. Clearing buffer
 * after the last character makes the next call fetch a new line.
 */
package com.callazo.tools.ant.filters;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class StripBlankLines extends  FilterReader {
    private boolean initialized = false;
    String buffer;
    int bufferIndex = 0;
    private String lineSeparator = System.getProperty("line.separator");

    public StripBlankLines(Reader in) {
        super(in);
    }

    public final int read(char[] cbuf, int off, int len) throws IOException {
        int i, ch;

        for(i=0; i<len; i++) {
              ch = read();
              if(ch == -1) {
                 if( i == 0) {
                     return -1;
                 }
                 return i;
              }
              cbuf[off+i] = (char)ch;
        }
        return len;
    }

    /**
     * Reads up to and including the next "\n", or to end of input, and trims it, so "  foo \r\n"
     * becomes "foo" plus the separator. A blank line comes back as "", and null comes back only at
     * end of input.
     */
    protected final String readLine() throws  IOException {
        int ch1 = in.read();
        StringBuffer line1 = new StringBuffer();
        String finalString = "";

        if(ch1 == -1) {
            return null;
        }

        while(ch1 != -1) {
            line1.append((char) ch1);
            if (ch1 == 0x0A) {
                break;
            }
            ch1 = in.read();
        }
        finalString = line1.toString().trim();
        // add end of line to string
        if(!(finalString.equals(""))) {
           finalString += lineSeparator;
        }
        return finalString;
    }

    protected final void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    protected final boolean getInitialized() {
        return initialized;
    }

    public final int read() throws IOException {
        String inLine = null;
        while(buffer == null) {
            inLine = readLine();
            if(inLine == null) {
               return -1;
            }
            if (inLine.trim().length() != 0) {
               buffer = inLine;
            }
        }
        int read = -1;
        if(buffer != null && buffer.length() > 0) {
            read = buffer.charAt(bufferIndex);
            bufferIndex++;
            if(bufferIndex >= buffer.length()) {
                bufferIndex = 0;
                buffer = null;
            }
        }
        return read;
    }
}
