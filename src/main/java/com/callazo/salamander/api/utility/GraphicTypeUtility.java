/*
 * Maps vendor names to a set of preferred view type names.
 */
package com.callazo.salamander.api.utility;

import com.callazo.salamander.api.view.ViewType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GraphicTypeUtility {

    public static Set<String> getPreferredViewTypesByVendor(List<String> vendorList) {
        Set<String> graphicTypes = new HashSet<>();

        for (String vendorAsString : vendorList) {
            // Only exactly carrier gives expressArea; any other entry, null too, gives graphic, so
            // mixed vendors yield both names and an empty list an empty set.
            if ("carrier".equals(vendorAsString)) {
                graphicTypes.add(ViewType.expressArea.toString());
            } else {
                graphicTypes.add(ViewType.graphic.toString());
            }
        }
        return graphicTypes;
    }
}
