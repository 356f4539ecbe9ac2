/*
 * Wraps one ViewEntity for the compactor, keeping a copy of its starting bounds, a padded neighbor
 * region and six direction lists that link it to nearby entities. Callers feed other locations to
 * possiblyAddEntityAsNeighbor, which picks Front/Back when the two mostly overlap and otherwise
 * Left/Right/Top/Bottom from the edge offsets. Every add keeps the link two-way, so each entity
 * appears in the other's opposite list. Removal marks the entity for delete and strips this
 * location from its neighbors' lists. The candidate and elimination flags only ever go from false
 * to true here.
 */
package com.callazo.salamander.renderer.services.view.compactor;

import com.callazo.salamander.api.view.ViewEntity;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The list of neighbors is not guaranteed to contain neighbors
 * that are members of this list.  This list can be pruned as
 * determined by the compaction process.  See the
 * Cartesian direction functions below.
 *
 */
public class ViewEntityLocation {
    /**
     * Padding added on every side of the extents to form the neighbor region; since both regions
     * are padded, a gap of 9 between two edges still intersects, while a gap of 10 does not.
     */
    public static final int NEIGHBOR_TOLERANCE    = 5;

    /**
     * Front and Back describe stacking by z order, the other four the layout in the plane.
     */
    public enum Direction {Left, Right, Top, Bottom, Front, Back;

        public Direction getOppositeDirection() {
            if (this == Left)   return Right;
            if (this == Right)  return Left;
            if (this == Top)    return Bottom;
            if (this == Bottom) return Top;
            if (this == Front)  return Back;
            if (this == Back)   return Front;

            throw new RuntimeException("unknown direction: " + this);
        }
    }

    /**
     * These lists are handed out as live references by the getters; adding to them directly skips
     * the reciprocal link the add methods maintain.
     */
    private List<ViewEntityLocation> topNeighbors    = new ArrayList<ViewEntityLocation>();
    private List<ViewEntityLocation> bottomNeighbors = new ArrayList<ViewEntityLocation>();
    private List<ViewEntityLocation> leftNeighbors   = new ArrayList<ViewEntityLocation>();
    private List<ViewEntityLocation> rightNeighbors  = new ArrayList<ViewEntityLocation>();
    private List<ViewEntityLocation> frontNeighbors  = new ArrayList<ViewEntityLocation>();
    private List<ViewEntityLocation> backNeighbors   = new ArrayList<ViewEntityLocation>();

    private ViewEntity viewEntity;
    private int        zOrder;

    /**
     * Held as a copy taken at construction, so later moves of the entity do not change it; overlap
     * tests use these bounds, not the current extents.
     */
    private Rectangle originalBounds;
    /**
     * Computed once in the constructor and not refreshed by moveBy, so it stays at the starting
     * position.
     */
    private Rectangle neighborRegion;
    /**
     * Cached area used as the divisor in isMostlyOverlapping.
     */
    private float     originalBoundsArea;

    /**
     * Set-only flags: nothing in this class clears them back to false.
     */
    private boolean   candidateForRemoval = false;
    private boolean   shouldBeEliminated  = false;

    private RemovableViewSymbol removableViewSymbol;

    public ViewEntityLocation(ViewEntity viewEntity, int zOrder) {
        this.viewEntity = viewEntity;
        this.zOrder     = zOrder;

        originalBounds     = new Rectangle(viewEntity.getExtents());
        neighborRegion     = calculateNeighborRegion(viewEntity);
        // Width times height is computed in int and then widened to float.
        originalBoundsArea = originalBounds.width * originalBounds.height;
    }

    /**
     * Grows the entity's current extents by NEIGHBOR_TOLERANCE on each side, e.g. extents
     * (10,10,20,20) give (5,5,30,30).
     */
    private Rectangle calculateNeighborRegion(ViewEntity current) {
        Rectangle rect = current.getExtents();
        Rectangle roi = new Rectangle(rect.x - NEIGHBOR_TOLERANCE, rect.y - NEIGHBOR_TOLERANCE,
                                      rect.width + 2 * NEIGHBOR_TOLERANCE, rect.height + 2 * NEIGHBOR_TOLERANCE);
        return roi;
    }

    /**
     * Both padded regions are compared, so the tolerance counts twice across a gap.
     */
    public boolean isInsideNeighborRegion(ViewEntityLocation otherEntity) {

        return neighborRegion.intersects(otherEntity.getNeighborRegion());
    }

    public Rectangle getOriginalBounds() {

        return originalBounds;
    }

