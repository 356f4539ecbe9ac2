package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.RefName;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.core.gcp.MpxPermissionHandler;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.CJMissingImageFileException;
import com.callazo.green.core.pagebuilders.CMnetLogicPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.InvalidGCPNodeException;
import com.callazo.green.core.pagebuilders.JspActionInfo;
import com.callazo.green.core.pagebuilders.LogicPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.MicroblockImagesExtractor;
import com.callazo.green.core.pagebuilders.PageBuilder;
import com.callazo.green.core.pagebuilders.ParameterPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.PropertyPageBuilder_lvl5;
import com.callazo.green.core.pagebuilders.StatusPageBuilder_lvl5;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.UserSession;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("unchecked")
/**
 * This file generates and writes the jsp and image files for controlprograms of all types supported by Green.
 *
 * @noinspection ReturnOfCollectionOrArrayField
 */
public abstract class EquipmentPageMaker {
    private static final CJTrace trace = new CJTrace(EquipmentPageMaker.class);

    /**
     * Builds all relevant page types for a given definition CoreNode. Existing page files with the same
     * names are overwritten.
     */
     public static void makeEquipmentPages(CoreNode gcpEntry, CoreNode eqDefEntry, String equipmentName,
                                           EquipmentDefinitionBuilder defBuilder,
                                           MicroblockOrderHelper mbOrderHelper) {

        // Node types 302 and 303 always get Parameter and Status pages; 307 gets them only when
        // the driver archive holds an "_parameters.xml" entry, otherwise it falls through to the
        // property page path.
        if (eqDefEntry.getNodeType() == 303 || eqDefEntry.getNodeType() == 302
                || (eqDefEntry.getNodeType() == 307 && hasParameterAndStatusXmlFiles(equipmentName))) {

            // These definitions use the Status/Parameter pages
            if (eqDefEntry.getNodeType() != 307) {
                // Try to build the logic page from the logicInfo node; if there is none,
                // remove any existing logic page and image
                try {
                    CoreNode logicInfo = eqDefEntry.getChild(RefName.LOGIC_INFO);
                    // Passing true for writeOver replaces any existing logic page with the same
                    // name.
                    generateLvl5Page(logicInfo, equipmentName, new CMnetLogicPageBuilder_lvl5(defBuilder, mbOrderHelper), true);
                } catch (CoreNotFoundException ignored) {
                    // The catch runs only when LOGIC_INFO is absent, so stale logic JSP and image
                    // files from an earlier build are deleted to keep them from being served.
                    CMnetLogicPageBuilder_lvl5 builder = new CMnetLogicPageBuilder_lvl5(defBuilder, mbOrderHelper);
                    ActionInfo info = builder.getActionInfo(equipmentName);
                    File jspFile = PlatformUtility.getFileFromPortablePath(info.getRelativeUri("lvl5", null));
                    if (jspFile != null) jspFile.delete();
                    File imageFile = builder.getImageFile(equipmentName);
                    if (imageFile != null) imageFile.delete();
                    if (trace.general)
                        trace.error("Error creating CMNet Logic page for " + equipmentName, ignored);
                }
            }
            generateLvl5Page(gcpEntry, equipmentName, new ParameterPageBuilder_lvl5(), true);
            generateLvl5Page(gcpEntry, equipmentName, new StatusPageBuilder_lvl5(), true);
        } else {
            // all other definitions get the property page and, where applicable, the logic page
            generateLvl5Page(gcpEntry, equipmentName, new PropertyPageBuilder_lvl5(defBuilder, mbOrderHelper), true);

            // Logic is only looked for when the GCP has no driver info
            if (!gcpEntry.hasChild(RefName.DRIVER_INFO)) {
                // The extractor is built even when neither feature is supported, but image files
                // are only extracted when one of them is.
                MicroblockImagesExtractor extractor = new MicroblockImagesExtractor(gcpEntry, equipmentName);

                if (Feature.LiveGFB.isSupported() || Feature.LiveGFBMicroblockImage.isSupported()) {
                    try {
                        extractor.extractMBImageFiles();

                    } catch (InvalidGCPNodeException e) {
                        String msg = "Cannot create microblock image files for \"" + gcpEntry.getReferenceName() + '"';
                        if (trace.general)
                            trace.error(msg, e);
                        // A failure to extract microblock images is logged to the session but does
                        // not stop the logic page check below.
                        gcpEntry.getSession().logError(1003, msg, e);
                    }

                }

                // The cast assumes every definition reaching this branch is a CoreEquipmentNode;
                // any other type throws ClassCastException.
                if (isLogicPermitted((CoreEquipmentNode)eqDefEntry)) {
                    generateLvl5Page(gcpEntry, equipmentName, new LogicPageBuilder_lvl5(defBuilder, mbOrderHelper), true);

                } else {
                    // In the case where we may have had a logic page, let's remove it now
                    new LogicPageBuilder_lvl5().removeLogicFiles(equipmentName);
                }

            }
        }
    }


