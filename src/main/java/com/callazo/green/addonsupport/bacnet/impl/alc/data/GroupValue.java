/*
 * An immutable BACnetAny describing the outcome for one PgroupPath: either a list of property
 * value pairs or a BACnetError. Each constructor sets only one of these and leaves the other as an
 * empty list or null. hasError tells which case applies.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.data;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetError;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class GroupValue implements BACnetAny {
    private final PgroupPath path;
    private final List<ValuePair> valuePairs;
    private final BACnetError error;
    private final List<ChildrenDescription> children;

    public GroupValue(PgroupPath path, List<ValuePair> valuePairs) {
        this.path = path;
        this.valuePairs = valuePairs;
        // Error stays null on the success path; hasError tests exactly this.
        this.error = null;
        // Both constructors leave children empty.
        this.children = Collections.emptyList();
    }

    public GroupValue(PgroupPath path, BACnetError error) {
        this.path = path;
        this.valuePairs = Collections.emptyList();
        this.error = error;
        this.children = Collections.emptyList();
    }

    public List<ChildrenDescription> getChildren() {
        return children;
    }

    public BACnetError getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }

    public PgroupPath getPath() {
        return path;
    }

    public List<ValuePair> getValuePairs() {
        return valuePairs;
    }

    @Override
    public String toString() {
        // Prints only the path and the pairs, so an error result shows an empty list and no error.
        return "GroupValue: " + path + " List of " + valuePairs.stream().map(ValuePair::toString).collect(Collectors.toList());
    }
}
