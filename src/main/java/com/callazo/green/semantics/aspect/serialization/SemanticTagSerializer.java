package com.callazo.green.semantics.aspect.serialization;

import com.callazo.green.semantics.SemanticException;
import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.tags.SemanticTag;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class that handles the serialization of a list of SemanticTags to JSON.
 */
public class SemanticTagSerializer {

    private static final String SERIALIZATION_ERROR_MESSAGE_KEY = "serialization.tag_serialization_error";

    public SemanticTagSerializer() {

    }

    /** Returns String representing the list of currently applied tags in the form of JSON.
     * @param semanticTags The collection of SemanticTags that need serialized data
     * @return JSON data.
     */
    @Nullable
    public String serialize(@NotNull Collection<SemanticTag> semanticTags) throws SemanticException {
        // Tags are reduced to their IDs first, so only IDs are written; reading them back needs a
        // library that still holds those IDs.
        Collection<String> serializedSemanticTags = serializeSemanticTags(semanticTags);
        return serializeSemanticTagData(serializedSemanticTags);

    }

    /**
     * Returns a collection of strings that represent the unique IDs of the SemanticTags.
     * @param semanticTags Collection of SemanticTags that represents all the tags to be persisted in the Object
     * @return Collection of Strings corresponding to each tag ID.
     */
    @NotNull
    private Collection<String> serializeSemanticTags(@NotNull Collection<SemanticTag> semanticTags){
        return SemanticsUtility.convertCreationsToIDs(semanticTags);
    }

    /** Renders the collection of tag IDs as pretty-printed JSON and returns it as a String.
     * @param collectionOfSemanticTagData The collection of SemanticTag IDs as Strings.
     * @return String representing the corresponding JSON data.
     */
    @Nullable
    private String serializeSemanticTagData(@NotNull Collection<String> collectionOfSemanticTagData) throws SemanticException {
        try {
            ObjectMapper om = new ObjectMapper();
            // Pretty printing only adds whitespace, so the JSON parser in SemanticTagDeserializer
            // reads this output the same way it reads compact JSON.
            String serializedCollection = om.writerWithDefaultPrettyPrinter().writeValueAsString(collectionOfSemanticTagData);
            return serializedCollection;
        } catch (IOException e) {
            // Jackson write failures reach callers as a SemanticException under the serialization
            // message key, never as a raw IOException.
            throw new SemanticException(SERIALIZATION_ERROR_MESSAGE_KEY, e);
        }
    }

}
