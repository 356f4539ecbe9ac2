/*
 * Tracks local variables being edited in a table using two maps keyed by integer ids: masterMap
 * holds the originals, and tempMap holds editable copies plus newly added variables.
 * createMasterMap must run before createTempMap, which copies every master entry under the same id
 * so temp and master can be compared id by id. sortedIdList maps table rows to ids and is
 * reordered by sort, while deletedSet collects ids of originals removed through deleteAtRows.
 * Callers read isAdded, isChanged and the deleted set to decide what to apply.
 */
package com.callazo.green.builder.userinterface.graphical.editors.view.localvariables;

import com.callazo.green.builder.foundation.entities.LocalVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalVariableIdManager
{
    private Map<Integer, LocalVariable> masterMap = new HashMap<Integer, LocalVariable>();
    private Map<Integer, LocalVariable> tempMap = new HashMap<Integer, LocalVariable>();
    /**
     * Next id handed out by add; it starts past the highest master id, so new ids never coincide
     * with an original's id.
     */
    private int nextAvailableId = 0;
    /**
     * Row order of the table: the index is the row and the value is the id in tempMap.
     */
    private List<Integer> sortedIdList = new ArrayList<Integer>();
    private Set<Integer> deletedSet = new HashSet<Integer>();

    Map<Integer, LocalVariable> getMasterMap()
    {
        return masterMap;
    }

    Map<Integer, LocalVariable> getTempMap()
    {
        return tempMap;
    }

    /**
     * Numbers the originals by list position; for a list of three, the ids are 0, 1 and 2, and
     * nextAvailableId becomes 3.
     */
    void createMasterMap(List<LocalVariable> masterList)
    {
        int id = 0;
        for(LocalVariable lv : masterList)
        {
            masterMap.put(id++, lv);
        }
        nextAvailableId = id;
    }

    void createTempMap()
    {
        for(Integer masterId : masterMap.keySet())
        {
            LocalVariable masterVar = masterMap.get(masterId);
            // The temp entry is a copy made by the copy constructor, so edits to it are later
            // compared against the untouched master.
            LocalVariable copy = new LocalVariable(masterVar);
            tempMap.put(masterId, copy);
            sortedIdList.add(masterId);
        }
    }

    /**
     * Gives the variable the next unused id and puts it last in row order; with three originals,
     * the first add gets id 3.
     */
    void add(LocalVariable lv)
    {
        tempMap.put(nextAvailableId, lv);
        sortedIdList.add(nextAvailableId);
        nextAvailableId++;
    }

    boolean isAdded(int tempId)
    {
        if(!tempMap.keySet().contains(tempId))
        {
            System.out.println("Developer error - id passed was not from temp collection.");
        }

        // True for any id not in the master, which covers every variable created by add.
        return masterMap.get(tempId) == null;
    }

    boolean isChanged(int tempId)
    {
        if(!tempMap.keySet().contains(tempId))
        {
            System.out.println("Developer error - id passed was not from temp collection.");
            return false;
        }

        // Changed only if the item exists in the master and its type or name differs.
        LocalVariable temp =tempMap.get(tempId);
        if(!masterMap.containsKey(tempId))
        {
            return false;
        }

        LocalVariable master = masterMap.get(tempId);
        // The second test relies on LocalVariable.equals between the copy and the original, so any
        // difference that equals detects counts as a change.
        boolean typeChanged = (temp.getType() != master.getType());
        boolean nameChanged = !temp.equals(master);
        return typeChanged || nameChanged;
    }

    List<Integer> getSortedIdList()
    {
        return sortedIdList;
    }

    LocalVariable getVariableAtRow(int sortedListIndex)
    {
        final int tempId = sortedIdList.get(sortedListIndex);
        return tempMap.get(tempId);
    }

    /**
     * Rows are resolved to ids first and removed from sortedIdList only after the loop, so each
     * row index still points at the right id while looping. Only originals go into deletedSet, and
     * added variables simply vanish. For rows [0, 2] over ids [2, 0, 3], id 2 is recorded as
     * deleted, id 3 is dropped, and the row order becomes [0].
     */
    public void deleteAtRows(List<Integer> rows)
    {
        Set<Integer> ids = new HashSet<Integer>();
        for(Integer row : rows)
        {
            final int id = sortedIdList.get(row);
            if(!tempMap.keySet().contains(id))
            {
                System.out.println("Developer error - id was not from temp collection.");
            }
            tempMap.remove(id);

            if(masterMap.containsKey(id))
            {
                if(deletedSet.contains(id))
                {
                    System.out.println("Developer error - id already in deleted collection.");
                }
                deletedSet.add(id);
            }
            ids.add(id);
        }
        sortedIdList.removeAll(ids);
    }

    /**
     * Reorders only the row-to-id list and leaves both maps unchanged. Arrays.sort on objects is
     * stable, so ties keep their previous row order, and so does every pair when the column is
     * neither 0 nor 1.
     */
    public void sort(int columnToSortBy, boolean ascending)
    {
        Object[] sortedArray = sortedIdList.toArray();
        Arrays.sort(sortedArray, new LocalVariableSorter(columnToSortBy, ascending));
        sortedIdList.clear();

        for(int index=0; index<sortedArray.length; index++)
        {
            sortedIdList.add((Integer) sortedArray[index]);
        }
    }

    private class LocalVariableSorter implements Comparator
    {
        int colIndex;
        boolean ascending;

        private LocalVariableSorter(int colIndex, boolean ascending)
        {
            this.colIndex = colIndex;
            this.ascending = ascending;
        }

        @Override
        public int compare(Object first, Object second)
        {
            int retVal;

            if((first == null) && (second == null))
                retVal = 0;
            else
            {
                // The sorted elements are ids, so each is mapped back to its temp variable before
                // comparing.
                LocalVariable variable1 = tempMap.get(first);
                LocalVariable variable2 = tempMap.get(second);
                String compare1 = "";
                String compare2 = "";

                if(colIndex == 0)
                {
                    compare1 = getType(variable1).name();
                    compare2 = getType(variable2).name();
                }
                else if (colIndex == 1)
                {
                    compare1 = getName(variable1);
                    compare2 = getName(variable2);
                }

                if(ascending)
                {
                    // An empty or missing name becomes an empty string in getName, so unnamed
                    // variables sort before named ones.
                    retVal = compare1.compareTo(compare2);
                }
                else
                {
                    // Descending order swaps the arguments instead of negating the result.
                    retVal = compare2.compareTo(compare1);
                }
            }
            return retVal;
        }

        private LocalVariable.Type getType(LocalVariable variable)
        {
            LocalVariable.Type type=null;
            if(variable != null)
            {
                type = variable.getType();
            }
            return type;
        }

        private String getName(LocalVariable variable)
        {
            String name = "";
            if(variable != null)
            {
                name = variable.getName();
                if(name == null || name.length() == 0)
                {
                    name="";
                }
            }
            return name;
        }
    }

    public Set<Integer> getDeletedSet()
    {
        return deletedSet;
    }

    public LocalVariable getMasterVariable(int id)
    {
        if(!masterMap.keySet().contains(id))
        {
            System.out.println("Developer error - id passed was not from master collection.");
        }
        return masterMap.get(id);
    }

    public LocalVariable getTempVariable(int id)
    {
        if(!tempMap.keySet().contains(id))
        {
            System.out.println("Developer error - id passed was not from temp collection.");
        }
        return tempMap.get(id);
    }

    int getIdAtRow(int row)
    {
        return sortedIdList.get(row);
    }
}
