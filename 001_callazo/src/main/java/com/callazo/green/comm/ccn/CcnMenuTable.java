package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A menu table (type 153) of a CCN device: a tree of menu items, each either a submenu or a
 * reference to a table (type, instance and POC instance). Reading it from the device is refused
 * (the block layout is not known); items given with {@link #setMenuItemList} are used.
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
        this.items = new ArrayList<CcnMenuItem>(items);
    }

    public synchronized void uploadTable() throws CJException
    {
        if (items == null)
            throw CcnClientHelper.unknownFormat("menu table decoding");
    }

    /** Returns the top-level items of the menu. */
    public synchronized List getMenuItemList()
    {
        return items != null ? Collections.unmodifiableList(items) : Collections.emptyList();
    }
}
