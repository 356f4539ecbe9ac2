/*
 * Polls the schedule devices under a location and keeps the header's info items showing how many
 * need a schedule download, or that a download is in progress. process compares the device count
 * with the previous poll and rewrites the message when the count changes, while devices are busy,
 * and on the first poll after they stop being busy. processButtonAction starts a recursive
 * schedule download when the DOWNLOAD_SCHED button is pressed. The download button is offered only
 * to an operator with group or location privilege.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.ui.UserSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ScheduleAreaHeaderItemCollector extends HeaderItemCollector
{
	private static final CJTrace trace = new CJTrace(ScheduleAreaHeaderItemCollector.class);


	CoreNode location;
	/**
	 * Set while a button action runs and reset in finally, so an exception during the download
	 * still clears it.
	 */
	boolean processingAction = false;
	/**
	 * Device count from the previous poll. Because it starts at 0, a first poll that finds no
	 * devices is not counted as a change.
	 */
	int lastCount = 0;
	/**
	 * True after a poll found a busy device, so the next poll with no busy device rewrites the
	 * message even if the count is unchanged.
	 */
	boolean busy = false;

	ScheduleAreaHeaderItemCollector(CoreNode location, UserSession us)
	{
		super(us);
		this.location = location;
	}

	@Override
	void initializeCollector(Map<String, String> options)
	{
		return;
	}

	@Override
	void resetTasks()
	{
		// Setting firstTimeThru lets the next process pass enter the update block even when there
		// are no devices and the count has not changed.
		firstTimeThru = true;
	}

	@Override
	public FollowUpAction processButtonAction(CommonHeaderButton.Type button)
	{
		synchronized(this)
		{
			if(trace.verbose) trace.info("The user pressed " + button.getKey());
			if(processingAction)
			{
				if(trace.verbose) trace.info("Action not processed, header is already processing an action");
				return null;
			}
			// A fresh Downloader is created for each press and closed in finally on every path.
			Downloader downloader = new Downloader(us);
			try
			{
				processingAction = true;
				// Buttons other than DOWNLOAD_SCHED do nothing and return null. An
				// IllegalNetworkTaskException is turned into an ErrorDetails action carrying its
				// message.
				if(button == CommonHeaderButton.Type.DOWNLOAD_SCHED)
					downloader.getResumeAction(TaskSet.SCHEDULES).performActionRecursively(location, Downloader.AFFECTED_SCHEDULES);
				return null;
			}
			catch(IllegalNetworkTaskException illegalEx)
			{
				return new ErrorDetails(us, illegalEx.getMessage());
			}
			finally
			{
				processingAction = false;
				downloader.close();
			}
		}
	}

	@Override
	boolean process()
	{
		boolean changed = false;
		if(exclude) return changed;                //We are excluded, so ignore (cheaply)

		long start = System.currentTimeMillis();
		List<CoreNode> devicesNeedingDownload = getDevicesNeedingDownload();

		boolean listChanged = lastCount != devicesNeedingDownload.size();
		lastCount = devicesNeedingDownload.size();

		// Example: the first poll finds 3 devices, none busy, so listChanged is true and the
		// need-download message for 3 is written. The next poll again finds 3, none busy. It
		// enters this block because the size is above 0, but neither branch writes and false is
		// returned.
		if(firstTimeThru || listChanged || devicesNeedingDownload.size() > 0)
		{
			firstTimeThru = false;
			if(isAnyDeviceBusy(devicesNeedingDownload))
			{
				handleDevicesDownloadingMessage(devicesNeedingDownload);
				changed = true;
				busy = true;
			}
			else if(listChanged || busy)
			{
				//Only process if something has changed
				handleDevicesNeedDownloadMessage(devicesNeedingDownload);
				changed = true;
				busy = false;    // done, not busy anymore
			}
		}
		if(trace.verbose) trace.info("time to update=" + (System.currentTimeMillis() - start));
		return changed;
	}

	protected boolean isAnyDeviceBusy(List<CoreNode> devicesNeedingDownload)
	{
		NetworkStatus networkStatus = new NetworkStatus();
		return networkStatus.isAnyBusy(devicesNeedingDownload);
	}

	protected List<CoreNode> getDevicesNeedingDownload()
	{
		return ScheduleUtility.getDevicesForLocation(location);
	}

	/**
	 * Clears earlier items so only the downloading line remains. No button is attached while
	 * devices are busy.
	 */
	private void handleDevicesDownloadingMessage(List<CoreNode> devicesNeedingDownload)
	{
		polledInfoItems.clearInfo();
		polledInfoItems.addInfo(networkMessagesText.lookup("Downloading_Schedules_Below", new String[]{String.valueOf(devicesNeedingDownload.size())}));
	}

	private void handleDevicesNeedDownloadMessage(List<CoreNode> devicesNeedingDownload)
	{
		if(trace.verbose) trace.info("devices needing schedule download: " + lastCount);
		polledInfoItems.clearInfo();
		// With zero devices the list is left empty, which removes any earlier message from the
		// header.
		if(devicesNeedingDownload.size() > 0)
		{
			String message = networkMessagesText.lookup("Download_Schedules_Below", new String[]{String.valueOf(devicesNeedingDownload.size())});

			polledInfoItems.addInfo(message, getDownloadButton());
		}
	}

	private List<CommonHeaderButton> getDownloadButton()
	{

		// Group privilege is checked only for node type 31. Either privilege is enough; without
		// both, an empty list is returned and the message is shown with no button.
		boolean groupPriv = location.getNodeType() == 31 && ScheduleGroupBase.canModifyGroup(location, null);
		boolean locPriv = us.getOperator().hasLocationPriv(location, 202);

		if(groupPriv || locPriv)
			return Arrays.asList(createButton(CommonHeaderButton.Type.DOWNLOAD_SCHED, true));
		return Collections.emptyList();
	}

	@Override
	void close()
	{
		super.close();
	}

	public void printMessages()
	{
		return;
	}

}
