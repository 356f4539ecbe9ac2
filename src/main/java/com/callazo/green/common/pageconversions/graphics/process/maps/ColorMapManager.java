/*
 * Builds colormap output for one graphic: it parses a semicolon-separated colormap string into
 * MapInfo entries grouped by expression, generates map-association elements with fresh link
 * groups, and emits matching map-color-region and map-navigation-region attributes.
 * createMapAssocForMapInfoAttributeItems writes each new link group back onto its MapInfo, which
 * createMapColorRegion later copies, so it should run first. Associations for area elements are
 * also recorded by area id in mapAssocItems, which the area lookups and label method read back.
 * setHrefInfo parses a link that setNavigationRegionAttributes writes out.
 */
package com.callazo.green.common.pageconversions.graphics.process.maps;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;

public class ColorMapManager implements IColorMapManager {

    private HashMap    mapInfoItems;      /* save array of MapInfo of each colormap under a given expression */
    private HashMap    mapAssocItems;     /* lists of expression/link-group entries, keyed by areaid */
    /**
     * Set by setHrefInfo; null until then.
     */
    private HrefInfo   hrefInfo;
    private HashMap    mapAssocExpressions; /* index of the list of areaids associated with a given expression */

    private String     useMap;
    private boolean    useColor;
    /**
     * Prefix for every generated link group; if it is still null when addMapAssociation runs,
     * string concatenation makes the prefix "null-region-".
     */
    private String     colorMapId;
    /**
     * A non-null value is what enables createMapColorRegion.
     */
    private String     scriptBlockText;
    /**
     * Chooses the three-colour user-defined expression in createMapColorRegion instead of the
     * two-colour one.
     */
    private boolean    scriptUseThreeColors;

    public ColorMapManager() {
        this.mapInfoItems           = new HashMap();
        this.mapAssocItems          = new HashMap();
        this.hrefInfo               = null;
        this.mapAssocExpressions    = new HashMap();
        this.useMap                 = null;
        this.useColor               = false;
        this.colorMapId             = null;
        this.scriptBlockText        = null;
        this.scriptUseThreeColors   = false;
    }

    /*
     * Method to check to see if the label needs to work independently.
     */
    public boolean shouldLabelWorkIndependently(String expression, String areaid) {
        // Per expression, the first area id returns false and is recorded, a repeat of a recorded
        // id returns false, and each further new id returns true and is recorded. Example: (E,a1)
        // false, (E,a1) false, (E,a2) true, (E,a2) false.
        Object areaIdsByExpression = mapAssocExpressions.get(expression);
        List areaIds = null;
        if (areaIdsByExpression == null) {
            areaIds = new ArrayList();
            areaIds.add(areaid);
            mapAssocExpressions.put(expression,areaIds);
            return false;
        }
        else {
            areaIds = (List)areaIdsByExpression;
            // check to see if the areaid is already contained, if not, add it and return true.
            Iterator iterator = areaIds.iterator();
            while (iterator.hasNext()) {
                String id = (String)iterator.next();
                if (id.equals(areaid)) {
                    return false;
                }
            }
            areaIds.add(areaid);
            mapAssocExpressions.put(expression,areaIds);
            return true;
        }
    }

