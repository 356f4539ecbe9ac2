/*
 * Answers whether network work is in progress for the whole system, a set of locations, a network,
 * a hardware device or an equipment node, and looks up tasks and their localized failure text.
 * Task queries get a fresh controller from the overridable createNetworkTaskController, read tasks
 * through it, and unregister it in a finally block, so no controller outlives a call. A task
 * counts as busy only when its wait state reports isActive, and location checks match task ids
 * built from nodes or device paths. Each public busy check times itself and logs the result when
 * detail tracing is on.
 */
package com.callazo.green.core.download.impl;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.ccn.DiscoveryUsers;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.collectors.DownloadableTasksAtLocationRule;
import com.callazo.green.core.download.impl.collectors.DownloadableTasksRule;
import com.callazo.green.core.download.impl.collectors.NetworkTasksRule;
import com.callazo.green.discovery.bacnet.DiscoveryFactory;
import com.callazo.green.discovery.bacnet.DiscoveryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Provides methods that check connection status.
 */
public class NetworkStatus
{

    /**
     * Shared tracer: its detail flag gates the per-query timing lines, and verbose gates the
     * summaries in getActiveTasks and findMyRelativeTasks(NetworkTaskId).
     */
    private static final CJTrace trace = new CJTrace(NetworkStatus.class);

    public boolean isAnythingBusy()
    {
        final long t0 = System.currentTimeMillis();
        // Discovery is checked first; because of short-circuit evaluation the full task list is
        // fetched only when no discovery is running.
        boolean ret = isAnyDiscovery() || getActiveTasks().size() > 0;
        if (trace.detail)
            trace.info("isAnythingBusy=" + ret + " " + (System.currentTimeMillis() - t0) + " ms");
        return ret;
    }
    
    public boolean isAnyBusyExcludingStagedTasks(List<CoreNode> locations)
    {
        // Passing true skips tasks whose task set is Files but not Memory, so those tasks never
        // make the locations busy.
        return isAnyBusy(locations, true);
    }
    
    public boolean isAnyBusy(List<CoreNode> locations)
    {
        return isAnyBusy(locations, false);
    }
    
    private boolean isAnyBusy(List<CoreNode> locations, boolean excludeFilesTasks)
    {
        final long t0 = System.currentTimeMillis();

        // Only equipment and hardware-device nodes contribute ids; any other node type is skipped,
        // so an empty list or a list of other nodes always yields false.
        Set<NetworkTaskId> locIds = new HashSet<NetworkTaskId>();
        for (CoreNode node : locations) {
            if (node instanceof CoreEquipmentNode) {
                locIds.add(new NetworkTaskId(node));
                // The CONTROL_DEVICE attribute holds a device path; adding its id means an active
                // task on the controlling device also makes the equipment count as busy.
                String pathToDevice = node.getAttribute(CoreNode.CONTROL_DEVICE);
                if (pathToDevice != null) {
                    locIds.add(new NetworkTaskId(pathToDevice));
                }
            } else if (node instanceof CoreHWDevice) {
                locIds.add(new NetworkTaskId(node));
            }
        }
        boolean ret = getActiveTasksFor(locIds, excludeFilesTasks).size() > 0;

        if (trace.detail)
            trace.info("isAnyBusy=" + ret + " " + (System.currentTimeMillis() - t0) + " ms");
        return ret;
    }
    
    public boolean isRnetBusy()
    {
        final long t0 = System.currentTimeMillis();

        // isUsingRnet is evaluated first, so when Rnet is not in use the discovery and task checks
        // are not run at all.
        boolean ret = isUsingRnet() && isAnythingBusy();
        if (trace.detail)
            trace.info("isRnetBusy=" + ret + " " + (System.currentTimeMillis() - t0) + " ms");
        return ret;
    }

