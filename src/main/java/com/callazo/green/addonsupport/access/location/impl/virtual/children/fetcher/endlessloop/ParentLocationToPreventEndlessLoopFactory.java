/*
 * Assembles a ParentLocationToPreventEndlessLoop for one parent location. The given collector is
 * wrapped in a child-definition fetcher. That fetcher is combined with the shared virtual location
 * factory into a ChildrenAssistant, and the assistant is paired with the parent and its context in
 * a children fetcher. Each create call builds a new chain of objects; nothing is cached between
 * calls.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.endlessloop;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.location.DirectAccessLocation;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocationFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.ChildrenAssistant;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.collector.ProvidedLocationDefinitionCollector;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.endlessloop.children.ChildCoreNodeAndVirtualLocationFetcher;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.fetcher.endlessloop.children.PreviouslyObtainedChildVirtualLocationDefinitionFetcher;

public class ParentLocationToPreventEndlessLoopFactory {

    private VirtualLocationFactory virtualLocationFactory;

    public ParentLocationToPreventEndlessLoopFactory(VirtualLocationFactory virtualLocationFactory) {
        this.virtualLocationFactory = virtualLocationFactory;
    }

    public ParentLocationToPreventEndlessLoop create(ProvidedLocationDefinitionCollector locationCollector, DirectAccessLocation originalParentLocation) {

        // Child definitions are read through the given collector rather than through any state
        // held by this factory.
        PreviouslyObtainedChildVirtualLocationDefinitionFetcher childDefinitionFetcher = new PreviouslyObtainedChildVirtualLocationDefinitionFetcher(locationCollector);
        ChildrenAssistant childrenAssistant = new ChildrenAssistant(childDefinitionFetcher, virtualLocationFactory);

        // The parent's own context is passed on so that virtual children are listed and resolved
        // with the same context as the parent.
        Context context = originalParentLocation.getContext();
        ChildCoreNodeAndVirtualLocationFetcher childrenFetcher = new ChildCoreNodeAndVirtualLocationFetcher(originalParentLocation, context, childrenAssistant);

        // The same parent serves as the delegate and as the fetcher's parent, so forwarded answers
        // and child answers refer to one location.
        return new ParentLocationToPreventEndlessLoop(childrenFetcher, originalParentLocation);
    }
}
