/*
 * Wraps another outputter and passes every call straight to it. cipherEntry and writeEntry take
 * the same path, so the bytes reach the wrapped outputter unchanged.
 */
package com.callazo.green.builderutils.foundation.serialize;

import java.io.IOException;

public class UnsecureDataOutputter implements DataOutputterEx
{
    private DataOutputter dataOutputter;

    public UnsecureDataOutputter(DataOutputter dataOutputter)
    {
        this.dataOutputter = dataOutputter;
    }

    public void cipherEntry(String name, byte[] buffer) throws Exception
    {
        dataOutputter.writeEntry(name, buffer);
    }

    public void writeEntry(String name, byte[] buffer) throws Exception
    {
        dataOutputter.writeEntry(name, buffer);
    }

    public void close() throws IOException
    {
        dataOutputter.close();
    }
}
