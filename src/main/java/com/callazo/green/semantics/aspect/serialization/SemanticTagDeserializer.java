package com.callazo.green.semantics.aspect.serialization;

import com.callazo.green.semantics.SemanticException;
import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.tags.SemanticTag;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the JSON stored for an object back into SemanticTag instances, resolving each stored ID
 * against a tag library supplied by the caller.
 */
public class SemanticTagDeserializer {

    private static final String DESERIALIZATION_ERROR_MESSAGE_KEY = "serialization.tag_deserialization_error";

    /**
     * Creates a new SemanticTagDeserializer.
     */
    public SemanticTagDeserializer() {
    }

    /** This method gets a collection of all the JSON data and turns it into actual SemanticTag objects. This library of
     * available tags is used to identify each object's ID.
     * @param serializedSemanticTagCollection JSON - The serialized list of all SemanticTag IDs.
     * @param currentSemanticTagLibrary The current library of all SemanticTags available.
     * @return Collection of SemanticTags associated with this Object.
     */
    @NotNull
    public Collection<SemanticTag> deserialize(@Nullable String serializedSemanticTagCollection, @NotNull Set<SemanticTag> currentSemanticTagLibrary) throws SemanticException {
        // A null or empty string and an empty library all give an empty list without parsing, so
        // an object that never stored semantics never raises an error.
        if(serializedSemanticTagCollection == null || serializedSemanticTagCollection.isEmpty() || currentSemanticTagLibrary.isEmpty()) {
            return new LinkedList<>();
        }

        return deserializeSemanticTags(serializedSemanticTagCollection, currentSemanticTagLibrary);
    }

    /**
     * Deserializes the JSON input into a collection of SemanticTag objects.
     * @param serializedSemanticTagCollection JSON - The serialized list of all SemanticTag IDs.
     * @param currentSemanticTagLibrary The current library of all SemanticTags available.
     * @return Collection of SemanticTags associated with the deserialized data.
     */
    @NotNull
    private Collection<SemanticTag> deserializeSemanticTags(@NotNull String serializedSemanticTagCollection, @NotNull Set<SemanticTag> currentSemanticTagLibrary) throws SemanticException {
        Collection<String> collectionOfSerializedData = deserializeOuterCollection(serializedSemanticTagCollection);

        if(collectionOfSerializedData == null) {
            // Shouldn't really ever happen, but this just catches a theoretical edge case
            return new LinkedList<>();
        }

        // IDs are resolved only against the library passed in, so the result depends on which tags
        // that library currently holds.
        return SemanticsUtility.convertIdsToTags(collectionOfSerializedData, currentSemanticTagLibrary);
    }

    /**
     * Convert the input JSON string into a collection of String IDs.
     * @param serializedSemanticTagCollection Serialized collection of Strings that correspond to currently defined
     *                                        SemanticTag IDs.
     * @return The already deserialized collection of strings that correspond to SemanticTag IDs.
     */
    @Nullable
    private Collection<String> deserializeOuterCollection(@NotNull String serializedSemanticTagCollection) throws SemanticException {
        try {
            ObjectMapper om = new ObjectMapper();
            // The target type is the raw LinkedList class, so the element types are not checked
            // here; a JSON array of non-strings still parses, and the mismatch shows up only later
            // when the elements are used as strings.
            Collection<String> collectionOfSerializedData = om.readValue(serializedSemanticTagCollection, new LinkedList<String>().getClass());
            return collectionOfSerializedData;
        } catch (IOException e) {
            // Any parse failure, including input that is not a JSON array, is rethrown as a
            // SemanticException under the deserialization message key.
            throw new SemanticException(DESERIALIZATION_ERROR_MESSAGE_KEY, e);
        }
    }


}
