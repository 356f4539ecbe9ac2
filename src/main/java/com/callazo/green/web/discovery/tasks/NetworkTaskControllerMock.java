/*
 * Simulates a network task controller in memory. A flat master list of task items, built from a
 * group list, is reordered, paused, resumed and cancelled on request, and each affected task is
 * reported to the listener as a copy made through the factory. Every public operation that touches
 * tasks locks the master list and appends a description to commandsIssued. The
 * factory-and-listener constructor also builds a large data set and schedules a timed event that
 * advances active tasks, retires finished ones and starts pending ones while fewer than four are
 * active.
 */
package com.callazo.green.web.discovery.tasks;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.download.api.NetworkFailureType;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskFactory;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskListener;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("UnnecessaryLocalVariable")
public class NetworkTaskControllerMock implements NetworkTaskController
{
    private static final CJTrace trace = new CJTrace(NetworkTaskControllerMock.class);
    @SuppressWarnings("FieldCanBeLocal")
    TimedEvent timedUpdates;

    /**
     * Grows with each locked operation and is never trimmed. Entries are plain strings, such as
     * the command name followed by the id list.
     */
    List<String> commandsIssued = new ArrayList<String>();

    /**
     * Holds the working tasks themselves, not copies, and doubles as the lock that serializes
     * callers with the timed updater.
     */
    List<NetworkTask> masterTaskList = new ArrayList<NetworkTask>();

    NetworkTaskFactory factory = null;
    NetworkTaskListener listener = null;

    boolean update = true;

    /**
     * Builds from a caller-supplied list with no factory or listener. The updater is created but
     * not scheduled, and createTask needs setFactory to have been called first.
     */
    public NetworkTaskControllerMock(NetworkTaskGroupList groupList, boolean update)
    {
        this.update = update;
        initialize(groupList);
    }

    public NetworkTaskControllerMock(NetworkTaskFactory factory, NetworkTaskListener listener)
    {
        this.factory = factory;
        this.listener = listener;
        int taskPriority = 0;

        // The first three groups hold 7, 1 and 1 tasks in assorted states, with priorities
        // counting up from 0 across all of them.
        NetworkTaskGroupList groupList = new NetworkTaskGroupList();
        NetworkTaskGroup group1 = new NetworkTaskGroup(new NetworkTaskId("group1000")).setDisplayPath("Fake / Path / Network1");
        group1.addTask(new NetworkTaskItem(new NetworkTaskId("device1001")).setName("Device 1").setModel("Model1").setPriority(taskPriority++).setWaitState(NetworkWaitState.active).setTaskSet(TaskSet.MEMORY).setPercent(35));
        group1.addTask(new NetworkTaskItem(new NetworkTaskId("device1002")).setName("Device 2").setModel("Model2").setPriority(taskPriority++).setWaitState(NetworkWaitState.suspended).setTaskSet(TaskSet.PARAM_DOWN));
        group1.addTask(new NetworkTaskItem(new NetworkTaskId("device1003")).setName("Device 3").setModel("Model2").setPriority(taskPriority++).setWaitState(NetworkWaitState.pending).setTaskSet(TaskSet.PARAM_UP));
        group1.addTask(new NetworkTaskItem(new NetworkTaskId("device1004")).setName("Device 4").setModel("Model2").setPriority(taskPriority++).setWaitState(NetworkWaitState.pending).setTaskSet(TaskSet.SCHEDULES));
        group1.addTask(new NetworkTaskItem(new NetworkTaskId("device1005")).setName("Device 5").setModel("Model2").setPriority(taskPriority++).setWaitState(NetworkWaitState.failure).setTaskSet(TaskSet.MEMORY).setFailure(NetworkFailureType.None, "Failure bad"));
        group1.addTask(new NetworkTaskItem(new NetworkTaskId("device1006")).setName("Device 6").setModel("Model2").setPriority(taskPriority++).setWaitState(NetworkWaitState.failure).setTaskSet(TaskSet.BBMD));
        group1.addTask(new NetworkTaskItem(new NetworkTaskId("device1008")).setName("Device 8").setModel("Model8").setPriority(taskPriority++).setWaitState(NetworkWaitState.done).setTaskSet(TaskSet.BBMD));
        NetworkTaskGroup group21 = new NetworkTaskGroup(new NetworkTaskId("group2000")).setDisplayPath("Fake / Path / Network2");;
        group21.addTask(new NetworkTaskItem(new NetworkTaskId("device2001")).setName("Device 1").setPriority(taskPriority++).setWaitState(NetworkWaitState.active).setTaskSet(TaskSet.PARAM_DOWN).setPercent(56));
        NetworkTaskGroup group31 = new NetworkTaskGroup(new NetworkTaskId("group3000")).setDisplayPath("Fake / Path / Network3");
        group31.addTask(new NetworkTaskItem(new NetworkTaskId("device3001")).setName("Device 1").setModel("Model1").setPriority(taskPriority++).setWaitState(NetworkWaitState.active).setTaskSet(TaskSet.PARAM_DOWN).setPercent(12));
        groupList.addGroup(group1);
        groupList.addGroup(group21);
        groupList.addGroup(group31);

        // Add a bunch of generated groups with pending tasks
        for(int i = 4; i < 100; i++) {
            int groupNumber = i * 1000;
            NetworkTaskGroup nas = new NetworkTaskGroup(new NetworkTaskId("group"+groupNumber)).setDisplayPath("Fake / Path / Network " + i);
            for(int x = 1; x < 100; x++) {
                int deviceNumber = groupNumber + x;
                nas.addTask(new NetworkTaskItem(new NetworkTaskId("device"+deviceNumber)).setName("Device " + x).setModel("Model1").setPriority(taskPriority++).setWaitState(NetworkWaitState.pending).setTaskSet(TaskSet.SCHEDULES));
            }
            groupList.addGroup(nas);
        }

        initialize(groupList);
        // Only this constructor schedules the updater, and the run method reschedules itself while
        // a factory is present.
        timedUpdates.schedule(3);
    }

