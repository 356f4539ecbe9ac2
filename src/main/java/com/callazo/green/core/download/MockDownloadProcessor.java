/*
 * Simulates downloads for a node in one of two modes. In real-time mode it picks a list of
 * simulated operations from the node type, the device access type and the task mask. It then runs
 * each operation as a number of one-second steps, reporting progress and raising the matching
 * NetworkResults counters. In the other mode it records the call in the static INVOKED list and
 * reports one operation, throwing the static THROW_THIS when set. Either way, a result node is
 * added once the chosen path returns. The static fields are shared by all instances and are never
 * reset here.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.EquipmentFileSet;
import com.callazo.green.core.utility.EquipmentNodeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MockDownloadProcessor implements DownloadProcessor
{
    /**
     * Milliseconds per delay unit: 1000 in real time, 1 otherwise. These are public statics, so
     * tests can change them for every instance.
     */
    public static long REAL_TIME_MULTIPLIER = 1000L;
    public static long TEST_TIME_MULTIPLIER = 1L;

    DownloadProgressReporter progressObserver;

    boolean realTime = true;

    /**
     * Shared by every instance. Once set, each non-real-time download throws it until it is set
     * back to null.
     */
    public static DownloadTaskException THROW_THIS;

    public static List<String> INVOKED = new ArrayList<String>();

    protected MockDownloadProcessor(DownloadProgressReporter progressObserver,boolean realTime)
    {
        this.realTime = realTime;
        this.progressObserver = progressObserver;
    }

    public static void setThrowThis(DownloadTaskException throwThis)
    {
        THROW_THIS = throwThis;
    }

    @Override
    public void downloadItem(Connection conn, CoreNode node, NetworkResults networkResults, DownloadTaskMasker taskToDo) throws DownloadTaskException, IllegalNetworkTaskException
    {
        if (realTime)
            downloadRealtime(conn, node, networkResults, taskToDo);
        else
        {
            // The path is recorded before any progress call, so it is present even when THROW_THIS
            // is thrown.
            INVOKED.add("downloadItem: "+node.getPath());
            downloadSimpleTest(taskToDo);
        }

        // Also runs after a delegated download returns from downloadRealtime, so that path adds
        // this class's result node as well.
        NetworkResults.NodeResults nr = NetworkResults.createNodeResults(node, taskToDo.taskBitMask, networkResults.getRequestingOperator());
        networkResults.addTaskResultNode(nr);
    }

    private void downloadSimpleTest(DownloadTaskMasker taskToDo) throws DownloadTaskException
    {
        progressObserver.addOperations(1);
        // If THROW_THIS is set, this operation is begun and staged but never completed on the
        // reporter.
        progressObserver.beginOperation("DownloadInvoked " + taskToDo.toString());
        progressObserver.setStage(NetworkStage.DownloadDriverParameters);
        if (THROW_THIS != null)
            throw THROW_THIS;
        progressObserver.operationComplete();
        progressObserver.taskComplete(Task.DO_PARAMETERS);
    }

    private void downloadRealtime(Connection conn, CoreNode node, NetworkResults networkResults, DownloadTaskMasker taskToDo) throws DownloadTaskException
    {
        final List<MockDownloadOperation> operations;
        // Nodes of type 68 get only the schedule operation, with no device lookup.
        if (node.getNodeType() == 68)
            operations = getScheduleOperations();
        else
        {
            try
            {
                CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
                // MPX devices get operations from the task mask and the device's download option.
                // BACnet and integrated devices get only the schedule operation, whatever the
                // mask. CMnet devices use the mask with MARKER. All other devices are handed to
                // OtherDownloadProcessor.
                if (device.isAccessTypeMpx())
                    operations = getDownloadOperations(node,taskToDo, getDownloadOption(device));
                else if (device.isAccessTypeBacnet()|| device.isIntegratedDevice())
                    operations = getScheduleOperations();
                else if (device.isCMnetDevice())
                    operations = getDownloadOperations(node,taskToDo, CoreHWDevice.DownloadOptionSetting.MARKER);
                else
                {
                    OtherDownloadProcessor otherProcessor = new OtherDownloadProcessor(progressObserver, device.getSession());
                    otherProcessor.downloadItem(conn, node, networkResults, taskToDo);
                    return;
                }
            }
            catch (CJException e)
            {
                // A CJException from the device lookup or from building the list is reported as
                // ControlProgramNotAttached, with the node's path in the system locale.
                String displayPath = node.getDisplayPath(LanguageManager.getSystemLocale());
                throw new DownloadTaskException(progressObserver.getStage(), NetworkFailureDetail.ControlProgramNotAttached, displayPath, e);
            }
        }

        processOperations(node, networkResults, operations);
    }

    private void processOperations(CoreNode node, NetworkResults networkResults, List<MockDownloadOperation> operations)
    {
        // All operations are added to the reporter's total before the first one begins.
        progressObserver.addOperations(operations.size());
        for (MockDownloadOperation operation : operations)
        {
            updateProgress(operation, networkResults);
        }
    }

    private List<MockDownloadOperation> getDownloadOperations(CoreNode node, DownloadTaskMasker taskToDo, CoreHWDevice.DownloadOptionSetting downloadOption) throws CJException
    {
        final List<MockDownloadOperation> operations = new ArrayList<MockDownloadOperation>();
        // A memory download already includes parameter operations, so parameters are only added
        // alone when memory is not requested. Schedules and BBMD are appended either way. Example:
        // MEMORY and SCHEDULES on an MPX device with two equipment, no screen file and MARKER
        // gives 11 operations and 26 steps (boot 5, main 10, two programs at 2 each, seven
        // operations at 1).
        if (taskToDo.hasTaskFlag(Task.DO_MEMORY))
            operations.addAll(getDownloadMemoryOperations(node,downloadOption));
        else if (taskToDo.hasTaskFlag(Task.DO_PARAMETERS))
            operations.addAll(getParameterOperations(node.isInCategory(1048576)));
        if (taskToDo.hasTaskFlag(Task.DO_SCHEDULES))
            operations.addAll(getScheduleOperations());
        if (taskToDo.hasTaskFlag(Task.DO_BBMD))
            operations.addAll(getBBMDOperations());
        return operations;
    }

    private List<MockDownloadOperation> getParameterOperations(boolean driver)
    {
        if (driver)
            return Arrays.asList(new MockDownloadOperation(NetworkStage.DownloadDriverParameters, 1, Task.DO_PARAMETERS));
        return Arrays.asList(new MockDownloadOperation(NetworkStage.DownloadEquipmentParameters, 1, Task.DO_PARAMETERS));
    }

    private List<MockDownloadOperation> getScheduleOperations()
    {
        return Arrays.asList(new MockDownloadOperation(NetworkStage.DownloadSchedules, 1, Task.DO_SCHEDULES));
    }

    private List<MockDownloadOperation> getBBMDOperations()
    {
        return Arrays.asList(new MockDownloadOperation(NetworkStage.DownloadBBMD, 1, Task.DO_BBMD));
    }

    protected List<MockDownloadOperation> getDownloadMemoryOperations(CoreNode node, CoreHWDevice.DownloadOptionSetting downloadOption) throws CJException
    {
        final CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
        final DeviceNodeHelper deviceHelper = new DeviceNodeHelper(device);
        final File bacViewFile = deviceHelper.getBacviewFile();
        final List<MockDownloadOperation> operations = new ArrayList<MockDownloadOperation>();
        // The steps follow a fixed order. The screen step is added only when the device helper
        // returns a file, and the source-file steps only for FULL_SOURCE.
        operations.add(new MockDownloadOperation(NetworkStage.DownloadMpxBoot, 5));
        operations.add(new MockDownloadOperation(NetworkStage.DownloadMpxMain, 10));
        if (bacViewFile != null)
            operations.add(new MockDownloadOperation(NetworkStage.DownloadScreen, 2));
        if (downloadOption == CoreHWDevice.DownloadOptionSetting.FULL_SOURCE)
        {
            operations.add(new MockDownloadOperation(NetworkStage.DownloadDriverSourceFiles, 5));
            operations.add(new MockDownloadOperation(NetworkStage.DownloadScreenSourceFiles, 5));
        }
        operations.addAll(getEquipmentOperations(device, downloadOption));
        operations.add(new MockDownloadOperation(NetworkStage.DownloadIndexSourceFile, 1));
        operations.add(new MockDownloadOperation(NetworkStage.WarmStartModule, 1));
        // Only the time sync step carries DO_MEMORY, so memory counters rise once per device at
        // this point. Every earlier memory step completes with DO_NOTHING.
        operations.add(new MockDownloadOperation(NetworkStage.TimeSyncModule, 1,Task.DO_MEMORY));
        operations.addAll(getParameterOperations(device));
        return operations;
    }

    private CoreHWDevice.DownloadOptionSetting getDownloadOption(CoreHWDevice device) throws CJException
    {
        final CoreEquipmentNode driverNode = (CoreEquipmentNode) device.getChild("driver");
        // Falls back to MARKER unless the device supports source file downloads, in which case the
        // device's own setting is used.
        CoreHWDevice.DownloadOptionSetting downloadOption = CoreHWDevice.DownloadOptionSetting.MARKER;
        if (device.supportsSourceFileDownloads())
        {
            downloadOption = device.getDownloadOptionSetting();
        }
        return downloadOption;
    }

    private List<MockDownloadOperation> getParameterOperations(CoreHWDevice device)
    {
        final List<MockDownloadOperation> operations = new ArrayList<MockDownloadOperation>();
        List<CoreEquipmentNode> equipmentNodes = device.getEquipment(false);
        for (CoreEquipmentNode equipment : equipmentNodes)
        {
            // These per-equipment steps carry DO_NOTHING. Only the driver step after them carries
            // DO_PARAMETERS, so parameter counters rise once per device.
            operations.add(new MockDownloadOperation(NetworkStage.DownloadEquipmentParameters, 1, equipment.getDisplayName()));
        }
        operations.add(new MockDownloadOperation(NetworkStage.DownloadDriverParameters, 1,Task.DO_PARAMETERS));
        return operations;
    }

    private List<MockDownloadOperation> getEquipmentOperations(CoreHWDevice device, CoreHWDevice.DownloadOptionSetting downloadOption)
    {
        final List<MockDownloadOperation> operations = new ArrayList<MockDownloadOperation>();
        List<CoreEquipmentNode> equipmentNodes = device.getEquipment(false);
        for (CoreEquipmentNode equipment : equipmentNodes)
        {
            // Each equipment program takes 2 steps. FULL_SOURCE adds a source-file step per
            // equipment.
            operations.add(new MockDownloadOperation(NetworkStage.DownloadEquipmentProgram, 2, equipment.getDisplayName()));
            if (downloadOption == CoreHWDevice.DownloadOptionSetting.FULL_SOURCE)
            {
                int sourceDownloadTime = 5;
                if (downloadOption == CoreHWDevice.DownloadOptionSetting.FULL_SOURCE)
                {
                    final EquipmentNodeHelper equipmentNodeHelper = new EquipmentNodeHelper(equipment);
                    final EquipmentFileSet fileSet = equipmentNodeHelper.getEquipmentFileSet();
                    if (fileSet.hasAnyView())
                    {
                        // A default view counts as one extra view. Example: a default view plus
                        // two others makes three views, so 5 + 5 × 3 = 20 steps.
                        int numberOfViews = fileSet.hasDefaultView()?1:0;
                        numberOfViews += fileSet.getViews().length;
                        sourceDownloadTime += 5 * numberOfViews;
                    }
                }
                operations.add(new MockDownloadOperation(NetworkStage.DownloadEquipmentSourceFiles, sourceDownloadTime, equipment.getDisplayName()));
            }
        }
        return operations;
    }

    /**
     * One simulated step sequence. delay is its step count, message its progress text, and remove
     * the task reported on completion (DO_NOTHING unless given).
     */
    private class MockDownloadOperation
    {
        NetworkStage stage;
        String message;
        int delay;
        Task remove = Task.DO_NOTHING;

        private MockDownloadOperation(NetworkStage stage, int delay)
        {
            this(stage, delay, "");
        }
        private MockDownloadOperation(NetworkStage stage, int delay, Task remove)
        {
            this(stage, delay, "");
            this.remove = remove;
        }

        private MockDownloadOperation(NetworkStage stage, int delay, String message)
        {
            this.stage = stage;
            // The message joins the stage name, the given text and a fixed suffix.
            this.message = stage + " " + message + " {$FOR_DEV}";
            this.delay = delay;
        }
    }

    private void updateProgress(MockDownloadOperation operation, NetworkResults nr)
    {
        progressObserver.beginOperation(operation.message);
        progressObserver.setStage(operation.stage);
        progressObserver.setTotalSteps(operation.delay);
        // The loop counts the operation's own delay field down to zero, so running the same object
        // a second time takes no steps.
        while (operation.delay > 0)
        {
            delayFor(1);
            operation.delay--;
            progressObserver.updateSteps(1);
        }
        // Counters are updated before the operation completes, and taskComplete is called even
        // when the task is DO_NOTHING.
        updateNetworkResults(nr, operation.remove);
        progressObserver.operationComplete();
        System.out.println("Working on task: " + operation.message + " - " + operation.stage + " " + operation.remove);
        progressObserver.taskComplete(operation.remove);

    }

    private void updateNetworkResults(NetworkResults results, Task task)
    {
        // Attempts and downloads always rise together, so simulated downloads never count as
        // failed. DO_NOTHING and any other task change no counter.
        switch (task)
        {
            case DO_MEMORY:
                results.numberOfMemoryAttempts++;
                results.numberOfMemoryDownloads++;
                break;
            case DO_PARAMETERS:
                results.numberOfParameterAttempts++;
                results.numberOfParameterDownloads++;
                break;
            case DO_SCHEDULES:
                results.numberOfScheduleAttempts++;
                results.numberOfScheduleDownloads++;
                break;
            case DO_BBMD:
                results.numberOfBBMDAttempts++;
                results.numberOfBBMDDownloads++;
                break;
        }
    }

    private void delayFor(int delayInSeconds)
    {
        // The sleep holds this instance's lock, so concurrent calls on one instance wait in turn.
        // An interrupt cuts the delay short and is swallowed.
        synchronized (this)
        {
            long multiplier = realTime? REAL_TIME_MULTIPLIER : TEST_TIME_MULTIPLIER;
            try
            {
                // Each unit sleeps for the chosen multiplier in milliseconds, so in real time 1
                // unit is 1000 ms.
                Thread.sleep(delayInSeconds * multiplier);
            }
            catch (InterruptedException ignore)
            {
            }
        }
    }

}
