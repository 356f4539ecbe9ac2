package com.callazo.green.core.utility;

import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * This class contains utility methods for dealing with equipment nodes
 */
public class EquipmentNodeHelper
{
    private static final CJTrace trace = new CJTrace(EquipmentNodeHelper.class);

    public static final String BACNET_EQ_CLONE_PATH = "/defs/master/bacnet/new_equipment";

// Store in memory for performance reasons
    private static HashMap<String, EquipmentInfo> EQUIPMENT_INFO_CACHE = new HashMap<String, EquipmentInfo>();

    private CoreEquipmentNode eqNode;
    private boolean audit= false;
    private Operator operator;
    private String auditLabel;
    private String auditReason;

    public EquipmentNodeHelper(CoreEquipmentNode node)
    {
        this.eqNode = node;
    }

/**
 * Use this if you wish to log an audit message for changes to this device
 * @param operator
 * @param auditLabel
 * @param auditReason
 */
    public void setAuditlogInfo(Operator operator, String auditLabel, String auditReason)
    {
     this.operator = operator;
     this.auditLabel= auditLabel;
     this.auditReason = auditReason;
     this.audit = true;
    }

    public void setAudit(boolean bool)
    {
        audit = bool;
    }

    /**
     * Records AuditLog Related information for the specified equipment
     * @param eq
     * @param auditDetails
     */
    private void logAuditLogInfo(CoreEquipmentNode eq, String auditDetails)
    {
        // Both the audit flag and an operator are needed. setAudit(true) alone, without
        // setAuditlogInfo, logs nothing.
        if (audit&& operator!=null)
        {
         AuditLog auditlog = AuditLog.beginTransaction(operator, eq, auditLabel);
         // The audit log is attached to the node's session, so the change that follows is recorded
         // under this transaction.
         eq.getSession().setAuditLog(auditlog);
         auditlog.addDetail(auditDetails);
         // A reason is added only when one was supplied and this particular node requires change
         // reasons.
         if (auditReason != null && eq.getRequiresChangeReason())
         {
             auditlog.addReason(auditReason);
         }
        }
    }
    /**
     *
     * @return true if  this equipment instance requires change reason
     */
    public boolean isChangeReasonRequired()
    {
        return eqNode.getRequiresChangeReason();
    }

/**
 * @return true if any of the equipment instances which are similar to the current instance requires change reason
 */
    public boolean isChangeReasonRequiredForAnyInstance()
    {
        for (CoreEquipmentNode node : findEquipmentLikeMe())
        {
          if (node.getRequiresChangeReason())
          {
              return true;
          }
        }
        return false;
    }

    public boolean canUserAssignGraphics() throws CJException
    {
        return true; // todo: do we ever need to disallow?
    }


    public boolean hasPreEngineeredNetworkPoints()
    {
        try
        {
            if (!eqNode.isCREquipment())
            {
                return false;
            }

            // These two devices won't store network points with network equipment,
            // and network points can't be added to network equipment anyhow
            if (!eqNode.isAttachedToControlDevice())
            {
                return false;
            }

            // Reached only for CR equipment that sits on a control device. Programmable
            // controllers and generic equipment are the cases excluded.
            return !(is_CC_or_UC() || isGeneric());
        }
        catch (CJException e)
        {
            if (trace.general)
            {
                trace.error("hasPreEngineeredNetworkPoints failed ", e);
            }
            return false;
        }
    }

    private boolean is_CC_or_UC() throws CJException
    {
        // This cast assumes the control device is a CCN device. Any other device type throws
        // ClassCastException, which the CJException handler in the caller does not catch.
        CoreCcnHWDevice ccnDevice = (CoreCcnHWDevice)eqNode.findMyControlDevice();
        String picType = ccnDevice.getModelNumber();
        return CcnDeviceType.valueOfCcnModel(picType).isProgrammableController();
    }

