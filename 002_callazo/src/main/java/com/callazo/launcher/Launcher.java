/*
 * Holds the settings for one program launch and runs it either as a child JVM or inside the
 * current JVM. For a child, `assembleProcessArgs` builds the command line in this order: JVM path,
 * VM args, configuration VM args, dock flags, then `-cp` with the main class or `-jar`, then
 * program arguments. That command is passed to `Runtime.exec`. For an in-JVM run, a
 * `URLClassLoader` over the class path loads the main class, and its `executeMain` or `main` is
 * invoked reflectively. A waiting launch maps a child exit code of 90, or a Boolean true from an
 * in-JVM main, to true.
 */
package com.callazo.launcher;

import com.callazo.Bootstrap;
import com.callazo.launcher.classpath.PathToUrlResolver;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A single process to launch.
 */
public class Launcher
{

    /**
     * Matches `os.name` values such as "Windows 10"; the test is case-sensitive.
     */
    public static final boolean IS_RUNNING_ON_WINDOWS = System.getProperty("os.name").indexOf("indows") >= 0;
    private String name;
    private String mainClass;
    private List<String> classPath = new ArrayList<>();
    /**
     * When this is set, the command uses `-jar` and skips the main-class and class-path checks.
     */
    private String jarPath;
    private List<String> arguments = new ArrayList<>();
    private String processName;
    private List<String> vmArgs = new ArrayList<>();

    private Configuration configuration;

    private String dockName;
    private String dockIconPath;

    /**
     * Defaults to true, but `LauncherBuilder` sets it only from an exact `new_process=true`.
     */
    boolean newProcess = true;

    public boolean launch()
            throws LaunchException
    {
        // For a child process this returns false as soon as the process starts. An in-JVM launch
        // ignores the flag and always runs synchronously.
        return launch(false);
    }

    public boolean launchAndWait()
            throws LaunchException
    {
        return launch(true);
    }

    private boolean launch(boolean wait)
            throws LaunchException
    {
        if (isLaunchNewProcess())
        {
            try
            {
                Process process = launchProcess();
                // A process that is not waited for is left running, and its output is not consumed
                // here.
                if (!wait)
                    return false;

                StringBuffer output = new StringBuffer();
                Bootstrap.StringMessage buf = new Bootstrap.StringMessage(output);
                PrintWriter processLog = Bootstrap.bootLog == null ? null : new PrintWriter(Bootstrap.bootLog);
                LaunchedProcess launchedProcess = new LaunchedProcess(process, processLog, buf, buf);
                // The value `waitFor` returns is ignored; the exit code is read from the `Process`
                // itself, which throws `IllegalThreadStateException` if it is still running.
                launchedProcess.waitFor();
                int exitValue = process.exitValue();
                Bootstrap.log("exitValue=" + exitValue);
                // For example, exit 90 gives true and exit 0 gives false.
                return Bootstrap.EXIT_APPLIED_UPDATE == exitValue;
            }
            catch (IllegalThreadStateException e)
            {
                Bootstrap.log("exitValue failed - process has not exited!");
                return false;
            }
            catch (InterruptedException e)
            {
                Bootstrap.log("process.waitFor failed: " + e.getMessage());
                return false;
            }
        }
        else
        {
            return launchMain();
        }
    }

    public LaunchedProcess launchProcess(MessageBuffer outputMessageBuffer, MessageBuffer errorMessageBuffer)
            throws LaunchException
    {
        return launchProcess(null, outputMessageBuffer, errorMessageBuffer);
    }

    /**
     * Returns a running `LaunchedProcess` without waiting; the log writer may be null.
     */
    public LaunchedProcess launchProcess(PrintWriter log, MessageBuffer outputMessageBuffer, MessageBuffer errorMessageBuffer)
            throws LaunchException
    {
        if (isLaunchNewProcess())
        {
            Process process = launchProcess();
            return new LaunchedProcess(process, log, outputMessageBuffer, errorMessageBuffer);
        }
        else
        {
            // A launcher configured to run in-JVM cannot produce a `Process`.
            throw new LaunchException("Can't launch a new process for " + getName() + " " + this.getClass() + " new_process = false");
        }
    }

