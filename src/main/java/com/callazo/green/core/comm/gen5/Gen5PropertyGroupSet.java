package com.callazo.green.core.comm.gen5;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Ordered map of groups keyed by path, plus the set id and node that every chunk copies.
 */
public class Gen5PropertyGroupSet {

    /**
     * A group whose numeric path holds both of these ids is treated as a PPD list.
     */
    public static final int INTEGRATOR_PGID = 1000;
    public static final int PPD_PGID = 1008;

    private final int id;
    private final Map<Gen5PropertyGroupPath, Gen5PropertyGroup> propertyGroups;
    private final Object node;
    private Object reuseState;

    public Gen5PropertyGroupSet(int id, Object node) {
        this.id = id;
        this.node = node;
        this.propertyGroups = new LinkedHashMap<>();
    }

    public int getId() {
        return id;
    }

    public Object getNode() {
        return node;
    }

    public void setReuseState(Object reuseState) {
        this.reuseState = reuseState;
    }

    public Object getReuseState() {
        return this.reuseState;
    }

    /**
     * When a path is already present the earlier group is kept.
     */
    public void putPropertyGroup(Gen5PropertyGroup propertyGroup) {
        Object propGrp = propertyGroups.get(propertyGroup.getAsKey());
        if (propGrp == null) {
            propertyGroups.put(propertyGroup.getAsKey(), propertyGroup);
        }
    }

    public Gen5PropertyGroup getPropertyGroup(Gen5PropertyGroupPath propertyPath) {
        return propertyGroups.get(propertyPath);
    }

    public void visitProperties(Consumer<Gen5Property> propVisitor) {
        propertyGroups.values().forEach(gen5PropertyGroup -> gen5PropertyGroup.visitProperties(propVisitor));
    }

    public int getTotalPropertyCount() {
        int count = 0;
        for (Gen5PropertyGroup gen5PropertyGroup : propertyGroups.values()) {
            count += gen5PropertyGroup.size();
        }

        return count;
    }

    public List<Gen5PropertyGroupSet> breakIntoChunksSplitGLists(int chunkSize) {
        List<Gen5PropertyGroupSet> resultList = new ArrayList<>();
        return breakIntoChunksSplitListHelper(chunkSize, resultList);
    }

    /**
     * Calls getNumericPath, so a group with a String path throws ClassCastException here.
     */
    private boolean isPPDListType(Gen5PropertyGroup group) {
        if (group.getPath().getNumericPath().contains(INTEGRATOR_PGID) && group.getPath().getNumericPath().contains(PPD_PGID)) {
            return true;
        }
        return false;
    }

    /**
     * Breaks up a property group set into chunks of a particular size. A recursive request for a PPD list group
     * is put into a chunk of its own so that the items of the list are not broken apart.
     * Empty groups count as one.
     */
    @NotNull
    private List<Gen5PropertyGroupSet> breakIntoChunksSplitListHelper(int chunkSize, List<Gen5PropertyGroupSet> resultList) {
        Gen5PropertyGroupSet nextSet = new Gen5PropertyGroupSet(id, node);
        int nextSize = 0;
        for (Gen5PropertyGroup nextGroup : propertyGroups.values()) {
            // Starts a fresh chunk and sets the size to chunkSize, so the next group always closes
            // it; a PPD list group therefore ends up in a chunk by itself.
            if (nextGroup.isRecursiveRequest() && isPPDListType(nextGroup)) {
                if (nextSize > 0) {
                    resultList.add(nextSet);
                }
                nextSet = new Gen5PropertyGroupSet(id, node);
                nextSize = chunkSize;
            } else if (nextSize > 0 && ((nextSize + nextGroup.size()) > chunkSize)) {
                resultList.add(nextSet);
                nextSet = new Gen5PropertyGroupSet(id, node);
                nextSize = 0;
            }
            // Counting an empty group as 1 means a run of empty groups still gets split; it also
            // lets the final check below see them.
            nextSize += (nextGroup.size() == 0 ? 1 : nextGroup.size());
            nextSet.putPropertyGroup(nextGroup);
        }
        if (nextSize > 0) {
            resultList.add(nextSet);
        }
        return resultList;
    }

    public List<Gen5PropertyGroupSet> breakIntoChunks(int chunkSize) {
        List<Gen5PropertyGroupSet> resultList = new ArrayList<>();
        // Returns the set itself, not a copy, when the total is below chunkSize; a total equal to
        // chunkSize goes through the helper instead.
        if (getTotalPropertyCount() < chunkSize) {
            resultList.add(this);
            return resultList;
        }
        return breakIntoChunksHelper(chunkSize, resultList);
    }

    /**
     * Generates chunks of a given size from this property group set. This method does not split property groups.
     * There are times when a property group can exceed the chunk size, in such a case its just put into its set alone.
     */
    @NotNull
    private List<Gen5PropertyGroupSet> breakIntoChunksHelper(int chunkSize, List<Gen5PropertyGroupSet> resultList) {
        Gen5PropertyGroupSet nextSet = new Gen5PropertyGroupSet(id, node);
        int nextSize = 0;
        for (Gen5PropertyGroup nextGroup : propertyGroups.values()) {
            if (nextSize > 0 && ((nextSize + nextGroup.size()) > chunkSize)) {
                resultList.add(nextSet);
                nextSet = new Gen5PropertyGroupSet(id, node);
                nextSize = 0;
            }

            // Empty groups add 0 here; the final check below looks at the groups themselves, so a
            // chunk made only of empty groups is still added.
            nextSize += nextGroup.size();
            nextSet.putPropertyGroup(nextGroup);
        }
        if (!nextSet.propertyGroups.isEmpty())
            resultList.add(nextSet);
        return resultList;
    }


    public List<Gen5PropertyGroup> getPropertyGroups() {
        List<Gen5PropertyGroup> list = new ArrayList<>();
        list.addAll(propertyGroups.values());
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gen5PropertyGroupSet)) return false;

        Gen5PropertyGroupSet that = (Gen5PropertyGroupSet) o;

        if (id != that.id) return false;
        if (!propertyGroups.equals(that.propertyGroups)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + propertyGroups.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Gen5PropertyGroupSet{" +
                "id=" + id +
                ", propertyGroups=" + propertyGroups +
                '}';
    }
}
