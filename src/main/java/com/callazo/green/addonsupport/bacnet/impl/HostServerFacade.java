package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.api.ALCAccess;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.HostBACnetServer;
import com.callazo.green.addonsupport.bacnet.api.HostServerUser;
import com.callazo.green.addonsupport.bacnet.api.connection.ConnectionException;
import com.callazo.green.addonsupport.bacnet.api.device.DeviceObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.DuplicateObjectException;
import com.callazo.green.addonsupport.bacnet.api.object.MissingObjectException;
import com.callazo.green.addonsupport.bacnet.api.service.DuplicateServiceException;
import com.callazo.green.addonsupport.bacnet.api.service.MissingServiceException;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetUnconfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.npdu.NpduServiceExecutor;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.npdu.NpduServiceInitiator;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps one BACnetServer per HostServerUser and records every object and service added through it,
 * so that they can be re-added when setServer swaps in a different server.
 */
public class HostServerFacade implements HostBACnetServer, AutoCloseable {
    private static final CJTrace trace = new CJTrace(HostServerFacade.class);


    /**
     * These three collections are the facade's record of what it added; they outlive any one
     * server and are replayed onto each new one.
     */
    private final List<BACnetObject> objectList;
    private final Set<BACnetConfirmedServiceExecutor> confirmedServices;
    private final Set<BACnetUnconfirmedServiceExecutor> unconfirmedServices;
    private BACnetServer server = null;

    /**
     * <B>For internal use only</B>
     * Constructs a HostServerFacade using internal defaults.
     * @param serverUser a non-null helper class for connecting this facade back to its owner
     * @param server a non-null server to facade
     */
    public HostServerFacade(HostServerUser serverUser, @NotNull BACnetServer server) {
        // Copy-on-write collections let updateObjects, updateServices and the shutdown methods
        // iterate while other threads add or remove entries, without a
        // ConcurrentModificationException.
        this(serverUser, server, new CopyOnWriteArrayList<>(), new CopyOnWriteArraySet<>(), new CopyOnWriteArraySet<>());
    }

    /**
     * <B>ForInternal use only</B>
     * Constructs a HostServerFacade using the given arguments.
     * @param serverUser a non-null helper for connecting this facade back to its owner
     * @param server the non-null server to facade
     * @param objects the operable list of objects
     * @param confirmed the list of confirmed service executors
     * @param unconfirmed the list of unconfirmed service executors
     */
    public HostServerFacade(HostServerUser serverUser,
                            @NotNull BACnetServer server,
                            List<BACnetObject> objects,
                            Set<BACnetConfirmedServiceExecutor> confirmed,
                            Set<BACnetUnconfirmedServiceExecutor> unconfirmed) {
        this.objectList = objects;
        this.confirmedServices = confirmed;
        this.unconfirmedServices = unconfirmed;
        this.server = server;
        // Registration happens last, so the owner only ever sees a facade whose fields are already
        // assigned.
        serverUser.register(this);
    }

    /**
     * <B>For internal use only</B>
     * Sets the server of this HostServerFacade to a new server, and based on that new server,
     * updates all objects and services's that had been registered with this HostServerFacade.
     * @param server the non-null server to set
     */
    public void setServer(BACnetServer server) {
        // The server is swapped before the replay, so objects and services go onto the new server;
        // the old server is not cleared here.
        this.server = server;
        updateObjects();
        updateServices();
    }

    /**
     * <B>FOR INTERNAL USE ONLY</B>
     * Updates this facade's server's objects from this HostServerFacade's objectList.
     * This is done because every time an object is added through this HostServerFacade, it gets added
     * to this facade's objectList, so after the server has been changed, all objects that had been added
     * to this facade's objectList are added to the current server.
     */
    private void updateObjects() {
        objectList.forEach(object -> {
            try {
                // A duplicate is logged and skipped, so one clash does not stop the remaining
                // objects from being re-added.
                server.addObject(object);
            } catch (DuplicateObjectException e) {
                trace.error("Updating objects failed: " + e.getMessage());
            }
        });
    }

