/*
 * Holds one value to add to a control program: the reference name, numeric id and value type read
 * from the configuration JSON. Gen5GCPAugmenter uses the name as the microblock reference, the id
 * in its protocol id and the type to pick its definition.
 */
package com.callazo.green.core.data.gen5;

public class CentralValueAugmentation {
    private final String referenceName;
    private final long id;
    private final String valueType;

    public CentralValueAugmentation(String referenceName, long id, String valueType) {
        this.referenceName = referenceName;
        this.id = id;
        this.valueType = valueType;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public long getId() {
        return id;
    }

    public String getValueType() {
        return valueType;
    }
}
