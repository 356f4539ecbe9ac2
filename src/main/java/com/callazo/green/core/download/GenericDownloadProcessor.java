package com.callazo.green.core.download;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.BACnetIPServicePortConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleException;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A generic download processor
 *
 *
 *
 */
abstract class GenericDownloadProcessor implements DownloadProcessor
{
    private static final CJTrace trace = new CJTrace(GenericDownloadProcessor.class);

    public static final String SERVICE_PORT_MAC_STRING = "169.254.1.1";

    List categories;
    Map scheduleManagers;
    CoreDataSession session;
    protected Connection connection;

    NetworkResults networkResults;

    protected DownloadProgressReporter progress;

    private static final int BULK_TREND_READ = 668;

    /**
     * Create a Base download processor with the parameters in the parameter list.
     *
     * @param categories
     * @param scheduleManagers
     */
    public GenericDownloadProcessor(DownloadProgressReporter progressObserver, CoreDataSession session, List categories, Map scheduleManagers)
    {
        this.progress = progressObserver;
        this.categories = categories;
        this.scheduleManagers = scheduleManagers;
        this.session = session;
    }

    /**
     * Perform the requested Tasks which are contained in taskToDo.  The results of the download
     * are placed in networkResults.
     *
     * @param node The device to bind and do the tasks on
     * @param networkResults NetworkResults for this network task
     * @param taskToDo A Task set which contains the requested tasks to perform
     * @throws IllegalNetworkTaskException
     */
    public void downloadItem(Connection conn, CoreNode node, NetworkResults networkResults, DownloadTaskMasker taskToDo) throws DownloadTaskException, IllegalNetworkTaskException
    {
        connection = conn;
        this.networkResults = networkResults;

        if(conn instanceof BACnetIPServicePortConnection)
            checkBindingsForServicePort(conn, node);

        NetworkResults.NodeResults nodeResults = NetworkResults.createNodeResults(node, taskToDo.taskBitMask, networkResults.getRequestingOperator());

        // force parameter download on parameter mis-match.
        if(taskToDo.toTaskSet().equals(TaskSet.PARAM_MISMATCH))
        {
            taskToDo = new DownloadTaskMasker(TaskSet.PARAM_DOWN);
        }
        // memory, schedule and BBMD downloads require a hardware device
        if(taskToDo.anyTaskSet(Task.DO_MEMORY, Task.DO_BBMD, Task.DO_SCHEDULES) && !node.isInCategory(4096))
            throw new IllegalNetworkTaskException(node.getPath() + " must be a hardware device in order to download for memory, schedules or BBMD.");

        // an install also includes parameters, schedules and BBMD
        if(taskToDo.hasTaskFlag(Task.DO_INSTALL))
        {
            // Install is expanded before the operation count is calculated, so the progress total
            // includes the parameter, schedule and BBMD steps an install implies.
            taskToDo.markTaskFlags(Task.DO_PARAMETERS, Task.DO_SCHEDULES, Task.DO_BBMD);
        }

        // get the schedule points only when needed.
        List pointList = new ArrayList(0);
        if(taskToDo.hasTaskFlag(Task.DO_SCHEDULES) || taskToDo.hasTaskFlag(Task.DO_MEMORY))
            pointList = ScheduleUtility.getSchedulablePointList(node);

        // test the device for BBMD only once.
        boolean doBbmd = taskToDo.hasTaskFlag(Task.DO_BBMD) && doesBBMD( node );

        // Make sure the operation count is set properly
        int operations = calculateOperations(node, taskToDo, pointList.size() > 0, doBbmd);
        progress.addOperations( operations );

        // a memory download also includes parameters and schedules
        if(taskToDo.hasTaskFlag(Task.DO_MEMORY))
            taskToDo.markTaskFlags(Task.DO_PARAMETERS, Task.DO_SCHEDULES);

        // Snapshot taken after the DO_MEMORY expansion, so finishDownload sees the memory flag
        // whenever memory was requested, even if the download threw before the memory step
        // completed.
        TaskSet copyOfOriginalTasks = taskToDo.toTaskSet();

        try
        {
            prepareForDownload(node, taskToDo.toTaskSet()); // do the preparations

            // Only one of these branches runs: files or install take priority over memory, memory
            // over parameters, and a parameter upload only happens when nothing is being
            // downloaded.
            if(taskToDo.hasTaskFlag(Task.DO_FILES) || taskToDo.hasTaskFlag(Task.DO_INSTALL))
            {
                // upload trends if needed and install the staged firmware
                doDownloadStagedFirmware( node, nodeResults );
            }
            else if(taskToDo.hasTaskFlag(Task.DO_MEMORY))
            {
                doMemoryDownload( node, networkResults, nodeResults );
            }
            else if(!taskToDo.hasTaskFlag(Task.DO_MEMORY) && taskToDo.hasTaskFlag(Task.DO_PARAMETERS))
            {
                doParameterDownload( node, networkResults, nodeResults );
            }
            else if(taskToDo.hasTaskFlag(Task.DO_UPLOAD))
            {
                doParameterUpload( node );
            }

            if(taskToDo.hasTaskFlag(Task.DO_SCHEDULES))
                doScheduleDownload( node, nodeResults, pointList );

            // When BBMD was requested but the device does not do BBMD, the task is still marked
            // complete so the progress total set earlier is reached.
            if(doBbmd)
                doBbmdDownload( node, networkResults, nodeResults );
            else if(taskToDo.hasTaskFlag(Task.DO_BBMD))
                progress.taskComplete( Task.DO_BBMD );

            // build task results
            networkResults.addTaskResultNode(nodeResults);
        }
        catch (DownloadTaskException e)
        {
            if(trace.general) trace.error("Download failed for node " + node.getPath(), e);
            throw e;
        }
        // lastly regardless of what we have done ensure this is done for any memory download
        finally
        {
            // Runs on success and on failure; finishDownload itself returns early when no memory
            // download was counted, so a failed memory download does not enable the historian.
            finishDownload(node, copyOfOriginalTasks);
        }
    }

