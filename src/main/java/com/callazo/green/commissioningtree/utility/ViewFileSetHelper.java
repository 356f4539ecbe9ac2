package com.callazo.green.commissioningtree.utility;

import com.callazo.green.commissioningtree.record.ViewRecord;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.AuditSuppressor;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.JspFileInfo;
import com.callazo.green.core.pagebuilders.ViewFileInfo;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.core.pagebuilders.ViewInfoCache;
import com.callazo.green.core.utility.OptimizeDownloadSettings;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ViewFileSetHelper
{
    /**
     * File names containing this text are left out of getAllViews.
     */
    private static final String IGNORED_NAME = "vti_cnf";

    final File viewsDir = new File(Core.getSystemDirectory(), "views");
    final File jspsDir = new File(Core.getSystemDirectory(), "graphics" + File.separator + "lvl5");

    /**
     * Get the available views as reported by the ViewHelper.
     *
     * @param forNode the node that is being set for views (used for default download)
     * @return list of view records for available view files
     */
    public List<ViewRecord> getAvailableViews(CoreNode forNode)
    {
        // Entries are untyped and cast one by one; invalid ones are skipped.
        List viewFileList = ViewHelper.getAvailViewFilesAsListWait(null);
        List<ViewRecord> rval = new ArrayList<>(viewFileList.size());
        boolean downloadableDefault = isDownloadedByDefault(forNode);
        for (Object o : viewFileList)
        {
            ViewHelper.AvailableViewInfo vi = (ViewHelper.AvailableViewInfo) o;
            if (vi.isValid())
                rval.add(makeRecordFromInfo(vi, downloadableDefault));
        }

        return rval;
    }

    @NotNull
    private ViewRecord makeRecordFromInfo(ViewHelper.AvailableViewInfo vi, boolean downloadableDefault)
    {
        ViewRecord rec;
        ActionSetFileInfo info;
        rec = new ViewRecord();
        info = vi.getInfo();
        rec.filePath = getFilePathFromInfo(info);
        // Only the first action of a file's info is used for the record.
        rec.displayName = info.getActionInfo().get(0).getDisplayName();
        rec.category = info.getActionInfo().get(0).getActionCategory();
        rec.instance = info.getActionInfo().get(0).getActionInstance();
        rec.isDefault = false;
        rec.isDownloadable = downloadableDefault;
        return rec;
    }

    @NotNull
    private static String getFilePathFromInfo(ActionSetFileInfo info)
    {
        // Separators are normalized to '/', so for example "sub\a.view" on Windows becomes
        // "sub/a.view".
        return info.getNameRelativeToHomeDirectory().replace(File.separatorChar, '/');
    }

    /**
     * Get full list of view file names
     *
     * @return list of view file names
     */
    public List<String> getAllViews()
    {
        File[] viewFiles = ViewInfoCache.getAvailableSystemFiles("views", new FileFilter(){
            @Override
            public boolean accept(File file)
            {
                return ViewHelper.isViewFile(file);
            }
        }, true);

        File[] graphicsFiles = ViewInfoCache.getAvailableSystemFiles("graphics" + File.separator + "lvl5", new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return ViewHelper.isGraphicFile(file);
            }
        });
        List<String> viewFilenames = new ArrayList<>(viewFiles.length + graphicsFiles.length);
        filterFiles(viewFiles, viewFilenames);
        filterFiles(graphicsFiles, viewFilenames);

        return viewFilenames;
    }

    /**
     * Get all views attached to this device
     *
     * @param node the device node to get attached views for
     * @return all views attached to this device
     */
    public List<ViewRecord> getAttachedViews(CoreNode node)
    {
        ActionSetFileManager fileManager = new ActionSetFileManager(node);
        return getAttachedViews(fileManager);
    }

    /**
     * Get all views attached to this device
     *
     * @param actionSetFileManager the action file manager for the node to get attached views for
     * @return all views attached to this device
     */
    public List<ViewRecord> getAttachedViews(ActionSetFileManager actionSetFileManager)
    {
        ActionInfo defaultAction = actionSetFileManager.getDefaultActionInfo("graphics", "lvl5");
        // With no default action, instances are compared to "", so any view with an empty instance
        // is marked default.
        String defaultInstance = defaultAction == null ? "" : defaultAction.getActionInstance();

        List<ViewRecord> rval = new ArrayList<>();
        List<ActionSetFileInfo> attachedViewInfoList = getAttachedViewFiles(actionSetFileManager);
        for (ActionSetFileInfo info : attachedViewInfoList)
        {
            if (isView(info))
            {
                ViewRecord rec = new ViewRecord();
                rec.filePath = getFilePathFromInfo(info);
                rec.displayName = info.getActionInfo().get(0).getDisplayName();
                rec.category = info.getActionInfo().get(0).getActionCategory();
                rec.instance = info.getActionInfo().get(0).getActionInstance();
                rec.isDefault = rec.instance.equals(defaultInstance);
                rec.isDownloadable = info.isDownloadable();
                rval.add(rec);
            }
        }

        return rval;
    }

    /**
     * Get the full list of attached files, which may include files that are not views
     *
     * @param actionSetFileManager manager for the node whose attached view files should be fetched
     * @return the full list of attached view files
     */
    public List<ActionSetFileInfo> getAttachedViewFiles(ActionSetFileManager actionSetFileManager)
    {
        return actionSetFileManager.getFiles();
    }

    /**
     * Check if the action file info is a view or JSP page
     * @param actionFileInfo the info to check
     * @return true if it is a view or JSP page
     */
    public static boolean isView(ActionSetFileInfo actionFileInfo)
    {
        // Needs an actual file plus a view or JSP info type; other attached files are ignored.
        return actionFileInfo.getFile() != null && ((Object) actionFileInfo instanceof ViewFileInfo || (Object) actionFileInfo instanceof JspFileInfo);
    }

    private void filterFiles(File[] files, List<String> fileNames)
    {
        if (files != null)
        {
            for (File file : files)
            {
                String fileName = file.getName();
                if (!fileName.contains(IGNORED_NAME))
                    fileNames.add(file.getName());
            }
        }
    }

    /**
     * Set views attached to device
     * @param node the device to set attached views for
     * @param views the list of attached views
     * @throws CJException if failed to attach
     */
    public void setAttachedViews(CoreNode node, List<ViewRecord> views) throws CJException
    {
        // Null means leave views unchanged, while an empty list removes all of them.
        if (views == null)
            return;

        // Single-view products reject more than one view before anything is changed.
        if (views.size() > 1 && CoreProduct.doesSingleViewAssignment())
            throw new CJException("Products does not support multiple views");

        // The suppressor is closed after the save; change details are still added to the session's
        // audit log through auditChange.
        try(AuditSuppressor ignored = new AuditSuppressor(node.getSession()))
        {
            ActionSetFileManager fileManager = new ActionSetFileManager(node);

            List<ViewRecord> oldViews = getAttachedViews(node);
            boolean changedAnything = false;

            // Compare incoming view list with the existing view list
            //   if a view matches exactly, then do nothing for it
            //   else
            //      does an existing view have the same file path?
            //        if so, update its changed values and remove it from the oldViews list
            //      otherwise add it as a new view
            //   delete any remaining views that are not in the new list
            for (ViewRecord view : views)
            {
                // Exact matches rely on ViewRecord equality and are consumed so they are neither
                // updated nor deleted.
                if (!oldViews.remove(view))
                {
                    changedAnything = true;
                    Optional<ViewRecord> match = oldViews.stream().filter(viewRecord -> viewRecord.filePath.equals(view.filePath)).findFirst();
                    if (match.isPresent())
                    {
                        // This view will be updated in the ActionFileSet.
                        ViewRecord oldView = match.get();
                        // Removed so the matched old view is not deleted in the leftover pass.
                        oldViews.remove(oldView);
                        updateView(fileManager, view, oldView);
                    }
                    else
                    {
                        // This view will be added to the ActionFileSet
                        addView(fileManager, view);
                    }
                }
            }

            // These are the leftover views from the oldViews, these will need to be removed from the ActionFileSet
            for (ViewRecord oldView : oldViews)
            {
                deleteView(fileManager, oldView);
                changedAnything = true;
            }

            // Validation and save happen only when something changed, so an unchanged list writes
            // nothing.
            if (changedAnything)
            {
                fileManager.validate();
                fileManager.save();
            }
        }
        catch (CJInvalidFileException e)
        {
            // File errors are rewrapped as CJException, keeping the cause.
            throw new CJException("Cannot set views: " + e.getMessage(), e);
        }
    }

    private void deleteView(ActionSetFileManager fileManager, ViewRecord oldView) throws CJInvalidFileException
    {
        File viewFile = getFileForViewRelativePath(oldView.filePath);
        fileManager.remove(viewFile);
        auditChange(fileManager, "Deleted view "+viewFile.getName());
    }

    private void addView(ActionSetFileManager fileManager, ViewRecord view) throws CJInvalidFileException
    {
        File viewFile = getFileForViewRelativePath(view.filePath);
        ActionSetFileInfo fileInfo = fileManager.add(viewFile);

        // The new file's first action is filled from the record and its action is set to
        // "graphics".
        ActionInfo actionInfo = fileInfo.getActionInfo().get(0);
        actionInfo.setDisplayName(view.displayName);
        actionInfo.setActionCategory(view.category);
        actionInfo.setActionInstance(view.instance);
        actionInfo.setAction("graphics");
        fileInfo.setDownloadable(view.isDownloadable);
        // Only a true default is written; a new file keeps whatever default value add gives it
        // otherwise.
        if (view.isDefault)
        {
            // 7 is the default-view field
            fileManager.changeValue(Boolean.toString(view.isDefault), ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, actionInfo);
        }
        auditChange(fileManager, "Added view "+viewFile.getName());
    }

    private void auditChange(ActionSetFileManager fileManager, String auditDetail)
    {
        AuditLog auditLog = fileManager.getLocationCoreNode().getSession().getAuditLog();
        if (auditLog != null)
            auditLog.addDetail(auditDetail);
    }

    private void updateView(ActionSetFileManager fileManager, ViewRecord view, ViewRecord oldView) throws CJInvalidFileException
    {
        File file = getFileForViewRelativePath(view.filePath);
        // Changes are applied to the first action of the file found by the new record's path,
        // which equals the old one's path.
        ActionSetFileInfo fileInfo = fileManager.findFileInfo(file);
        ActionInfo actionInfo = fileInfo.getActionInfo().get(0);

        // field ids: 3 display name, 4 action instance, 2 action category, 7 default view
        if (!view.displayName.equals(oldView.displayName))
        {
            fileManager.changeValue(view.displayName, ActionSetFileManager.DISPLAY_NAME, actionInfo);
            auditChange(fileManager,
                    file.getName()+" .display-name changed from \""+oldView.displayName+"\" to \""+view.displayName+"\"");
        }
        if (!view.instance.equals(oldView.instance))
        {
            fileManager.changeValue(view.instance, ActionSetFileManager.ACTION_INSTANCE, actionInfo);
            auditChange(fileManager,
                    file.getName()+" .action-instance from \""+oldView.instance+"\" to \""+view.instance+"\"");
        }
        if (!view.category.equals(oldView.category))
        {
            fileManager.changeValue(view.category, ActionSetFileManager.ACTION_CATEGORY, actionInfo);
            auditChange(fileManager,
                    file.getName()+" .action-category from \""+oldView.category+"\" to \""+view.category+"\"");
        }
        if (view.isDownloadable != oldView.isDownloadable)
        {
            fileInfo.setDownloadable(view.isDownloadable);
            auditChange(fileManager,
                    file.getName()+" .downloadable changed from \""+oldView.isDownloadable+"\" to \""+view.isDownloadable+"\"");
        }
        if (view.isDefault != oldView.isDefault)
        {
            fileManager.changeValue(Boolean.toString(view.isDefault), ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, actionInfo);
            auditChange(fileManager,
                    file.getName()+" default view set to "+view.isDefault);
        }            
    }

    /**
     * Get the system file (in <system-home>/views or <system-home>/graphics/lvl5) for the given relative path
     * @param relativePath the relative path to find a system file
     * @return the system file for the given relative path
     * @throws CJInvalidFileException if the file path results in a file that is not a descendant of the system view directories,
     *                                or if the file does not exist
     */
    @NotNull
    public File getFileForViewRelativePath(String relativePath) throws CJInvalidFileException
    {
        File baseDir = viewsDir;
        // A ".jsp" path resolves under graphics/lvl5, any other path under views.
        if (relativePath.endsWith(".jsp"))
            baseDir = jspsDir;

        File viewFile = new File(baseDir, relativePath);

        // Rejects paths such as "../x.view" that resolve outside the base directory.
        if (!CJFileUtils.isDescendantOfFile(baseDir, viewFile))
            throw new CJInvalidFileException("Invalid view location '" + relativePath + "'");

        if (!viewFile.exists())
            throw new CJInvalidFileException("View file does not exist '" + relativePath + "'");

        return viewFile;
    }

    /**
     * Check if this node should be downloaded by default
     * @param node the node to check default download state
     * @return true if node should be downloaded by default
     */
    public boolean isDownloadedByDefault(CoreNode node)
    {
        // The feature setting is the fallback when optimization is off, the node is not a
        // programmable controller, or no device is found.
        boolean download = Feature.ViewDownloadDefault.isSupported();

        try
        {
            OptimizeDownloadSettings viewSettings = new OptimizeDownloadSettings();
            // Assumes findMyDevice returns a hardware device and findMySite a site node; other
            // types make the casts throw.
            if (viewSettings.isOptimizationSupported() && viewSettings.isProgrammableController((CoreHWDevice)node.findMyDevice()))
            {
                CoreSiteNode site = (CoreSiteNode) node.findMySite();
                download = viewSettings.isDownloadProgrammableViews(site);
            }
        }
        catch(CoreNotFoundException we)
        {
            // keep the feature default
        }
        return download;
    }

}
