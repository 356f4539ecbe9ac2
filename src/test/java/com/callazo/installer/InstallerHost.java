/*
 * Gives the installer tests an InstallerContext built as a dynamic proxy whose calls read and
 * write the public maps and fields of one host object, so a test seeds variables before running an
 * action and inspects them afterwards. Each context() call makes a new proxy pair, but all of them
 * share the same maps and fields, so contexts made at different points in a test see the same
 * state. The constructor replaces System.out for the whole JVM with a stream that keeps every byte
 * in a buffer and echoes it to the previous console; messages() reads that buffer.
 */
package com.callazo.installer;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.runtime.installer.helper.InstallerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The installer host's part in the installer tests: an {@link InstallerContext} answering the
 * installer variables, the compiler variables, the installation folder, file installs and the
 * progress interface, as the installer program does. Everything else answers null, false or 0.
 * The messages the actions show the user are printed, as in an unattended run, and kept.
 */
public final class InstallerHost
{
    /**
     * Starts with sys.installationDir already set; setVariable through the context writes here,
     * and getVariable answers null for any name never put.
     */
    public final Map<String, Object> variables = new HashMap<String, Object>();
    public final Map<String, String> compilerVariables = new HashMap<String, String>();
    /**
     * Each setStatusMessage argument, in call order, from every progress interface this host has
     * handed out.
     */
    public final List<String> statusMessages = new ArrayList<String>();
    /**
     * setInstallationDirectory replaces this field only; the sys.installationDir variable keeps
     * the path given to the constructor.
     */
    public File installationDirectory;
    public boolean unattended;

    /**
     * Never cleared, so messages() returns everything printed since construction, including output
     * from earlier actions in the same test.
     */
    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();

    public InstallerHost(File installationDirectory)
    {
        this.installationDirectory = installationDirectory;
        variables.put("sys.installationDir", installationDirectory.getAbsolutePath());
        // Puts the installer runtime into unattended mode for the whole JVM; the unattended field
        // separately decides what isUnattended answers through the context, so the two can differ.
        InstallerUtil.setUnattended(true);
        // Captured before System.setOut so the echo goes to the earlier stream; writing to
        // System.out here would feed the new stream back into itself.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(shown, true)
        {
            @Override
            public void write(byte[] buf, int off, int len)
            {
                super.write(buf, off, len);
                console.write(buf, off, len);
                console.flush();
            }
        });
    }

    /** What the actions have shown the user so far. */
    public String messages()
    {
        return shown.toString();
    }

    public InstallerContext context()
    {
        // Only setStatusMessage is recorded; every other progress call is accepted and answered
        // with a default.
        final ProgressInterface progress = (ProgressInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProgressInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setStatusMessage"))
                        statusMessages.add((String) args[0]);
                    // A proxy handler that returns null for a primitive return type makes the
                    // proxy throw, so primitive results need a boxed default.
                    return defaultValue(method.getReturnType());
                });
        return (InstallerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {InstallerContext.class}, (proxy, method, args) -> {
                    // Dispatch is on the method name alone, so every overload with one of these
                    // names takes the same branch and casts its first arguments as shown.
                    switch (method.getName())
                    {
                        case "getVariable": return variables.get((String) args[0]);
                        case "setVariable": variables.put((String) args[0], args[1]); return null;
                        case "getCompilerVariable": return compilerVariables.get((String) args[0]);
                        case "getInstallationDirectory": return installationDirectory;
                        case "setInstallationDirectory": installationDirectory = (File) args[0]; return null;
                        case "getProgressInterface": return progress;
                        case "isUnattended": return unattended;
                        case "installFile": return installFile((File) args[0], (File) args[1]);
                        default: return defaultValue(method.getReturnType());
                    }
                });
    }

    /**
     * Returns false without copying when the source is not a regular file (missing or a
     * directory); otherwise creates the destination's folders and overwrites any existing file.
     */
    private static boolean installFile(File source, File destination) throws IOException
    {
        if (!source.isFile())
            return false;
        destination.getParentFile().mkdirs();
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    private static Object defaultValue(Class<?> type)
    {
        if (type == boolean.class)
            return false;
        // The casts to Object keep the conditional from promoting 0 to long: int yields Integer 0,
        // long yields Long 0L, and without the casts an int method would get a Long and fail.
        if (type == int.class || type == long.class)
            return type == int.class ? (Object) 0 : (Object) 0L;
        // Every other type, including void and object returns, gets null.
        return null;
    }
}
