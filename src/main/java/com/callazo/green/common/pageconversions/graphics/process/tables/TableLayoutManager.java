package com.callazo.green.common.pageconversions.graphics.process.tables;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Preprocesses table elements before layout: misplaced nested rows and cells are moved up to their
 * proper parents, the contents of panel tables are moved to an overlay, and one {@link Layout} is
 * registered per table.
 */

public class TableLayoutManager implements ITableLayoutManager {
    /**
     * Keyed by the table element itself, so a table is registered at most once and later calls
     * return the same Layout.
     */
    private Map layouts = new HashMap();

    @Override
    public void handleInitialProcessing(Element table) {
        initProcessing(table);
    }

    /**
     * Returns null for anything that isn't a table and when building the Layout throws; the tree
     * is still changed before registration, so a failed table keeps its fixed-up rows and moved
     * panel contents.
     */
    Layout initProcessing(Element table) {
        if ("table".equals(InputElementUtilities.getExtendedElementName(table))) {
            // Rows must be unnested before the panel check, which expects exactly three tr
            // children.
            fixUpTable(table);
            removePanelContents(table);
            try {
                return registerTable(table);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Rows are fixed first, then cells are fixed within each row of the corrected row list.
     */
    private void fixUpTable(Element table) {
        fixUpTableElementChildren(table, "tr");
        List rows = table.getChildren("tr");
        Iterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            fixUpTableElementChildren((Element) iterator.next(), "td");
        }
    }

    /*
     * Pulls child table elements out of their parents, and places them into the table element, so
     * that they have the right parents, for rows, and then for cells in those rows.
     */
    private void fixUpTableElementChildren(Element tableElementEntity, String childrenType) {
        // The sublist is live, so nested elements inserted right after their parent are visited later in this loop
        // and their own nested children are lifted too.
        List childEntities = tableElementEntity.getChildren(childrenType);
        for (int i = 0; i < childEntities.size(); i++) {
            Element childEntity = (Element) childEntities.get(i);
            List subChildEntities = childEntity.getChildren(childrenType);
            // A copy is needed because removing from the parent changes the live child list being
            // iterated.
            List copySubChildEntities = new ArrayList();
            copySubChildEntities.addAll(subChildEntities);

            Iterator iterator = copySubChildEntities.iterator();
            while (iterator.hasNext()) {
                Element subChild = (Element) iterator.next();
                childEntity.removeContent(subChild);
            }
            // Inserting right after the parent keeps document order; for rows A(B, C) the result
            // is A, B, C.
            tableElementEntity.addContent(tableElementEntity.indexOf(childEntity) + 1, copySubChildEntities);
        }
    }

    /**
     * Only a panel whose middle cell is not already the single blank image is changed, so running
     * twice makes no second overlay.
     */
    private void removePanelContents(Element table) {
        TableUtilities util = new TableUtilities();
        if (util.isTablePanel(table)) {
            Element middleCell = util.getMiddlePanelCell(table);
            if (!util.hasImageChildPanelPart(middleCell)) {
                // Do the transformation for the input XML to move the contents to an overlay and set up the cell for panel output
                List middleCellChildren = middleCell.removeContent(); // Content gets removed from the JDOM
                // Assumes the table has an element parent; a table at the document root would fail
                // here.
                Element panelParent = (Element) table.getParent();
                Element newChildParent = new Element("div");
                panelParent.addContent(newChildParent);
                newChildParent.setAttribute("style", "top: 20; left: 20;");
                newChildParent.addContent(middleCellChildren);
                // The middle cell gets a blank panel image sized like the panel's parent
                Element newImageChild = new Element("img");

                // Width and height come from the parent's inline style, for example "height: 200;
                // width: 300" gives an image 300 by 200; each missing value falls back to 160 high
                // or 260 wide.
                String panelParentStyle = panelParent.getAttributeValue("style");
                String height = null;
                String width = null;
                if (panelParentStyle != null) {
                    Map styleComponents = StyleUtilities.parsePropertyString(panelParentStyle);

                    if (styleComponents.containsKey("height"))
                        height = (String) styleComponents.get("height");
                    if (styleComponents.containsKey("width"))
                        width = (String) styleComponents.get("width");
                }
                // use defaults
                if (height == null)
                    height = "160";
                if (width == null)
                    width = "260";

                newImageChild.setAttribute("src", "../../../_common/lvl5/includes/symbols/common/pnl_blank.gif");
                newImageChild.setAttribute("height", height);
                newImageChild.setAttribute("width", width);
                middleCell.addContent(newImageChild);
            }
        }
    }

    private Layout registerTable(Element table) {
        if (!layouts.keySet().contains(table))
            layouts.put(table, Layout.getInstance(table, this));

        return (Layout) layouts.get(table);
    }

}
