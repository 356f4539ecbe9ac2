/*
 * Removes spacer image cells from a view and shifts the remaining entities to close the gaps. The
 * constructor loads the removable-symbol definitions, either from an override file in the working
 * directory or from the connection's template. execute wraps each ViewEntity in a
 * ViewEntityLocation and links neighbors pairwise. It then groups the entities into clusters,
 * marks and decides what to eliminate, removes it by moving and re-linking neighbors, and
 * re-centers the clusters. StepInteraction callbacks report progress, and the query methods and
 * getDebugResults read the state that execute leaves behind.
 */
package com.callazo.salamander.renderer.services.view.compactor;

import com.callazo.salamander.api.view.ViewEntity;
import com.callazo.salamander.foundation.connection.SalConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Central class that is able to eliminate unnecessary spacer cells in a view.
 */
public class ViewSymbolCompactor {
    /**
     * The file is looked up in the directory named by the user.dir system property. When it
     * exists, the connection's template is not consulted at all, even if parsing the file yields
     * no symbols.
     */
    public static final String SPACER_OVERRIDES_XML = "spacer-overrides.xml"; // if this file exists in the working directory, it will be used instead of the connection's template
    /**
     * Template key passed to connection.getXmlTemplate, used only when no override file exists.
     */
    public static final String REMOVABLE_SYMBOLS_ENTRY_NAME = "removable-symbols";
    public static final String REMOVABLE_SYMBOL_FILE_NAME = "removable-symbols.xml";

    /**
     * Wrapped entities from the most recent execute, in input order. It is null until execute
     * runs, and the query methods iterate it, so execute must come first.
     */
    private List<ViewEntityLocation> viewEntities;

    /**
     * Filled once by the constructor. Order matters because getRemovableSymbol returns the first
     * match.
     */
    private List<RemovableViewSymbol> removableViewSymbols = new ArrayList<RemovableViewSymbol>();
    /**
     * Clusters built in execute and re-centered after removals; getDebugResults hands out this
     * same list.
     */
    private List<EntityCluster> clusters = new ArrayList<EntityCluster>();
    /**
     * execute calls this without a null check, so callers that want no callbacks pass a
     * DummyStepInteraction.
     */
    private StepInteraction stepInteraction;

    /**
     * execute reports OrderingEntities, FindingCandidates and DeterminingEntitiesToEliminate, then
     * RemovingMarkedEntities once per removed entity, and finally FinalStep.
     */
    public enum Step {
        Starting,
        OrderingEntities,
        FindingCandidates,
        DeterminingEntitiesToEliminate,
        RemovingMarkedEntities,
        FinalStep,
        Complete;
    }

    /**
     * For each removed entity, removingViewEntity fires before the entity is flagged and its gap
     * closed; stepComplete with RemovingMarkedEntities follows once the neighbors have moved.
     */
    public static interface StepInteraction {

        void stepComplete(ViewSymbolCompactor viewSymbolCompactor, Step step);

        void removingViewEntity(ViewEntityLocation entity);
    }

    public static class DummyStepInteraction implements StepInteraction {
        public void stepComplete(ViewSymbolCompactor viewSymbolCompactor, Step step) {
        }

        public void removingViewEntity(ViewEntityLocation entity) {
        }
    }

    /**
     * Symbols are loaded once here, so every later execute on this compactor reuses the same list.
     */
    public ViewSymbolCompactor(SalConnection connection, StepInteraction stepInteraction) {
        this.stepInteraction = stepInteraction;
        // read in regardless of whether we need it
        readInRemovableSymbols(connection);
    }

    /**
     * originalEntities and clusters refer to the compactor's live lists, while the other three
     * lists are built fresh on each getDebugResults call.
     */
    public static class DebugResults {
        public List<ViewEntityLocation> originalEntities = new ArrayList<ViewEntityLocation>();
        public List<ViewEntityLocation> removalCandidates = new ArrayList<ViewEntityLocation>();
        public List<ViewEntityLocation> spacerEntities;
        public List<ViewEntityLocation> eliminatedEntities;
        public List<EntityCluster> clusters;
    }

