/*
 * Turns single characters from a terminal input stream into edited command lines, echoing to the
 * terminal output and moving the cursor with backspaces. A three-state machine reads plain keys,
 * ESC, and ESC-[ arrow sequences. Control keys edit a line buffer around a cursor column, and
 * Up/Down or Ctrl-P recall entries from a circular history buffer owned by the caller. The buffer
 * and the column persist in the instance between calls and are reset whenever a line is returned
 * or input ends. End of input, or Ctrl-D on an empty line, returns the "(eof)" marker, and Ctrl-C
 * throws CoreProcessInterruptException.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;

public class CoreTerminalLineDiscipline implements CoreLineDiscipline
{
    private static final CJTrace trace = new CJTrace(CoreTerminalLineDiscipline.class);
    private CoreReader ttyIn;
    private CoreWriter ttyOut;
    private boolean echo = true;
    private StringBuffer line = new StringBuffer();
    /**
     * Cursor position as an index into line, kept between 0 and line.length() and matching the
     * terminal cursor's offset from the start of the line.
     */
    private int column = 0;

    private static final int BUILDING_LINE = 0;
    private static final int ESCAPE_SEEN = 1;
    private static final int ESCAPE_BRACKET_SEEN = 2;

    public CoreTerminalLineDiscipline(CoreReader ttyIn, CoreWriter ttyOut)
    {
        this.ttyIn = ttyIn;
        this.ttyOut = ttyOut;
    }

    public boolean getEcho()
        { return echo; }

    public boolean setEcho(boolean enabled)
        { boolean temp = echo; echo = enabled; return temp; }

    public String readLine()
        { return readLine(null); }

    public String readLine(CoreBufferedReader.HistoryBuffer history)
    {
        if (trace.verbose)
            trace.info("readLine() called by " + Thread.currentThread());
        
        int state = BUILDING_LINE;
        while (true)
        {
            char ch = (char) ttyIn.read();
            // characters typed with echo off are not traced
            if (trace.verbose && echo)
                trace.info(this.toString() + " ttyIn read " + ch + "(" + Integer.toString(ch) + ")");

            if (ch == '\uFFFF')
            {
                // Any partly typed line is discarded at end of input.
                if (line.length() != 0)
                    line = new StringBuffer();
                column = 0;
                return "(eof)";
            }

            switch (state)
            {
                case BUILDING_LINE:
                    switch (ch)
                    {
                        case 0x00:
                            continue;

                        case 0x01: // control-A terminal edit mode
                            doHome();
                            continue;

                        case 0x02: // control-B terminal edit mode
                            doLeft();
                            continue;

                        case 0x03: // control-C for kill
                            throw new CoreProcessInterruptException();

                        case 0x04: // control-D terminal edit mode
                            if (line.length() == 0)
                                return "(eof)";

                            // Ctrl-D on a non-empty line deletes the character under the cursor,
                            // the same as DEL.
                            if (column < line.length())
                                removeCharAt( column );
                            continue;

                        case 0x05: // control-E terminal edit mode
                            doEnd();
                            continue;

                        case 0x06: // control-F terminal edit mode
                            doRight();
                            continue;

                        case 0x08: // backspace terminal edit mode
                            // Example: line "abc" with column 3 writes one backspace, sets column
                            // to 2, and removes 'c'.
                            if (column == 0)
                                continue;
                            if (echo)
                                ttyOut.write(0x08);
                            removeCharAt( --column );
                            continue;

                        case 0x0E: // control-N terminal edit mode
                            doErase();
                            continue;

                        case 0x10: // control-P terminal edit mode
                            doUp(history);
                            continue;

                        case 0x7f: // delete terminal edit mode
                            if (column < line.length())
                                removeCharAt( column );
                            continue;

                        case 0x1B: // escape
                            state = ESCAPE_SEEN;
                            continue;

                        case 0x0A:
                            if (echo)
                                ttyOut.write(ch);
                            String returnValue = line.toString();
                            // Only non-empty lines are stored. The slot after the newest entry is
                            // then cleared, and that null marks where the newest entries end and
                            // the oldest begin, which doUp() and doDown() will not cross. With 20
                            // slots, storing at index 19 wraps the index to 0 and clears the
                            // oldest entry there.
                            if (history != null && line.length() != 0)
                            {
                                history.commandHistory[history.historyIndex] = line.toString();
                                history.historyIndex++;
                                if (history.historyIndex >= history.commandHistory.length)
                                    history.historyIndex = 0;

                                history.commandHistory[history.historyIndex] = null;
                                // Recall starts again from the empty slot after the newest entry.
                                history.selectedIndex = history.historyIndex;
                            }
                            line = new StringBuffer();
                            column = 0;
                            return(returnValue);

                        // A carriage return is only echoed; a line ends only on '\n'.
                        case '\r':
                            if (echo)
                                ttyOut.write(ch);
                            continue;

                        default:
                            // Inserts at the cursor, then redraws the tail and backs up. Example:
                            // "ac" with column 1 and 'b' typed gives "abc"; it writes "bc" and one
                            // backspace, leaving column 2 after 'b'.
                            line.insert(column, ch);
                            if (echo)
                            {
                                // Write everything out to the end of the line.
                                // Assumes end of line is greater than current column position / line index
                                for (int i = column; i < line.length(); i++)
                                    ttyOut.write(line.charAt(i));

                                // move the cursor position back to where it should be
                                for (int i = column+1; i < line.length(); i++)
                                    ttyOut.write(0x08);
                            }
                            column++;
                            continue;
                    }

                case ESCAPE_SEEN:   // handles escape-[ stuff
                    if (ch == '[')
                        state = ESCAPE_BRACKET_SEEN;
                    else
                        state = BUILDING_LINE;
                    continue;

                case ESCAPE_BRACKET_SEEN:   // handles escape-[ stuff
                    if (ch == 'A') // up
                        doUp(history);
                    else if (ch == 'B') // down
                        doDown(history);
                    else if (ch == 'C') // right terminal edit mode
                        doRight();
                    else if (ch == 'D') // left terminal edit mode
                        doLeft();
                    // Every other final character after ESC-[ is dropped.
                    state = BUILDING_LINE;                    
                    continue;

                default:
                    state = BUILDING_LINE;
                    continue;
            }
        }
    }

    /**
     * Steps back one slot and wraps from 0 to the last slot. An empty slot stops the step, so Up
     * cannot move past the oldest stored entry.
     */
    private void doUp(CoreBufferedReader.HistoryBuffer history)
    {
        if (history != null)
        {
            int newSelection = history.selectedIndex;
            newSelection--;
            if (newSelection < 0)
                newSelection = history.commandHistory.length-1;

            if (history.commandHistory[newSelection] != null)
                selectHistoryLine(history, newSelection);
        }
    }

    private void doDown(CoreBufferedReader.HistoryBuffer history)
    {
        if (history != null)
        {
            int newSelection = history.selectedIndex;
            newSelection++;
            if (newSelection >= history.commandHistory.length)
                newSelection = 0;

            if (history.commandHistory[newSelection] != null)
                selectHistoryLine(history, newSelection);
        }
    }

    /**
     * Overwrites the visible line with spaces and returns the cursor to column 0; the line buffer
     * itself is not changed.
     */
    private void doErase()
    {
        doHome();
        while (column < line.length())
        {
            ttyOut.write(' ');
            column++;
        }
        doHome();
    }

    private void doEnd()
    {
        doLine();
    }

    private void doHome()
    {
        for (int i = 0; i < column; i++)
            ttyOut.write(0x08);
        column = 0;
    }

    private void selectHistoryLine(CoreBufferedReader.HistoryBuffer history, int index)
    {
        history.selectedIndex = index;
        // Erasing must come first, while line still holds the old text, so the old length decides
        // how much is blanked.
        doErase();
        line = new StringBuffer(history.commandHistory[history.selectedIndex]);
        doLine();
    }

    private void doLine()
    {
        // Redraws the whole line from column 0 and leaves the cursor at its end, which is how
        // Ctrl-E reaches the end.
        doErase();
        while (column < line.length())
        {
            if (echo)
                ttyOut.write(line.charAt(column));
            column++;
        }
    }

    private void doLeft()
    {
        if (column != 0)
        {
            ttyOut.write(0x08);
            column--;
        }
    }

    private void doRight()
    {
        if (column < line.length())
        {
            // Moves right by rewriting the character under the cursor.
            if (echo)
                ttyOut.write(line.charAt(column));
            column++;
        }
    }

    /**
     * Requires index < line.length(). Example: "abcd" with index 1 becomes "acd"; it writes "cd",
     * a blank over the vacated last cell and one backspace, then two more backspaces to return to
     * index 1.
     */
    private void removeCharAt(int index)
    {
        line.deleteCharAt(index);
        if (echo)
        {
            // redraw line after current column
            for (int i = index; i < line.length(); i++)
                ttyOut.write(line.charAt(i));

            // blank last char on end to erase last position from above
            ttyOut.write(' ');
            ttyOut.write(0x08);
            // cursor is now at end of line; move it back to index
            for (int i = index; i < line.length(); i++)
                ttyOut.write(0x08);
        }
    }
}
