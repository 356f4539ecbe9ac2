/*
 * Narrows the task monitor's download and upload events to tasks whose database node lies on the
 * finder's network, and turns them into progress and per-device state for a DeviceFinder. Monitor
 * callbacks either recompute the job counts, push them into the finder's download progress and
 * switch its phase between DOWNLOAD and NORMAL, or build a UIDeviceData for the task's device and
 * hand it to the finder's observers, or both. Network membership and device data are read through
 * a CoreDataSession that each call opens and closes itself. setMonitor must run first, because the
 * progress updates and the equipment lookup read tasks and counts through getMonitor().
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkFailureType;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.NetworkTaskProgress;
import com.callazo.green.core.download.api.NetworkWaitState;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.download.impl.NetworkTaskMonitor;
import com.callazo.green.core.download.impl.NetworkTaskMonitorProgressImpl;
import com.callazo.green.discovery.bacnet.progress.Phase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens on progress notifications for download and upload tasks on the network of a DeviceFinder,
 * keeps the finder's download progress and phase up to date, and notifies the finder's observers
 * about the state of the devices whose tasks belong to that network.
 */
public class DeviceFinderDownloadProgress extends NetworkTaskMonitorProgressImpl implements NetworkTaskProgress {
	/**
	 * The detail and verbose flags of this trace gate every log call in the class, so logging
	 * costs nothing when they are off.
	 */
	private static final CJTrace trace = new CJTrace(DeviceFinderDownloadProgress.class);

	/**
	 * The finder whose network number filters tasks and which receives progress values, phase
	 * changes, the current device and device beans.
	 */
	DeviceFinder finder;

	protected DeviceFinderDownloadProgress(DeviceFinder deviceFinder) {
		this.finder = deviceFinder;
	}

	/**
	 * Adds the controller's tasks that belong to the finder's network to the monitor and
	 * calculates the initial percent complete.
	 *
	 * @param monitor  the monitor this progress is attached to
	 */
	@Override
	public void setMonitor(NetworkTaskMonitor monitor) {
		// Runs first so that getMonitor() already returns this monitor when updatePercentComplete
		// is called at the end.
		super.setMonitor(monitor);
		CoreDataSession cds = null;
		try {
			cds = CoreDataSession.open();
			List<NetworkTaskId> myTaskIds = new ArrayList<NetworkTaskId>();
			List<NetworkTask> tasks = monitor.getController().getTasks();
			for (NetworkTask task : tasks) {
				try {
					// A task whose path cannot be resolved throws a CJException caught below, so
					// it is skipped instead of aborting the scan.
					final CoreNode node = cds.getRoot().evalToNode(task.getId().getPath());
					if (isNotificationForMyNetwork(node)) {
						myTaskIds.add(task.getId());
					}
				}
				catch (CJException ignored) {
				}
			}
			// Only the ids that matched this finder's network are handed to the monitor.
			monitor.addTasks(myTaskIds);
			if (trace.detail) {
				trace.info(finder.getNet() + " Initialized with " + myTaskIds.size() + " tasks");
			}
			updatePercentComplete();
		}
		catch (CoreDatabaseException e) {
		}
		finally {
			if (cds != null) {
				cds.close();
			}
		}
	}

	public void updateTaskProgress(NetworkTask task, int percentComplete) {
	}

	public void onInterval() {
		// Only tasks that are currently active are reported on each interval; with none active,
		// nothing is recomputed or sent.
		final Set<NetworkTask> active = getMonitor().getTasksActive();
		if (!active.isEmpty()) {
			if (trace.detail) {
				trace.info(finder.getNet() + " onInterval");
			}
			updatePercentComplete();
			for (NetworkTask task : active) {
				notifyObservers(task, false);
			}
		}
	}

	public boolean onTaskAddedToQueue(NetworkTask task) {
		// The notification doubles as the membership check, so the return value tells the caller
		// whether the task belongs to this network.
		final boolean myTask = notifyObservers(task, false);
		if (trace.detail) {
			trace.info(finder.getNet() + " onTaskAddedToQueue " + task + " was " + (myTask ? "" : "not") + " my task");
		}
		return myTask;
	}

