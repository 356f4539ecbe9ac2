/*
 * Runs the jspbuild launcher as a child process with the given arguments and a class path extended
 * by web server and web root directories, waits for it, and keeps any failure description in
 * errorMessage, which stays empty on success. It can run as a thread, with getErrorMessage read
 * after join so the final value is seen, or through main, which calls run on the current thread.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.launcher.MessageBuffers;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.launcher.LaunchException;
import com.callazo.launcher.LaunchedProcess;
import com.callazo.launcher.Launcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the "jspbuild" launcher in a separate process to compile jsp pages,
 * collecting its console output and recording an error message on failure.
 */
public class CompileJspCacheWorker extends Thread
{
    private static final CJTrace trace = new CJTrace(CompileJspCacheWorker.class);
    private static final int EXIT_OK = 0;

    String[] args;

    /**
     * Empty means success; run sets it when the launch fails or is interrupted, the exit code is
     * nonzero, or the process writes anything to its error stream.
     */
    String errorMessage = "";

    public CompileJspCacheWorker(String[] args)
    {
        this.args = args;
    }


    @Override
    public void run()
    {
        int exitCode = EXIT_OK;
        StringBuffer consoleOutput = new StringBuffer();
        StringBuffer consoleErrors = new StringBuffer();

        try
        {
            // The arguments are joined with single spaces, leaving a trailing space, because the
            // launcher takes them as one string.
            StringBuilder argsSB = new StringBuilder();
            for (String arg : args)
            {
                argsSB.append(arg).append(' ');
            }
            Launcher launcher = MonitoredLauncher.createLauncher("jspbuild", argsSB.toString());

            List<String> classPath = launcher.getClassPath();

            // filter out jar files that don't exist
            List<String> paths = new ArrayList<String>();

            for (String path : classPath)
            {
                File jar = new File(path);

                // Jar entries are kept only if the file exists; other entries, such as directories
                // or wildcards, are kept unchecked.
                if (!jar.getName().endsWith(".jar") || jar.exists())
                    paths.add(path);
            }

            paths.add("webserver/classes");
            paths.add("webserver/lib/*");
            paths.add("webroot/WEB-INF/classes");
            paths.add("webroot/WEB-INF/lib/*");
            launcher.setClassPath(paths);

            LaunchedProcess jspBuildProcess = launcher.launchProcess(new MessageBuffers.StringMessage(consoleOutput),
                                                                     new MessageBuffers.StringMessage(consoleErrors));

            // Blocks until the child process ends, so the buffers then hold its full output.
            exitCode = jspBuildProcess.waitFor();
        }
        catch (InterruptedException e)
        {
            errorMessage = "Process interrupted while compiling files: " + e.getMessage() + "\n" +
                    consoleOutput + consoleErrors;
            if (trace.general)
                trace.error(errorMessage);
        }
        catch (LaunchException | IOException e)
        {
            errorMessage = "IOException while compiling files: " + e.getMessage() + "\n" +
                    consoleOutput + consoleErrors;
            if (trace.general)
                trace.error(errorMessage);
        }

        // exitCode stays EXIT_OK when an exception was caught, so the error-stream check below
        // still runs and, if the process wrote errors, replaces the exception message.
        if (exitCode != EXIT_OK)
        {
            errorMessage = "Launcher returned exit code " + exitCode + ": \n" +
                    consoleOutput + consoleErrors;
            if (trace.general)
                trace.error(errorMessage);
        }
        else
        {
            // Output on the error stream counts as a failure even with exit code 0.
            if (consoleErrors.length() > 0)
            {
                errorMessage = "Compile failed: \n" + consoleErrors;
                if (trace.general)
                    trace.error(errorMessage);
            }
        }
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Calls run directly, so compilation happens on the calling thread and main neither returns
     * nor prints the error message.
     */
    public static void main(String[] args)
    {
        CompileJspCacheWorker worker = new CompileJspCacheWorker(args);

        worker.run();
    }
}