    public ViewEntity getViewEntity() {

        return viewEntity;
    }

    public int getZOrder() {

        return zOrder;
    }

    public boolean isCandidateForRemoval() {

        return candidateForRemoval;
    }

    public void setIsCandidateForRemoval() {

        candidateForRemoval = true;
    }

    /*
     * Normalized region of interest will return the current view entity bounds grown by
     * pixel tolerance.
     */
    public Rectangle getNeighborRegion() {

        return neighborRegion;
    }

    public void setRemovableViewSymbol(RemovableViewSymbol removableViewSymbol) {

        this.removableViewSymbol = removableViewSymbol;
    }

    public RemovableViewSymbol getRemovableViewSymbol() {

        return removableViewSymbol;
    }

    public boolean shouldBeEliminated() {

        return shouldBeEliminated;
    }

    public void setShouldBeEliminated() {

        shouldBeEliminated = true;
    }

    /**
     * The direction says where this location lies as seen from the entity, so the entity is stored
     * in the opposite list: Left stores it as a right neighbor, Top as a bottom neighbor, and so
     * on.
     */
    public void addNeighbor(ViewEntityLocation enity, Direction direction) {

        switch(direction) {
            case Left:
                  addRightNeighbor(enity);
                  break;
            case Right:
                 addLeftNeighbor(enity);
                 break;
            case Top:
                addBottomNeighbor(enity);
                break;
            case Bottom:
                addTopNeighbor(enity);
                break;
            case Front:
                addBackNeighbor(enity);
                break;
            case Back:
                addFrontNeighbor(enity);
                break;
            default:
                throw new RuntimeException("Unknown direction: " + direction);
        }
    }

    /**
     * Maps a direction to the matching live list, with no inversion, unlike addNeighbor.
     */
    private List<ViewEntityLocation> getNeighbors(Direction direction) {

        switch(direction) {
            case Left:
                 return getLeftNeighbors();
            case Right:
                 return getRightNeighbors();
            case Top:
                return getTopNeighbors();
            case Bottom:
                return getBottomNeighbors();
            case Front:
                return getFrontNeighbors();
            case Back:
                return getBackNeighbors();
            default:
                throw new RuntimeException("Unknown direction: " + direction);
        }
    }

    public List<ViewEntityLocation> getTopNeighbors() {

        return topNeighbors;
    }

    /**
     * The contains check ends the mutual recursion: A.addTopNeighbor(B) adds B, calls
     * B.addBottomNeighbor(A), which adds A and calls A.addTopNeighbor(B), where B is already
     * present and the chain stops. Duplicates are never stored in one list.
     */
    public void addTopNeighbor(ViewEntityLocation otherEntity) {
        if (topNeighbors.contains(otherEntity) == false) {
            topNeighbors.add(otherEntity);
            otherEntity.addBottomNeighbor(this);
        }
    }

    public List<ViewEntityLocation> getBottomNeighbors() {

        return bottomNeighbors;
    }

    public void addBottomNeighbor(ViewEntityLocation otherEntity) {
        if (bottomNeighbors.contains(otherEntity) == false) {
            bottomNeighbors.add(otherEntity);
            otherEntity.addTopNeighbor(this);
        }
    }

    public List<ViewEntityLocation> getLeftNeighbors() {

        return leftNeighbors;
    }

    public void addLeftNeighbor(ViewEntityLocation otherEntity) {
        if (leftNeighbors.contains(otherEntity) == false) {
            leftNeighbors.add(otherEntity);
            otherEntity.addRightNeighbor(this);
        }
    }

    public List<ViewEntityLocation> getRightNeighbors() {

        return rightNeighbors;
    }

    public void addRightNeighbor(ViewEntityLocation otherEntity) {
        if (rightNeighbors.contains(otherEntity) == false) {
            rightNeighbors.add(otherEntity);
            otherEntity.addLeftNeighbor(this);
        }
    }

    public List<ViewEntityLocation> getFrontNeighbors() {

        return frontNeighbors;
    }

    public void addFrontNeighbor(ViewEntityLocation otherEntity) {
        if (frontNeighbors.contains(otherEntity) == false) {
            frontNeighbors.add(otherEntity);
            otherEntity.addBackNeighbor(this);
        }
    }

    public List<ViewEntityLocation> getBackNeighbors() {

        return backNeighbors;
    }

    public void addBackNeighbor(ViewEntityLocation otherEntity) {
        if (backNeighbors.contains(otherEntity) == false) {
            backNeighbors.add(otherEntity);
            otherEntity.addFrontNeighbor(this);
        }
    }

