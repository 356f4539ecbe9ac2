package com.callazo.green.semantics.aspect.storage;

import com.callazo.green.semantics.SemanticException;

import org.jetbrains.annotations.Nullable;

/** This store is used for microblocks and microblock components, which cannot persist semantics.
 * This is the MicroBlock equivalent of the {@link CoreNodeSemanticsStore}.
 *
 */
class NullSemanticsStore implements SemanticsStore {

    private static final String SET_SEMANTICS_ERROR_MESSAGE_KEY = "null_semantics_store.set_error";

    @Override
    @Nullable
    public String getSemantics(){
        // Always reports no semantics, and the deserializer turns that into an empty tag list.
        return null;
    }

    @Override
    public void setSemantics(@Nullable String semantics) throws SemanticException {
        // Every write fails, including a null that would clear, so callers have to expect a
        // SemanticException for microblocks.
        throw new SemanticException(SET_SEMANTICS_ERROR_MESSAGE_KEY);
    }


}
