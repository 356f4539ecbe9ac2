/*
 * Turns a JSON array of group id strings back into a SemanticGroupCustomSerializerList by looking
 * each id up in the map given to the constructor. The map is stored by reference, not copied, so
 * lookups see whatever the caller has put in it by the time deserialization runs.
 */
package com.callazo.green.semantics.serialization.custom;

import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.serialization.SemanticGroupCustomSerializerList;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;

public class SemanticGroupElementDeserializer extends JsonDeserializer<SemanticGroupCustomSerializerList> {

    private HashMap<String, SemanticGroup> groupsMap;

    public SemanticGroupElementDeserializer(HashMap<String, SemanticGroup> groupsMap) {
        this.groupsMap = groupsMap;
    }

    @Override
    public SemanticGroupCustomSerializerList deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        SemanticGroupCustomSerializerList semanticGroupCustomSerializerList = new SemanticGroupCustomSerializerList();
        // Elements are visited in JSON order, so the list keeps the input order; asText gives the
        // text form of each element. Ids absent from the map are skipped without error, so the
        // result can be shorter than the array.
        node.forEach(one -> {
            String id = one.asText();
            // Only add ids that refer to a known group
            if(groupsMap.containsKey(id)) {
                semanticGroupCustomSerializerList.add(groupsMap.get(id));
            }
        });
        return semanticGroupCustomSerializerList;
    }
}
