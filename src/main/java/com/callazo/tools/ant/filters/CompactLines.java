/*
 * Joins source lines so that each line ending in "{", "}" or ";" is trimmed, loses its line break
 * and runs straight into the lines after it, and then hands the result out one character at a
 * time. read() pulls lines from readLine(), builds one joined chunk in charArray and drains it on
 * later calls. readAhead switches between building and draining. The chunk, the read position and
 * the phase are static fields, so every instance shares them.
 */
package com.callazo.tools.ant.filters;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class CompactLines extends  FilterReader {
    private boolean initialized = false;
    static boolean readAhead = true;
    static char[] charArray;
    String inLine = null;
    static int stringLength = 0;
    static int returnChar = 0;
    int read;

    public CompactLines(Reader in) {
        super(in);
    }

    /**
     * Fills cbuf with one read() call per character. Returns -1 only when the very first character
     * is already at end of input, and otherwise the count copied so far.
     */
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
     * Returns the next non-blank line, trimmed and with its "\n" put back. At end of input it
     * returns whatever untrimmed text is left. Lines holding only whitespace are dropped by
     * resetting s. Null comes back only when nothing at all is left to read.
     */
    protected final String readLine() throws  IOException {
        int ch1 = in.read();
        StringBuffer line1 = new StringBuffer();

        if(ch1 == -1) {
            return null;
        }
        String s = "";
        while(ch1 != -1) {
            s += (char) ch1;
            if (ch1 == 0x0A) {
                // getting new line character, check to verify if it's nothing another
                s = s.trim();
                if (!(s.equals(""))) {
                   s += (char) ch1;
                   line1.append(s);
                   break;
                }
                else
                  s = "";
            }
            ch1 = in.read();
            if (ch1 == -1 && s.length() != 0) {
                line1.append(s);
                break;
            }
        }
        return line1.toString();
    }

    protected final void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    protected final boolean getInitialized() {
        return initialized;
    }

    public final int read() throws IOException {
        StringBuffer sbr1 = new StringBuffer();
        if (readAhead)  {      
           inLine = readLine();
           if (inLine == null) {
               return -1;
           }
           while(inLine != null) {
              String temp = inLine.trim();
              if(temp.length() != 0) {
                  // Such lines are kept without their line break. For example, "if (a) {\n",
                  // "x();\n" and "y\n" become the single chunk "if (a) {x();y\n".
                  if (temp.endsWith("{") || temp.endsWith("}") || (temp.endsWith(";"))) {
                      sbr1.append(temp);
                  }
                  else {
                      readAhead = false;
                      sbr1.append(inLine);
                      charArray = sbr1.toString().toCharArray();
                      stringLength = charArray.length;
                     break;
                  }
              }
              inLine = readLine();
              if ((inLine == null) && ((sbr1.length() == 0) ) ) {
                  break;
              }
              else if ((inLine == null) && (sbr1.length() != 0 ) ) {
                  readAhead = false;
                  charArray = sbr1.toString().toCharArray();
                  stringLength = charArray.length;
                  break;
              }
           }
       }

       // Hands out charArray[returnChar]. After the last character, readAhead turns true so the
       // next call builds a new chunk.
       if (!readAhead && stringLength != 0) {
           read =  charArray[returnChar];
           returnChar++;

           if((returnChar == stringLength) || (returnChar == charArray.length)) {
               returnChar = 0;
               stringLength = 0;
               readAhead = true;
           }
       }
       return read;
    }


}
