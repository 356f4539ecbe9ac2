package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManagerAbstraction;
import com.callazo.logicbuilder.foundation.resources.Resource;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceType;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * A resource handler to manage resources stored in the ResourceDirector.
 * The resources are stored using the extensionname as namespace.
 * One can add new resources, delete a resource, request a resource or request a list of resources
 */
public class ResourceHandler {
    private ExtensionManagerAbstraction extensionManager;

    private static ResourceType addOnResourceType = new ResourceType("addon");

    public ResourceHandler() {
        this(new ExtensionManagerAbstraction());
    }

    public ResourceHandler(ExtensionManagerAbstraction extensionManager) {
        this.extensionManager = extensionManager;
    }

    /**
     * Get the resource file bytes from the ResourceDirector.
     * @param resourceDirector ResourceDirector
     * @param name name of the resource
     * @return byte buffer belonging to the resource, or null if there is none
     */
    public byte[] getResource(ResourceDirector resourceDirector, String name) {
        // A missing resource gives null, not an exception, so callers must check the result.
        Resource resource = resourceDirector.getResource(getKey(name));
        if (resource == null)
            return null;
        return resource.getBuffer();
    }

    /**
     * The key used to search for a resource in the ResourceDirector. The key is the namespace of the
     * current extension, taken from the extensionmanager, followed by the name
     * @param name The unique name of the resource
     * @return  String
     */
    @NotNull
    private String getKey(String name) {
        // The key is the prefix plus the raw name, so a resource "cfg" in extension "Foo" is
        // stored under "addon/Foo/cfg".
        return getKeyPrefix() + name;
    }

    private String getKeyPrefix() {
        // The prefix depends on whichever extension is current when this runs, so the same handler
        // reaches different namespaces when called from different extensions.
        Extension extension = extensionManager.determineCurrentExtension();
        return "addon/" + extension.getName() + "/";
    }

    /**
     * Removes the resource from the ResourceDirector.
     * @param resourceDirector ResourceDirector
     * @param name The name of the resource
     */
    public void removeResource(ResourceDirector resourceDirector, String name) {
        resourceDirector.removeResource(getKey(name));
    }

    /**
     * Adds a resource to the ResourceDirector using the extensionname as namespace. If the resource already exists
     * the resource is replaced with
     * the new binary bytes stored in the resourcefile.
     * @param resourceDirector ResourceDirector
     * @param name The name of the resource
     * @param  bytes    bytes of the resource
     */
    public void addResource(ResourceDirector resourceDirector, String name, byte[] bytes) {
        // Replacing an existing resource removes the old entry first, so at most one resource is
        // stored under a given key; the lookup and the add use the same key.
        String expectedKey = getKey(name);
        Resource resource = resourceDirector.getResource(expectedKey);
        if (resource != null) {
            removeResource(resourceDirector, name);
        }
        // The resource is tagged with the shared "addon" type so that getDataNames can find it by
        // type and then narrow it to this extension's prefix.
        resourceDirector.addResource(expectedKey, bytes, name, true, addOnResourceType);
    }

    /**
     * Retrieves the names of all resources stored in the namespace of the current extension.
     * The namespace prefix is stripped from the keys.
     * @param resourceDirector ResourceDirector
     * @return a list of resource names
     */
    public List<String> getDataNames(ResourceDirector resourceDirector) {
        // Resources of every add-on share one type, so filtering by the prefix is what keeps other
        // extensions' resources out; stripping the prefix turns "addon/Foo/cfg" back into "cfg".
        String prefix = getKeyPrefix();
        List<Resource> resources = resourceDirector.getResourcesWithResourceType(addOnResourceType);
        return resources.stream().filter(resource -> resource.getKey().startsWith(prefix)).map(resource -> {
            String key = resource.getKey();
            return key.substring(prefix.length());
        }).collect(Collectors.toList());
    }

    /**
     * Reflection-based equality compares the extension manager field, so two handlers are equal
     * only if their managers are equal.
     */
    @Override
    public boolean equals(Object that) { return EqualsBuilder.reflectionEquals(this, that); }
    @Override
    public int hashCode() { return HashCodeBuilder.reflectionHashCode(this); }
    @Override
    public String toString() { return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE); }


}