	/**
	 * Indicates that a task is going to be run again.
	 * @param task the task that will be run again
	 * @return true if the task belongs to this finder's network
	 */
	public boolean onTaskReactivated(NetworkTask task) {
		final boolean myTask = notifyObservers(task, false);
		if (trace.detail) {
			trace.info(finder.getNet() + " onTaskReactivated " + task + " was " + (myTask ? "" : "not") + " my task");
		}
		// Progress is recomputed only for tasks on this network, since other networks' tasks do
		// not change this finder's counts.
		if (myTask) {
		    updatePercentComplete();
		}
		return myTask;
	}


	public void onTaskAdded(NetworkTask task) {
		if (trace.detail) {
			trace.info(finder.getNet() + " onTaskAdded " + task);
		}
		updatePercentComplete();
	}

	public void onTaskRemoved(NetworkTask task) {
		if (trace.detail) {
			trace.info(finder.getNet() + " onTaskRemoved " + task);
		}
		updatePercentComplete();
	}

	public void onTaskActivated(NetworkTask task) {
		if (trace.detail) {
			trace.info(finder.getNet() + " onTaskActivated " + task.getId());
		}
		notifyObservers(task, false);
	}

	public void onTaskCompleted(NetworkTask task) {
		if (trace.detail) {
			trace.info(finder.getNet() + " onTaskCompleted " + task.getId());
		}
		// Counts are refreshed before the final notification, which passes completed=true so
		// createBean can report CONFIRMED or STAGED_DOWNLOAD_INSTALL.
		updatePercentComplete();
		notifyObservers(task, true);
	}

	public void onTasksComplete() {
		if (trace.detail) {
			trace.info(finder.getNet() + " onTasksComplete");
		}
		updatePercentComplete();
        // Forces NORMAL even when updatePercentComplete just chose DOWNLOAD because a remaining
        // count was still above zero.
        changePhase(Phase.NORMAL);
	}

	public NetworkTask getTask(NetworkTaskId id)
		throws NetworkTaskNotFoundException {
		final NetworkTask task = getMonitor().getTask(id);
		if (trace.detail) {
			trace.info(finder.getNet() + " getTask: " + task);
		}
		return task;
	}

	public int getPercent(NetworkTaskId taskId) {
		try {
			if (trace.verbose) {
				trace.info(finder.getNet() + " getPercent: " + taskId);
			}
			// Reads the percent from the controller rather than the monitor; an id the controller
			// does not know yields 0 instead of an exception.
			return getMonitor().getController().getTask(taskId).getPercent();
		}
		catch (NetworkTaskNotFoundException e) {
			return 0;
		}
	}

	/**
	 * This should be called to update the information about the remaining device downloads.
	 */
	private void updatePercentComplete() {
		final int percentComplete = getMonitor().getPercentComplete();
		final int total = getMonitor().getJobCount();
		final int remaining = getMonitor().getRemainingTaskCount();
		// While tasks remain, the finder is held in DOWNLOAD and its progress shows completed and
		// total steps, e.g. total 10 and remaining 4 give 6 of 10 steps.
		if (remaining > 0) {
			if (trace.detail) {
				trace.info(finder.getNet() + " updatePercentComplete: " + percentComplete +
					"% " + remaining + "/" + total);
			}
			changePhase(Phase.DOWNLOAD);
			finder.getDownloadProgress().setTotalSteps(total);
			finder.getDownloadProgress().setCompletedSteps(total - remaining);
			// The monitor's integer percent becomes a fraction, e.g. 60 gives 0.6.
			finder.getDownloadProgress().setFractionCompleted(percentComplete / 100.0f);
		}
		else {
			if (trace.detail) {
				trace.info(finder.getNet() + " updatePercentComplete: 100% " + remaining + "/" + total);
			}
			// With nothing left the progress is reset to zero rather than left at a full value.
			finder.getDownloadProgress().setTotalSteps(0);
			finder.getDownloadProgress().setCompletedSteps(0);
			finder.getDownloadProgress().setFractionCompleted(0.0);
			// Only a DOWNLOAD phase is ended here, so any other phase the finder is in stays
			// unchanged.
			if (finder.getCurrentPhase() == Phase.DOWNLOAD) {
				changePhase(Phase.NORMAL);
			}
		}
	}

