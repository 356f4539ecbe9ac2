/*
 * Tracks one BACnet discovery run for a web progress display. It registers as an observer on a
 * Discovery and records errors reported for devices on the run's network. When a phase other than
 * NORMAL begins, it resets its percentage and error state. The display polls getPhaseText, getMsg
 * and getPercentage, which read the finder's busy state, completed fraction, current phase and the
 * last process message cached for the run's network and the current location. close removes the
 * observer registration.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.ui.Closeable;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.Discovery;
import com.callazo.green.discovery.bacnet.DiscoveryState;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.Phase;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.ProgressManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BacnetDiscoveryProgress implements DiscoveryObserver, Closeable, ProgressManager {
    private static final CJTrace trace = new CJTrace(BacnetDiscoveryProgress.class);

    PropertyResource staticText;
	PropertyResource networkMessagesText;

    Discovery finder;
    String startPhaseText = "";
    boolean useStartPercentage = false;
    boolean errorEncountered;
    WebBrowserSession wbs;
    Long myDeviceDbid;

    public BacnetDiscoveryProgress(WebBrowserSession wbs) {
		// Message texts are looked up in the operator's locale.
		staticText =  new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
		networkMessagesText =  new PropertyResource(wbs.getOperator().getUserLocale(), "network-messages");
		this.wbs = wbs;
	}

	public void setDeviceFinder(Discovery finder)
	{
        // Moves the registration to the new finder, so at most one registration is held; setting
        // the same finder again does nothing.
        if(this.finder != finder) {
            if(this.finder!=null) {
                this.finder.unregisterObserver(this);
            }
    		finder.registerObserver(this);
    		this.finder = finder;
        }
	}

    public Long getMyDeviceDbid() {
        return myDeviceDbid;
    }

    public void setMyDeviceDbid(Long myDeviceDbid) {
        this.myDeviceDbid = myDeviceDbid;
    }

    @Override
    public void changed(DeviceData bean) {
		// A finder on net -1 accepts changes from every network.
		boolean isMine = bean.getNet() == finder.getNet() || finder.getNet() == -1;
		// Devices in EXISTING state are ignored; any other device in an error state marks the run
		// as failed until the next phase starts.
		if(isMine && bean.getCoreState() != DiscoveryState.EXISTING) {
            if(UIState.isError(bean)) {
				errorEncountered = true;
			}
			if(trace.verbose) {
				trace.info(finder.getNet() + " change to my " + bean);
			}
		} else if(!isMine && trace.general) {
			trace.error("BacnetDiscoveryProgress - This should not happen " + finder.getNet() + " != " + bean.getNet());
		}
	}

	public void phased(Phase from, Phase to, Discovery finder) {
		// Entering NORMAL keeps the current state; every other phase resets the percentage and the
		// errors.
		if(to != Phase.NORMAL){
  			startProgress(to);
  		}
		if(trace.detail) {
			trace.info(finder.getNet() + " phase changed from " + from + " to " + to);
		}
	}


	@Override
	public String getMsg() {
		String message = "";
		
		if(finder == null){
            message = staticText.lookup("No_Communication");
		} else if(finder.isBusy() && finder.getTotalSteps() > 0) {
            ProcessMessageBean lastMessage = getLastMessage();
            if(lastMessage != null) {
                message = lastMessage.getMessage();
                if (message == null){
                    message = "";
                }
            }
        }
		return message;
	}
	@Override
	public float getPercentage() {
		// Example: right after startProgress, the first poll returns 0 and clears the flag; later
		// polls return the finder's fraction while it is busy, and 1 once it is idle.
		float percentComplete = 1;
		if(useStartPercentage) {
			percentComplete = 0;
			useStartPercentage = false;
		}
		else if(finder !=null && finder.isBusy()){
            percentComplete = (float) finder.getFractionCompleted();
        }
		if(trace.detail) {
			trace.info(finder.getNet() + " progress " + percentComplete);
		}
		return percentComplete;
	}

	@Override
	public String getProgressType() {
		return finder.getCurrentPhase().toString();
	}

	@Override
	public boolean isErrorExists() {
		// Having no finder counts as an error.
		return finder == null || errorEncountered;
	}

	@Override
	public void setErrorExists(boolean hasError) {
		errorEncountered = false;
	}

	@Override
	public boolean isBusy() {
        // With a device id set, busy is reported only while the finder is working on that device.
        if(finder != null && finder.isBusy()) {
            if(myDeviceDbid != null) {
                return myDeviceDbid.equals(finder.getCurrentDeviceDbid());
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }
    }

	public void startProgress(Phase phase) {
        startPhaseText = getCurrentPhaseText(phase);
		useStartPercentage = true;
		errorEncountered = false;
	}
	
	public Phase getPhase() {
		if(finder != null) {
			return finder.getCurrentPhase();
		}
		else {
			return Phase.NORMAL;
		}
	}

	@Override
	public String getPhaseText() {
        String phase = "";
        if(finder != null) {
            //if we can't find a connection, displays 'No Communication"
            //else we display the phasetext (e.g. "scanning network for devices')
            try {
                // Called only for its exception: with no connected connection, the phase text
                // becomes No_Communication and an error is recorded.
                DiscoveryUtility.findConnectedConnection();
                // Text is shown while the finder is busy with steps, or during any phase other
                // than NORMAL.
                if((finder.isBusy() && finder.getTotalSteps() > 0) || getPhase() != Phase.NORMAL){
                    phase = getCurrentPhaseText(getPhase());
                }
            }
            catch(ConnectionException e) {
                errorEncountered = true;
                return staticText.lookup("No_Communication");
            }
        }
		return phase;
	}

    private ProcessMessageBean getLastMessage() {
        Set<Integer> netNumbers = new HashSet<Integer>();
        netNumbers.add(finder.getNet());
        // Messages are fetched for this finder's net and the session's current location; the order
        // of the returned list decides which message is last.
        List<ProcessMessageBean> messages = wbs.getDiscoveryCacheManager().getProcessMessages(netNumbers,
                wbs.getCurrentLocation().getDbid());
        // Returns the last message, or null when there are none.
        if(messages.size() > 0){
            return messages.get(messages.size() - 1);
        }
        return null;
    }

    private String getCurrentPhaseText(Phase phase){
        // A phase without a key shows no text.
        if(phase.getKey() == null) {
           return "";
        }
        return networkMessagesText.lookup(phase.getKey());
    }

    @Override
    public void close() {
		if(finder != null) {
			finder.unregisterObserver(this);
		}
	}
}