    /**
     * <B>FOR INTERNAL USE ONLY</B>
     * Updates this facade's server's services from this HostServerFacade's confirmed- and unconfirmedService lists.
     * This is done because every time a service is added through this HostServerFacade, it gets added
     * to either this facade's confirmedService list or this facade's unconfirmed service list, so after the server
     * has been changed, all services that had been added to either confirmedService list or unconfirmedService list
     * are added to the current server.
     * Functionally, this looks almost like the function to update the objects, which is fine, as these two functions
     * are going to work with different lists (confirmedService list vs. unconfirmedService list vs. objectList list).
     */
    private void updateServices() {
        confirmedServices.forEach(service -> {
            try {
                server.addService(service);
            } catch (DuplicateServiceException e) {
                trace.error("Updating confirmed services failed: " + e.getMessage());
            }
        });
        unconfirmedServices.forEach(service -> {
            try {
                server.addService(service);
            } catch (DuplicateServiceException e) {
                trace.error("Updating unconfirmed services failed: " + e.getMessage());
            }
        });
    }

    public BACnetServer getServer() {
        return server;
    }

    @NotNull
    @Override
    public ALCAccess getClientAccess() throws ConnectionException {
        return server.getClientAccess();
    }

    @Override
    public void close() throws Exception {
        // Shutdown removes the objects and services this facade added from the server, and drops
        // them from this facade's records.
        shutdownObjects();
        shutdownServices();
    }

    @NotNull
    @Override
    public <T extends DeviceObject> T getDeviceObject() {
        return server.getDeviceObject();
    }


    @Override
    public void addObject(@NotNull BACnetObject bacnetObject) throws DuplicateObjectException {
        // Rejects an object with null properties before anything is registered.
        Objects.requireNonNull(bacnetObject.getProperties());
        // The server is called first, so an object it rejects as a duplicate never reaches
        // objectList and is not replayed later.
        server.addObject(bacnetObject);
        objectList.add(bacnetObject);
    }

    @Override
    public boolean removeObject(@NotNull BACnetObject bacnetObject) {
        Objects.requireNonNull(bacnetObject.getProperties());
        // The local record is dropped even when the server reports the object was absent, so it
        // will not be replayed on the next setServer.
        objectList.remove(bacnetObject);
        return server.removeObject(bacnetObject);
    }

    @Override
    public @NotNull <T extends BACnetObject> Optional<T> getObject(@NotNull BACnetObjectIdentifier identifier) {
        return server.getObject(identifier);
    }

    @Override
    public @NotNull <T extends BACnetObject> Optional<T> getObject(@NotNull String name) {
        return server.getObject(name);
    }

    @Override
    public @NotNull <T extends BACnetObject> T getExpectedObject(@NotNull BACnetObjectIdentifier identifier) throws MissingObjectException {
        return server.getExpectedObject(identifier);
    }

    @Override
    public @NotNull <T extends BACnetObject> T getExpectedObject(@NotNull String name) throws MissingObjectException {
        return server.getExpectedObject(name);
    }

    private void shutdownObjects() {
        // Iterates over a snapshot because removeObject changes objectList during the loop.
        List<BACnetObject> copy = new ArrayList<>(objectList);
        copy.forEach(this::removeObject);
    }

    @Override
    public void addService(@NotNull BACnetConfirmedServiceExecutor service) throws DuplicateServiceException {
        // As with objects, the executor is recorded only after the server accepts it.
        server.addService(service);
        confirmedServices.add(service);
    }

    @Override
    public void addService(@NotNull BACnetUnconfirmedServiceExecutor service) throws DuplicateServiceException {
        server.addService(service);
        unconfirmedServices.add(service);
    }

