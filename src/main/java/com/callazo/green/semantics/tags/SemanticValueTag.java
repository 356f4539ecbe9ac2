/*
 * Extends a tag with the non-null string value it carries.
 */
package com.callazo.green.semantics.tags;

import org.jetbrains.annotations.NotNull;

public interface SemanticValueTag extends SemanticTag
{
    @NotNull
    String getValue();
}
