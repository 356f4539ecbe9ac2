/*
 * Implements the featurefixup command, which syncs feature overrides for a device's driver. It
 * finds the device of the current node, reads its model name and, if the driver child is a gen5
 * device, asks it to fix up its feature overrides. It commits the session only when something
 * changed. The only subcommand is all, which is also the default; failures are shown through
 * showException and the command returns 0 in every case.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 * Command processor for performing fixup of feature overrides list.
 */
public class Featurefixup extends CoreBuiltinBase {
    private static final CJTrace trace = new CJTrace(Featurefixup.class);
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "Featurefixup related commands.";
        info.usage = getBACnetHelp(CoreProcInfo.USERTYPE_DEVELOPER);
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Get a formatted help string
     * @param type The user type to get help for
     * @return A String with formatted help text
     */
    static String getBACnetHelp(CoreProcInfo.UserType type) {
        // Only the developer user type gets the extra header line. The static initializer passes
        // USERTYPE_DEVELOPER, so the stored usage text always includes it.
        StringBuffer buf = new StringBuffer();
        buf.append("Featurefixup .......................run to sync exposed npo with ports for model\r\n");
        if (type == CoreProcInfo.USERTYPE_DEVELOPER) {
            buf.append("\r\nCommands for developers only: \r\n");
        }
        return buf.toString();
    }

    public int builtinMain()
    {
        try {
            // Lower-casing makes the subcommand match in any case, so ALL and All behave like all.
            String subcommand = nextStringArg("all").toLowerCase();

            if (subcommand.equals("all"))
                doFeatureOverrideFixup();
            else
                stdout.println("driverinfopars What?");
        }
        catch (Exception e) {
            showException(e);
        }

        return 0;
    }

    private void doFeatureOverrideFixup() throws Exception {
        CoreNode device = currentNode.findMyDevice();
        CoreEquipmentNode driverNode = null;

        try {
            // A CoreNotFoundException from these lookups is shown in the catch below and ends the
            // fixup with no commit.
            driverNode = (CoreEquipmentNode)device.getChildByCategory(3145728);
            // UNKNOWN is the fallback when the model-name attribute is absent, and it also serves
            // as the signal to stop before the driver is touched.
            String modelName = device.getAttribute(CoreNode.MODEL_NAME, "UNKNOWN");
            stdout.println("Model Name=" + modelName);

            if (modelName.equals("UNKNOWN")) {
                stderr.println("Nothing to do, model-name is unknown.");
                return;
            }

            if (driverNode.isGen5Device()) {
                performFixup(driverNode, modelName);
            }
            else {
                stdout.println("Nothing to do, not a gen5 device.");
            }
        }
        catch (CoreNotFoundException e) {
            showException(e);
            return;
        }
    }

    private void performFixup(CoreEquipmentNode driverNode, String modelName) throws CoreNotFoundException {
        stdout.println("Fixing feature overrides for model: " + modelName);
        driverNode.fixupFeatureOverrides();

        // Commits only when the session holds a modified node, so a fixup that changed nothing
        // leads to no commit.
        if (driverNode.getSession().hasModifiedNode() )
        {
            driverNode.getSession().commit();
        }

    }
}
