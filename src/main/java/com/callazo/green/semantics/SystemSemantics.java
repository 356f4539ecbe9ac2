package com.callazo.green.semantics;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.groups.SemanticGroupImpl;
import com.callazo.green.semantics.language.SystemResourceStrategy;
import com.callazo.green.semantics.namespace.SemanticNamespaceImpl;
import com.callazo.green.semantics.rules.RuleParameters;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.rules.SemanticRuleImpl;
import com.callazo.green.semantics.serialization.SemanticsArchive;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagImpl;
import com.callazo.green.semantics.tags.SemanticTagType;
import com.callazo.green.semantics.validation.GroupValidator;
import com.callazo.green.semantics.validation.GroupValidatorImpl;
import com.callazo.green.semantics.validation.NamespaceValidatorImpl;
import com.callazo.green.semantics.validation.RuleValidatorImpl;
import com.callazo.green.semantics.validation.SemanticValidationException;
import com.callazo.green.semantics.validation.SemanticValidationExceptionImpl;
import com.callazo.green.semantics.validation.SemanticValidationResult;
import com.callazo.green.semantics.validation.TagValidator;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * System-level semantics store. Every mutating method validates first, then changes the in-memory
 * store, then archives the affected stores, and writes the archive last.
 */
public class SystemSemantics extends BaseSemantics {
    private static final String CURRENT_VERSION_STRING = "1.0";

    public SystemSemantics(SemanticsArchive semanticsArchive) {
        super(new Version(CURRENT_VERSION_STRING));
        // Creations made here are attributed to the System creator and use system language
        // resources.
        init(SemanticCreatorType.System, semanticsArchive, new SystemResourceStrategy());
    }

    public void read() {
        try {
            semanticsArchive.read(getVersion());
            // The dearchive order matters: groups and rules resolve the tags loaded first, and
            // namespaces need both tags and groups.
            semanticsArchive.dearchive(tagsStore, languageResourceStrategy);                                                              // 1. Tags first.
            semanticsArchive.dearchive(groupsStore, tagsStore.getTags(), languageResourceStrategy);                                       // 2. Groups second.
            semanticsArchive.dearchive(rulesStore, tagsStore.getTags(), languageResourceStrategy);                                        // 3. Rules third.
            semanticsArchive.dearchive(namespacesStore, tagsStore.getTags(), groupsStore.getGroups(), languageResourceStrategy); // 4. Namespace last.
            // On first use, with nothing stored yet, the default namespace is created, which also
            // archives and writes it. Otherwise the namespace named "controlj" is looked up.
            if (namespacesStore.getNamespaces().isEmpty()) {
                // No namespace stored yet: create the system namespace.
                namespace = addNamespace("System_Namespace", "controlj", Locale.ENGLISH, this);
            } else {
                namespace = namespacesStore.getNamespace("controlj");
            }
        } catch (com.callazo.green.semantics.validation.SemanticValidationException e) {
            // Validation failures during loading are only logged, leaving namespace possibly
            // unset.
            CJProduct.logFault(e.getMessage());
        } catch (SemanticException se) {
            // Other semantic failures are kept in semanticInvalidStateException instead of being
            // thrown.
            semanticInvalidStateException = se;
        }
    }


    /**
     * Adds a tag to the tag store with the specified values, after validating them, and writes the modified
     * tag and namespace stores.
     *
     * @param tagName the name that identifies the tag; it is trimmed before being stored
     * @param displayNameKey the resource key of the display name for the specified {@code locale}
     * @param descriptionKey the resource key of the description for the specified {@code locale}
     * @param tagType user-assigned value describing an aspect or purpose of the tag SemanticTagType
     * @param locale the locale for the specified {@code descriptionKey} and {@code displayNameKey}
     * @param semanticsProvider the SystemSemantics or SemanticsProvider instance used for validation
     * @return SemanticTagImpl that was added
     * @throws SemanticValidationException SemanticValidationExceptionImpl with reasons for invalid parameters
     */
    public SemanticTagImpl addTag(@NotNull String tagName, @NotNull String displayNameKey, @NotNull String descriptionKey,
                                  SemanticTagType tagType, Locale locale, SemanticsProvider semanticsProvider) throws SemanticValidationException {
        // Validation runs on the text resolved for the locale, but the store keeps the resource
        // keys.
        PropertyResource pr = new PropertyResource(locale, "semantics");
        String displayName = pr.lookup(displayNameKey);
        String description = pr.lookup(descriptionKey);

        TagValidator tagValidator = getTagValidator(semanticsProvider);
        SemanticValidationResult svr = tagValidator.validateAdd(tagName, displayName, description, tagType, locale);
        if (svr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(svr);
        }

        // Trimming happens after validation, so the validator sees the untrimmed name.
        tagName = tagName.trim();

        SemanticTagImpl newTag = tagsStore.addTag(tagName, displayNameKey, descriptionKey, tagType, languageResourceStrategy);

        // The new tag is also registered in the current namespace, so both stores are archived
        // before the single write.
        namespacesStore.addTag(namespace, newTag);
        semanticsArchive.archive(tagsStore, namespacesStore);
        semanticsArchive.write(getVersion());

        return newTag;
    }

