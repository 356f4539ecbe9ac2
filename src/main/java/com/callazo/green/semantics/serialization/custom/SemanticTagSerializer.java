/*
 * Writes a SemanticTagCustomSerializerList as a JSON array of tag ids, the form
 * SemanticTagDeserializer reads back. SemanticsUtility extracts the ids and SemanticIdComparator
 * puts them in a stable order.
 */
package com.callazo.green.semantics.serialization.custom;

import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.serialization.SemanticTagCustomSerializerList;
import com.callazo.green.semantics.serialization.comparator.SemanticIdComparator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class SemanticTagSerializer extends JsonSerializer<SemanticTagCustomSerializerList> {

    @Override
    public void serialize(SemanticTagCustomSerializerList tags, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException, JsonProcessingException {
        List<String> tagIds = convertTagsToIDs(tags);
        jsonGenerator.writeObject(tagIds);
    }

    /**
     * Public, so callers can get the same sorted id list without a JsonGenerator. Ids are ordered
     * by their numeric digits first, so "T3" precedes "T12", and equal numbers fall back to plain
     * string order.
     */
    public List<String> convertTagsToIDs(SemanticTagCustomSerializerList tags) {
        Collection<String> idList = SemanticsUtility.convertCreationsToIDs(tags);
        return idList.stream().sorted(new SemanticIdComparator()).collect(Collectors.toList());
    }
}