    /**
     * Returns the ActionInfo entries for pages whose JSP files exist, following the same node type
     * rules as makeEquipmentPages. A node that is not newly created is read through a temporary
     * session, which is always closed in the finally block.
     */
    public static List getActionInfoForEquipment(CoreEquipmentNode equipmentInstanceNode) throws CoreNotFoundException {
        CoreDataSession tmpSession = null;
        try {
            CoreEquipmentNode workInstNode = equipmentInstanceNode;
            if (!equipmentInstanceNode.getNewlyCreated()) {
                try {
                    tmpSession = CoreDataSession.open(equipmentInstanceNode.getSession().getUserSession());
                } catch (CoreDatabaseException e) {
                    throw new CoreIntegrityException("Cannot create temporary core data session", e);
                }
                // A newly created node may not be visible to a fresh session yet, so only
                // persisted nodes are looked up again.
                workInstNode = (CoreEquipmentNode) tmpSession.getCorrespondingCoreNode(equipmentInstanceNode);
            }
            CoreNode gcpEntry = workInstNode.getGCPDefinition();
            CoreNode eqDefEntry = workInstNode.getCoreNodeAttribute(CoreNode.DEFINITION);

            String equipmentName = eqDefEntry.getReferenceName();

            List actionInfoList = new ArrayList();

            if (eqDefEntry.getNodeType() == 303 || eqDefEntry.getNodeType() == 302
                    || (eqDefEntry.getNodeType() == 307 && hasParameterAndStatusXmlFiles(equipmentName))) {

                // The setpoint entry is added without a file check and comes first in the list.
                if (hasSetpoint(gcpEntry)) {
                    actionInfoList.add(new JspActionInfo("properties", "default", "default", "setpoint", null, false, "lvl5"));
                }

                if (eqDefEntry.getNodeType() != 307) {
                    addActionInfoToList(equipmentName, new CMnetLogicPageBuilder_lvl5(), actionInfoList);
                }
                addActionInfoToList(equipmentName, new ParameterPageBuilder_lvl5(), actionInfoList);
                addActionInfoToList(equipmentName, new StatusPageBuilder_lvl5(), actionInfoList);

            } else {
                addActionInfoToList(equipmentName, new PropertyPageBuilder_lvl5(), actionInfoList);
                // Logic is only looked for when the GCP has no driver info
                if (!gcpEntry.hasChild(RefName.DRIVER_INFO)) {
                    // This may also generate the logic page or delete it, depending on permission.
                    ActionInfo info = getLogicActionInfo(workInstNode, gcpEntry, equipmentName);
                    if (info != null)
                        actionInfoList.add(info);
                }
            }
            return actionInfoList;
        } finally {
            if (tmpSession != null) {
                tmpSession.close();
            }
        }
    }

    /**
     * Returns null when the logic page is not permitted; an existing page is deleted in that case
     * so it cannot be reached later.
     */
    private static ActionInfo getLogicActionInfo(CoreEquipmentNode workInstNode, CoreNode gcpEntry, String equipmentName) {
        // Check first to see whether the page exists; if not, and we are permitted to view it,
        // create it on the fly. Return the action info
        ActionInfo info = new LogicPageBuilder_lvl5().getActionInfo(equipmentName);
        File file = PlatformUtility.getFileFromPortablePath(info.getRelativeUri("lvl5", null));
        // This assumes getFileFromPortablePath never returns null here, unlike the null-checked
        // call in makeEquipmentPages.
        if (file.exists()) {
            if (isLogicPermitted(workInstNode)) {
                return info;
            } else {
                // We need to remove the existing logic page since the user should not see logic
                new LogicPageBuilder_lvl5().removeLogicFiles(equipmentName);
            }
        } else {
            if (isLogicPermitted(workInstNode)) {
                LogicPageBuilder_lvl5 builder = new LogicPageBuilder_lvl5();
                generateLvl5Page(gcpEntry, equipmentName, builder, true);
                return builder.getActionInfo(equipmentName);
            }
        }
        return null;
    }

    private static void addActionInfoToList(String equipmentName, PageBuilder builder, List actionInfoList) {
        ActionInfo info = builder.getActionInfo(equipmentName);
        File file = PlatformUtility.getFileFromPortablePath(info.getRelativeUri("lvl5", null));
        if (file.exists()) {
            actionInfoList.add(info);
        }
    }