    /**
     * check if this equipment is a generic BACnet MSTP/IP equipment
     * @return true if this is generic equipment
     */
    public boolean isGeneric()
    {
        return eqNode.isGeneric();
    }

    /**
     * @return a list of available equipment that can be attached to this node
     */
    public List<String> getAvailableEquipmentForUser()
    {
        FileFilter toolsLockedFilter = new FileFilter()
        {
            @Override
            public boolean accept(File systemFile)
            {
                return isUserAssignableHere(systemFile);
            }
        };
        return CoreEquipmentNode.getAvailableDefinitions(toolsLockedFilter);
    }

/**
 * @return a list of all equipment that can be attached to this node
 */
    public List<String> getAvailableEquipment()
    {
        return CoreEquipmentNode.getAvailableDefinitions();
    }

    /**
     * Determines if the specified file can be assigned by the user to this instance.
     * @param file
     * @return true if the user is allowed to use this equipment program here.
     */
    public boolean isUserAssignableHere(File file)
    {
        // CCN equipment may only be given user-created programs. System programs are refused here
        // before the device is asked.
        if( isCcnEquipment() && !isUserCreated(file)) // ensure no disassociation to RPN point located on OPN devices.
            return false;

        try
        {// try used because function can be called from a page where the equipment has not been attached yet
         // and there will not a be a device for this equipment node

        DeviceNodeHelper deviceHelper = new DeviceNodeHelper( (CoreHWDevice)eqNode.findMyDevice());
        return deviceHelper.isValidAttach(file);
        }
        catch (CoreNotFoundException e)
        {
        // With no device above this node yet, the decision falls back to the static check, which
        // currently accepts every file.
        return isUserAssignable(file);
        }
    }

    public static boolean isUserAssignable(File file)
    {
        // todo: should call through to EquipmentInfo
        return true;
    }

    /**
     *  @param file the equipment file to check
     * @return True iff the file is not a system file
     */
    public static boolean isUserCreated(File file)
    {
        try
        {
            // A file whose info cannot be built counts as user-created, so unreadable or invalid
            // definitions are never treated as system files.
            return !getEquipmentInfo(file).isSystemFile();
        }
        catch (EquipmentInfo.InvalidEquipmentException e)
        {
            return true;
        }
    }
    /**
     * This method determines if the current equipment's equipment file is a file created by the user
     *
     * @return True iff this equipment is attached to a user created file
     */
    public boolean isUserCreated()
    {
        File file = CJFileType.program.getHelper().createFileFromString(eqNode.getDefinitionName());
        return isUserCreated(file);
    }

    /**
     * @return true if this is a CCN node
     */
    public boolean isCcnEquipment()
    {
        try
        {
            if (eqNode.getDefinitionName() == null)
                return false;
            return eqNode.isCREquipment();
        }
        catch (CJException e)
        {
            return false;
        }
    }

    /**
     * @return true if the default view is set for this equipment
     */
    public boolean isUsingDefaultView()
    {
        return getView(getViewName(eqNode.getDefinitionName())) != null;
    }

    private ActionSetFileInfo getView(String viewName)
    {
        ActionSetFileManager fileManager = new ActionSetFileManager(eqNode);
        List<ActionSetFileInfo> fileInfos = fileManager.getFiles();
        for(ActionSetFileInfo fileInfo : fileInfos)
        {
         if(viewName.equals(fileInfo.getFile().getName()))
         {
            return fileInfo;
         }
        }
        return null;
    }

