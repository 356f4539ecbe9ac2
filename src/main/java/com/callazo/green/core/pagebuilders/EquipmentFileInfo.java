package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentPageMaker;
import com.callazo.green.core.ui.PlatformUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * A control program or driver file in an action set: its pages (logic, properties, status, parameters) are built by EquipmentPageMaker when the equipment is built, so the file is never removed or rebuilt from here.
 */
public class EquipmentFileInfo extends ActionSetFileInfo
{
    private final static CJTrace trace = new CJTrace(EquipmentFileInfo.class);

    /**
     * Reads the file from a FILE node; its actions are the pages EquipmentPageMaker made for the
     * equipment whose action set holds the node.
     */
    EquipmentFileInfo(CoreNode fileNode)
    {
        file = PlatformUtility.getFileFromPortablePath(fileNode.getValueString());
        // An empty list is set first, so the file ends up with no actions if its pages cannot be
        // found.
        setActionInfo(new ArrayList(1));
        try
        {
            // The grandparent of the FILE node is cast to the equipment node; any other node type
            // fails the cast, which is not caught here.
            List<ActionInfo> pages = EquipmentPageMaker.getActionInfoForEquipment((CoreEquipmentNode) fileNode.getParent().getParent());
            for (ActionInfo page : pages)
            {
                // A page without a display name takes that of the default action instance.
                if (page.getDisplayName() == null)
                    page.setDisplayName(fileNode.getSession().getExpectedNode("/defs/ui/instances/default").getDisplayName());
            }
            addActionInfo(pages);
        }
        catch (CoreNotFoundException e)
        {
            // Only logged: the file is still made, without actions.
            trace.error("Cannot find the pages of the equipment of " + fileNode.getFullPath(), e);
        }
        if (trace.detail)
            trace.info("Creating EquipmentFileInfo for " + file + " with " + getActionInfo().size() + " actions");
    }

    @Override
    public ProcessType getType()
    {
        return TYPE_EQUIPMENT;
    }

    @Override
    public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException
    {
        try
        {
            // Writes the path back in portable form and marks the node as an equipment file.
            fileNode.setValueString(PlatformUtility.makePortablePath(getFile()));
            fileNode.setAttribute(CoreNode.PROCESS_TYPE, TYPE_EQUIPMENT.toString());
        }
        catch (CJDataValueException e)
        {
            // The data error becomes a file error; only its message is kept.
            throw new CJInvalidFileException("Failed to set a string attribute " + e.getMessage());
        }
    }

    /**
     * The view info child of the file node that holds the action (same action, instance and
     * facet).
     */
    @Override
    public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode fileNode) throws CoreNotFoundException
    {
        // The first child that matches is returned.
        for (CoreNode viewInfoNode : fileNode.getChildrenByType((short) 48))
        {
            if (same(actionInfo.getAction(), viewInfoNode.getAttribute(CoreNode.ACTION))
                && same(actionInfo.getActionInstance(), viewInfoNode.getAttribute(CoreNode.ACTION_INSTANCE))
                && same(actionInfo.getFacet(), viewInfoNode.getAttribute(CoreNode.FACET)))
                return viewInfoNode;
        }
        throw new CoreNotFoundException("No view info for " + actionInfo + " under " + fileNode.getFullPath());
    }

    /**
     * Null-safe equality: two nulls match, a null and a value do not.
     */
    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void generateDisplay()
    {
        // the equipment pages are made when the equipment is built (EquipmentPageMaker)
    }

    @Override
    public void refresh()
    {
        // the pages of the file are kept up to date where the file is built
    }

    @Override
    public boolean canRemove()
    {
        // Always false, so this file is never removed from the action set here.
        return false;
    }

    @Override
    public String getNameRelativeToHomeDirectory()
    {
        // Just the file name without directories, or empty when there is no file.
        return file == null ? "" : file.getName();
    }
}