    public boolean isDescendantBusy(CoreNode location)
    {
        final long t0 = System.currentTimeMillis();

        // Delegates to getActiveTasksHere, which counts active tasks the location rule finds at
        // this location rather than matching one exact id.
        boolean ret = getActiveTasksHere(location).size() > 0;
        if (trace.detail)
            trace.info("isDescendantBusy=" + ret + " " + (System.currentTimeMillis() - t0) + " ms");
        return ret;
    }

    public boolean isMyNetworkBusy(CoreNode location)
    {
        final long t0 = System.currentTimeMillis();

        try
        {
            // The cast assumes findMyNetwork returns a CoreNetwork; when no network is found the
            // catch below reports not busy.
            CoreNetwork network = (CoreNetwork) location.findMyNetwork();
            boolean ret = isNetworkBusy(network);
            if (trace.detail)
                trace.info("isMyNetworkBusy=" + ret + " " + (System.currentTimeMillis() - t0) + " ms");
            return ret;
        }
        catch (CoreNotFoundException e)
        {
            if (trace.detail)
                trace.info("isMyNetworkBusy no network " + (System.currentTimeMillis() - t0) + " ms");
            return false;
        }
    }

    public boolean isNetworkBusy(CoreNetwork netNode)
    {
        final long t0 = System.currentTimeMillis();

        boolean ret = getActiveTasksHere(netNode).size() > 0;
        if (trace.detail)
            trace.info("isNetworkBusy=" + ret + " " + (System.currentTimeMillis() - t0) + " ms");
        return ret;
    }

    public boolean isDeviceBusy(CoreHWDevice deviceNode)
    {
        final long t0 = System.currentTimeMillis();

        Set<NetworkTaskId> ids = new HashSet<NetworkTaskId>();
        ids.add(new NetworkTaskId(deviceNode));

        boolean ret = getActiveTasksFor(ids, false).size() > 0;
        if (trace.detail)
            trace.info("isDeviceBusy=" + ret + " " + (System.currentTimeMillis() - t0) + " ms");
        return ret;
    }

    public boolean isEquipmentBusy(CoreEquipmentNode eqNode)
    {
        final long t0 = System.currentTimeMillis();

        try
        {
            Set<NetworkTaskId> ids = new HashSet<NetworkTaskId>();
            ids.add(new NetworkTaskId(eqNode));
            // Both the equipment's own id and its device's id are checked, so a task on either one
            // makes the equipment busy; if findMyDevice throws a CJException the method returns
            // false.
            ids.add(new NetworkTaskId(eqNode.findMyDevice()));

            boolean ret = getActiveTasksFor(ids, false).size() > 0;
            if (trace.detail)
                trace.info("isEquipmentBusy=" + ret + " " + (System.currentTimeMillis() - t0) + " ms");
            return ret;
        }
        catch (CJException e)
        {
            if (trace.detail)
                trace.info("isEquipmentBusy no device " + (System.currentTimeMillis() - t0) + " ms");
            return false;
        }
    }

    public boolean isEquipmentAffected(CoreEquipmentNode eqNode)
    {
        final long t0 = System.currentTimeMillis();

        try
        {
            // The equipment is wrapped in a one-element list so isAffected checks this single
            // equipment plus its device chain.
            boolean ret = isAffected((CoreHWDevice) eqNode.findMyDevice(), Arrays.asList(new CoreEquipmentNode[]{eqNode}));
            if (trace.detail)
                trace.info("isEquipmentAffected=" + ret + " " + (System.currentTimeMillis() - t0) + " ms");
            return ret;
        }
        catch (CoreNotFoundException e)
        {
            if (trace.detail)
                trace.info("isEquipmentAffected no device " + (System.currentTimeMillis() - t0) + " ms");
            return false;
        }
    }

    public boolean isDeviceAffected(CoreHWDevice deviceNode)
    {
        final long t0 = System.currentTimeMillis();

        // Every equipment node of the device is checked, so a task on any one of them marks the
        // device as affected.
        boolean ret = isAffected(deviceNode, deviceNode.getEquipment());
        if (trace.detail)
            trace.info("isDeviceAffected=" + ret + " " + (System.currentTimeMillis() - t0) + " ms");
        return ret;
    }

