/*
 * A plain ArrayList of SemanticGroup under its own type, built empty, as a copy of a collection or
 * from varargs, which copies the array.
 */
package com.callazo.green.semantics.serialization;

import com.callazo.green.semantics.groups.SemanticGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class SemanticGroupCustomSerializerList extends ArrayList<SemanticGroup> {
    public SemanticGroupCustomSerializerList() {
        super();
    }
    public SemanticGroupCustomSerializerList(Collection<SemanticGroup> groups) {
        super(groups);
    }
    public SemanticGroupCustomSerializerList(SemanticGroup ... groups) {
        super(Arrays.asList(groups));
    }
}
