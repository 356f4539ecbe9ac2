/*
 * Lists the two tag kinds; isMyType compares a tag's reported type to this constant by identity.
 */
package com.callazo.green.semantics.tags;

import org.jetbrains.annotations.NotNull;

public enum SemanticTagType
{
    ValueTag, MarkerTag;
    public boolean isMyType(@NotNull SemanticTag semanticTag)
    {
        return this == semanticTag.getTagType();
    }
}
