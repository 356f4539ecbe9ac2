/*
 * Reports hardware devices whose device number differs from the instance part of their
 * driver/device/object_identifier value, and can rewrite that value. runTool reads every device in
 * one session and adds a fixable ERROR carrying the device for each mismatch. In autofix mode,
 * fixProblem opens a new session opened with 5, maps the stored device into it, and writes device
 * type, ":" and device number into the identifier. It then marks the driver for parameter download
 * and commits. In report mode, fixProblem changes nothing.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.download.api.TaskSet;

import java.util.Iterator;
import java.util.List;

public class CheckDeviceIdAndInstance extends AbstractTool implements CustomTool
{

    protected boolean isDeveloperOnly()
    {
        return false;
    }

    public NumericConstant[] getPossibleModes()
    {
        return new NumericConstant[]{MODE_REPORT, MODE_AUTOFIX};
    }

    /**
     * Only MODE_AUTOFIX writes anything; in MODE_REPORT the problem is left unresolved.
     */
    public void fixProblem(Problem problem, UIPrompter prompter) throws Exception
    {
        if(getCurrentMode()==MODE_AUTOFIX)
            doFix(problem);    
    }

    private void doFix(Problem problem) throws Exception
    {
        // This device came from runTool's session, which is already closed, so it is mapped to its
        // node in the new session before any write.
        CoreHWDevice device = (CoreHWDevice)problem.getToolData();
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(5);
            device = (CoreHWDevice)session.getCorrespondingCoreNode(device);
            int instanceNum = device.getDeviceNumber();
            CoreNode objIdNode = device.evalToNode("driver/device/object_identifier");
            // The value is rebuilt from the device's own data. Device number 1234 gives
            // "<type>:1234", which runTool's parsing reads back as 1234, so the device no longer
            // mismatches.
            objIdNode.setAttribute(CoreNodeConstants.VALUE, device.getDeviceType(false)+":"+instanceNum);
            CoreEquipmentNode driverNode = (CoreEquipmentNode)device.getChild("driver"); 
            // The driver is marked in the same session before commit, alongside the changed
            // identifier.
            driverNode.markForDownload(TaskSet.PARAM_DOWN);
            session.commit();
            // The resolution text reads the value back from the node, so it shows exactly what was
            // written.
            problem.setResolution(device.getDisplayName()+": Device Id is set to "+objIdNode.getValueString());
        }
        finally
        {
            if(session!=null)
                session.close();    
        }
    }

    public void runTool(IndeterminateLongOperationInteractionInterface reporter)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            session.setAuditEnabled(false);
            List devices = CoreHWDevice.getAllDevices(session);
            Iterator it = devices.iterator();
            while(it.hasNext())
            {
                // The try is inside the loop, so a CoreExpressionException for one device is
                // logged and the scan moves on to the next.
                try
                {
                    CoreHWDevice device = (CoreHWDevice)it.next();
                    // Devices in category 134217728 are skipped entirely.
                    if(!device.isInCategory(134217728))
                    {
                        int instanceNum = device.getDeviceNumber();
                        // read the object_identifier of driver/device
                        String deviceId = device.evalToNode("driver/device/object_identifier").getValueString();
                        // -1 stays when the value is null or not numeric, so such a device is
                        // reported unless its own device number is -1.
                        int devId = -1;
                        if(deviceId!=null)
                        {
                            // When there is no ':', indexOf gives -1 and the whole string is
                            // parsed. For "8:1234" the result is 1234. A value that is not a
                            // number leaves -1, so the device is reported like a missing one.
                            int index = deviceId.indexOf(":");
                            try
                            {
                                devId = Integer.parseInt(deviceId.substring(index+1));
                            }
                            catch(NumberFormatException nfe)
                            {
                                devId = -1;
                            }
                        }
                        if(instanceNum!=devId)
                        {
                            // The message quotes the raw identifier string, which prints as "null"
                            // when the value is missing.
                            String descr = device.getDisplayName()+": Device instance "+instanceNum+" doesn't match real device Id "+deviceId;
                            // Created as fixable, with the device as tool data so doFix knows what
                            // to change.
                            Problem problem = new Problem(descr, Problem.ERROR, true, device);
                            addProblem(problem);
                        }
                    }   
                }
                catch(CoreExpressionException ex)
                {
                    CJProduct.logFault("Failed to evaluate to expected node:", ex);
                }
            }
        }
        catch(CoreDatabaseException e)
        {
            // A CoreDatabaseException from opening the session or listing devices ends the whole
            // scan after being logged.
            CJProduct.logFault("Failed to open new CoreDataSession", e);
        }
        finally
        {
            if (session != null)
                session.close();    
        }
    }
}