    /**
     * If this logic page exists, returns whether it should be shown to this user based on their
     * permission set
     *
     * @param equipment the instance for which we need to determine the permission. In this
     *                  we're looking at the developer flag, support flag, show logic user
     *                  preference, and MPX permission settings.
     * @return true if logic should be shown
     */
    private static boolean isLogicPermitted(CoreEquipmentNode equipment) {
        try {
            // Without a "logicimage" child there is no logic to show, whatever the user's
            // permissions are.
            boolean hasImage = equipment.getGCPDefinition().hasChild("logicimage");
            if (!hasImage) {
                return false;
            }
            UserSession us = equipment.getSession().getUserSession();
            // Developers and support users see logic only when their show-logic preference is on;
            // without it they fall back to the feature and MPX checks below.
            if (((us.isDeveloper() || us.getIsSupportEnabledFlag())) && us.isShowLogic()) {
                return true;
            } else {
                // Check the system-level feature flag or the device-dependent special case
                if (Feature.LiveGFB.isSupported() || isSpecialCaseForShowingLiveGFB(equipment)) {
                    // Check the MPX permissions to see if logic may be viewed
                    try {
                        MpxPermissionHandler handler = new MpxPermissionHandler();
                        return handler.canViewLogic(equipment);
                    } catch (Exception exception) {
                        // If the permission cannot be determined, the logic is not shown
                        if (trace.general)
                            trace.error("Cannot determine logic view permission", exception);
                        // Any failure in the permission check counts as denial.
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Control programs on non-PIC BACnet devices also qualify for showing logic.
     *
     * @param controlProgram the control program
     * @return true when this instance should override for logic
     */
    private static boolean isSpecialCaseForShowingLiveGFB(CoreEquipmentNode controlProgram) {
        if (controlProgram instanceof CoreBACnetEquipmentNode) {
            try {
                // This assumes that a BACnet equipment node's device is always a
                // CoreBACnetHWDevice.
                CoreBACnetHWDevice bacnetHWDevice = (CoreBACnetHWDevice) controlProgram.findMyDevice();
                return !bacnetHWDevice.getDeviceDefinition().isPic();
            } catch (CoreNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Only the "_parameters.xml" entry is checked, although the name mentions status files too. A
     * missing or unreadable driver archive returns false.
     */
    public static boolean hasParameterAndStatusXmlFiles(String equipmentName) {

        ZipFile zfile = null;
        InputStream is = null;

        try {
            zfile = new ZipFile(Core.getSystemDirectory().getCanonicalPath() + File.separator + EquipmentDefinitionBuilder.getDriverFilePath(equipmentName));
            is = ZipUtils.getStreamFromZip(zfile,equipmentName + "_parameters.xml");

            if (is == null) return false;
        } catch (IOException e) {
            String msg = "Did not find specified driver file: ";
            if(trace.general)
            trace.error(msg, e);
            return false;
        } finally {
            // The stream must be closed before the zip file it came from.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(zfile);
        }

        return true;
    }


    /**
     * On any failure other than a missing image, the partial JSP file is deleted so that no
     * truncated page is left behind.
     */
    private static void generateLvl5Page(CoreNode gcpNode, String equipmentName, PageBuilder builder, boolean writeOver) {
        File jspFile = null;
        FileOutputStream fos = null;
        try {
            ActionInfo info = builder.getActionInfo(equipmentName);
            jspFile = PlatformUtility.getFileFromPortablePath(info.getRelativeUri("lvl5", null));
            String pageText = builder.generatePage(gcpNode, equipmentName);

            // When writeOver is false, an existing page is deleted rather than kept, and no new
            // page is written.
            if (jspFile.exists() && !writeOver) {
                jspFile.delete();
                if (trace.general)
                    trace.error("Cannot create " + builder.getActionInfo(equipmentName).getAction() + " page (" + jspFile.getPath() + ") for \"" + gcpNode.getReferenceName() + "\" : File exists and writeover is false");
                return;
            }
            // The page text is generated before any file is touched, so a builder exception leaves
            // the existing page in place until the catch deletes it.
            jspFile.getParentFile().mkdirs();

            fos = new FileOutputStream(jspFile);
            // Closing the writer flushes its buffer; closing fos alone in the finally block would
            // drop the buffered text.
            Writer out = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
            out.write(pageText);
            out.close();
        } catch (Exception e) {
            // A missing logic image is not reported
            if (!(e instanceof CJMissingImageFileException)) {

                String jspFilePath = null;
                if (jspFile != null) {
                    jspFilePath = jspFile.getPath();
                    jspFile.delete();
                }

                String msg = "Cannot create " + builder.getActionInfo(equipmentName).getAction() + " page (" + jspFilePath + ") for \"" + gcpNode.getReferenceName() + '"';
                if (trace.general)
                    trace.error(msg, e);
                if (builder.sendError())
                    gcpNode.getSession().logError(1003, msg, e);
            }
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    public static boolean hasSetpoint(CoreNode gcpNode) {

        try {
            // Any lookup failure, such as missing legacy_fb data or missing parameters, means no
            // setpoint.
            CoreNode legacyNode = gcpNode.evalToNode("legacy_fb/data/_cb_referencename");
            CoreNode parameters = legacyNode.getChild("parameters");
            if (parameters.hasChild("setp")) return true;
            else return false;
        } catch (Exception e) {
            return false;
        }
    }
}
