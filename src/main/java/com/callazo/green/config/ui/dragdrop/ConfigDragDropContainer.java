package com.callazo.green.config.ui.dragdrop;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * What a drag out of a site builder tree carries: only the type of the tree it started in. The
 * dragged nodes stay in the drag-and-drop editor of ConfigTreeDnDManager.
 */
public class ConfigDragDropContainer implements Transferable
{
    public static final DataFlavor CONFIG_TREE_FLAVOR =
            new DataFlavor(ConfigDragDropContainer.class, "Site builder tree nodes");

    private static final DataFlavor[] FLAVORS = {CONFIG_TREE_FLAVOR};

    /**
     * The tree type of the tree the drag started in.
     */
    public int treeType;

    public DataFlavor[] getTransferDataFlavors()
    {
        // A copy, so a caller cannot change the shared flavor array.
        return FLAVORS.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return CONFIG_TREE_FLAVOR.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
    {
        if (!isDataFlavorSupported(flavor))
            throw new UnsupportedFlavorException(flavor);
        // The container itself is the transfer data; the drop side reads treeType from it and
        // takes the dragged nodes from the editor.
        return this;
    }
}