    /**
     * Removal status lives on the wrapped entity's delete mark, not on a field here.
     */
    public boolean hasBeenRemoved() {

        return getViewEntity().isMarkForDelete();
    }

    /**
     * Marks the entity for delete, then unlinks this location from every neighbor. This location's
     * own lists are left as they were.
     */
    public  void setHasBeenRemoved() {

        getViewEntity().markForDelete(true);
        removeThisAsNeighbors();
    }

    private void removeThisAsNeighbors() {

        removeThisAsNeighbor(getTopNeighbors());
        removeThisAsNeighbor(getBottomNeighbors());
        removeThisAsNeighbor(getLeftNeighbors());
        removeThisAsNeighbor(getRightNeighbors());
        removeThisAsNeighbor(getFrontNeighbors());
        removeThisAsNeighbor(getBackNeighbors());
    }

    /**
     * Iterates this location's list while only the neighbors' lists are changed, so the list being
     * walked is not modified.
     */
    private void removeThisAsNeighbor(List<ViewEntityLocation> neighbors) {

        Iterator<ViewEntityLocation> iterator = neighbors.iterator();
        while (iterator.hasNext())
            iterator.next().removeThisAsNeighbor(this);
    }

    /**
     * Drops the entity from all six lists, since the same entity could sit in more than one.
     */
    private void removeThisAsNeighbor(ViewEntityLocation entity) {

        getTopNeighbors().remove(entity);
        getBottomNeighbors().remove(entity);
        getLeftNeighbors().remove(entity);
        getRightNeighbors().remove(entity);
        getFrontNeighbors().remove(entity);
        getBackNeighbors().remove(entity);

    }

    /**
     * Overlap is tested first, so a mostly overlapping pair is linked only front/back, never in
     * the plane. A lower z order on the other entity puts it in the back list; an equal or higher
     * one puts it in front.
     */
    public void possiblyAddEntityAsNeighbor(ViewEntityLocation otherEntity) {

        if (isMostlyOverlapping(otherEntity)) {
             if (otherEntity.getZOrder() < getZOrder())
                 addBackNeighbor(otherEntity);
             else
                 addFrontNeighbor(otherEntity);
             return;
        }

        Direction direction = determineRelativeCartesianDirection(otherEntity);
        // Null means the regions do not touch or no edge offset is positive; then no link is made.
        if (direction == null)
            return;

        switch (direction) {
            case Left:
                addLeftNeighbor(otherEntity);
                break;
            case Right:
                addRightNeighbor(otherEntity);
                break;
            case Top:
                addTopNeighbor(otherEntity);
                break;
            case Bottom:
                addBottomNeighbor(otherEntity);
                break;
            default:
                break;
        }
    }

    /**
     * Containment either way counts at once. Otherwise the intersection area is compared with each
     * rectangle's own area, and more than half of either is enough. Example: (0,0,10,10) and
     * (4,0,10,10) intersect in 6x10=60, 60/100=0.6, so true; at (5,0,10,10) the share is exactly
     * 0.5, which is not above 0.5, so false.
     */
    private boolean isMostlyOverlapping(ViewEntityLocation otherEntity) {

        if (otherEntity.getOriginalBounds().contains(originalBounds)) return true;
        if (originalBounds.contains(otherEntity.getOriginalBounds())) return true;

        Rectangle intersection = otherEntity.getOriginalBounds().intersection(originalBounds);
        // An empty intersection comes back with a zero or negative width or height, so those sizes
        // are treated as no overlap.
        if ((intersection == null) || (intersection.width <= 0) || (intersection.height <= 0))
            return false; // don't bother doing other calculations if there's no intersection

        float areaOfIntersection = intersection.width * intersection.height;

        float percentageOverlapOther = areaOfIntersection / otherEntity.originalBoundsArea;
        float percentageOverlap      = areaOfIntersection / originalBoundsArea;

        if ((percentageOverlapOther > 0.5) || (percentageOverlap > 0.5))
            return true;

        return false;
    }

