package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.ReadResult;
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

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/** An interface for accessing a BACnet/IP server running on the local
 *  controller: its device object, hosted objects and services, broadcasts,
 *  routable local networks and client access through this host.
 */
public interface HostBACnetServer {
    /** Returns the device object of this server.
     *  @return a DeviceObject interface
     */
    @NotNull <T extends DeviceObject> T getDeviceObject();

    /**
     * Adding an object that is already present throws DuplicateObjectException rather than
     * replacing it.
     */
    void addObject(@NotNull BACnetObject obj) throws DuplicateObjectException;

    /**
     * Returns whether the object was present and removed.
     */
    boolean removeObject(@NotNull BACnetObject obj);


    /** Returns the `BACnetObject` for the given BACnet Abstract Syntax object
     *  ID from the object set known to this server.
     *  @param objID of the desired object
     *  @return BACnetObject for the requested ID
     */
    @NotNull <T extends BACnetObject> Optional<T> getObject(@NotNull BACnetObjectIdentifier objID);

    /** Returns the `BACnetObject` for the given object Name from the object
     *  set known to this server.
     *  @param objName of the desired object
     *  @param <T> extends BACnetObject
     *  @return BACnetObject for the requested name
     */
    @NotNull <T extends BACnetObject> Optional<T> getObject(@NotNull String objName);

    /** Returns the expected `BACnetObject` for the given BACnet Abstract Syntax
     *  object ID from the object set known to this server. In case the object
     *  is not present this method will throw an exception.
     *  @param objID of the desired object
     *  @return BACnetObject for the requested ID
     *  @throws MissingObjectException if the object doesn't exist
     */
    @NotNull
    <T extends BACnetObject> T getExpectedObject(@NotNull BACnetObjectIdentifier objID) throws MissingObjectException;

    /** Returns the expected `BACnetObject` for the given object name from the
     *  object set known to this server. In case the object is not present
     *  this method will throw an exception.
     *  @param objName of the desired object
     *  @param <T> extends BACnetObject
     *  @return BACnetObject for the requested name
     *  @throws MissingObjectException if the object doesn't exist
     */
    @NotNull
    <T extends BACnetObject> T getExpectedObject(@NotNull String objName) throws MissingObjectException;

    /**
     * Only one executor per service is allowed; a second registration throws
     * DuplicateServiceException.
     */
    void addService(@NotNull BACnetConfirmedServiceExecutor service) throws DuplicateServiceException;

    void addService(@NotNull BACnetUnconfirmedServiceExecutor service) throws DuplicateServiceException;

    /**
     * Returns whether an executor with this id was removed.
     */
    boolean removeService(int svcId);

    /**
     * Removes by executor class instead of service id; returns whether one was removed.
     */
    boolean removeService(@NotNull Class<? extends BACnetServiceExecutor> svcClass);

    /**
     * NPDU executors are kept apart from confirmed and unconfirmed service executors and are
     * removed by NPDU type.
     */
    void addNpduService(@NotNull NpduServiceExecutor service) throws DuplicateServiceException;

    boolean removeNpduService(int npduServiceType);

    /** Returns the BACnetServiceExecutor service for the given ID from the
     *  service set known to this server.
     *  @param svcId of the desired service/executor
     *  @param <T> extends BACnetServiceExecutor
     *  @return BACnetServiceExecutor for the requested ID
     */
    @NotNull <T extends BACnetServiceExecutor> Optional<T> getService(int svcId);

    /** Returns the BACnetServiceExecutor service for the given class from the
     *  service set known to this server.
     *  @param svcClass of the desired service executor
     *  @param <T> extends BACnetServiceExecutor
     *  @return BACnetServiceExecutor for the requested class
     */
    @NotNull <T extends BACnetServiceExecutor>
    Optional<T> getService(@NotNull Class<T> svcClass);

    /** Returns the expected `BACnetServiceExecutor` for the given service ID
     *  from the service set known to this server. In case the executor is not
     *  present this method will throw an exception.
     *  @param svcId of the desired service/executor
     *  @return BACnetServiceExecutor for the requested ID
     *  @throws MissingServiceException if the service doesn't exist
     */
    @NotNull <T extends BACnetServiceExecutor>
    T getExpectedService(int svcId) throws MissingServiceException;

    /** Returns the expected `BACnetServiceExecutor` for the given class from
     *  the service set known to this server. In case the executor is not present
     *  this method will throw an exception.
     *  @param svcClass of the desired service executor
     *  @param <T> extends BACnetServiceExecutor
     *  @return BACnetServiceExecutor for the requested class
     *  @throws MissingServiceException if the service doesn't exist
     */
    @NotNull <T extends BACnetServiceExecutor>
    T getExpectedService(@NotNull Class<T> svcClass) throws MissingServiceException;

    /** Invokes an unconfirmed global broadcast.
     *  @param unconfirmedService request, must be populated with parameters
     *  @return a ReadResult promise to mark completion
     */
    @NotNull ReadResult<Void> invokeGlobalBroadcast(@NotNull BACnetUnconfirmedServiceInitiator unconfirmedService);

    /** Invokes an unconfirmed broadcast to all BACnet/IP devices matching the
     *  destination network address provided.
     *  @param unconfirmedService request, must be populated with parameters
     *  @param destNetworkAddr must be a valid remote BACnet/IP network number
     *  @return a ReadResult promise to mark completion
     */
    @NotNull ReadResult<Void> invokeBroadcast(@NotNull BACnetUnconfirmedServiceInitiator unconfirmedService,
                                                             int destNetworkAddr);

    /** Invokes a global broadcast of an NPDU message.
     *  @param npduService request, must be populated with parameters
     *  @return a ReadResult promise to mark completion
     */
    @NotNull ReadResult<Void> invokeGlobalBroadcast(@NotNull NpduServiceInitiator npduService);

    /** Invokes a broadcast of an NPDU message to a specific BACnet/IP network
     *  segment identified by the destination network address.
     *  @param npduService request, must be populated with parameters
     *  @param destNetworkAddr must be a valid remote BACnet/IP network number
     *  @return a ReadResult promise to mark completion
     */
    @NotNull ReadResult<Void> invokeBroadcast(@NotNull NpduServiceInitiator npduService,
                                                             int destNetworkAddr);


    /** Returns the network numbers of all the routable local networks,
     *  e.g. for invoking a broadcast on each of those networks.
     */
    List<Integer> getRoutableLocalNetworkNumbers();


    /**
     * Returns an interface to the client access through this host.
     * This is used to create devices that are connected to this host and
     * for performing status operations.
     * @return an interface to the client access through this host.
     */
    @NotNull ALCAccess getClientAccess() throws ConnectionException;
}