    /**
     * Modifies a Tag based on the input parameters, after validating them.
     * @param semanticTag the Tag to update
     * @param tagName the name that identifies the Tag; it is trimmed before being stored
     * @param displayNameKey the resource key of the display name for the specified {@code locale}
     * @param descriptionKey the resource key of the description for the specified {@code locale}
     * @param tagType user-assigned value describing an aspect or purpose of the tag SemanticTagType
     * @param locale the locale for the specified {@code descriptionKey} and {@code displayNameKey}
     * @param semanticsProvider the SystemSemantics or SemanticsProvider instance used for validation
     * @return the updated SemanticTag
     * @throws SemanticValidationException SemanticValidationExceptionImpl with reasons for invalid parameters
     */
    public SemanticTag updateTag(SemanticTag semanticTag, @NotNull String tagName, @NotNull String displayNameKey,
                                 @NotNull String descriptionKey, SemanticTagType tagType, Locale locale, SemanticsProvider semanticsProvider)
            throws SemanticValidationException {
        PropertyResource pr = new PropertyResource(locale, "semantics");
        String displayName = pr.lookup(displayNameKey);
        String description = pr.lookup(descriptionKey);
        TagValidator tagValidator = getTagValidator(semanticsProvider);
        SemanticValidationResult svr = tagValidator.validateUpdate(semanticTag, tagName, displayName, description, tagType, locale);
        if (svr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(svr);
        }

        tagName = tagName.trim();

        // The cast assumes the tag is a SemanticTagImpl. Any other implementation throws
        // ClassCastException after validation has passed.
        SemanticTagImpl tagImpl = (SemanticTagImpl) semanticTag;
        tagImpl.setTagName(tagName);
        tagImpl.setDisplayNameKey(displayNameKey);
        tagImpl.setDescriptionKey(descriptionKey);
        tagImpl.setTagType(tagType);
        // Only the tag store is archived, since the tag is changed in place and namespace
        // membership is unchanged.
        semanticsArchive.archive(tagsStore);
        semanticsArchive.write(getVersion());
        return semanticTag;
    }

    /**
     * Removes tags from all stores and updates the serialized files with the modified stores.
     *
     * @param tags a collection of Tags to remove from the semantics store
     * @param semanticsProvider the SystemSemantics or SemanticsProvider instance used for validation
     * @return true if the Tags were removed from the tag store, false otherwise
     * @throws SemanticValidationException if the Tags cannot be removed, a list of reasons why
     */
    public boolean removeTags(@NotNull Collection<SemanticTag> tags, SemanticsProvider semanticsProvider)
            throws SemanticValidationException {

        TagValidator tagValidator = getTagValidator(semanticsProvider);
        SemanticValidationResult svr = tagValidator.validateRemove(tags);
        if (svr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(svr);
        }

        // Dependent stores are cleaned only if the tag store actually removed something. Each
        // dependent store is archived only if it changed, and the write happens once at the end.
        boolean wasRemoved = tagsStore.removeTags(tags);
        if (wasRemoved) {
            semanticsArchive.archive(tagsStore);
            if (rulesStore.removeTags(tags)) {
                semanticsArchive.archive(rulesStore);
            }
            if (groupsStore.removeTags(tags)) {
                semanticsArchive.archive(groupsStore);
            }
            if (namespacesStore.removeTags(tags)) {
                semanticsArchive.archive(namespacesStore);
            }
            semanticsArchive.write(getVersion());
        }
        return wasRemoved;
    }


