package com.yourkit.api;

/**
 * Stand-in for the YourKit profiler API (com.yourkit.api.Controller), which no registry serves.
 * Only the members the server calls (shell command "profiler", SystemInformationWriter). The real
 * controller connects to the YourKit agent in the JVM; no agent is ever present here, so creating
 * a controller fails as the real one does without an agent.
 */
public class Controller
{
    public Controller() throws Exception
    {
        throw new Exception("YourKit profiler agent is not loaded in this JVM");
    }

    public long getStatus() throws Exception
    {
        throw new IllegalStateException("no profiler agent");
    }

    public void startCPUSampling(String settings) throws Exception
    {
        throw new IllegalStateException("no profiler agent");
    }

    public void startCPUTracing(String settings) throws Exception
    {
        throw new IllegalStateException("no profiler agent");
    }

    public void stopCPUProfiling() throws Exception
    {
        throw new IllegalStateException("no profiler agent");
    }

    public void startAllocationRecording(boolean recordEach, int each, boolean recordSize, int size,
                                         boolean recordStackTraces, boolean recordGarbage) throws Exception
    {
        throw new IllegalStateException("no profiler agent");
    }

    public void stopAllocationRecording() throws Exception
    {
        throw new IllegalStateException("no profiler agent");
    }

    public void startMonitorProfiling() throws Exception
    {
        throw new IllegalStateException("no profiler agent");
    }

    public void stopMonitorProfiling() throws Exception
    {
        throw new IllegalStateException("no profiler agent");
    }

    public String captureSnapshot(long snapshotFlags) throws Exception
    {
        throw new IllegalStateException("no profiler agent");
    }
}
