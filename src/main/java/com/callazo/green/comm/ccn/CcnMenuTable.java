package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A menu table (type 153) of a CCN device: a tree of menu items, each either a submenu or a
 * reference to a table (type, instance and POC instance). Its block 1 lists the items (a chosen
 * layout): for each its position, the position of the submenu holding it (0 for the top), table
 * type (2), table instance, POC instance and text (16); an item that holds others is a submenu.
 */
public class CcnMenuTable extends CcnTable
{
    /**
     * One item of a menu.
     */
    public static class CcnMenuItem
    {
        private final int menuItemPosition;
        private final String text;
        private final int tableType;
        private final int tableInstance;
        private final int pocTableInstance;
        private final List<CcnMenuItem> subMenu;

        /** A reference to a table. */
        public CcnMenuItem(int menuItemPosition, String text, int tableType, int tableInstance, int pocTableInstance)
        {
            this.menuItemPosition = menuItemPosition;
            this.text = text;
            this.tableType = tableType;
            this.tableInstance = tableInstance;
            this.pocTableInstance = pocTableInstance;
            // A null subMenu is what marks a table reference; hasSubMenu depends on it.
            this.subMenu = null;
        }

        /** A submenu. */
        public CcnMenuItem(int menuItemPosition, String text, List<CcnMenuItem> subMenu)
        {
            this.menuItemPosition = menuItemPosition;
            this.text = text;
            this.tableType = 0;
            this.tableInstance = 0;
            this.pocTableInstance = 0;
            // Copied, so later changes to the caller's list do not show.
            this.subMenu = new ArrayList<CcnMenuItem>(subMenu);
        }

        public int getMenuItemPosition()
        {
            return menuItemPosition;
        }

        public String getText()
        {
            return text;
        }

        public boolean hasSubMenu()
        {
            return subMenu != null;
        }

        public List getSubMenu()
        {
            return subMenu != null ? Collections.unmodifiableList(subMenu) : Collections.emptyList();
        }

        public int getTableType()
        {
            return tableType;
        }

        public int getTableInstance()
        {
            return tableInstance;
        }

        public int getPocTableInstance()
        {
            return pocTableInstance;
        }
    }

    private List<CcnMenuItem> items;

    public CcnMenuTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int element, int instance)
    {
        super(service, header, bus, element, instance);
    }

    public synchronized void setMenuItemList(List<CcnMenuItem> items)
    {
        // Copied; setting it also stops uploadTable from reading.
        this.items = new ArrayList<CcnMenuItem>(items);
    }

    /**
     * Reads the menu from the device, unless it is already known.
     */
    public synchronized void uploadTable() throws CJException
    {
        if (items != null)
            return;
        int[] count = new int[1];
        CcnBuffer buffer = readBlock(DEFINITION_BLOCK, count);
        List<int[]> entries = new ArrayList<int[]>();
        List<String> texts = new ArrayList<String>();
        try
        {
            for (int i = 0; i < count[0]; i++)
            {
                // Fields in layout order: position, holding position, type (2 bytes), instance,
                // POC instance. Array initializers evaluate left to right, so e[0] to e[4] follow
                // this read order.
                entries.add(new int[] { buffer.decodeByte(), buffer.decodeByte(), buffer.decodeShort(), buffer.decodeByte(), buffer.decodeByte() });
                // The text follows its item's fields, so it must be read after them.
                texts.add(CcnClientHelper.decodeText(buffer, 16));
            }
        }
        catch (CommException e)
        {
            throw new CcnException("Malformed menu table " + getName() + ": " + e.getMessage(), e);
        }
        // Assigned only after the whole block decodes and the tree is built, so a failed read
        // leaves items null and a later call retries.
        items = menuItems(0, entries, texts);
    }

    /** Returns the items held by the given position (0: the top), in table order. */
    private static List<CcnMenuItem> menuItems(int parent, List<int[]> entries, List<String> texts)
    {
        List<CcnMenuItem> menu = new ArrayList<CcnMenuItem>();
        for (int i = 0; i < entries.size(); i++)
        {
            int[] e = entries.get(i);
            // Position 0 is the top, so an item at position 0 would hold the top; such items are
            // skipped.
            if (e[1] != parent || e[0] == 0)
                continue;
            // Items that share a position each get every item held by that position.
            List<CcnMenuItem> subMenu = menuItems(e[0], entries, texts);
            // An item holding nothing is a table reference, even if its table type is 0.
            if (subMenu.isEmpty())
                menu.add(new CcnMenuItem(e[0], texts.get(i), e[2], e[3], e[4]));
            else
                menu.add(new CcnMenuItem(e[0], texts.get(i), subMenu));
        }
        return menu;
    }

    /** Returns the top-level items of the menu. */
    public synchronized List getMenuItemList()
    {
        return items != null ? Collections.unmodifiableList(items) : Collections.emptyList();
    }
}