	/**
	 * Sends a device bean to the finder's observers when the task is on this network and returns
	 * that membership. On a CJException the error is logged and the value reached so far is
	 * returned: false if the lookup failed, true if bean building failed after the check.
	 */
	private boolean notifyObservers(NetworkTask task, boolean completed) {
		CoreDataSession cds = null;
		boolean isMyNetwork = false;
		try {
			cds = CoreDataSession.open();
			final CoreNode node = cds.getRoot().evalToNode(task.getId().getPath());
			isMyNetwork = isNotificationForMyNetwork(node);
			if (isMyNetwork) {
				final CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
				final UIDeviceData bean = createBean(device, task, completed);
				// An active task marks its device as the one the finder is currently working on.
				if (task.getWaitState().isActive()) {
					finder.setCurrentDeviceDbid(device.getDbidObject());
				}
				if (trace.detail) {
					trace.info(finder.getNet() + " notify DeviceFinder: " + device.getDisplayPath() +
						" " + bean.getCoreState() + " " + bean.getPercent() + "% completed=" + completed);
				}
				finder.notifyObservers(bean);
			}
		}
		catch (CJException e) {
			trace.error("Exception while notifying observers about downloading device " + task.getId(), e);
		}
		finally {
			if (cds != null) {
				cds.close();
			}
		}
		return isMyNetwork;
	}

	/**
	 * Determine whether the given node is associated with my network.
	 * @param node the node to be tested
	 * @return true if my DeviceFinder is operating on this one
	 */
	private boolean isNotificationForMyNetwork(CoreNode node) {
		try {
			final CoreNetwork network = (CoreNetwork)node.findMyNetwork();
			final boolean isTopLevelNetwork = network.isTopLevelNetwork();
			// && binds tighter than ||, so a match is either an equal network number or a
			// top-level network while the finder's number is -1.
			return (network.getNetworkNumber() ==  finder.getNet() || isTopLevelNetwork && finder.getNet() == -1);
		}
		catch (CoreNotFoundException e) {
			return false;
		}
	}

	private void changePhase(Phase phase) {
		if (phase != finder.getCurrentPhase()) {
			if (trace.detail) {
				trace.info(finder.getNet() + " changePhase: " + phase);
			}
		}
		// The phase is always written; only the trace depends on whether it changed.
		finder.setCurrentPhase(phase);
	}

	/**
	 * Determines the wait state to report for the device from the monitor's task for the device itself
	 * or, if that one is not active, from the tasks for its equipment, and sets the bean's percent accordingly.
	 * @param device the device for which the information is to be retrieved
	 * @param bean the UIDeviceData for the calling task
	 * @param defaultWaitState  status to return in case no matching task changes it
	 * @return the status to be reported to the client
	 */
	private NetworkWaitState getDeviceStateFromEquipment(CoreHWDevice device, UIDeviceData bean, NetworkWaitState defaultWaitState) {
		NetworkWaitState waitState = defaultWaitState;

		final Set<NetworkTask> tasks = getMonitor().getTasks();
		final Map<NetworkTaskId, NetworkTask> tasksById = new HashMap<NetworkTaskId, NetworkTask>();
		for (NetworkTask task : tasks) {
			tasksById.put(task.getId(), task);
		}
		// The device's own task is found by building its NetworkTaskId from the device and looking
		// it up in the map of monitored tasks.
		final NetworkTask deviceTask = tasksById.get(new NetworkTaskId(device));
		if (deviceTask != null) {
			waitState = deviceTask.getWaitState();
			if (waitState.isActive()) {
				bean.setPercent(deviceTask.getPercent());
				return waitState;
			}
		}

		int remaining = 0;
		// Reached when the device has no task or its task is not active; equipment tasks then
		// decide the state.
		final List<CoreEquipmentNode> equipmentList = device.getEquipment(true);
		for (CoreEquipmentNode equipmentNode : equipmentList) {
			final NetworkTaskId eqId = new NetworkTaskId(equipmentNode);
			final NetworkTask eqTask = tasksById.get(eqId);
			if (eqTask != null) {
				if (eqTask.getWaitState().isActivelyQueued()) {
					// An actively queued equipment task replaces the state only while the current
					// state is not active, so once an active state is taken later equipment cannot
					// override it.
					if (!waitState.isActive()) {
						waitState = eqTask.getWaitState();
					}
					remaining++;
				}
			}
		}

		// Total counts every task the monitor holds, not only this device's equipment, e.g. 4
		// monitored tasks with 1 remaining give (100*3)/4 = 75.
		final int total = tasks.size();
		final int completed = total - remaining;
		if (total > 0 && completed > 0) {
			bean.setPercent((100*completed)/total);
		}
		else {
			bean.setPercent(0);
		}

		return waitState;
	}

