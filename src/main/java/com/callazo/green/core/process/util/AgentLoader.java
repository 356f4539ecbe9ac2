package com.callazo.green.core.process.util;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Utility class for making up queries of active VMs on system and loading Java agent into targeted Vms.
 */
public class AgentLoader {

    private final String agentPath;
    private final String agentArguments;

    public AgentLoader(String agentPath, String agentArguments) {
        this.agentPath = agentPath;
        this.agentArguments = agentArguments;
    }

    /**
     * Finds an equivalent VirtualMachineDescriptor by given process id of some Java process.
     *
     * @param pid given process id.
     * @return an equivalent virtual machine descriptor if any matched.
     */
    public VirtualMachineDescriptor findVMByProcessId(String pid) {
        // Matches the id exactly as listed by the attach API; returns null when no running VM has
        // this id, so callers must check before loading.
        for (VirtualMachineDescriptor vmd : listVMs())
            if (pid.equals(vmd.id())) {
                return vmd;
            }
        return null;
    }

    /**
     * Finds an equivalent VirtualMachineDescriptor by the start of the display name of a Java process.
     *
     * @param displayNameStart a given the first part of the name targeted VM.
     * @return an equivalent virtual machine descriptor if any
     */
    public VirtualMachineDescriptor findVMByDisplayName(String displayNameStart) {
        // Returns the first VM in list order whose display name starts with the prefix; an empty
        // prefix matches any VM, and null means none matched.
        for (VirtualMachineDescriptor vmd : listVMs()) {
            if (vmd.displayName().startsWith(displayNameStart)) {
                return vmd;
            }
        }
        return null;
    }
    /**
     * Gets all running Java virtual machines.
     *
     * @return a List of virtual machine descriptors.
     */
    public List<VirtualMachineDescriptor> listVMs() {
        // Takes a fresh snapshot on each call, so the two finders above may see different VMs if
        // processes start or exit in between.
        return VirtualMachine.list();
    }

    /**
     * Finds my current running process id or id of my process.
     * @return my process Id otherwise returns "".
     */
    public String findMyProcessId() {
        // The runtime name is commonly "pid@host"; only the part before the first '@' is taken,
        // e.g. "4321@box" gives "4321".
        final String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
        if (nameOfRunningVM != null) {
            final int p = nameOfRunningVM.indexOf('@');
            if (p >= 0) {
                return nameOfRunningVM.substring(0, p);
            }
        }
        // An empty string, not null, means the id could not be derived; findVMByProcessId("") will
        // then find nothing.
        return "";  // Not found and empty
    }

    /**
     * Loads agent into targeted virtual machine that is specified by virtual machine descriptor.
     *
     * @param vmd a virtual target machine descriptor.
     * @throws IOException an IO exception thrown in loading and attaching the agent into target VM.
     * @throws AttachNotSupportedException thrown if attach to a VM is not supported.
     * @throws AgentInitializationException thrown if the Java agent in a target VM was not
     *                                      initialized properly.
     * @throws AgentLoadException thrown if the Java agent in a target was not loaded properly.
     */
    public void loadAgent(VirtualMachineDescriptor vmd)
            throws IOException, AttachNotSupportedException, AgentInitializationException,
            AgentLoadException {

        System.out.println("agent path: " + getAgentPath() + ", agent arguments: " + getAgentArguments());
        // Attaching can fail if the target VM disallows attach; nothing is loaded in that case and
        // the exception reaches the caller.
        VirtualMachine vm = VirtualMachine.attach(vmd);
        try {
            vm.loadAgentPath(getAgentPath(),
                    getAgentArguments());
        } finally {
            // Detach runs even when loading fails, so the attach connection is never left open.
            vm.detach();
        }
    }

    protected String getAgentPath() {
        return agentPath;
    }

    protected String getAgentArguments() {
        return agentArguments;
    }
}
