package com.callazo.green.semantics.aspect.acceptor;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.Match;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.OptimizingAcceptor;
import com.callazo.green.semantics.SemanticException;
import com.callazo.green.semantics.SemanticsImpl;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.aspect.SemanticAspect;
import com.callazo.green.semantics.aspect.SemanticAspectBusinessLogic;
import com.callazo.green.semantics.aspect.SemanticAspectImpl;
import com.callazo.green.semantics.rules.SemanticRule;
import com.callazo.green.semantics.tags.SemanticTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Contains customized logic that makes sure some iterators are not excessively recursive.
 * <br>
 * The class is <b>thread-safe</b>.  Multiple threads may call
 * {@link OptimizedSemanticAspectAcceptor#shouldDescend(Location)} simultaneously.  Some synchronization is done on an
 * internal {@link Map} to ensure the cache doesn't change while it's being written.  <br>
 * To keep things simple, <i>all</i> accesses of this cache (read or write) are performed <i>synchronized</i> on a lock
 * to avoid inconsistencies.
 * @param <T> the type of aspect being searched.
 */
public class OptimizedSemanticAspectAcceptor<T extends Aspect> implements OptimizingAcceptor<T> {
    private final Class<T> aspectClass;
    // caches, per equipment definition name, whether the equipment contains matches
    private final Map<String, Boolean> eqMap;
    /**
     * This is the tag-matching acceptor; shouldDescend also probes equipment with it.
     */
    private final OptimizedSemanticAspectAcceptor<T>.SemanticAspectAcceptor<T> acceptor;
    private final List<AspectAcceptor<T>> chainedAcceptors;

    /**
     * Constructs this object, the basic acceptor used for concurrency-optimized tree walking.
     * @param aspectClass defines the type of objects this acceptor will return.
     * @param match determines if the acceptor evaluates to 'true' when all or one of the tags match.
     * @param tagNames the names of the tags being searched for.
     */
    public OptimizedSemanticAspectAcceptor(@NotNull Class<T> aspectClass, @NotNull Match match, @NotNull String... tagNames) throws Exception {
        this.aspectClass = aspectClass;
        eqMap = new HashMap<>();
        acceptor = new SemanticAspectAcceptor<>(Arrays.asList(tagNames), match);
        chainedAcceptors = new ArrayList<>();
        // The tag acceptor is always first in the chain, so items that fail tag matching are
        // rejected before any later acceptors run.
        addChainedAcceptor(acceptor);
    }

    public boolean shouldDescend(@NotNull Location location) {
        if (location.getType() == LocationType.Equipment) {
            // The cache key is the equipment definition name, so every piece of equipment sharing
            // one definition reuses the first search result.
            String defName = ((EquipmentImpl) location).getEquipmentDefinitionName();
            // The lookup and the later store use separate locks, so two threads can both miss and
            // run the search; both store the same result for a definition, which is harmless.
            synchronized(eqMap) {
                Boolean entry = eqMap.get(defName);
                if (entry != null) {
                    return entry;
                }
            }

            // found is true if we have to go inside the equipment
            // !resultCollection.isEmpty() returns true if there are matches
            Collection<?> resultCollection = location.find(aspectClass, acceptor);
            boolean found = !resultCollection.isEmpty();
            synchronized(eqMap) {
                eqMap.put(defName, found);
            }
            return found;
        }
        // Locations other than equipment are always descended into; only equipment is pruned.
        return true;
    }

    public boolean shouldEnter(@NotNull Location location) {
        return true;
    }

    public boolean accept(@NotNull T item) {
        // The list is locked during iteration so that a concurrent addChainedAcceptor cannot cause
        // a ConcurrentModificationException.
        synchronized(chainedAcceptors) {
            for (AspectAcceptor<T> currentAcceptor : chainedAcceptors) {
                if (!currentAcceptor.accept(item)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds {@code aspectAcceptor} to the list of acceptors which get checked before returning an object.  This can be
     * used <i>after</i> the iterator for other, more granular filtering.
     * @param aspectAcceptor the aspect-acceptor you wish to add.
     */
    public final void addChainedAcceptor(@NotNull AspectAcceptor<T> aspectAcceptor) {
        synchronized(chainedAcceptors) {
            chainedAcceptors.add(aspectAcceptor);
        }
    }

    /**
     * Analyzes each location for semantic tags that match the specified criteria.
     * @param <T> the type of object being accepted.
     */
    private class SemanticAspectAcceptor<T extends Aspect> implements AspectAcceptor<T> {
        private final Match match;
        private final Set<String> tagNameSet;
        private final Set<SemanticRule> semanticRules;
        private final SemanticAspectBusinessLogic semanticAspectBusinessLogic;

        SemanticAspectAcceptor(@NotNull Collection<String> tagNames, @NotNull Match match) throws
            SemanticException {
            this.match = match;
            // Names are lowercased here and in tagNameMatches, so matching ignores case.
            tagNameSet = tagNames.stream().map(String::toLowerCase).collect(Collectors.toSet());
            SemanticsProvider semanticsProvider = SemanticsImpl.getInstance().getSemanticsProvider();
            // Rules are chosen with Match.Any whatever the requested match mode; they are used
            // only for the shortcut in doAnyRulesApply.
            semanticRules = SemanticsUtility.getRulesForTags(semanticsProvider.getRules(), tagNames, Match.Any);
            // The registry-only constructor is enough here because this acceptor only merges tags
            // and never validates or stores them.
            semanticAspectBusinessLogic = new SemanticAspectBusinessLogic(semanticsProvider);
        }

        @Override
        public boolean accept(@NotNull T item) {
            try {
                if (!item.getLocation().hasAspect(SemanticAspect.class)) {
                    return false;
                }

                SemanticAspect semanticAspect = item.getLocation().getAspect(SemanticAspect.class);

                // An empty search list never matches, even in All mode, where containsAll would
                // otherwise be true for every location.
                if (tagNameSet.isEmpty()) {
                    return false;
                }

                return matchFound(semanticAspect);
            } catch (NoSuchAspectException e) {
                return false;
            }
        }

        private boolean matchFound(@NotNull SemanticAspect semanticAspect) {
            try {
                // Microblocks and their components are treated as having no stored tags, so only
                // rule-based tags are considered for them.
                Collection<SemanticTag> tagsStoredOnLocation = isNodeBelowEquipment(semanticAspect.getLocation()) ? new LinkedList<>() :
                    ((SemanticAspectImpl) semanticAspect).getExplicitTags();
                if (match == Match.Any && tagsStoredOnLocation.isEmpty()) {
                    // With Any mode and no stored tags, applying a rule linked to a searched tag
                    // counts as a match without working out the implicit tags.
                    return doAnyRulesApply(semanticAspect.getLocation());
                }
                // technically, if 'tagsStoredOnLocation.isEmpty()' is true, we can't possibly have a match here, so we could skip the check
                // but why not keep the code unified and consistent?
                boolean matchFound = !tagsStoredOnLocation.isEmpty() && tagNameMatches(tagsStoredOnLocation);
                if (matchFound) {
                    return true;
                }
                Collection<SemanticTag> implicitTags = ((SemanticAspectImpl) semanticAspect).getImplicitTags();
                // The implicit tags are merged with the stored ones first, so an implicit tag
                // overridden by a stored tag does not cause a match.
                return !implicitTags.isEmpty() && tagNameMatches(semanticAspectBusinessLogic.mergeTagCollections(implicitTags, tagsStoredOnLocation));
            } catch (SemanticException e) {
                return false;
            }
        }

        private boolean tagNameMatches(@NotNull Collection<SemanticTag> locationTags) {
            Collection<String> tagsForLocation = locationTags.stream().map(t -> t.getTagName().toLowerCase()).collect(Collectors.toSet());
            // Any mode needs one searched name to be present; All mode needs every searched name
            // present on the location.
            return match == Match.Any ? tagNameSet.stream().anyMatch(tagsForLocation::contains) : tagsForLocation.containsAll(tagNameSet);
        }

        private boolean isNodeBelowEquipment(@NotNull Location location) {
            return location.getType() == LocationType.Microblock || location.getType() == LocationType.MicroblockComponent;
        }

        private boolean doAnyRulesApply(@NotNull Location location) {
            return semanticRules.stream().anyMatch(r -> r.doesApply(location));
        }
    }
}
