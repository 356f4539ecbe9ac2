/*
 * Checks a collection of tags in three steps and stops at the first failure: no null elements, no
 * two tags with the same id, and no mutually exclusive tags according to the groups read from the
 * provider at construction. Duplicate and exclusivity detection are delegated to SemanticsUtility,
 * which the package-private constructor lets a caller supply.
 */
package com.callazo.green.semantics.validation;

import com.callazo.green.semantics.SemanticCreation;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**  Validates a collection of tags.
 *
 */
public class TagCollectionValidatorImpl implements TagCollectionValidator {

    static final String NULL_ELEMENT_ERROR_MESSAGE_KEY = "collection.null_element_error";
    static final String DUPLICATE_TAG_IDS_ERROR_MESSAGE_KEY = "tags.duplicate_tag_id_error";
    static final String MUTUAL_EXCLUSIVITY_ERROR_MESSAGE_KEY = "tags.mutually_exclusivity_error";

    private final Set<SemanticGroup> groups;
    private final SemanticsUtility semanticsUtility;

    /** Creates a new instance of this class
     *
     * @param semanticsProvider the semantics provider supplying the tag groups
     */
    public TagCollectionValidatorImpl(@NotNull final SemanticsProvider semanticsProvider) {
        this(semanticsProvider, new SemanticsUtility());
    }

    TagCollectionValidatorImpl(@NotNull final SemanticsProvider semanticsProvider,
                               @NotNull final SemanticsUtility semanticsUtility) {
        // Groups are read once here and reused for every later validation.
        this.groups = semanticsProvider.getGroups();
        this.semanticsUtility = semanticsUtility;
    }

    /** {@inheritDoc} */
    @NotNull
    @Override
    public SemanticValidationResult validateCollection(@NotNull final Collection<SemanticTag> tagCollection) {
        // Runs before the other checks so they never receive a null element; the invalid value
        // reported is the whole collection, not the null itself.
        if (tagCollection.contains(null)) {
            return SemanticValidationResultImpl.createInvalidResult(NULL_ELEMENT_ERROR_MESSAGE_KEY,
                    Collections.singletonList(tagCollection));
        }

        Collection<SemanticTag> duplicateTagIds = semanticsUtility.getDuplicates(tagCollection, SemanticCreation::getId);
        if (duplicateTagIds.size() > 0) {
            return SemanticValidationResultImpl.createInvalidResult(DUPLICATE_TAG_IDS_ERROR_MESSAGE_KEY, duplicateTagIds);
        }

        Collection<SemanticTag> mutexTags = semanticsUtility.getMutuallyExclusiveTags(tagCollection, groups);
        // Unlike the duplicate check, which fails on a single returned tag, this needs at least
        // two: if the utility returns exactly one tag the collection still passes.
        if (mutexTags.size() > 1) {
            return SemanticValidationResultImpl.createInvalidResult(MUTUAL_EXCLUSIVITY_ERROR_MESSAGE_KEY, mutexTags);
        }

        return SemanticValidationResultImpl.createValidResult();
    }
}
