/*
 * Writes a SemanticGroupCustomSerializerList as a JSON array of the groups' ids instead of the
 * group objects, the shape SemanticGroupElementDeserializer reads back. The ids are sorted first,
 * so the output order does not depend on the list order.
 */
package com.callazo.green.semantics.serialization.custom;

import com.callazo.green.semantics.SemanticCreation;
import com.callazo.green.semantics.serialization.SemanticGroupCustomSerializerList;
import com.callazo.green.semantics.serialization.comparator.SemanticIdComparator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class SemanticGroupElementSerializer extends JsonSerializer<SemanticGroupCustomSerializerList> {

    @Override
    public void serialize(SemanticGroupCustomSerializerList elements, JsonGenerator jsonGenerator,
                          SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        List<String> tagIds = convertGroupsToIDs(elements);
        jsonGenerator.writeObject(tagIds);
    }

    private List<String> convertGroupsToIDs(SemanticGroupCustomSerializerList elements) {
        // SemanticIdComparator orders by the digits found in each id and breaks ties by full
        // string comparison, e.g. "G2" before "G10". An id with no digits leaves an empty string,
        // so Integer.parseInt throws NumberFormatException.
        return elements.stream().map(SemanticCreation::getId).sorted(new SemanticIdComparator()).collect(Collectors.toList());
    }
}