    private void doDownloadStagedFirmware( CoreNode node, NetworkResults.NodeResults nodeResults ) throws DownloadTaskException, IllegalNetworkTaskException
    {
        // save trends (and schedules) before the memory is replaced
        TaskSet tasksRemaining = progress.getTasksRemaining();

        if(tasksRemaining.isInstall() || tasksRemaining.isMemory())
        {
            uploadTrends(node);
            if(CJProduct.doesUploadSchedules())
                uploadSchedules(node);
        }
        downloadStagedFirmware( node, nodeResults );        
        // Staged firmware counts as both the memory and parameter tasks, matching the operation
        // count made for an install.
        progress.taskComplete( Task.DO_MEMORY, Task.DO_PARAMETERS );
    }

    private void doMemoryDownload( CoreNode node, NetworkResults networkResults, NetworkResults.NodeResults nodeResults ) throws DownloadTaskException, IllegalNetworkTaskException
    {
        uploadTrends(node);
        if(CJProduct.doesUploadSchedules())
            uploadSchedules(node);

        // Attempts are counted before the download and successes after it, so a thrown exception
        // leaves attempts one higher than downloads.
        networkResults.numberOfMemoryAttempts++;
        networkResults.numberOfParameterAttempts++;

        downloadMemory(node, nodeResults);
        progress.taskComplete( Task.DO_MEMORY, Task.DO_PARAMETERS );
        // The cast is valid because memory downloads were rejected earlier for nodes outside the
        // hardware device category.
        clearDriverUnsynchronizedState((CoreHWDevice) node);

        // finishDownload reads this counter to decide whether to enable the historian, so it must
        // only be incremented after downloadMemory returns normally.
        networkResults.numberOfMemoryDownloads++;
        networkResults.numberOfParameterDownloads++;
    }


    private void doParameterDownload( CoreNode node, NetworkResults networkResults, NetworkResults.NodeResults nodeResults ) throws DownloadTaskException, IllegalNetworkTaskException
    {
        networkResults.numberOfParameterAttempts++;
        downloadParameters(node, nodeResults);
        progress.taskComplete( Task.DO_PARAMETERS );
        networkResults.numberOfParameterDownloads++;
    }

    private void doParameterUpload( CoreNode node ) throws DownloadTaskException
    {
        uploadParameters(node);
        progress.taskComplete( Task.DO_UPLOAD );
    }

    private void doScheduleDownload( CoreNode node, NetworkResults.NodeResults nodeResults, List pointList ) throws DownloadTaskException, IllegalNetworkTaskException
    {
        downloadSchedules(node, nodeResults, pointList);
        progress.taskComplete( Task.DO_SCHEDULES );
    }

