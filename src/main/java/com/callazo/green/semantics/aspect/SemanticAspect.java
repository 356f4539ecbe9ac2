/*
 * Aspect that exposes the semantic tags on an object and the rules enabled for it, and tells
 * explicitly applied tags apart from implicitly applied ones.
 */
package com.callazo.green.semantics.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.semantics.SemanticException;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.validation.SemanticValidationException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface SemanticAspect extends Aspect {

    @NotNull Collection<SemanticTag> getTags() throws SemanticException;
    @NotNull Collection<SemanticRule> getEnabledRules();
    /**
     * Only explicit tags can be set. Of the methods here, getEnabledRules alone declares no
     * checked exception.
     */
    void setExplicitTags(@NotNull Collection<SemanticTag> tags) throws SemanticException, SemanticValidationException;
    boolean isExplicitlyApplied(@NotNull SemanticTag tag) throws SemanticException;
    boolean isImplicitlyApplied(@NotNull SemanticTag tag) throws SemanticException;

}
