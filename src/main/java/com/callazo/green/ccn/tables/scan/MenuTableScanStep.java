/*
 * Rebuilds the driver's menu tree from the device's menu tables. The old menu nodes are the type
 * 617 children whose reference name contains "menuitem". New nodes are cloned from the menuitem or
 * table_ref definitions and nested by createMenuChildren, which recurses once for each submenu
 * level.
 */
package com.callazo.green.ccn.tables.scan;

import com.callazo.green.comm.ccn.CcnMenuTable;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

class MenuTableScanStep extends TableScanManager.TableScanStep
{
    private static final String MENUITEM_DEF = "/defs/master/carrier/menuitem";
    private static final String TABLE_REF_DEF = "/defs/master/carrier/table_ref";

    MenuTableScanStep(TableScanContext context)
    {
        super("Discovering Menu Tables", context);
    }

    void deleteExistingTables() throws CoreDatabaseException
    {
        List children = context.getDriver().getChildrenByType((short) 617);
        Iterator iter = children.iterator();
        while(iter.hasNext())
        {
            CoreNode node = (CoreNode)iter.next();
            // Because of this name filter, any type 617 child whose reference name lacks
            // "menuitem" stays in place.
            if(node.getReferenceName().indexOf("menuitem") != -1)
                node.delete();
        }
    }

    void createTables() throws CJException
    {
        long startTime = System.currentTimeMillis();
        for (Object table : tables)
        {
            CcnMenuTable lt = (CcnMenuTable)table;
            lt.uploadTable();
            context.traceGeneral("Creating menu table nodes ... ");
            // The top-level items of every menu table are attached directly to the driver node.
            createMenuChildren(context.getDriver(), lt.getMenuItemList());
            context.log("Created menu structure. ");
        }
        context.printOutTimestamp(startTime, " to create (db) " + tables.size() + " menu tables");

    }

    void getTablesOutOfDevice() throws CJException
    {
        tables = context.getMenuTables();
    }

    /**
     * Builds depth-first. An item with a submenu becomes a menuitem node, and its children are
     * built beneath it before the next sibling is handled. Any other item becomes a table_ref
     * leaf. Both kinds are named menuitem_ followed by the item's position.
     */
    private void createMenuChildren(CoreNode root, List listOfmi) throws CJException
    {
        Iterator iter = listOfmi.iterator();
        while(iter.hasNext())
        {
            CcnMenuTable.CcnMenuItem mi = (CcnMenuTable.CcnMenuItem) iter.next();
            if (mi.hasSubMenu())
            {
                String refName = "menuitem_" + mi.getMenuItemPosition();
                CoreNode menuNode = makeNode(root, MENUITEM_DEF, refName, mi.getText());
                context.traceDetail("Completed adding node " + menuNode + ".");
                createMenuChildren(menuNode, mi.getSubMenu());
            }
            else
            {
                String refName = "menuitem_" + mi.getMenuItemPosition();
                CoreNode menuNode = makeNode(root, TABLE_REF_DEF, refName, mi.getText());
                context.traceDetail("Completed adding node " + menuNode + ".");
                // A leaf stores the table type, instance and POC instance that it points at,
                // alongside its display name.
                menuNode.setDisplayName(mi.getText());
                menuNode.setIntAttribute(CoreNode.TABLE_TYPE, mi.getTableType());
                menuNode.setIntAttribute(CoreNode.INSTANCE_NUMBER, mi.getTableInstance());
                menuNode.setIntAttribute(CoreNode.POC_INSTANCE, mi.getPocTableInstance());
            }
        }
    }
}
