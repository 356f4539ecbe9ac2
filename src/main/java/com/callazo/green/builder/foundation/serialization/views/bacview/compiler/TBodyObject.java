package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class that encapsulates what has to be compiled to create a BACview TBody element for a
 * screen.
 *
 */
public class TBodyObject implements CompilerObject {

    private short numberOfRows;

    /**
     * Four bytes: the row count and a reserved short.
     */
    private int initialSize = 4;

    public int getSize() {
        return initialSize;
    }

    public TBodyObject(int numberOfRows) {
        this.numberOfRows = (short) numberOfRows;
    }

    @Override
    public void write(DataOutputStream data, int dataSize) {

        try {
            data.writeShort(numberOfRows);    //        2
            // The second short is written as zero in every case.
            data.writeShort(0);                        //        4   -- always 0
        } catch (IOException e) {
        }
    }
}
