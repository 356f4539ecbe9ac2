/*
 * Keeps every semantic group for one creator and lets callers create, find, update and remove
 * them. A new group's id comes from the inherited generator, which is run against the current set,
 * and the id prefix ends in "G". For JSON, the groups are written as a "groups" list sorted by
 * SemanticCreationComparator and read back through setSortedGroups, which replaces the whole set.
 * Methods that take a SemanticGroup cast it to SemanticGroupImpl, so only groups built by this
 * package can be passed in. Changes to the set happen under the inherited lock, while changes to
 * tags inside a group rely on that group's own lock.
 */
package com.callazo.green.semantics.groups;

import com.callazo.green.semantics.SemanticCreationComparator;
import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticStoreBase;
import com.callazo.green.semantics.language.LanguageResourceStrategy;
import com.callazo.green.semantics.serialization.SemanticTagCustomSerializerList;
import com.callazo.green.semantics.tags.SemanticTag;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * SemanticGroupStore is an archivable to store {@link SemanticGroup} locally.
 *
 */
public class SemanticGroupsStore extends SemanticStoreBase<SemanticGroup> {
    public static final String GROUPS_FILE_NAME = "semantic_groups.json";
    private static final String GROUP_ID_PREFIX = "G";
    private Set<SemanticGroupImpl> groups = new HashSet<>();

    /**
     * Constructor of this Archivable. Requires the server's {@link SemanticCreatorType}
     *
     * @param creator The {@link SemanticCreatorType} of the server.
     */
    public SemanticGroupsStore(SemanticCreatorType creator) {
        super(creator);
    }

    public SemanticGroupImpl addGroup(String displayNameKey, String descriptionKey, boolean mutuallyExclusive, LanguageResourceStrategy languageResourceStrategy){
        // Generating the id and adding the group happen in one locked block, so the set cannot
        // change between the two steps.
        synchronized (lock) {
            String uniqueId = generateUniqueId(groups);
            SemanticGroupImpl group = new SemanticGroupImpl(uniqueId, displayNameKey, descriptionKey, new SemanticTagCustomSerializerList(), mutuallyExclusive, getCreator());
            // Attaching the strategy here lets getDescription and setDescription on the new group
            // work instead of throwing.
            group.setLanguageResourceStrategy(languageResourceStrategy);
            groups.add(group);
            return group;
        }
    }

    public boolean updateGroup(SemanticGroup group, String displayName, String description, Locale locale) {
        SemanticGroupImpl groupImpl = (SemanticGroupImpl) group;
        boolean wasUpdated = groupImpl.setDisplayName(locale, displayName);
        // The compound assignment makes sure the description is still set after the display name
        // changes; the result is true if either of them changed.
        wasUpdated |= groupImpl.setDescription(locale, description);
        return wasUpdated;
    }

    @Override
    public boolean isEmpty() {
        return groups.isEmpty();
    }

    @Override
    public String getArchiveName() {
        return GROUPS_FILE_NAME;
    }

    @Override
    @NotNull
    public String getIdPrefix() {
        // A creator prefix P gives the prefix "PG".
        return getCreator().getPrefix() + GROUP_ID_PREFIX;
    }

    public boolean removeGroup(SemanticGroup group) {
        synchronized (lock) {
            return groups.remove(group);
        }
    }

    @JsonIgnore
    @NotNull
    public Set<SemanticGroup> getGroups() {
        synchronized (lock){
            return Collections.unmodifiableSet(new HashSet<>(groups));
        }
    }

    @JsonIgnore
    public SemanticGroup getGroupById(String id) {
        synchronized (lock) {
            Optional<SemanticGroupImpl> matchingGroup = groups.stream()
                    .filter(g -> g.getId().equals(id))
                    .findFirst();

            if(matchingGroup.isPresent()){
                return matchingGroup.get();
            }
            return null;
        }
    }

    /**
     * Returns the first group whose original or addendum tags contain the tag, or null. If several
     * groups contain it, which one is returned depends on the set's iteration order.
     */
    public SemanticGroupImpl getGroup(SemanticTag tag) {
        synchronized (lock){
            Optional<SemanticGroupImpl> isMemberOfThisGroup = groups.stream()
                    .filter(g -> g.isMember(tag))
                    .findFirst();

            if(isMemberOfThisGroup.isPresent()){
                return isMemberOfThisGroup.get();
            }
            return null;
        }
    }

    @JsonProperty("groups")
    public List<SemanticGroupImpl> getSortedGroups() {
        synchronized (lock) {
            List<SemanticGroupImpl> sortedGroups = new ArrayList<>(groups);
            Collections.sort(sortedGroups, new SemanticCreationComparator(this));
            return sortedGroups;
        }
    }

    public void setSortedGroups(List<SemanticGroupImpl> groups) {
        synchronized (lock){
            this.groups = new HashSet<>(groups);
        }
    }

    public boolean removeTags(Collection<SemanticTag> tags) {
        synchronized (lock) {
            // Only groups whose original tags share at least one tag with the input are picked.
            // Each picked group loses those tags from both of its sets, and the result is true
            // when at least one group was picked.
            Set<SemanticGroupImpl> filteredGroups = groups.stream().filter(r -> !Collections.disjoint(r.getTags(), tags)).collect(Collectors.toSet());
            filteredGroups.forEach(g -> g.removeTags(tags));
            return filteredGroups.size() > 0;
        }
    }

    /**
     * Replaces the group's original tags; the group's own lock guards the change, not the store's
     * lock.
     */
    public void setGroupMembers(SemanticGroup group, Collection<SemanticTag> memberTags){
        ((SemanticGroupImpl) group).setOriginalTags(memberTags);
    }

    /**
     * Replaces the group's addendum tags.
     */
    public void setAddendsTags(SemanticGroup group, Collection<SemanticTag> addendsTags){
        ((SemanticGroupImpl) group).setAddendumTags(addendsTags);
    }

    /**
     * Returns false if the tag was already among the group's original tags.
     */
    public boolean addTag(SemanticGroup group, SemanticTag memberTag){
        return ((SemanticGroupImpl) group).addTag(memberTag);
    }

}
