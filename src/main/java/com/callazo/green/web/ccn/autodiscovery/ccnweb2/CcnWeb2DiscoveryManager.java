/*
 * Ties one browser session to a CcnWeb2DiscoveryWorker for a CCN site and passes UI requests on to
 * it. The constructor finds the site and creates the worker, and most methods forward to that
 * worker. findAssigned must succeed once before getAutoDiscoveryStatusList returns anything.
 * scanDevices runs discovery on a new thread after starting the Equipment Builder, and close shuts
 * the worker down and may set up FD registration.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.ccn.discovery.CcnAddressRange;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.comm.FDSetup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.payload.SimpleXmlDocumentPayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CcnWeb2DiscoveryManager {

    private static final CJTrace trace = new CJTrace(CcnWeb2DiscoveryManager.class);

    private CcnWeb2DiscoveryWorker uiDiscoverWorker;
    /**
     * Shared list returned by getAutoDiscoveryStatusList until the first successful findAssigned.
     */
    private List<SimpleXmlStringPayload> emptyPayload = new ArrayList<SimpleXmlStringPayload>();
    private UserSession userSession;
    /**
     * Set to true only when findAssigned completes without an exception, and never reset.
     */
    private boolean initialized = false;

    /**
     * The session is stored as a UserSession, but scanDevices casts it back to WebBrowserSession
     * to start the Equipment Builder.
     */
    public CcnWeb2DiscoveryManager(WebBrowserSession userSession){
        this.userSession = userSession;
        //get the site that has been selected by the user
        try{
            CoreSiteNode site = (CoreSiteNode)userSession.getCurrentLocation().findMySite();
            uiDiscoverWorker = new CcnWeb2DiscoveryWorker(site);
        } catch (CoreNotFoundException e) {
            try {
                // fall back to the CCN network node under the network tree
                CoreDataSession session = userSession.getCurrentLocation().getSession();
                // Takes the first child of type 105 under /trees/network as the site.
                CoreSiteNode site = (CoreSiteNode)session.getExpectedNode("/trees/network").getChildByType((short) 105);
                uiDiscoverWorker = new CcnWeb2DiscoveryWorker(site);
            } catch (CoreNotFoundException e1) {
                // Thrown only when both lookups fail; it carries the first lookup's exception as
                // the cause.
                throw new CJRuntimeException("Invalid location for CCN discovery",e);
            }
        }
    }

    public CcnWeb2DiscoveryWorker getUiDiscoverWorker() {
        return uiDiscoverWorker;
    }

    public List<SimpleXmlStringPayload> getDiscoveredDeviceList() {
        return uiDiscoverWorker.getDiscoveredDeviceList();
    }

    public List<SimpleXmlStringPayload> getAutoDiscoveryStatusList() {
        if(!initialized){
            return emptyPayload;  // is it necessary to return an empty list here or is it better to just ignore the request altogether.
        }
        // While a discovery runs, each status poll reports navigation activity on the session.
        if (uiDiscoverWorker.isDiscoveryInProgress()) {
            userSession.navigated();
        }
        return uiDiscoverWorker.getAutoDiscoveryStatus();
    }

    public List<SimpleXmlDocumentPayload> sort(QueryParameters sortParams) {
        return uiDiscoverWorker.sort(sortParams);
    }

    public List<SimpleXmlStringPayload> getLog() {
        return uiDiscoverWorker.getLog();
    }

    /**
     * On any caught failure it returns the empty list from Collections.emptyList, which cannot be
     * modified, and leaves initialized unchanged.
     */
    public List<SimpleXmlStringPayload> findAssigned(final QueryParameters sortParams){
        List<SimpleXmlStringPayload> assignedDeviceList = Collections.emptyList();
        try {
            assignedDeviceList = uiDiscoverWorker.findAssigned(sortParams);
            initialized = true;
        } catch (CJException e) { // Some error connecting or reading existing devices.
            if (trace.on)
                trace.error("A problem occurred finding existing discovered devices.",e);
        } catch (RuntimeException e) { // We don't expect any other type of exception to be returned.
            // The check uses exact class equality, so CJSequenceException itself is only traced,
            // while its subclasses are logged as faults and shown to the user with code 3000.
            if(!e.getClass().equals(CJSequenceException.class)) {
                CJProduct.logFault("Unexpected runtime exception",e);
                userSession.notifyUserOfError(3000,e.getMessage());
            }
            if (trace.on)
                trace.error("Problem finding existing discovered devices.",e);
        }
        return assignedDeviceList;
    }

    public void initiateDownloadMarked(){
        uiDiscoverWorker.initiateDownloadMarked();
    }

    public void shutdown(){
        // nothing to clean up
    }

    /**
     * Locking on this makes the in-progress check and the thread start happen as one step for
     * calls to this method; a request made while discovery is running is only traced.
     */
    public void scanDevices(final List<CcnAddressRange> simpleRanges, final boolean discoverTables) {
        synchronized (this) {
            if (!uiDiscoverWorker.isDiscoveryInProgress()) {
                // Status is reset on the calling thread before the worker thread starts, so polls
                // after this method returns see the new run.
                uiDiscoverWorker.initializeStatus();
                Runnable runDiscovery = () -> {
                    // the discovery generates the logic and view of a device through the Equipment Builder
                    try {
                        ((WebBrowserSession) userSession).startEquipmentBuilder(false);
                    } catch (CcnDiscoveryException e) {
                        // A failure to start the builder is only traced, and discovery still runs.
                        if (trace.on)
                            trace.error("The Equipment Builder did not start for CCN discovery.", e);
                    }
                    uiDiscoverWorker.discoverDevices(simpleRanges, discoverTables);
                };
                // The thread is not kept or joined; the method returns right after starting it.
                new Thread(runDiscovery).start();
            } else {
                if (trace.general)
                    trace.info("A discovery action was initiated when another one was already in progress.");
            }
        }
    }

    public void close() {
        // The worker is closed before any FD configuration, and that configuration runs only when
        // CJProduct allows automatic FD registration.
        getUiDiscoverWorker().close();
        if (CJProduct.doesAutoFDRegistration()) {
            new FDSetup().autoConfigFdForPlus();
        }

    }
}