    /*
     * Method to set the mapInfoItems from the colormapInfo.
     * The colormapInfo string passed in specifies each colormap with its expression
     * and states the graphic primitives that are associated with the colormap.
     * The colormapInfo string contains multiple colormap entries, and for the same
     * colormap, it may contain multiple graphic primitives....that is why mapInfoItems
     * is stored as a HashMap of MapInfo lists.
     *
     * The expression is the item being colormapped.
     * For example, sZone/~relInput/1~252@160.0159 is an expression
     * And sZone/~relInput/1~252@160.0159/~color is an expression.
     * If ~color is present, it is removed so as to match the map attribute.
     *
     * prim-name is "~color" unless the first field is blank, in which case it is null
     * and no entry is stored.
     *
     * prim-id is the second field; "null" or an empty field gives null.
     *
     * color is the color associated with the expression and graphic primitive.
     *
     */
    public void setMapInfo(String mapValues) {
        // A null string leaves mapInfoItems unchanged; each call adds to entries from earlier
        // calls rather than replacing them.
        if (mapValues != null) {
            String expression        = null;
            String itemString        = null;
            String primname          = null;
            String primid            = null;
            String color             = null;
            int    tildeAddr         = 0, commaAddr, lastpos = 0;
            int    slashLocation     = 0;
            boolean foundPrimname    = false;


            // Items are split on ';' only, and the fields inside an item are separated by commas.
            StringTokenizer maptokens = new StringTokenizer(mapValues, ";");

            while (maptokens.hasMoreTokens()) {
                // Per-item state is reset here, so a blank first field leaves expression null and
                // the item is skipped.
                foundPrimname   = false;
                expression      = null;
                itemString      = (String) maptokens.nextElement();
                lastpos         = 0;
                commaAddr       = itemString.indexOf(",");
                tildeAddr       = 0;
                // A comma at index 0 means the first field is blank.
                if (lastpos == commaAddr) { // blank ~name
                    primname = "";
                }
                else {
                    tildeAddr = itemString.indexOf("~addr", lastpos);
                    // When "~addr" groups occur, the first field runs up to the fourth comma after
                    // the last "~addr", so the commas inside each addr, offsetX, offsetY and name
                    // group are not read as field separators.
                    if (tildeAddr != -1) {
                        // find name
                        while (!foundPrimname) {
                            tildeAddr = itemString.indexOf(",", tildeAddr); // ~addr
                            tildeAddr = itemString.indexOf(",", tildeAddr + 1); // ~offsetX
                            tildeAddr = itemString.indexOf(",", tildeAddr + 1); // ~offsetY
                            commaAddr = itemString.indexOf(",", tildeAddr + 1); // ~name
                            tildeAddr = itemString.indexOf("~addr", tildeAddr);
                            if (tildeAddr != -1) {
                                commaAddr = itemString.indexOf(",", tildeAddr); //~addr
                            } else {
                                foundPrimname = true;
                            }
                        }
                    }
                    // Example: for the item "sZone/x/~color,12,0xFF0000" the first field is
                    // "sZone/x/~color", giving expression "sZone/x" and primname "~color". Without
                    // a trailing ~color segment the whole field becomes the expression.
                    primname = itemString.substring(lastpos, commaAddr);
                    // Expression looks something like this
                    // "$relInput$/sZone/~relInput/1~252@160.00159/~relInput~analogValue$~color$==1?'Red':'Cyan'"
                    // Need to eliminate the trailing ~color, if it is present.
                    slashLocation = primname.lastIndexOf("/");
                    if (slashLocation > -1) {
                        String temp = primname.substring(slashLocation+1);
                        if ("~color".equalsIgnoreCase(temp)) {
                            expression = primname.substring(0,slashLocation);
                            primname = temp;
                        }
                        else {
                            expression = primname;
                            primname = "~color";
                        }
                    }
                    else {
                        // Just a universal mapping....primname should be ~color
                        expression = primname;
                        primname = "~color";
                    }
                }
                // Continuing the example, primid is "12" and color is everything after the next
                // comma, "0xFF0000"; color keeps any later commas because it runs to the end of
                // the item. The item needs a comma after primid, since otherwise indexOf returns
                // -1 and substring throws StringIndexOutOfBoundsException.
                lastpos = commaAddr+1;    // Get primid
                commaAddr = itemString.indexOf(",", lastpos);
                primid = itemString.substring(lastpos, commaAddr);
                lastpos = commaAddr+1;    // Get color
                commaAddr = itemString.indexOf(",", lastpos);
                color = itemString.substring(lastpos);
                // The literal text "null" or an empty field becomes a Java null in each of the
                // three fields.
                if(color == null || color.equals("null") || color.equals("")) {
                    color = null;
                }
                if (primname == null || primname.equals("null") || primname.equals("")) {
                    primname = null;
                }
                if (primid == null || primid.equals("null") || primid.equals("")) {
                    primid = null;
                }

                /*
                 * Update the mapInfoItems based on expression.
                 * Each item/mapinfo is stored as a MapInfo of attribute info
                 * Each MapInfo is put into a list by expression and each list is added to
                 * the mapInfoItems.
                 */
                 if (expression != null) {
                    // Entries for the same expression gather in one list in item order, so one
                    // colormap can hold several primitives.
                    Object existing = mapInfoItems.get(expression);
                    List mapInfoByExpression = new ArrayList();
                    if (existing != null) {
                        mapInfoByExpression = (List) existing;
                    }
                    mapInfoByExpression.add(new MapInfo(primname, primid, color));
                    mapInfoItems.put(expression, mapInfoByExpression);
                }
            }
        }
    }

