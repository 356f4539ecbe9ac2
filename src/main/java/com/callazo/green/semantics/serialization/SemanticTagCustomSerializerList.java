/*
 * A plain ArrayList of SemanticTag under its own type; SemanticRulesStore uses the collection
 * constructor to copy a rule's implicit tags.
 */
package com.callazo.green.semantics.serialization;

import com.callazo.green.semantics.tags.SemanticTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class SemanticTagCustomSerializerList extends ArrayList<SemanticTag> {
    public SemanticTagCustomSerializerList() {
        super();
    }
    public SemanticTagCustomSerializerList(Collection<SemanticTag> tags) {
        super(tags);
    }
    public SemanticTagCustomSerializerList(SemanticTag ... tags) {
        super(Arrays.asList(tags));
    }
}
