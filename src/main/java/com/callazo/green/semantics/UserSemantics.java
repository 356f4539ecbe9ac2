/*
 * Keeps the user-created semantic tags, groups, rules and namespaces, and saves each change to a
 * semantics archive. Each public change method follows the same path: it gets a validator for the
 * shared provider, throws on an invalid result, trims the text, and stores display names and
 * descriptions in the language value store under the given locale. It then updates the inherited
 * stores, archives only the parts that changed, and calls write with the current version. read
 * must run first, because it loads every store and sets the namespace field that addTag and
 * addGroup attach new items to.
 */
package com.callazo.green.semantics;

import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.groups.SemanticGroupImpl;
import com.callazo.green.semantics.groups.SystemGroupMemberAddendums;
import com.callazo.green.semantics.language.LanguageValueKey;
import com.callazo.green.semantics.language.LanguageValueStore;
import com.callazo.green.semantics.language.UserResourceStrategy;
import com.callazo.green.semantics.namespace.SemanticNamespaceImpl;
import com.callazo.green.semantics.rules.DisabledRuleOverrides;
import com.callazo.green.semantics.rules.RuleParameters;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.rules.SemanticRuleImpl;
import com.callazo.green.semantics.serialization.SemanticsArchive;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagImpl;
import com.callazo.green.semantics.tags.SemanticTagType;
import com.callazo.green.semantics.validation.GroupValidator;
import com.callazo.green.semantics.validation.NamespaceValidatorImpl;
import com.callazo.green.semantics.validation.RuleValidator;
import com.callazo.green.semantics.validation.SemanticValidationException;
import com.callazo.green.semantics.validation.SemanticValidationExceptionImpl;
import com.callazo.green.semantics.validation.SemanticValidationResult;
import com.callazo.green.semantics.validation.TagValidator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class UserSemantics extends BaseSemantics
{
    /**
     * Holds the localized display names and descriptions; tags, groups, rules and namespaces keep
     * only the keys it returns. The same instance backs the UserResourceStrategy passed to init.
     */
    protected LanguageValueStore languageValueStore;

    /**
     * Passed to the base constructor and later returned by getVersion, so every archive read and
     * write in this class uses this version.
     */
    private static final String CURRENT_VERSION_STRING = "1.0";

    public UserSemantics(SemanticsArchive semanticsArchive)
    {
        super(new Version(CURRENT_VERSION_STRING));
        languageValueStore = new LanguageValueStore();
        init(SemanticCreatorType.User, semanticsArchive, new UserResourceStrategy(languageValueStore));
    }

    /**
     * Loads the stores in dependency order: language values first, then tags, then groups and
     * namespaces, which receive the loaded tag collection. Rules are given the provider's tags
     * instead of only the user tags. System group addendums and disabled rule overrides are
     * applied last, once every tag and rule they refer to exists.
     */
    public void read(SemanticsProvider semanticsProvider)
    {
        try
        {
            semanticsArchive.read(getVersion());
            semanticsArchive.dearchive(languageValueStore);
            semanticsArchive.dearchive(tagsStore, languageResourceStrategy);
            semanticsArchive.dearchive(groupsStore, tagsStore.getTags(), languageResourceStrategy);
            // Rules resolve their tags against the provider's full tag set, so a user rule can
            // refer to tags this class did not create.
            semanticsArchive.dearchive(rulesStore, semanticsProvider.getTags(), languageResourceStrategy);
            semanticsArchive.dearchive(namespacesStore, tagsStore.getTags(), groupsStore.getGroups(), languageResourceStrategy);
            readSystemGroupMemberAddends(semanticsProvider);
            readDisabledRuleOverrides(semanticsProvider);

            // An empty namespace store means nothing user-defined has been saved yet. A default
            // "user.defined" namespace is created and written at once, so the next read takes the
            // else branch and finds it by that name.
            if(namespacesStore.getNamespaces().isEmpty())
            {
                namespace = buildNamespace("User-defined namespace", "user.defined", Locale.ENGLISH);
                semanticsArchive.archive(namespacesStore);
                semanticsArchive.write(getVersion());
            }
            else
                namespace = namespacesStore.getNamespace("user.defined");
        }
        catch (SemanticException se)
        {
            // The failure is kept in this field rather than rethrown, so callers are not
            // interrupted. The remaining load steps are skipped, and the namespace field keeps
            // whatever value it had before.
            semanticInvalidStateException = se;
        }
    }

    // SemanticTag management

    public SemanticTagImpl addTag(String tagName, String displayName, String description,
                              SemanticTagType tagType, Locale locale, SemanticsProvider semanticsProvider)
        throws SemanticValidationException
    {
        // Validation sees the raw, untrimmed arguments; trimming happens only after the input has
        // passed.
        TagValidator tagValidator = getTagValidator(semanticsProvider);
        SemanticValidationResult svr = tagValidator.validateAdd(tagName, displayName, description,
                tagType, locale);
        if (svr.isInvalid())
            throw new SemanticValidationExceptionImpl(svr);

        tagName = tagName.trim(); displayName = displayName.trim(); description = description.trim();

        // Each text is stored separately under the locale, and the tag keeps only the two returned
        // keys.
        LanguageValueKey displayNameKey = languageValueStore.addLanguageValue(locale, displayName);
        LanguageValueKey descriptionKey = languageValueStore.addLanguageValue(locale, description);

        SemanticTagImpl newTag = tagsStore.addTag(tagName, displayNameKey.getKey(),
                descriptionKey.getKey(), tagType, languageResourceStrategy);
        // Relies on the namespace set by read; every tag added here belongs to that current
        // namespace.
        namespacesStore.addTag(namespace, newTag);
        // All three stores changed, so all three are archived before the single write.
        semanticsArchive.archive(tagsStore, namespacesStore, languageValueStore);
        semanticsArchive.write(getVersion());
        return newTag;
    }

    public SemanticTag updateTag(SemanticTag semanticTag, String tagName, String displayName,
                                 String description, SemanticTagType tagType, Locale locale,
                                 SemanticsProvider semanticsProvider)
        throws SemanticValidationException
    {
        TagValidator tagValidator = getTagValidator(semanticsProvider);
        SemanticValidationResult svr = tagValidator.validateUpdate(semanticTag, tagName,
                displayName, description, tagType, locale);
        if (svr.isInvalid())
            throw new SemanticValidationExceptionImpl(svr);

        tagName = tagName.trim(); displayName = displayName.trim(); description = description.trim();

        // The store receives the text and locale directly rather than keys. When it reports no
        // change, nothing is archived or written, and the same tag object is returned either way.
        boolean updated = tagsStore.updateTag(semanticTag, tagName, displayName, description,
                tagType, locale);
        if (updated)
        {
            semanticsArchive.archive(tagsStore, languageValueStore);
            semanticsArchive.write(getVersion());
        }

        return semanticTag;
    }

    public void removeTags(@NotNull Collection<SemanticTag> tags, SemanticsProvider semanticsProvider)
        throws SemanticValidationException
    {
        TagValidator tagValidator = getTagValidator(semanticsProvider);
        SemanticValidationResult svr = tagValidator.validateRemove(tags);
        if (svr.isInvalid())
            throw new SemanticValidationExceptionImpl(svr);

        // When none of the tags were in the store, no cascade runs and nothing is written.
        boolean wasRemoved = tagsStore.removeTags(tags);

        if (wasRemoved)
        {
            // The removal cascades to rules, to every provider group and to namespaces. Each part
            // is archived only when its own removal reports a change.
            if (rulesStore.removeTags(tags))
                semanticsArchive.archive(rulesStore);

            if (removeGroupMembers(tags, semanticsProvider))
            {
                semanticsArchive.archive(groupsStore);
                // Provider groups include system groups, so their member addendums are saved again
                // after the tags are taken out.
                archiveSystemGroupMemberAddends(semanticsProvider);
            }

            if(namespacesStore.removeTags(tags))
                semanticsArchive.archive(namespacesStore);

            // Runs only after rules, groups and namespaces have dropped the tags, so any language
            // values left unused by the removal can be cleaned up before the store is archived.
            languageValueStore.cleanupInactiveLanguageValues(this);
            semanticsArchive.archive(tagsStore, languageValueStore);

            semanticsArchive.write(getVersion());
        }
    }

    // SemanticGroup management

    public SemanticGroupImpl addGroup(String displayName, String description,
                                      boolean mutuallyExclusive, Locale locale,
                                      SemanticsProvider semanticsProvider)
        throws SemanticValidationExceptionImpl
    {
        // Same sequence as addTag, but the group's text is validated without a tag name or type,
        // and mutuallyExclusive is passed through.
        GroupValidator groupValidator = getGroupValidator(semanticsProvider);
        SemanticValidationResult svr = groupValidator.validateAdd(displayName, description,
                mutuallyExclusive, locale);
        if (svr.isInvalid())
            throw new SemanticValidationExceptionImpl(svr);

        displayName = displayName.trim(); description = description.trim();

        LanguageValueKey displayNameKey = languageValueStore.addLanguageValue(locale, displayName);
        LanguageValueKey descriptionKey = languageValueStore.addLanguageValue(locale, description);

        SemanticGroupImpl newGroup = groupsStore.addGroup(displayNameKey.getKey(), descriptionKey.getKey(),
                mutuallyExclusive, languageResourceStrategy);
        namespacesStore.addGroup(namespace, newGroup);
        // The group store, the new language values and the namespace link all changed, so all
        // three are archived.
        semanticsArchive.archive(groupsStore, languageValueStore, namespacesStore);
        semanticsArchive.write(getVersion());
        return newGroup;
    }

    public void updateGroup(SemanticGroup group, String displayName,
                            String description, Locale locale,
                            SemanticsProvider semanticsProvider)
        throws SemanticValidationException
    {
        GroupValidator groupValidator = getGroupValidator(semanticsProvider);
        SemanticValidationResult svr = groupValidator.validateUpdate(group, displayName,
                description, locale);
        if(svr.isInvalid())
            throw new SemanticValidationExceptionImpl(svr);

        displayName = displayName.trim(); description = description.trim();

        // Archives and writes only when the store reports that the group actually changed.
        if (groupsStore.updateGroup(group, displayName, description, locale))
        {
            semanticsArchive.archive(groupsStore, languageValueStore);
            semanticsArchive.write(getVersion());
        }
    }

    public boolean removeGroup(SemanticGroup group, SemanticsProvider semanticsProvider)
        throws SemanticValidationExceptionImpl
    {
        GroupValidator groupValidator = getGroupValidator(semanticsProvider);
        SemanticValidationResult svr = groupValidator.validateRemove(group);
        if (svr.isInvalid())
            throw new SemanticValidationExceptionImpl(svr);

        // Returns false and writes nothing when the group was not in the store.
        boolean wasRemoved = groupsStore.removeGroup(group);
        if (wasRemoved)
        {
            semanticsArchive.archive(groupsStore);
            // The namespace store is archived only when the group was listed in a namespace.
            if(namespacesStore.removeGroup(group))
                semanticsArchive.archive(namespacesStore);
            // Language value cleanup follows the group and namespace removal, so the group's
            // display name and description are no longer referenced when it runs.
            languageValueStore.cleanupInactiveLanguageValues(this);
            semanticsArchive.archive(languageValueStore);
            semanticsArchive.write(getVersion());
        }

        return wasRemoved;
    }

    public void setGroupMembers(SemanticGroup group, Collection<SemanticTag> members, Locale locale,
                                SemanticsProvider semanticsProvider)
            throws SemanticValidationExceptionImpl
    {
        GroupValidator groupValidator = getGroupValidator(semanticsProvider);
        SemanticValidationResult svr = groupValidator.validateMemberTags(group, members, locale);
        if(svr.isInvalid())
            throw new SemanticValidationExceptionImpl(svr);

        // tags newly added to this group are first removed from every group
        Collection<SemanticTag> differenceTags = new HashSet<>(members);
        differenceTags.removeAll(group.getMemberTags());
        if (removeGroupMembers(differenceTags, semanticsProvider))
        {
            semanticsArchive.archive(groupsStore);
            archiveSystemGroupMemberAddends(semanticsProvider);
        }

        // System-created groups record only their extra tags as addendums; every other group has
        // its member list replaced in the store.
        if (!applySystemGroupAddendums(group, members, semanticsProvider))
        {
            groupsStore.setGroupMembers(group, members);
            semanticsArchive.archive(groupsStore);
        }

        // Written even when no store changed in this call.
        semanticsArchive.write(getVersion());
    }

    /**
     * Returns true when the group was created by the system, in which case only the tags beyond
     * its original ones are stored. Example: original {x, y} and members {x, y, z} give the
     * addendum {z}. The cast assumes that system groups are SemanticGroupImpl instances.
     */
    private boolean applySystemGroupAddendums(SemanticGroup group, Collection<SemanticTag> members,
                                              SemanticsProvider semanticsProvider)
    {
        if (SemanticCreatorType.System.createdByMe(group))
        {
            Collection<SemanticTag> addendumTags = new HashSet<>(members);
            addendumTags.removeAll(((SemanticGroupImpl) group).getOriginalTags());
            groupsStore.setAddendsTags(group, addendumTags);
            archiveSystemGroupMemberAddends(semanticsProvider);
            return true;
        }
        else
            return false;
    }

    // RuleImpl management

    public SemanticRuleImpl addRule(String displayName, RuleParameters ruleParameters,
                                Collection<SemanticTag> implicitTags, Locale locale,
                                SemanticsProvider semanticsProvider)
        throws SemanticValidationException
    {
        // Only a display name is localized for rules. Unlike tags and groups, a new rule is not
        // linked to a namespace.
        RuleValidator ruleValidator = getRuleValidator(semanticsProvider);
        SemanticValidationResult svr = ruleValidator.validateAdd(displayName, ruleParameters, implicitTags);
        if (svr.isInvalid())
            throw new SemanticValidationExceptionImpl(svr);

        displayName = displayName.trim();
        LanguageValueKey displayNameKey = languageValueStore.addLanguageValue(locale, displayName);

        SemanticRuleImpl newRule = rulesStore.addRule(displayNameKey.getKey(), ruleParameters,
                implicitTags,languageResourceStrategy);
        semanticsArchive.archive(rulesStore, languageValueStore);
        semanticsArchive.write(getVersion());
        return newRule;
    }

    public void updateRule(SemanticRule rule, String displayName, RuleParameters ruleParameters,
                           Collection<SemanticTag> implicitTags, Locale locale,
                           SemanticsProvider semanticsProvider)
        throws SemanticValidationException
    {
        RuleValidator ruleValidator = getRuleValidator(semanticsProvider);
        SemanticValidationResult svr = ruleValidator.validateUpdate(rule, displayName, ruleParameters, implicitTags);
        if (svr.isInvalid())
            throw new SemanticValidationExceptionImpl(svr);

        displayName = displayName.trim();
        // Archives and writes without checking whether the update changed anything.
        rulesStore.updateRule(rule, displayName, ruleParameters, implicitTags, locale);
        semanticsArchive.archive(rulesStore, languageValueStore);
        semanticsArchive.write(getVersion());
    }

    public boolean removeRule(SemanticRule rule, SemanticsProvider semanticsProvider)
        throws SemanticValidationException
    {
        RuleValidator ruleValidator = getRuleValidator(semanticsProvider);
        SemanticValidationResult svr = ruleValidator.validateRemove(rule);
        if (svr.isInvalid())
            throw new SemanticValidationExceptionImpl(svr);

        // Cleanup and write run only when the rule was actually removed.
        boolean wasRemoved = rulesStore.removeRule(rule);
        if (wasRemoved)
        {
            languageValueStore.cleanupInactiveLanguageValues(this);
            semanticsArchive.archive(rulesStore, languageValueStore);
            semanticsArchive.write(getVersion());
        }

        return wasRemoved;
    }

    // Namespace management

    public SemanticNamespaceImpl addNamespace(String displayName, String name, Locale locale,
                                              SemanticsProvider semanticsProvider)
        throws SemanticValidationException
    {
        // Built directly from the creator and the provider rather than through a getter like the
        // other validators.
        NamespaceValidatorImpl validator = new NamespaceValidatorImpl(creator, semanticsProvider);

        SemanticValidationResult nsvr = validator.validateAdd(displayName, name, locale);
        if (nsvr.isInvalid())
            throw new SemanticValidationExceptionImpl(nsvr);

        displayName = displayName.trim(); name = name.trim();

        // The local variable shadows the namespace field, so the namespace that addTag and
        // addGroup use stays the same.
        SemanticNamespaceImpl namespace = buildNamespace(displayName, name, locale);
        semanticsArchive.write(getVersion());
        return namespace;
    }

    /**
     * Archives the namespace and language value stores but does not write; callers must call
     * write, as addNamespace and read do.
     */
    private SemanticNamespaceImpl buildNamespace(String displayName, String name, Locale locale)
    {
        LanguageValueKey displayNameKey = languageValueStore.addLanguageValue(locale, displayName);
        SemanticNamespaceImpl nameSpace = namespacesStore.addNamespace(displayNameKey.getKey(),
                name, languageResourceStrategy);
        semanticsArchive.archive(namespacesStore, languageValueStore);
        return nameSpace;
    }

    // Utilities

    public void setEnabled(Collection<SemanticRule> rules, boolean enable, SemanticsProvider semanticsProvider)
    {
        // The enabled state is saved only as disabled-rule overrides, collected over both provider
        // and user rules. The rules store itself is not archived here.
        rules.forEach(rule -> rulesStore.setEnabled(rule, enable));
        archiveDisabledRuleOverrides(semanticsProvider);
        semanticsArchive.write(getVersion());
    }

    // Archive handling

    private void readSystemGroupMemberAddends(SemanticsProvider semanticsProvider)
    {
        // Addendums are read against the provider's tags and applied to the provider's groups, so
        // the extra members are restored onto system groups that this class does not store.
        SystemGroupMemberAddendums systemGroupMemberAddendums = new SystemGroupMemberAddendums();
        semanticsArchive.dearchive(systemGroupMemberAddendums, semanticsProvider.getTags());
        systemGroupMemberAddendums.applyAddends(semanticsProvider.getGroups());
    }

    private void archiveSystemGroupMemberAddends(SemanticsProvider semanticsProvider)
    {
        // Collects a fresh snapshot from every provider group each time, so the archive always
        // replaces the previous addendums as a whole.
        SystemGroupMemberAddendums systemGroupMemberAddendums = new SystemGroupMemberAddendums();
        systemGroupMemberAddendums.collectAddends(semanticsProvider.getGroups());
        semanticsArchive.archive(systemGroupMemberAddendums);
    }

    private void readDisabledRuleOverrides(SemanticsProvider semanticsProvider)
    {
        DisabledRuleOverrides disabledRuleOverrides = new DisabledRuleOverrides();
        semanticsArchive.dearchive(disabledRuleOverrides);
        // The union of provider rules and user rules; the set removes any rule that appears in
        // both.
        Set<SemanticRule> rules = new HashSet<>();
        rules.addAll(semanticsProvider.getRules());
        rules.addAll(getRules());
        disabledRuleOverrides.applyDisabledRules(rules);
    }

    private void archiveDisabledRuleOverrides(SemanticsProvider semanticsProvider)
    {
        DisabledRuleOverrides disabledRuleOverrides = new DisabledRuleOverrides();
        Set<SemanticRule> rules = new HashSet<>();
        rules.addAll(semanticsProvider.getRules());
        rules.addAll(getRules());
        disabledRuleOverrides.collectDisabledRules(rules);
        semanticsArchive.archive(disabledRuleOverrides);
    }

    /**
     * The compound OR does not short-circuit, so every provider group is processed even after one
     * reports a removal. The cast assumes that every provider group is a SemanticGroupImpl.
     */
    protected boolean removeGroupMembers(Collection<SemanticTag> members, SemanticsProvider semanticsProvider)
    {
        boolean wasRemoved = false;
        for(SemanticGroup group: semanticsProvider.getGroups())
            wasRemoved |= ((SemanticGroupImpl)group).removeTags(members);
        return wasRemoved;
    }
}
