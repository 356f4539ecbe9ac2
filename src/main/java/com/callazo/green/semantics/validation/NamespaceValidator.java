/*
 * Checks proposed namespace creation, removal and changes to its member tags and groups, answering
 * each with a validation result instead of throwing.
 */
package com.callazo.green.semantics.validation;

import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.namespace.SemanticNamespace;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface NamespaceValidator
{
    @NotNull
    SemanticValidationResult validateAdd(@NotNull String name, @NotNull String description, @NotNull Locale locale);

    /**
     * Unlike the group check, this takes no locale; the caller supplies one to the result's
     * getMessage when showing the message.
     */
    @NotNull
    SemanticValidationResult validateMemberTags(@NotNull SemanticNamespace namespace, @NotNull Collection<SemanticTag> memberTags);

    @NotNull
    SemanticValidationResult validateMemberGroups(@NotNull SemanticNamespace namespace, @NotNull Collection<SemanticGroup> memberGroups, @NotNull Locale locale);

    @NotNull
    SemanticValidationResult validateRemove(@NotNull SemanticNamespace namespace);
}
