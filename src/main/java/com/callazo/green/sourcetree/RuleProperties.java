/*
 * Holds one rule type's display name, type id, protocol number and a display-name key, and builds
 * such records from every RuleType. The constructor derives the key from the type id, and the
 * setters replace single fields.
 */
package com.callazo.green.sourcetree;

import com.callazo.green.core.utility.sourcetree.RuleType;

import java.util.ArrayList;
import java.util.List;

public class RuleProperties{
    private String typeId;
    private int protocol;
    private String displayName;
    private String displayNameKey;

    public RuleProperties(String displayName, String typeId, int protocol) {
        this.displayName = displayName;
        // Prefixes the type id, so a type id "ftp" gives the key "@lang_ftp"; a later setTypeId
        // does not recompute it.
        this.displayNameKey = "@lang_" +typeId;
        this.typeId = typeId;
        this.protocol = protocol;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNameKey() {
        return displayNameKey;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayNameKey(String displayNameKey) {
        this.displayNameKey = displayNameKey;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    /**
     * Returns a fresh list on each call, one entry per element of RuleType.getRuleTypes(), in that
     * array's order, using getString() as the display name.
     */
    public static List<RuleProperties> findAllRuleDefs(){
        List<RuleProperties> ruleProperties = new ArrayList<RuleProperties>();
        RuleType[]  ruleTypes = RuleType.getRuleTypes();
        for (RuleType ruleType : ruleTypes){
            ruleProperties.add(new RuleProperties(ruleType.getString(), ruleType.getTypeId(), ruleType.getProtocol()));
        }
        return ruleProperties;
    }
}
