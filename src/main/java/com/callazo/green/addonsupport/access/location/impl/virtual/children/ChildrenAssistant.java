package com.callazo.green.addonsupport.access.location.impl.virtual.children;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.location.DirectAccessLocation;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocation;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocationDefinition;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocationFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.ChildVirtualLocationDefinitionFetcher;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * Makes the virtual (provided) children of a location: it gets their definitions from a fetcher
 * and builds a {@link VirtualLocation} for each.
 */
public class ChildrenAssistant {
    @NotNull
    private final ChildVirtualLocationDefinitionFetcher definitionFetcher;
    @NotNull
    private final VirtualLocationFactory virtualLocationFactory;

    public ChildrenAssistant(@NotNull ChildVirtualLocationDefinitionFetcher definitionFetcher, @NotNull VirtualLocationFactory virtualLocationFactory) {
        this.definitionFetcher = definitionFetcher;
        this.virtualLocationFactory = virtualLocationFactory;
    }

    /**
     * @param context the context of the action asking
     * @param parent  the location whose provided children are wanted
     * @return the provided children, in the order they were provided
     */
    @NotNull
    public List<Location> getChildren(@NotNull Context context, @NotNull Location parent) {
        // A new list is built, and create is called for every definition on every call.
        List<Location> children = new ArrayList<>();
        // The definitions are fetched again on each call, and the fetcher's order is kept.
        for (VirtualLocationDefinition definition : definitionFetcher.getChildDefinitions(context, parent)) {
            children.add(virtualLocationFactory.create(context, parent, definition));
        }
        return children;
    }

    /**
     * @param context       the context of the action asking
     * @param parent        the parent location
     * @param referenceName the reference name of the child
     * @return the provided child with that reference name
     * @throws UnresolvableException if no provider gives such a child
     */
    @NotNull
    public Location getChild(@NotNull Context context, @NotNull Location parent, @NotNull String referenceName) throws UnresolvableException {
        // Linear scan with case-sensitive equals; the first matching definition wins if providers
        // give duplicate names.
        for (VirtualLocationDefinition definition : definitionFetcher.getChildDefinitions(context, parent)) {
            if (definition.getReferenceName().equals(referenceName)) {
                return virtualLocationFactory.create(context, parent, definition);
            }
        }
        // The message names the parent's GQL path and the missing reference name.
        throw new UnresolvableException("Cannot find provided child of " + parent.getGQLPath() + " with reference name " + referenceName);
    }

    /**
     * @param parent        the parent location; its context is used to ask the providers
     * @param referenceName the reference name of the child
     * @return true if a provider gives a child with that reference name
     */
    public boolean hasChild(@NotNull Location parent, @NotNull String referenceName) {
        // Only a DirectAccessLocation exposes a Context; any other parent is reported as having no
        // such child.
        if (!(parent instanceof DirectAccessLocation)) {
            return false;
        }
        Context context = ((DirectAccessLocation) parent).getContext();
        // Same matching as getChild, but no location is built, so it costs less for existence
        // checks.
        for (VirtualLocationDefinition definition : definitionFetcher.getChildDefinitions(context, parent)) {
            if (definition.getReferenceName().equals(referenceName)) {
                return true;
            }
        }
        return false;
    }
}
