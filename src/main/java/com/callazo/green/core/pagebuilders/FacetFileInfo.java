package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.PlatformUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * An action file in an action set: each of its actions is a facet of an action instance defined under /defs/ui/instances.
 */
public class FacetFileInfo extends ActionSetFileInfo
{
    private final static CJTrace trace = new CJTrace(FacetFileInfo.class);

    /**
     * Reads the file and its actions (one per view info child) from a FILE node.
     */
    FacetFileInfo(CoreNode fileNode)
    {
        file = PlatformUtility.getFileFromPortablePath(fileNode.getValueString());
        // One action per view info child, added in child order.
        setActionInfo(new ArrayList(1));
        List<CoreNode> viewInfoNodes = fileNode.getChildrenByType((short) 48);
        for (CoreNode viewInfoNode : viewInfoNodes)
        {
            ActionInfo actionInfo = new JspActionInfo();
            // Every action gets the file node's own portable path as its base URL.
            actionInfo.setBaseUrl(fileNode.getValueString());
            actionInfo.addUiType(viewInfoNode.getAttribute(CoreNode.UITYPE));
            actionInfo.setAction(viewInfoNode.getAttribute(CoreNode.ACTION));
            String category = viewInfoNode.getAttribute(CoreNode.ACTION_CATEGORY);
            // A missing category or instance is stored as "default".
            actionInfo.setActionCategory(category == null ? "default" : category);
            String instance = viewInfoNode.getAttribute(CoreNode.ACTION_INSTANCE);
            actionInfo.setActionInstance(instance == null ? "default" : instance);
            actionInfo.setFacet(viewInfoNode.getAttribute(CoreNode.FACET));
            actionInfo.setDisabled(viewInfoNode.getBooleanAttribute(CoreNode.DISABLED));
            // Never hidden; only disabled comes from the node.
            actionInfo.setHidden(false);
            String displayName = viewInfoNode.getDisplayName();
            // With no display name of its own, the action takes that of the default instance.
            if (displayName == null)
                displayName = viewInfoNode.getSession().getExpectedNode("/defs/ui/instances/default").getDisplayName();
            actionInfo.setDisplayName(displayName);
            addActionInfoElement(actionInfo);
        }
        if (trace.detail)
            trace.info("Creating FacetFileInfo for " + file + " with " + getActionInfo().size() + " actions");
    }

    @Override
    public ProcessType getType()
    {
        return TYPE_ACTION;
    }

    @Override
    public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException
    {
        try
        {
            // Writes the path back in portable form and marks the node as an action file.
            fileNode.setValueString(PlatformUtility.makePortablePath(getFile()));
            fileNode.setAttribute(CoreNode.PROCESS_TYPE, TYPE_ACTION.toString());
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
        // The first child with the same action, instance and facet wins, compared with same().
        for (CoreNode viewInfoNode : fileNode.getChildrenByType((short) 48))
        {
            if (same(actionInfo.getAction(), viewInfoNode.getAttribute(CoreNode.ACTION))
                && same(actionInfo.getActionInstance(), viewInfoNode.getAttribute(CoreNode.ACTION_INSTANCE))
                && same(actionInfo.getFacet(), viewInfoNode.getAttribute(CoreNode.FACET)))
                return viewInfoNode;
        }
        throw new CoreNotFoundException("No view info for " + actionInfo + " under " + fileNode.getFullPath());
    }

    private static boolean same(String a, String b)
    {
        // Null-safe equality: two nulls match, a null and a value do not.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The definition node of an action instance (/defs/ui/instances/&lt;instance&gt;).
     *
     * @throws CoreNotFoundException if the system defines no such instance
     */
    public CoreNode getInstanceDefNode(CoreDataSession session, String actionInstance) throws CoreNotFoundException
    {
        // The instance name is the child name, e.g. "default" gives /defs/ui/instances/default.
        return session.getExpectedNode("/defs/ui/instances").getChild(actionInstance);
    }

    @Override
    public void generateDisplay()
    {
        // the actions point at existing pages; nothing is generated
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
        return file == null ? "" : file.getName();
    }
}