    public NetworkTask getTaskFor(CoreNode node) throws NetworkTaskNotFoundException
    {
        final long t0 = System.currentTimeMillis();

        final NetworkTaskController controller = createNetworkTaskController();

        try
        {
            // A NetworkTaskNotFoundException from getTask propagates to the caller, and the
            // finally block still unregisters the controller.
            return controller.getTask(new NetworkTaskId(node));
        }
        finally
        {
            controller.unregister();
            if (trace.detail)
                trace.info("getTaskFor " + node + " called " + (System.currentTimeMillis() - t0) + " ms");
        }
    }

    public String getFailureMessage(CoreNode node, Locale locale) throws NetworkTaskNotFoundException
    {
        final long t0 = System.currentTimeMillis();

        final NetworkTaskController controller = createNetworkTaskController();

        try
        {
            NetworkTask task = null;
            try
            {
                // Lookup order: the node's own task first; only if that is missing and the node is
                // equipment, the task of its device.
                task = controller.getTask(new NetworkTaskId(node));
            }
            catch (NetworkTaskNotFoundException ntnf)
            {
                try
                {
                    // A NetworkTaskNotFoundException from this second lookup is not caught here
                    // and leaves the method; a missing device is ignored and task stays null.
                    if (node instanceof CoreEquipmentNode)
                        task = controller.getTask(new NetworkTaskId(node.findMyDevice()));
                }
                catch (CoreNotFoundException e2)
                {
                    // ignore
                }
            }

            if (task != null && task.getWaitState().isFailure())
            {
                // The message is localized with the session operator's user locale.
                return getFailureMessage(task, node.getSession().getOperator().getUserLocale());
            }
        }
        finally
        {
            controller.unregister();
            if (trace.detail)
                trace.info("getFailureMessage " + node + " called " + (System.currentTimeMillis() - t0) + " ms");
        }

        // Reached when no task was found or the found task is not in a failure state.
        throw new NetworkTaskNotFoundException("No failure message for " + node);
    }

    /**
     * Gives the empty string for a task that has not failed and the raw details when the failure
     * type is null; otherwise a type named N is looked up as "NetworkFailureType_N" in
     * network-messages and joined to the details with ": ".
     */
    public String getFailureMessage(NetworkTask task, Locale locale)
    {
        if (task.getWaitState().isFailure())
        {
            PropertyResource resource = new PropertyResource(locale, "network-messages");
            if (task.getFailureType()==null)
                return task.getFailureDetails();

            return resource.lookup("NetworkFailureType_" + task.getFailureType().name()) + ": " + task.getFailureDetails();
        }
        return "";
    }

    public String getTaskSetAsLocalizedString(NetworkTask task, Locale locale)
    {
        PropertyResource resource = new PropertyResource(locale, "network-messages");
        // The task set supplies its own resource key, so the text comes entirely from the
        // network-messages bundle for the given locale.
        return resource.lookup(task.getTaskSet().toResourceKey());
    }

    private boolean isAffected(CoreHWDevice deviceNode, List<CoreEquipmentNode> equipmentNodes)
    {
        List<NetworkTask> tasks = getActiveTasks();

        // Unlike the staged-task exclusion in isAnyBusy, every Files task is dropped here,
        // including ones that are also Memory tasks.
        Set<NetworkTaskId> activeIds = new HashSet<NetworkTaskId>();

        for (NetworkTask task : tasks)
        {
            if (task.getTaskSet().isFiles()) // buffer "Files" tasks are ok
                continue;
            activeIds.add(task.getId());
        }
        try
        {
            // Equipment ids are checked before the device chain, so a match on any listed
            // equipment returns true at once.
            for (CoreEquipmentNode equipmentNode : equipmentNodes)
            {
                if (activeIds.contains(new NetworkTaskId(equipmentNode)))
                    return true;
            }

            // now check parents
            CoreHWDevice parentNode = deviceNode;
            // Walks up from the device through ancestors returned by findAncestorOfCategory(4096),
            // checking each one's id; the loop ends when that call returns null.
            while (parentNode != null)
            {
                if (activeIds.contains(new NetworkTaskId(parentNode)))
                    return true;
                CoreNode parent = parentNode.getParent();
                parentNode = (CoreHWDevice) parent.findAncestorOfCategory(4096);
            }

            return false;
        }
        catch (CJException e)
        {
            // Any CJException while walking the chain makes the method report not affected.
            return false;
        }
    }