    private HashMap getMapInfoItems() {
        return mapInfoItems;
    }

    /*
     * Private method to update the link group for the given item/mapinfo entry.
     */
    private void updateLinkGroupForMapInfoEntry(String expression, MapInfo mapInfo, String linkGroup) {
        List mapInfoByExpression = null;

        Object existing = mapInfoItems.get(expression);
        mapInfoByExpression = new ArrayList();

        if (existing != null) {
            mapInfoByExpression = (List) existing;
            Iterator iterator = mapInfoByExpression.iterator();
            while (iterator.hasNext()) {
                MapInfo info = (MapInfo) iterator.next();
                // Matching is by identity, so the link group is set only on the exact MapInfo
                // instance stored under this expression; an equal but different object is left
                // alone.
                if (info == mapInfo) {
                    mapInfo.setLinkGroup(linkGroup);
                    break;
                }
            }
        }
        return;
    }

    private HashMap getMapAssocItems() {
        return mapAssocItems;
    }

    public String getUseMap() {
        return useMap;
    }

    public void setUseMap(String useMap) {
        this.useMap = useMap;
    }

    public void setUseColor(boolean useColor) {
        this.useColor = useColor;
    }

    public String getColorMapId() {
        return colorMapId;
    }

    public void setColorMapId(String colorMapId) {
        this.colorMapId = colorMapId;
    }

    public String getScriptBlockText() {
        return scriptBlockText;
    }

    public void setScriptBlockText(String scriptBlockText) {
        this.scriptBlockText = scriptBlockText;
    }

    public void setScriptUseThreeColors(boolean scriptUseThreeColors) {
        this.scriptUseThreeColors = scriptUseThreeColors;
    }

    public Element addMapAssociation(Element parent, String expression, String areaid, boolean processingAreaElement, MapInfo mapInfo) {
        Element mapAssociation = OutputElementUtilities.generateCjvElement("map-association");
        parent.addContent(mapAssociation);
        // A fresh id for each association, made from colorMapId plus "-region-", ties this
        // association to its map-color-region and to later label lookups.
        String linkGroup = OutputElementUtilities.generateId(getColorMapId() + "-region-");

        /*
         * Associates this map-association with the entry it's using.
         * Need to update the linkGroup for mapInfo.
         * If there's no mapInfo being passed in,
         * add default attributes to the map association.
         */
        if (mapInfo == null) {
            // With no MapInfo the association gets fixed defaults: colour 0x0, no variable colour,
            // property ~color.
            mapAssociation.setAttribute("original-color", "0x0");
            mapAssociation.setAttribute("has-variable-color", "false");
            mapAssociation.setAttribute("property", "~color");
        }
        else {
            // This stores the link group generated above on the MapInfo, so createMapColorRegion
            // can later write the same value.
            updateLinkGroupForMapInfoEntry(expression,mapInfo,linkGroup);
            if (mapInfo.getProperty() != null) {
                mapAssociation.setAttribute("property", mapInfo.getProperty());
            }
            if (mapInfo.getColor() != null) {
                mapAssociation.setAttribute("variable-color", mapInfo.getColor());
                mapAssociation.setAttribute("original-color", mapInfo.getColor());
            }
            // has-variable-color is true whenever a MapInfo is given, even one with no colour.
            mapAssociation.setAttribute("has-variable-color", "true");
        }

        mapAssociation.setAttribute("expression", expression);
        mapAssociation.setAttribute("link-group", linkGroup);
        mapAssociation.setAttribute("label-color", "0x0");
        mapAssociation.setAttribute("label-font-size", "12");
        mapAssociation.setAttribute("raster-tolerance", "4");
        mapAssociation.setAttribute("vector-tolerance", "5");
        mapAssociation.setAttribute("auto-label-line", "false");
        mapAssociation.setAttribute("work-independently", "false");
        mapAssociation.setAttribute("text-alignment", "0");

        Element labelLineJoints = OutputElementUtilities.generateCjvElement("label-line-joints");
        mapAssociation.addContent(labelLineJoints);

        // Only associations for area elements are recorded under areaid; those records are what
        // the lookup methods below read.
        if (processingAreaElement) {
            Object existing = mapAssocItems.get(areaid);
            List mapAssocByAreaid = new ArrayList();
            if (existing != null) {
                mapAssocByAreaid = (List) existing;
            }
            mapAssocByAreaid.add(new MapAssociationInfo(expression, linkGroup));
            mapAssocItems.put(areaid, mapAssocByAreaid);
        }
        return mapAssociation;
    }

