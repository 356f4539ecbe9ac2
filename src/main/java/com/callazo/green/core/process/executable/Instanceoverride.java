/*
 * Implements the developer instanceoverride command, which shows or applies instance override
 * values for the device that owns the current node. builtinMain resolves that device, then
 * dispatches on the first argument; an optional second argument narrows the work to one group,
 * mapped to an InstanceOverrideParameter.GroupName by findGroup. Every exception, including one
 * for an unknown group, is caught in builtinMain and printed, and the command always returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

/**
 * InstanceOverride is used so that individual nodes can be configured during run-time vs design-time.
 * <p/>
 * 'instanceoverride apply [<group>]'    set values on the device of the current node
 * 'instanceoverride show [<group>]'     shows the current values; group can be netnum, autonum, dst, cache or evt
 */
public class Instanceoverride extends CoreBuiltinBase {

    private static final CJTrace trace = new CJTrace(Instanceoverride.class);
    public static final CoreProcInfo info;

    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Instance Override Tasks.";
        // usage reuses getHelp, so the registered usage text and the help this command prints are
        // the same string.
        info.usage = getHelp();
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static String getHelp() {
        StringBuffer buf = new StringBuffer();
        buf.append("instanceoverride .............. shows this help\r\n" +
                "instanceoverride apply [<group>] ...... force applying the overrides to this node\r\n" +
                "     where group can be: netnum, autonum, dst, cache or evt\r\n" +
                "instanceoverride show [<group>]  ...... show current values");
        return buf.toString();
    }

    @Override
    public int builtinMain() {
        try {
            // the current node need not be the device.
            CoreNode node = currentNode;
            if (!(currentNode instanceof CoreHWDevice)) {
                node = currentNode.findMyDevice();
            }

            // Subcommands are compared in lower case; a missing or unrecognized one falls through
            // to the help text.
            String cmd = nextStringArg("help").toLowerCase();
            if (cmd.equals("apply")) {
                doInstanceOverrideApply(node);
            } else if (cmd.equals("show")) {
                doInstanceOverrideShow(node);
            } else {
                doShowHelp();
            }
        } catch (Exception e) {
            // The error reaches the trace only when its general flag is on, but it is always
            // printed to stderr.
            if (trace.general) trace.error("Invoke failed.", e);
            stderr.println("Invoke failed: " + e);
        }

        return 0;
    }

    private void doShowHelp() {
        CoreProcInfo.UserType type = CoreProcInfo.USERTYPE_NORMAL;
        if (CoreProduct.isDeveloper(getUser())) type = CoreProcInfo.USERTYPE_DEVELOPER;
        stdout.println(getHelp());
    }

    public void doInstanceOverrideShow(CoreNode node) throws CJException {
        // An empty group passes null to showValues instead of a group.
        String group = nextStringArg("").toLowerCase();
        if (group.isEmpty()) {
            InstanceOverride.showValues(node, stdout, null);
        } else {
            InstanceOverride.showValues(node, stdout, findGroup(group));
        }
    }

    public void doInstanceOverrideApply(CoreNode node) throws CJException {
        String group = nextStringArg("").toLowerCase();
        if (group.isEmpty()) {
            InstanceOverride.setValues(node);
        } else {
            // The cast requires node to be a CoreHWDevice; builtinMain replaces a non-device
            // current node with the result of findMyDevice.
            InstanceOverride.setValuesByGroup((CoreHWDevice) node, findGroup(group));
        }

        // Commits through the current node's session only when something was modified, so an apply
        // that changes nothing writes nothing.
        if (currentNode.getSession().hasModifiedNode()) currentNode.getSession().commit();

        stdout.println("Instance Overrides have been processed for " + node);
    }

    /**
     * Matching is exact against the already lowercased argument, so "Cache" also maps to
     * CACHE_NUMBER.
     */
    private InstanceOverrideParameter.GroupName findGroup(String group) throws CJException {
        if (group.equals("netnum")) return InstanceOverrideParameter.GroupName.NETNUM;
        if (group.equals("autonum")) return InstanceOverrideParameter.GroupName.AUTONUM;
        if (group.equals("dst")) return InstanceOverrideParameter.GroupName.DST;
        if (group.equals("cache")) return InstanceOverrideParameter.GroupName.CACHE_NUMBER;
        if (group.equals("evt")) return InstanceOverrideParameter.GroupName.EVT;
        // The thrown exception reaches builtinMain's catch, which prints it as "Invoke failed:
        // ..." and still returns 0.
        throw new CJException("unknown group '" + group + "' - choose: netnum, autonum, dst, cache, evt ");
    }
}
