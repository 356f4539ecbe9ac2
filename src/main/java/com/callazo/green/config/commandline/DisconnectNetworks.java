/*
 * Opens one system's database in tools mode and repoints the connection of every top-level network
 * to the no-connect target. It commits the data session and then writes the root session to the
 * database. Networks without a connection child are skipped, any failure is printed and rethrown
 * as a CJException, and the database is closed in every case.
 */
package com.callazo.green.config.commandline;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.RefName;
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

public class DisconnectNetworks {
    private DisconnectNetworks() {
    }

    @Nullable
    private static CoreNode toConnection(CoreNode network) {
        if (network.hasChild(RefName.CONNECTION)) {
            try {
                return network.getChild(RefName.CONNECTION);
            } catch (CoreNotFoundException e) {
                //shouldn't happen
            }
        }
        return null;
    }

    static void setToNoConnect(String systemName, String systemDirs) throws CJException {
        try{
            // A null systemDirs means the product's default systems directory. The system name is
            // then replaced by its absolute path there, so "site1" under "/data/systems" becomes
            // "/data/systems/site1", which the open call and all messages use.
            File systemsDirFile = systemDirs == null ? CJProductDirectories.getSystemsDir() : new File(systemDirs);

            systemName = new File(systemsDirFile , systemName).getAbsolutePath();
            CoreApp.initCJProduct();
            CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.TOOLS_MODE);
            System.out.println("Opened system "+systemName+" to set site networks to no_connect");
            try (CoreDataSession dbSession = CoreDataSession.open(1)) {

                final String noConnectTarget = ConnectionManager.getNoConnectPath(dbSession);

                List<CoreNode> networkConnections = CoreNetworkUtility.findTopLevelNetworks(dbSession)
                        .stream()
                        .map(DisconnectNetworks::toConnection)
                .collect(Collectors.filtering(Objects::nonNull, Collectors.toList()));

                ConnectionManager.changeConnectionPointsTo(networkConnections, noConnectTarget);

                System.out.println(String.format("Updated a total of %d connections to no_connect in system %s",
                        networkConnections.size(), systemName));

                // The session is committed first, and the root session is then written to the
                // database.
                dbSession.commit();

                CoreDataSession.getRootSession().commitRootToDB();
            }

        } catch (Exception e){
            System.out.println("Unable to update site networks for system ["+systemName+"]: "+e.getMessage());
            throw new CJException("Unable to site networks for system ["+systemName+"]: "+e.getMessage(), e);
        } finally {
            // Runs after any failure too, including one before the open succeeded.
            CoreDatabaseServer.close();
        }
    }
}
