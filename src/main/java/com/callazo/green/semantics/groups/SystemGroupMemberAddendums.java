package com.callazo.green.semantics.groups;

import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.serialization.Archivable;
import com.callazo.green.semantics.serialization.SemanticTagCustomSerializerList;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * This archivable holds the extra (addendum) tags that have been added to each system group.
 */
public class SystemGroupMemberAddendums implements Archivable{

    /**
     * Stores addendum tags by group ID in their own archive, because the group JSON holds only the
     * original tags.
     */
    public static final String GROUP_ADDENDUMS_FILE_NAME = "system_group_addendums.json";
    private final HashMap<String, SemanticTagCustomSerializerList> addendumsMap = new HashMap<>();

    @Override
    @JsonIgnore
    public boolean isEmpty() {
        return addendumsMap.isEmpty();
    }

    @Override
    @NotNull
    public String getArchiveName() {
        return GROUP_ADDENDUMS_FILE_NAME;
    }

    /**
     * This method scrapes all the system groups for their addendum tags and preserves their data here in a map.
     * @param groups list of groups to scrape.
     * @return true if this archivable holds any groups afterwards.
     */
    public boolean collectAddends(@NotNull Collection<? extends SemanticGroup> groups){
        groups.forEach(g -> {
                // Only system-created groups are collected; the cast below depends on those groups
                // being SemanticGroupImpl.
                if(SemanticCreatorType.System.createdByMe(g)){
                    SemanticTagCustomSerializerList addendsTags = new SemanticTagCustomSerializerList(((SemanticGroupImpl) g).getAddendumTags());
                    // Groups with no addendums are left out, and any entry they had before is
                    // removed from the map.
                    if(!addendsTags.isEmpty()) {
                        addendumsMap.put(g.getId(), addendsTags);
                    } else {
                        addendumsMap.remove(g.getId());
                    }
                }
        });
        // The result reflects the whole map, including entries that were present before this call.
        return !isEmpty();
    }


    /** This method iterates through passed in groups and replaces their addendums with those from the addendumsMap.
     * If the group's creator is not the System creator, or if the group isn't defined in the map, it is
     * skipped.
     * @param groups list of groups to set and populate with pre-existing data.
     */
    public void applyAddends(@NotNull Collection<? extends SemanticGroup> groups) {
        groups.forEach(g -> {
            if(SemanticCreatorType.System.createdByMe(g))
                if(addendumsMap.containsKey(g.getId())){
                    SemanticTagCustomSerializerList tagsList = addendumsMap.get(g.getId());
                    // An empty list leaves the group's current addendums in place rather than
                    // clearing them.
                    if(!tagsList.isEmpty()){
                        ((SemanticGroupImpl) g).setAddendumTags(tagsList);
                    }
                }
        });
    }

    @NotNull
    public HashMap<String, SemanticTagCustomSerializerList> getAddendumsMap() {
        // Returns the live map, so changes the caller makes affect this archive.
        return addendumsMap;
    }

    public void setAddendumsMap(@NotNull HashMap<String, SemanticTagCustomSerializerList> addendumsMap) {
        // Copies the incoming entries, so the map passed in stays separate from this archive
        // afterwards.
        this.addendumsMap.clear();
        this.addendumsMap.putAll(addendumsMap);
    }

}