    /**
     * Confirmed executors are searched first, so if both sets hold the same service number, the
     * confirmed one wins.
     */
    private Optional<BACnetServiceExecutor> findServiceByServiceNumber(int serviceNumber) {
        for (BACnetServiceExecutor se : confirmedServices) {
            if (se.getServiceNumber() ==  serviceNumber) {
                return Optional.of(se);
            }
        }
        for (BACnetServiceExecutor se : unconfirmedServices) {
            if (se.getServiceNumber() ==  serviceNumber) {
                return Optional.of(se);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean removeService(int serviceNumber) {
        Optional<BACnetServiceExecutor> serviceExecutor = findServiceByServiceNumber(serviceNumber);
        // Only numbers added through this facade are removed; a service the server holds from
        // elsewhere returns false without touching the server.
        if (serviceExecutor.isPresent()) {
            removeServiceHelper(serviceExecutor.get());
            return server.removeService(serviceNumber);
        }
        return false;
    }

    private Optional<BACnetConfirmedServiceExecutor> findExistingConfirmedService(@NotNull Class<? extends BACnetServiceExecutor> serviceClass) {
        for (BACnetConfirmedServiceExecutor executor : this.confirmedServices) {
            // This matches when the executor's class is serviceClass or a supertype of it, so an
            // executor of a general class is found when a subclass is passed in.
            if (executor.getClass().isAssignableFrom(serviceClass)) {
                return Optional.of(executor);
            }
        }
        return Optional.empty();
    }

    private Optional<BACnetUnconfirmedServiceExecutor> findExistingUnconfirmedService(@NotNull Class<? extends BACnetServiceExecutor> serviceClass) {
        for (BACnetUnconfirmedServiceExecutor unconfirmedexecutor : this.unconfirmedServices) {
            if (unconfirmedexecutor.getClass().isAssignableFrom(serviceClass)) {
                return Optional.of(unconfirmedexecutor);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean removeService(@NotNull Class<? extends BACnetServiceExecutor> serviceClass) {
        Optional<BACnetConfirmedServiceExecutor> foundconfirmedexecutor = findExistingConfirmedService(serviceClass);
        if (foundconfirmedexecutor.isPresent()) {
            // Only the first match in each set is dropped from the local record, but the server
            // removal below is always attempted, whether or not anything matched here.
            confirmedServices.remove(foundconfirmedexecutor.get());
        }

        Optional<BACnetUnconfirmedServiceExecutor> foundunconfirmedexecutor = findExistingUnconfirmedService(serviceClass);
        if (foundunconfirmedexecutor.isPresent()) {
            unconfirmedServices.remove(foundunconfirmedexecutor.get());
        }
        return server.removeService(serviceClass);
    }


    /**
     * Touches only the local sets and always returns true; both removes are safe because a missing
     * element is just ignored.
     */
    private boolean removeServiceHelper(BACnetServiceExecutor serviceExecutor)
    {
        if(serviceExecutor != null)
        {
            confirmedServices.remove(serviceExecutor);
            unconfirmedServices.remove(serviceExecutor);
        }

        return true;

    }

    @Override
    public @NotNull <T extends BACnetServiceExecutor> Optional<T> getService(int serviceNumber) {
        return server.getService(serviceNumber);
    }

    @Override
    public @NotNull <T extends BACnetServiceExecutor> Optional<T> getService(@NotNull Class<T> serviceClass) {
        return server.getService(serviceClass);
    }

    @Override
    public @NotNull <T extends BACnetServiceExecutor> T getExpectedService(int serviceNumber) throws MissingServiceException {
        return server.getExpectedService(serviceNumber);
    }

    @Override
    public @NotNull <T extends BACnetServiceExecutor> T getExpectedService(@NotNull Class<T> serviceClass) throws MissingServiceException {
        return server.getExpectedService(serviceClass);
    }

    @Override
    public @NotNull ReadResult<Void> invokeGlobalBroadcast(@NotNull BACnetUnconfirmedServiceInitiator service) {
        return server.invokeGlobalBroadcast(service);
    }

    @Override
    public @NotNull ReadResult<Void> invokeBroadcast(@NotNull BACnetUnconfirmedServiceInitiator service, int network) {
        return server.invokeBroadcast(service, network);
    }

    @Override
    public @NotNull ReadResult<Void> invokeGlobalBroadcast(@NotNull NpduServiceInitiator initiator) {
        return server.invokeGlobalBroadcast(initiator);
    }

    @Override
    public @NotNull ReadResult<Void> invokeBroadcast(@NotNull NpduServiceInitiator initiator, int network) {
        return server.invokeBroadcast(initiator, network);
    }

    @Override
    public List<Integer> getRoutableLocalNetworkNumbers() {
        return server.getRoutableLocalNetworkNumbers();
    }

    private void shutdownServices() {
        // Snapshots are used because removeServiceHelper changes the sets during iteration.
        List<BACnetServiceExecutor> copy = new ArrayList<>(confirmedServices);
        copy.forEach(se -> { removeServiceHelper(se); server.removeService(se.getClass()); });
        List<BACnetServiceExecutor> copy2 = new ArrayList<>(unconfirmedServices);
        copy2.forEach(se -> { removeServiceHelper(se); server.removeService(se.getClass()); });
    }

    @Override
    public void addNpduService(@NotNull NpduServiceExecutor service) throws DuplicateServiceException {
        // NPDU services are not recorded locally, so they are not replayed after setServer and are
        // not cleared by close.
        server.addNpduService(service);
    }

    @Override
    public boolean removeNpduService(int messageType) {
        return server.removeNpduService(messageType);
    }


}
