package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.HostBACnetServer;
import com.callazo.green.addonsupport.bacnet.api.HostServerFacadeManager;
import com.callazo.green.addonsupport.bacnet.api.HostServerUser;
import com.callazo.green.addonsupport.bacnet.api.connection.Connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Process-wide singleton that keeps one AddOnHostGroup per Connection, and within each group one
 * HostServerFacade per HostServerUser.
 */
public class HostServerFacadeManagerImpl implements HostServerFacadeManager {
    public static final HostServerFacadeManager instance = new HostServerFacadeManagerImpl();

    public static HostServerFacadeManager getInstance() {
        return instance;
    }
    private final Map<Connection, AddOnHostGroup> hostGroupPerConnection = new ConcurrentHashMap<>();

    private HostServerFacadeManagerImpl() {}

    @Override
    public HostBACnetServer findOrCreateHostServer(HostServerUser serverUser, Connection connection) {
        // find or create an AddOnHostGroup in our map based on connection.
        AddOnHostGroup hostGroup = findOrCreateHostGroup(connection);
        // find or create a HostServerFacade in the AddOnHostServerGroup based on serverUser
        HostBACnetServer hostServer = hostGroup.findOrCreateHost(serverUser);

        // return it
        return hostServer;
    }

    private AddOnHostGroup findOrCreateHostGroup(Connection connection) {
        // did anyone ask for this connection yet?
        AddOnHostGroup hostGroup = hostGroupPerConnection.get(connection);
        if (hostGroup == null) {
            // we had not been consulted about this one yet.  create a utility to keep track.
            hostGroup = new AddOnHostGroup();
            // add it to list of hosts in case we later get info about this connections server
            AddOnHostGroup useHostGroup = hostGroupPerConnection.putIfAbsent(connection, hostGroup);
            if (useHostGroup == null) {
                // we did not overwrite a hostGroup that was in there.  use our newly added new host group.
                return hostGroup;
            } else {
                // uh oh we had another thread trying to add another host group at the same time.
                // use that one instead
                return useHostGroup;
            }
        } else {
            // we had dealt with this connection in the past, and already had a hostGroup for it.  return it.
            return hostGroup;
        }
    }

    @Override
    public void accept(@NotNull Connection  connection, BACnetServer server) {
        // This may run before any add-on has asked for the connection; the group is created
        // anyway, so facades made later pick up this server.
        findOrCreateHostGroup(connection).setServer(server);
    }

    private static class AddOnHostGroup {
        /**
         * This stays null until accept is called; facades created before then get their own
         * BACnetServerImpl.
         */
        private BACnetServer server;

        private final Map<HostServerUser, HostServerFacade> facadePerAddOn = new ConcurrentHashMap<>();

        public AddOnHostGroup() {}

        public HostBACnetServer findOrCreateHost(HostServerUser serverUser) {
            /* Check for an existing host:  facadePerAddOn is an instance variable of type
               Map<HostServerUser, HostServerFacade>
            */
            HostServerFacade facade = facadePerAddOn.get(serverUser);
            if (facade == null) {
                // nobody had ever asked for this one yet
                facade = new HostServerFacade(serverUser, server == null ? new BACnetServerImpl(): server);
                HostServerFacade useFacade = facadePerAddOn.putIfAbsent(serverUser, facade);
                if (useFacade == null) {
                    // we successfully put our new facade in there for the first (and only) time
                    return facade;
                } else {
                    // whoops!  someone else got there at the same time.  use their facade instead
                    return useFacade;
                }
            } else {
                // return the existing facade for this add on
                return facade;
            }
        }

        public void setServer(BACnetServer server) {
            if (server == null) {
                // A null server is replaced with a fresh BACnetServerImpl, so facades never hold
                // null; the cast below relies on this or on the caller passing a BACnetServerImpl.
                server = new BACnetServerImpl();
            }
            this.server = server;
            // Every facade replays its objects and services onto the new server before
            // updateServer runs on it.
            facadePerAddOn.values().forEach(hostServerFacade -> hostServerFacade.setServer(this.server));
            ((BACnetServerImpl)server).updateServer();
        }
    }
}
