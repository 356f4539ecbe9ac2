/*
 * Collects deferred accesses, keeps at most one per owner node's dbid, and sorts and splits them
 * into groups of related accesses. Call initialize before add or anyStale, since both read the
 * list without a null check. Each add sets needsGrouping. groupDeferredNodes then rebuilds
 * groupsList as views onto runs of the sorted list, and it must run again before groupsList
 * reflects later additions.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DeferredAccess {
    private ArrayList<AccessSpecifier> myList = null;
    /**
     * Holds the dbid of each added access's owner, so the duplicate check does not scan the list
     * and a second access for the same owner is refused.
     */
    private Set<Long> containsByDbid = new TreeSet<Long>();
    private List<DeferredAccessGroup> groupsList;
    private boolean needsGrouping = false;

    public List<DeferredAccessGroup> getGroupsList() {
        return groupsList;
    }

    /**
     * Does nothing before initialize has run; otherwise it empties the list, the groups and the
     * dbid set together so the three stay consistent.
     */
    void clear(){
        if(myList==null)
            return;
        myList.clear();
        groupsList.clear();
        containsByDbid.clear();
    }

    void initialize(){
        if (myList == null) {
            this.myList = new ArrayList<AccessSpecifier>();
            this.groupsList = new ArrayList<DeferredAccessGroup>();
        }
    }

    boolean isInitialized(){
        return this.myList != null;
    }

    /**
     * Stale if the owner node of at least one access fails FieldDataSession's timestamp check for
     * the given threshold.
     */
    boolean anyStale(int freshnessThreshold){
        boolean rval = false;
        for(AccessSpecifier access : myList){
            CoreNode n = access.getOwner();
            if(FieldDataSession.isTimestampStale(n, freshnessThreshold)){
                rval = true;
            }
        }
        return rval;
    }

    boolean hasItems(){
        if(myList==null || myList.isEmpty())
            return false;
        return true;
    }    

    boolean contains(AccessSpecifier access){
        return containsByDbid(access.getOwner().getDbid());
    }

    private boolean containsByDbid(long testDbid){
        return containsByDbid.contains(testDbid);
    }

    public List getUnmodList(){
        if(myList==null)
            return Collections.emptyList();
        return Collections.unmodifiableList(myList);
    }

    /**
     * Returns false without changing anything when an access with the same owner dbid is already
     * held; otherwise it records the dbid and appends.
     */
    boolean add(AccessSpecifier access) {
        long dbid = access.getOwner().getDbid();
        if(!containsByDbid(dbid)){
            copyIfNeeded();
            this.needsGrouping = true;
            this.containsByDbid.add(dbid);
            return myList.add(access);
        }
        return false;
    }

    /**
     * Existing groups are subList views of myList, and a structural change to the backing list
     * would break those views. So the first add after grouping copies the list and leaves the old
     * groups viewing the old list. Later adds skip the copy because needsGrouping is then true.
     */
    private void copyIfNeeded() {
        if (!myList.isEmpty() && !needsGrouping) {
            myList = new ArrayList<AccessSpecifier>(myList);
        }
    }

    public boolean isNeedsGrouping() {
        return needsGrouping;
    }

    // This needs to be called before using groupsList
    void groupDeferredNodes(GroupingStrategy groupStrategy) {
        // Sorts with the strategy as a comparator, then cuts the sorted list into runs. Each
        // member of a run is compared only with that run's first member, not with its neighbour.
        // Example: sorted [A1, A2, B1] with the A's alike gives subList(0,2) = [A1, A2], then
        // fromIndex 2 gives subList(2,3) = [B1], then fromIndex 3 ends the loop.
        needsGrouping = false;

        groupsList.clear();
        int fromIndex = 0;
        int toIndex = 0;
        AccessSpecifier firstMemberOfTheGroup = null;

        Collections.sort(myList, groupStrategy);
        int size = myList.size();

        while (fromIndex<size) {
            for(int i=fromIndex; i<size; i++) {
                AccessSpecifier access = myList.get(i);
                if(i==fromIndex) {
                    firstMemberOfTheGroup = access;
                     toIndex=i;
                }
                else {
                    if (groupStrategy.isInSameGroup(firstMemberOfTheGroup, access))
                        toIndex=i;
                    else
                        break;
                }
            }
            // toIndex is inclusive, so one is added for subList's exclusive end; a run always
            // holds at least its first member.
            List<AccessSpecifier> accessSpecifiers = myList.subList(fromIndex, toIndex+1);
            groupsList.add(new DeferredAccessGroup(accessSpecifiers));
            fromIndex=toIndex+1;
        }
    }
 }
