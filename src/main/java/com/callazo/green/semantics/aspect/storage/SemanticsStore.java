package com.callazo.green.semantics.aspect.storage;

import com.callazo.green.semantics.SemanticException;

import org.jetbrains.annotations.Nullable;

/** A store is the storage mechanism that persists the list of SemanticTag IDs associated with an object.
 *
 */
public interface SemanticsStore {

    /** Retrieves a String that represents a JSON serialized collection of SemanticTag IDs.
     *
     * @return The current JSON of all SemanticTag IDs used by this object.
     */
    @Nullable
    String getSemantics();

    /** Sets the String representing the JSON serialized collection of SemanticTags' IDs.
     * This should not be used to store any other property except SemanticTags, as it overrides the entire JSON string.
     *
     * @param newJsonAttribute The JSON string representation of the current list of SemanticTag IDs.
     */
    void setSemantics(@Nullable String newJsonAttribute) throws SemanticException;
}
