/*
 * Captures one view's settings from an action set file: instance, display name, category, action,
 * default flag, downloaded state, whether download marking can be edited, and the file itself. The
 * main constructor reads these from the file's first action through the action set file manager,
 * and the copy constructor duplicates every field. equals and hashCode cover the settings and the
 * file, while isEquivalent leaves out downloaded state so views can be matched first and their
 * download states compared separately. validate checks a file through the manager and turns
 * version mismatches into fatal errors or warnings.
 */
package com.callazo.green.config.foundation.services.graphics;

import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.io.File;

public class ViewInfo {

    /**
     * The file's name relative to the home directory; toString returns it, and it plays no part in
     * equals, isEquivalent or hashCode.
     */
    private String toString;

    private File viewFile;
    protected String instance;
    protected String displayName;
    protected boolean isDefault;
    protected String category;
    protected String action;
    protected boolean isDownloaded;
    /**
     * Whether the file's downloadable flag can be edited; equals, isEquivalent and hashCode all
     * ignore it.
     */
    private boolean supportsMarkingForDownload;

    public ViewInfo(ActionSetFileInfo viewFileInfo, ActionSetFileManager actionSetFileManager)
    {
        toString = viewFileInfo.getNameRelativeToHomeDirectory();
        initializeFields(viewFileInfo, actionSetFileManager);
    }

    /**
     * Copies every field; the File object itself is shared with the source view.
     */
    public ViewInfo(ViewInfo viewInfo)
    {
        toString = viewInfo.toString;
        instance = viewInfo.instance;
        displayName = viewInfo.displayName;
        isDefault = viewInfo.isDefault;
        category = viewInfo.category;
        action = viewInfo.action;
        isDownloaded = viewInfo.isDownloaded;
        viewFile = viewInfo.viewFile;
        this.supportsMarkingForDownload = viewInfo.supportsMarkingForDownload;
    }

    /**
     * Instance, default flag and action are each read in their own try block. A failure there
     * prints a stack trace and leaves that field at its previous value (null or false on a new
     * object) while the remaining fields are still read. The display name and category reads are
     * not wrapped, so an exception from either ends initialization.
     */
    void initializeFields(ActionSetFileInfo actionSetFileInfo, ActionSetFileManager actionSetFileManager)
    {
        ActionInfo actionInfo = obtainActionInfo(actionSetFileInfo);
        try
        {
        instance = actionSetFileManager.getValue(ActionSetFileManager.ACTION_INSTANCE, actionInfo);
        }
        catch(Exception e){e.printStackTrace();}

        displayName = actionSetFileManager.getValue(ActionSetFileManager.DISPLAY_NAME, actionInfo); // get displayName
        category = actionInfo.getActionCategory();
        try
        {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
            // including null, gives false.
            isDefault = Boolean.parseBoolean(actionSetFileManager.getValue(ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, actionInfo));
        }
        catch(Exception e){e.printStackTrace();}
        try
        {
        action =  actionSetFileManager.getValue(ActionSetFileManager.ACTION, actionInfo);
        }
        catch(Exception e){e.printStackTrace();}

        isDownloaded = actionSetFileInfo.isDownloadable();
        viewFile = actionSetFileInfo.getFile();
        supportsMarkingForDownload = actionSetFileInfo.canEditDownloadable();
    }

    public File getFile() {
        return viewFile;
    }

