package com.callazo.green.common;

import java.io.PrintWriter;

/**
 * An object that writes itself to a PrintWriter (e.g. into a page being sent).
 */
public interface CJPrintWriterElement
{
    void outputElement(PrintWriter out);
}
