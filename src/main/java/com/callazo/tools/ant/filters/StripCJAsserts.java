/*
 * Removes CJAssert(...) calls from script text, joining lines when a call spans several. read()
 * takes a raw line from readLine(). Lines without a call, or holding "function CJAssert", are
 * copied into startcharr and handed out one character per call. Other lines are cut and checked
 * again until they pass. Here readAhead means buffered characters are waiting; it, the read
 * position and the current line are static, so every instance shares them.
 */
package com.callazo.tools.ant.filters;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class StripCJAsserts extends FilterReader {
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

    public StripCJAsserts(Reader in) {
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

        if (!readAhead) {
            inLine = readLine();

            if (inLine == null) {
                return -1;
            }

            while (inLine != null) {
                // lines without a CJAssert call, and the CJAssert definition itself, pass through unchanged
                if ((inLine.indexOf("CJAssert(") == -1) || (inLine.indexOf("function CJAssert") != -1)) {
                    readAhead = true;
                    stringLength = inLine.length();
                    startcharr = inLine.toCharArray();
                    break;
                }

                // cut the call out, appending following lines until its closing ");" is found
                int startIndex = inLine.indexOf("CJAssert(");
                while (inLine != null) {
                    // The search for ");" starts at the call's index in the same untrimmed line.
                    if (inLine.indexOf(");", startIndex) != -1) {
                        int endIndex = inLine.indexOf(");", startIndex);
                        inLine = inLine.substring(0, startIndex) + inLine.substring(endIndex + 2);
                        // After the cut, the remainder is trimmed and joined with the next line.
                        // For example, "  x(); CJAssert(a);\n" followed by "y();\n" becomes
                        // "x();y();\n", which the outer loop then checks again for further calls.
                        String next = readLine();
                        if (next == null && inLine.trim().length() == 0) {
                            return -1;
                        }
                        inLine = inLine.trim() + (next == null ? "" : next);
                        break;
                    }
                    String more = readLine();
                    // If input ends before ");" appears, only the text before the call is kept.
                    if (more == null) {
                        inLine = inLine.substring(0, startIndex);
                        if (inLine.length() == 0) {
                            return -1;
                        }
                        break;
                    }
                    inLine += more;
                }
            }
        }

        // Hands out startcharr[returnChar]. After the last character, readAhead turns false so the
        // next call reads a new line.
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
