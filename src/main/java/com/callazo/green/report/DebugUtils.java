package com.callazo.green.report;

import java.io.Writer;

/**
 * Utility class to hold information useful for debugging.
 */
public class DebugUtils
{
    /**
     * Each constant holds one writer in a static field, so a writer set for a type is shared by
     * every caller in the JVM until replaced.
     */
    public static enum OutputType
    {
        RESULT, QUERY, META,
        /**
         * Debug output for PDF report generation.
         */
        PDF,
        ;
        Writer writer;
    }

    public static void setDebugOutputWriter(OutputType type, Writer writer){
        type.writer=writer;
    }
    public static Writer getDebugOutputWriter(OutputType type){
        return type.writer;
    }

}
