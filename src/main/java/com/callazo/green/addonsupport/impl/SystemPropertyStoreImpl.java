package com.callazo.green.addonsupport.impl;

import com.callazo.green.addonsupport.SystemPropertyStore;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SystemPropertyStoreImpl implements SystemPropertyStore {

    /**
     * Parent tree node holding one container child per add-on, each found by its KEY attribute
     * matching the add-on name.
     */
    private final static String SYSTEM_ADDONPROPS = "/trees/config/addonprops";
    final static int MAX_PROPERTIES_PER_ADDON = 100;
    final static int MAX_PROPERTY_LENGTH = 1000;

    private String addonName;

    public SystemPropertyStoreImpl(String addonName) {
        this.addonName = addonName;
    }

    /**
     * Gets the tree node under /trees/config/addonprops for this add-on. If 'create' is true
     * it will create the node if it doesn't exist
     */
    @Nullable
    private CoreNode getAddonPropsNode(CoreDataSession session, boolean create) {
        CoreNode addonPropsBase = session.getExpectedNode(SYSTEM_ADDONPROPS);
        try {
            return addonPropsBase.getChildByAttribute(CoreNode.KEY, addonName);
        } catch (CoreNotFoundException e) {
            // Only writers pass create=true; readers and deletes get null and treat the add-on as
            // having no properties.
            return create ? createContainerNode(addonPropsBase) : null;
        }
    }

    @NotNull
    private CoreNode createContainerNode(CoreNode addonPropsBase) {
        // Reference name is generated unique under the base; the add-on name is stored in KEY
        // rather than used as the ref name, so lookups go by attribute.
        String newRef = addonPropsBase.makeUniqueRefName("addon");
        CoreNode child = addonPropsBase.createChild((short)4, newRef);
        child.setFlag(CoreNode.IS_BLOB_MASTER,true);
        try {
            // A failure to set KEY is swallowed, leaving a node that later lookups by add-on name
            // will not find.
            child.setAttribute(CoreNode.KEY,addonName);
        } catch (CJDataValueException ignored) {
        }
        return child;
    }

    @Override
    @NotNull
    public HashMap<String,String> getProperties() {
        HashMap<String, String> results = new HashMap<String, String>();

        try(CoreDataSession session = CoreDataSession.open()) {
            CoreNode addonPropsNode = getAddonPropsNode(session, false);
            if (addonPropsNode != null) {
                addonPropsNode.getChildren().forEach(coreNode -> {
                    // Keys are the child reference names, which are the property names as
                    // validated on save.
                    results.put(coreNode.getReferenceName(), coreNode.getValueString());
                });
            }
        } catch (CoreDatabaseException e) {
            rethrowCoreDatabaseException(e);
        }

        return results;
    }

    /**
     * Wraps checked database failures in an unchecked exception and always throws; callers never
     * continue past it.
     */
    private void rethrowCoreDatabaseException(CoreDatabaseException e) {
        throw new CJRuntimeException("Unexpected database exception " + e.getMessage(), e);
    }

    /**
     * SaveProperties adds/sets new properties for this addon. Names must be valid (as per RefName.validate)
     * and values must be <= 1000 characters in length. The add-on's node under /trees/config/addonprops is
     * used by this method and will be created if necessary. Also, a name cannot start with '#'.
     * <p>The following validation is performed:</p><ul>
     *  <li>property names are valid as per RefName except names can't start with a #</li>
     *  <li>property values must be no more than 1000 characters long</li>
     *  <li>up to 100 properties per add-on will be naively allowed</li>
     * </ul>
     * <p>
     * An IllegalArgumentException will be thrown if any of the above are broken.
     *
     * @param properties map of prop names and values, these get added to the add-on property store
     * @throws IllegalArgumentException if invalid name (per RefName), a name starts with '#', or a value > 1000 chars
     */
    @Override
    public void saveProperties(@NotNull Map<String,String> properties) {
        // An empty map returns before opening a session, so no container node is created for an
        // add-on that saves nothing.
        if (properties.size() == 0) {
            return;
        }

        // Session opened with 1 (not the read-only open used by getProperties) so commit can
        // persist changes; nothing is written unless commit is reached.
        try(CoreDataSession session = CoreDataSession.open(1)) {
            CoreNode addonPropsNode = getAddonPropsNode(session, true);

            for(Map.Entry<String,String> entry : properties.entrySet()) {
                String name = entry.getKey();
                // Validation runs per entry inside the loop; an invalid name part-way through also
                // abandons the batch because commit is never reached.
                validatePropertyName(name);
                validatePropertyValue(entry);

                // Node is created before the count check, so the limit is checked after adding:
                // with 100 existing properties, a new 101st name makes the size 101 and throws,
                // while overwriting an existing name never grows the count.
                CoreNode child = getOrCreatePropNode(addonPropsNode, name);
                // Throwing here skips commit, so the whole batch, including entries already
                // applied, is discarded when the session closes.
                if (addonPropsNode.getChildren().size() > MAX_PROPERTIES_PER_ADDON) {
                    throw new IllegalArgumentException("Exceeded MAX_PROPERTIES_PER_ADDON limit");
                }
                child.setValueString(entry.getValue());
            }

            session.commit();
        } catch (CoreDatabaseException e) {
            rethrowCoreDatabaseException(e);
        }
    }

    @NotNull
    private void validatePropertyValue(Map.Entry<String, String> entry) {
        String valueString = entry.getValue();
        // Limit is inclusive: exactly 1000 characters is accepted, 1001 throws.
        if (valueString.length() > MAX_PROPERTY_LENGTH) {
            throw new IllegalArgumentException(entry.getKey() + " value cannot exceed " + MAX_PROPERTY_LENGTH + " chars");
        }
    }

    private CoreNode getOrCreatePropNode(CoreNode addonPropsNode, String name) {
        try {
            return addonPropsNode.getChild(name);
        } catch (CoreNotFoundException ignored) {
            return addonPropsNode.createChild((short)407, name);
        }
    }

    private void validatePropertyName(String name) {
        try {
            // Names starting with '#' are refused before RefName validation, so they never reach
            // the store.
            if (name.startsWith("#")) {
                throw new IllegalArgumentException('\'' + name + "' cannot start with '#'");
            }
            RefName.validate(name);
        } catch (CJDataValueException e) {
            throw new IllegalArgumentException('\'' + name + "' is invalid - " + e.getMessage());
        }
    }

    public void deleteProperties(@NotNull List<String> properties) {
        try(CoreDataSession session = CoreDataSession.open(1)) {
            CoreNode addonPropsNode = getAddonPropsNode(session, false);
            if (addonPropsNode != null) {
                for (String name : properties) {
                    // Names are validated even for deletion, so an invalid name throws and the
                    // deletions before it are not committed.
                    validatePropertyName(name);
                    if (addonPropsNode.hasChild(name)) {
                        addonPropsNode.getExpectedChild(name).delete();
                    }
                }
                session.commit();
            }
        } catch (CoreDatabaseException e) {
            rethrowCoreDatabaseException(e);
        }
    }

    public void deleteAll() {
        try(CoreDataSession session = CoreDataSession.open(1)) {
            CoreNode addonPropsNode = getAddonPropsNode(session, false);
            if (addonPropsNode != null) {
                // Removes the container node with all its property children in one commit.
                addonPropsNode.delete();
                session.commit();
            }
        } catch (CoreDatabaseException e) {
            rethrowCoreDatabaseException(e);
        }
    }
}
