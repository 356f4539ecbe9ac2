/*
 * Subclass of CMnetDownloadProcessor that replaces the device utility requests, equipment
 * parameter upload and field schedule download with stubs. Each stub appends its name to
 * invokedList and sleeps for a fixed time, so the inherited download flow runs without hardware
 * and tests can read the order of calls afterwards. noDelay removes the sleeps, and setInvokedList
 * lets a test supply the list it will inspect.
 */
package com.callazo.green.core.download;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.gcp.Exec6DeviceUtilities;
import com.callazo.green.core.gcp.InteropMemDownload;
import com.callazo.green.core.sched.ScheduleResolutionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MockCMnetDownloadProcessor extends CMnetDownloadProcessor
{
    /**
     * Entries are appended in call order. Replace this list through setInvokedList before the
     * download starts so the test holds the same list.
     */
    List<String> invokedList = new ArrayList<String>();
    /**
     * When true, every stub returns at once instead of sleeping.
     */
    public boolean noDelay = false;

    public MockCMnetDownloadProcessor(DownloadProgressReporter progressObserver, CoreDataSession session, List categories, Map scheduleManagers)
    {
        super(progressObserver,  session, categories, scheduleManagers);
    }

    public void setInvokedList(List<String> invokedList)
    {
        this.invokedList = invokedList;
    }

    @Override
    protected Exec6DeviceUtilities createDeviceUtilities()
    {
        // The anonymous subclass is built on the processor's connection and progress. Its
        // overrides call the outer delayFor, so they share the outer instance's lock and noDelay
        // flag.
        return new Exec6DeviceUtilities(connection, progress)
        {
            @Override
            protected void zapModuleRequest(CmnetAddressInfo addr) throws DownloadTaskException
            {
                invokedList.add("zapModuleRequest");
                delayFor(1000);
            }

            @Override
            protected void downloadEndRequest(CmnetAddressInfo addrInfo) throws DownloadTaskException
            {
                invokedList.add("downloadEndRequest");
                delayFor(1000);
            }

            @Override
            protected void setTimeRequest(CmnetAddressInfo addr, TimeZone timezone, boolean useDST)
                    throws DownloadTaskException
            {
                invokedList.add("setTimeRequest");
                delayFor(500);
            }

            @Override
            protected void writeParametersRequest(CoreNode node, CmnetAddressInfo addr, CMnetBuffer contents, int segmentSize)
            {
                invokedList.add("writeParametersRequest");
                delayFor(1000);
            }

            @Override
            protected void createS19File(InteropMemDownload dl, String sourcePath, String filename)
                    throws DownloadTaskException
            {
                // The file name is recorded so a test can tell which file each call was for.
                invokedList.add("createS19File: " + filename);
                delayFor(2000);
            }

            @Override
            protected void downloadMemoryRequest(CoreNode device, CmnetAddressInfo addr, String sourcePath, String filename)
            {
                invokedList.add("downloadMemoryRequest");
                delayFor(5000);
            }

            @Override
            protected String linkStatusRequest(CmnetAddressInfo addr) throws CommException
            {
                invokedList.add("linkRequest");
                delayFor(500);
                // Always reports an empty link status string.
                return "";
            }

            @Override
            protected void setGCMRequest(CoreNode device) throws DownloadTaskException
            {
                invokedList.add("setGCMRequest");
                delayFor(500);
            }
        };
    }

    @Override
    protected void uploadParameters(CoreEquipmentNode equipment)
    {
        // The equipment reference name is recorded so the test can check which equipment was
        // uploaded.
        invokedList.add("uploadParameters: " + equipment.getReferenceName());
        delayFor(500);
    }

    @Override
    protected void downloadSchedulesToField(CoreNode node, ScheduleResolutionManager mgr)
    {
        invokedList.add("downloadSchedule: " + node.getReferenceName());
        delayFor(500);
    }

    private void delayFor(int delay)
    {
        if (noDelay)
            return;
        // The sleep holds this processor's lock, so stub calls on one instance from several
        // threads run one after another. An interrupt ends the delay early and is swallowed, which
        // clears the thread's interrupt status.
        synchronized (this)
        {
            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException ignore)
            {
            }
        }
    }
}