    /**
     * Runs the main class inside this JVM through a fresh class loader that stays open after the
     * call returns, since threads started by the launched class keep loading classes through it.
     */
    private boolean launchMain() throws LaunchException
    {
        try
        {
            URLClassLoader loader = createUrlClassLoader();
            // The context loader is not restored afterwards and keeps pointing to the loader.
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> launcherClass = loader.loadClass(mainClass);
            Method executeMainMethod = getMainMethod(launcherClass);
            // A `void` main makes `invoke` return null, which yields false. A non-Boolean result
            // fails the cast, and that failure is wrapped below.
            Boolean returnCode = (Boolean) execute(launcherClass, executeMainMethod, getArgumentsAsArray());

            return returnCode != null && returnCode;
        }
        catch (Exception e)
        {
            // Wraps every failure, including a missing class or method and exceptions thrown by
            // the invoked code.
            throw new LaunchException("Failed to invoke class " + mainClass, e);
        }
    }

    @NotNull
    private URLClassLoader createUrlClassLoader() throws LaunchException
    {
        List<String> classPaths = getClassPath();
        URL[] urls = new PathToUrlResolver().resolveToAbsoluteUrls(classPaths);
        // With the launcher's loader as parent, normal parent-first delegation resolves classes
        // the launcher can already see before the class path URLs.
        return new URLClassLoader(urls, Launcher.class.getClassLoader());
    }

    private static Method getMainMethod(Class<?> launcherClass) throws NoSuchMethodException
    {
        try
        {
            // `getMethod` finds only public methods, including inherited ones; `executeMain` takes
            // precedence over `main`.
            return launcherClass.getMethod("executeMain", String[].class);
        }
        catch (NoSuchMethodException e)
        {
            // fall back to a standard main method
            return launcherClass.getMethod("main", String[].class);
        }
    }

    private static Object execute(Class<?> launcherClass, Method executeMethod, String[] args) throws Exception
    {
        Object instance = null;
        if (!Modifier.isStatic(executeMethod.getModifiers()))
        {
            // A non-static entry method needs a public no-argument constructor on the class.
            instance = launcherClass.newInstance();
        }
        // The array is wrapped in `Object[]` so it is passed as the single `String[]` parameter
        // rather than spread out as varargs.
        return executeMethod.invoke(instance, new Object[]{args});
    }

    private Process launchProcess() throws LaunchException
    {
        try
        {
            final List<String> processArgs = assembleProcessArgs();
            final String[] execArgs = processArgs.toArray(new String[processArgs.size()]);
            Bootstrap.log("launchProcess args=" + Arrays.toString(execArgs));

            // The array form runs the command without a shell, so arguments need no quoting.
            return Runtime.getRuntime().exec(execArgs);
        }
        catch (IOException e)
        {
            throw new LaunchException("Failed to launch " + mainClass, e);
        }
    }

    /**
     * Falls back to the default JVM name when the configured one is not executable. For example,
     * on Linux a missing `bin/java9` becomes `bin/java`. Because `determineProcessName` overwrites
     * `processName`, the fallback persists.
     */
    protected String getVmPath()
    {
        String vmPath = internalGetVmPath(false);
        if (!new File(vmPath).canExecute())
        {
            vmPath = internalGetVmPath(true);
        }
        return vmPath;
    }

    private String internalGetVmPath(boolean useDefaultProcessName)
    {
        return System.getProperty("java.home")
               + File.separatorChar + "bin"
               + File.separatorChar
               + determineProcessName(useDefaultProcessName);
    }