    /**
     * Uses current extents, unlike the overlap test. Each weight is how far the other entity's
     * edge extends past ours in that direction, and the largest positive one wins. Example: ours
     * (10,10,20,20), other (38,12,20,20): left 10-38=-28, right 58-30=28, top 10-12=-2, bottom
     * 32-30=2, so Right.
     */
    public Direction determineRelativeCartesianDirection(ViewEntityLocation otherEntity) {

        ViewEntity       otherViewEntity = otherEntity.getViewEntity();

        if (isInsideNeighborRegion(otherEntity) == false)
            return null;

        Rectangle ourExtents         = getViewEntity().getExtents();
        Rectangle otherEntityExtents = otherViewEntity.getExtents();

        int leftWeight   = ourExtents.x                    - otherEntityExtents.x;
        int rightWeight  = otherEntityExtents.x + otherEntityExtents.width  - (ourExtents.x + ourExtents.width);
        int topWeight    = ourExtents.y - otherEntityExtents.y;
        int bottomWeight = otherEntityExtents.y + otherEntityExtents.height - (ourExtents.y + ourExtents.height);

        List<DirectionAndWeight> sortingList = new ArrayList<DirectionAndWeight>();
        sortingList.add(new DirectionAndWeight(leftWeight,  Direction.Left));
        sortingList.add(new DirectionAndWeight(rightWeight, Direction.Right));
        sortingList.add(new DirectionAndWeight(topWeight,   Direction.Top));
        sortingList.add(new DirectionAndWeight(bottomWeight,Direction.Bottom));

        // The sort is ascending by weight, so the last element holds the largest weight.
        Collections.sort(sortingList);
        DirectionAndWeight directionAndWeight = sortingList.get(sortingList.size() - 1);
        // A largest weight of zero or less means the other does not extend past any of our edges,
        // so no direction is reported.
        if (directionAndWeight.weight > 0)
            return directionAndWeight.direction;

        return null;
    }

    /**
     * Pairs one candidate direction with its weight so the four can be sorted together; the int
     * weights are stored as float.
     */
    private class DirectionAndWeight implements Comparable<DirectionAndWeight> {
        float     weight;
        Direction direction;

        private DirectionAndWeight(float weight, Direction direction) {
            this.weight = weight;
            this.direction = direction;
        }

        @Override
        public int compareTo(DirectionAndWeight other) {
            if (weight < other.weight)
                return -1;
            if (other.weight < weight)
                return 1;

            if (direction.ordinal() < other.direction.ordinal())
                return -1;
            return 0;
        }

        @Override
        public String toString() {
            return direction + ": " + weight;
        }
    }

    /**
     * Merges all six lists into the destination without duplicates, in top, bottom, left, right,
     * front, back order; entries already in the destination are kept and not repeated.
     */
    public void addAllOurNeighborsToList(List<ViewEntityLocation> destinationOfAllNeighbors) {

        addUnique(topNeighbors,    destinationOfAllNeighbors);
        addUnique(bottomNeighbors, destinationOfAllNeighbors);
        addUnique(leftNeighbors,   destinationOfAllNeighbors);
        addUnique(rightNeighbors,  destinationOfAllNeighbors);
        addUnique(frontNeighbors,  destinationOfAllNeighbors);
        addUnique(backNeighbors,   destinationOfAllNeighbors);
    }

    private void addUnique(List<ViewEntityLocation> sourceEntitiesList,
                           List<ViewEntityLocation> destinationEntitiesList) {

        // The contains check on the destination is a linear scan for each source element.
        for(ViewEntityLocation entityLocation : sourceEntitiesList) {
            if (destinationEntitiesList.contains(entityLocation) == false)
              destinationEntitiesList.add(entityLocation);
        }
    }

    public boolean hasTopOrBottomNeighbors() {

        return (topNeighbors.isEmpty() == false) || (bottomNeighbors.isEmpty() == false);
    }

    public boolean hasLeftOrRightNeighbors() {

        return (leftNeighbors.isEmpty() == false) || (rightNeighbors.isEmpty() == false);
    }

    public boolean hasFrontOrBackNeighbors() {

        return (frontNeighbors.isEmpty() == false) || (backNeighbors.isEmpty() == false);
    }

    /**
     * True only when there are no top or bottom links and at least one left or right link.
     */
    public boolean isLeftRightLinear() {

        return   topNeighbors.isEmpty() && bottomNeighbors.isEmpty()
                 &&
                 ((leftNeighbors.isEmpty() == false) || (rightNeighbors.isEmpty() == false));
    }

    /**
     * The mirror of isLeftRightLinear: no left or right links and at least one top or bottom link.
     */
    public boolean isTopBottomLinear() {

        return leftNeighbors.isEmpty() && rightNeighbors.isEmpty()
                &&
               ((topNeighbors.isEmpty() == false) || (bottomNeighbors.isEmpty() == false));
     }

