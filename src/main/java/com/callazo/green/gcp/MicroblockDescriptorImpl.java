/*
 * Describes one microblock through public fields that the XML loader fills directly and the
 * MicroblockDescriptor getters expose. The list-backed fields are copied into fresh arrays on each
 * get call, while the primitive arrays are returned exactly as stored. Unset extents stay at -1,
 * and absent inputs or xdata stay empty, so the count methods return 0 for them.
 */
package com.callazo.green.gcp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MicroblockDescriptorImpl implements MicroblockDescriptor {
    /**
     * Runs parallel to defaultValues: entry j in each list describes the same default.
     */
    public List defaultExpressions = new ArrayList();
    public List defaultValues = new ArrayList();
    public List nibDescriptors = null;  // don't use an array here
    public List propertyDescriptors = new ArrayList();
    public String typeName;
    public String execName;
    public String referenceName;
    public short[] inputIndexes = new short[0];
    /**
     * A value of -1 marks an extent not yet read from the definition.
     */
    public int top = -1;
    public int bottom = -1;
    public int left = -1;
    public int right = -1;
    public byte[] xdata = new byte[0];

    public String getTypeName() {
        return typeName;
    }

    public String getExecName() {
        return execName;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public String[] getDefaultExpressions() {
        return (String[])defaultExpressions.toArray(new String[0]);
    }

    public String[] getDefaultValues() {
        return (String[])defaultValues.toArray(new String[0]);
    }

    public short[] getInputIndexes() {
        return inputIndexes;
    }

    /**
     * A null list gives null; otherwise the result is a new array, so callers cannot alter the
     * stored list through it.
     */
    public NibDescriptor[] getNibDescriptors() {
        if (nibDescriptors == null)
            return null;
        return (NibDescriptor[])nibDescriptors.toArray(new NibDescriptor[0]);
    }

    public void setNibDescriptors(List<NibDescriptor> nibDescriptors) {
        this.nibDescriptors = nibDescriptors;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        return (PropertyDescriptor[])propertyDescriptors.toArray(new PropertyDescriptor[0]);
    }

    public byte[] getXdata() {
        return xdata;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getNumberOfInputs() {
        return inputIndexes.length;
    }

    public int getNumberOfXData() {
        return xdata.length;
    }

    /**
     * Counts only the nibs that have isOutput set; nibDescriptors must be non-null, because a null
     * list throws NullPointerException here.
     */
    public int getNumberOfOutputs() {
        int count = 0;
        Iterator i = nibDescriptors.iterator();
        while (i.hasNext()) {
            NibDescriptor nib = (NibDescriptor)i.next();
            if (nib.isOutput())
                count++;
        }
        return count;
    }

    /**
     * For example, this gives SelfDefined blk1.
     */
    public String toString() {
        return typeName + " " + referenceName;
    }
}
