package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.upgrade.sr21.processor.SetAutoGenAttribute;

/**
 * This class exists as an example/test of converting a NetworkUpgradeTask and associated processor to a SystemBuilder upgrade
 */
public class Setautogen extends CoreBuiltinBase {

    /**
     * @see com.callazo.green.common.CJTrace
     */
    private static final CJTrace trace = new CJTrace(Setautogen.class);

/* CoreProcInfo Block Start { */

    /*
     * UserType:
     *   Differentiates "normal" user commands (USERTYPE_NORMAL) from commands
     *   that a developer might use (USERTYPE_DEVELOPER).
     *   Most commands are USERTYPE_NORMAL.
     */
    /*
     * HelpType:
     *   Used to group similar types of help.  Valid categories are:
     *    HELPTYPE_COMMON, HELPTYPE_UNCOMMON, HELPTYPE_DEVELOPER, HELPTYPE_HIDDEN
     *   These category values can be found in CoreProcInfo.
     *   The developer category would be used for commands that developers would
     *   find useful.  Hidden would be used only when odd circumstances require a command
     *   to be hidden.
     */
    /*
     * Description:
     *   One-line description of what this command does.  This does not appear in the online help.
     */
    /*
     * Usage:
     *   This is the online help text for this command.  If it makes sense to use getHelp()
     *   here to avoid duplication, that is fine.
     */

    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;

        info.description = "Auto Network Upgrade Task Test.";
        info.usage = getHelp();
    }


    /*
     *  This method needs to be here, exactly as listed, so commands can be accessed for help.
     */
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    /**
     * The command's help text to be listed to the user.
     *
     * @return The command's help text.
     */
    static String getHelp() {
        StringBuffer buf = new StringBuffer();

        buf.append("setautogen .............. shows this help\r\n" +
                   "setautogen apply ...... runs the upgrade task\r\n" +
                   "setautogen show  ...... show current values of attributes and device");

        return buf.toString();
    }

/* CoreProcInfo Block End } */


    @Override
    public int builtinMain()
    {
        try {
            // The cast needs currentNode to resolve to a CoreHWDevice; any failure here falls into
            // the catch below.
            CoreHWDevice device = (CoreHWDevice)currentNode.findMyDevice();
            String cmd = nextStringArg("help").toLowerCase();  //apply, show...

            if (cmd.equals("apply")) {
                //get the networks from the primary
                for(CoreNode network : device.getChildrenByType((short) 202)) {
                    // Each doTask does its work in the device session but does not commit it.
                    doTask((CoreNetwork)network);
                }
                
                // One commit after the loop saves every network's change together; nothing is
                // committed if no node changed.
                if(device.getSession().hasModifiedNode()) {   //commit once for all the changes
                    device.getSession().commit();
                }
            }
            else if (cmd.equals("show")) {
                doResults(device);
            }
            else {
                doShowHelp();
            }
        }
        catch (Exception e) {
            if (trace.general) {
                trace.error("Invoke failed.", e);
            }
            stderr.println("Invoke failed: " + e);
        }

        return 0;
    }
    
    /**
     * The computed user type is not used; getHelp has no variants.
     */
    private void doShowHelp() {
        CoreProcInfo.UserType type = CoreProcInfo.USERTYPE_NORMAL;
        
        if (CoreProduct.isDeveloper(getUser())) {
            type = CoreProcInfo.USERTYPE_DEVELOPER;
        }

        stdout.println(getHelp());
    }

    /**
     * Runs the existing SetAutoGenAttribute processor on the network.
     *
     * @param network The network on which to do the task
     */
    private void doTask(CoreNetwork network) {
        SetAutoGenAttribute sag = new SetAutoGenAttribute();
        // The processor is created fresh for each network.
        sag.execute(network);

        stdout.println("Network: "+network.getReferenceName()+ " set Auto Generated = "+network.isAutoGen() );
    }

    private void doResults(CoreHWDevice device) {
        try {
            //get the networks from primary
            for(CoreNode network : device.getChildrenByType((short) 202)) {
                stdout.println("Network: "+network.getReferenceName()+ " set Auto Generated = "+((CoreNetwork)network).isAutoGen() );
            }
            doInstanceOverrideShow(device);  //show current override instance numbering of the primary and secondary devices
        }
        catch (CJException e) {
            e.printStackTrace();
        }
    }


   private void doInstanceOverrideShow(CoreNode node) throws CJException {
        InstanceOverride.showValues(node, stdout, InstanceOverrideParameter.GroupName.AUTONUM);
        InstanceOverride.showValues(node, stdout, InstanceOverrideParameter.GroupName.NETNUM);
    }


}
