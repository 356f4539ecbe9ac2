/*
 * Puts association parts into a fixed z-order by type: oval, label, navigation region, then
 * variable color. List.sort is stable, so parts of the same type keep their relative order.
 */
package com.callazo.green.builder.foundation.association.parts;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssociationPartZOrderingSorter
{
    private static final AssociationPartComparator comparator = new AssociationPartComparator();

    public void sort(List<AssociationPart> parts)
    {
        parts.sort(comparator);
    }

    private static class AssociationPartComparator implements Comparator<AssociationPart>
    {
        private static Map<PartType, Integer> partToOrderingMap = new HashMap<>();

        static
        {
            partToOrderingMap.put(PartType.Oval, 0);
            partToOrderingMap.put(PartType.Label, 1);
            partToOrderingMap.put(PartType.NavigationRegion, 2);
            partToOrderingMap.put(PartType.VariableColor, 3);
        }

        @Override
        public int compare(AssociationPart p1, AssociationPart p2)
        {
            Integer v1 = partToOrderingMap.get(p1.getType());
            Integer v2 = partToOrderingMap.get(p2.getType());

            // Only the four mapped types can be compared; any other type, including Dummy, has no
            // entry, and unboxing its null rank throws NullPointerException.
            return Integer.compare(v1, v2);
        }
    }
}
