/*
 * Renders a point list as a point_list element with one point child per point, carrying its
 * English display name, type and three boolean flags. A null definition or a null or empty list
 * yields null, which OptionExporter skips.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.PointDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;

import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class PointExporter implements DataStoreConstants {
    private Locale locale = Locale.ENGLISH;

    public Element export(PointListDef pointListDef, ExportSettings exportSettings) {
        Element pointListRoot = null;

        //  only create the xml if the point list has points
        if (pointListDef != null) {
            List<PointDef> pointList = pointListDef.getPoints();
            if (pointList != null && pointList.size() > 0) {
                pointListRoot = Dom4JUtility.createDocument("point_list");

                // The identifier is read only after the list check, so it is never touched for an
                // empty list.
                pointListRoot.addAttribute("identifier", pointListDef.getIdentifier().toString());

                for (PointDef pointDef : pointList) {
                    addPointToXML(pointDef, pointListRoot);
                }
            }
        }
        return pointListRoot;
    }

    private void addPointToXML(PointDef pointDef, Element pointListRoot) {
        Element pointElement = pointListRoot.addElement("point");
        pointElement.addAttribute("display_name", pointDef.getDisplayName(locale));
        // A null type is written as an empty attribute rather than left out, so every point
        // element has the same five attributes.
        pointElement.addAttribute("type", pointDef.getType() == null ? "" : pointDef.getType().toString());
        pointElement.addAttribute("is_trend", String.valueOf(pointDef.isTrend()));
        pointElement.addAttribute("is_alarm", String.valueOf(pointDef.isAlarm()));
        pointElement.addAttribute("is_show_on_graphic", String.valueOf(pointDef.isShowOnGraphic()));
    }
}
