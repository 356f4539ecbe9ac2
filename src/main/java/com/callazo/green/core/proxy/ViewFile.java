/*
 * Captures the view files attached to a core node so they can be copied, written to XML, read back
 * and pasted onto another node. copyList walks the node's action-set files and builds one ViewFile
 * per accepted file, with one nested ViewInfo per action info; copy also registers each relative,
 * existing, non-directory file as a VIEW component of the proxy. toXmlElement and fromXmlElement
 * write and read VIEW-FILE elements holding VIEW-FILE-INFO children. pasteList finds or adds each
 * file in the target node's manager, pastes every ViewInfo, saves, and only after the save applies
 * display names in a second pass.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJDuplicateFileException;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.CJMissingCategoryException;
import com.callazo.green.core.pagebuilders.CJShowActionInfoVersionMismatchException;
import com.callazo.green.core.pagebuilders.CjvActionInfo;
import com.callazo.green.core.pagebuilders.ViewFileInfo;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ViewFile {
    /**
     * String form of the file type; the value "jsp" makes fromXml append a ".jsp" extension to
     * dot-less paths.
     */
    private String processType;
    private String portableFilePath; //portable path of the view file
    /**
     * Starts as an empty list so paste and toXml can iterate without a null check when copy saw no
     * action info; fromXml always replaces it.
     */
    private List viewInfoList = new ArrayList();
    private boolean isDownloadable;

    /**
     * Returns null rather than an empty list when no file qualifies, which toXmlElement and
     * pasteList both treat as nothing to do.
     */
    public static List copyList(CopyContextImpl context, ProxyObject forProxy, CoreNode node) throws CopyException {
        ActionSetFileManager fileManager = new ActionSetFileManager(node);
        List fileList = fileManager.getFiles();
        List viewList = new ArrayList(fileList.size());
        for (Object aFileList : fileList) {
            ActionSetFileInfo fileInfo = (ActionSetFileInfo) aFileList;
            // Equipment files are never copied as views, whatever the filter rules say.
            if (fileInfo.getType() != ActionSetFileInfo.TYPE_EQUIPMENT)
                if (isViewTypeSupported(context, fileInfo)) {
                    ViewFile vf = new ViewFile();
                    vf.copy(context, forProxy, fileManager, fileInfo);
                    viewList.add(vf);
                }
        }
        return !viewList.isEmpty() ? viewList : null;
    }

    /**
     * Obsolete WAP files are rejected outright. With neither filter rule every other file passes;
     * with one or both, a file is rejected as soon as any of its CJV action infos is not
     * selectable under those flags. Non-CJV action infos never affect the result, and a file with
     * no action info passes.
     */
    private static boolean isViewTypeSupported(CopyContextImpl context, ActionSetFileInfo fileInfo) {
        if (fileInfo.isObsoleteWap())
            return false;

        boolean onlyAlcGraphics = context.hasRule(CopyRules.ViewFilterRule.OnlyAlcViews);
        boolean onlyCarrierGraphics = context.hasRule(CopyRules.ViewFilterRule.OnlyCarrierViews);
        if (!onlyAlcGraphics && !onlyCarrierGraphics)
            return true; //no view filter rule applies
        //now actually have to check... none or some of our views might not be supported.
        List actionInfoList = fileInfo.getActionInfo();
        for (Object anActionInfoList : actionInfoList) {
            ActionInfo actionInfo = (ActionInfo) anActionInfoList;
            if (actionInfo instanceof CjvActionInfo)
                if (!ViewFileInfo.isViewSelectable((CjvActionInfo) actionInfo, onlyAlcGraphics, onlyCarrierGraphics))
                    return false;
        }
        return true;
    }

    public static void pasteList(PasteContextImpl context, CoreNode node, List viewFileList) throws PasteException {
        // A null list is a no-op; otherwise one manager serves every file pasted onto the node.
        if (viewFileList != null) {
            ActionSetFileManager fileManager;
            fileManager = new ActionSetFileManager(node);
            for (Object aViewFileList : viewFileList) {
                ViewFile viewFile = (ViewFile) aViewFileList;
                viewFile.paste(context, fileManager);
            }
        }
    }

    public static void toXmlElement(Element elem, List viewFileList) {
        // A null list writes nothing, so the element gets no VIEW-FILE children.
        if (viewFileList != null) {
            for (Object aViewFileList : viewFileList) {
                ViewFile viewFile = (ViewFile) aViewFileList;
                viewFile.toXml(JDomHelper.addChild(elem, "VIEW-FILE"));
            }
        }
    }

    public static List fromXmlElement(Element elem) throws XMLInputException {
        List viewElems = elem.getChildren("VIEW-FILE");
        // Returns null when there are no VIEW-FILE children, matching copyList, so a round trip
        // through XML keeps "no views" as null.
        if (viewElems.isEmpty())
            return null;
        List returnList = new ArrayList(viewElems.size());
        for (Object viewEl : viewElems) {
            Element viewEl2;
            viewEl2 = (Element) viewEl;
            ViewFile viewFile = new ViewFile();
            viewFile.fromXml(viewEl2);
            returnList.add(viewFile);
        }
        return returnList;
    }

    private void copy(CopyContextImpl context, ProxyObject forProxy, ActionSetFileManager fileManager, ActionSetFileInfo fileInfo) throws CopyException {
        processType = fileInfo.getType().toString();
        File tempFile = fileInfo.getFile();
        boolean fileExists = tempFile.exists();
        try {
            // Only an existing file is canonicalized; if that fails, the path as given is kept.
            if (fileExists)
                tempFile = tempFile.getCanonicalFile();
        } catch (IOException ignore) {
        }
        portableFilePath = PlatformUtility.makePortablePath(tempFile);
        //Do not add a view component if the portableFilePath is an absolute path.
        //@todo warn user they are introducing an abs path into the config... for now, just be silent
        if (portableFilePath.charAt(0) != '/' && fileExists && !fileInfo.getFile().isDirectory())
            context.insertComponent(ComponentType.VIEW, portableFilePath, forProxy);
        isDownloadable = fileInfo.isDownloadable();
        List actionInfoList = fileInfo.getActionInfo();
        // With no action info, viewInfoList keeps its initial empty list.
        if (!actionInfoList.isEmpty()) {
            viewInfoList = new ArrayList(actionInfoList.size());
            for (Object anActionInfoList : actionInfoList) {
                ActionInfo actionInfo = (ActionInfo) anActionInfoList;
                ViewInfo viewInfo = new ViewInfo();
                viewInfo.copy(context, forProxy, fileManager, actionInfo);
                viewInfoList.add(viewInfo);
            }
        }
    }

    private void paste(PasteContextImpl context, ActionSetFileManager fileManager) throws PasteException {
        File myFile = PlatformUtility.getFileFromPortablePath(portableFilePath);
        try {
            // An existing file info for the same file is reused; otherwise the file is added to
            // the manager.
            ActionSetFileInfo fileInfo = fileManager.findFileInfo(myFile);
            if (fileInfo == null) {
                fileInfo = fileManager.add(myFile);
            }
            // This rule overrides the copied flag and also overwrites the field on this object.
            if (context.getRules().hasRule(PasteRules.ALWAYS_DOWNLOAD_VIEWS)) {
                isDownloadable = true;
            }
            fileInfo.setDownloadable(isDownloadable);
            // viewInfoList is empty, never null, when the copied file had no action info.
            for (Object aViewInfoList : viewInfoList) {
                ViewInfo viewInfo = (ViewInfo) aViewInfoList;
                viewInfo.paste(context, fileInfo, fileManager);
            }
            // Display names are applied only after this save, in a separate pass that looks up
            // each action info's backing node again.
            fileManager.save();
            for (Object aViewInfoList : viewInfoList) {
                ViewInfo viewInfo = (ViewInfo) aViewInfoList;
                viewInfo.pasteDisplayNames(context, fileInfo, fileManager);
            }
            // A phantom file info is reported as not attached, though its action infos have
            // already been pasted and saved.
            if (fileInfo.isPhantom())
                context.problemFound(ProxyConflictConstant.VIEW_NOT_ATTACHED, fileManager.getLocationCoreNode(), "Missing view file " + myFile.getAbsolutePath());
        } catch (CJDuplicateFileException ignore) {
        } catch (CJDataValueException e) {
            throw new PasteException("Error creating new view info for " + fileManager.getLocationCoreNode().toString() + ".  Message: " + e.getMessage(), e);
        } catch (CJShowActionInfoVersionMismatchException e) {
            context.problemFound(ProxyConflictConstant.VIEW_NOT_ATTACHED, fileManager.getLocationCoreNode(), "Problem with " + myFile.getAbsolutePath() + " : " + e.getMessage());
        } catch (CJInvalidFileException e) {
            context.problemFound(ProxyConflictConstant.VIEW_NOT_ATTACHED, fileManager.getLocationCoreNode(), "Invalid view file " + myFile.getAbsolutePath());
        }
    }

    /**
     * Produces, for example, a VIEW-FILE element with process-type="jsp" and
     * is-downloadable="true", the portable path as text, and one VIEW-FILE-INFO child per
     * ViewInfo.
     */
    private void toXml(Element elem) {
        elem.setAttribute("process-type", processType);
        elem.setText(portableFilePath);
        elem.setAttribute("is-downloadable", Boolean.toString(isDownloadable));
        // Same rule as in paste: viewInfoList is empty, never null, when there is no action info.
        for (Object aViewInfoList : viewInfoList) {
            ViewInfo viewInfo = (ViewInfo) aViewInfoList;
            Element viewInfoElem = JDomHelper.addChild(elem, "VIEW-FILE-INFO");
            viewInfo.toXml(viewInfoElem);
        }
    }

    private void fromXml(Element elem) throws XMLInputException {
        processType = elem.getAttributeValue("process-type");
        portableFilePath = elem.getTextTrim();
        String isDownloadableStr = elem.getAttributeValue("is-downloadable");
        // An older element without the attribute falls back to the feature default for view
        // downloads.
        if (isDownloadableStr == null) {
            isDownloadable = Feature.ViewDownloadDefault.isSupported();
        } else {
            isDownloadable = Boolean.parseBoolean(isDownloadableStr);
        }
        // For example "views/home" with process type "jsp" becomes "views/home.jsp"; a path
        // already containing a dot is left unchanged.
        if (processType.equals("jsp") && portableFilePath.indexOf('.') == -1)
            portableFilePath += ".jsp";
        List viewElems = elem.getChildren("VIEW-FILE-INFO");
        viewInfoList = new ArrayList(viewElems.size());
        for (Object viewEl : viewElems) {
            Element viewEl2;
            viewEl2 = (Element) viewEl;
            ViewInfo viewInfo = new ViewInfo();
            viewInfo.fromXml(viewEl2);
            viewInfoList.add(viewInfo);
        }
    }

    /**
     * One action info of a view file: its base URL, action category, action instance and the
     * display names of its backing core node.
     */
    private static class ViewInfo {
        private String url;
        private String actionCategory;
        private String actionInstance;
        protected DisplayNames dispNames;

        /**
         * The first block copies the identifying fields and display names, turning a missing
         * backing node into a CopyException. The second, when the action has a categories node,
         * makes the proxy ensure the category child under the attribute name "actionCategory"; a
         * lookup failure there is reported as a missing required category.
         */
        public void copy(CopyContextImpl context, ProxyObject forProxy, ActionSetFileManager fileManager, ActionInfo actionInfo) throws CopyException {
            try {
                url = actionInfo.getBaseUrl();
                actionCategory = actionInfo.getActionCategory();
                actionInstance = actionInfo.getActionInstance();
                CoreNode myNode = fileManager.getBackingCoreNode(actionInfo);
                dispNames = DisplayNames.copy(context, myNode);
            } catch (CoreNotFoundException e) {
                throw new CopyException("Error finding data of view info for " + fileManager.getLocationCoreNode().toString() + ".  Message: " + e.getMessage());
            }
            try {
                CoreNode categoryNode = fileManager.getCategoriesNode(actionInfo.getAction());
                if (categoryNode != null) {
                    CoreNode actionCatNode = categoryNode.getChild(actionCategory);
                    context.ensure(forProxy, actionCatNode, "actionCategory", actionCategory);
                }
            } catch (CoreNotFoundException e) {
                throw new CopyException("Missing required category of view info for " + fileManager.getLocationCoreNode().toString() + ".  Message: " + e.getMessage());
            }
        }

        public void paste(PasteContextImpl context, ActionSetFileInfo fileInfo, ActionSetFileManager manager) throws PasteException {
            // Same extension rule as ViewFile.fromXml, keyed on the target file's type, so "home"
            // becomes "home.jsp" and matches the URL getActionInfoFor expects.
            if (fileInfo.getType() == ActionSetFileInfo.TYPE_JSP && url.indexOf('.') == -1)
                url += ".jsp";
            ActionInfo actionInfo;
            actionInfo = fileInfo.getActionInfoFor(url);
            // The action info must already exist on the file info that ViewFile.paste found or
            // added.
            if (actionInfo == null) {
                throw new PasteException("Unable to find expected info on newly created view.");
            }
            actionInfo.setActionCategory(actionCategory);
            actionInfo.setActionInstance(actionInstance);
            try {
                manager.validate(2, actionInfo);
            } catch (CJMissingCategoryException e) {
                try {
                    manager.addMissingActionCategory(actionInfo);
                    context.problemFound(ProxyConflictConstant.ADDED_MISSING_VIEW_CATEGORY, manager.getLocationCoreNode(), e.getMessage());
                } catch (CJException e2) {
                    context.problemFound(ProxyConflictConstant.ADD_MISSING_VIEW_CATEGORY_FAILED, manager.getLocationCoreNode(), e.getMessage());
                }
            } catch (CJDataValueException e) {
                //ignored.
            } catch (CJShowActionInfoVersionMismatchException e) {
                //ignored.
            }
        }

        /**
         * Runs after the manager has been saved, rereading the action info by URL and the backing
         * node rather than reusing references from paste.
         */
        public void pasteDisplayNames(PasteContextImpl context, ActionSetFileInfo fileInfo, ActionSetFileManager fileManager) throws PasteException {
            ActionInfo actionInfo = fileInfo.getActionInfoFor(url);
            if (actionInfo == null) {
                throw new PasteException("Unable to find expected info on newly created view.");
            }
            try {
                CoreNode node = fileManager.getBackingCoreNode(actionInfo);
                dispNames.paste(context, node);
                // The display names just written to the node are then copied onto the action info.
                actionInfo.setDisplayName(node.getDisplayName());
            } catch (CoreNotFoundException e) {
                throw new PasteException("Error finding data in newly created view info.  Message: " + e.getMessage());
            }
        }

        /**
         * The URL is the element text, followed by category and instance children and then the
         * display names.
         */
        public void toXml(Element elem) {
            elem.setText(url);
            JDomHelper.addChildWithText(elem, "ACTION-CATEGORY", actionCategory);
            JDomHelper.addChildWithText(elem, "ACTION-INSTANCE", actionInstance);
            dispNames.toXmlElement(elem);
        }

        /**
         * Reverses toXml; missing category or instance children leave those fields null.
         */
        public void fromXml(Element elem) throws XMLInputException {
            url = elem.getTextTrim();
            actionCategory = elem.getChildTextTrim("ACTION-CATEGORY");
            actionInstance = elem.getChildTextTrim("ACTION-INSTANCE");
            dispNames = DisplayNames.fromXmlElement(elem);
        }
    }
}
