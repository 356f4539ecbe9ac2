/*
 * Implements the hidden ccnfixlink command, which rebuilds the control link of the current
 * location node when it is CR equipment attached to a CCN control device. It removes the existing
 * control device and creates new CCN equipment at the same bus and element address. The session is
 * committed after the removal and again after the creation. Each failure or unsuitable node only
 * prints a message, and the command returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Ccnfixlink extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.userPriv = 211;
        info.description = "ccnfixlink - repairs control link on ccn control program.";
        info.usage = "ccnfixlink........................................... repairs control link on ccn control program\r\n";
    }
    public static final CoreProcInfo getProcInfo() {return info;}

    public int builtinMain()
    {
        // Only node type 207 is cast to CoreBACnetEquipmentNode; any other type gets the message
        // at the end.
        if (currentNode.getNodeType() == 207)
        {
            try
            {
                CoreBACnetEquipmentNode equipmentNode = (CoreBACnetEquipmentNode) currentNode;
                // Equipment that is not CR falls through with no output.
                if (equipmentNode.isCREquipment())
                {
                    if (equipmentNode.isAttachedToControlDevice())
                    {
                        // The control device attribute is cast to a CCN hardware device, whose bus
                        // and element numbers form the CcnAddress used later.
                        CoreCcnHWDevice currentCtrlDevice = (CoreCcnHWDevice)equipmentNode.getCoreNodeAttribute(CoreNode.CONTROL_DEVICE);
                        // Bus and element are saved before the device is deleted, so the new CCN
                        // equipment gets the same address.
                        int bus = currentCtrlDevice.getBusNumber();
                        int element = currentCtrlDevice.getElementNumber();

                        // A CR equipment node that is not CCN keeps its control device; only a
                        // message is printed for it.
                        if (equipmentNode.isCcn())
                        {
                            equipmentNode.detachFromControlDevice(currentCtrlDevice, true);
                            currentCtrlDevice.delete();
                            // The first commit makes the detach and delete permanent even if the
                            // recreate step fails, which can leave the node without a control
                            // device.
                            equipmentNode.getSession().commit();

                            // create ccn equipment
                            CcnFactory.instance().createCcnEquipment(equipmentNode).setCcnAddress(new CcnAddress(bus, element));
                            // The second commit stores the newly created CCN equipment and its
                            // address.
                            equipmentNode.getSession().commit();
                            stdout.println("Control link for " + equipmentNode.getReferenceName() + " is repaired.");
                        }
                        else
                        {
                            stdout.println(equipmentNode.getDefinitionName() + ".equipment does not support CCN, it does not have a CCN Device microblock.");
                        }
                    }
                    else
                    {
                        stdout.println ("Location node is not attached to control device");
                    }
                }
            }
            catch (CoreNotFoundException e)
            {
                // Each exception type prints its own fixed message instead of the exception text.
                stdout.println ("Location node has no control device");
            }
            catch (CoreDatabaseException e1)
            {
                stdout.println ("Failed to delete control device");
            }
            catch (CJException e2)
            {
                stdout.println ("Location node has to be Carrier equipment");
            }
        }
        else
        {
            stdout.println ("Location node has to be Bacnet equipment");
        }

        return 0;
    }
}
