/*
 * Orders the Result elements built by NetStatDatasource by three string attributes: color sort
 * key, display name and location. Each private comparator compares one attribute with
 * String.compareTo, which is case-sensitive and lexical. NetStatComparitor chains them and
 * consults the next comparator only when the previous one returns zero. Both elements must carry
 * the attribute being compared.
 */
package com.callazo.green.web.reports.datasource;

import java.util.Comparator;

import org.jdom.Element;

//Class used for sorting the list of netstat results from the collector
public class NetStatSorterHelper
{
    private static class NetStatEntryColorComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            Element n1 = (Element)o1;
            Element n2 = (Element)o2;

            // cst values are compared as plain strings, so their lexical order is the color order.
            return n1.getAttributeValue(NetStatDatasource.ColorSortTag).compareTo(n2.getAttributeValue(NetStatDatasource.ColorSortTag));
        }
    }

    private static class NetStatEntryNameComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            Element n1 = (Element)o1;
            Element n2 = (Element)o2;

            return n1.getAttributeValue(NetStatDatasource.DispName).compareTo(n2.getAttributeValue(NetStatDatasource.DispName));
        }
    }

    private static class NetStatEntryLocationComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            Element n1 = (Element)o1;
            Element n2 = (Element)o2;

            return n1.getAttributeValue(NetStatDatasource.Location).compareTo(n2.getAttributeValue(NetStatDatasource.Location));
        }
    }

    //comparator used to sort the netstat objects in the array
    public static class NetStatComparitor implements Comparator
    {
        //flags used to determine the sort order
        private boolean sortByColor;
        private boolean sortByName;

        public NetStatComparitor(boolean sortByColor, boolean sortByName)
        {
            this.sortByColor = sortByColor;
            this.sortByName = sortByName;
        }

        //the following three comparators are used for ordering the entries in the table when the results come back from the collector
        private NetStatEntryColorComparator colorCompare = new NetStatEntryColorComparator();
        private NetStatEntryLocationComparator locationCompare = new NetStatEntryLocationComparator();
        private NetStatEntryNameComparator nameCompare = new NetStatEntryNameComparator();

        /**
         * The flags choose the chain. Color and name give color, name, location; color alone gives
         * color, location, name; name alone gives name, location, color.
         */
        public int compare(Object o1, Object o2)
        {
            int result = 0;

            if(sortByColor)
            {
                result = colorCompare.compare(o1, o2);

                if(sortByName)
                {
                    if(result == 0)
                        result = nameCompare.compare(o1, o2);

                    if(result == 0)
                        result = locationCompare.compare(o1, o2);
                }
                else
                {
                    if(result == 0)
                        result = locationCompare.compare(o1, o2);

                    if(result == 0)
                        result = nameCompare.compare(o1, o2);
                }
            }
            else
            {
                //sort by name
                if(sortByName)
                {
                    result = nameCompare.compare(o1, o2);

                    if(result == 0)
                        result = locationCompare.compare(o1, o2);

                    if(result == 0)
                        result = colorCompare.compare(o1, o2);
                }
                //sort by location
                else
                {
                    // With both flags false, location leads, then name, then color.
                    result = locationCompare.compare(o1, o2);

                    if(result == 0)
                        result = nameCompare.compare(o1, o2);

                    if(result == 0)
                        result = colorCompare.compare(o1, o2);
                }
            }

            return result;
        }
    }
}
