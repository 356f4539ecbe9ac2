/*
 * Contract for searching a location hierarchy for aspects of type T, down through children or up
 * through parents, keeping those the acceptor accepts. The has method answers only whether at
 * least one match exists.
 */
package com.callazo.green.addonsupport.access.impl.aspect.finder;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.FindDirection;
import com.callazo.green.addonsupport.access.Location;

import java.util.Collection;

public interface AspectFinder<T extends Aspect>
{
    Collection<T> find(Location start, AspectAcceptor<? super T> acceptor, FindDirection searchDirection);
    Collection<T> find(Collection<Location> start, AspectAcceptor<? super T> acceptor, FindDirection searchDirection);
    boolean has(Location start, AspectAcceptor<? super T> acceptor, FindDirection searchDirection);
}