	private UIDeviceData createBean(CoreHWDevice device, NetworkTask task, boolean completed) throws CJException {
		final UIDeviceData bean = new UIDeviceData();
		bean.setDbid(device.getDbidObject());
		bean.setDevInstance(device.getDeviceNumber());
		bean.setRouter(device.getNodeType() == 0xe9 || device.getNodeType() == 0x131);
		final CoreNetwork network = (CoreNetwork) device.findMyNetwork();
		final MediaType mediaType= network.getMediaType();
		bean.setNet(network.getNetworkNumber());
		final String macAddressString = device.getAttribute(CoreNode.MAC_ADDRESS);
		// The MAC bytes come from the network's media type, while the raw attribute string above
		// is kept for the rotary address of non-routers.
		final byte[] macAddress = DynamicBindingUtility.extractMacAddress(device, mediaType, 0);
		bean.setMacAddress(macAddress);
		bean.setDeviceName(device.getDisplayName());
		bean.setMediaType(mediaType);
		// Starting percent from the calling task; getDeviceStateFromEquipment overwrites it when
		// the task is not the device's own.
		bean.setPercent(task.getPercent());

		if (bean.isRouter()) {
			bean.setRotaryAddress(device.getAttribute(CoreNode.ROTARY_ADDRESS));
		}
		else {
			// For devices that are not routers the MAC address is reported as the rotary address
			bean.setRotaryAddress(macAddressString);
		}

		NetworkWaitState waitState = task.getWaitState();
		// For an equipment task the device's state is derived from the device task and its
		// equipment tasks instead of this task alone.
		if (!task.getId().equals(new NetworkTaskId(device))) {
			waitState = getDeviceStateFromEquipment(device, bean, waitState);
		}

		if (trace.detail) {
			trace.info(finder.getNet() + " createBean: " + device.getDisplayPath() +
				" using waitState of " + waitState + " completed=" + completed);
		}
		// Maps the chosen wait state to a DiscoveryState; the completed flag only distinguishes
		// initial and suspended states.
		switch (waitState) {
			case pending:
				bean.setCoreState(DiscoveryState.QUEUED);
				break;

			case initial:
				if (completed) bean.setCoreState(DiscoveryState.CONFIRMED);
				else bean.setCoreState(DiscoveryState.EXISTING);
				break;

			case suspended:
				// A suspended task counts as staged only on completion of an install task set;
				// otherwise the device shows as EXISTING.
				if (completed && task.getTaskSet().isInstall()) bean.setCoreState(DiscoveryState.STAGED_DOWNLOAD_INSTALL);
				else bean.setCoreState(DiscoveryState.EXISTING);
				break;

			case active:
				if (task.getTaskSet().equals(TaskSet.PARAM_UP)) {
					bean.setCoreState(DiscoveryState.UPLOADING);
				}
				else bean.setCoreState(DiscoveryState.DOWNLOADING);
				break;

			case failure:
				// A permissions failure gets its own state and no download task set; any other
				// failure records the task set that failed.
				if (task.getFailureType() == NetworkFailureType.Permissions) {
					bean.setCoreState(DiscoveryState.NO_DOWNLOAD_PERMISSION);
				}
				else {
					bean.setDownloadTaskSet(task.getTaskSet());
					bean.setCoreState(DiscoveryState.DOWNLOAD_FAILED);
				}
				// The error key depends on whether the failed task was a parameter upload, while
				// the message text comes from NetworkStatus in the system locale.
				if (task.getTaskSet().equals(TaskSet.PARAM_UP)) {
					bean.setError("Discovery_Parameter_Upload_Failed",
							new NetworkStatus().getFailureMessage(task, LanguageManager.getSystemLocale()));
				} else {
					bean.setError("Discovery_Download_Failed",
							new NetworkStatus().getFailureMessage(task, LanguageManager.getSystemLocale()));
				}
				break;

			case cancelled:
				bean.setCoreState(DiscoveryState.CANCELLED);
				break;

			default:
				// Any wait state not listed above is reported as CONFIRMED.
				bean.setCoreState(DiscoveryState.CONFIRMED);
		}
		return bean;
	}
}
