package com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.endlessloop.children;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocationDefinition;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.collector.ProvidedLocationDefinitionCollector;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.ChildVirtualLocationDefinitionFetcher;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * Answers with the definitions a collector already holds and never asks a provider again, so a
 * provider that looks at the children of the location it is providing for does not recurse.
 */
public class PreviouslyObtainedChildVirtualLocationDefinitionFetcher implements ChildVirtualLocationDefinitionFetcher {
    @NotNull
    private final ProvidedLocationDefinitionCollector collector;

    public PreviouslyObtainedChildVirtualLocationDefinitionFetcher(@NotNull ProvidedLocationDefinitionCollector collector) {
        this.collector = collector;
    }

    @Override
    @NotNull
    public List<VirtualLocationDefinition> getChildDefinitions(@NotNull Context context, @NotNull Location parent) {
        // Context and parent are ignored. Every query gets the collector's current contents, even
        // for a location other than the one being provided for.
        return collector.getDefinitions();
    }
}
