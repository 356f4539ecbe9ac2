/*
 * Aspect acceptor that lets a traversal skip equipment having no aspects of a given class at the
 * given reference names. shouldEnter answers once per equipment definition name and caches the
 * answer, so the search runs once per definition rather than once per equipment. accept requires
 * every chained acceptor to agree, starting with the built-in name acceptor. The cache and the
 * chain each use their own lock.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OptimizedNamedAspectAcceptor<T extends Aspect> implements OptimizingAcceptor<T> {
    private final Map<String, Boolean> eqMap = new HashMap<>();

    private final OptimizedNamedAspectAcceptor<T>.NamedAspectAcceptor<T> acceptor;
    private final Class<T> aspectClass;
    private final List<AspectAcceptor<T>> chainedAcceptors = new ArrayList<>();

    public OptimizedNamedAspectAcceptor(Class<T> aspectClass, String ... refNames) {
        // The name acceptor is kept for shouldEnter and is also the first entry in the chain, so
        // accept always applies the name filter.
        acceptor = new NamedAspectAcceptor<T>(refNames);
        addChainedAcceptor(acceptor);
        this.aspectClass = aspectClass;
    }

    @Override
    public boolean shouldEnter(@NotNull Location location) {
        // Only equipment is filtered. Every other location type is entered.
        if (location.getType() != LocationType.Equipment) {
            return true;
        }

        String defName = ((EquipmentImpl) location).getEquipmentDefinitionName();

        // The lock is released between the lookup and the insert, so two threads may search the
        // same definition at once, and the later put overwrites the earlier one.
        Boolean entry;
        synchronized (eqMap) {
            entry = eqMap.get(defName);
        }
        if (entry != null) {
            return entry;
        }

        // The search uses only the name acceptor, not the full chain. The result is cached under
        // the definition name, so two equipment with the same definition share one answer.
        Collection<?> resultCollection = location.find(this.aspectClass, acceptor);

        boolean found = !resultCollection.isEmpty();
        synchronized (eqMap) {
            eqMap.put(defName, new Boolean(found));
        }
        return found;
    }

    @Override
    public boolean accept(@NotNull T item) {
        // Holding the lock for the whole loop keeps the chain stable during the test. The chain is
        // never empty here because the constructor adds the name acceptor.
        synchronized (chainedAcceptors) {
            // Test the chained ones if they want the item.
            for (AspectAcceptor<T> acceptor : chainedAcceptors) {
                // Stops at the first acceptor that rejects the item.
                if (!acceptor.accept(item)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void addChainedAcceptor(AspectAcceptor<T> aspectAcceptor) {
        synchronized (chainedAcceptors) {
            chainedAcceptors.add(aspectAcceptor);
        }
    }

    // Accepts aspects whose location reference name is in the given names, ignoring case
    public class NamedAspectAcceptor<T extends Aspect> implements AspectAcceptor<T> {
        /**
         * Names are stored in lowercase, and matching lowercases the aspect location's reference
         * name the same way, so "AHU" and "ahu" match.
         */
        private final Set<String> nameSet = new HashSet<>();

        public NamedAspectAcceptor(String... refNames) {
            for (String name : refNames) {
                nameSet.add(name.toLowerCase());
            }
        }


        @Override
        public boolean accept(@NotNull T item) {
            return nameSet.contains(item.getLocation().getReferenceName().toLowerCase());
        }

    }
}
