/*
 * Describes one JSP page file as an action set of the JSP process type. Built from a file on disk,
 * it gets a single graphics view and a flag to generate resources. Built from a stored core node,
 * it gets one action per child of type 48 and no flag. updateFileNode writes the actions back into
 * a child named "jsp", generateDisplay converts resources while the flag is set, and refresh sets
 * it again.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.utility.ConvertResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JspFileInfo extends ActionSetFileInfo
{
    private static final CJTrace trace = new CJTrace(JspFileInfo.class);

    /**
     * Cleared by the node constructor when any stored view's action is not "graphics"; nothing
     * sets it back.
     */
    private boolean canRemove = true;
    private boolean needsResourcesGenerated = false;
    /**
     * Records whether the file was missing when this object was built; it is not rechecked later.
     */
    private boolean phantom;

    /**
     * Construct a new JspFileInfo from a file.
     */
    JspFileInfo(File file)
    {
        // The file name must contain a dot with at least one character before it; otherwise the
        // substring or charAt calls below throw.
        this.file = file;
        phantom = !file.exists();

        List<ActionInfo> actionInfoList = new ArrayList<ActionInfo>(1);

        JspActionInfo info = new JspActionInfo("graphics",
                "default",
                "default",
                "view",
                PlatformUtility.makePortablePath(file), false, "lvl5");

        // default display name
        StringBuffer fileName = new StringBuffer(file.getName().substring(0, file.getName().lastIndexOf('.')));
        // Only the first letter is upper-cased, so "boiler_room.jsp" gives the display name
        // "Boiler_room".
        fileName.setCharAt(0, Character.toUpperCase(fileName.charAt(0)));
        info.setDisplayName(fileName.toString());

        // The action instance is derived from the file name without its extension
        String referenceName = file.getName().substring(0, file.getName().lastIndexOf('.'));
        info.setActionInstance( ActionInfo.fixUpReferenceName(referenceName));

        actionInfoList.add(0, info);
        setActionInfo(actionInfoList);

        needsResourcesGenerated = true;        
    }

    JspFileInfo(CoreNode fileNode)
    {
        file = PlatformUtility.getFileFromPortablePath(fileNode.getValueString());
        phantom = !file.exists();
        // A new ActionInfo is made for each child, so each list entry keeps its own child's values.
        ActionInfo actionInfo = new JspActionInfo();
        // Starts empty; each type-48 child below adds its own entry through addActionInfoElement.
        setActionInfo(new ArrayList<ActionInfo>(1));

        Iterator iterator = fileNode.getChildrenByType((short) 48).iterator();

        while (iterator.hasNext())
        {
            CoreNode viewInfoNode = (CoreNode) iterator.next();
            actionInfo = new JspActionInfo();

            String uiTypeStr = viewInfoNode.getAttribute(CoreNode.UITYPE);

            // Every child must carry an ACTION attribute, since action.equals is called on it
            // further down.
            String action = viewInfoNode.getAttribute(CoreNode.ACTION);

            actionInfo.setBaseUrl(fileNode.getValueString());
            actionInfo.addUiType(uiTypeStr);
            actionInfo.setAction(action);

            String category = viewInfoNode.getAttribute(CoreNode.ACTION_CATEGORY);
            if (category == null)
                category = "default";
            actionInfo.setActionCategory(category);

            String instance = viewInfoNode.getAttribute(CoreNode.ACTION_INSTANCE);
            if (instance == null)
                instance = "default";
            String displayName = viewInfoNode.getDisplayName();
            // A view with no display name of its own takes the display name of
            // /defs/ui/instances/default.
            if (displayName == null)
            {
                displayName = viewInfoNode.getSession().getExpectedNode("/defs/ui/instances/default").getDisplayName();
            }

            actionInfo.setActionInstance(instance);
            actionInfo.setFacet(viewInfoNode.getAttribute(CoreNode.FACET));
            actionInfo.setDisabled(viewInfoNode.getBooleanAttribute(CoreNode.DISABLED));
            actionInfo.setHidden(false);
            actionInfo.setDisplayName(displayName);

            addActionInfoElement(actionInfo);

            // Can't remove the file if one of its views is not graphics
            if (!action.equals("graphics"))
                canRemove &= false;
        }
        // With no type-48 children the list stays empty and the trace prints the instance created
        // before the loop.
        if (trace.detail)
            trace.info("Creating JspFileInfo with "+actionInfo.toString()+" canRemove="+canRemove());

        // Stored files do not convert resources until refresh sets this flag.
        needsResourcesGenerated = false;
    }

    @Override
    public ActionSetFileInfo.ProcessType getType()
    {
        return ActionSetFileInfo.TYPE_JSP;
    }

    @Override
    public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException
    {
        try
        {
            fileNode.setValueString(PlatformUtility.makePortablePath(getFile()));
            fileNode.setAttribute(CoreNode.PROCESS_TYPE, ActionSetFileInfo.TYPE_JSP.toString());

            Iterator iterator = getActionInfo().iterator();
            while (iterator.hasNext())
            {
                ActionInfo actionInfo = (ActionInfo) iterator.next();

                // Every action writes into the same "jsp" child, created if missing, so with
                // several actions the last one's values remain. Only the first UI type is stored,
                // and each action needs at least one.
                CoreNode viewInfoNode;
                try
                {
                    viewInfoNode = fileNode.getChild("jsp");
                }
                catch (CoreNotFoundException e)
                {
                    viewInfoNode = fileNode.createChild((short) 48, "jsp");
                }

                viewInfoNode.setAttribute(CoreNode.ACTION, actionInfo.getAction());
                viewInfoNode.setAttribute(CoreNode.ACTION_CATEGORY, actionInfo.getActionCategory());
                viewInfoNode.setAttribute(CoreNode.ACTION_INSTANCE, actionInfo.getActionInstance());
                viewInfoNode.setDisplayName(actionInfo.getDisplayName());
                viewInfoNode.setAttribute(CoreNode.FACET, actionInfo.getFacet());

                viewInfoNode.setAttribute(CoreNode.UITYPE, (String) actionInfo.getUiTypes().get(0));

                if (trace.detail)
                    trace.info("Added " + getFile().getPath());
            }
        }
        catch (CJDataValueException e)
        {
            // The data exception's message is kept, but the exception is not passed as cause.
            throw new CJInvalidFileException("Failed to set a string attribute " + e.getMessage());
        }
    }

    /**
     * The actionInfo argument is ignored: every action is backed by the child named "jsp", and
     * CoreNotFoundException escapes when that child is absent.
     */
    @Override
    public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode fileNode) throws CoreNotFoundException
    {
        //noinspection UnnecessaryLocalVariable
        CoreNode node = fileNode.getChild("jsp");
        return node;
    }

    @Override
    public void generateDisplay()
            throws PageNotMadeException
    {
        try
        {
            // Only the first action is examined, and only a "graphics" action triggers conversion
            // for the file's base name. The flag is not cleared here, so each later call converts
            // again.
            if (needsResourcesGenerated)
            {
                ActionInfo actInfo = getActionInfo().get(0);

                if (actInfo.getAction().equals("graphics"))
                {
                    String baseFileName = getFile().getName().substring(0, getFile().getName().lastIndexOf('.'));
                    if (baseFileName != null)
                    {
                        trace.info("Creating resource files for: \"" + getFile().getPath() + "\".");
                        ConvertResources.convertResourcesForUITypes(baseFileName, true);
                    }
                }
            }
        }
        catch (CJException e)
        {
            // Conversion failures are logged with the cause and rethrown as PageNotMadeException
            // carrying only the message.
            String msg = "Cannot create resource files for \"" + getFile().getPath() + "\". " + e;
            trace.error(msg, e);
            throw new PageNotMadeException(msg);
        }
    }

    @Override
    public void refresh()
    {
        needsResourcesGenerated = true;
    }

    @Override
    public boolean canRemove()
    {
        return canRemove;
    }

    @Override
    public String getNameRelativeToHomeDirectory()
    {
        // Returns the bare file name, with no directory part.
        return file.getName();
    }

	@Override
	public boolean isPhantom()
	{
		return phantom;
	}
}
