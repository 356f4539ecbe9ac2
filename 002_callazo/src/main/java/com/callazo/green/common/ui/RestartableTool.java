package com.callazo.green.common.ui;

/**
 * Marks a command line tool (a class with a main method) that the launcher may run again, for
 * example after it asked for a restart to finish its work.
 */
public interface RestartableTool
{
}
