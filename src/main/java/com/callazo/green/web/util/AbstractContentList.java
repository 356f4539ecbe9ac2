package com.callazo.green.web.util;

import java.io.PrintWriter;

/**
 * This interface is used to drive each page type specific list generation.
 */
public interface AbstractContentList {
    /**
     * Adds one item in whatever form the implementing list accepts.
     */
    public void addItem(Object item);

    /**
     * Writes the collected items to the writer.
     */
    public void write(PrintWriter writer);
}
