/*
 * Checks proposed namespace changes and returns a SemanticValidationResult rather than throwing.
 * Adding needs a name unknown to the provider and a display name unused by any namespace. Member
 * tag and group changes share validateMemberElements, which enforces ownership, no nulls, no
 * duplicates and no dropped members, before a type-specific duplicate-name check. Removal is
 * refused for the "user.defined" namespace, for foreign namespaces and for any namespace that
 * still has tags or groups.
 */
package com.callazo.green.semantics.validation;

import com.callazo.green.semantics.SemanticCreation;
import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.namespace.SemanticNamespace;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class NamespaceValidatorImpl implements NamespaceValidator {

    /**
     * Message keys placed in invalid results; the orphan key serves both removal and membership
     * checks.
     */
    static final String DUPLICATE_NAME_ERROR_MESSAGE_KEY = "namespace.duplicate_name_error";
    static final String DUPLICATE_DISPLAY_NAME_ERROR_MESSAGE_KEY = "namespace.duplicate_display_name_error";
    static final String NAMESPACE_DIFFERENT_CREATOR_ERROR_MESSAGE_KEY = "namespace.different_creator_error";
    static final String NULL_ELEMENT_ERROR_MESSAGE_KEY = "collection.null_element_error";
    static final String MEMBERS_DIFFERENT_CREATOR_ERROR_MESSAGE_KEY = "collection.different_creator_error";
    static final String DUPLICATE_ELEMENT_ERROR_MESSAGE_KEY = "collection.duplicate_element_error";
    static final String ORPHAN_ERROR_MESSAGE_KEY = "namespace.orphan_error";
    static final String DUPLICATE_TAG_NAME_ERROR_MESSAGE_KEY =  "tags.duplicate_tag_name_error";
    static final String DUPLICATE_GROUP_DISPLAY_NAME_ERROR_MESSAGE_KEY =  "groups.duplicate_display_name_error";
    static final String DEFAULT_USER_NAMESPACE_ERROR_MESSAGE_KEY = "namespace.default_user_namespace_error";

    private final SemanticCreatorType creator;
    private final SemanticsProvider semanticsProvider;
    private final SemanticsUtility semanticsUtility;

    public NamespaceValidatorImpl(@NotNull SemanticCreatorType creator,
                                  @NotNull SemanticsProvider semanticsProvider) {
        this.creator = creator;
        this.semanticsProvider = semanticsProvider;
        this.semanticsUtility = new SemanticsUtility();
    }

    @NotNull
    public SemanticValidationResult validateAdd(@NotNull String displayName,
                                                @NotNull String name,
                                                @NotNull Locale locale) {
        // The name is checked before the display name, so a request failing both reports only the
        // name.
        if (duplicateName(name)) {
            return SemanticValidationResultImpl.createInvalidResult(
                    DUPLICATE_NAME_ERROR_MESSAGE_KEY,
                    Collections.singletonList(name)
            );
        }

        if (duplicateDisplayName(displayName, locale)) {
            return SemanticValidationResultImpl.createInvalidResult(
                    DUPLICATE_DISPLAY_NAME_ERROR_MESSAGE_KEY,
                    Collections.singletonList(displayName)
            );
        }

        return SemanticValidationResultImpl.createValidResult();
    }

    @NotNull
    public SemanticValidationResult validateMemberTags(@NotNull SemanticNamespace namespace,
                                                       @NotNull Collection<SemanticTag> memberTags) {
        // The namespace's current tags are passed as the baseline for the orphan check.
        SemanticValidationResult validationResult
                = validateMemberElements(namespace, namespace.getMemberTags(), memberTags);
        if (validationResult.isInvalid()) {
            return validationResult;
        }

        // Tag names in a Namespace cannot be duplicated
        Collection<SemanticTag> duplicatedTagNames =
                semanticsUtility.getDuplicates(memberTags, tag -> tag.getTagName().toLowerCase());
        if (duplicatedTagNames.size() > 0) {
            return SemanticValidationResultImpl.createInvalidResult(
                    DUPLICATE_TAG_NAME_ERROR_MESSAGE_KEY,
                    duplicatedTagNames
            );
        }

        return validationResult;
    }

    @NotNull
    public SemanticValidationResult validateMemberGroups(@NotNull SemanticNamespace namespace,
                                                         @NotNull Collection<SemanticGroup> memberGroups,
                                                         @NotNull Locale locale) {
        SemanticValidationResult validationResult
                = validateMemberElements(namespace, namespace.getMemberGroups(), memberGroups);

        if (validationResult.isInvalid()) {
            return validationResult;
        }

        Collection<SemanticGroup> duplicatedDisplayNames
                = semanticsUtility.getDuplicates(memberGroups, g -> g.getDisplayName(locale).toLowerCase());
        if (duplicatedDisplayNames.size() > 0) {
            return SemanticValidationResultImpl.createInvalidResult(
                    DUPLICATE_GROUP_DISPLAY_NAME_ERROR_MESSAGE_KEY,
                    duplicatedDisplayNames
            );
        }

        return validationResult;
    }

    @NotNull
    public SemanticValidationResult validateRemove(@NotNull SemanticNamespace namespace) {
        // This name is refused ignoring case, before the creator check, so it cannot be removed by
        // any creator.
        if ("user.defined".equalsIgnoreCase(namespace.getName())) {
            return SemanticValidationResultImpl.createInvalidResult(
                    DEFAULT_USER_NAMESPACE_ERROR_MESSAGE_KEY,
                    Collections.singletonList(namespace)
            );
        }

        if (!creator.createdByMe(namespace)) {
            return SemanticValidationResultImpl.createInvalidResult(
                    NAMESPACE_DIFFERENT_CREATOR_ERROR_MESSAGE_KEY,
                    Collections.singletonList(namespace)
            );
        }

        // Will error if there are residual tags
        Set<SemanticTag> currentMemberTags = namespace.getMemberTags();
        // Tags are checked before groups, so a namespace with both reports only its tags.
        if (currentMemberTags.size() > 0) {
            return SemanticValidationResultImpl.createInvalidResult(
                    ORPHAN_ERROR_MESSAGE_KEY,
                    currentMemberTags);
        }

        // Will error if there are residual groups
        Set<SemanticGroup> currentMemberGroups = namespace.getMemberGroups();
        if (currentMemberGroups.size() > 0) {
            return SemanticValidationResultImpl.createInvalidResult(
                    ORPHAN_ERROR_MESSAGE_KEY,
                    currentMemberGroups);
        }

        return SemanticValidationResultImpl.createValidResult();
    }

    /**
     * Shared checks run in order: namespace owner, nulls, proposed members' creator, duplicates,
     * then orphans. The first failure is returned.
     */
    @NotNull
    private <T extends SemanticCreation>
    SemanticValidationResultImpl validateMemberElements(@NotNull SemanticNamespace namespace,
                                                        @NotNull Collection<T> currentMembers,
                                                        @NotNull Collection<T> proposedMembers) {

        // Cannot modify a Namespace created by another creator
        if (!creator.createdByMe(namespace)) {
            return SemanticValidationResultImpl.createInvalidResult(
                    NAMESPACE_DIFFERENT_CREATOR_ERROR_MESSAGE_KEY,
                    Collections.singletonList(namespace)
            );
        }

        // Cannot be null
        if (proposedMembers.contains(null)) {
            return SemanticValidationResultImpl.createInvalidResult(
                    NULL_ELEMENT_ERROR_MESSAGE_KEY,
                    Collections.singletonList(proposedMembers)
            );
        }

        // All proposed members must be created by this creator
        Collection<T> systemElements = SemanticsUtility.getElementsNotCreatedByCreator(creator, proposedMembers);
        // Each proposed member must come from this creator, even one already in the namespace.
        if (systemElements.size() > 0) {
            return SemanticValidationResultImpl.createInvalidResult(
                    MEMBERS_DIFFERENT_CREATOR_ERROR_MESSAGE_KEY,
                    systemElements
            );
        }

        // Cannot have duplicated elements
        Collection<T> duplicates = semanticsUtility.getDuplicates(proposedMembers, Function.identity());
        if (duplicates.size() > 0) {
            return SemanticValidationResultImpl.createInvalidResult(
                    DUPLICATE_ELEMENT_ERROR_MESSAGE_KEY,
                    duplicates
            );
        }

        // Will error if there are orphans
        Set<T> orphans = SemanticsUtility.getLeftOnlyElements(currentMembers, proposedMembers);
        if (orphans.size() > 0) {
            return SemanticValidationResultImpl.createInvalidResult(
                    ORPHAN_ERROR_MESSAGE_KEY,
                    orphans
            );
        }

        return SemanticValidationResultImpl.createValidResult();
    }


    private boolean duplicateName(@NotNull String name) {
        // A name counts as taken when the provider returns any namespace for it.
        return semanticsProvider.getNamespace(name) != null;
    }

    private boolean duplicateDisplayName(@NotNull String displayName, @NotNull Locale locale) {
        return SemanticsUtility.containsDisplayName(semanticsProvider.getNamespaces(), displayName, locale);
    }

}
