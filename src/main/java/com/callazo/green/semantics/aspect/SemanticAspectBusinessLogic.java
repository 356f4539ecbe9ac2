package com.callazo.green.semantics.aspect;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.semantics.SemanticException;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.validation.PrivilegeValidator;
import com.callazo.green.semantics.validation.SemanticValidationException;
import com.callazo.green.semantics.validation.SemanticValidationExceptionImpl;
import com.callazo.green.semantics.validation.SemanticValidationResult;
import com.callazo.green.semantics.validation.TagCollectionValidator;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;

/**
 * Contains reusable business logic for dealing with semantic aspects.
 */
public class SemanticAspectBusinessLogic {
    /**
     * Functional privilege code checked on the operator before explicit tags may be set; it is
     * also passed to the privilege validator.
     */
    static final int REQUIRED_PRIVILEGE = 225;

    private final SemanticsUtility semanticsUtility;
    private final SemanticsProvider semanticsProvider;
    private final PrivilegeValidator privilegeValidator;
    private final TagCollectionValidator tagCollectionValidator;
    private final boolean hasRequiredPrivileges;

    /**
     * Constructor when some of the parameters we want to pass in aren't available.  This provided for {@link OptimizedSemanticAspectAcceptor}.
     * @param semanticsProvider the semantics registry to use.
     */
    public SemanticAspectBusinessLogic(@NotNull SemanticsProvider semanticsProvider) {
        semanticsUtility = new SemanticsUtility();
        this.semanticsProvider = semanticsProvider;
        // In this constructor the validators are left null, so validatePrivileges,
        // validateCollection and validateSettingExplicitTags fail with a NullPointerException on
        // an instance built this way; only merging can be used.
        this.privilegeValidator = null;
        this.tagCollectionValidator = null;
        // With no context, the privilege check is treated as not passed.
        hasRequiredPrivileges = false;
    }

    /**
     * Constructs this object.
     * @param context the context which will be examined to see if the user has required privileges to modify the location.
     * @param semanticsUtility a basic set of reusable methods for semantic and tag management.
     * @param semanticsProvider the registry of tags and groups.
     * @param privilegeValidator handles the details of validating if a context has enough rights to modify a location.
     * @param tagCollectionValidator handles the details of validating a set of tags.
     */
    SemanticAspectBusinessLogic(Context context, @NotNull SemanticsUtility semanticsUtility, @NotNull SemanticsProvider
        semanticsProvider, @NotNull PrivilegeValidator privilegeValidator, @NotNull TagCollectionValidator tagCollectionValidator) {
        this.semanticsUtility = semanticsUtility;
        this.semanticsProvider = semanticsProvider;
        this.privilegeValidator = privilegeValidator;
        this.tagCollectionValidator = tagCollectionValidator;

        // The privilege is worked out once at construction; a later change to the operator's
        // privileges does not affect this instance.
        hasRequiredPrivileges = hasRequiredPrivileges(context);
    }

    boolean hasRequiredPrivileges(Context context) {
        // A null context, session or operator at any step yields false rather than an exception.
        boolean hasRequiredPrivileges = false;
        if (context != null) {
            UserSession userSession = context.getUserSession();
            if (userSession != null) {
                Operator operator = userSession.getOperator();
                if (operator != null) {
                    if (operator.hasFunctionalPrivilege(REQUIRED_PRIVILEGE)) {
                        hasRequiredPrivileges = true;
                    }
                }
            }
        }
        return hasRequiredPrivileges;
    }

    /**
     * Merges the two collections {@code implicitTags} and {@code explicitTags} into a single collection, removing
     * any duplicates in the process.  It also does sanity-checking on the tags, and removes the implicit ones if
     * any values for variant tags would conflict with the explicit tag values.
     * @param implicitTags automatically applied tags.  If the contents of this vary between calls, the resulting collection will vary between calls.
     * @param explicitTags tags stored on the location.  Does not need to be deduplicated before being passed into this method.
     * @return a list of applicable tags, with values for variant tags that don't conflict with explicitly-stored tags.
     */
    @NotNull
    public Collection<SemanticTag> mergeTagCollections(@NotNull Collection<SemanticTag> implicitTags, @NotNull Collection<SemanticTag>
        explicitTags) {
        // The result is a copy of the implicit tags, so the collection passed by the caller is
        // never modified.
        Collection<SemanticTag> allAppliedTags = new LinkedHashSet<>(implicitTags);

        // With no explicit tags, the implicit tags are returned as they are, with no conflict
        // removal.
        if (!explicitTags.isEmpty()) {
            addTags(allAppliedTags, explicitTags);
        }

        return allAppliedTags;
    }

    /**
     * Adds {@code newTags} to {@code modifiableTagCollection}, updating values where necessary.
     * @param modifiableTagCollection the collection whose tags will be modified.
     * @param newTags tags which will be added to this collection.
     */
    void addTags(@NotNull Collection<SemanticTag> modifiableTagCollection, @NotNull Collection<SemanticTag> newTags ) {
        // Conflicting entries are removed from the existing collection before the new tags are
        // added, so the new tags win. For example, an implicit tag whose value clashes with an
        // explicit variant is dropped in favour of the explicit one.
        semanticsUtility.removeValueTagVariants(modifiableTagCollection, newTags);
        // Mutual exclusion is judged by the registry's groups; any existing tag that would share
        // an exclusive group with a new tag is removed.
        semanticsUtility.removeMutuallyExclusiveTags(modifiableTagCollection, newTags, semanticsProvider.getGroups());
        // Duplicates are removed only if the collection is a set; with the LinkedHashSet from
        // mergeTagCollections, a tag present in both inputs appears once.
        modifiableTagCollection.addAll(newTags);
    }

    /**
     * Based on the specified tag collection, determines if the operator has enough security privileges to add the tags
     * to a location, and also whether or not the tags can coincide.
     * @param tags the collection to validate
     * @throws SemanticException some kind of problem with the Java code
     * @throws SemanticValidationException constraints on the combination of tags are not met.
     */
    void validateSettingExplicitTags(@NotNull Collection<SemanticTag> tags) throws SemanticException, SemanticValidationException {
        // Privileges are checked first, so a caller without the privilege is rejected before the
        // tag combination is examined.
        validatePrivileges();
        validateCollection(tags);
    }

    /**
     * Based on the operator's privileges (which {@link #hasRequiredPrivileges(Context)} gives us), determines of a user has privileges to issue the command.
     * @throws SemanticException if the privilege validation fails.
     */
    void validatePrivileges() throws SemanticException {
        privilegeValidator.validatePrivileges(hasRequiredPrivileges, REQUIRED_PRIVILEGE);
    }

    /**
     * Validates a collection of tags based on the rules defined by the {@link SemanticsProvider}.
     * @param tags tags to validate.
     * @throws SemanticValidationException some constraint is broken.
     */
    void validateCollection(@NotNull Collection<SemanticTag> tags) throws SemanticValidationException {
        SemanticValidationResult validationResult = tagCollectionValidator.validateCollection(tags);
        if (validationResult.isInvalid()) {
            // Only an invalid result causes a throw; the full result is carried in the exception
            // so the caller can see which constraints failed.
            throw new SemanticValidationExceptionImpl(validationResult);
        }
    }

}
