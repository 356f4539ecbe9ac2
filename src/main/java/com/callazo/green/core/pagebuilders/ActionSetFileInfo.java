package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An object that represents a file containing a set of Actions, <set>, that goes into an actionset.
 * After processing, this class should contain a list of <action> elements.
 * NOTE: USER must understand that isLvl5 is a combination of all actions and set fors multiple actions
 *
 */
public abstract class ActionSetFileInfo {
    /**
     * Each ActionInfo added here gets this object as its owner, and the first one reporting a
     * version mismatch decides whether the error is shown.
     */
    private static final CJTrace trace = new CJTrace(ActionSetFileInfo.class);

    private boolean versionMismatch;
    private boolean showVersionMismatchError;

    public static class ProcessType extends Constant {
        public ProcessType(String id) {
            super(id);
        }
    }

    public static final ProcessType TYPE_EQUIPMENT = new ProcessType("equip");
    public static final ProcessType TYPE_VIEW = new ProcessType("view");
    public static final ProcessType TYPE_JSP = new ProcessType("jsp");
    public static final ProcessType TYPE_SERVLET = new ProcessType("servlet");
    public static final ProcessType TYPE_ACTION = new ProcessType("action");

    public static final String EXTENSION_EQUIPMENT = "equipment";
    public static final String EXTENSION_DRIVER = "driver";
    public static final String EXTENSION_DRIVERX = "driverx";
    public static final String EXTENSION_VIEW = "view";
    public static final String EXTENSION_JSP = "jsp";

    /**
     * Stays null until setActionInfo runs; the add and query methods fail on a null list.
     */
    private List actionInfoList;    // Of ActionInfos;
    protected File file;

    /**
     * getType
     *
     * @return ProcessType
     */
    abstract public ProcessType getType();

    /**
     * getActionInfo
     *
     * @return List
     */
    public List<ActionInfo> getActionInfo() {
        return actionInfoList;
    }

    /**
     * getActionInfoFor
     *
     * @param url
     * @return ActionInfo
     */
    public ActionInfo getActionInfoFor(String url) {
        Iterator it = actionInfoList.iterator();
        ActionInfo actionInfo = null;
        while (it.hasNext()) {
            actionInfo = (ActionInfo) it.next();
            // An ActionInfo with a null base URL here throws.
            if (actionInfo.getBaseUrl().equals(url))
                return actionInfo;
        }
        return null;
    }

    /**
     * setActionInfo
     *
     * @param actionInfoList
     */
    protected void setActionInfo(List actionInfoList) {
        // Replaces the list with a new copy, so later changes to the caller's list are not seen
        // here.
        this.actionInfoList = new ArrayList(actionInfoList.size());
        Iterator iterator = actionInfoList.iterator();
        while (iterator.hasNext()) {
            ActionInfo actionInfo = (ActionInfo) iterator.next();
            addActionInfoElement(actionInfo);
        }
    }

    /**
     * addActionInfo
     *
     * @param actionInfoList
     */
    protected void addActionInfo(List actionInfoList) {
        Iterator iterator = actionInfoList.iterator();
        while (iterator.hasNext()) {
            ActionInfo actionInfo = (ActionInfo) iterator.next();
            addActionInfoElement(actionInfo);

        }
    }

    /**
     * addActionInfo Element
     *
     * @param actionInfo
     */
    protected void addActionInfoElement(ActionInfo actionInfo) {
        actionInfo.setFileInfo(this);
        actionInfoList.add(actionInfo);
        // Only the first mismatching ActionInfo sets showVersionMismatchError; later ones do not
        // change it.
        if (actionInfo.hasVersionMismatch() && !versionMismatch) {
            versionMismatch = true;
            showVersionMismatchError = actionInfo.showVersionMismatchError();
        }
    }

    /**
     * getFile
     *
     * @return File
     */
    public File getFile() {
        return file;
    }

    /**
     * isObsoleteWap
     *
     * @return
     */
    public boolean isObsoleteWap()
    {
      // True only when the whole supported list is exactly "wap".
      return "wap".equalsIgnoreCase(getSupportedUiString());
    }
    
