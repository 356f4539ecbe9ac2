/*
 * Rebuilds a SemanticTagCustomSerializerList from a JSON array of tag ids, matched against the
 * tags in the map given at construction. Unlike the group deserializer, matching is handed to
 * SemanticsUtility.convertIdsToTags, so how unknown or repeated ids are treated is decided there.
 */
package com.callazo.green.semantics.serialization.custom;

import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.serialization.SemanticTagCustomSerializerList;
import com.callazo.green.semantics.tags.SemanticTag;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SemanticTagDeserializer extends JsonDeserializer<SemanticTagCustomSerializerList> {

    private HashMap<String, SemanticTag> tagsMap;

    public SemanticTagDeserializer(HashMap<String, SemanticTag> tagsMap) {
        this.tagsMap = tagsMap;
    }

    @Override
    public SemanticTagCustomSerializerList deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        // All ids are collected first, in array order, so the whole list can be resolved in one
        // call.
        List<String> ids = new ArrayList<>();
        node.forEach(one -> {
            String id = one.asText();
            ids.add(id);
        });
        // Only the map's values are used; they are copied into a HashSet for the lookup, and the
        // map keys play no part here.
        Collection<SemanticTag> tags = SemanticsUtility.convertIdsToTags(ids, new HashSet<>(tagsMap.values()));
        return new SemanticTagCustomSerializerList(tags);
    }
}
