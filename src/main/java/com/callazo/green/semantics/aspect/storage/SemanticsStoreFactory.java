package com.callazo.green.semantics.aspect.storage;

import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.impl.LocationBase;

import org.jetbrains.annotations.NotNull;

/**
 * Factory to create the appropriate {@link SemanticsStore} for an object.
 */
public class SemanticsStoreFactory {

    /**
     * Creates the appropriate {@link SemanticsStore} for the type of the object passed to this method.
     * The default store implementation is {@link CoreNodeSemanticsStore} which stores semantics in
     * {@link CoreNodeConstants#SEMANTICS} node attribute.
     * @param object the object that the {@link SemanticsStore} will act on.
     * @return the appropriate store for the object.
     */
    @NotNull
    public static SemanticsStore createSemanticsStore(@NotNull LocationBase object) {
        SemanticsStore semanticsStore;

        // this method assumes that all non-microblocks and non-microblock components is a CoreNode
        // this assumption depends on all locations that extend LocationBase to always possess CoreNodes

        LocationType locationType = object.getType();
        // Only these two location types get the store that refuses writes; every other type is
        // given a node-backed store, which relies on its node attribute being available.
        if (locationType == LocationType.Microblock || locationType == LocationType.MicroblockComponent){
            semanticsStore = new NullSemanticsStore();
        }
        else {
            semanticsStore = new CoreNodeSemanticsStore(object);
        }
        return semanticsStore;
    }
}