    /**
     * getSupportedUiString
     * return the String representation of supported UI types
     * @return String
     */
    public String getSupportedUiString() {
        StringBuffer uitargets = new StringBuffer();
        Iterator iterator = actionInfoList.iterator();
        while (iterator.hasNext()) {
            ActionInfo actInfo = (ActionInfo) iterator.next();
            List uiTypes = actInfo.getUiTypes();
            Iterator uiIterator = uiTypes.iterator();
            while (uiIterator.hasNext()) {
                String uitarget = (String) uiIterator.next();
                // Matching by substring, so a type contained in one already listed is left out.
                if (uitargets.indexOf(uitarget) == -1) {
                    if (uitargets.length() > 0) uitargets.append(",");
                    uitargets.append(uitarget);
                }
            }
        }
        return uitargets.toString();
    }

    // derived classes should implement this method.
    // It can also just throw an exception
    abstract public void generateDisplay() throws PageNotMadeException;

    /**
     * updateFileNodeClean - by default delegates to updateFileNode.
     *
     * @param fileNode the file to update
     * @throws CJInvalidFileException
     */
    public void updateFileNodeClean(CoreNode fileNode) throws CJInvalidFileException {
        updateFileNode(fileNode);
    }

    /**
     * updateFileNode
     *
     * @param fileNode
     * @throws CJInvalidFileException
     */
    abstract public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException;

