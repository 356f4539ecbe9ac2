package com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocationDefinition;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * Finds the definitions of the virtual (provided) children of a location.
 */
public interface ChildVirtualLocationDefinitionFetcher {
    /**
     * @param context the context of the action asking
     * @param parent  the location whose children are wanted
     * @return the definitions of its provided children, possibly none
     */
    @NotNull
    List<VirtualLocationDefinition> getChildDefinitions(@NotNull Context context, @NotNull Location parent);
}
