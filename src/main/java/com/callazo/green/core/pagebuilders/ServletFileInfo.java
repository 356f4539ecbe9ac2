package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for driver graphics files (same as ActionSetFileInfo, but with canRemove always returning false).
 */
public class ServletFileInfo extends ActionSetFileInfo
{
    private final static CJTrace trace = new CJTrace(ServletFileInfo.class);

    /**
     * Construct FileInfo with a single action info for a new file.
     *
     * @param file source file
     */
    ServletFileInfo(File file)
    {
        this.file = file;
        List actionInfoList = new ArrayList(1);
        ServletActionInfo info = new ServletActionInfo("graphics", "default",
                "default",
                "view", (file == null) ? "" : file.getAbsolutePath(), false, "lvl5");
        info.setDisplayName("SERVLET");
        // A null file is handled when building the URL, but this line then throws
        // NullPointerException, so the file must not be null.
        String referenceName = file.getName();
        // The file name becomes the action instance after fixUpReferenceName.
        info.setActionInstance(ActionInfo.fixUpReferenceName(referenceName));
        actionInfoList.add(0, info);

        setActionInfo(actionInfoList);
    }

    @SuppressWarnings("unchecked")
    ServletFileInfo(CoreNode fileNode)
    {
        file = PlatformUtility.getFileFromPortablePath(fileNode.getValueString());
        // A new ActionInfo object is made for each view info node, so each list entry keeps
        // its own node's values.
        ActionInfo actionInfo = new ServletActionInfo();
        setActionInfo(new ArrayList(1));
        // the view info children of the file node
        List<CoreNode> viewInfoNodes = fileNode.getChildrenByType((short) 48);
        for(CoreNode viewInfoNode : viewInfoNodes)
        {
            actionInfo = new ServletActionInfo();
            String uiTypeStr = viewInfoNode.getAttribute(CoreNode.UITYPE);
            String action = viewInfoNode.getAttribute(CoreNode.ACTION);
            actionInfo.setBaseUrl(fileNode.getValueString());
            actionInfo.addUiType(uiTypeStr);
            actionInfo.setAction(action);
            String category = viewInfoNode.getAttribute(CoreNode.ACTION_CATEGORY);
            // A missing category or instance falls back to "default".
            if(category == null)
                category = "default";
            actionInfo.setActionCategory(category);

            String instance = viewInfoNode.getAttribute(CoreNode.ACTION_INSTANCE);
            if(instance == null)
                instance = "default";
            String displayName = viewInfoNode.getDisplayName();

            // A view info with no display name of its own takes the name of the default UI
            // instance node.
            if(displayName == null)
                displayName = viewInfoNode.getSession().getExpectedNode(
                        "/defs/ui/instances/default").getDisplayName();

            actionInfo.setActionInstance(instance);
            actionInfo.setFacet(viewInfoNode.getAttribute(CoreNode.FACET));
            actionInfo.setDisabled(viewInfoNode.getBooleanAttribute(CoreNode.DISABLED));
            // Servlet action infos are never hidden, whatever the node says.
            actionInfo.setHidden(false);

            actionInfo.setDisplayName(displayName);
            addActionInfoElement(actionInfo);
        }

        if(trace.detail)
            trace.info("Creating JspFileInfo with " + actionInfo.toString() + " canRemove=" + this.canRemove());
    }

    /**
     * Always returns TYPE_SERVLET since it is a servlet file.
     *
     * @return TYPE_SERVLET
     */
    @Override
    public ProcessType getType()
    {
        return TYPE_SERVLET;
    }

    /**
     * Does nothing; the file node is left unchanged.
     *
     * @param fileNode the file node
     */
    @Override
    public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException
    {
    }

    /**
     * Returns the jsp child of the file node
     *
     * @param actionInfo ViewInfo object
     * @param fileNode   file node this View info belongs to
     * @return the jsp child of the file node
     * @throws CoreNotFoundException if the file node has no jsp child
     */
    @Override
    public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode fileNode) throws CoreNotFoundException
    {
        return fileNode.getChild("jsp");
    }

    /**
     * Create the destination file in Green Core
     *
     * @throws PageNotMadeException PageNotMadeException
     */
    @Override
    public void generateDisplay() throws PageNotMadeException
    {
        //file is already in display directory, don't need to do anything
    }

    /**
     * Does nothing since the input and output files are the same.
     */
    @Override
    public void refresh()
    {
        //do nothing
    }

    /**
     * Always returns false (which means you couldn't remove the file)
     */
    @Override
    public boolean canRemove()
    {
        return false;
    }


    /**
     * Returns an empty string since the file name relative to home directory isn't available.
     *
     * @return an empty string since the file name relative to home directory isn't available
     */
    @Override
    public String getNameRelativeToHomeDirectory()
    {
        return "";
    }

}