    /**
     * Adds a group to the group store with the specified values, after validating them, and writes the modified
     * group and namespace stores.
     *
     * @param displayNameKey the resource key of the display name for the specified {@code locale}
     * @param descriptionKey the resource key of the description for the specified locale
     * @param mutuallyExclusive true if the members of the group should be treated as mutually exclusive to one another
     *                             (within the group), false otherwise.
     * @param locale the Locale of the displayNameKey and descriptionKey parameters
     * @param semanticsProvider the SystemSemantics or SemanticsProvider instance used for validation
     * @return the created SemanticGroupImpl
     * @throws SemanticValidationExceptionImpl if the parameter values are not valid
     */
    public SemanticGroupImpl addGroup(@NotNull String displayNameKey, @NotNull String descriptionKey,
                                      boolean mutuallyExclusive, Locale locale, SemanticsProvider semanticsProvider)
            throws SemanticValidationExceptionImpl {
        PropertyResource pr = new PropertyResource(locale, "semantics");
        String displayName = pr.lookup(displayNameKey);
        String description = pr.lookup(descriptionKey);

        // The namespace is passed so the validator can check within the current namespace.
        GroupValidator groupValidator = new GroupValidatorImpl(creator, namespace, semanticsProvider);
        SemanticValidationResult svr = groupValidator.validateAdd(displayName, description, mutuallyExclusive, locale);
        if (svr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(svr);
        }

        SemanticGroupImpl newGroup = groupsStore.addGroup(displayNameKey, descriptionKey, mutuallyExclusive, languageResourceStrategy);
        namespacesStore.addGroup(namespace, newGroup);
        semanticsArchive.archive(groupsStore, namespacesStore);
        semanticsArchive.write(getVersion());

        return newGroup;
    }

    /**
     * Updates the displayNameKey and descriptionKey of an existing SemanticGroupImpl, after it has been validated.
     *
     * @param group the SemanticGroupImpl to update
     * @param displayNameKey the resource key of the display name for the specified {@code locale}
     * @param descriptionKey the resource key of the description for the specified {@code locale}
     * @param semanticsProvider the SystemSemantics or SemanticsProvider instance used for validation
     * @throws SemanticValidationException SemanticValidationExceptionImpl with reasons for invalid parameters
     */
    public void updateGroup(SemanticGroup group, @NotNull String displayNameKey, @NotNull String descriptionKey, Locale locale, SemanticsProvider semanticsProvider) throws SemanticValidationException {
        PropertyResource pr = new PropertyResource(locale, "semantics");
        String displayName = pr.lookup(displayNameKey);
        String description = pr.lookup(descriptionKey);

        GroupValidator groupValidator = new GroupValidatorImpl(creator, namespace, semanticsProvider);
        SemanticValidationResult svr = groupValidator.validateUpdate(group, displayName, description, locale);
        if (svr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(svr);
        }

        // Assumes a SemanticGroupImpl, and the Locale is used only for lookup and validation.
        SemanticGroupImpl groupImpl = (SemanticGroupImpl) group;

        groupImpl.setDisplayNameKey(displayNameKey);
        groupImpl.setDescriptionKey(descriptionKey);
        semanticsArchive.archive(groupsStore);
        semanticsArchive.write(getVersion());
    }

    /**
     * Sets the members of a group, after validating.
     * @param group the SemanticGroupImpl to modify
     * @param members the tags to be part of the group
     * @param semanticsProvider the SystemSemantics or SemanticsProvider instance used for validation
     * @throws SemanticValidationExceptionImpl SemanticValidationExceptionImpl with reasons for invalid parameters
     */
    public void setGroupMembers(SemanticGroup group, Collection<SemanticTag> members, Locale locale, SemanticsProvider semanticsProvider)
            throws SemanticValidationExceptionImpl {
        GroupValidator groupValidator = new GroupValidatorImpl(creator, namespace, semanticsProvider);
        SemanticValidationResult svr = groupValidator.validateMemberTags(group, members, locale);
        if (svr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(svr);
        }

        // remove the tags from their old groups:
        groupsStore.removeTags(members);
        // add the tags to their new group:
        groupsStore.setGroupMembers(group, members);
        semanticsArchive.archive(groupsStore);
        semanticsArchive.write(getVersion());
    }

    /**
     * Removes the specified group from the GroupsStore and re-serializes the store.
     *
     * @param group the SemanticGroupImpl to remove from the GroupsStore.
     * @param semanticsProvider the SystemSemantics or SemanticsProvider instance used for validation
     * @return true if the group was removed (true when it was present, false otherwise)
     * @throws SemanticValidationExceptionImpl detailing why the group cannot be removed
     */
    public boolean removeGroup(SemanticGroup group, SemanticsProvider semanticsProvider) throws SemanticValidationExceptionImpl {
        GroupValidatorImpl groupValidator = new GroupValidatorImpl(creator, namespace, semanticsProvider);
        SemanticValidationResult svr = groupValidator.validateRemove(group);
        if (svr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(svr);
        }

        // Namespace cleanup and writing happen only when the group was present.
        boolean wasRemoved = groupsStore.removeGroup(group);
        if (wasRemoved) {
            semanticsArchive.archive(groupsStore);
            if (namespacesStore.removeGroup(group)) {
                semanticsArchive.archive(namespacesStore);
            }
            semanticsArchive.write(getVersion());
        }
        return wasRemoved;
    }