    /**
     * Removes the named view from this equipment and saves the change.
     *
     * @return true if the view was removed and saved
     */
    private boolean removeView( String viewName)
    {
        ActionSetFileInfo equipmentsDefaultView =getView(viewName);
        ActionSetFileManager fileManager = new ActionSetFileManager(eqNode);
        if (equipmentsDefaultView != null)
        {
            // The removal is saved only if the manager reports the file was actually removed.
            if(fileManager.remove(equipmentsDefaultView.getFile()))
            {
                try {
                    fileManager.save();
                    return true;
                } catch (CJException e) {
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    public String getDefaultViewName()
    {
        return getViewName(eqNode.getDefinitionName());
    }

    private String getViewName(String definition)
    {
        // Example: the definition "ahu.equipment" gives the view name "ahu.equipment.view". A null
        // definition gives "null.view".
        return definition + ".view";
    }

    public String getDefinition()
    {
        return eqNode.getDefinitionName();
    }

    /**
     *
     * @return true if there are more than one equipment instance using the same program file
     */
    public boolean isMultipleInstances()
    {
        return findEquipmentLikeMe().size() > 1;
    }

    /**
     * Finds all of the equipment instances using the specified definition name.
     * @param definitionName    The filename (no path) of the definition we want information on
     * @param session           The session
     * @return the list of equipment nodes that use this equipment definition
     */
    public static List<CoreEquipmentNode> findEquipmentLike(String definitionName, CoreDataSession session)
    {
        try
        {
            // Any lookup failure, including an unknown definition name, yields an empty immutable
            // list rather than an exception.
            final CoreNode definition = session.getRoot().evalToNode("/defs/equipment/" + definitionName);
            return CoreEquipmentNode.getEquipmentInstances(definition);
        }
        catch (CJException e)
        {
            return Collections.emptyList();
        }
    }
    /**
     * @return the list of equipment instances that can be changed at the same time as this one
     */
    public List<CoreEquipmentNode> findEquipmentLikeMe()
    {
        try
        {
            CoreNode definition = eqNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            List<CoreEquipmentNode> allEquipment = CoreEquipmentNode.getEquipmentInstances(definition);
            List<CoreEquipmentNode> accessibleEquipment = CoreNode.accessibleNodes(allEquipment);
            return accessibleEquipment;
        }
        catch (CJException e)
        {
            // If the definition lookup fails, the result is a fixed-size list holding only this
            // node, so callers must not add to it.
            return Arrays.asList(eqNode);
        }
    }

    /**
     * @return the list of equipment instances like this which are also in the same network as this instance
     */
    public List<CoreEquipmentNode> findEquipmentLikeMeInNetwork()
    {
        try
        {
            final CoreNode myNetwork = eqNode.findMyNetwork();
            final List<CoreEquipmentNode> instances = findEquipmentLikeMe();
            final List<CoreEquipmentNode> peers = new ArrayList<CoreEquipmentNode>();
            for (CoreEquipmentNode instance : instances)
            {
                try {
                    // Instances with no network above them throw CoreNotFoundException and are
                    // silently left out of the peers.
                    if (instance.findMyNetwork().equals(myNetwork)) {
                        peers.add(instance);
                    }
                } catch (CoreNotFoundException e) {
                    // There is no network above this instance, don't include it 
                }
            }
            return peers;
        }
        catch (CJException e)
        {
            // Like findEquipmentLikeMe, a failure returns a one-element list holding this node,
            // without checking its network.
            return Arrays.asList(eqNode);
        }
    }
    /**
     * reloads the program file for this equipment.
     */
    public void reloadProgram() throws CJException  // Rename, it is a startProgramUpdate
    {
        logAuditLogInfo(eqNode, "Reloaded the definition for this control program");
        eqNode.reloadDefinition(null);
    }
    /**
     * Assigns a program to a list of equipment instances
     *
      * @param controlPrograms  equipment instances to be changed
     * @param programDefinition definition file name to change to
     * @throws CJException
     */
    public void changePrograms(List<CoreEquipmentNode> controlPrograms,  String programDefinition) throws CJException 
    {
            String original = eqNode.getDefinitionName();

            if (original == null)
            {
                // if the original is null it indicates that these program(s) are not attached to an equipment node (symbolic link);
                // call setDefinition instead of chageDefinition to prevent RNA failure that occurs when trying to change  program (original null)
                for (CoreEquipmentNode equip : controlPrograms)
                {
                    if (equip.getDefinitionName() == null)
                    {
                        logAuditLogInfo(equip, "Set the definition for this control program to " + programDefinition);
                        // Only instances that have no definition get one. Instances that already
                        // have a definition are skipped when the helper's own node has none.
                        equip.setDefinition(programDefinition);
                    }
                }
            }
            else
            {
                // call changeDefinition so all attached objects (points and possibly alerts) are re-built
                CoreEquipmentNode.changeDefinitionFor(controlPrograms,programDefinition,null);
                final String auditDetails = "Changed the definition for this control program from " + original + " to " + programDefinition;
                for (CoreEquipmentNode equip : controlPrograms)
                {
                 // Every instance is logged as changing from this helper's original definition,
                 // even if that instance's own definition was different.
                 logAuditLogInfo(equip, auditDetails);
                }
            }
    }
/**
 * Assigns a program to this equipment node
 * @param programDefinition
 * @throws CJException
 */
    public void changeProgram(String programDefinition) throws CJException
    {
         final String original = eqNode.getDefinitionName();

         if (original == null)
         {
             // if the original is null it indicates that this program is not attached to an equipment node (symbolic link);
             // call setDefinition instead of changeDefinition to prevent RNA failure that occurs when trying to change a program with original null
             logAuditLogInfo(eqNode, "Set the definition for this control program to " + programDefinition);
             eqNode.setDefinition(programDefinition);
         }
         else
         {
             // call changeDefinition so all attached objects (points and possibly alerts) are re-built
             logAuditLogInfo(eqNode, "Changed the definition for this control program from " + eqNode.getDefinitionName() + " to " + programDefinition);
             eqNode.changeDefinition(programDefinition, null);
         }
    }

    /**
     * @return the version for this equipment's program file.
     */
    public String getVersion()
    {
        return getVersion(CJFileType.program.getHelper().createFileFromString(eqNode.getDefinitionName()));
    }

    public static String getVersion(File file)
    {
        try
        {
            return getEquipmentInfo(file).getVersion();
        }
        catch (EquipmentInfo.InvalidEquipmentException e)
        {
            return "";
        }
    }
    /**
     * Gets a EquipmentInfo object for given equipment file
     *
     * @param equipmentFile the file
     * @return a EquipmentInfo object corresponding the supplied file
     */
    public static EquipmentInfo getEquipmentInfo(File equipmentFile) throws EquipmentInfo.InvalidEquipmentException
    {
        final String storageKey = equipmentFile.getPath();

        // One lock guards the whole map, and parsing a new file happens while it is held, so
        // concurrent lookups of other files wait behind a slow parse.
        synchronized (EQUIPMENT_INFO_CACHE)
        {
            // The cache is keyed by the path string exactly as passed, so two spellings of the
            // same file, for example relative and absolute, get separate entries even though the
            // system-directory check below compares canonical paths.
            EquipmentInfo cachedInfo = EQUIPMENT_INFO_CACHE.get(equipmentFile.getPath());
            if (cachedInfo == null)
            {
                try
                {
                    cachedInfo = new EquipmentInfo(equipmentFile);
                    // Only store in map if it looks like a system file
                    try
                    {
                        // Only files under the system directory are cached. User files are parsed
                        // fresh on every call and never stay in the map.
                        if (equipmentFile.getCanonicalPath().startsWith(Core.getSystemDirectory().getCanonicalPath()))
                        {
                            EQUIPMENT_INFO_CACHE.put(storageKey, cachedInfo);
                        }
                    }
                    catch (IOException e)
                    {
                        // It'll still work - no need to store in cache but won't despite its looking like a system file
                    }
                }
                catch (EquipmentInfo.InvalidEquipmentException e)
                {
                    // Removes any stale entry so the next call retries parsing instead of reusing
                    // an earlier result for this path. The exception is still rethrown to the
                    // caller.
                    EQUIPMENT_INFO_CACHE.remove(storageKey);
                    trace.error("Failed to create cached information for equipment " + equipmentFile.getName(), e);
                    throw e;
                }
            }
            else
            {
                // A cache hit is refreshed through update() before it is returned, so callers see
                // current contents rather than a snapshot from the first load.
                cachedInfo.update();
            }

            return cachedInfo;
        }
    }

    /**
     * Gets the EquipmentInfo object for the definition associated with this eq node
     * @return the object
     */
    public EquipmentInfo getEquipmentInfo() throws EquipmentInfo.InvalidEquipmentException
    {
        return getEquipmentInfo(CJFileType.program.getHelper().createFileFromString(eqNode.getDefinitionName()));
    }

    public CoreHWDevice getDevice() throws CoreNotFoundException
    {
        return (CoreHWDevice)eqNode.findMyDevice();
    }

    /**
     * Retrieve all the files associate this equipment. Program attached to the equipment node itself
     * and any graphics, driver, bacview or wap files attached to the device. If this is a device without
     * and driver file (as opposed to a software device) then these files will probably be null.
     * If there are any errors retrieving attached files, the corresponding field in EquipmentFileSet
     * is set to null.
     *
     * @return A fileset containing any files that could be found
     */
    public EquipmentFileSet getEquipmentFileSet()
    {
        EquipmentFileSet set = new EquipmentFileSet();
        // The program file is always set. Driver and bacview stay unset if no device is found.
        set.setEquipment(CJFileType.program.getHelper().createFileFromString(getDefinition()));

        String defaultViewName = getDefaultViewName();
        Set<ActionSetFileInfo> graphics = ActionSetFileManager.getAttachedViews(eqNode, true);
        // Starts from an empty array so views is never null, even when no graphics are attached.
        set.setViews(new File[0]);

        for (ActionSetFileInfo graphic : graphics)
        {
            // TODO: this is no longer needed - if there are any waps attached to this equipment at this point, something
            //   is seriously odd.  The WAP is, in fact, attached to the WAP device itself.
            // exclude waps, they should be maintained by the device driver
            if (graphic.isWap()) {
                continue;
            }
            // The default view is picked out by exact name match against the definition name plus
            // ".view". Every other non-WAP graphic goes into the extra views.
            if (graphic.getFile().getName().equals(defaultViewName))
            {
                set.setDefaultView(graphic.getFile());
            }
            else
            {
                set.addView(graphic.getFile());
            }
        }

        try
        {
            CoreHWDevice device = (CoreHWDevice)eqNode.findMyDevice();
            DeviceNodeHelper helper = new DeviceNodeHelper(device);

            set.setDriver(helper.getDriverFile());
            set.setBacview(helper.getBacviewFile());
        }
        catch (CJException ignored)
        {
        }

        return set;
    }

    /**
     * Update any files assigned to this eq node, its devices or graphics related to the
     * the equipment instance if modified files have been specified.
     *
     * @param files indicate file(s) to be updated
     * @return list of filenames of attached files that were updated
     */
    public EquipmentFileSet updateFiles(EquipmentFileSet files) throws CJException
    {
        EquipmentFileSet results = new EquipmentFileSet();

        // get view attached to equipment before updating
        File oldDefaultView = getViewByDefinitionName(eqNode.getDefinitionName(), true);

        // don't want to do residual operations if using default driver
        final String newDefinition = CJFileType.program.getHelper().createStringFromFile(files.getEquipment());
        // A null or empty new definition, or one equal to the current one, leaves the program
        // alone, but the attachments below are still updated.
        final boolean isDifferentDefinition = newDefinition != null && newDefinition.length() > 0 && !newDefinition.equals(getDefinition());
        if (isDifferentDefinition)
        {
            changeProgram(newDefinition);
            results.setEquipment(CJFileType.program.getHelper().createFileFromString(newDefinition));
        }
        updateFileAttachments(files, oldDefaultView, results);

        // The commit and the four file-change notifications happen only if something was actually
        // updated.
        if (results.hasAny())
        {
            eqNode.getSession().commit();     // is it necessary? I think changing program definition also commits.
            CJFileType.program.getHelper().notifyOfFileChange();
            CJFileType.driver.getHelper().notifyOfFileChange();
            CJFileType.screenfile.getHelper().notifyOfFileChange();
            CJFileType.view.getHelper().notifyOfFileChange();
        }

        return results;
    }

    /**
     * Update equipment program/attached files (including bacview, driver file,  graphics files (default view, extra views) for all the
     * equipment instances in the list of instances 
     *
     * @param instances the list of instances to be updated
     * @param files     the information describing what files need to be updated, and how
     * @return the list of what was modified
     * @throws CJException
     */
    public static EquipmentFileSet updateFilesFor(List<CoreEquipmentNode> instances, EquipmentFileSet files, CoreDataSession session, boolean audit)
                 throws CJException
    {
        EquipmentFileSet results = new EquipmentFileSet();

        String oldDefinitionName = "";
        boolean updatedEq = false;
        for (CoreEquipmentNode instance : instances)
        {
            EquipmentNodeHelper helper = new EquipmentNodeHelper(instance);
            // The program change is applied once for the whole list through changePrograms. After
            // it succeeds, later iterations only update attachments.
            if (!updatedEq)
            {
                // The previous definition is captured only on the first pass, and later instances
                // reuse it to find their old default view. This assumes every instance in the list
                // shares that definition.
                oldDefinitionName = helper.getDefinition();
                File equipmentFile = oldDefinitionName == null ? null : CJFileType.program.getHelper().createFileFromString(oldDefinitionName);
                final String newDefinition = CJFileType.program.getHelper().createStringFromFile(files.getEquipment());

                final boolean isDifferentDefinition = newDefinition != null && newDefinition.length() > 0 && !newDefinition.equals(oldDefinitionName);
                if (isDifferentDefinition)
                {
                    if (audit)
                    {
                        // Audit info is set on the first instance's helper only, but
                        // changePrograms uses it to log an entry for every instance.
                        helper.setAuditlogInfo(session.getOperator(), "Updated " + oldDefinitionName + " from version " + (equipmentFile == null ? "" : EquipmentNodeHelper.getVersion(equipmentFile))  + " to " + EquipmentNodeHelper.getVersion(files.getEquipment()) + " from library", null);
                    }

                    helper.changePrograms(instances, newDefinition);
                    // no need to operate on the rest of the equipment since they've been similarly updated
                    updatedEq = true;
                    results.setEquipment(CJFileType.program.getHelper().createFileFromString(newDefinition));
                }
            }

            File oldDefaultView = helper.getViewByDefinitionName(oldDefinitionName, true);
            helper.updateFileAttachments(files, oldDefaultView, results);
        }

        if (results.hasAny())
        {
            session.commit();     // is it necessary? I think changing program definition also commits.
            CJFileType.program.getHelper().notifyOfFileChange();
            CJFileType.driver.getHelper().notifyOfFileChange();
            CJFileType.screenfile.getHelper().notifyOfFileChange();
            CJFileType.view.getHelper().notifyOfFileChange();
        }

        return results;
    }

    /**
     * Get Default View or Extra view by changing extension with name defined by of the eq definitionName
     * @param ignoreDownloadSignature  if true, download signatures are ignored when trying to find the default view
     * @return the attached view by definitionName
     */
    private File getViewByDefinitionName( String definitionName, boolean ignoreDownloadSignature)

    {
        if (definitionName == null)
            return null;
        ActionSetFileManager manager = new ActionSetFileManager(eqNode);

        // get views only
        Set<ActionSetFileInfo> graphics = manager.getFilteredFiles(ActionSetFileInfo.TYPE_VIEW, "lvl5","graphics", null);
        
        for (ActionSetFileInfo graphic : graphics)
        {
            // Only the last extension is removed, so "ahu.equipment.view" becomes "ahu.equipment".
            String graphicFileName = FilenameUtils.removeExtension(graphic.getFile().getName());
            if (ignoreDownloadSignature)
            {
                // Everything from the first '#' onward is dropped from both names before
                // comparing. For example, "ahu#12" and "ahu#34.view" both reduce to "ahu" and
                // match.
                if (definitionName.contains("#"))
                    definitionName =definitionName.substring(0,definitionName.indexOf('#'));
                if (graphicFileName.contains("#"))
                    graphicFileName =graphicFileName.substring(0,graphicFileName.indexOf('#'));
            }
            if (definitionName.equals(graphicFileName))
                return graphic.getFile();
        }
        return null;
    }
    /**
     * apply the views, device driver/attached file in the files set to the equipment node and
     * device object associated with this equipment. The successful command updates are indicated
     * in the results fileset.
     *
     * @param files containing the views and driver to be applied
     * @param results contains the results of the application
     */
    private void updateFileAttachments(EquipmentFileSet files, File oldDefaultView, EquipmentFileSet results)
    {
        // if default view needs to be updated
        final boolean defaultViewUpdated = updateDefaultView(files.getDefaultView(), oldDefaultView);
        if (defaultViewUpdated)
            results.setDefaultView(files.getDefaultView());

        if (files.hasViews())
        {
            // TODO: as written, this logic will remove any currently attached views if an empty list is present?
            updateViewFiles(files.getViews(), defaultViewUpdated ? files.getDefaultView() : oldDefaultView, results);
        }

        // Device-level updates are skipped without error when there is no device above this node.
        try
        {
            DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice)eqNode.findMyDevice());
            if (audit)
            {
                // Audit settings from this helper are passed on so that driver and bacview changes
                // get logged too.
                helper.setAuditlogInfo(operator, auditLabel, auditReason);
            }
            EquipmentFileSet driverResults = helper.updateFiles(files);

            if (driverResults.hasDriver())
            {
                results.setDriver(driverResults.getDriver());
            }

            if (driverResults.hasBacview())
            {
                results.setBacview(driverResults.getBacview());
            }
        }
        catch (CJException ignored)
        {
        }
    }

    /**
     * update default view attached to the equipment node
     * 
     * @param newDefaultView file to be updated, can be null if clearing attached graphic
     * @return true if update happened
     */
    private boolean updateDefaultView(File newDefaultView, File oldDefaultView)
    {
        try
        {
            ActionSetFileManager manager = new ActionSetFileManager(eqNode);

            // if there is a filter with filtered categories-- don't attach default view, this ensures
            // no detaching of non*.view files belonging to categories not in the filter list
            Set<ActionSetFileInfo> graphics = manager.getFilteredFiles(ActionSetFileInfo.TYPE_VIEW,"lvl5", "graphics",null);

            // if there are views but the old default view isn't one of them, don't change anything
            if (graphics.size() != 0 && manager.findFileInfo(oldDefaultView) == null)
                return false;

            if (newDefaultView == null)
            {
                // clear existing default view
                manager.remove(oldDefaultView);
                manager.save();
                return true;
            }

            // A view with the same name as the new default is already attached, so it is kept as
            // is and reported as no change.
            ActionSetFileInfo newDefault = manager.findFileInfo(newDefaultView);
            if (newDefault != null)
            {
                // user attached same view, or one with same name, so use that.
                return false;
            }
            ActionSetFileInfo oldDefault = manager.findFileInfo(oldDefaultView);

            if (oldDefault != null)
            {
                // case changed for same file or replacing a default view with the same name as the old one
                manager.remove(oldDefaultView);
                newDefault = manager.add(newDefaultView);
                preserveViewProperties(newDefault, oldDefault);                
            }
            else
            {
                // new view, no old default view, simply add
                newDefault = manager.add(newDefaultView);    
            }

            manager.save();
            return true;
        }
        catch (CJException e)
        {
            return false;
        }
    }

    /**
     * Preserve properties of view
     * 
     * @param newView  the new view that was attached
     * @param oldView  the old view that previously was attached
     */
    private void preserveViewProperties(ActionSetFileInfo newView, ActionSetFileInfo oldView)
    {
        newView.setDownloadable(oldView.isDownloadable());
        // This assumes both views have at least one ActionInfo. An empty list throws
        // IndexOutOfBoundsException here.
        ActionInfo newInfo = newView.getActionInfo().get(0);
        ActionInfo oldInfo = oldView.getActionInfo().get(0);

        newInfo.setActionCategory(oldInfo.getActionCategory());
        newInfo.setDisplayName(oldInfo.getDisplayName());
    }

    /**
     * Update extra view files attached to the equipment node.
     *
     * @param viewFiles new list of view files to be applied
     * @param results  return information about attached view file update
     * @return True iff there was any change
     */
    private boolean updateViewFiles(File[] viewFiles, File defaultView, EquipmentFileSet results)
    {
        try
        {
            ActionSetFileManager manager = new ActionSetFileManager(eqNode);

            // if there's a filter-- then don't remove any categories not in the filter list:
            Set<ActionSetFileInfo> graphics = manager.getFilteredFiles(null, "lvl5", "graphics", null);
            boolean changed = false;

            // first remove any view not in the set of new views
            for(ActionSetFileInfo graphic : graphics)
            {
                boolean foundInList = false;

                for(File view : viewFiles)
                {
                    // A graphic is kept when it matches any requested file or the default view.
                    // With an empty viewFiles array nothing can match, so every filtered graphic
                    // is removed, the default view included.
                    if (graphic.getFile().equals(view) || graphic.getFile().equals(defaultView))
                    {
                        foundInList = true;
                        break;
                    }
                }
               if (!foundInList)
               {
                   // When anything is removed, the reported views are reset to empty before the
                   // newly added ones are appended.
                   results.setViews(new File[0]); // will remove all views associated with eq
                   manager.remove(graphic.getFile());
                   changed = true;
               }
            }
            
            for (File viewFile : viewFiles)
            {
                if (manager.findFileInfo(viewFile) == null)
                {
                    try
                    {
                        // Files rejected as invalid are skipped quietly and are not reported in
                        // results.
                        manager.add(viewFile);
                        results.addView(viewFile);
                        changed = true;
                    }
                    catch (CJInvalidFileException e)
                    {
                    }
                }
            }

            // save() is called only when something was added or removed.
            if (changed)
            {
                manager.save();
            }
            return changed;
        }
        catch (CJException e)
        {
            return false;
        }
    }

    /**
     * <IMPORTANT> this method should only be called when the Driver_SER_PRTCL_3P for the device is CARRIER.
     * because only CARRIER devices have an *.equipment file with the IsUpdateable attribute set to indicate
     * if equipment is updateble by Green.
     *
     * check if allowable to update equipment conditions:
     * 1) device has a Driver_SER_PRTCL_3P = CARRIER, attribute was configured in device *.hwd file prior to INCA publishing.
     * 2) is not a CR equipment-point that isn't CXM
     * 3) if IsUpdateable attribute for *.equipment file is FALSE, device wasn't obtained from library so nothing to update with.
     */
    public boolean isUpdateable()
    {
        boolean retVal = false;
        try
        {
            final DeviceDefinition def = ((CoreHWDevice)eqNode.findMyDevice()).getDeviceDefinition();
            // All three must hold: a Carrier device, equipment that is not CR, and an equipment
            // file marked updateable. Any CJException, including having no device, gives false.
            retVal = def.isCarrierDevice() && !eqNode.isCREquipment() && getEquipmentInfo().getIsUpdateable();
        }
        catch (CJException e)
        {
            retVal = false;
        }
        return retVal;
    }    
}
