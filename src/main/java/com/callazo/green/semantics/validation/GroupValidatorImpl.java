/*
 * Checks proposed changes to semantic groups and returns a SemanticValidationResult instead of
 * throwing. Display names must be unique among the namespace's member groups. Update and remove
 * require the group to belong to this validator's creator, and removal also needs the group to
 * have no tags. Member-tag checks reject nulls and duplicates by identity or display name, then
 * apply ownership rules that differ for foreign and own groups. Every method returns the first
 * failing check, with its message key and the offending items.
 */
package com.callazo.green.semantics.validation;

import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.groups.SemanticGroupImpl;
import com.callazo.green.semantics.namespace.SemanticNamespace;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class GroupValidatorImpl implements GroupValidator {

    /**
     * Message key for a collection holding a null; NamespaceValidatorImpl has a constant with the
     * same value.
     */
    static final String NULL_ELEMENT_ERROR_MESSAGE_KEY = "collection.null_element_error";

    private final SemanticsProvider semanticsProvider;
    private final SemanticCreatorType creator;
    /**
     * Its member groups are the set checked for clashing display names.
     */
    private final SemanticNamespace namespace;
    private final SemanticsUtility semanticsUtility;

    public GroupValidatorImpl(@NotNull SemanticCreatorType creator,
                              @NotNull SemanticNamespace namespace,
                              @NotNull SemanticsProvider semanticsProvider) {
        this.creator = creator;
        this.semanticsProvider = semanticsProvider;
        this.namespace = namespace;
        this.semanticsUtility = new SemanticsUtility();
    }

    /**
     * Invalid when any member group of the namespace matches displayName in the given locale; the
     * rejected name is the single error argument.
     */
    @NotNull
    public SemanticValidationResult validateDisplayName(@NotNull String displayName,
                                                        @NotNull Locale locale) {
        if (matchesExistingDisplayName(displayName, locale)) {
            return SemanticValidationResultImpl.createInvalidResult(
                    "group.display_name_error",
                    Collections.singletonList(displayName)
            );
        }
        return SemanticValidationResultImpl.createValidResult();
    }

    @Override
    @NotNull
    public SemanticValidationResult validateAdd(@NotNull String displayName,
                                                @NotNull String description,
                                                boolean mutuallyExclusive,
                                                @NotNull Locale locale) {
        // Only the display name is checked; description and mutuallyExclusive are accepted as
        // given.
        return validateDisplayName(displayName, locale);
    }

    @Override
    @NotNull
    public SemanticValidationResult validateUpdate(@NotNull SemanticGroup group,
                                                   @NotNull String displayName,
                                                   @NotNull String description,
                                                   @NotNull Locale locale) {
        // Groups made by another creator cannot be updated at all, even when nothing would change.
        if (!creator.createdByMe(group)) {
            return SemanticValidationResultImpl.createInvalidResult(
                    "group.system_update_error",
                    Collections.singletonList(group)
            );
        }

        // If the display name has changed, it must be validated.
        if (!displayName.equalsIgnoreCase(group.getDisplayName(locale))) {
            // equalsIgnoreCase means a change only in case, e.g. "Fans" to "fans", skips the check
            // and so does not clash with the group's own current name.
            return validateDisplayName(displayName, locale);
        }

        return SemanticValidationResultImpl.createValidResult();
    }

    @Override
    @NotNull
    public SemanticValidationResult validateRemove(@NotNull SemanticGroup group) {
        // Removal needs both ownership and an empty group; ownership is checked first, so a
        // foreign group reports that error even if it has tags.
        if (!creator.createdByMe(group)) {
            return SemanticValidationResultImpl.createInvalidResult(
                    "group.system_update_error",
                    Collections.singletonList(group)
            );
        }

        // Check that the group has no member tags
        if (!group.getMemberTags().isEmpty()) {
            return SemanticValidationResultImpl.createInvalidResult(
                    "group.not_empty_error",
                    Collections.singletonList(group)
            );
        }

        return SemanticValidationResultImpl.createValidResult();
    }

    @Override
    @NotNull
    public SemanticValidationResult validateMemberTags(@NotNull SemanticGroup group,
                                                       @NotNull Collection<SemanticTag> members,
                                                       @NotNull Locale locale) {
        // Member tags cannot be null
        if (members.contains(null)) {
            // Checked first because the later display name check calls getDisplayName on every
            // member.
            return SemanticValidationResultImpl.createInvalidResult(
                    NULL_ELEMENT_ERROR_MESSAGE_KEY,
                    Collections.singletonList(members)
            );
        }

        // There might be duplicate Tags with the same ID.
        Collection<SemanticTag> duplicateTags
                = semanticsUtility.getDuplicates(members, Function.identity());
        if (!duplicateTags.isEmpty()) {
            return SemanticValidationResultImpl.createInvalidResult(
                    "tags.duplicate_tag_id_error",
                    duplicateTags
            );
        }

        // Display names of the member tags cannot be duplicated
        Collection<SemanticTag> duplicateDisplayNameTags
                = semanticsUtility.getDuplicates(members, t -> t.getDisplayName(locale).toLowerCase());
        if (!duplicateDisplayNameTags.isEmpty()) {
            return SemanticValidationResultImpl.createInvalidResult(
                    "tag.display_name_error",
                    duplicateDisplayNameTags
            );
        }

        // For a group owned by another creator, tags may be added but its original tags may not be
        // removed. The cast requires the group to be a SemanticGroupImpl.
        if (!creator.createdByMe(group)) {
            // Tags originally in a group not created by me cannot be removed;
            // report the missing ones as errors.
            Collection<SemanticTag> originalTagMembers = ((SemanticGroupImpl)group).getOriginalTags();
            if (!members.containsAll(originalTagMembers)) {
                // E.g. originals {A, B} with members {A, C} reports B; the added C is allowed.
                List<SemanticTag> missingOriginalMembers = originalTagMembers.stream()
                        .filter(ot -> !members.contains(ot))
                        .collect(Collectors.toList());
                return SemanticValidationResultImpl.createInvalidResult(
                        "group.system_update_error",
                        missingOriginalMembers
                );
            }
        } else { // created by me
            // All member tags must also be created by me.
            Set<SemanticTag> systemTags = members.stream()
                    .filter(t -> !creator.createdByMe(t))
                    .collect(Collectors.toSet());
            if (systemTags.size() > 0) {
                return SemanticValidationResultImpl.createInvalidResult(
                        "tag.system_update_error",
                        systemTags
                );
            }
        }

        return SemanticValidationResultImpl.createValidResult();
    }

    /**
     * Checks every member group of the namespace, so the group being edited counts too;
     * validateUpdate skips this when only case changes.
     */
    private boolean matchesExistingDisplayName(@NotNull String displayName,
                                               @NotNull Locale locale) {
        return SemanticsUtility.containsDisplayName(namespace.getMemberGroups(), displayName, locale);
    }

}