    @SuppressWarnings("unchecked")
    private void readInRemovableSymbols(SalConnection connection) {
        // Any exception during file parsing or template access is printed and swallowed. If no
        // symbols end up loaded, no entity can become a candidate and execute removes nothing.
        try {
            File file = new File(System.getProperty("user.dir"), SPACER_OVERRIDES_XML);
            if (file.exists()) {
                // create a new JDom document from our file
                SAXBuilder builder = new SAXBuilder();
                Document document = builder.build(file);

                // parse the document to create the removable symbol list
                List<RemovableViewSymbol> removableViewSymbols = RemovableViewSymbolEditor.parseXMLJDom(document.getRootElement());
                if (removableViewSymbols != null) {
                    this.removableViewSymbols.addAll(removableViewSymbols);
                }
            } else {
                // This source yields a dom4j Element rather than a JDOM Document, which is why a
                // different parse method is used than for the override file.
                Element root = connection.getXmlTemplate(REMOVABLE_SYMBOLS_ENTRY_NAME);
                if (root != null) {
                    // parse xml to create the list of removable view symbols
                    List<RemovableViewSymbol> readInRemovableViewSymbols = RemovableViewSymbolEditor.parseXMLDom4J(root);
                    if (readInRemovableViewSymbols != null) {
                        removableViewSymbols.addAll(readInRemovableViewSymbols);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan in which the first symbol whose matches accepts the path wins, so definition
     * order settles overlapping patterns. Returns null when nothing matches.
     */
    private RemovableViewSymbol getRemovableSymbol(String path) {
        for (RemovableViewSymbol removableViewSymbol : removableViewSymbols) {
            if (removableViewSymbol.matches(path)) {
                return removableViewSymbol;
            }
        }
        return null;
    }

    /**
     * Neighbor links must exist before clustering and candidate marking, since both read them.
     * Every candidate flag must be set before any elimination decision, because each decision
     * inspects its neighbors' flags. Clusters are built before anything moves, so re-centering
     * uses the original bounds. Returns false when nothing qualified; in that case no entity moves
     * and no cluster is re-centered.
     */
    public boolean execute(List<ViewEntity> viewBuilderEntities) {
        viewEntities = convertEntities(viewBuilderEntities);
        determineEntityNeighbors(viewEntities);

        stepInteraction.stepComplete(this, Step.OrderingEntities);

        // identify the clusters
        breakIntoClusters(viewEntities);

        markPossibleCandidatesForRemoval(viewEntities);

        stepInteraction.stepComplete(this, Step.FindingCandidates);

        boolean hasMarkedAtLeastOneEntityForRemoval = determineEntitiesToEliminate(viewEntities);

        stepInteraction.stepComplete(this, Step.DeterminingEntitiesToEliminate);

        if (hasMarkedAtLeastOneEntityForRemoval) {
            removeMarkedForEliminateEntities(viewEntities);

            // re-center clusters on original bounds
            centerClusters(clusters);
        }

        stepInteraction.stepComplete(this, Step.FinalStep);

        return hasMarkedAtLeastOneEntityForRemoval;
    }

    /**
     * The z-order is the position in the input list: the first entity gets 0 and the third gets 2.
     */
    private List<ViewEntityLocation> convertEntities(List<ViewEntity> viewEntities) {
        List<ViewEntityLocation> locations = new ArrayList<ViewEntityLocation>();
        int zOrder = 0;
        for (ViewEntity viewEntity : viewEntities) {
            ViewEntityLocation currentLocation = new ViewEntityLocation(viewEntity, zOrder);
            locations.add(currentLocation);
            zOrder++;
        }
        return locations;
    }

    /**
     * Every ordered pair is offered, so 5 entities cause 20 calls. Each entity decides for itself
     * whether the other counts as a neighbor, and in which direction.
     */
    private void determineEntityNeighbors(List<ViewEntityLocation> locations) {
        for (ViewEntityLocation entity : locations) {
            for (ViewEntityLocation otherEntity : locations) {
                if (otherEntity != entity) {
                    entity.possiblyAddEntityAsNeighbor(otherEntity);
                }
            }
        }
    }

    /**
     * A matching symbol is always attached, but the entity becomes a candidate only when it has no
     * front or back neighbors. As a result, spacer entities can include entities that are not
     * candidates.
     */
    private void markPossibleCandidatesForRemoval(List<ViewEntityLocation> entities) {
        for (ViewEntityLocation entity : entities) {
            RemovableViewSymbol removableViewSymbol = determineSymbolSpacerForEntity(entity);
            if (removableViewSymbol != null) {
                entity.setRemovableViewSymbol(removableViewSymbol);
                if (!entity.hasFrontOrBackNeighbors()) {
                    entity.setIsCandidateForRemoval();
                }
            }
        }
    }

    /**
     * Only entities whose type equals ImageControl, ignoring case, are matched by name against the
     * symbols; every other type yields null.
     */
    private RemovableViewSymbol determineSymbolSpacerForEntity(ViewEntityLocation location) {
        ViewEntity entity = location.getViewEntity();
        String type = entity.getType();
        if (type.equalsIgnoreCase("ImageControl")) {
            String name = entity.getName();
            return getRemovableSymbol(name);
        }
        return null;
    }

    /**
     * Flags set during this loop do not affect later iterations, because shouldEntityBeEliminated
     * reads only candidate flags. The result therefore does not depend on entity order.
     */
    private boolean determineEntitiesToEliminate(List<ViewEntityLocation> entities) {
        boolean hasMarkedAtLeastOneEntityForRemoval = false;

        // see if an entity is marked as a candidate for removal and is surrounded by other candidates
        for (ViewEntityLocation entity : entities) {
            boolean shouldEntitiyBeEliminated = shouldEntityBeEliminated(entity);
            if (shouldEntitiyBeEliminated) {
                entity.setShouldBeEliminated();
                hasMarkedAtLeastOneEntityForRemoval = true;
            }
        }

        return hasMarkedAtLeastOneEntityForRemoval;
    }

    /**
     * Example: a horizontal spacer with no top or bottom neighbors, whose left-side neighbors are
     * all candidates, is eliminated even if its right side holds ordinary controls. Vertical
     * spacers follow the same rule with the axes swapped, and any other direction yields false.
     */
    private boolean shouldEntityBeEliminated(ViewEntityLocation entity) {
        if (!entity.isCandidateForRemoval()) {
            return false;
        }
        if (entity.getRemovableViewSymbol().getDirection() == RemovableViewSymbol.SymbolDirection.Horizontal) {
            // if it has no neighbors above or below it
            if (!entity.hasTopOrBottomNeighbors()) {
                // if all neighbors on its left or on its right are candidates for removal then we can remove it
                if (entity.areAllNeighborsCandidatesForRemoval(ViewEntityLocation.Direction.Left)
                        || entity.areAllNeighborsCandidatesForRemoval(ViewEntityLocation.Direction.Right)) {
                    return true;
                }
            }
        } else if (entity.getRemovableViewSymbol().getDirection() == RemovableViewSymbol.SymbolDirection.Vertical) {
            // if it has no neighbors to its left or right
            if (!entity.hasLeftOrRightNeighbors()) {
                // if all neighbors above or below it are candidates for removal then we can remove it
                if (entity.areAllNeighborsCandidatesForRemoval(ViewEntityLocation.Direction.Top)
                        || entity.areAllNeighborsCandidatesForRemoval(ViewEntityLocation.Direction.Bottom)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each removal gets a fresh alreadyMovedEntities list, so shifts accumulate. With two
     * horizontal spacers in a row, a control to the right of both moves once per removal. Entities
     * removed earlier block the movement, because moveEntity skips them.
     */
    private void removeMarkedForEliminateEntities(List<ViewEntityLocation> entities) {
        for (ViewEntityLocation entity : entities) {
            if (entity.shouldBeEliminated()) {
                stepInteraction.removingViewEntity(entity);
                entity.setHasBeenRemoved();
                List<ViewEntityLocation> alreadyMovedEntities = new ArrayList<ViewEntityLocation>();
                closeGap(entity, entity.getRemovableViewSymbol(), alreadyMovedEntities);
                stepInteraction.stepComplete(this, Step.RemovingMarkedEntities);
            }
        }
    }

    // closes the gap that exists after a removable entity is removed
    private void closeGap(ViewEntityLocation entityThatWillBeRemoved, RemovableViewSymbol removableViewSymbol, List<ViewEntityLocation> alreadyMovedEntities) {
        // For a horizontal spacer, both moveByX and moveByY are negated: moveByX 10 with moveByY 0
        // shifts the right-side chain by (-10, 0). For a vertical spacer only y is negated:
        // moveByX 0 with moveByY 8 shifts the bottom chain by (0, -8). The entities on either side
        // are then cross-linked, so later removals and clustering treat them as adjacent. Any
        // other direction throws.
        int widthToMove = 0;
        int heightToMove = 0;
        if (removableViewSymbol.getDirection() == RemovableViewSymbol.SymbolDirection.Horizontal) {
            widthToMove = -removableViewSymbol.getMoveByX();
            heightToMove = -removableViewSymbol.getMoveByY();
            moveEntities(entityThatWillBeRemoved.getRightNeighbors(), widthToMove, heightToMove, alreadyMovedEntities);
            // update our neighbors to reflect this change (we no longer have an immediate right or left neighbor)
            joinEntitiesAsNeighbors(entityThatWillBeRemoved.getLeftNeighbors(), ViewEntityLocation.Direction.Right,
                    entityThatWillBeRemoved.getRightNeighbors(), ViewEntityLocation.Direction.Left);
        } else if (removableViewSymbol.getDirection() == RemovableViewSymbol.SymbolDirection.Vertical) {
            widthToMove = removableViewSymbol.getMoveByX();
            heightToMove = -removableViewSymbol.getMoveByY();
            moveEntities(entityThatWillBeRemoved.getBottomNeighbors(), widthToMove, heightToMove, alreadyMovedEntities);
            // update our neighbors to reflect this change (we no longer have an immediate top or bottom neighbor)
            joinEntitiesAsNeighbors(entityThatWillBeRemoved.getTopNeighbors(), ViewEntityLocation.Direction.Bottom,
                    entityThatWillBeRemoved.getBottomNeighbors(), ViewEntityLocation.Direction.Top);
        } else
            throw new RuntimeException("Unknown spacer direction! " + removableViewSymbol.getDirection());
    }

    private void moveEntities(List<ViewEntityLocation> entitiesToMove, int widthToMove, int heightToMove, List<ViewEntityLocation> alreadyMovedEntities) {
        Iterator<ViewEntityLocation> viewEntityLocationIterator = entitiesToMove.iterator();
        while (viewEntityLocationIterator.hasNext()) {
            ViewEntityLocation viewEntityLocation = viewEntityLocationIterator.next();
            moveEntity(viewEntityLocation, widthToMove, heightToMove, alreadyMovedEntities);
        }
    }

    /**
     * The recursion spreads through all six neighbor directions, so everything reachable without
     * passing through a removed entity moves by the same offset. The recursion depth grows with
     * the length of the neighbor chain.
     */
    private void moveEntity(ViewEntityLocation entityToMove, int width, int height, List<ViewEntityLocation> alreadyMovedEntities) {
        // don't move an entity that we already moved (or one that has been removed)
        if (entityToMove.hasBeenRemoved() || alreadyMovedEntities.contains(entityToMove)) {
            return;
        }
        // The entity is recorded before recursing, so mutual links such as A being B's left
        // neighbor and B being A's right neighbor do not loop forever.
        alreadyMovedEntities.add(entityToMove);

        // move our neighbors first
        moveEntities(entityToMove.getTopNeighbors(), width, height, alreadyMovedEntities);
        moveEntities(entityToMove.getLeftNeighbors(), width, height, alreadyMovedEntities);
        moveEntities(entityToMove.getBottomNeighbors(), width, height, alreadyMovedEntities);
        moveEntities(entityToMove.getRightNeighbors(), width, height, alreadyMovedEntities);
        moveEntities(entityToMove.getFrontNeighbors(), width, height, alreadyMovedEntities);
        moveEntities(entityToMove.getBackNeighbors(), width, height, alreadyMovedEntities);

        // now move the entity
        entityToMove.moveBy(width, height);
    }

    /**
     * Cross-links the two sides in both directions. With 2 entities on one side and 3 on the
     * other, addNeighbor is called 6 times each way, 12 in total, each with the direction given
     * for that side.
     */
    private void joinEntitiesAsNeighbors(List<ViewEntityLocation> entities1, ViewEntityLocation.Direction entities1DestinationDirection,
                                         List<ViewEntityLocation> entities2, ViewEntityLocation.Direction entities2DestinationDirection) {

        addUniqueNeighborEntities(entities1, entities1DestinationDirection, entities2);
        addUniqueNeighborEntities(entities2, entities2DestinationDirection, entities1);
    }

    /**
     * Every entity in destinationEntities receives every entity of entitiesToAdd through
     * addNeighbor. Any dropping of duplicates is left to addNeighbor, since this loop calls it for
     * every pair.
     */
    private void addUniqueNeighborEntities(List<ViewEntityLocation> entitiesToAdd, ViewEntityLocation.Direction entitiesDestinationDirection, List<ViewEntityLocation> destinationEntities) {
        Iterator<ViewEntityLocation> sourceIterator = entitiesToAdd.iterator();
        while (sourceIterator.hasNext()) {
            ViewEntityLocation viewEntityLocation = sourceIterator.next();
            Iterator<ViewEntityLocation> destinationIterator = destinationEntities.iterator();
            while (destinationIterator.hasNext()) {
                ViewEntityLocation destinationEntityLocation = destinationIterator.next();
                destinationEntityLocation.addNeighbor(viewEntityLocation, entitiesDestinationDirection);
            }
        }
    }

    /**
     * Builds a new list on each call; the flags it reads are set by execute.
     */
    public List<ViewEntityLocation> getCandidatesForRemoval() {
        List<ViewEntityLocation> results = new ArrayList<ViewEntityLocation>();
        Iterator<ViewEntityLocation> viewEntityLocationIterator = viewEntities.iterator();
        while (viewEntityLocationIterator.hasNext()) {
            ViewEntityLocation viewEntityLocation = viewEntityLocationIterator.next();
            if (viewEntityLocation.isCandidateForRemoval()) {
                results.add(viewEntityLocation);
            }
        }
        return results;
    }

    /**
     * Returns the live list, so a caller's changes to it affect the compactor.
     */
    public List<ViewEntityLocation> getAllViewEntities() {
        return viewEntities;
    }

    /**
     * A spacer is any entity that matched a symbol, whether or not it became a candidate.
     */
    public List<ViewEntityLocation> getAllSpacerEntities() {
        List<ViewEntityLocation> results = new ArrayList<ViewEntityLocation>();
        Iterator<ViewEntityLocation> viewEntityLocationIterator = viewEntities.iterator();
        while (viewEntityLocationIterator.hasNext()) {
            ViewEntityLocation viewEntityLocation = viewEntityLocationIterator.next();
            if (viewEntityLocation.getRemovableViewSymbol() != null) {
                results.add(viewEntityLocation);
            }
        }
        return results;
    }

    /**
     * Eliminated entities remain in viewEntities with their removed flag set, rather than being
     * deleted from the list.
     */
    public List<ViewEntityLocation> getEliminatedEntities() {
        List<ViewEntityLocation> results = new ArrayList<ViewEntityLocation>();
        Iterator<ViewEntityLocation> viewEntityLocationIterator = viewEntities.iterator();
        while (viewEntityLocationIterator.hasNext()) {
            ViewEntityLocation viewEntityLocation = viewEntityLocationIterator.next();
            if (viewEntityLocation.shouldBeEliminated()) {
                results.add(viewEntityLocation);
            }
        }
        return results;
    }

    public DebugResults getDebugResults() {
        DebugResults debugResults = new DebugResults();
        debugResults.removalCandidates = getCandidatesForRemoval();
        debugResults.originalEntities = getAllViewEntities();
        debugResults.spacerEntities = getAllSpacerEntities();
        debugResults.eliminatedEntities = getEliminatedEntities();
        debugResults.clusters = clusters;
        return debugResults;
    }

    /**
     * Each pass takes the first remaining entity as the seed and walks outward with EntityVisitor.
     * Each newly visited entity is added along with its neighbors, and every visited entity leaves
     * the working list so it cannot seed another cluster.
     */
    private void breakIntoClusters(List<ViewEntityLocation> viewEntities) {
        // copy list so that we can modify it as we take entities out
        final List<ViewEntityLocation> workingEntities = new ArrayList<ViewEntityLocation>(viewEntities);

        while (!workingEntities.isEmpty()) {
            ViewEntityLocation viewEntityLocation = workingEntities.remove(0);
            // find all the entities that are neighbors of this entity
            final List<ViewEntityLocation> clusterEntities = new ArrayList<ViewEntityLocation>();
            EntityVisitor visitor = new EntityVisitor();
            visitor.visitEntities(viewEntityLocation, new EntityVisitor.EntityVisitorInteraction() {
                public void visitEntity(ViewEntityLocation entity) {
                    if (!clusterEntities.contains(entity)) {
                        clusterEntities.add(entity);
                        // add all our neighbors to the cluster
                        entity.addAllOurNeighborsToList(clusterEntities);
                    }
                    workingEntities.remove(entity);
                }
            });

            // if the list does not contain our starting point then add it
            if (!clusterEntities.contains(viewEntityLocation)) {
                clusterEntities.add(viewEntityLocation);
            }
            EntityCluster cluster = new EntityCluster(clusterEntities);
            clusters.add(cluster);
        }
    }

    /**
     * Called only after at least one removal; each cluster re-centers itself on the bounds it had
     * when breakIntoClusters built it.
     */
    private void centerClusters(List<EntityCluster> clusters) {
        for (EntityCluster cluster : clusters) {
            cluster.centerEntitiesOnOriginalBounds();
        }
    }
}
