/*
 * Splits multistate text into lines. breakIntoLines turns CRLF into LF and splits on LF, keeping
 * empty tokens. It strips a recognised ';' suffix through parseSingleLine and hands each line,
 * with its 1-based number and the total, to a BreakInteraction until that returns false.
 * countLines counts lines through the same path, while split and removeReturns are standalone
 * helpers.
 */
package com.callazo.logicbuilder.foundation.displayedfields.multistate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MultistateUtility
{
    /**
     * Null or empty text makes no callback at all. For example, "A\n\nB" gives three calls, "A",
     * "" and "B", numbered 1 to 3 with a total of 3.
     */
    public static void breakIntoLines(String fullMultistateText, BreakInteraction breakInteraction)
    {
        if ( fullMultistateText == null || fullMultistateText.isEmpty() )
            return;

        //
        // Replace all \r\n with \n
        //
        fullMultistateText = fullMultistateText.replace("\r\n", "\n");

        String[] lines = StringUtils.splitByWholeSeparatorPreserveAllTokens(fullMultistateText, "\n");
        int numberOfLines = lines.length;


        boolean stillInterested = true;
        for ( int lineNumber = 0; lineNumber < numberOfLines && stillInterested; lineNumber++ )
        {
            String lineText = lines[lineNumber];
            LineInfo lineInfo = parseSingleLine(lineText);

            // numberOfLines is always the full line count, even when the callback stops the loop
            // early.
            stillInterested = breakInteraction.processSingleLine(lineInfo.text, lineNumber+1, numberOfLines, lineInfo.multistateExtra);
        }

    }

    /**
     * Unlike breakIntoLines, this does not handle CRLF. Lines ending in LF are trimmed but the
     * final remainder is not, and an empty final remainder is dropped, so "a \nb\n" gives "a" and
     * "b".
     */
    public static List<String> split(String fullMultistateText)
    {
        List<String> results = new ArrayList<String>();

        int index = fullMultistateText.indexOf("\n");

        String remainder = fullMultistateText;
        while ( index != -1 )
        {
            String line = remainder.substring(0, index);
            line = line.trim();

            results.add(line);
            remainder = remainder.substring(index+1);

            index = remainder.indexOf("\n");
        }

        if ( remainder.length() > 0 )
        {
            results.add(remainder);
        }

        return results;
    }

    /**
     * The suffix runs from the first ';' to the end and is looked up with MultistateExtraInfo.get.
     * An unknown suffix keeps the whole line, ';' included, with None; a known one keeps only the
     * text before ';'.
     */
    static LineInfo parseSingleLine(String lineText)
    {
        MultistateExtraInfo multistateExtra =  MultistateExtraInfo.None;

        int index = lineText.indexOf(';');
        if ( index != -1 )
        {
            String extraPaddingInfo = lineText.substring(index);
            multistateExtra = MultistateExtraInfo.get(extraPaddingInfo);
            if ( multistateExtra == null )
            {
                multistateExtra = MultistateExtraInfo.None;
            }
            else
            {
                lineText = lineText.substring(0, index);
            }
        }

        lineText = lineText.trim();

        return new LineInfo(lineText, multistateExtra);
    }

    public interface BreakInteraction
    {
        /**
         * Returning false stops breakIntoLines before the next line.
         */
        boolean processSingleLine(String line, int lineNumber, int numberOfLines, MultistateExtraInfo multistateExtra);
    }

    static class LineInfo
    {
        public String text;
        public MultistateExtraInfo multistateExtra;

        private LineInfo(String text, MultistateExtraInfo multistateExtra)
        {
            this.text = text;
            this.multistateExtra = multistateExtra;
        }
    }

    /**
     * The index advances only when nothing is deleted, so consecutive '\r' characters are all
     * removed.
     */
    public static String removeReturns(String multistateText)
    {
        StringBuilder builder = new StringBuilder(multistateText);

        int index=0;
        while( index< builder.length() )
        {
            char c = builder.charAt(index);
            if ( c == '\r' )
                builder.deleteCharAt(index);
            else
                index++;
        }

        return builder.toString();
    }

    /**
     * The count is 0 for null or empty text; otherwise it is the number of LF-separated lines
     * after CRLF is normalised.
     */
    public static int countLines(String multistateText)
    {
        LineCounter lineCounter = new LineCounter();

        breakIntoLines(multistateText, lineCounter);

        return lineCounter.count;
    }

    private static class LineCounter
        implements BreakInteraction
    {
        private int count = 0;

        @Override
        public boolean processSingleLine(String line, int lineNumber, int numberOfLines, MultistateExtraInfo multistateExtra)
        {
            count++;
            return true;
        }
    }

}
