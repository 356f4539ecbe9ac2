/*
 * Holds the screen-data and metadata byte arrays a control compiler returns, keeping the arrays it
 * is given without copying them.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

//Put the generated screen data and metaData into an object
public class CompiledControlData
{
    private byte[] compiledScreenData;
    private byte[] compiledMetaData;

    public byte[] getCompiledScreenData()
    {
        return compiledScreenData;
    }

    public byte[] getCompiledMetaData()
    {
        return compiledMetaData;
    }

    public CompiledControlData(byte[] screenData, byte[] metaData)
    {
        compiledScreenData = screenData;
        compiledMetaData = metaData;
    }

    /**
     * Wraps a single screen byte, as the screen-link compiler does with its placeholder.
     */
    public CompiledControlData(byte screenData, byte[] metaData)
    {
        compiledScreenData = new byte[]{screenData};
        compiledMetaData = metaData;
    }
}
