/*
 * Searches the location tree from one or more start points for aspects of class T, walking
 * children when searching down and parents when searching up. Every aspect found goes into a chain
 * of ResultCollector decorators, which decide which locations are entered, which subtrees are
 * descended and which aspects are kept. In a downward search with an ordinary acceptor, equipment
 * is not entered during the walk but grouped by definition name. processEqs then walks one member
 * per group and clones its aspects for the others.
 */
package com.callazo.green.addonsupport.access.impl.aspect.finder;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.FindDirection;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.impl.AspectBase;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.OptimizingAcceptor;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinition;
import com.callazo.green.directaccess.LocationInternal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class AspectFinderImpl<T extends Aspect> implements AspectFinder<T>
{
    private final Class<T> classT;
    private final AspectDefinition defn;

    public AspectFinderImpl(Class<T> classT, AspectDefinition defn)
    {
        this.classT = classT;
        this.defn = defn;
    }

    @Override
    public Collection<T> find(Location start, AspectAcceptor<? super T> acceptor, FindDirection searchDirection)
    {
        return find(Collections.singleton(start), acceptor, searchDirection);
    }

    @Override
    public Collection<T> find(Collection<Location> start, AspectAcceptor<? super T> acceptor, FindDirection searchDirection)
    {
        // Acceptor filtering is the innermost layer. For an ordinary acceptor the splitting layer
        // wraps it so that equipment is grouped instead of entered. An OptimizingAcceptor prunes
        // entering and descending itself, and equipment is then walked inline.
        ResultCollector<T> results = new FilteredResultCollector<>(acceptor);
        if (!(acceptor instanceof OptimizingAcceptor))
            results = new EquipmentDefinitionSplittingResultCollector<>(results);

        for (Location location : start)
            findRecursive(location, searchDirection == FindDirection.DOWN, results);

        // Equipment groups are deferred until all start locations are walked. An upward walk never
        // calls shouldEnter, so it records no groups.
        if (searchDirection == FindDirection.DOWN)
            processEqs(results);

        return results.get();
    }

    @Override
    public boolean has(Location start, AspectAcceptor<? super T> acceptor, FindDirection searchDirection)
    {
        // There is no splitting layer here, so no processEqs pass is needed. Once one accepted
        // aspect is stored, the remaining downward branches are refused; an upward walk is not cut
        // short this way.
        ResultCollector<T> results = new StopOnFirstResultCollector<>(new FilteredResultCollector<>(acceptor));

        findRecursive(start, searchDirection == FindDirection.DOWN, results);
        return !results.get().isEmpty();
    }

    private void findRecursive(Location location, boolean down, ResultCollector<T> results)
    {
        // Entering is checked before the aspect lookup, so a refused location adds neither its own
        // aspect nor its subtree. For equipment, the splitting collector records the location at
        // this point.
        if (down && !results.shouldEnter(location))
            return;

        // Every location visited must be a LocationInternal, or this cast throws
        // ClassCastException.
        T aspect = ((LocationInternal) location).getAspectIfPresent(classT);
        if (aspect != null)
            results.add(aspect);

        // Early bail-out ?
        if (down && !results.shouldDescend(location))
            return;

        // Can this aspect exist below this location type?
        if (defn != null && down && !defn.canHaveAspectBelowLocation(location.getType()))
            return;

        try
        {
            // A downward walk fans out to all children. An upward walk follows the single parent
            // chain and adds at most one aspect per ancestor.
            Collection<Location> nextLocationList = down ? location.getChildren() : Collections.singletonList(location.getParent());
            for (Location nextLocation : nextLocationList)
                findRecursive(nextLocation, down, results);
        }
        catch (UnresolvableException e)
        {
            // Okay, we just don't go down this path.
        }
    }

    /**
     * Runs over the equipment groups recorded during the downward walk. It returns at once when
     * the chain has no splitting layer, as with an OptimizingAcceptor.
     */
    private void processEqs(ResultCollector<T> results)
    {
        Map<String, List<EquipmentImpl>> map = results.getEquipmentByDefinition();
        if (map == null)
            return;

        for (List<EquipmentImpl> list : map.values())
        {
            EquipmentImpl firstEq = list.get(0);
            // A group list is created only when equipment is added, so get(0) always exists. A
            // lone member is walked through the real collector. AlwaysEnterResultCollector keeps
            // it, and any equipment nested under it, from being regrouped.
            if (list.size() == 1)
            {
                findRecursive(firstEq, true, new AlwaysEnterResultCollector<>(results));
            }
            else
            {
                // For a group, only the first member is walked, unfiltered. Each aspect found is
                // cloned for every member, the first included, and then filtered. For example,
                // three pieces of equipment with two aspects below the first give six clones
                // offered to the acceptor. Each found aspect must be an AspectBase for cloneFor.
                ResultCollector<T> unfilteredResults = new SimpleResultCollector<>();
                findRecursive(firstEq, true, unfilteredResults);

                for (EquipmentImpl equipment : list)
                {
                    for (T aspect : unfilteredResults.get())
                        results.add((T) ((AspectBase) aspect).cloneFor(equipment));
                }
            }
        }
    }

    /**
     * Contract for the decorator chain. shouldEnter gates visiting a location on a downward walk,
     * and shouldDescend gates walking its children. getEquipmentByDefinition is null unless a
     * splitting layer is present.
     */
    private interface ResultCollector<T extends Aspect>
    {
        void add(T aspect);

        Collection<T> get();

        boolean shouldEnter(Location elem);

        default boolean shouldDescend(Location elem)
        {
            return true;
        }

        Map<String, List<EquipmentImpl>> getEquipmentByDefinition();
    }

    /**
     * Base store that keeps non-null aspects in discovery order and enters every location. get
     * returns the live list.
     */
    private static class SimpleResultCollector<T extends Aspect> implements ResultCollector<T>
    {
        protected final List<T> results = new ArrayList<>();

        public void add(T aspect)
        {
            if (aspect != null)
                results.add(aspect);
        }

        public boolean shouldEnter(Location elem)
        {
            return true;
        }

        public Collection<T> get()
        {
            return results;
        }

        @Override
        public Map<String, List<EquipmentImpl>> getEquipmentByDefinition()
        {
            return null;
        }
    }

    /**
     * Forwards every call to the wrapped collector except shouldDescend. That method falls back to
     * the interface default of true, so the inner collector's descend decision is not consulted
     * through a wrapper.
     */
    private static class DelegatingResultCollector<T extends Aspect> implements ResultCollector<T>
    {
        protected final ResultCollector<T> delegateCollector;

        protected DelegatingResultCollector(ResultCollector<T> delegateCollector)
        {
            this.delegateCollector = delegateCollector;
        }

        @Override
        public void add(T aspect)
        {
            delegateCollector.add(aspect);
        }

        @Override
        public Collection<T> get()
        {
            return delegateCollector.get();
        }

        @Override
        public boolean shouldEnter(Location elem)
        {
            return delegateCollector.shouldEnter(elem);
        }

        @Override
        public Map<String, List<EquipmentImpl>> getEquipmentByDefinition()
        {
            return delegateCollector.getEquipmentByDefinition();
        }
    }

    /**
     * Each equipment location is filed under its definition name and refused, which leaves its
     * aspect and subtree to processEqs. Other locations are entered without asking the wrapped
     * collector.
     */
    private static class EquipmentDefinitionSplittingResultCollector<T extends Aspect> extends DelegatingResultCollector<T>
    {
        private final Map<String, List<EquipmentImpl>> map = new HashMap<>();

        private EquipmentDefinitionSplittingResultCollector(ResultCollector<T> delegateCollector)
        {
            super(delegateCollector);
        }

        @Override
        public boolean shouldEnter(Location elem)
        {
            if (elem.getType() == LocationType.Equipment)
            {
                EquipmentImpl eq = (EquipmentImpl) elem;
                String defName = eq.getEquipmentDefinitionName();
                List<EquipmentImpl> list = map.get(defName);
                if (list == null)
                {
                    list = new LinkedList<>();
                    map.put(defName, list);
                }
                list.add(eq);
                return false;
            }
            return true;
        }

        @Override
        public Map<String, List<EquipmentImpl>> getEquipmentByDefinition()
        {
            return map;
        }
    }

    /**
     * Applies the acceptor when adding. With an OptimizingAcceptor it also lets the acceptor
     * decide entering and descending; otherwise it allows both everywhere.
     */
    private static class FilteredResultCollector<T extends Aspect> extends SimpleResultCollector<T>
    {
        private final AspectAcceptor<? super T> acceptor;

        private FilteredResultCollector(AspectAcceptor<? super T> acceptor)
        {
            this.acceptor = acceptor;
        }

        public void add(T aspect)
        {
            if (aspect != null && acceptor.accept(aspect))
                super.add(aspect);
        }

        public boolean shouldEnter(Location elem)
        {
            return !(acceptor instanceof OptimizingAcceptor) || ((OptimizingAcceptor)acceptor).shouldEnter(elem);
        }

        public boolean shouldDescend(Location elem)
        {
            return !(acceptor instanceof OptimizingAcceptor) || ((OptimizingAcceptor)acceptor).shouldDescend(elem);
        }
    }

    private static class AlwaysEnterResultCollector<T extends Aspect> extends DelegatingResultCollector<T>
    {
        private AlwaysEnterResultCollector(ResultCollector<T> delegateCollector)
        {
            super(delegateCollector);
        }

        @Override
        public boolean shouldEnter(Location elem)
        {
            return true;
        }
    }

    /**
     * Used by has. Once the inner store holds any result, shouldEnter refuses every location,
     * which ends the remaining downward branches.
     */
    private static class StopOnFirstResultCollector<T extends Aspect> extends DelegatingResultCollector<T>
    {
        private boolean stopSearching = false;

        private StopOnFirstResultCollector(ResultCollector<T> delegateCollector)
        {
            super(delegateCollector);
        }

        @Override
        public void add(T aspect)
        {
            super.add(aspect);

            // Checks the inner store rather than the argument, so an aspect the acceptor rejects
            // does not stop the search.
            if (!get().isEmpty())
                stopSearching = true;
        }

        @Override
        public boolean shouldEnter(Location elem)
        {
            return !stopSearching && super.shouldEnter(elem);
        }
    }

    /**
     * Reflection compares classT and defn. AspectDefinition keeps Object identity, so two finders
     * are equal only when they share the same definition instance and class.
     */
    @Override
    public boolean equals(Object that)
    {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
