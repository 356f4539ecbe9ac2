package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import com.callazo.green.builder.foundation.view.bacview.Condition;
import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;
import com.callazo.green.builder.foundation.view.bacview.conditionals.ShowHideConditional;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The object that represents the start of the condition information for the
 * BACview unit.  Each Condition object that makes it's way to the output file
 * is represented by an instance of a CondStartObject before it is in it's
 * final form in the file.
 */
public class CondStartObject implements CompilerObject {

    private Type type = Type.ShowValues;
    private Condition condition = null;

    private int expressionInMetaDataOffset = 0;        // The offset (relative to the meta data section) where the expression for this condition can be found.
    /**
     * Filled in only by write(); it stays 0 until this object has been written.
     */
    private int ptrToCloseCondInScreenDataOffsetLocation = 0;    // The location where the placeholder for the close condition offset was written.

    private int closeCondInScreenDataOffset = 0;
    private static final int CLOSE_COND_IN_SCREEN_DATA_OFFSET_PLACEHOLDER = 0;

    public enum Type {
        ShowValues,
        ShowSpaces
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns the Condition object associated with this CondStartObject.
     * @return The Condition object associated with this CondStartObject.
     */
    public Condition getCondition() {
        return condition;
    }

    /**
     * Determines if two conditions are equivalent.
     * @param isConditionEqual The Condition object to compare with this condition
     * @return True if the conditions are equal, false if they are not.
     */
    public boolean isConditionEqual(Condition isConditionEqual) {
        // Assumes this object's condition and the argument are not null.
        return condition.getConditional().isEqual(isConditionEqual.getConditional());
    }

    /**
     * The public constructor for the CondStartObject class.
     * @param condition the condition this object represents.
     * @param type whether values or spaces are shown when the condition holds.
     */
    public CondStartObject(Condition condition, Type type) {

        this.condition = condition;

        Conditional conditional = condition.getConditional();
        this.type = type;
        if (type == Type.ShowValues) {
            // For ShowValues the stored expression is the one matching showWhen; ShowSpaces takes
            // the opposite one. The cast means the conditional must be a ShowHideConditional or a
            // ClassCastException follows.
            if (((ShowHideConditional)conditional).showWhen()) {
                setExpressionInMetaDataOffset(conditional.getTrueExpressionOffset());
            }
            else {
                setExpressionInMetaDataOffset(conditional.getFalseExpressionOffset());
            }
        }
        else {
            if (((ShowHideConditional)conditional).showWhen()) {
                setExpressionInMetaDataOffset(conditional.getFalseExpressionOffset());
            }
            else {
                setExpressionInMetaDataOffset(conditional.getTrueExpressionOffset());
            }
        }
    }

    public int getSize() {
        // Two ints: the expression offset and the close-condition placeholder.
        return 8;
    }

    public void write(DataOutputStream data, int dataSize) {
        try {
            data.writeInt(expressionInMetaDataOffset);
            // The placeholder follows the 4-byte expression offset, so its location is dataSize+4.
            // Unlike the other objects, this value is relative to the data and doesn't add
            // HEADER_DATA_SIZE.
            ptrToCloseCondInScreenDataOffsetLocation = dataSize + 4;
            data.writeInt(CLOSE_COND_IN_SCREEN_DATA_OFFSET_PLACEHOLDER);
        }
        catch (IOException e) {
        }
    }

    private void setExpressionInMetaDataOffset(int expressionInMetaDataOffset) {
        this.expressionInMetaDataOffset = expressionInMetaDataOffset;
    }

    public void setCloseCondInScreenDataOffset(int closeCondInScreenDataOffset) {
        this.closeCondInScreenDataOffset = closeCondInScreenDataOffset;
    }

    public int getPtrToCloseCondInScreenDataOffsetLocation() {
        return ptrToCloseCondInScreenDataOffsetLocation;
    }

    /**
     * Produces the bytes meant to overwrite the placeholder later. Because of the unsigned shift,
     * 0x01020304 comes out as {1,2,3,4}, matching DataOutputStream's big-endian writeInt.
     */
    public byte [] getCloseCondInScreenDataOffsetArray() {
        int tempCloseCondInScreenDataOffset = closeCondInScreenDataOffset;
        byte [] offsetToCloseCondInScreenDataByteArray = new byte[4];
                
        // big-endian byte order
        for (int index = offsetToCloseCondInScreenDataByteArray.length - 1; index > -1; --index) {
            byte singleByte = (byte)(tempCloseCondInScreenDataOffset & 0xFF);
            offsetToCloseCondInScreenDataByteArray[index] = singleByte;
            tempCloseCondInScreenDataOffset = tempCloseCondInScreenDataOffset >>> 8;
        }
        return offsetToCloseCondInScreenDataByteArray;
    }

}
