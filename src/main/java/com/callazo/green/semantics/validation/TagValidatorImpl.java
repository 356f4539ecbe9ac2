package com.callazo.green.semantics.validation;

import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.namespace.SemanticNamespace;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/** This validator guarantees that tags have valid names which are consistent with the tag namespace and the tag creator.
 *
 */
public class TagValidatorImpl implements TagValidator {

    private final SemanticsProvider semanticsProvider;
    private final SemanticCreatorType creator;
    private final SemanticNamespace namespace;

    /**
     * \w takes only ASCII letters, digits and underscore by default, and with matches() the whole
     * name must fit, so an empty name or a name with a space or hyphen fails.
     */
    private static final Pattern TAG_NAME_PATTERN = Pattern.compile("\\w+");

    /** Creates a new instance of a tag validator
     *
     * @param creator the creator type that users of this validator must match to edit tags
     * @param namespace the namespace in which tags are validated
     * @param semanticsProvider the semantics provider
     */
    @SuppressWarnings({"unused"})
    public TagValidatorImpl(@NotNull final SemanticCreatorType creator, @NotNull final SemanticNamespace namespace,
                            @NotNull final SemanticsProvider semanticsProvider) {
        this.creator = creator;
        this.namespace = namespace;
        this.semanticsProvider = semanticsProvider;
    }

    /** Validates a tag name for duplication and contains only valid characters.
     *
     * @param tagName  a new tag name
     * @param locale  an operator's GUI language
     * @return a validation result
     */
    @NotNull
    public SemanticValidationResult validateTagName(@NotNull final String tagName, @NotNull final Locale locale) {

        // Duplication is checked before the character rule, so a name that is both taken and
        // illegal is reported as a duplicate.
        if (matchesExistingTagName(tagName)) {
            return SemanticValidationResultImpl.createInvalidResult("tag.duplicate_tag_name_error",
                    Collections.singletonList(tagName));
        }

        if (!legalTagName(tagName)) {
            return SemanticValidationResultImpl.createInvalidResult("tag.invalid_tag_name_error",
                    Collections.singletonList(tagName));
        }
        return SemanticValidationResultImpl.createValidResult();
    }

    /**
     * Returns true iff the tag name is non-empty and all its characters are regex 'word' characters:
     * ASCII letters, digits or an underscore.
     *
     * @param tagName a candidate tag name
     * @return true iff the tag name contains only legal characters
     */
    boolean legalTagName(@NotNull final String tagName) {
        Matcher matcher = TAG_NAME_PATTERN.matcher(tagName);
        return matcher.matches();
    }

    /** Validates that the proposed tag name doesn't already exist and contains only legal characters.
     *
     * @param tagName the name of a proposed tag
     * @param displayName the display name of a proposed tag
     * @param description the description of a proposed tag
     * @param tagType the display type of a proposed tag
     * @param locale an operator's GUI language
     * @return a validation result
     */
    @SuppressWarnings({"unused"})
    @Override
    @NotNull
    public SemanticValidationResult validateAdd(@NotNull final String tagName, @NotNull final String displayName,
                                                @NotNull final String description, @NotNull final SemanticTagType tagType,
                                                @NotNull final Locale locale) {
        // Only the tag name is validated on add; display name, description and type are accepted
        // as given.
        return validateTagName(tagName, locale);
    }

    /** Validates an update operation for an existing tag.
     *
     * @param tag an existing tag
     * @param tagName the updated name of the tag
     * @param displayName the updated display name of the tag
     * @param description the updated description of the tag
     * @param tagType the updated display type of the tag
     * @param locale the operator's GUI language
     * @return a validation result
     */
    @Override
    @NotNull
    public SemanticValidationResult validateUpdate(@NotNull final SemanticTag tag, @NotNull final String tagName,
                                                   @NotNull final String displayName, @NotNull final String description,
                                                   @NotNull final SemanticTagType tagType, @NotNull final Locale locale) {

        // Ownership is checked first, so a tag made by another creator cannot be changed at all,
        // even when the name is unchanged.
        if (!creator.createdByMe(tag)) {
            return SemanticValidationResultImpl.createInvalidResult("tag.system_update_error",
                    Collections.singletonList(tag));
        }
        // When the new name differs from the current one only in letter case, the name is not
        // checked again, so the tag is not reported as a duplicate of itself. Any other rename
        // runs the full name check.
        if (!tagName.equalsIgnoreCase(tag.getTagName())) {
            return validateTagName(tagName, locale);
        }
        return SemanticValidationResultImpl.createValidResult();
    }

    /** Validates the proposed removal of an existing tag.
     *
     * @param tag the tag that is to be removed
     * @return a validation result
     */
    @NotNull
    public SemanticValidationResult validateRemove(@NotNull final SemanticTag tag) {

        if (!creator.createdByMe(tag)) {
            return SemanticValidationResultImpl.createInvalidResult("tag.system_update_error",
                    Collections.singletonList(tag));
        }
        return SemanticValidationResultImpl.createValidResult();
    }

    /** Validates the proposed removal of tags.
     *
     * @param tags tags to be removed
     * @return a validation result
     */
    @Override
    @NotNull
    public SemanticValidationResult validateRemove(@NotNull final Collection<SemanticTag> tags) {

        // Every tag not made by this creator is gathered, so a single result names all of them
        // rather than only the first.
        List<SemanticTag> invalidValues = new LinkedList<>();
        for (SemanticTag tag : tags) {
            if (!creator.createdByMe(tag)) {
                invalidValues.add(tag);
            }
        }
        // An empty collection produces a valid result.
        if (invalidValues.size() > 0) {
            return SemanticValidationResultImpl.createInvalidResult("tag.system_update_error", invalidValues);
        }

        return SemanticValidationResultImpl.createValidResult();
    }

    /** Returns true iff the namespace contains a tag with a given name.
     *
     * @param tagName a tag name
     * @return true iff the namespace contains a tag with a given name
     */
    private boolean matchesExistingTagName(@NotNull final String tagName) {
        return SemanticsUtility.containsTagName(namespace.getMemberTags(), tagName);
    }
}
