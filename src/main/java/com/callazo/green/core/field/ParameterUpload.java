package com.callazo.green.core.field;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.ParSyncStatus;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.data.gen5.PasswordEncoder;
import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.download.Task;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.gcp.FirmwareDownloadFactory;
import com.callazo.green.core.gcp.IFirmwareDownload;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.gcp.MpxException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.DeviceDefinition;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class ParameterUpload {
    private static final CJTrace trace = new CJTrace(ParameterUpload.class);
    public static interface ParameterMismatchConsumer
    {
        public void process(CoreNode node, String exp, String oldValue, String newValue)throws Exception;
        public boolean doCommit();
        public void setError(Exception ex);
    }
    public static final String MISMATCH_VERSION_FIELD = "_VERSION_";
    public static final String MISMATCH_SYNC_VERSION_FIELD = "_SYNC_VERSION_";
    
    //prevent outside instantiation all methods are static
    private ParameterUpload(){}

    /**
     * Creates and initializes the PARAMETERUPLOAD task in the downloader queue.
     *
     * This method handles creating and initializing both PARAMETERUPLOAD{D} and
     * PARAMETERUPLOAD{E} depending on the category of the CoreEquipmentNode specified
     *
     * @param eq   The equipment node to add the Parameter Upload Task to the queue for.
     * @param waitForReturn whether to wait for completion of the upload
     * @throws com.callazo.green.core.download.api.IllegalNetworkTaskException
     *                             If the node is in an inappropriate category
     *
     */
    public static void uploadParametersUsingDownloadService(CoreEquipmentNode eq, boolean waitForReturn)
            throws IllegalNetworkTaskException {
        Downloader downloader = new Downloader(eq.getSession().getUserSession());
        try {
            // Equipment in this category is queued as a driver, all other equipment as equipment.
            if (eq.isInCategory(1048576)) {
                downloader.getAddPendingAction(TaskSet.PARAM_UP).performActionSingly(eq, Downloader.DRIVERS);
            } else {
                downloader.getAddPendingAction(TaskSet.PARAM_UP).performActionSingly(eq, Downloader.EQUIPMENT);
            }
            // A timeout only logs an error; the caller is not told that the upload is still
            // running.
            if (waitForReturn) try {
                downloader.waitForComplete();
            } catch (CJSyncTimeoutException e) {
                if(trace.on) trace.error("Upload of " + eq + " failed to complete in timeout given. ");
            }
        } finally {
            // The downloader is closed even when queueing fails or throws.
            downloader.close();
        }
    }

    /**
     * Uploads the parameters through the download service if the only differences between
     * the field and the database are airflow parameters.
     *
     * @param eq the equipment node to check and upload
     * @return true if an upload was performed
     * @throws IllegalNetworkTaskException If the node is in an inappropriate category
     */
    public static boolean uploadAirflowParametersUsingDownloadService(CoreEquipmentNode eq)
            throws IllegalNetworkTaskException {
        AirflowParameterMismatchConsumer consumer = new AirflowParameterMismatchConsumer();
        // Nothing is compared or uploaded unless the equipment has airflow parameters.
        if (consumer.containsBafs(eq)) {
            // Compares without uploading so the consumer can decide whether every mismatch is an
            // airflow parameter.
            getDetailsList(eq, false, false, consumer);
            if (consumer.isAirflowMismatchesOnly()) {
                uploadParametersUsingDownloadService(eq, true);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Uploads all parameters of the equipment from the field, with audit logging.
     *
     * @param eq    CoreEquipmentNode for which Parameters are to be uploaded.
     * @throws CJException  if an error occurs
     */
    public static void uploadParametersForDownloadService(CoreEquipmentNode eq) throws CJException {
        uploadParametersWithCommitHelper(eq, false, false, null, true, true);
    }

    public static void uploadUDParametersForDownloadService(CoreEquipmentNode eq) throws CJException {
        uploadParametersWithCommitHelper(eq, false, true, null, true, true);
    }    

    
    /**
     * Forces an upload of all parameters without audit logging, clears the parameter flags and,
     * for drivers, activates the changes on the device.
     * @param eq    CoreEquipmentNode to upload
     * @param doUrlTranslation whether the field data session translates URLs during the upload
     * @throws CJException  if an error occurs
     */
    public static void uploadParametersForUploadService(CoreEquipmentNode eq, boolean doUrlTranslation) throws CJException {
        // Forced and without an audit log; the P flags are cleared during the upload and the queue
        // flags afterwards.
        uploadParametersWithCommitHelper(eq,true, false, null, false, doUrlTranslation);
        // remove if uploaded
        clearParameterFlags(eq);
        // Drivers must activate the uploaded changes on the device; a failure here comes after the
        // upload has already been committed.
        if (eq.isInCategory(1048576)){
            try{
                CoreHWDevice device = (CoreHWDevice) eq.findMyDevice();
                IFirmwareDownload fwDownload = FirmwareDownloadFactory.create(device);
                fwDownload.activateChanges();
            } catch (MpxException e) {
                throw new CJException("Failed to activate changes" , e);
            }
        }


    }
    

    /**
     * Called when uploading parameters manually.  This sets up the audit
     * log and sets the uploading message
     * @param eq    CoreEquipmentNode to upload
     * @param doParUploadFlags whether to clear the par flags and upload regardless of read-only nodes
     * @param uploadUDOnly     whether to upload the UD and V values, or to upload ALL values
     * @throws CJException  if an error occurs
     */
    public static void uploadParametersManually(CoreEquipmentNode eq, boolean doParUploadFlags,boolean uploadUDOnly)
            throws CJException {
        uploadParametersWithCommitHelper(eq, doParUploadFlags, uploadUDOnly, null, true, true);
        clearParameterFlags(eq);
    }

    public static void clearParameterFlags( CoreEquipmentNode node ){
        try {
            NetworkTask task = new NetworkStatus().getTaskFor( node );
            TaskSet taskSet = task.getTaskSet();
            // Only parameter tasks lose their parameter, upload and version items; other queued
            // work for the node is left alone.
            if(taskSet.isAnyParameter()){
                // if parameter task remove DO_PARAMETERS, DO_UPLOAD, and DO_VERSION config items
                DownloadQueueManager.getInstance().updateRemainingTaskToDo(new NetworkTaskId(node), true,
                        Task.DO_PARAMETERS, Task.DO_UPLOAD, Task.DO_VERSION);
            }else{
                if(trace.general) trace.info("Node does not have a UV or P mark.");
            }
        } catch (NetworkTaskNotFoundException e) {
            // this node is not in the queue so we don't need to clear the P flag
        }
    }
    
    /**
     * clears all the P flags for the control program.
     * 
     * @param equ the node to start from
     * @throws TreeWalkerException
     */
    public static void clearPflags(CoreNode equ)throws TreeWalkerException {
        TreeWalker walker = new TreeWalker(true){
            protected void process(CoreNode node)
            throws Exception
            {
                // Flags are only written where set, so nodes that are already clear are not
                // modified.
                if ((node).getParNeedsWriting() ){
                    (node).setParNeedsWriting(false);
                }
                walkChildrenList(node.getChildren());
            }

        };
        walker.start(equ);

    }
    
    /**
     * Uploads the parameters of the equipment in a separate core data session with a field data
     * session and commits the uploaded values, unless the consumer declines the commit.
     * 
     * @param node the equipment to upload
     * @param force whether to clear the P flags first and upload regardless of read-only nodes
     * @throws CJException if the upload fails
     */
    private static void uploadParametersWithCommitHelper(CoreEquipmentNode node, boolean force, boolean uploadUDOnly, 
            ParameterMismatchConsumer consumer, boolean enableAuditLog, boolean doUrlTranslation) throws CJException {
        CoreDataSession myCoreDataSession = null;
        AuditLog auditLog = null;
        try {
            String uploadingMsg = "Preparing to upload " + ((uploadUDOnly)? "runtime" : "all") + " parameters from the field";
            if (trace.general) trace.info(uploadingMsg + " for: " + node);
            
            UserSession userSession = node.getSession().getUserSession();
            // A separate session is opened so the uploaded values are committed apart from the
            // caller's session; the node is looked up again in it.
            myCoreDataSession = CoreDataSession.open(userSession, 37);
            CoreEquipmentNode newNode = 
                    (CoreEquipmentNode)myCoreDataSession.getCorrespondingCoreNode(node);
            if (enableAuditLog) {
                auditLog = AuditLog.beginTransaction(userSession.getOperator(), newNode, uploadingMsg, "");
                myCoreDataSession.setAuditLog(auditLog);
            }
            // A forced upload first clears the P flags on the whole tree, so the skip check in the
            // walker does not skip any node.
            if (force)
                clearPflags(newNode);
            
            ArrayList paramUploadList = uploadParameters(newNode, force, uploadUDOnly, false, myCoreDataSession, consumer, doUrlTranslation);
            // commit the data collected from the field.
			if (consumer == null || consumer.doCommit()){
				newNode.validateParstamp();
				
				/*
				 * Store the version stamp of the field into the database
				 * as what we have in sync - the sync_par_stamp.
				 */
				if (!newNode.isInCategory(524288)){
					newNode.updateSyncParStamp();
				}
	            
				/*
				 * 1. Close the field data session
				 * 2. Update display-name of control program.
				 * 3. Commit the changes.
				 */
				if( myCoreDataSession.hasFieldDataSession() ){
					myCoreDataSession.closeFieldDataSession();
				}
				// Only type 207 nodes are control programs; a runtime-only upload leaves the
				// display name unchanged.
				if (newNode.getNodeType() == 207 && !uploadUDOnly) {
					updateDisplayNameIfNecessary((CoreBACnetEquipmentNode)newNode);
				}
				myCoreDataSession.commit();	

				// update audit log with remaining differences
				if (enableAuditLog) {
					// Each entry may span several lines; every line becomes its own audit detail,
					// and all lines except the Version and Parameters headings are indented.
					for (Object aParamUploadList : paramUploadList) {
						String detail = (String) aParamUploadList;
						String newLine = "\r\n";
						StringTokenizer tokens = new StringTokenizer(detail, newLine);
						int n = tokens.countTokens();
						for (int i = 0; i < n; i++) {
							String token = tokens.nextToken();
							if (!token.equalsIgnoreCase("Version") && !token.equalsIgnoreCase("Parameters"))
								token = "     " + token;

							auditLog.addDetail(token);
						}
					}
					// An empty list still leaves one audit detail, so the log shows that the
					// upload ran.
					if (paramUploadList.size() == 0) {
						auditLog.addDetail("Parameter upload completed.  There were no parameter differences to upload from the field.");
					}
				}
				if (trace.general) trace.info("Parameter upload was successful.");
            }
        } catch (ParameterUploadException e) {
            if (trace.general) trace.error("Parameter upload failed. ", e);
            throw e;
        } catch (CommException e) {
            if (trace.general) trace.error("Parameter upload failed. ", e);
            throw e;
        } catch (Exception ex) {
            if (trace.general) trace.error("Parameter upload failed. ", ex);
            throw new CJException(4023, ex);
        } finally {
            // The audit log is closed before the session, on success and on failure alike.
            if (auditLog != null) auditLog.close();
            if( myCoreDataSession != null ){
                myCoreDataSession.close();
            }
        }
    }
    
    /**
     * Update the display-name of the new control program, to match the program-location specified in the
     * program/program_location attribute.
     *
     * @param eqWithoutFieldComms the control program to update
     */

    private static void updateDisplayNameIfNecessary(CoreBACnetEquipmentNode eqWithoutFieldComms) {
        try {
            String prgLocation = eqWithoutFieldComms.getChild("program").getChild("program_location").getValueString();
            if (prgLocation != null && prgLocation.length() > 0 )
            {
                // The display name is set in the system locale, not the operator's locale.
                NodeAttribute attr = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
                eqWithoutFieldComms.setAttribute(attr, prgLocation);
            }
        } catch (CJException e) {
            if (trace.on) trace.error("Failed to set display-name from program/program_location for control program: " + eqWithoutFieldComms, e);
        }
    }
    
    
    /**
     * testing method accessor
     * @param equipmentNode the node to update
     */
    public static void ztestEnsureDisplayNameEqualsProgramLocation(CoreBACnetEquipmentNode equipmentNode) {
        updateDisplayNameIfNecessary(equipmentNode);
    }
    
    
    /**
     * Uploads a list of differences that can be used to see what parameters have changed
     * between this node and its field value. 
     * @param eqNode the root node to start from
     * @param force whether to upload regardless of read-only nodes
     * @return  a list of differences between this CoreNode and its field value
     */
    public static ArrayList getDetailsList(CoreNode eqNode,  boolean force, boolean uploadUDOnly,
            ParameterMismatchConsumer consumer) {
        CoreDataSession myCoreDataSession = null;
        ArrayList<String> paramUploadList = new ArrayList<>();
        try {
            String msg = "Uploading parameter differences from the field for:" + eqNode;
            if (trace.general) trace.info(msg);
            
            myCoreDataSession = CoreDataSession.open(eqNode.getSession().getUserSession(), 37);

            CoreEquipmentNode newEqNode = 
                (CoreEquipmentNode)myCoreDataSession.getCorrespondingCoreNode(eqNode);
            
            paramUploadList = uploadParameters(newEqNode, force, uploadUDOnly, true, myCoreDataSession, consumer, true);
        } catch (Exception ex) {
            String newLine = "\r\n";
            String msg = "Differences could not be determined because of the following error: ";
            if (trace.general) trace.error(msg, ex);
            
            paramUploadList.add(newLine); 
            paramUploadList.add(msg);
            paramUploadList.add(newLine);
            paramUploadList.add(ex.getMessage());

            if (consumer != null) consumer.setError(ex);
        } finally {
            if( myCoreDataSession != null ){
                myCoreDataSession.close();
            }
        }
        return paramUploadList;
    }
    
    /**
     * Uploads the parameters of the equipment from the field by walking its tree
     * and returns the list of differences found.
     * @param node the root node to start from
     * @param force whether to upload regardless of read-only nodes
     * @throws Exception the cause of a failed tree walk, or the walk failure itself
     */
    private static ArrayList<String> uploadParameters(CoreEquipmentNode node, boolean force, boolean uploadUDOnly, boolean diffsOnly,
                                           CoreDataSession cds, ParameterMismatchConsumer consumer, boolean doUrlTranslation) throws Exception {
        // Upload and comparison go through the field data session of this session, which reads
        // values from the device rather than the database.
        cds.useFieldDataSession();
        FieldDataSession myFieldDataSession = cds.getFieldDataSession();
        boolean originalDoUrlTranslation = myFieldDataSession.doesUrlTranslation();
        myFieldDataSession.setDoUrlTranslation(doUrlTranslation);
        UploadParametersWalker myWalker = new UploadParametersWalker(node, force, myFieldDataSession, consumer);
        try {

            //-BEFORE uploading the parameter values, set the instance override values on the device
            if((node.isInCategory(3145984)) ){
                CoreNode device = node.findMyDevice();
                InstanceOverride.setValues(device);
            }
            
            myWalker.setDiffsOnly(diffsOnly);
            myWalker.setUDOnly( uploadUDOnly );
            myWalker.start(node);
            
            return myWalker.getDifferencesList();

        } catch(TreeWalkerException e){
            // Unwraps the walk failure so callers see the original exception, for example a
            // ParameterUploadException with its cleanup task, rather than the wrapper.
            if ((e.getCause() != null) && (e.getCause() instanceof Exception))
                throw (Exception)e.getCause();
            else throw e;
        } finally {
            // Restores the caller's URL translation setting on the shared field data session, even
            // when the walk throws.
            myFieldDataSession.setDoUrlTranslation(originalDoUrlTranslation);

        }
    }


    /**
     * Marks the device for a memory download in a temporary session and logs the audit message.
     *
     * @param deviceNode    Device node to mark.
     */
    public static void markForMemoryDownload(final CoreHWDevice deviceNode, final String auditMsg) {

        try {
            // Auditing is turned off around the marking so it adds no audit detail of its own;
            // only auditMsg is logged.
            CoreDataSession.workInTempSession(deviceNode, node -> {
                node.getSession().setAuditEnabled(false);
                ((CoreHWDevice) node).markForMemoryDownload();
                node.getSession().setAuditEnabled(true);
                node.getSession().logAuditDetail(auditMsg);
            });

        } catch (CoreDatabaseException e) {
            throw new CoreIntegrityException("Error opening session", e);
        }
    }


    public static void markForParameterDownload(final CoreEquipmentNode equipmentNode, final String auditMsg) {

        try {
            CoreDataSession.workInTempSession(equipmentNode, node -> {
                node.getSession().setAuditEnabled(false);
                (node).setParNeedsWriting(true);
                (((CoreEquipmentNode) node)).markForDownload(TaskSet.PARAM_DOWN);
                node.getSession().setAuditEnabled(true);
                node.getSession().logAuditDetail(auditMsg);
            });

        } catch (CoreDatabaseException e) {
            throw new CoreIntegrityException("Error opening session", e);
        }
    }
    
    /**
     * Walks an equipment tree twice: the first pass queues uploads from the field, the second
     * compares them to the database, records differences and, unless only differences are wanted,
     * writes the field values.
     */
    static class UploadParametersWalker extends TreeWalker{
        private CoreEquipmentNode baseNode;
        private boolean beenThroughOnce;
        private boolean force;
        private boolean uploadUDOnly;
        private boolean differencesOnly;
        private PropertyResource propertyResource;
        private FieldDataSession aFieldDataSession;
        private ArrayList<String> detailsList;
        private ParameterMismatchConsumer consumer;
        private FieldPriority priority;
        
        public UploadParametersWalker(CoreEquipmentNode node, boolean force, 
                                      FieldDataSession fieldDataSession, ParameterMismatchConsumer consumer){
            this.uploadUDOnly = false;
            differencesOnly = false;
            propertyResource = null;
            detailsList = new ArrayList<>();
            this.consumer = null;
            this.priority = FieldPriority.PARUPLOAD;
            
            baseNode = node;
            beenThroughOnce = false;
            this.aFieldDataSession = fieldDataSession;
            this.force = force;
            this.consumer = consumer;
        }
        public void start(CoreNode node) throws TreeWalkerException {
            // -- if the parameters are out of sync with the database, don't continue. throw an appropriate exception
            CoreEquipmentNode eqNode = (CoreEquipmentNode)node;
            
            // Keeps the par stamp from being updated while the database and field values are only
            // being compared.
            eqNode.dontSetParstamp(); //don't want to update parstamp initially while we're just comparing

            // A mismatch here stops the whole upload: the device is marked for memory download and
            // the walk fails before any value is read.
            if (eqNode.areParametersInSync(node) == ParSyncStatus.GFB_MISMATCH) {
                String msg = "Equipment \"" + eqNode + "\" parameters in the field do not match those in the database, " +
                        "marking for memory download.";
                if (trace.detail) trace.info(msg);

                try {
                    markForMemoryDownload((CoreHWDevice) eqNode.findMyDevice(), msg);
                } catch (CoreNotFoundException e) {
                    if (trace.detail) trace.error("Unable to mark for download.", e);
                }
                
                throw new TreeWalkerException(msg);
            }
            String msg = "Uploading parameters from the field for node " + node;
            if (trace.general) trace.info(msg);

            boolean origUseRFM = aFieldDataSession.getUseReadFileMultiple();
            boolean origPrefresh = aFieldDataSession.getUsePrefresh();
            aFieldDataSession.setUseReadFileMultiple(uploadUDOnly);
            aFieldDataSession.setUseFrefresh(false);

            // Access is deferred so the first walk only queues reads; the values arrive in one
            // batch through getDeferredNodes below.
            aFieldDataSession.deferAccess(); // defer all access to the devices

            // get the uploaded values
            super.start(node);
            // Must be set before the deferred nodes are fetched and before the second walk;
            // process uses it to switch from uploading to comparing.
            beenThroughOnce = true;
            try {
                // Only a full differences-only run respects busy nodes; every other mode fetches
                // the deferred values even when nodes are busy.
                if (!uploadUDOnly && differencesOnly)
                    node.getSession().getDeferredNodes(-1, true, true, priority);
                else
                    node.getSession().getDeferredNodesIgnoreBusy(-1, true, true, priority);
            } catch (CJException e) {
                throw new TreeWalkerException(e);
            } finally {
                aFieldDataSession.setUseReadFileMultiple(origUseRFM);
                aFieldDataSession.setUseFrefresh(origPrefresh);
            }
            // compare the values in database to field
            String fieldStamp = eqNode.getParStampValue();
            // The second walk runs with beenThroughOnce set, so process compares the now-uploaded
            // field values against the database values instead of uploading again.
            super.start(node);
            // The second walk can change the par stamp value through setValueOnNode, so the value
            // read after the deferred fetch is written back to keep the field stamp.
            eqNode.setParStampValue(fieldStamp);
            beenThroughOnce = false;
        }

        ArrayList<String> getDifferencesList() {
            return detailsList;
        }

        public PropertyResource getPropertyResource(Locale locale)
        {
            if(propertyResource == null)
                propertyResource = new PropertyResource(locale, "StaticText");
            return propertyResource;
        }

        private String getCanonical(CoreNode node, boolean wantReal)
        {
            try
            {
                if(wantReal) {
                    String value = node.getDbCanonicalValueString();
                    return cannonicalizeExpUrl(node, value);
                }
                return node.getCanonicalValueString();
            }
            catch(CJException ex)
            {
                if(trace.detail) trace.error("Cannot get canonical value string for node " + node + ": " + ex);
                return null;
            }
        }

        private String cannonicalizeExpUrl(CoreNode node, String value) {
            if (value != null && value.startsWith("exp:")) {
                try
                {
                    String fieldNormalizedURL = FileCoder.getFieldNormalizedURL(node, value, false);
                    String normalizedURLString = FileCoder.translateStringToUrl(node, fieldNormalizedURL);
                    return normalizedURLString;
                }
                catch (CJException ignored){}
            }
            return value;
        }

        private boolean compareValues(CoreNode node, String oldValue, String newValue)
        {
            if(oldValue == null && newValue == null) return true;
            // A blank field value matches a database null, since the database stores blank as
            // null.
            if(oldValue == null && (newValue.length() == 0) ) return true;	// new value is blank, but db value is stored as null. 
            if(oldValue == null) return false;
            // Passwords are compared by validating both against the site password and device
            // serial number, not by plain equality.
            if(node.getReferenceName().equals("device_password")) {
                return compareDevicePasswords(node, oldValue, newValue);
            } else if(oldValue.equals(newValue)) return true;
            // a field value that is the database value truncated to the max length counts as equal
            if (isLegallyExceedingMaxlength(node, oldValue, newValue)) {
                return true;
            }
            return false;
        }

        /**
         * Checks to see if the newValue starts with the oldValue, if and only if the maxlength of the node is the length of the old value.
         * @param node to check for maxlength
         * @param oldValue
         * @param newValue
         * @return true if newValue starts with oldValue
         */
        private boolean isLegallyExceedingMaxlength(CoreNode node, String oldValue, String newValue) {
            // Only for type 407 nodes with a max length: a database value exactly at the max
            // length matches a field value that starts with it.
            if(oldValue != null) {
                if (node.getNodeType() == 407) {
                    int maxLength = node.getIntAttribute(CoreNode.MAXLENGTH, -1);
                    if (maxLength > -1) {
                        if (oldValue.length() == maxLength)
                            return newValue != null && newValue.startsWith(oldValue);
                    }
                }
            }
            return false;
        }

        private boolean compareDevicePasswords(CoreNode node, String oldValue, String newValue) {
            String path = InstanceOverrideParameter.DEVICE_PASSWORD.getValueHandler().getPathToValue();
            String spw;
            String serialNumber;
            try {
                spw = node.eval(path);
                // The serial number is read three levels up; when it is empty the passwords count
                // as different.
                serialNumber = node.getParent().getParent().getParent().getAttribute(CoreNode.SERIAL_NUMBER, "");
                if (serialNumber.isEmpty()) {
                    if (trace.general) trace.info("Could not compare passwords.");
                    return false;
                }
                return PasswordEncoder.validateSiteForDevice(spw, oldValue, serialNumber) &&
                       PasswordEncoder.validateSiteForDevice(spw, newValue, serialNumber);
            } catch (CoreExpressionException e) {
                if (trace.general) trace.info("Expression: " + path + " was not found. Cannot compare passwords.");
                return false;
            }
        }

        private String showValue(String value){
            return value == null ? "" : value;
        }
        
        /**
         * optimization to avoid diving into nodes that don't need updating
         * this includes test for the par_stamp needing to update
         * @param node the node to check
         * @return  true if the node is not the par_stamp and the node or any of its property groups needs updating, 
         *          false if this node is the par_stamp or if the node and all its parents don't need updating
         */
        boolean skipIfParNeedsWriting( CoreNode node  ) {
            // The par stamp is never skipped, so its version is always compared.
            if(baseNode.isMyParStamp(node)) return false;
            return CoreNode.getParOrPropGroupNeedsWriting(node);
        }

        private boolean isCarrierSpecialException (CoreHWDevice device, CoreNode node, String newValue) {
            boolean special_carrier_settings = false;

            try {
                boolean carrier_device = (device.getDeviceDefinition().getVendor() == DeviceDefinition.Vendor.carrier);
                // Carrier devices report 65535 under awnet; such values are never rejected as
                // read-only changes.
                if(carrier_device && node.getParent().getReferenceName().equals("awnet") && newValue.equals("65535")){
                    special_carrier_settings = true;
                }
            } catch (CoreNotFoundException e) {
                e.printStackTrace();
            }

            return special_carrier_settings;
        }

        protected void process(CoreNode node)throws Exception
        {
            if(trace.verbose) trace.info("In method process() for uploadParameter at node " + node + ". ");
            // optimization.  IF this node doesn't need writing then skip it (unless we are doing diffs only)
            if ( skipIfParNeedsWriting( node ) && !differencesOnly ){
                return;
            }
            if(isRightTypeNode(node))
            {
                if(!beenThroughOnce)
                {
                    // first pass: ask the FieldDataSession to perform the upload
                    if(!node.isSubAccess())
                    {
                        if(trace.verbose) trace.info("Uploading parameter for " + node + ". ");
                        aFieldDataSession.doUpload(node, false, false, priority.intValue());
                    }
                }
                else
                {
                    // second pass: compare the uploaded field values to the database values
                    boolean amParstampNode = false;
                    boolean strcmp = RefName.PAR_STAMP.toString().equals(node.getReferenceName());
                    if(strcmp) {    // pay attention if par_stamp
                        // Runtime uploads and Gen5 devices ignore the par stamp.
                        if(uploadUDOnly) return;    //  -- but if this is UD we don't care about par_stamp --
                        if(isGen5Device(node)) return;  // -- ignore par_stamp for Gen5 devices
                        amParstampNode = true;
                    }
                    String oldValue = getCanonical(node, true);
                    String newValue = getCanonical(node, false);
                    // the node has either been added (newly created while its parent was not)
                    // or been deleted (marked for delete)
                    boolean newlyCreatedRoot = node.getNewlyCreated() && !node.getParent().getNewlyCreated();
                    boolean addedOrDeletedStructure = node.getMarkedForDelete() || newlyCreatedRoot;
                    if( addedOrDeletedStructure  // it is a structure change
                            || amParstampNode  // or it is the parstamp
                            || !compareValues(node, oldValue, newValue) // or have different values
                            ) {
                        CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
                        if (shouldRejectNodeUpload(device, node, newValue)){
                            Runnable exceptionCleanupDownloadTask;
                            String msg;
                            // Driver object identifiers and nodes that are both uploaded and
                            // downloaded only need a parameter download; other rejections need a
                            // full memory download.
                            if (isDriverObjectIdentifier(node)
                                    || (node.getIsUploaded() && node.getIsDownloaded())) {
                                msg = "Device \"" + device + "\" does not match database, marking for parameter download." +
                                        "\nDetails: \"" + baseNode + "\" Parameter=" + node.getRelativePath(baseNode) + ", database=" +
                                        showValue(oldValue) + ", field=" + showValue(newValue);

                                final CoreEquipmentNode equipment = (CoreEquipmentNode) node.findMyEquipment();
                                exceptionCleanupDownloadTask = () -> markForParameterDownload(equipment, msg);
                            } else {
                                msg = "Device \"" + device + "\" does not match database, marking for memory download." +
                                        "\nDetails: \"" + baseNode + "\" Parameter=" + node.getRelativePath(baseNode) + ", database=" +
                                        showValue(oldValue) + ", field=" + showValue(newValue);

                                exceptionCleanupDownloadTask = () -> markForMemoryDownload(device, msg);
                            }

                            if (trace.detail) trace.info(msg);
                            
                            // The cleanup task travels with the exception so the device is marked
                            // for download only once the caller handles the failure.
                            throw new ParameterUploadException(msg, exceptionCleanupDownloadTask);
                        }
                        // if we do not reject it then lets update the audit log
                        if (consumer != null)
                            addToConsumer(node, oldValue, newValue);
                        formatAndAddToList(node, oldValue, newValue);
                    }
                }
            }   

            // Drive into child node only if there is no access or if it is not a list.
            AccessSpecifier access = node.getAccess();
            // G5 list nodes are read as a whole in the first pass, so their children are walked
            // only on the second pass.
            boolean isRecursiveRequest = access != null &&
                    access.getTypeAsEnum() == AccessType.ACCESS_TYPE_G5LIST;
            if (isRecursiveRequest && beenThroughOnce) {
                // on the second pass the children of a list are walked as well
                isRecursiveRequest = false;
            }
            // using getUnfilteredChildren here so that all children are walked,
            // not only the ones that still need writing
            if (!node.getMarkedForDelete() && !isRecursiveRequest) {
                walkChildrenList(node.getUnfilteredChildren());
            }
        }
 
        /**
         * sanity check - if not forcing then don't write readonly nodes.
         * The check only applies when uploading, not when comparing differences.
         * @param device the hardware
         * @param node the node to check
         * @param newValue the field value in the node
         * @return true when the upload should be rejected
         */
        private boolean shouldRejectNodeUpload(CoreHWDevice device, CoreNode node, String newValue) {
            boolean special_carrier_settings = isCarrierSpecialException(device, node, newValue);
            // Read-only changes are rejected only when uploading without force; differences-only
            // runs accept everything.
            boolean shouldReject = !force && node.getIsReadOnly() && !differencesOnly && ! special_carrier_settings;
            // Read-only type 412 nodes are accepted on Gen5 devices.
            if (shouldReject && node.getNodeType() == 412)
            {
                // read-only nodes of this type are accepted on Gen5 devices
                if (isGen5Device(node))
                    shouldReject = false;
            }
            return shouldReject;
        }

        /**
         * determines if this device is a Gen5 device
         * @param node the node for which to check
         * @return true if device is a Gen5 device
         */
        private boolean isGen5Device(CoreNode node) {
            try {
                CoreHWDevice myDevice = (CoreHWDevice) node.findMyDevice();
                return myDevice.isAccessTypeGen5();
            } catch (CoreNotFoundException e) {
                return false;
            }
        }

        private void formatAndAddToList(CoreNode node, String oldValue, String newValue)
        {
            String showNewValue = showValue(newValue);
            String showOldValue = showValue(oldValue);
            String msg;
            Locale locale = node.getSession().getOperator().getUserLocale();
            PropertyResource pr = getPropertyResource(locale);
            int timeFormat = node.getSession().getUserSession().getTimeFormat();
            int dateFormat = node.getSession().getUserSession().getDateFormat();
            // Differences-only runs only describe a change; other runs also write the field value
            // into the node.
            if(node.getNewlyCreated())
                if(differencesOnly)
                    msg = node.getRelativePath(baseNode) + ": " + pr.lookup("only_in_field") + " \"" + showNewValue + "\"";
                else
                {
                    msg = node.getRelativePath(baseNode) + ": " + pr.lookup("added") + " \"" + showNewValue + "\"";
                    setValueOnNode(node, newValue);
                }
            else
            if(node.getMarkedForDelete())
                if(differencesOnly)
                    msg = node.getRelativePath(baseNode) + ": " + pr.lookup("only_in_database") + " \"" + showOldValue + "\"";
                else
                    msg = node.getRelativePath(baseNode) + ": " + pr.lookup("deleted") + " \"" + showNewValue + "\"";
            else
            {
                String theNode;
                if(baseNode.isMyParStamp(node))
                {//PRINT PRETTY HERE
                    theNode = node.getReferenceName();
                    if (!baseNode.isInCategory(524288)) {
                        showOldValue = getParstampString(baseNode, locale, oldValue, dateFormat, timeFormat);
                        showNewValue = getParstampString(baseNode, locale, newValue, dateFormat, timeFormat);
                    }
                } else
                {
                    theNode = node.getRelativePath(baseNode);
                }
                if(differencesOnly) {
                    msg = theNode + ": " + pr.lookup("database") + " = \"" + showOldValue + "\" " +
                            pr.lookup("Device") + " = \"" + showNewValue + "\"";
                    if (baseNode.isMyParStamp(node) && node.getParent().hasChild(RefName.SYNC_PAR_STAMP)) {
                        CoreNode syncNode = node.getParent().getExpectedChild(RefName.SYNC_PAR_STAMP);
                        String sync_value = syncNode.getValueString();
                        String syncOldValue = getParstampString(baseNode, locale, sync_value, dateFormat, timeFormat);
                        msg = msg + "\n" + syncNode.getReferenceName() + ": " + pr.lookup("database") + " = \"" + syncOldValue + "\" " +
                                pr.lookup("Device") + " = \"" + showNewValue + "\"";
                    }
                } else {
                    msg = theNode + " " + pr.lookup("changed_from") + " \"" + showOldValue + "\" " + pr.lookup("to") + " \"" + showNewValue + "\"";
                    setValueOnNode(node, newValue);
                }
            }

            final String newLine = "\r\n";
            // The version entry always goes to the front, ahead of a Parameters heading, so the
            // audit log lists it before the other differences.
            if (baseNode.isMyParStamp(node)) {
                detailsList.add(0, newLine+pr.lookup("Version")+newLine);
                detailsList.add(1, msg+newLine);
                detailsList.add(2, newLine+pr.lookup("Parameters")+newLine);
            } else {
                if (differencesOnly) {
                    // In differences-only mode nodes that are both downloaded and uploaded are
                    // left out of the list, as are nodes that are not audited.
                    if ((!node.getIsDownloaded() || !node.getIsUploaded()) && !node.getFlag(CoreNodeConstants.IS_NOT_AUDITED)) {
                        detailsList.add(msg + newLine);
                    }
                } else {
                    if (!node.getFlag(CoreNodeConstants.IS_NOT_AUDITED)) {
                        detailsList.add(msg + newLine);
                    }
                }
            }

            if(trace.detail) trace.info(msg);
        }

        /**
         * Passes a mismatch to the consumer.
         * @param node
         * @param oldValue
         * @param newValue
         * @throws Exception
         */
        private void addToConsumer(CoreNode node, String oldValue, String newValue) throws Exception{
            // Password values are masked before they reach the consumer.
            if(node.getReferenceName().equals("device_password")) {
                oldValue = "******";
                newValue = "******";
            }
            String expression;
            // The par stamp is passed twice: once against the sync par stamp when present, then
            // against the database par stamp.
            if (baseNode.isMyParStamp(node)) {
                expression = MISMATCH_SYNC_VERSION_FIELD;
                if (node.getParent().hasChild(RefName.SYNC_PAR_STAMP)) {
                    String syncParStamp = node.getParent().getChild(RefName.SYNC_PAR_STAMP).getValueString();
                    consumer.process(node, expression, syncParStamp, newValue);
                }
                expression = MISMATCH_VERSION_FIELD;
            } else {
                // Values that are both downloaded and uploaded are not passed to the consumer.
                if(node.getIsDownloaded() && node.getIsUploaded())return;
                expression = node.getRelativePath(baseNode);
            }
            consumer.process(node, expression, oldValue, newValue);
        }
        
        private String getParstampString(CoreNode baseNode, Locale locale, String value,
        			 					 int dateFormat, int timeFormat)
        {
            try
            {
                CoreBACnetEquipmentNode eqNode = (CoreBACnetEquipmentNode) baseNode.findMyEquipment();
                return eqNode.convertParStampToString(locale, value, dateFormat, timeFormat);
            }
            catch (Exception e) {return value;}
        }
        
        /**
         * sets the value of the node to the given value and clears its tools-locked attribute
         * @param node the node to set
         * @param val the value to set the node to
         */
        private void setValueOnNode(CoreNode node, String val) {
            node.setValueString(val, 10);
            node.clearAttribute(CoreNode.TOOLS_LOCKED);
       }

        private void setUDOnly( boolean onlyUD ){
            uploadUDOnly = onlyUD;
        }

        /**
         * A node is hidden when it or any ancestor below the root is invisible.
         */
        private boolean IOrParentageIsInvisible( CoreNode candidate ){
            if(candidate.getIsInvisible()) return true;
            if( candidate.getParent().isRootNode() ) return false;
            return IOrParentageIsInvisible(candidate.getParent());
        }
        private boolean isRightTypeNode( CoreNode node ){
            // are we a BACnet list Node?! (type 63)
            if(node.getNodeType() == 63) return false;
            if(IOrParentageIsInvisible(node)) return false;
            // ignore readonly AND has pre-freshaccess type nodes - can only read their values
            if(node.getNeedsPreFresh() && node.getIsReadOnly() ) return false;
            // ignore momentary values
            if(node.getIsMomentary()) return false;
            
            // Runtime uploads skip nodes that are downloaded, read-only and uploaded, and driver
            // object identifiers.
            if( uploadUDOnly && node.getIsDownloaded() && node.getIsReadOnly()
                    && node.getIsUploaded()
                ){
                if(trace.on) trace.info("Ignoring this UDR node and not uploading its values " + node );
                return false;
            }
            if( uploadUDOnly && node.getIsDownloaded() && node.getIsReadOnly() && isDriverObjectIdentifier(node) ){
                if(trace.on) trace.info("Ignoring this DR node and not uploading its values " + node );
                return false;
            }
            
            if( uploadUDOnly && node.getIsDownloaded() && node.getIsReadOnly() )return true;
            // check for UD item
            if(node.getIsDownloaded() && !node.getIsTemporaryNode() && !node.getIsMomentary()
                    && !uploadUDOnly ) return true;

            if( uploadUDOnly && node.getIsDownloaded() && node.getIsUploaded() ){
                return true;
            }

            // A G5 list entry with a PGID is uploaded when its list parent is downloaded.
            if (!node.getAttribute(CoreNode.PGID,"").isEmpty() && node.getParent().getAccess().getTypeAsEnum() == AccessType.ACCESS_TYPE_G5LIST && node.getParent().getIsDownloaded())
                 return true;

            // else return false
            return false;
        }
        
        /**
         * Special check for the DR case: the object_identifier of the device of a driver.
         */
        private boolean isDriverObjectIdentifier(CoreNode node){
            try{
                if(!node.getReferenceName().equals("object_identifier")) return false;
                if(!node.getParent().getReferenceName().equals("device")) return false;
                CoreEquipmentNode eq = (CoreEquipmentNode)node.findMyEquipment();
                if (!eq.isInCategory(1048576)) return false;
                return true;
            }catch (CoreNotFoundException x){
                return false;
            }
        }
        
        private void setDiffsOnly( boolean diffs ){
            differencesOnly = diffs;
            
        }

    }
}