    /**
     * Adds a rule to the rule store with the specified values.
     *
     * A {@link SemanticValidationException} is thrown if any parameter does not validate.
     * @param displayNameKey the resource key of the display name for the specified {@code locale}
     * @param ruleParameters the logic/filtering based on the source of the semantic data
     * @param implicitTags these tags are implicitly applied to objects matched by the rule
     * @param locale the locale for the {@code displayNameKey} parameter
     * @param semanticsProvider the SystemSemantics or SemanticsProvider instance used for validation
     * @return the created rule
     */
    public SemanticRuleImpl addRule(@NotNull String displayNameKey, RuleParameters ruleParameters,
                                    Collection<SemanticTag> implicitTags, Locale locale, SemanticsProvider semanticsProvider)
            throws SemanticValidationException {
        PropertyResource pr = new PropertyResource(locale, "semantics");
        String displayName = pr.lookup(displayNameKey);

        RuleValidatorImpl ruleValidator = new RuleValidatorImpl(creator, semanticsProvider);
        SemanticValidationResult svr = ruleValidator.validateAdd(displayName, ruleParameters, implicitTags);
        if (svr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(svr);
        }

        SemanticRuleImpl newRule = rulesStore.addRule(displayNameKey, ruleParameters, implicitTags, languageResourceStrategy);
        semanticsArchive.archive(rulesStore);
        semanticsArchive.write(getVersion());

        return newRule;
    }

    /**
     * Updates an existing rule with the specified values, after validation, and writes the rule store.
     */
    public void updateRule(SemanticRule rule, @NotNull String displayNameKey, RuleParameters ruleParameters,
                           Collection<SemanticTag> implicitTags, Locale locale, SemanticsProvider semanticsProvider) throws SemanticValidationException {
        PropertyResource pr = new PropertyResource(locale, "semantics");
        String displayName = pr.lookup(displayNameKey);

        RuleValidatorImpl ruleValidator = new RuleValidatorImpl(creator, semanticsProvider);
        SemanticValidationResult svr = ruleValidator.validateUpdate(rule, displayName, ruleParameters, implicitTags);
        if (svr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(svr);
        }

        // Unlike addRule, the locale is passed on to the store as well.
        rulesStore.updateRule(rule, displayNameKey, ruleParameters, implicitTags, locale);
        semanticsArchive.archive(rulesStore);
        semanticsArchive.write(getVersion());
    }

    /**
     * Removes an existing rule in the rule store and updates the serialized store.
     *
     * @param rule the Rule to remove
     * @param semanticsProvider the SystemSemantics or SemanticsProvider instance used for validation
     * @return true if the rule was removed, false otherwise
     * @throws SemanticValidationException if the rule cannot be removed
     */
    public boolean removeRule(SemanticRule rule, SemanticsProvider semanticsProvider) throws SemanticValidationException {
        RuleValidatorImpl ruleValidator = new RuleValidatorImpl(creator, semanticsProvider);
        SemanticValidationResult svr = ruleValidator.validateRemove(rule);
        if (svr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(svr);
        }

        boolean wasRemoved = rulesStore.removeRule(rule);
        if (wasRemoved) {
            semanticsArchive.archive(rulesStore);
            semanticsArchive.write(getVersion());
        }
        return wasRemoved;
    }

    /**
     * Adds a namespace to the namespace store with the specified values.
     * @param displayNameKey the resource key of the display name for the specified {@code locale}
     * @param name the name that identifies the namespace; it is trimmed before being stored
     * @param locale the locale used to look up and validate the display name
     * @param semanticsProvider the SystemSemantics or SemanticsProvider instance used for validation
     * @return the created namespace
     * @throws SemanticValidationException namespace creation failure reason
     */
    public SemanticNamespaceImpl addNamespace(@NotNull String displayNameKey, @NotNull String name, Locale locale, SemanticsProvider semanticsProvider) throws SemanticValidationException {
        // The namespace is not archived until validation passes, and the name is trimmed only
        // after being validated.
        PropertyResource pr = new PropertyResource(locale, "semantics");
        String displayName = pr.lookup(displayNameKey);

        NamespaceValidatorImpl validator = new NamespaceValidatorImpl(creator, semanticsProvider);
        SemanticValidationResult nsvr = validator.validateAdd(displayName, name, locale);
        if (nsvr.isInvalid()) {
            throw new SemanticValidationExceptionImpl(nsvr);
        }

        name = name.trim();
        SemanticNamespaceImpl nameSpace = namespacesStore.addNamespace(displayNameKey, name, languageResourceStrategy);
        semanticsArchive.archive(namespacesStore);
        semanticsArchive.write(getVersion());

        return nameSpace;
    }
}
