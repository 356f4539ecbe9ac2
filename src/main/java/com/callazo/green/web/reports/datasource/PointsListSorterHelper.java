package com.callazo.green.web.reports.datasource;

import com.callazo.green.common.XMLPath;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;

/**
 * Helper library for Points List JDOMs to sort them in ways the JDOM API doesn't allow.
 */
public class PointsListSorterHelper {
    /**
     * This cache is static and filled once by initTypeMap; sorting points before it is filled
     * fails on a null map.
     */
    private static HashMap typeMap = null;


    /**
     * Sorts the individual nodes of the list by its display name
     *
     * @param jdomElementList the list to be sorted
     * @return the sorted list
     */
    public static List getSortedNodelist(List jdomElementList) {
        List nodeList = new ArrayList(jdomElementList);
        Collections.sort(nodeList, new JdomDisplayNameComparator(PointsListDatasource.DispName));
        return nodeList;
    }

    /**
     * Sorts the individual points of the list by the sort value of their point type,
     * then by their connection numbers, then by display name.
     *
     * @param jdomElementList the list to be sorted
     * @return the sorted list
     */
    public static List getSortedPointlist(List jdomElementList) {
        List nodeList = new ArrayList(jdomElementList);
        Collections.sort(nodeList, new JdomPointComparator());
        return nodeList;
    }

    private static class JdomDisplayNameComparator implements Comparator {
        String byAttrName;

        protected JdomDisplayNameComparator(String byAttrName) {
            this.byAttrName = byAttrName;
        }

        public int compare(Object o1, Object o2) {
            Element n1 = (Element) o1;
            Element n2 = (Element) o2;
            // Both elements must carry this attribute; a missing one throws during the sort.
            return (n1.getAttributeValue(byAttrName).compareTo(
                    n2.getAttributeValue(byAttrName)));
        }
    }

    private static class JdomPointComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Element n1 = (Element) o1;
            Element n2 = (Element) o2;
            // Subtracting sort values is safe while they stay small; a type with no entry uses the
            // "NONE" sort value.
            int result = getSort(n1.getAttributeValue(PointsListDatasource.IntType)) - getSort(n2.getAttributeValue(PointsListDatasource.IntType));
            if (result == 0) {
                // Equal sort values with different raw types are ordered by raw type; the switch
                // runs only when both points have the same raw type.
                int pointType = Integer.parseInt(n1.getAttributeValue(PointsListDatasource.RawType));
                int otherType = Integer.parseInt(n2.getAttributeValue(PointsListDatasource.RawType));
                if (pointType != otherType)
                    result = pointType < otherType ? -1 : 1;
                else switch (pointType) {
                    case 242:
                        // Connection numbers compare as strings, so "10" sorts before "9".
                        result = n1.getAttributeValue(PointsListDatasource.OutExpNum).compareTo(n2.getAttributeValue(PointsListDatasource.OutExpNum));
                        if (result == 0)
                            result = n1.getAttributeValue(PointsListDatasource.OutOutNum).compareTo(n2.getAttributeValue(PointsListDatasource.OutOutNum));
                        break;
                    case 243:
                    case 244:
                        result = n1.getAttributeValue(PointsListDatasource.InputExpNum).compareTo(n2.getAttributeValue(PointsListDatasource.InputExpNum));
                        if (result == 0)
                            result = n1.getAttributeValue(PointsListDatasource.InpInpNum).compareTo(n2.getAttributeValue(PointsListDatasource.InpInpNum));
                        break;
                    case 241:
                        result = n1.getAttributeValue(PointsListDatasource.OpenExpNum).compareTo(n2.getAttributeValue(PointsListDatasource.OpenExpNum));
                        if (result == 0)
                            result = n1.getAttributeValue(PointsListDatasource.OpenOutNum).compareTo(n2.getAttributeValue(PointsListDatasource.OpenOutNum));
                        if (result == 0)
                            result = n1.getAttributeValue(PointsListDatasource.CloseExpNum).compareTo(n2.getAttributeValue(PointsListDatasource.CloseExpNum));
                        if (result == 0)
                            result = n1.getAttributeValue(PointsListDatasource.CloseOutNum).compareTo(n2.getAttributeValue(PointsListDatasource.CloseOutNum));
                        break;
                    default:
                        result = n1.getAttributeValue(PointsListDatasource.ExpNum).compareTo(n2.getAttributeValue(PointsListDatasource.ExpNum));
                        if (result == 0)
                            result = n1.getAttributeValue(PointsListDatasource.InpNum).compareTo(n2.getAttributeValue(PointsListDatasource.InpNum));
                        if (result == 0)
                            result = n1.getAttributeValue(PointsListDatasource.OutNum).compareTo(n2.getAttributeValue(PointsListDatasource.OutNum));
                        break;
                }
            }
            // Display name is the final tie-breaker, so points with equal type and connection
            // still come out in a fixed order.
            if (result == 0)
                result = n1.getAttributeValue(PointsListDatasource.DispName).compareTo(n2.getAttributeValue(PointsListDatasource.DispName));
            return result;
        }
    }

    private static int getSort(String mbTypeStr) {
        Integer sortInt = (Integer) typeMap.get(mbTypeStr);
        // Types without an entry share the "NONE" sort value; if "NONE" is also absent, unboxing
        // the null throws.
        if (sortInt == null) sortInt = (Integer) typeMap.get("NONE");
        return sortInt;
    }

    /**
     * Caches the sort value of each point type, keyed by its upper-case reference name.
     *
     * @param session to get data
     */
    public static void initTypeMap(CoreDataSession session) {
        // The map is filled only the first time; later sessions reuse it, so changes to the sort
        // nodes are not seen afterwards.
        if (typeMap == null) {
            typeMap = new HashMap(60);
            CoreNode mbSorts = session.getExpectedNode(XMLPath.MB_SORT_PATH.toString());
            for (Iterator sortIt = mbSorts.getChildren().iterator(); sortIt.hasNext(); ) {
                CoreNode nextChild = (CoreNode) sortIt.next();
                // Keys are upper-cased with Locale.US so that locale-specific case rules cannot
                // alter them.
                typeMap.put(nextChild.getReferenceName().toUpperCase(Locale.US), new Integer(nextChild.getSort()));
            }
        }
    }
}
