/*
 * Declares what a page's map manager offers. Setters take the page's usemap, colormap id, script
 * block text and color settings. The create and add methods write map association, color region
 * and navigation region elements under a given parent element. setHrefInfo and
 * getHrefInfoExpression carry an area's href target.
 */
package com.callazo.green.common.pageconversions.graphics.process.maps;

import org.jdom.Element;

/**
 * Collects the colormap and navigation map data of a page and writes the map elements.
 */
public interface IColorMapManager {

    boolean shouldLabelWorkIndependently(String expression, String areaid);

    void setMapInfo(String mapValues);

    String getUseMap();

    void setUseMap(String useMap);

    void setUseColor(boolean useColor);

    String getColorMapId();

    void setColorMapId(String colorMapId);

    String getScriptBlockText();

    void setScriptBlockText(String scriptBlockText);

    void setScriptUseThreeColors(boolean scriptUseThreeColors);

    Element addMapAssociation(Element parent, String expression, String areaid, boolean processingAreaElement, MapInfo mapInfo);

    String getCommonLinkId(String areaid);

    String getMapAssocExpression(String areaid);

    String createMapAssocForImageAreaLabel(String areaid, Element parentContext);

    boolean createMapAssocForMapInfoAttributeItems(Element parentContext);

    void createMapColorRegion(Element parentContext);

    boolean setHrefInfo(String href);

    String getHrefInfoExpression();

    boolean setNavigationRegionAttributes(Element mapNavigationRegion);
}