    public String getId() {
        return "fake_id";
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public List<String> getCommandsIssued()
    {
        return commandsIssued;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setFactory(NetworkTaskFactory factory)
    {
        this.factory = factory;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setListener(NetworkTaskListener listener)
    {
        this.listener = listener;
    }

    public NetworkTaskFactory getFactory()
    {
        return factory;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public NetworkTaskListener getListener()
    {
        return listener;
    }

    /**
     * Flattens the groups into masterTaskList in group order and renumbers priorities from 0,
     * overwriting any priority already on the tasks.
     */
    private void initialize(NetworkTaskGroupList groupList)
    {
        int count = 0;
        for(NetworkTaskGroup group : groupList.getGroups())
        {
            for(NetworkTask task : group.getTasks())
            {
                task.setPriority(count);
                masterTaskList.add(task);
                count++;
            }
        }
        createUpdater();
    }

    @Override
    public NetworkTaskController unregister()
    {
        // Stops the timer and drops the factory. The updater also checks for a null factory, so a
        // run already queued does nothing.
        synchronized(masterTaskList) {
            commandsIssued.add("unregister");
            if(trace.general) {
                trace.info("unregister");
            }
            timedUpdates.unschedule();
            factory = null;
        }
        return this;
    }

    /**
     * Does nothing.
     *
     * @return instance of NetworkTaskControllerMock.
     */
    @Override
    public NetworkTaskController registerForAdds()
    {
      return this;
    }


    @Override
    public List<NetworkTask> getTasks()
    {
        synchronized(masterTaskList) {
            commandsIssued.add("getTasks");
            if(trace.general) {
                trace.info("getTasks");
            }

            // Each entry is a copy built by createTask, in master-list order.
            List<NetworkTask> tasks = new ArrayList<NetworkTask>();
            for(NetworkTask task: masterTaskList) {
                tasks.add(createTask(task));
            }
            return tasks;
        }
    }

    public NetworkTask getTask(NetworkTaskId id) throws NetworkTaskNotFoundException
    {
        synchronized(masterTaskList) {
            commandsIssued.add("getTask - id:" + id);
            if(trace.general) {
                trace.info("getTask - id:" + id);
            }

            // An unknown id propagates NetworkTaskNotFoundException to the caller, whereas the
            // bulk operations skip unknown ids.
            final NetworkTask task = getTaskById(id);
            return createTask(task);
        }
    }

    @Override
    public void setPriorityBefore(List<NetworkTaskId> taskIds, NetworkTaskId id)
    {
        synchronized(masterTaskList) {
            commandsIssued.add("setPriorityBefore - "+id+" taskIds:"+taskIds);
            if(trace.general) {
                trace.info("setPriorityBefore - "+id+" taskIds:"+taskIds);
            }
            setPriority(taskIds, id, true);
        }
    }

    @Override
    public void setPriorityAfter(List<NetworkTaskId> taskIds, NetworkTaskId id)
    {
        synchronized(masterTaskList) {
            commandsIssued.add("setPriorityAfter - "+id+" taskIds:"+taskIds);
            if(trace.general) {
                trace.info("setPriorityAfter - "+id+" taskIds:"+taskIds);
            }
            setPriority(taskIds, id, false);
        }
    }

    public void addPending(NetworkTaskId id, TaskSet taskSet)
    {
        throw new CJRuntimeException("Not implemented");
    }

    public void addSuspended(NetworkTaskId id, TaskSet taskSet)
    {
        throw new CJRuntimeException("Not implemented");
    }

    @Override
    public void pause(List<NetworkTaskId> taskIds)
    {
        synchronized(masterTaskList) {
            commandsIssued.add("pause - taskIds:"+taskIds);
            if(trace.general) {
                trace.info("pause - taskIds:"+taskIds);
            }
            setStates(taskIds, NetworkWaitState.suspended);
        }
    }

    @Override
    public void resume(List<NetworkTaskId> taskIds)
    {
        synchronized(masterTaskList) {
            commandsIssued.add("resume - taskIds:" + taskIds);
            if(trace.general) {
                trace.info("resume - taskIds:" + taskIds);
            }
        	setStates(taskIds, NetworkWaitState.pending);
        }
    }

    @Override
    public void cancel(List<NetworkTaskId> taskIds)
    {
        synchronized(masterTaskList) {
            commandsIssued.add("cancel - taskIds:"+taskIds);
            if(trace.general) {
                trace.info("cancel - taskIds:"+taskIds);
            }
            setStates(taskIds, NetworkWaitState.done);
        }
    }

    /**
     * Pause, resume and cancel differ only in the target state passed here: suspended, pending or
     * done. Tasks whose state reports active are left alone, and ids not in the list are skipped
     * silently. Each changed task is reported to the listener straight away, one call per task.
     */
    private void setStates(List<NetworkTaskId> taskIds, NetworkWaitState state) {
        for(NetworkTaskId taskId : taskIds){
            try {
                NetworkTask masterTask = getTaskById(taskId);
            	if(!masterTask.getWaitState().isActive()){
                    masterTask.setWaitState(state);
                    listener.update(createTask(masterTask));
            	}
            }catch(NetworkTaskNotFoundException ignore){

            }
        }
    }

    /**
     * Asks the factory for a task keyed by the same id, then copies name, model, protocol,
     * ownership, icon, failure, percent, priority, wait state and task set onto it. Both the input
     * and the factory result must be NetworkTaskItem, or the casts fail. When the copy's group
     * lacks a display path, one is built from the group id.
     */
    private NetworkTaskItem createTask(NetworkTask task)
    {
        NetworkTaskGroup group = ((NetworkTaskItem)task).getGroup();
        NetworkTaskItem newTask = (NetworkTaskItem) factory.getNetworkTask(task.getId(), task);
        if(newTask.getGroup().getDisplayPath() == null) {
            newTask.getGroup().setDisplayPath("Fake / Path / Network " + newTask.getGroup().getId());
        }
        newTask.setWaitState(task.getWaitState());

        newTask.setName(((NetworkTaskItem)task).getName());
        newTask.setModel(((NetworkTaskItem)task).getModel());
        newTask.setProtocol(((NetworkTaskItem)task).getProtocol());
        newTask.setMine(((NetworkTaskItem)task).isMine());
        newTask.setIcon(((NetworkTaskItem)task).getIcon());

        newTask.setFailure(task.getFailureType(), task.getFailureDetails());
        newTask.setPercent(task.getPercent());
        newTask.setPriority(task.getPriority());
        newTask.setWaitState(task.getWaitState());
        newTask.setTaskSet(task.getTaskSet());


        return newTask;
    }

    /**
     * Moves the source tasks as one block next to the target and renumbers every task from the
     * first affected position onward. It then re-sorts the master list and reports each renumbered
     * task. The target id is added to the caller's sources list (appended when placing above,
     * prepended when placing below), so that list must be modifiable and comes back changed.
     */
    private void setPriority(List<NetworkTaskId> sources, NetworkTaskId targetId, boolean aboveTarget)
    {
        List<NetworkTask> changed = new ArrayList<NetworkTask>();
        boolean foundAffected = false;
        int index = 0;
        if(trace.detail) {
            trace.info("setPriority of "+sources+" to " + (aboveTarget ? "above" : "below") +" " + targetId);
        }
        if(trace.detail) {
            trace.info("setPriority BEFORE " + masterTaskList);
        }
        for (NetworkTask task : masterTaskList)
        {
            // Example with A0, B1, C2, D3 and setPriorityBefore([D], B): B is the target, so index
            // starts at 1. Sources become [D, B] and get 1 and 2, C moves to 3, and D is skipped
            // later, giving A0 D1 B2 C3.
            boolean isTarget = task.getId().equals(targetId);
            if(isTarget) {
                NetworkTask source;
                // Whichever source or target is met first fixes the starting index at that task's
                // current priority.
                if(!foundAffected) {
                    index = task.getPriority();
                    foundAffected = true;
                }
                if(aboveTarget) {
                    sources.add(task.getId());
                }else {
                    sources.add(0, task.getId());
                }
                // Ids in sources that aren't found are ignored without using up an index.
                for(NetworkTaskId sourceId: sources) {
                    try {
                        source = getTaskById(sourceId);
                        source.setPriority(index);
                        if(trace.verbose) {
                            trace.info(source.getId() + " set to " + source.getPriority());
                        }
                        changed.add(createTask(source));
                        index++;
                    }catch(NetworkTaskNotFoundException ignore) {}
                }
                continue;
            }

            // Skip the selected tasks; they are placed at the target
            if (sources.contains(task.getId()))
            {
                // When a source comes before the target, numbering starts at the source's old
                // slot. With A0, B1, C2, D3 and setPriorityAfter([A], C): A sets index 0 and is
                // skipped, B becomes 0, C is the target so [C, A] get 1 and 2, and D stays 3.
                if(!foundAffected) {
                    foundAffected = true;
                    index = task.getPriority();
                }
                if(trace.verbose) {
                    trace.info(task.getId() + " skipped");
                }
                continue;
            }

            // Reset tasks below the index
            if(foundAffected) {
                if(task.getPriority() != index) {
                    task.setPriority(index);
                    if(trace.verbose) {
                        trace.info(task.getId() + " set to " + task.getPriority());
                    }
                    changed.add(createTask(task));
                }
                index++;
            }

        }
        Comparator<NetworkTaskItem> sorter= new Comparator(){
            @Override
            public int compare(Object o1, Object o2) {
                NetworkTaskItem t1 = (NetworkTaskItem) o1;
                NetworkTaskItem t2 = (NetworkTaskItem) o2;
                // Fix up mixed states
                if(t1.getGroup().getId().equals(t2.getGroup().getId())){
                    if(t1.isActive() != t2.isActive()){
                        if(t1.isActive()){
                            return -1;
                        }
                        return 1;
                    }
                }
                return t1.compareTo(o2);
            }
        };
        // The master list is sorted with NetworkTask's natural ordering before the listener calls.
        Collections.sort(masterTaskList);
        if(trace.detail) {
            trace.info("setPriority DONE " + masterTaskList);
        }
        for(NetworkTask networkTask: changed) {
            listener.update(networkTask);
        }
    }

    /**
     * Linear search by id equality. It returns the master instance itself, so callers act on
     * shared state.
     */
    private NetworkTask getTaskById(final NetworkTaskId id) throws NetworkTaskNotFoundException
    {
        for (NetworkTask task : masterTaskList)
        {
            if (task.getId().equals(id))
            {
                return task;
            }
        }
        throw new NetworkTaskNotFoundException("Could not find task for id " + id);
    }
    private void createUpdater()
    {
        // Each run holds the master-list lock and does work only while a factory is set. Every
        // active task gains five percent, or, once at 100 or more, is set to done, reset to 0 and
        // dropped from the list. Each active task uses up one of four start slots.
        timedUpdates = new TimedEvent()
        {
            public String getName()
            {
                return "TestUINetworkTasks";
            }

            public void run()
            {
                synchronized(masterTaskList) {
                    if(factory != null) {

                        int startTasks = 4;
                        List<NetworkTask> changed = new ArrayList<NetworkTask>();
                        List<NetworkTask> removed = new ArrayList<NetworkTask>();

                        // Update Active Items
                        for(NetworkTask task: masterTaskList){
                            // A task at 35 percent reaches 100 after thirteen runs and is retired
                            // on the fourteenth.
                            if(task.getWaitState().isActive()){
                                if(task.getPercent() >= 100){
                                    task.setWaitState(NetworkWaitState.done);
                                    task.setPercent(0);
                                    removed.add(task);
                                }else {
                                    task.setPercent(task.getPercent() + 5);
                                }
                                changed.add(createTask(task));
                                startTasks--;
                            }
                        }


                        // Start pending items until four are active
                        if(startTasks > 0) {
                            for (NetworkTask task : masterTaskList) {
                                NetworkTaskGroup group = ((NetworkTaskItem) task).getGroup();
                                if (startTasks > 0  && task.getWaitState() == NetworkWaitState.pending && group.getActiveCount() == 0) {
                                    task.setWaitState(NetworkWaitState.active);
                                    task.setPercent(0);
                                    changed.add(createTask(task));
                                    startTasks--;
                                }
                            }
                        }

                        // Removal waits until both loops finish, since removing inside a for-each
                        // over the same ArrayList would throw ConcurrentModificationException.
                        for(NetworkTask networkTask: removed) {
                            masterTaskList.remove(networkTask);
                        }

                        // Updates
                        for(NetworkTask networkTask: changed) {
                            listener.update(networkTask);
                        }

                        // Reached only when a factory is present, so after unregister the cycle
                        // stops.
                        reschedule(1);
                    }
                }
            }
        };
    }
}
