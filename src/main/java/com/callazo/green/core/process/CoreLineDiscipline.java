package com.callazo.green.core.process;

/**
 * Turns the characters of a reader into command lines: echo, editing and history where the
 * input is a terminal. readLine returns "(eof)" at the end of the input.
 */
public interface CoreLineDiscipline
{
    boolean getEcho();

    /** @return the previous echo setting */
    boolean setEcho(boolean onOrOff);

    String readLine();

    /**
     * Takes the history ring used for arrow-key recall.
     */
    String readLine(CoreBufferedReader.HistoryBuffer history);
}