    public String toString()
    {
        return toString;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getInstance()
    {
    	return instance;
    }

    /**
     * Only the first action of the file is used to describe the view.
     */
    ActionInfo obtainActionInfo(ActionSetFileInfo actionSetFileInfo) {
        return actionSetFileInfo.getActionInfo().get(0);
    }

    /**
     * Uses the file info the manager already holds for this view's file, and loads it from the
     * file only when the manager returns null. If either call throws CJInvalidFileException, the
     * stack trace is printed and null is returned.
     */
    ActionSetFileInfo obtainActionSetFileInfo(ActionSetFileManager actionSetFileManager) {
        ActionSetFileInfo actionSetFileInfo = null;
        try
        {
            actionSetFileInfo = actionSetFileManager.findFileInfo(viewFile);
            if(actionSetFileInfo == null)
                actionSetFileInfo = ActionSetFileInfo.getFileInfo(viewFile, false);
        }
        catch(CJInvalidFileException e){e.printStackTrace();}
        return actionSetFileInfo;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public boolean supportsMarkingForDownload() {
        return supportsMarkingForDownload;
    }

    /**
     * String fields are compared null-safely, so a null action, category, display name or instance
     * matches only a null on the other side. hashCode uses the same fields.
     */
    public boolean equals(Object o) {
        // Requires exactly the same class, so an instance of a subclass never equals a plain
        // ViewInfo.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewInfo otherViewInfo = (ViewInfo) o;

        if (isDefault != otherViewInfo.isDefault) return false;
        if (isDownloaded != otherViewInfo.isDownloaded) return false;
        if (action != null ? !action.equals(otherViewInfo.action) : otherViewInfo.action != null) return false;
        if (category != null ? !category.equals(otherViewInfo.category) : otherViewInfo.category != null) return false;
        if (displayName != null ? !displayName.equals(otherViewInfo.displayName) : otherViewInfo.displayName != null) return false;
        if (instance != null ? !instance.equals(otherViewInfo.instance) : otherViewInfo.instance != null) return false;
        if (viewFile != null ? !viewFile.equals(otherViewInfo.viewFile) : otherViewInfo.viewFile != null) return false;

        return true;
    }

    /**
     * Compares declarative fields and file for equivalency.
     * It does not compare downloaded state.
     */
    public boolean isEquivalent(ViewInfo otherViewInfo) {
        // There is no class check here, so any ViewInfo subclass can be equivalent.
        if (otherViewInfo == null) return false;

        if (isDefault != otherViewInfo.isDefault) return false;
        if (action != null ? !action.equals(otherViewInfo.action) : otherViewInfo.action != null) return false;
        if (category != null ? !category.equals(otherViewInfo.category) : otherViewInfo.category != null) return false;
        if (displayName != null ? !displayName.equals(otherViewInfo.displayName) : otherViewInfo.displayName != null) return false;
        if (instance != null ? !instance.equals(otherViewInfo.instance) : otherViewInfo.instance != null) return false;
        if (viewFile != null ? !viewFile.equals(otherViewInfo.viewFile) : otherViewInfo.viewFile != null) return false;

        return true;
    }

    /**
     * Combines the same seven values that equals compares, counting null as 0 and booleans as 1 or
     * 0, and multiplies by 31 at each step, so equal views always hash alike. A view whose fields
     * are all null or false hashes to 0.
     */
    public int hashCode() {
        int result;
        result = (viewFile != null ? viewFile.hashCode() : 0);
        result = 31 * result + (instance != null ? instance.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (isDefault ? 1 : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (action != null ? action.hashCode() : 0);
        result = 31 * result + (isDownloaded ? 1 : 0);
        return result;
    }

    /**
     * Manager validation runs first, and any exception it throws becomes an error carrying its
     * message. Only a file that passes is checked for a version mismatch, which gives a Fatal
     * error when showVersionMismatchError is true and a Warning otherwise. Null means no problem
     * was found.
     */
    public EditorFieldError validate(ActionSetFileInfo actionSetFileInfo, ActionSetFileManager actionSetFileManager) {
        try {
            actionSetFileManager.validate(actionSetFileInfo);
        } catch (Exception e) {
            return new BasicEditorFieldError(e.getMessage());
        }
        if (actionSetFileInfo.hasVersionMismatch()) {
            if (actionSetFileInfo.showVersionMismatchError()) {
                String message =
    "This file contains major features that are not supported in this release. " + "These features keep the page from rendering correctly. Please contact the document author.";
                return new BasicEditorFieldError(message, ErrorLevel.Fatal);
            }
			String message =
                "This file contains some features that are not supported in this release. " +
                "These features will be ignored when the page is rendered. Please contact the document author";
            return new BasicEditorFieldError(message, ErrorLevel.Warning);
        }
        return null;
    }
}