    protected List<String> assembleProcessArgs()
            throws LaunchException
    {
        // These checks apply only to class-path launches, not to `-jar` launches.
        if (jarPath == null)
        {
            if (getMainClass() == null)
                throw new LaunchException("No main class specified");
            if (getClassPath().isEmpty())
                throw new LaunchException("No classpath specified");
        }

        String vmPath = getVmPath();

        List<String> fullCmdLine = new ArrayList<>();
        fullCmdLine.add(vmPath);
        fullCmdLine.addAll(vmArgs);
        if (configuration != null)
            fullCmdLine.addAll(configuration.getEnabledVMArgs());
        if (getDockName() != null)
        {
            fullCmdLine.add("-Xdock:name=" + getDockName());
            fullCmdLine.add("-Xdock:icon=" + getDockIconPath());
        }
        if (jarPath == null)
        {
            if (!classPath.isEmpty())
            {
                fullCmdLine.add("-cp");
                // Entries are joined with the platform path separator: ':' on Unix-like systems
                // and ';' on Windows.
                fullCmdLine.add(joinClassPath(File.pathSeparator));
            }
            fullCmdLine.add(mainClass);
        }
        else
        {
            fullCmdLine.add("-jar");
            fullCmdLine.add(jarPath);
        }
        // Program arguments go last so that the JVM passes them to the program instead of reading
        // them itself.
        fullCmdLine.addAll(arguments);
        return fullCmdLine;
    }

    public boolean isLaunchNewProcess()
    {
        return newProcess;
    }

    public void setLaunchNewProcess(boolean newProcess)
    {
        this.newProcess = newProcess;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getJarPath()
    {
        return jarPath;
    }

    public void setMainJar(String jarPath)
    {
        this.jarPath = jarPath;
    }

    public String getMainClass()
    {
        return mainClass;
    }

    public void setMainClass(String mainClass)
    {
        this.mainClass = mainClass;
    }

    public List<String> getClassPath()
    {
        return classPath;
    }

    public void setClassPath(List<String> classPath)
    {
        this.classPath = classPath;
    }

    /**
     * Joins entries with the separator between them only, e.g. [a.jar, b.jar] becomes
     * `a.jar:b.jar`.
     */
    private String joinClassPath(String separator)
    {
        StringBuilder buffer = new StringBuilder();
        boolean first = true;
        for (String str : classPath)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                buffer.append(separator);
            }
            buffer.append(str);
        }
        return buffer.toString();
    }

    public List<String> getArguments()
    {
        return arguments;
    }

    public String[] getArgumentsAsArray()
    {
        return arguments.toArray(new String[getArguments().size()]);
    }

    public void setArguments(List<String> arguments)
    {
        this.arguments = arguments;
    }

    public void addArgument(String argument)
    {
        arguments.add(argument);
    }

    public void addArguments(String... arguments)
    {
        this.arguments.addAll(Arrays.asList(arguments));
    }


    public String getProcessName()
    {
        return processName;
    }

    public void setProcessName(String processName)
    {
        this.processName = processName;
    }

    /**
     * Changes `processName` as a side effect. On Windows, a null name or `useDefault` gives
     * `javaw.exe`, and any other name gets `.exe` appended if it lacks one (`java` becomes
     * `java.exe`). Elsewhere, only a null name or `useDefault` changes the name, to `java`.
     */
    public String determineProcessName(boolean useDefault)
    {
        if (IS_RUNNING_ON_WINDOWS)
        {
            if (useDefault || processName == null)
            {
                processName = "javaw.exe";
            }
            else
            {
                //ensure exe suffix
                if (!processName.endsWith(".exe"))
                    processName += ".exe";
            }
        }
        else
        {
            if (useDefault || processName == null)
                processName = "java";
        }
        return processName;
    }

    public List<String> getVmArgs()
    {
        return vmArgs;
    }

    public void setVmArgs(List<String> vmArgs)
    {
        this.vmArgs = vmArgs;
    }

    public void addVmArg(String vmArg)
    {
        // Null values are skipped, so callers may pass optional arguments directly.
        if (vmArg != null)
            vmArgs.add(vmArg);
    }

    public String getDockName()
    {
        return dockName;
    }

    public void setDockName(String dockName)
    {
        this.dockName = dockName;
    }

    public String getDockIconPath()
    {
        return dockIconPath;
    }

    public void setDockIconPath(String dockIconPath)
    {
        this.dockIconPath = dockIconPath;
    }

}