    private void doBbmdDownload( CoreNode node, NetworkResults networkResults, NetworkResults.NodeResults nodeResults ) throws DownloadTaskException, IllegalNetworkTaskException
    {
        networkResults.numberOfBBMDAttempts++;
        downloadBBMDs(node, nodeResults);
        progress.taskComplete( Task.DO_BBMD );
        networkResults.numberOfBBMDDownloads++;
    }

    /**
     * This insures that the field module device bindings are created when connecting via the BACnet IP Service Port
     * connection. Only has effect if the device being downloaded to is the field module device. However all necessary checks
     * are performed in this method.
     * If the device instance cannot be read, a static binding for the MAC address
     * 0:169.254.1.1:47808 is created here.
     *
     * Should never be an issue if not using service port connection
     *
     * @param conn The connection
     * @param dbNode The node of downloading to
     * @throws com.callazo.green.core.download.DownloadTaskException If the home network is not set for the service port connection
     */
    private void checkBindingsForServicePort(Connection conn, CoreNode dbNode) throws DownloadTaskException
    {
        // With bindings established on startup, a binding to the connection's own device is made
        // here; otherwise the home network must be configured or the download is refused.
        if(Feature.EstablishBindingsOnStartup.isSupported())
        {
            int connectionDeviceInstance = ((BACnetIPServicePortConnection) conn).getRoutingInfo().getDeviceInstance();
            // The node is either the hardware device or a child whose parent is the device, and
            // both cases are cast to the BACnet device type.
            String dbNodeDeviceInstance = dbNode instanceof CoreHWDevice
                    ? ((CoreBACnetHWDevice) dbNode).getDeviceId() : ((CoreBACnetHWDevice) dbNode.getParent()).getDeviceId();

            String fieldModuleDeviceInstance = "";
            try {
                // try to read the device instance of the device that we are downloading to
                fieldModuleDeviceInstance = RPUtility.readPropertyAsString(conn,dbNodeDeviceInstance,
                        "8:-1", BACnet.PROPID_OBJECT_IDENTIFIER, -1);

                // the string returned may be "DEV:<device instance>"
                fieldModuleDeviceInstance = fieldModuleDeviceInstance.replace("DEV:","");

                // see if it is the device instance associated with the connection
                if (fieldModuleDeviceInstance.equals(Integer.toString(connectionDeviceInstance))) {
                    // Only the device behind the service port needs a binding; for other devices
                    // the normal routing is used unchanged.
                    if (trace.verbose)
                        trace.info("In checkBindingsForServicePort - downloading to a configured service port connection device");
                    boolean isDevice = dbNode instanceof CoreBACnetHWDevice;
                    CoreBACnetHWDevice deviceNode =
                            isDevice ? (CoreBACnetHWDevice) dbNode : (CoreBACnetHWDevice) dbNode.getParent();
                    StaticBindingUtility.addBindingIfNecessary(conn, deviceNode, true);
                }
                else {
                    if (trace.verbose)
                        trace.info("In checkBindingsForServicePort - downloading to a device other than the service port connection device ");
                }
            }
            catch (CJException e) {
                // reading the device instance failed, so create a static binding ourselves
                // so we can at least talk to the field module device
                try {

                    if (trace.verbose)
                        trace.info("In checkBindingsForServicePort - attempting to creating static binding for service port. It is possible that an address binding error will follow, but that actually is expected for this scenario. ");

                    // read the device instance of the field module device at the service port address
                    fieldModuleDeviceInstance = RPUtility.readPropertyAsString(conn,
                            "mac:0,bacnet/ip:" + SERVICE_PORT_MAC_STRING + ":47808",
                            "8:-1", BACnet.PROPID_OBJECT_IDENTIFIER, -1);
                    // the string returned may be "DEV:<device instance>"
                    fieldModuleDeviceInstance = fieldModuleDeviceInstance.replace("DEV:","");
                    // create the binding
                    StaticBindingUtility.addDeviceBinding(conn.getClientService(), fieldModuleDeviceInstance,
                            0, CJCommUtility.parseMacAddressString(SERVICE_PORT_MAC_STRING, MediaType.BACNET_IP, 47808));
                }
                catch (CJException ex)
                {
                    // A failure here is only logged, so the download continues and may later fail
                    // with an address binding error, as the trace message above says.
                    if (trace.general)
                        trace.error("Error creating service port binding ", ex);
                }
            }
        }
        else
        {
            BACnetAddress homeAddress = ((BACnetIPServicePortConnection) conn).getRoutingInfo().getHomeAddress();
            // A zero length address means no home network is set; a home network equal to the
            // service port network is treated as just as unusable.
            boolean noHomeAddress = homeAddress.getLen() == 0;
            int homeAddressNetwork = homeAddress.getNetwork();
            int servicePortNetwork = ((BACnetIPServicePortConnection) conn).getRoutingInfo().getServicePortNetwork();

            if (noHomeAddress || homeAddressNetwork == servicePortNetwork)
            {
                trace.error("Download failed for node " + dbNode.getPath() + ". Service Port connection download requires home network to be set.");
                throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ServicePortConnectionInvalid,
                        new CJException(4034));
            }
        }
    }

    private void clearDriverUnsynchronizedState(CoreHWDevice device)
    {
        device.getDriver().clearUnsynchronized();
    }

    // Calculate the number of operations needed to perform the download tasks and return it.
    protected int calculateOperations(CoreNode node, DownloadTaskMasker taskToDo, boolean hasSchedulePoints, boolean doBbmd)
    {
        DownloadProcessorOperationCollector operationCollector = new DownloadProcessorOperationCollector( taskToDo );
        return operationCollector.collectScheduleParameterBBMDProgressOperations( node, hasSchedulePoints, doBbmd );
    }

    /**
     * Upload any parameters that were not uploaded.
     * @param equipment The piece of equipment to upload the parameters
     * @throws com.callazo.green.common.CJException If there is an exception
     */
    protected void uploadParameters(CoreEquipmentNode equipment) throws CJException
    {
         // clear all of the pflags
        ParameterUpload.clearPflags(equipment);
        // ensure we have changed values by committing the session
        if(equipment.getSession().hasModifiedNode())
            equipment.getSession().commit();
        // perform the parameter upload
        ParameterUpload.uploadParametersForDownloadService(equipment);
    }

    /**
     * Upload any parameters that were not uploaded. The node given could be the hardware device node or the equipment node, so there might be more than a single equipment to upload.
     * @param node The node to upload the parameters from
     * @throws DownloadTaskException If there is an exception
     */
    private void uploadParameters(CoreNode node) throws DownloadTaskException
    {
        try
        {
            progress.beginOperation("Uploading Parameters from \"" + node.getDisplayPath() + "\"", NetworkStage.UploadParameters);
            //if node is a  A hardware device give its children to upload parameters on
            if(node.isInCategory(4096))
            {
                List eqList = ((CoreHWDevice)node).getEquipment();
                progress.setTotalSteps(eqList.size());
                // upload parameters on every piece of equipment
                for(java.util.Iterator iter = eqList.iterator(); iter.hasNext();)
                {
                    CoreEquipmentNode equipment = (CoreEquipmentNode)iter.next();
                    uploadParameters(equipment);
                    progress.updateSteps(1);
                }
            }
            else // this is the equipment node, just upload parameters.
            {
                uploadParameters((CoreEquipmentNode)node);
            }
            progress.operationComplete();
        }
        catch (CJException e)
        {
            if(trace.general) trace.error("Download failed for node " + node.getPath(), e);
            // The path is added to the exception and the failure is classified from it, so callers
            // get a DownloadTaskException with a communication failure detail.
            e.addInfo("Download failed for " + node.getPath());
            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
            throw new DownloadTaskException(progress.getStage(), failureDetail, e);
        }
    }

    /**
     * Upload a schedules for the given node
     *
     * @param node The node to upload schedules.  This node is a hardware device
     */
    protected void uploadSchedules(CoreNode node)
    {
    }

    /**
     * Upload trends for the given node.
     *
     * @param node The node to upload the latest trends, this should be used on a Hardware Device
     */
    protected void uploadTrends(CoreNode node)
    {
        logLatestTrends(node);
    }

    private void logLatestTrends(CoreNode node)
    {
        // The property defaults to true; setting it false skips saving trends before a memory
        // download entirely.
        boolean getTrends = CJProduct.getBooleanProperty("memorydownload.get.trends", true);
        if(!getTrends) return;

        progress.setStage( NetworkStage.UploadHistoricalTrends);
        //if node is an Hardware device give its children to log latest trends on
        if(node.isInCategory(4096))
        {
            CoreHWDevice device = (CoreHWDevice)node;
            boolean usingBulkTrends = determineIfUsingBulkTrends(device);

            List<CoreEquipmentNode> eqList = device.getEquipment();
            for(CoreEquipmentNode eqNode : eqList)
            {
                try
                {
                    // Use the bulk trend read when the device supports it,
                    // otherwise read the trends per equipment
                    if(usingBulkTrends)
                        TrendHistorianAPIs.bulkStoreTrends(eqNode);
                    else
                        TrendHistorianAPIs.logTrendsForEquipment(eqNode);
                }
                catch(TrendHistorianServiceException e)
                {
                    // A failure for one piece of equipment is logged and the loop continues; the
                    // dead list is cleared so the device is not skipped for the remaining
                    // equipment after a communication error.
                    CJProduct.logFault("Cannot log latest trends for equipment \"" + eqNode + "\". Reason: " + e.getMessage(), e);
                    ConnectionUtility.clearDeadList(connection.getClientService());
                }
            }
        }
    }

    private boolean determineIfUsingBulkTrends(CoreHWDevice device)
    {
        // The property overrides the device check, so bulk reads are never attempted when it is
        // true.
        boolean disableBulkTrends = CJProduct.getBooleanProperty("disable.bulk.trends", false);

        if(disableBulkTrends && trace.general)
            trace.info("Bulk trends are disabled for this device: " + device + " Use 'disable.bulk.trends=false' to enable.");

        if(disableBulkTrends) return false;
        else
            return runningDriverSupportsBulkTrends(device) > 0;
    }

    private int runningDriverSupportsBulkTrends(CoreHWDevice device)
    {
        try
        {
            // Uses the connection found from the device's own connection point, not the field set
            // for this download; no connection means bulk trends are treated as unsupported.
            Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
            if (connection == null)
                return 0;
            ASNBuffer buffer = RPUtility.readProperty(connection, device.getDeviceId(), device.getDeviceId(), BULK_TREND_READ, -1, false);
            // Any positive value read from property 668 means the running driver supports bulk
            // trend reads; a failed read counts as zero.
            return buffer.decodeUnsigned(-1);
        }
        catch(CJException e)
        {
            if(trace.general) trace.error("Bulk Trends not supported on this device or not communicating:" + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * This step will prepare this driver
     */
    protected void prepareForDownload(CoreNode node, TaskSet tasks) throws DownloadTaskException
    {
        // Clearing the dead list first lets devices marked unreachable by earlier traffic be
        // contacted again for this download.
        ConnectionUtility.clearDeadList(connection.getClientService());
    }

    /* After a memory download, enable the historian for new trends
     */
    protected void finishDownload(CoreNode node, TaskSet tasks)
    {
        if(tasks.isMemory())
        {
            // skip setting Historian enable if no memory download was done
            if(networkResults.numberOfMemoryDownloads == 0) return;

            // put this in a separate operation
            progress.beginOperation( "Upload Historical Trends", NetworkStage.UploadHistoricalTrends );

            List eqList = null;
            if(node.isInCategory(4096))
            {
                eqList = ((CoreHWDevice)node).getEquipment();

                for(java.util.Iterator iterator = eqList.iterator(); iterator.hasNext();)
                {
                    CoreEquipmentNode eqNode = (CoreEquipmentNode)iterator.next();
                    try
                    {
                        TrendHistorianAPIs.WriteEnableHistorianToNewTrends(eqNode);
                    }
                    catch(TrendHistorianServiceException e)
                    {
                        CJProduct.logFault("Cannot log Historian Enable for equipment \"" + eqNode + "\". Reason: " + e.getMessage(), e);
                    }
                }
            }
            progress.operationComplete();
        }
    }

    protected void downloadSchedules(CoreNode devicenode, NetworkResults.NodeResults nodeResults, List pointList) throws DownloadTaskException, IllegalNetworkTaskException
    {
        // With no schedule managers the schedule step returns without completing a progress
        // operation or counting an attempt.
        if(scheduleManagers == null) {
            if(trace.general) trace.info("Download Factory didn't create any schedule manager for this device (" + devicenode + ") no schedule download will occur. ");
            return;
        }

        // An empty list still completes one operation, matching the count made when no schedule
        // points were found.
        if(pointList.isEmpty())
        {
            progress.operationComplete();
            return;
        }

        networkResults.numberOfScheduleAttempts++;

        progress.beginOperation("Downloading Schedules to \"" + nodeResults.getDisplayPath() + "\"", NetworkStage.DownloadSchedules);
        progress.setTotalSteps(pointList.size());

        try
        {
            ScheduleCategory category;

            for(Iterator pointIterator = pointList.iterator(); pointIterator.hasNext();)
            {
                CoreNode node = (CoreNode)pointIterator.next();

                if(trace.detail) trace.info("Checking schedulable status for point " + node.getReferenceName());

                category = ScheduleUtility.getScheduleCategoryMatch(node, categories);
                if(category == null)
                {
                    if(trace.detail) trace.info("This point is not schedulable " + node.getReferenceName());
                }
                else
                {
                    if(trace.detail) trace.info("Downloading schedule for point " + node.getReferenceName());

                    downloadSchedule(node, category, nodeResults);

                    if(trace.detail) trace.info("Downloading schedule complete for point " + node.getReferenceName());
                }

                progress.updateSteps(1);
            }
        }
        finally
        {
            // The list is cleared even on failure, so the caller's list is empty after this call.
            pointList.clear();
            progress.operationComplete();
        }

        // Only reached when every point downloaded without throwing, so a failure leaves attempts
        // above downloads.
        networkResults.numberOfScheduleDownloads++;

    }

    /**
     * This method will download staged firmware to the device defined by the node
     *
     * @param devicenode The device node to download to
     * @throws DownloadTaskException If any error occurs while downloading
     */
    protected void downloadStagedFirmware(CoreNode devicenode, NetworkResults.NodeResults nodeResults) throws DownloadTaskException, IllegalNetworkTaskException
    {
        // default implementation
        downloadMemory( devicenode, nodeResults );
    }

    protected void downloadMemory(CoreNode devicenode, NetworkResults.NodeResults nodeResults) throws DownloadTaskException, IllegalNetworkTaskException
    {

    }

    protected void downloadParameters(CoreNode devicenode, NetworkResults.NodeResults nodeResults) throws DownloadTaskException, IllegalNetworkTaskException
    {

    }

    protected void downloadBBMDs(CoreNode devicenode, NetworkResults.NodeResults nodeResults) throws DownloadTaskException, IllegalNetworkTaskException
    {

    }

    protected boolean doesBBMD( CoreNode devicenode )
    {
        return false;
    }

    /**
     * This method will download schedules for the point defined by the node
     *
     * @param devicenode The point node
     * @param category The category of the schedule and the point
     * @param nodeResults The results container for this node
     * @throws DownloadTaskException  If any error occurs during download
     */
    protected void downloadSchedule(CoreNode devicenode, ScheduleCategory category, NetworkResults.NodeResults nodeResults) throws DownloadTaskException, IllegalNetworkTaskException
    {
        try
        {
            ScheduleResolutionManager mgr = (ScheduleResolutionManager)scheduleManagers.get(category);
            // A category with no matching manager fails the whole schedule download rather than
            // skipping that point.
            if(mgr == null)
                throw new DownloadTaskException(progress.getStage(), NetworkFailureDetail.ScheduleUnsupportedCategory , category.getReferenceName());
            downloadSchedulesToField(devicenode, mgr);
        }
        catch (CommException e)
        {
            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
            throw new DownloadTaskException(progress.getStage(), failureDetail, e);
        }
        catch (ScheduleException e)
        {
            int errorNumber = e.getErrorNumber();
            // Schedule error 4924 is reported as an incomplete schedule; 4912, 4913, 4917 and 4918
            // as validation failures; any other error as a general schedule download failure.
            if(errorNumber == 4924)
                throw new DownloadTaskException(progress.getStage(),
                        NetworkFailureDetail.ScheduleIncomplete, e);
            else if(errorNumber == 4912 ||
                    errorNumber == 4917 ||
                    errorNumber == 4918 ||
                    errorNumber == 4913)
                throw new DownloadTaskException(progress.getStage(),
                        NetworkFailureDetail.ScheduleValidation, e);
            else
                throw new DownloadTaskException(progress.getStage(),
                        NetworkFailureDetail.ScheduleDownload, e);
        }
        catch (CJException e)
        {
            throw new DownloadTaskException(progress.getStage(),
                    NetworkFailureDetail.ScheduleDownload, e);
        }
    }

    /**
     * Actually do the work of downloading the schedules to the field.
     *
     * @param devicenode  The node that represents the device being downloaded.
     * @param mgr      The resolution manager that will manage downloading the schedules to the field
     * @throws CJException There are many exceptions that can be thrown during the download.
     */
    protected void downloadSchedulesToField(CoreNode devicenode, ScheduleResolutionManager mgr) throws CJException
    {
        mgr.resolveAndApplySchedules(connection, devicenode);
    }

}
