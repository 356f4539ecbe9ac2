package com.callazo.green.gcp;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the data that is output by the OCL compiler : it
 * is an instance of the 'results' structure defined and used by the compiler;
 * this instance is output by the compiler after compiling the source and
 * passed back to the caller.
 */

public class OclCompilerResultsInstance implements OclCompilerResults
{
    /**
     * Every field starts non-null, so a result the compiler never fills in still returns empty
     * arrays and strings and the title "untitled".
     */
    List<NibDescriptor> nibDescriptors = new ArrayList<NibDescriptor>();
    List<PropertyDescriptor> propertyDescriptors = new ArrayList<PropertyDescriptor>();
    byte[] xdata = new byte[0];
    String title = "untitled";
    String parameterNames = "";
    String variableNames = "";
    String userTimerNames = "";
    String ntrnlTimerNames = "";
    String tonofTimerNames = "";
    String inputNames = "";
    String outputNames = "";
    String originalText = "";

    public NibDescriptor[] getNibDescriptors()
    {
        // toArray gives a new array on each call, so callers cannot change the lists through it.
        return nibDescriptors.toArray(new NibDescriptor[0]);
    }

    public PropertyDescriptor[] getPropertyDescriptors()
    {
        return propertyDescriptors.toArray(new PropertyDescriptor[0]);
    }


    public byte[] getXdata()
    {
        // The xdata array itself is returned, not a copy, so changes made by a caller are seen by
        // everyone holding this result.
        return xdata;
    }

    public String getTitle()
    {
        return title;
    }

    public String getParameterNames()
    {
        return parameterNames;
    }

    public String getVariableNames()
    {
        return variableNames;
    }

    public String getInputNames()
    {
        return inputNames;
    }

    public String getUserTimerNames()
    {
        return userTimerNames;
    }

    public String getNtrnlTimerNames()
    {
        return ntrnlTimerNames;
    }

    public String getTonofTimerNames()
    {
        return tonofTimerNames;
    }

    public String getOutputNames()
    {
        return outputNames;
    }

    public String getOriginalText()
    {
        return originalText;
    }
}
