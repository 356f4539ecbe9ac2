/*
 * Finder for an aspect class that has no definition: every query answers with no match, so search
 * code can treat such classes like any other.
 */
package com.callazo.green.addonsupport.access.impl.aspect.finder;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.FindDirection;
import com.callazo.green.addonsupport.access.Location;
import java.util.Collection;
import java.util.Collections;

/**
 * The finder of an aspect class that is not defined: it finds nothing.
 */
public class DummyAspectFinder<T extends Aspect> implements AspectFinder<T> {
    @Override
    public Collection<T> find(Location start, AspectAcceptor<? super T> acceptor, FindDirection searchDirection) {
        // Collections.emptyList is immutable and shared, so callers must not add to the result.
        return Collections.emptyList();
    }

    @Override
    public Collection<T> find(Collection<Location> start, AspectAcceptor<? super T> acceptor, FindDirection searchDirection) {
        // The multi-start search gives the same empty answer as the single-start one.
        return Collections.emptyList();
    }

    @Override
    public boolean has(Location start, AspectAcceptor<? super T> acceptor, FindDirection searchDirection) {
        // Matches the empty find results, so has and find never disagree.
        return false;
    }
}