    /**
     * The parameters are offsets, not sizes: both are added to the current position. The rectangle
     * from getExtents is shifted and setLocation is also called, so the entity gets the new
     * position even if getExtents returns a copy.
     */
    public void moveBy(int width, int height) {
        if (viewEntity != null) {
            Rectangle extents = viewEntity.getExtents();
            final int x = extents.x + width;
            final int y = extents.y + height;
            extents.setLocation(x, y);
            viewEntity.setLocation(x, y);
        }
    }

    @Override
    public String toString() {

        // zOrder is printed as an id, matching the debug label "Z Order (ID)".
        return zOrder + " " + viewEntity.getName();
    }

    public String toDebugString() {

        return toDebugString(0, true);
    }

    /**
     * The indent string is built before indentionLevel is incremented, so section headers use the
     * outer indent while neighbor entries use the deeper one.
     */
    public String toDebugString(int indentionLevel, boolean includeNeighbors) {

        String indention = createIndentionString(indentionLevel);
        
        StringBuilder builder = new StringBuilder();

        ViewEntity entity = getViewEntity();
        builder.append(indention).append("Name: ").append(entity.getType()).append(" (").append(entity.getName()).append(")\n");
        builder.append(indention).append("Z Order (ID): ").append(zOrder).append('\n');
        builder.append(indention).append("Original Bounds: ").append(createRectangleString(originalBounds)).append('\n');
        builder.append(indention).append("Extents: ").append(createRectangleString(entity.getExtents())).append('\n');
        builder.append(indention).append("ROI: ").append(createRectangleString(getNeighborRegion()))  .append('\n');
        builder.append(indention).append("Candidate for Removal: ").append(isCandidateForRemoval()).append("    ");
        builder.append("Should be eliminated: ").append(shouldBeEliminated()).append('\n');

        if (includeNeighbors) {
            indentionLevel++;

            builder.append(indention).append("\n--- Left ---\n");
            // Neighbors are printed with includeNeighbors false; because links are two-way,
            // printing their neighbors would come back to this location and never end.
            builder.append(indention).append(indention).append(toDebugString(leftNeighbors, indentionLevel, false));

            builder.append(indention).append("\n--- Right ---\n");
            builder.append(indention).append(indention).append(toDebugString(rightNeighbors, indentionLevel, false));

            builder.append(indention).append("\n--- Top ---\n");
            builder.append(indention).append(indention).append(toDebugString(topNeighbors, indentionLevel, false));

            builder.append(indention).append("\n--- Bottom ---\n");
            builder.append(indention).append(indention) .append(toDebugString(bottomNeighbors, indentionLevel, false));

            builder.append(indention).append("\n--- Front ---\n");
            builder.append(indention).append(indention).append(toDebugString(frontNeighbors, indentionLevel, false));

            builder.append(indention).append("\n--- Back ---\n");
            builder.append(indention).append(indention).append(toDebugString(backNeighbors, indentionLevel, false));
        }

        return builder.toString();
    }

    /**
     * Three spaces per level; level 0 yields an empty string.
     */
    private static String createIndentionString(int indentionLevel) {

        String indention = "";
        for (int index = 0; index < indentionLevel; ++index)
            indention += "   ";
        return indention;
    }

    private String createRectangleString(Rectangle rectangle) {

        return rectangle.x + ", " + rectangle.y + ", " + rectangle.width + ", " + rectangle.height;
    }

    /**
     * Numbers entries from 1 and prints each at the given level; an empty list yields an empty
     * string.
     */
    public static String toDebugString(List<ViewEntityLocation> entities, int indentionLevel,
                                       boolean includeNeighbors) {
           StringBuilder builder = new StringBuilder();
           int         index   = 1;
           String      indention = createIndentionString(indentionLevel);
           for(ViewEntityLocation viewEntityLocation : entities) {
               builder.append(indention).append("-- Index ").append(Integer.toString(index)).append(": --\n");
               builder.append(viewEntityLocation.toDebugString(indentionLevel, includeNeighbors));
               ++index;
           }

           return builder.toString();
    }

    /**
     * An empty list for that direction returns true, because no neighbor fails the check.
     */
    public boolean areAllNeighborsCandidatesForRemoval(Direction direction) {

        List<ViewEntityLocation> neighbors = getNeighbors(direction);
        for(ViewEntityLocation viewEntityLocation : neighbors) {
            if (viewEntityLocation.isCandidateForRemoval() == false)
                return false;
        }

        return true;
    }
}
