package com.callazo.green.addonsupport.access.location.impl.virtual.children.collector;

import com.callazo.green.addonsupport.access.location.impl.builder.LocationBuiltNotification;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocationDefinition;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;

/**
 * Collects the definitions of the locations a provider builds while it provides the children of
 * one location, in the order they were built. A later definition with the same reference name
 * replaces the earlier one.
 */
public class ProvidedLocationDefinitionCollector implements LocationBuiltNotification {
    /**
     * LinkedHashMap keeps first-insertion order. A later put with the same reference name replaces
     * the definition but keeps its original position.
     */
    private final Map<String, VirtualLocationDefinition> definitions = new LinkedHashMap<>();

    @Override
    public synchronized void locationBuilt(VirtualLocationDefinition builtLocation) {
        definitions.put(builtLocation.getReferenceName(), builtLocation);
    }

    /**
     * @return the definitions collected so far, in build order
     */
    @NotNull
    public synchronized List<VirtualLocationDefinition> getDefinitions() {
        // Returns a copy, so callers can iterate while a provider keeps building. Later builds do
        // not appear in a list already returned.
        return new ArrayList<>(definitions.values());
    }
}
