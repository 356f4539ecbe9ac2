package com.callazo.green.semantics.aspect.storage;

import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.semantics.SemanticException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A store that uses the SEMANTICS attribute defined in {@link CoreNodeConstants} to persist its semantic tags' ID's.
 *
 */
class CoreNodeSemanticsStore implements SemanticsStore {

    static final NodeAttribute SEMANTICS_ATTRIBUTE = CoreNodeConstants.SEMANTICS;
    private static final String SET_SEMANTICS_ERROR_MESSAGE_KEY = "core_node_semantics_store.set_error";

    private final LocationBase location;

    /**
     * Constructs this store for a specific location.
     * @param location the node that will store the semantics.
     */
    CoreNodeSemanticsStore(@NotNull LocationBase location) {
        this.location = location;
    }

    @Override
    @Nullable
    public String getSemantics(){
        // Reads from the current node; this can be null when the attribute has never been set or
        // has been cleared.
        return location.getNode().getAttribute(SEMANTICS_ATTRIBUTE);
    }

    @Override
    public void setSemantics(@Nullable String semantics) throws SemanticException {
        // Writes go through the node obtained for writing, not the one getSemantics reads from.
        CoreNode locationNode = location.getNodeForWrite();

        try {
            // A null value clears the attribute rather than storing an empty value, so a later
            // getSemantics returns null again.
            if (semantics == null) {
                locationNode.clearAttribute(SEMANTICS_ATTRIBUTE);
            } else {
                locationNode.setAttribute(SEMANTICS_ATTRIBUTE, semantics);
            }
        } catch (CJDataValueException e) {
            // Data value errors from the node are wrapped so that callers handle only
            // SemanticException.
            throw new SemanticException(SET_SEMANTICS_ERROR_MESSAGE_KEY, e);
        }
    }
}