    public String getCommonLinkId(String areaid) {
        // Expects associations already recorded for this areaid by addMapAssociation; the first
        // non-null entry decides the result.
        List mapAssocList = (List) getMapAssocItems().get(areaid);
        MapAssociationInfo mapAssocInfo = null;
        String linkGroup = null;
        Iterator iterator = mapAssocList.iterator();
        while (iterator.hasNext()) {
            mapAssocInfo = (MapAssociationInfo) iterator.next();
            if (mapAssocInfo != null) {
                linkGroup = mapAssocInfo.getLinkGroup();
                // Returns only the part after the last '-'; for example, a link group ending in
                // "-region-7" gives "7".
                return linkGroup.substring((linkGroup.lastIndexOf("-") + 1));
            }
        }
        return linkGroup;
    }

    public String getMapAssocExpression(String areaid) {
        // Same lookup as getCommonLinkId, but it returns the first entry's expression.
        List mapAssocList = (List) getMapAssocItems().get(areaid);
        MapAssociationInfo mapAssocInfo = null;
        String expression = null;
        Iterator iterator = mapAssocList.iterator();
        while (iterator.hasNext()) {
            mapAssocInfo = (MapAssociationInfo) iterator.next();
            if (mapAssocInfo != null) {
                expression = mapAssocInfo.getExpression();
                return expression;
            }
        }
        return expression;
    }

    public String createMapAssocForImageAreaLabel(String areaid, Element parentContext) {
        MapAssociationInfo mapAssocInfo = null;
        ArrayList mapAssocList = (ArrayList) getMapAssocItems().get(areaid);
        if (mapAssocList != null && mapAssocList.size() > 0) {
            // Each recorded association serves one image-area label: the first one not yet used is
            // marked and its link group returned, so two recorded entries answer the first two
            // calls.
            for (int i=0; i < mapAssocList.size(); i++) {
                mapAssocInfo = (MapAssociationInfo)mapAssocList.get(i);
                if (!mapAssocInfo.isImageAreaLabelProcessed()) {
                    mapAssocInfo.setImageAreaLabelProcessed(true);
                    mapAssocList.set(i, mapAssocInfo);
                    mapAssocItems.put(areaid, mapAssocList);
                    return mapAssocInfo.getLinkGroup();
                }
            }
            // Once every recorded association has served a label, a new label-only association is
            // built from the first entry's expression. Passing false keeps it out of
            // mapAssocItems, so the recorded list does not grow.
            mapAssocInfo = (MapAssociationInfo)mapAssocList.get(0);
            Element mapAssociation = addMapAssociation(parentContext, mapAssocInfo.getExpression(), areaid, false, null);
            mapAssociation.setAttribute("has-label", "true");
            mapAssociation.setAttribute("has-navigation-region", "false");
            mapAssociation.setAttribute("has-variable-color", "false");
            return mapAssociation.getAttributeValue("link-group");
        }
        else {
            // No association is recorded for this area, so there is nothing to label.
            return null;
        }
    }

    /*
     * Method to iterate through all of the map-info-items.
     * For each map-info-item, a map-association is generated.
     * Each map-info-item has an expression that ties it to possibly
     * multiple primitives.
     */
    public boolean createMapAssocForMapInfoAttributeItems(Element parentContext) {
        HashMap mapInfoItems = getMapInfoItems();
        String expression;
        // HashMap iteration order is unspecified, so the associations are not generated in the
        // order of the colormap string.
        Iterator iterator = mapInfoItems.entrySet().iterator();
        Map.Entry entry;
        while (iterator.hasNext()) {
            entry = (Map.Entry) iterator.next();
            expression = (String) entry.getKey();
            // setMapInfo stores only non-null expressions, so entries it added never take this
            // exit; if one did, associations already appended to parentContext would stay.
            if (expression == null) {
                return false;
            }
            List mapInfoByExpression = (List) entry.getValue();
            Iterator infoIterator = mapInfoByExpression.iterator();
            while (infoIterator.hasNext()) {
                MapInfo mapInfo = (MapInfo) infoIterator.next();
                // With a null areaid and processingAreaElement false these associations are not
                // recorded by area, but addMapAssociation still writes the link group onto
                // mapInfo.
                Element mapAssociation = addMapAssociation(parentContext, expression, null, false, mapInfo);
                mapAssociation.setAttribute("has-navigation-region", "false");
            }
        }
        return true;
    }