    /**
     * getBackingCoreNodeForActionInfo
     *
     * @param actionInfo
     * @param actionSet
     * @return CoreNode
     * @throws CoreNotFoundException
     */
    abstract public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode actionSet)
            throws CoreNotFoundException;

    /**
     * refresh
     * <p/>
     * 1. Recompute the ActionInfos from its base file if necessary.
     * and if necessary
     * 2. A change in ui types may require a refresh to exclude or include or change some
     * actions, whereas a simple name change may not.
     *
     * @throws CJInvalidFileException
     */
    abstract public void refresh() throws CJInvalidFileException;

    /**
     * canRemove
     *
     * @return boolean
     */
    abstract public boolean canRemove();

    /**
     * getNameRelativeToHomeDirectory
     *
     * @return String
     */
    abstract public String getNameRelativeToHomeDirectory();

    /**
     * isDownloadable default false
     *
     * @return false
     */
    public boolean isDownloadable() {
        return false;
    }

    /**
     * canEditDownloadable
     *
     * @return false;
     */
    public boolean canEditDownloadable() {
        return false;
    }

    /**
     * setDownloadable
     *
     * @param b
     */
    public void setDownloadable(boolean b) {
        // can't set downloadable
    }

    /**
     * getNameRelativeToRoot
     *
     * @return String
     */
    public String getNameRelativeToRoot() {
        return PlatformUtility.makePortablePath(file);
    }

    /**
     * retrieveViewNameRelativeToHomeDirectory
     *
     * @param viewFile
     * @return
     */
    public static String retrieveViewNameRelativeToHomeDirectory(File viewFile) {
        String result = viewFile.getName();
        try {
            String extension = getExtension(viewFile);
            // Files without an extension keep their plain name, since the exception is dropped.
            if (extension.equals(EXTENSION_VIEW))
                result = ViewFileInfo.retrieveViewNameRelativeToHomeDirectory(viewFile);
        } catch (CJInvalidFileException icd) {
        }
        return result;
    }

    /**
     * getFileInfo
     *
     * @param file
     * @return ActionSetFileInfo
     * @throws CJInvalidFileException
     */
    public static ActionSetFileInfo getFileInfo(File file) throws CJInvalidFileException {
        return getFileInfo(file, false);
    }

    /**
     * getFileInfo
     *
     * @param file
     * @return ActionSetFileInfo
     * @throws CJInvalidFileException
     */
    public static ActionSetFileInfo getFileInfo(File file, boolean isServlet)
            throws CJInvalidFileException {
        String extension = "";
        // With isServlet set, the file is used as is and its extension is never checked.
        if (isServlet) {
            return new ServletFileInfo(file);
        } else {
            extension = getExtension(file);
            if (extension.equals(ActionSetFileInfo.EXTENSION_JSP))
                return new JspFileInfo(file);
            if (extension.equals(ActionSetFileInfo.EXTENSION_VIEW)) {
                try{
                            return new ViewFileInfo(file);
                }
                        catch (CJException e) {
                            String msg = "Could not create ActionSetFileInfo for .view file " + file.getPath() + ": ";
                            trace.error(msg, e);
                            throw new CJInvalidFileException(e.getMessage());
                        }
            }
            if (extension.equals(ActionSetFileInfo.EXTENSION_EQUIPMENT))
                throw new CJInvalidFileException("Can't add a equipment as a file " +
                        extension);
            if (extension.equals(ActionSetFileInfo.EXTENSION_DRIVER) ||
                    extension.equals(ActionSetFileInfo.EXTENSION_DRIVERX))
                throw new CJInvalidFileException("Can't add a driver as a file " +
                        extension);

        }
        // The extension is appended with no separator, and is empty in the servlet-free paths only
        // when unchecked.
        throw new CJInvalidFileException("Invalid file type" + extension);
    }

    /**
     * Returns the type of the specified fileNode.
     *
     * @param fileNode the system node for which the type is returned.
     * @return the type of the specified fileNode
     *
     *<div id="@exception"/>
     * <table class="@exception">
     * <caption>@exception</caption>
     * <tr><th>Throws</th><th>when</th></tr>
     * <tr><td>CJRuntimeException</td><td> The fileNode is not a FILE node</td></tr>
     * </table>
     */
    public static String getFileInfoType(CoreNode fileNode) {
        // 47 is the FILE node type
        if (fileNode.getNodeType() != 47) {
            throw new CJRuntimeException("Incorrect node type " + fileNode.getNodeType() + " must be of type FILE");
        }
        return fileNode.getAttribute(CoreNode.PROCESS_TYPE);
    }

    /**
     * getFileInfo
     *
     * @param fileNode
     * @return ActionSetFileInfo
     */
    public static ActionSetFileInfo getFileInfo(CoreNode fileNode) {
        // 47 is the FILE node type
        if (fileNode.getNodeType() != 47) {
            throw new CJRuntimeException("Incorrect node type " + fileNode.getNodeType() + " must be of type FILE");
        }

        String fileType = fileNode.getAttribute(CoreNode.PROCESS_TYPE);
     
        // Each process type maps to one ActionSetFileInfo subclass; an unknown or missing type
        // throws.
        if (TYPE_JSP.toString().equals(fileType)) {
            return new JspFileInfo(fileNode);
        }
        if (TYPE_EQUIPMENT.toString().equals(fileType)) {
            return new EquipmentFileInfo(fileNode);
        }
        if (TYPE_VIEW.toString().equals(fileType)) {
            return new ViewFileInfo(fileNode);
        }
        if (TYPE_SERVLET.toString().equals(fileType)) {
            return new ServletFileInfo(fileNode);
        }
        if (TYPE_ACTION.toString().equals(fileType))
        {
            return new FacetFileInfo(fileNode);
        }	            
            
        throw new CJRuntimeException("Unknown type " + fileType + " on actionset FILE node at " + fileNode.getFullPath());
    }

    /**
     * getExtension
     *
     * @param file
     * @return String
     * @throws CJInvalidFileException
     */
    private static String getExtension(File file) throws CJInvalidFileException {
        String extension = null;
        int index;
        index = file.getName().lastIndexOf('.');
        // A dot at position 0, as in ".view", does not count, so such names are rejected as having
        // no extension.
        if (index > 0) extension = file.getName().substring(index + 1);

        if (extension == null)
            throw new CJInvalidFileException("Invalid file " + file.getPath());

        return extension;
    }

    /**
     * @return
     */
    public boolean hasVersionMismatch() {
      return versionMismatch;
    }
    
    /**
     * @return
     */
    public boolean showVersionMismatchError() {
      return showVersionMismatchError;
    }
    
    /**
     * @return
     */
    public boolean isPhantom() {
      return false;
    }
    
    /**
     * @return
     */
    public boolean isWap() {
      Iterator iterator = actionInfoList.iterator();
      while (iterator.hasNext()) {
          ActionInfo actionInfo = (ActionInfo) iterator.next();
          if (actionInfo.hasUiType("wap")) {
              return true;
          }
      }
      return false;
    }
    
    /**
     * isLvl5
     *
     * @return boolean
     */
    public boolean isLvl5() {
      Iterator iterator = actionInfoList.iterator();
      while (iterator.hasNext()) {
          ActionInfo actionInfo = (ActionInfo) iterator.next();
          if (actionInfo.hasUiType("lvl5")) {
              return true;
          }
      }
      return false;
    }
    
    /**
     * Marks the device referenced by fileNode for memory download if the device supports downloads.
     * Any CJException from this operation is ignored.
     *
     * @param fileNode the node from which to get the device
     */
        protected void markForMemoryDownload(CoreNode fileNode) {
          try {
            // A node whose device is not a CoreHWDevice throws a ClassCastException, which this
            // catch does not handle.
            CoreHWDevice device = (CoreHWDevice) fileNode.findMyDevice();
            if (device.supportsSourceFileDownloads()) {
              device.markForMemoryDownload();
            }
          } catch (CJException e) {
          }
        }    
}
