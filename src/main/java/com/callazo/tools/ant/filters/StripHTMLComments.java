/*
 * Removes HTML comments "<!-- ... -->", including ones that span several lines, from the character
 * stream. read() takes one raw line and cuts every comment out of it, appending further lines
 * while a comment is still open. It then hands the result out one character per call through
 * startcharr. readAhead marks that buffered characters remain; it, the read position and the line
 * are static, so every instance shares them.
 */
package com.callazo.tools.ant.filters;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class StripHTMLComments extends FilterReader {
    private boolean initialized = false;
    static int stringLength = 0;
    static int returnChar = 0;
    static boolean readAhead = false;
    int read;
    char[] startcharr;
    static String inLine = "";

    /**
     * Returns the next raw line including its "\n", or the remaining text at end of input. Null
     * comes back only when nothing is left.
     */
    protected final String readLine() throws IOException {

        int ch1 = in.read();

        if (ch1 == -1) {
            return null;
        }

        StringBuffer line1 = new StringBuffer();
        while (ch1 != -1) {
            line1.append((char) ch1);
            if (ch1 == 0x0A) {
                break;
            }
            ch1 = in.read();
        }

        return line1.toString();
    }

    public StripHTMLComments(Reader in) {
        super(in);
    }

    public final int read(char[] cbuf, int off, int len) throws IOException {
        int i, ch;

        for (i = 0; i < len; i++) {
            ch = read();
            if (ch == -1) {
                if (i == 0) {
                    return -1;
                }
                return i;
            }
            cbuf[off + i] = (char) ch;
        }
        return len;
    }

    protected final void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    protected final boolean getInitialized() {
        return initialized;
    }

    public final int read() throws IOException {
        int read = -1;
        boolean hasMoreData = true;

        if (!readAhead) {
            inLine = readLine();

            if (inLine == null) {
                return -1;
            }

            // Cuts comments one at a time while an opening marker remains. The cut runs from the
            // first "<!--" to the first "-->" that follows it.
            while (inLine.indexOf("<!--") != -1 && hasMoreData) {
                int startIndex = inLine.indexOf("<!--");

                // The closing search starts after the four-character opener, so "<!-->" does not
                // close itself. For example, "a<!-- x\n" plus "y -->b\n" becomes "ab\n".
                if (inLine.indexOf("-->", startIndex + 4) != -1) {
                    int endIndex = inLine.indexOf("-->", startIndex + 4);
                    inLine = inLine.substring(0, startIndex) + inLine.substring(endIndex + 3);
                } else {
                    String newLine = readLine();
                    // At end of input, an unclosed comment stays in the text as it is.
                    if (newLine == null) {
                        hasMoreData = false;
                        break;
                    } else {
                        inLine += newLine;
                    }
                }
            }

            if (inLine.length() > 0) {
                readAhead = true;
                stringLength = inLine.length();
                startcharr = inLine.toCharArray();
            }
        }

        // Drains one character per call. After the last one, the next call reads a fresh line.
        if (readAhead && stringLength != 0) {
            read = startcharr[returnChar];
            returnChar++;

            if ((returnChar == stringLength) || (returnChar == startcharr.length)) {
                returnChar = 0;
                stringLength = 0;
                readAhead = false;
            }
        }
        return read;
    }
}