    public void createMapColorRegion(Element parentContext) {
        if (scriptBlockText == null) {
            // No action if there is no scriptBlockText defined.
            return;
        }
        HashMap mapInfoItems = getMapInfoItems();
        String expression;
        Iterator iterator = mapInfoItems.entrySet().iterator();
        Map.Entry entry;
        while (iterator.hasNext()) {
            entry = (Map.Entry) iterator.next();
            expression = (String) entry.getKey();
            if (expression != null) {
                    /*
                     * Each item/mapInfo entry should have its own map-color-region.
                     */
                    List mapInfoByExpression = (List) entry.getValue();
                    Iterator infoIterator = mapInfoByExpression.iterator();
                    while (infoIterator.hasNext()) {
                        MapInfo mapInfo = (MapInfo)infoIterator.next();
                        Element mapColorRegion = OutputElementUtilities.generateCjvElement("map-color-region");
                        parentContext.addContent(mapColorRegion);
                        // The link group is there when addMapAssociation has already stored one on
                        // this MapInfo, which ties the colour region to that association.
                        String temp = mapInfo.getLinkGroup();
                        if (temp != null) {
                            mapColorRegion.setAttribute("link-group", temp);
                        }
                        temp = mapInfo.getColor();
                        if (temp != null) {
                            mapColorRegion.setAttribute("color", temp);
                        }
                        if (expression != null) {
                            mapColorRegion.setAttribute("expression",expression);
                        }
                        temp = mapInfo.getProperty();
                        if (temp != null) {
                            mapColorRegion.setAttribute("property", temp);
                        }
                        StringBuffer userDefinedExpression = new StringBuffer();
                        // Example for expression E: with three colours the result is
                        // "$E$==1?'#FFFFFF':$E$==0?'#A8A8A8':'#FFFFFF'", otherwise
                        // "$E$==1?'#FFFFFF':'#C0C0C0'".
                        if (scriptUseThreeColors) {
                            userDefinedExpression.append("$");
                            userDefinedExpression.append(expression);
                            userDefinedExpression.append("$==1?'#FFFFFF':$");
                            userDefinedExpression.append(expression);
                            userDefinedExpression.append("$==0?'#A8A8A8':'#FFFFFF'");
                        }
                        else {
                            userDefinedExpression.append("$");
                            userDefinedExpression.append(expression);
                            userDefinedExpression.append("$==1?'#FFFFFF':'#C0C0C0'");
                        }
                        mapColorRegion.setAttribute("user-defined-expression", userDefinedExpression.toString());
                    }
            }
        }
    }



    public boolean setHrefInfo(String href) {
        // Each call replaces the previous href; the result tells whether HrefInfo found an
        // expression in it.
        hrefInfo = new HrefInfo(href);
        if (hrefInfo.getExpression() != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public String getHrefInfoExpression() {
        String expression = null;
        if (hrefInfo != null) {
            expression = hrefInfo.getExpression();
        }
        return expression;
    }

    /*
     * Method to set the attributes on the map-navigation-region element.
     */
    public boolean setNavigationRegionAttributes(Element mapNavigationRegion) {
        // Must follow setHrefInfo, since hrefInfo starts null; with no expression nothing is
        // written and false is returned.
        if (hrefInfo.getExpression() == null) {
            return false;
        }
        mapNavigationRegion.setAttribute("expression", hrefInfo.getExpression());

        // Optional parts are written only when HrefInfo parsed them, so absent parts leave no
        // attribute.
        if (hrefInfo.getAction() != null) {
            mapNavigationRegion.setAttribute("action", hrefInfo.getAction());
        }
        if (hrefInfo.getActionCategory() != null) {
            mapNavigationRegion.setAttribute("action-category", hrefInfo.getActionCategory());
        }
        if (hrefInfo.getInstance() != null) {
            mapNavigationRegion.setAttribute("instance", hrefInfo.getInstance());
        }
        if (hrefInfo.getFacet() != null) {
            mapNavigationRegion.setAttribute("facet", hrefInfo.getFacet());
        }
        return true;
    }

}