    /**
     * Returns a list of all non-queued and non-complete tasks
     *
     * @return a possibly empty list of active tasks
     */
    public List<NetworkTask> getActiveTasks()
    {
        final long t0 = System.currentTimeMillis();
        List<NetworkTask> tasks = getAllTasks();
        List<NetworkTask> out = new ArrayList<NetworkTask>(tasks.size());
        // Filter for only running tasks
        for (NetworkTask task : tasks)
        {
            // Only tasks whose wait state reports isActive are kept; the output list is sized to
            // the full list so it never needs to grow.
            if (task.getWaitState().isActive())
                out.add(task);
        }

        if (trace.verbose)
            trace.info("getActiveTasks took " + (System.currentTimeMillis() - t0) + " ms");
        return out;
    }

    public List<NetworkTask> getAllTasks()
    {
        final NetworkTaskController controller = createNetworkTaskController();
        try
        {
            // The returned list is used by callers after the controller has been unregistered.
            return controller.getTasks();
        }
        finally
        {
            controller.unregister();
        }
    }

    private List<NetworkTask> getActiveTasksHere(CoreNode location)
    {
        final NetworkTaskController controller = createNetworkTaskController();

        try
        {
            // The anonymous rule returns this method's controller from its factory, so the rule
            // and the action share one controller that is unregistered once below; isAllowed is
            // replaced by an active-only test and does not call super.
            DownloadableTasksRule tasksRule = new DownloadableTasksAtLocationRule()
            {
                protected NetworkTaskController createNetworkTaskController()
                {
                    return controller;
                }

                public boolean isAllowed(NetworkTask task)
                {
                    return task.getWaitState().isActive();
                }
            };

            DownloadTasksAction tasksAction = new DownloadTasksAction(controller);

            // Runs the rule at the given location and collects the tasks it allows into the
            // action, read back by getTasks.
            tasksAction.performActionSingly(location, tasksRule);
            return tasksAction.getTasks();
        }
        catch (IllegalNetworkTaskException ex)
        {
            // An illegal-task condition yields an empty immutable list, which the busy checks read
            // as not busy.
            return Collections.emptyList();
        }
        finally
        {
            controller.unregister();
        }
    }

    /**
     * Unlike getActiveTasksHere, this matches exact ids only, so tasks on child nodes of a
     * location are not found.
     */
    private List<NetworkTask> getActiveTasksFor(Set<NetworkTaskId> locations, boolean excludeFilesTasks)
    {
        List<NetworkTask> tasks = getAllTasks();
        
        List<NetworkTask> out = new ArrayList<NetworkTask>(tasks.size());
        // Filter for only running tasks
        for (NetworkTask task : tasks)
        {
            boolean exclude = false;
            if (excludeFilesTasks)
                exclude = task.getTaskSet().isFiles() && !task.getTaskSet().isMemory();
            if (exclude)
                continue;
            if (task.getWaitState().isActive() && locations.contains(task.getId()))
            {
                out.add(task);
            }
        }

        return out;
    }

    public List<NetworkTask> getMatchingTasks(CoreDataSession session, final NetworkTasksRule rule)
    {
        // Starting from the session root applies the rule across the whole tree.
        return getMatchingTasksHere(session.getRoot(), rule);
    }

