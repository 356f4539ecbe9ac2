/*
 * Collects one NetStatEntry per node passed to addNode and orders the entries by three keys.
 * sortList first sorts the whole list by a primary key. additionalSort then walks runs of entries
 * that share one key value and sorts each run by the next comparator. The second pass uses a
 * chained comparator so that the earlier order survives and only ties are broken. The sorted list
 * replaces the stored one, so getList returns the order from the last sort.
 */
package com.callazo.green.web.reports.netstat;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeCollector;
import com.callazo.green.core.data.CoreNotFoundException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class NetStatCollector implements CoreNodeCollector {

    public NetStatCollector(Locale locale) {
        this.locale = locale;
    }

    /**
     * Raw list of NetStatEntry objects; sortList and additionalSort cast each element back to
     * NetStatEntry.
     */
    private List list = new ArrayList();
    private Locale locale = null;


    /**
     * Each entry reads its node in its own constructor, using the locale given to this collector.
     */
    public void addNode(CoreNode node) throws CoreNotFoundException {
        NetStatEntry entry = new NetStatEntry(node, locale);
        this.list.add(entry);
    }

    /**
     * Primary key is color when sortByColor is set, else display name when sortByName is set, else
     * location; the other two keys follow in the order shown in each branch.
     */
    @SuppressWarnings({"unchecked"})
    public List sortList(boolean sortByColor, boolean sortByName) {
        List secondarySortList = new ArrayList();
        List tertiarySortList = new ArrayList();
        // This blank entry only supplies the NetStatEntry class, so additionalSort can look up a
        // getter by name.
        NetStatEntry refObject = new NetStatEntry();

        //Sort by color then by display name then location
        if (sortByColor) {

            Collections.sort(list, new NetStatEntry.NetStatEntryColorComparator());
            if (sortByName) {
                // Example: colors sorted to A(y), A(x), B(z) become the runs [y,x] and [z];
                // sorting each run by name gives A(x), A(y), B(z).
                secondarySortList = additionalSort(refObject, list, new NetStatEntry.NetStatEntryNameComparator(), "getColorSortTag");
                // Runs here are equal display names. Comparing color first keeps a name run that
                // spans two colors in color order, and location breaks the remaining ties.
                tertiarySortList = additionalSort(refObject, secondarySortList, chain(new NetStatEntry.NetStatEntryColorComparator(), new NetStatEntry.NetStatEntryLocationComparator()), "getDisplayName");
            } else {
                secondarySortList = additionalSort(refObject, list, new NetStatEntry.NetStatEntryLocationComparator(), "getColorSortTag");
                tertiarySortList = additionalSort(refObject, secondarySortList, chain(new NetStatEntry.NetStatEntryColorComparator(), new NetStatEntry.NetStatEntryNameComparator()), "getLocation");
            }
            //Sort by display name then location then color
        } else if (sortByName) {
            Collections.sort(list, new NetStatEntry.NetStatEntryNameComparator());
            secondarySortList = additionalSort(refObject, list, new NetStatEntry.NetStatEntryLocationComparator(), "getDisplayName");
            tertiarySortList = additionalSort(refObject, secondarySortList, chain(new NetStatEntry.NetStatEntryNameComparator(), new NetStatEntry.NetStatEntryColorComparator()), "getLocation");
            //Sort by location then display name then color
        } else {
            Collections.sort(list, new NetStatEntry.NetStatEntryLocationComparator());
            secondarySortList = additionalSort(refObject, list, new NetStatEntry.NetStatEntryNameComparator(), "getLocation");
            tertiarySortList = additionalSort(refObject, secondarySortList, chain(new NetStatEntry.NetStatEntryLocationComparator(), new NetStatEntry.NetStatEntryColorComparator()), "getDisplayName");
        }

        this.list = tertiarySortList;
        return list;

    }

    @SuppressWarnings({"unchecked"})
    private List additionalSort(Object refObject,List list,Comparator addComparator,String sortField){
        List sortedList = new ArrayList();
        Object args[] = null;
        try {
            Class[] argsClass = null;
            Method f = refObject.getClass().getMethod(sortField, argsClass);
            String currentFlag = null;


            // The first element's value seeds the current run; an empty list skips the loop and
            // gives an empty result.
            if(list.size()>0){
                currentFlag = (String) f.invoke((NetStatEntry) list.get(0), args);

            }
            List tempList = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                NetStatEntry tn = (NetStatEntry) list.get(i);

                if (((String) f.invoke(tn, args)).equals(currentFlag))
                    tempList.add(tn);
                else {
                    // A run of one entry is already in order, so it is appended without sorting.
                    if (tempList.size() != 1)
                        Collections.sort(tempList, addComparator);
                    sortedList.addAll(tempList);
                    tempList.clear();
                    tempList.add(tn);
                    currentFlag = (String) f.invoke(tn, args);
                }

            }
            // The last run is never closed inside the loop, so it is sorted and appended here.
            Collections.sort(tempList, addComparator);
            sortedList.addAll(tempList);
        } catch (Exception e) {
        }

        return sortedList;

    }

    @SuppressWarnings({"unchecked"})
    private static Comparator chain(final Comparator first, final Comparator second) {
        return new Comparator() {
            public int compare(Object a, Object b) {
                int c = first.compare(a, b);
                return c != 0 ? c : second.compare(a, b);
            }
        };
    }

    public List getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
