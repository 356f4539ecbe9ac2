/*
 * Collects one extension's config-location settings through chained setters, then writes them onto
 * that extension's node under /trees/config. The node is matched by an owner attribute equal to
 * the owner name. If no such node exists, /defs/core/addon_config is cloned into the tree under a
 * unique reference name. build needs an open CoreDataSession; it only sets sort and attributes and
 * leaves the commit to the caller.
 */
package com.callazo.green.addonsupport.web.impl;

import com.callazo.green.addonsupport.web.pages.ConfigLocationBuilder;
import com.callazo.green.addonsupport.web.pages.ConfigLocationBuilderBuiltin;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.PrivilegeSet;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ConfigLocationBuilderImpl implements ConfigLocationBuilderBuiltin {

    private String ownerName;
    private String displayNameKey;
    /**
     * Defaults are 105 for edit and 3 for view. The setters fall back to these same numbers when
     * given an unknown member name.
     */
    private int editPrivilege = 105;
    private int viewPrivilege = 3;
    /**
     * Keyed by locale, so a second setDisplayName for the same locale replaces the first.
     */
    private Map<Locale, String> displayNames;

    public ConfigLocationBuilderImpl(String ownerName) {
        this.ownerName = ownerName;
        displayNames = new HashMap<>();
    }

    @Override
    public ConfigLocationBuilder setDisplayNameKey(String displayNameKey) {
        this.displayNameKey = displayNameKey;
        return this;
    }

    @Override
    public ConfigLocationBuilder setDisplayName(String displayName, Locale locale) {
        displayNames.put(locale, displayName);
        return this;
    }

    /**
     * The owner name also serves as the key the manager sorts builders by.
     */
    public String getKey() {
        return ownerName;
    }

    @Override
    public ConfigLocationBuilder setEditPrivilege(String memberName) {
        // A result of -1 means the name is not recognised and resets the value to the default; for
        // example, an unknown name leaves editPrivilege at 105 rather than -1.
        editPrivilege = PrivilegeSet.getNumberFromMemberName(memberName);
        if (editPrivilege == -1) {
            editPrivilege = 105;
        }
        return this;
    }

    @Override
    public ConfigLocationBuilder setViewPrivilege(String memberName) {
        viewPrivilege = PrivilegeSet.getNumberFromMemberName(memberName);
        if (viewPrivilege == -1) {
            viewPrivilege = 3;
        }
        return this;
    }

    public void build(CoreDataSession session, int sort) throws CJDataValueException {
        CoreNode configNode = getOrMakeConfigNode(session);
        configNode.setSort(sort);
        // With no key set, any display-name key already on a reused node is left unchanged.
        if (displayNameKey != null) {
            configNode.setAttribute(CoreNode.DISPLAY_NAME_KEY, displayNameKey);
        }
        // View and edit privileges are always written as decimal strings, even when no setter was
        // called.
        configNode.setAttribute(CoreNode.PRIV_VIEW, Integer.toString(viewPrivilege));
        configNode.setAttribute(CoreNode.PRIV_EDIT, Integer.toString(editPrivilege));
        for (Map.Entry<Locale, String> entry : displayNames.entrySet()) {
            // skip locales that have no display name attribute
            NodeAttribute langAttr = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, entry.getKey());
            if (langAttr != null) {
                configNode.setAttribute(langAttr, entry.getValue());
            }
        }
    }

    /**
     * A lookup that throws anything other than CoreNotFoundException propagates to build's caller.
     */
    private CoreNode getOrMakeConfigNode(CoreDataSession session) throws CJDataValueException {
        CoreNode configTree = session.getExpectedNode("/trees/config");
        CoreNode configNode;
        try {
            configNode = configTree.getChildByAttribute(CoreNode.OWNER, ownerName);
        } catch (CoreNotFoundException e) {
            CoreNode configClone = session.getExpectedNode("/defs/core/addon_config");
            // The name is made unique within the config tree from the base "addon_config"; later
            // lookups match on the owner attribute set next, not on this name.
            String uniqueRef = configTree.makeUniqueRefName("addon_config");
            configNode = configClone.clone(configTree);
            configNode.setAttribute(CoreNode.OWNER, ownerName);
            configNode.setReferenceName(uniqueRef);
        }
        return configNode;
    }
}