    public List<NetworkTask> getMatchingTasksHere(CoreNode location, final NetworkTasksRule rule)
    {
        final NetworkTaskController controller = createNetworkTaskController();

        try
        {
            DownloadableTasksRule ruleHere = new DownloadableTasksAtLocationRule()
            {
                protected NetworkTaskController createNetworkTaskController()
                {
                    return controller;
                }

                public boolean isAllowed(NetworkTask task)
                {
                    // Here the location rule's own test is kept and ANDed with the caller's rule,
                    // unlike getActiveTasksHere which replaces it.
                    return super.isAllowed(task) && rule.isAllowed(task);
                }
            };

            // This action is built with TaskSet.NONE, whereas getActiveTasksHere uses the
            // one-argument constructor.
            DownloadTasksAction action = new DownloadTasksAction(controller, TaskSet.NONE);
            action.performActionSingly(location, ruleHere);
            return action.getTasks();
        }
        catch (IllegalNetworkTaskException e)
        {
            // Returns a new mutable list, unlike the immutable empty list from getActiveTasksHere.
            return new ArrayList<NetworkTask>();
        }
        finally
        {
            controller.unregister();
        }
    }

    protected boolean isUsingRnet()
    {
        // Protected and non-static so a subclass can replace the static DiscoveryUtility check.
        return DiscoveryUtility.isUsingRnet();
    }

    protected boolean isAnyDiscovery()
    {
        DiscoveryManager bacnetDiscovery = DiscoveryFactory.instance().getDiscoveryManager();

        // Discovery is busy when the BACnet device finder is busy or DiscoveryUsers reports
        // discovery in progress for a null argument.
        return bacnetDiscovery.isAnyDeviceFinderBusy()
                || DiscoveryUsers.isDiscoveryInProgress(null);
    }

    // overridable factory for the task controller
    protected NetworkTaskController createNetworkTaskController()
    {
        // Each call creates a new controller, so every caller must unregister the one it receives.
        return new NetworkTaskControllerImpl();
    }

    /**
     * Returns all tasks whose path contains the path of the given id.
     */
    public List<NetworkTask> findMyRelativeTasks(NetworkTaskId id){


        // Starts empty; a task matches when its id path contains the given id's path, a
        // containment test rather than equality, so more than one task can match.
        List<NetworkTask> mytasks = new ArrayList<NetworkTask>();
        List<NetworkTask> ntasks = new ArrayList<NetworkTask>();
        final NetworkTaskController controller = createNetworkTaskController();
        try{
            ntasks = controller.getTasks();
        }finally {
            // The controller is released before filtering; filtering only reads the task list
            // already fetched.
            controller.unregister();
        }

        for(NetworkTask nt : ntasks ){

            if(nt.getId().getPath().contains(id.getPath())){
                mytasks.add(nt);
                if(trace.detail) trace.info("Found task on my path. " + nt);
            }
        }

        if(trace.verbose) trace.info("Out of " + ntasks.size() + " found " + mytasks.size() + " that are for me ("+id+").");

        return mytasks;
    }
    /**
     * Returns the task for the node, or for its "driver" child if the node is hardware equipment.
     */
    public List<NetworkTask> findMyRelativeTasks(CoreNode node){

        // Returns a list of zero or one task.
        List<NetworkTask> mytasks = new ArrayList<NetworkTask>();
        NetworkTask task = null;
        final NetworkTaskController controller = createNetworkTaskController();
        try {
            try {
                task = controller.getTask(new NetworkTaskId(node));
            } catch (NetworkTaskNotFoundException ntnf) {

                if (node.isInCategory(4096)) {
                    try {
                        // Only nodes in category 4096 with no task of their own fall back to the
                        // task of their "driver" child; a missing task there leaves the list
                        // empty.
                        task = controller.getTask(new NetworkTaskId(node.getExpectedChild("driver")));
                    } catch (NetworkTaskNotFoundException ntnfe) {
                        // we did our best.
                    }

                }
             }

        } finally {
                controller.unregister();
        }

         if(task != null) mytasks.add(task);
          return mytasks;
    }

}
