package com.callazo.green.addonsupport.access;

/**
 * This exception indicates that you need to abort this write action.
 */
public class WriteActionAbortException extends Exception
{

}
