package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJDuplicateFileException;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.OptimizeDownloadSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewFileUpdateHelper
{
	/**
	 * Returns the removable view files of the given UI type held by the file manager.
     * @param uiType deskstat/lvl5 vs. touch/wap
	 * @return a list of view files
	 */
    public static List<ActionSetFileInfo> getAttachedViewFilesByUiType(ActionSetFileManager fileManager, UiType uiType)
	{
		ArrayList files = (ArrayList) fileManager.getFiles();
		List<ActionSetFileInfo> attachedFiles = new ArrayList<ActionSetFileInfo>();
		for(int i=0; i < files.size(); i++)
		{
			ActionSetFileInfo fileInfo = (ActionSetFileInfo)files.get(i);
			if(fileInfo.canRemove() && getUiType(fileInfo) == uiType)
			{
				attachedFiles.add(fileInfo);
			}
		}
		return attachedFiles;
	}

    public static ActionSetFileInfo getSingleAttachedViewFile(CoreNode node)
	{
		ActionSetFileManager fileManager = new ActionSetFileManager(node);
        List attachedFilesList = getAttachedViewFilesByUiType(fileManager, UiType.lvl5);

		// Normally only exactly one attached lvl5 view counts; with single view assignment, the
		// first of several is used.
		if(attachedFilesList.size() == 1 || (attachedFilesList.size() > 0 && CoreProduct.doesSingleViewAssignment() ))
		{
			return (ActionSetFileInfo)attachedFilesList.get(0);
		}
		return null;
	}
	

	public static String getSingleAttachedViewKey(CoreNode node)
	{
		ActionSetFileInfo latestFileInfo = getSingleAttachedViewFile(node);
		return getViewKey(latestFileInfo);
	}

	/**
	 * A null file info gives a null key.
	 */
	public static String getViewKey(ActionSetFileInfo fileInfo)
	{
		if(fileInfo != null)
			return CJFileType.view.getHelper().createStringFromFile(fileInfo.getFile());
		return null;
	}

	private static ActionSetFileInfo replaceSingleViewOfType(ActionSetFileManager fManager, UiType uiType, File viewFile, boolean downloadable) throws CJException
	{
		// Old views of this UI type are removed without saving; the one save happens after the add
		// and the validate, so the change is stored only once it is valid.
		removeAttachedViews(fManager, uiType, false);
		// Add the view file into the fileManager
		ActionSetFileInfo addedFileInfo = fManager.add(viewFile);
		addedFileInfo.setDownloadable(downloadable);
		// Assumes the added file has at least one action info.
		ActionInfo addedActionInfo = addedFileInfo.getActionInfo().get(0);
		// put the added view in the default action category
		addedActionInfo.setActionCategory("default");

		fManager.validate();
		fManager.save();

		return addedFileInfo;
	}

	private static ActionSetFileInfo replaceSingleViewOfType(CoreNode location, UiType uiType, File viewFile) throws CJException
	{
		ActionSetFileManager fManager = new ActionSetFileManager(location);
		// The feature default applies unless the device is a programmable controller, whose site
		// setting decides instead; a missing device or site keeps the default.
		boolean downloadable = Feature.ViewDownloadDefault.isSupported();
		try
		{
			if(new OptimizeDownloadSettings().isProgrammableController((CoreHWDevice)location.findMyDevice()))
			{
				downloadable = new OptimizeDownloadSettings().isDownloadProgrammableViews((CoreSiteNode)location.findMySite());
			}
		}
		catch (CoreNotFoundException e)
		{
			// parent site may not exist
		}
		return replaceSingleViewOfType(fManager, uiType, viewFile, downloadable);
	}

	/**
	 * Replace the views of the specified type on each node in the target list
	 * with a single copy of the specified view.
	 *
	 * @param targetList the nodes to update
     * @param uiType deskstat/lvl5 vs. touch/wap
	 * @param viewFile the file to add
	 * @throws CJException if a problem was encountered replacing the views of that type
	 */
    public static void replaceSingleViewOfTypeForAll(List<CoreNode> targetList, UiType uiType, File viewFile) throws CJException
	{
        // Nodes are updated one by one; a failure stops the loop, leaving earlier nodes already
        // changed.
        for(CoreNode targetNode: targetList)
		{
            replaceSingleViewOfType(targetNode, uiType, viewFile);
		}
	}

	/**
	 * Remove the views of the type specified from the fileManager passed in. A single view
	 * of that type is removed; several are all removed only when CoreProduct.doesSingleViewAssignment()
	 * is true, otherwise nothing is removed.
	 *
	 * @param fManager the file manager encapsulating the files present on the site or device specified.
     * @param uiType deskstat/lvl5 vs. touch/wap
	 * @param save whether to save the file manager afterwards
	 * @throws CJException if a problem is encountered
	 */
    public static void removeAttachedViews(ActionSetFileManager fManager, UiType uiType, boolean save) throws CJException
	{
    	List<ActionSetFileInfo> attachedViews = getAttachedViewFilesByUiType(fManager, uiType);
    	ActionSetFileInfo viewToRemove = null;
    	switch(attachedViews.size())
    	{
			case 0:
				viewToRemove = null;
				break;
			case 1:
				viewToRemove = attachedViews.get(0);
				break;
			// With several views and no single view assignment, nothing is removed.
			default:
				if(CoreProduct.doesSingleViewAssignment())
				{
					for(int i=0; i < attachedViews.size(); i++)
					{
						fManager.remove(attachedViews.get(i).getFile());
					}
				}
    	}
    	if(viewToRemove != null)
    	{
    		fManager.remove(viewToRemove.getFile());
    	}
    	if(save)
    		fManager.save();
	}

	/**
	 * Each target is saved on its own; a target that already has the file is skipped without
	 * saving.
	 */
	public static void addViewTo(File viewFile, List<CoreNode> targets) throws CJException
	{
		for(CoreNode target : targets)
		{
			ActionSetFileManager fManager = new ActionSetFileManager(target);
			try
			{
				fManager.add(viewFile);
				fManager.save();
			}
			catch(CJDuplicateFileException dme)
			{
				// already attached -- nothing to do
			}
		}
	}

	/**
	 * A failure on one target is swallowed so the others still sync; the caller is not told which
	 * targets failed.
	 */
	public static void synchronizeViewChanges(List<CoreNode> targets, List<File>add, List<File>delete, List<File>change, ActionSetFileManager template)
	{
		for(CoreNode coreNode : targets)
		{
			try
			{
				synchronizeViewChanges(coreNode, add, delete, change, template);
			}
			catch(CJException e)
			{
				// ignore any single failure
			}
		}
	}

	private static void synchronizeViewChanges(CoreNode location, List<File>add, List<File>delete, List<File>change, ActionSetFileManager template) throws CJException
	{
		// Removes run before adds, so a file listed in both delete and add ends up attached again.
		ActionSetFileManager fManager = new ActionSetFileManager(location);
		// do removes
		for(File viewFile : delete)
		{
			fManager.remove(viewFile);
		}

		// do adds
		for(File viewFile : add)
		{
			ActionSetFileInfo templateFileInfo = template.findFileInfo(viewFile);
			try
			{
				fManager.add(templateFileInfo);
				// if the template marks it as the default view, check the default view check-box
				if(templateFileInfo.getActionInfo().size() > 0 && isDefaultView(template, templateFileInfo))
				{
					fManager.changeValue(Boolean.toString(true), ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, templateFileInfo.getActionInfo().get(0));
				}
			}
			catch(CJDuplicateFileException dme)
			{
				// already attached -- sync its settings with the template
			   synchronizeFileInfo(viewFile, templateFileInfo, fManager, isDefaultView(template, templateFileInfo));
			}
			catch(CJInvalidFileException inval)
			{
				// skip invalid files
			}
		}
		//changes
		for(File viewFile : change)
		{
			ActionSetFileInfo templateFileInfo = template.findFileInfo(viewFile);
			synchronizeFileInfo(viewFile, templateFileInfo, fManager, isDefaultView(template, templateFileInfo));
		}
		fManager.save();
	}

	private static void synchronizeFileInfo(File viewFile, ActionSetFileInfo templateFileInfo, ActionSetFileManager fManager, boolean defaultView)
	{
		ActionSetFileInfo existingFileInfo = fManager.findFileInfo(viewFile);
		// Files that cannot be removed are left as they are.
		if(existingFileInfo != null && existingFileInfo.canRemove())
		{
			try
			{
				if(existingFileInfo.getActionInfo().size() > 0)
				{
					boolean existingDefaultView = Boolean.toString(true).equals(fManager.getValue(ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, existingFileInfo.getActionInfo().get(0)));
					if(existingDefaultView != defaultView)
					{
						fManager.changeValue(Boolean.toString(defaultView), ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, existingFileInfo.getActionInfo().get(0));
					}
				}
				existingFileInfo.setDownloadable(templateFileInfo.isDownloadable());
				// Column 3 gets the display name, 2 the action category and 4 the action instance.
				// Any failure stops the remaining steps but is swallowed, so a sync may be
				// partial.
				ActionInfo templateInfo = templateFileInfo.getActionInfo().get(0);
				ActionInfo existingInfo = existingFileInfo.getActionInfo().get(0);
				fManager.changeValue(templateInfo.getDisplayName(), ActionSetFileManager.DISPLAY_NAME, existingInfo);
				fManager.changeValue(templateInfo.getActionCategory(), ActionSetFileManager.ACTION_CATEGORY, existingInfo);
				fManager.changeValue(templateInfo.getActionInstance(), ActionSetFileManager.ACTION_INSTANCE, existingInfo);
			}
			catch(Exception ig)
			{
				// ignore and just do as much sync as we can
			}
		}
	}

	private static boolean isDefaultView(ActionSetFileManager fileManager, ActionSetFileInfo fileInfo)
	{
		return fileInfo.getActionInfo().size() > 0 && Boolean.toString(true).equals(fileManager.getValue(ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, fileInfo.getActionInfo().get(0)));
	}

    public static File getViewsRootDir()
    {
        return new File(Core.getSystemDirectory(), "views" + File.separator + "graphics");
    }

    public enum UiType { lvl5, wap }

    /**
     * An unreadable file or one without "wap" support counts as lvl5.
     */
    public static UiType getUiType(File viewFile)
    {
        try
        {
            ActionSetFileInfo fileInfo = ActionSetFileInfo.getFileInfo(viewFile);
            if(fileInfo.getSupportedUiString().contains("wap"))
                return UiType.wap;
        }
        catch (CJInvalidFileException e)
        {}
        return UiType.lvl5; // default is lvl5
    }

    public static UiType getUiType(ActionSetFileInfo viewFileInfo)
    {
        if(viewFileInfo.getSupportedUiString().contains("wap"))
            return UiType.wap;
        return UiType.lvl5;
    }
}
