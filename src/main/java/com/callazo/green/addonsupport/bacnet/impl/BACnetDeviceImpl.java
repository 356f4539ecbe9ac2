/*
 * Represents one remote BACnet device, known by its device instance, network and MAC address, and
 * turns each read, write, discovery, service invocation and COV call into a request aimed at that
 * device. Property reads and writes go to a new context object per call, service invocations go
 * through a per-device BACnetRequestSender, and object lookup and discovery go to their own helper
 * classes. COV subscription uses both sides of the stack: the handler is first registered with a
 * notification executor on the local server, then SubscribeCOVContext sends the requests. The
 * servicePriority field is read by the property calls (except the deprecated writeProperty that
 * takes its own priority) and is also pushed into the sender by setServicePriority.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetNetwork;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.PropertiesValues;
import com.callazo.green.addonsupport.bacnet.ReadPropertiesResult;
import com.callazo.green.addonsupport.bacnet.ReadResult;
import com.callazo.green.addonsupport.bacnet.WritePropertiesResult;
import com.callazo.green.addonsupport.bacnet.WriteResult;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.ServiceFrameworkPriority;
import com.callazo.green.addonsupport.bacnet.api.service.DuplicateServiceException;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetUnconfirmedServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.COVNotificationServiceExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.StandardBACnetServiceExecutors;
import com.callazo.green.addonsupport.bacnet.cov.COVHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.cov.SubscribeCOVContext;
import com.callazo.green.addonsupport.bacnet.impl.discovery.ObjectDiscovererImpl;
import com.callazo.green.addonsupport.bacnet.impl.result.AggregatingVoidReadResult;
import com.callazo.green.addonsupport.bacnet.impl.result.ObjectBindingResult;
import com.callazo.green.addonsupport.bacnet.impl.service.initiate.AbstractConfirmedServiceInitiatorAdapter;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetConfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.BACnetUnconfirmedServiceInitiator;
import com.callazo.green.addonsupport.bacnet.service.initiate.npdu.NpduServiceInitiator;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetNpduContainer;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BACnetDeviceImpl implements BACnetDevice, Comparable<BACnetDevice> {

    /**
     * Used only to log a duplicate COV notification executor when adding one to the server.
     */
    private static final CJTrace trace = new CJTrace(BACnetDeviceImpl.class);

    private final Context context;
    private final BACnetNetwork network;
    private final MACAddress mac;
    /**
     * The only identity this class uses: equals, hashCode and compareTo look at devId alone, never
     * at network or MAC.
     */
    private final BACnetObjectIdentifier devId;
    /**
     * Carries the confirmed, unconfirmed and NPDU invocations; the five-argument constructor lets
     * a caller supply its own instance.
     */
    private final BACnetRequestSender sender;
    /**
     * Framework priority handed to each property context; it starts as normal and changes only
     * through setServicePriority.
     */
    private ServiceFrameworkPriority servicePriority = ServiceFrameworkPriority.priority_normal;

    /**
     * Creates a new instance of a BACnetDeviceImpl object.
     *
     * @param context Context instance to be used for API calls.
     * @param id      Device instance ID for the device object.
     * @param net     Device network number.
     * @param mac     Device MAC address.
     */
    public BACnetDeviceImpl(Context context, int id, int net, MACAddress mac) {
        // A new BACnetNetworkImpl is built from the number on each call, so devices created this
        // way do not share a network object.
        this(context, id, new BACnetNetworkImpl(context, net), mac);
    }

    /**
     * Creates a new instance of a BACnetDeviceImpl object.
     *
     * @param context Context instance to be used for API calls.
     * @param id      Device instance ID for the device object.
     * @param network BACnet Network object associated with this device.
     * @param mac     Device MAC address.
     */
    public BACnetDeviceImpl(Context context, int id, BACnetNetwork network, MACAddress mac) {
        // Each device gets its own sender, so a priority set on one device's sender does not reach
        // another device's sender.
        this(context, id, network, mac, new BACnetRequestSender());
    }

    /**
     * Creates a new instance of a BACnetDeviceImpl object with the given request sender.
     *
     * @param context Context instance to be used for API calls.
     * @param id      Device instance ID for the device object.
     * @param network BACnet Network object associated with this device.
     * @param mac     Device MAC address.
     * @param sender  The sender used to send the request.
     */
    public BACnetDeviceImpl(Context context, int id, BACnetNetwork network, MACAddress mac, BACnetRequestSender sender) {
        this.context = context;
        // The int id is wrapped once here; compareTo later reads it back through getInstance.
        devId = new BACnetObjectIdentifier(id);
        this.network = network;
        this.mac = mac;
        this.sender = sender;
    }

    @Override
    public int getNetworkNumber() {
        return network.getNetworkNumber();
    }

    @Override
    @NotNull
    public MACAddress getMACAddress() {
        return mac;
    }

    @Override
    @NotNull
    public BACnetObjectIdentifier getDeviceIdentifier() {
        return devId;
    }

    @Override
    public String toString() {
        return "BACnetDeviceImpl{" +
                "id=" + devId +
                ", net=" + network +
                ", mac=" + mac +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Equal only if the runtime classes match and the device identifiers are equal, so two
        // devices with the same instance on different networks or MACs count as equal, which
        // agrees with hashCode.
        return !(o == null || getClass() != o.getClass()) && devId.equals(((BACnetDeviceImpl) o).devId);
    }

    @Override
    public int hashCode() {
        return devId.hashCode();
    }

    @Override
    public int compareTo(BACnetDevice o) {
        int thisVal = devId.getInstance();
        // The argument must be a BACnetDeviceImpl, since it is cast; another BACnetDevice type
        // raises ClassCastException. Comparing instead of subtracting keeps extreme values from
        // overflowing; instances 5 and 9 give -1, 9 and 5 give 1, equal ones give 0.
        int anotherVal = ((BACnetDeviceImpl) o).devId.getInstance();
        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }

    @Override
    @NotNull
    public ReadResult<BACnetObjectIdentifier> lookupObject(@NotNull String objName) {
        ObjectBindingResult result = new ObjectBindingResult(context);
        // The binding is started with this device's object id as the target and the name as key,
        // and the same result object is returned to the caller.
        result.start(devId.getObjectId(), objName);
        return result;
    }

    @Override
    @NotNull
    public <P extends BACnetAny> ReadResult<P> readProperty(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef) {

        // A fresh context binds device, target object and property for this one read.
        ReadPropertyContext<P> propContext = new ReadPropertyContext<>(context, devId.getObjectId(), object.getObjectId(), propDef);

        return propContext.readAsync(servicePriority.getPriorityValue());
    }

    @Override
    @NotNull
    public <P extends BACnetAny> WriteResult<P> writeProperty(@NotNull BACnetObjectIdentifier object,
                                                              @NotNull PropertyDefinition<P> propDef,
                                                              @Nullable P value) {

        WritePropertyContext<P> propContext = new WritePropertyContext<>(context, devId.getObjectId(), object.getObjectId(), propDef);

        // The value is passed on as given, null included.
        return propContext.writeAsync(servicePriority.getPriorityValue(), value);
    }

    @Deprecated(forRemoval = true)
    @NotNull
    public <P extends BACnetAny> WriteResult<P> writeProperty(@NotNull BACnetObjectIdentifier object,
                                                              @NotNull PropertyDefinition<P> propDef,
                                                              @Nullable P value,
                                                              @NotNull int priority) {

        // Unlike the other write paths, the caller's number is used as the service priority and
        // the servicePriority field is ignored.
        WritePropertyContext<P> propContext = new WritePropertyContext<>(context, devId.getObjectId(), object.getObjectId(), propDef);

        return propContext.writeAsync(priority, value);
    }

    @Override
    @NotNull
    public <P extends BACnetAny> WriteResult<P> writeCommandableProperty(@NotNull BACnetObjectIdentifier object,
                                                                         @NotNull PropertyDefinition<P> propDef,
                                                                         @Nullable P value,
                                                                         int commandPriority) {
        // Command priority must lie in 1..16: 0 or 17 throw here before any context is built, 8
        // goes on. It travels inside the context, while the service priority still comes from
        // servicePriority.
        if (commandPriority < 1 || commandPriority > 16) {
            throw new IllegalArgumentException("commandPriority must be between 1 and 16 (inclusive)");
        }

        WritePropertyContext<P> propContext = new WritePropertyContext<>(
                context, devId.getObjectId(), object.getObjectId(), propDef, commandPriority);

        return propContext.writeAsync(servicePriority.getPriorityValue(), value);
    }

    @Override
    @NotNull
    public WriteResult<WritePropertiesResult> writeProperties(@NotNull PropertiesSpec spec, @NotNull PropertiesValues values) {
        // A single context covers every object and value in the spec, addressed through this
        // device's identifier.
        WritePropertyMultipleContext propContext = new WritePropertyMultipleContext(context, spec, values, getDeviceIdentifier());

        return propContext.writeAsync(servicePriority.getPriorityValue());
    }

    @Override
    @NotNull
    public ReadResult<ReadPropertiesResult> readProperties(@NotNull final BACnetObjectIdentifier object,
                                                           @NotNull final PropertyDefinition... propDef) {
        // Wraps the one object and its property definitions into a spec so the spec-based overload
        // does the work.
        return readProperties(new PropertiesSpec() {

            @NotNull
            @Override
            public Collection<BACnetObjectIdentifier> getObjects() {
                return Collections.singleton(object);
            }

            @NotNull
            @Override
            public Set<PropertyDefinition<? extends BACnetAny>> getProperties(@NotNull BACnetObjectIdentifier forObject) {
                if (object.equals(forObject)) {
                    // A LinkedHashSet keeps the caller's order and drops repeated definitions: (A,
                    // B, A) becomes [A, B].
                    return new LinkedHashSet<>(Arrays.<PropertyDefinition<? extends BACnetAny>>asList(propDef));
                } else {
                    // Any object other than the wrapped one has no properties to read.
                    return Collections.emptySet();
                }
            }
        });
    }

    @Override
    @NotNull
    public ReadResult<ReadPropertiesResult> readProperties(@NotNull PropertiesSpec spec) {
        ReadPropertyMultipleContext propContext = new ReadPropertyMultipleContext(context, spec, getDeviceIdentifier());

        return propContext.readAsync(servicePriority.getPriorityValue());
    }

    @Override
    @NotNull
    public ReadResult<List<BACnetObjectIdentifier>> readObjectIdentifiers() {
        // A new discoverer is made per call and given this device; the overload below also narrows
        // the search to the given types.
        return new ObjectDiscovererImpl(context).search(this);
    }

    @Override
    @NotNull
    public ReadResult<List<BACnetObjectIdentifier>> readObjectIdentifiers(@NotNull ObjectType... forTypes) {
        return new ObjectDiscovererImpl(context).search(this, forTypes);
    }

    @Override
    @NotNull
    public BACnetNetwork getNetwork() {
        return network;
    }

    @Override
    @NotNull
    public <T extends BACnetConfirmedServiceInitiator<U>, U> ReadResult<U> invoke(@NotNull T service) {
        // Adapter services are run through invokeSpecial with the device id and context, so they
        // bypass the sender and the priority it holds.
        if (service instanceof AbstractConfirmedServiceInitiatorAdapter) {
            return ((AbstractConfirmedServiceInitiatorAdapter)service).invokeSpecial(getDeviceIdentifier(), context);
        }

        String strdevid = getDeviceIdentifier().getObjectIdAsString();
        // The device id string is used for both container arguments.
        BACnetContainer container = new BACnetContainer(strdevid, strdevid);
        return sender.confirmed(context, service, container);
    }

    @Override
    public ReadResult<Void> invoke(@NotNull BACnetUnconfirmedServiceInitiator service) {
        String strdevid = getDeviceIdentifier().getObjectIdAsString();
        BACnetContainer container = new BACnetContainer(strdevid, strdevid);
        return sender.unconfirmed(context, service, container);
    }

    @Override
    public ReadResult<Void> invoke(NpduServiceInitiator initiator) {

        // NPDU requests are addressed by network number and MAC bytes rather than by device
        // identifier.
        BACnetAddress adest = new BACnetAddress(getNetworkNumber(), getMACAddress().getBytes(), null);
        BACnetNpduContainer container = new BACnetNpduContainer(adest, false);

        return sender.npdu(context, initiator, container);
    }

    @Override
    @NotNull
    public ReadResult<Void> subscribeCOV(@NotNull COVHandler covHandler,
                                         boolean confirmed,
                                         int timeToLive,
                                         @NotNull TimeUnit timeUnit,
                                         int processId,
                                         @NotNull final BACnetObjectIdentifier object,
                                         @NotNull final PropertyDefinition... propDef) {
        // Same single-object spec shape as in readProperties: caller order kept, duplicates
        // dropped, other objects empty.
        PropertiesSpec spec = new PropertiesSpec() {

            @NotNull
            @Override
            public Collection<BACnetObjectIdentifier> getObjects() {
                return Collections.singleton(object);
            }

            @NotNull
            @Override
            public Set<PropertyDefinition<? extends BACnetAny>> getProperties(@NotNull BACnetObjectIdentifier forObject) {
                if (object.equals(forObject)) {
                    return new LinkedHashSet<>(Arrays.<PropertyDefinition<? extends BACnetAny>>asList(propDef));
                } else {
                    return Collections.emptySet();
                }
            }
        };

        return subscribeCOV(covHandler, confirmed, timeToLive, timeUnit, processId, spec);
    }

    @NotNull
    private ReadResult<Void> subscribeCOV(@NotNull COVHandler covHandler,
                                          boolean confirmed,
                                          int timeToLive,
                                          @NotNull TimeUnit timeUnit,
                                          int processId,
                                          @NotNull PropertiesSpec spec) {
        // Make sure we have a COV Notification executor and register the handler.
        COVNotificationServiceExecutor executor = createOrGetCOVNotificationExecutor(confirmed);

        // The handler is registered once for each object in the spec before any subscription
        // request goes out, so it is in place by the time the device can start notifying.
        for (BACnetObjectIdentifier object : spec.getObjects()) {
            executor.register(covHandler, processId, getDeviceIdentifier(), object, new ArrayList<>(spec.getProperties(object)));
        }

        // TimeUnit.toSeconds truncates: 5 MINUTES gives 300, 1500 MILLISECONDS gives 1 and 900
        // MILLISECONDS gives 0.
        long lifetime = timeUnit.toSeconds(timeToLive);
        SubscribeCOVContext subscribeCOVContext = new SubscribeCOVContext(context, this, confirmed, processId, lifetime, spec);

        // start returns one result per request; they are merged into one Void result for the
        // caller.
        List<ReadResult<Void>> results = subscribeCOVContext.start();

        AggregatingVoidReadResult result = new AggregatingVoidReadResult(results);

        return result;
    }

    @Override
    @NotNull
    public ReadResult<Void> unsubscribeCOV(@NotNull COVHandler covHandler,
                                           boolean confirmed,
                                           int processId,
                                           @NotNull final BACnetObjectIdentifier object,
                                           @NotNull final PropertyDefinition... propDef) {
        PropertiesSpec spec = new PropertiesSpec() {

            @NotNull
            @Override
            public Collection<BACnetObjectIdentifier> getObjects() {
                return Collections.singleton(object);
            }

            @NotNull
            @Override
            public Set<PropertyDefinition<? extends BACnetAny>> getProperties(@NotNull BACnetObjectIdentifier forObject) {
                if (object.equals(forObject)) {
                    return new LinkedHashSet<>(Arrays.<PropertyDefinition<? extends BACnetAny>>asList(propDef));
                } else {
                    return Collections.emptySet();
                }
            }
        };

        // Built with the constructor that takes no confirmed flag and no lifetime.
        SubscribeCOVContext subscribeCOVContext = new SubscribeCOVContext(context, this, processId, spec);
        List<ReadResult<Void>> results = subscribeCOVContext.start();
        AggregatingVoidReadResult result = new AggregatingVoidReadResult(results);

        // Unregister the handler.
        COVNotificationServiceExecutor executor = getCOVNotificationExecutor(confirmed);
        // The lookup never creates an executor; when none is registered for this flag there is
        // nothing to unregister, but the unsubscribe requests have already been started.
        if (executor != null) {
            executor.unregister(covHandler, processId, getDeviceIdentifier(), object, Arrays.asList(propDef));
        }

        return result;
    }

    /**
     * Read-only counterpart of createOrGetCOVNotificationExecutor: it returns null where that
     * method would create an executor. Both methods use the same service ids, so they must change
     * together.
     */
    private COVNotificationServiceExecutor getCOVNotificationExecutor(boolean confirmed) {
        BACnetServer server = context.getServer();
        COVNotificationServiceExecutor executor;

        if (confirmed) {
            // service id of the confirmed COV notification executor
            Optional<BACnetConfirmedServiceExecutor> optional = server.getService(1);
            if (optional.isPresent()) {
                BACnetConfirmedServiceExecutor confirmedExecutor = optional.get();
                // The cast assumes the executor registered under this id implements
                // COVNotificationServiceExecutor; any other type raises ClassCastException.
                executor = (COVNotificationServiceExecutor) confirmedExecutor;
            } else {
                return null;
            }
        } else {
            // service id of the unconfirmed COV notification executor
            Optional<BACnetUnconfirmedServiceExecutor> optional = server.getService(28);
            if (optional.isPresent()) {
                BACnetUnconfirmedServiceExecutor unconfirmedExecutor = optional.get();
                executor = (COVNotificationServiceExecutor) unconfirmedExecutor;
            } else {
                return null;
            }
        }
        return executor;
    }

    /**
     * Looks up the executor for the chosen flag and, if absent, creates the standard one and adds
     * it to the server, so later subscriptions with the same flag reuse it.
     */
    private COVNotificationServiceExecutor createOrGetCOVNotificationExecutor(boolean confirmed) {

        BACnetServer server = context.getServer();
        COVNotificationServiceExecutor executor;

        if (confirmed) {
            Optional<BACnetConfirmedServiceExecutor> optional = server.getService(1);
            BACnetConfirmedServiceExecutor confirmedExecutor;
            if (optional.isPresent()) {
                confirmedExecutor = optional.get();
            } else {
                confirmedExecutor = StandardBACnetServiceExecutors.confirmedCOVNotification();
                try {
                    server.addService(confirmedExecutor);
                } catch (DuplicateServiceException e) {
                    // A duplicate is only logged, and only when tracing is on; no exception
                    // reaches the caller.
                    if (trace.on) {
                        trace.error("Duplicate confirmed COV Notification executor, not adding new one.");
                    }
                }
            }
            executor = (COVNotificationServiceExecutor) confirmedExecutor;
        } else {
            Optional<BACnetUnconfirmedServiceExecutor> optional = server.getService(28);
            BACnetUnconfirmedServiceExecutor unconfirmedExecutor;
            if (optional.isPresent()) {
                unconfirmedExecutor = optional.get();
            } else {
                unconfirmedExecutor = StandardBACnetServiceExecutors.unconfirmedCOVNotification();
                try {
                    server.addService(unconfirmedExecutor);
                } catch (DuplicateServiceException e) {
                    if (trace.on) {
                        trace.error("Duplicate unconfirmed COV Notification executor, not adding new one.");
                    }
                }
            }
            executor = (COVNotificationServiceExecutor) unconfirmedExecutor;
        }
        return executor;
    }

    /**
     * Updates both the field used by the property contexts and the sender's priority used by
     * confirmed, unconfirmed and NPDU invocations; adapter invocations use neither.
     */
    void setServicePriority(ServiceFrameworkPriority priority) {
        servicePriority = priority;
        sender.setServiceRequestPriority(priority.getPriorityValue());
    }

    ServiceFrameworkPriority getServicePriority() {
        return servicePriority;
    }
}
