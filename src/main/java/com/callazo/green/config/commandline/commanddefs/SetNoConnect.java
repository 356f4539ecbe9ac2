/*
 * Points the connection of every top-level network in a system at the no-connect target. The
 * system name is resolved under the systemsdir option or the product's systems directory, then the
 * product is started and the system opened in tools mode. Within a data session, each network's
 * connection child is collected, repointed in one call and counted. The session is committed
 * before the root session is written to the database. Any failure is printed and rethrown as a
 * CJException with its cause.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.RefName;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreApp;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class SetNoConnect
{
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> setNoConnectlambda = (args, opts) -> {
        setToNoConnect(opts.getOptionValue("system"), opts.getOptionValue("systemsdir"));
        return null;
    };
    public ThrowingFunction<String[], BaseOpts, Object, Exception> getSetNoConnectlambda() { return setNoConnectlambda; }
    /**
     * Returns the network's connection child, or null when it has none or the lookup throws
     * CoreNotFoundException, so callers filter out nulls instead of catching.
     */
    @Nullable
    private static CoreNode toConnection(final CoreNode network)
    {
        if (network.hasChild(RefName.CONNECTION))
        {
            try
            {
                return network.getChild(RefName.CONNECTION);
            }
            catch (CoreNotFoundException e)
            {
                return null;
            }
        }
        return null;
    }

    static void setToNoConnect(String systemName, String systemDirs) throws CJException
    {
        try
        {
            // A missing system option makes the File constructor throw a NullPointerException,
            // which the catch below turns into a CJException.
            File systemsDirFile = systemDirs == null ? CJProductDirectories.getSystemsDir() : new File(systemDirs);
            // From here on, systemName holds the absolute path, which is what the server opens and
            // the messages print.
            systemName = new File(systemsDirFile, systemName).getAbsolutePath();
            CoreApp.initCJProduct();
            CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.TOOLS_MODE);
            System.out.println("Opened system " + systemName + " to set site networks to no_connect");
            try (CoreDataSession dbSession = CoreDataSession.open(1)) {
                String noConnectTarget = ConnectionManager.getNoConnectPath(dbSession);
                // For example, three top-level networks, one without a connection child, give a
                // list of two, and the message reports 2.
                List<CoreNode> networkConnections = CoreNetworkUtility.findTopLevelNetworks(dbSession).stream()
                        .map(SetNoConnect::toConnection)
                        .collect(Collectors.filtering(Objects::nonNull, Collectors.toList()));
                ConnectionManager.changeConnectionPointsTo(networkConnections, noConnectTarget);
                System.out.println(String.format("Updated a total of %d connections to no_connect in system %s", networkConnections.size(), systemName));
                dbSession.commit();
                CoreDataSession.getRootSession().commitRootToDB();
            }
        }
        catch (Exception e)
        {
            System.out.println("Unable to update site networks for system [" + systemName + "]: " + e.getMessage());
            throw new CJException("Unable to site networks for system [" + systemName + "]: " + e.getMessage(), e);
        }
        finally
        {
            // Close runs in finally, so the server is closed on both success and failure (when it
            // was opened), unlike the password commands.
            if (CoreDatabaseServer.isDatabaseAvailable())
                CoreDatabaseServer.close();
        }
    }
}
