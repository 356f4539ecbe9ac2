/*
 * Holds a BACnet object's identifier, type and name together with two maps of property access
 * specifications, required and optional, keyed by property identifier number, and answers property
 * lookups, reads and writes from them. Subclasses and this package register properties through the
 * required*, optional* and restricted* methods. These wrap plain array handlers in the nested
 * one-based adapters and keep each identifier in at most one of the two maps. Identifier and name
 * changes follow one sequence: validate, call beginChange on each ObjIdOrNameChangeListener, let
 * any of them veto the change, swap the atomic reference, let each apply the change, call
 * endChange, then notify the ObjectChangeListeners. One hosted view per HostContext is created on
 * first request and cached until removeHost drops it.
 */
package com.callazo.green.addonsupport.bacnet.impl.object;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectProperties;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetProperty;
import com.callazo.green.addonsupport.bacnet.api.object.DuplicateObjectException;
import com.callazo.green.addonsupport.bacnet.api.object.ObjectChangeListener;
import com.callazo.green.addonsupport.bacnet.api.object.OutOfRangeException;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.ArrayPropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.CommandablePropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyReadHandler;
import com.callazo.green.addonsupport.bacnet.api.property.PropertyWriteHandler;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetNull;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.impl.BACnetExceptionFactory;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostContext;
import com.callazo.green.addonsupport.bacnet.impl.hosted.HostedObjectImpl;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.addonsupport.bacnet.property.ArrayPropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.ListenerList;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Contains the common BACnet properties that apply to all objects and the list of property access specifications that
 * are specific to the object type.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BACnetObjectPropertiesImpl implements BACnetObjectProperties {

    // Identity property identifiers that requiredProperty, requiredWritableProperty,
    // requiredCommandableProperty and the three optional* methods reject with
    // IllegalArgumentException; the package-private restricted* methods skip this check, so only
    // code in this package can register these properties.
    private static final TIntHashSet restrictedPropertyIds = new TIntHashSet(new int[]{
            BACnetPropertyIdentifiers.objectIdentifier.getId(),
            BACnetPropertyIdentifiers.objectType.getId(),
            BACnetPropertyIdentifiers.objectName.getId(),
            BACnetPropertyIdentifiers.propertyList.getId(),
    });

    // Hosted views keyed by host context, filled by getIBACnetObject and emptied by removeHost.
    private final Map<HostContext, HostedObjectImpl> hostedObjects = new ConcurrentHashMap<>();

    // Swapped as a whole by setObjectIdentifierInternal, so readers always get a complete
    // identifier; only the instance part can change, because a different type number is rejected.
    private final AtomicReference<BACnetObjectIdentifier> objectIdentifierRef;
    // Fixed at construction from the same type number as the identifier, so it always matches the
    // identifier's type.
    private final BACnetObjectType objectType;
    // Swapped as a whole by setObjectNameInternal; readers see either the old or the new name.
    private final AtomicReference<BACnetString> nameRef;
    // Required specifications keyed by property identifier number; while the helpers are used, a
    // number held here is absent from optional, and the reverse holds for optional.
    private final TIntObjectHashMap<PropertyAccessSpecification<? extends BACnetAny>> required = new TIntObjectHashMap<>();
    private final TIntObjectHashMap<PropertyAccessSpecification<? extends BACnetAny>> optional = new TIntObjectHashMap<>();
    // Consulted during every identifier or name change: each gets beginChange and endChange, and
    // any one returning false from its check call blocks the change.
    private final ListenerList<ObjIdOrNameChangeListener> objIdOrNameChangeListeners = new ListenerList<>(ObjIdOrNameChangeListener.class);
    // Asked to validate a new name before it is accepted, and told of the old and new value after
    // an identifier or name change succeeds.
    private final ListenerList<ObjectChangeListener> objectChangeListeners = new ListenerList<>(ObjectChangeListener.class);

    // No range or emptiness checks run here, unlike the setters, so the starting instance and name
    // are taken as given.
    public BACnetObjectPropertiesImpl(@NotNull ObjectType objectType, int instance, @NotNull String name) {
        objectIdentifierRef = new AtomicReference<>(new BACnetObjectIdentifier(objectType.getNumber(), instance));
        this.objectType = new BACnetObjectType(objectType.getNumber());
        nameRef = new AtomicReference<>(new BACnetString(name));
    }

    // Returns the backing map itself, so entries put through it skip the restricted-identifier
    // check and the required/optional exclusivity the helpers keep.
    public TIntObjectHashMap<PropertyAccessSpecification<? extends BACnetAny>> getRequired() {
        return required;
    }


    // Same as getRequired: the live optional map, not a copy.
    public TIntObjectHashMap<PropertyAccessSpecification<? extends BACnetAny>> getOptional() {
        return optional;
    }

    public void addObjIdOrNameChangeListener(ObjIdOrNameChangeListener listener) {
        objIdOrNameChangeListeners.add(listener);
    }

    public void removeObjIdOrNameChangeListener(ObjIdOrNameChangeListener listener) {
        objIdOrNameChangeListeners.remove(listener);
    }

    @Override
    public void registerObjectListener(ObjectChangeListener listener) {
        objectChangeListeners.add(listener);
    }

    @Override
    public void unRegisterObjectListener(ObjectChangeListener listener) {
        objectChangeListeners.remove(listener);
    }

    @Override
    public @NotNull BACnetObjectIdentifier getObjectIdentifier() {
        return objectIdentifierRef.get();
    }

    // Throws OutOfRangeException for a type change or an instance outside the valid range, and
    // DuplicateObjectException when a listener reports the new identifier as taken; in both cases
    // the stored identifier is unchanged.
    private void setObjectIdentifierInternal(BACnetObjectIdentifier objectId) throws DuplicateObjectException, OutOfRangeException {
        // The old identifier is kept for the type check, the error messages and as the previous
        // value passed to the listeners.
        BACnetObjectIdentifier currentObjectId = objectIdentifierRef.get();
        // Types are compared by number, so only the instance may differ between the old and new
        // identifier.
        if (currentObjectId.getType().getNumber() != objectId.getType().getNumber())
            throw new OutOfRangeException("Cannot change the object type.  Is type " + currentObjectId.getType() + " but new object identifier is of type " + objectId.getType());
        // Setting the current instance again returns here, before the range check and without
        // calling any listener.
        if (currentObjectId.getInstance() == objectId.getInstance())
            return;
        // Example: instance 4194304 fails the check below with OutOfRangeException, while -1 and
        // 4194303 pass.
        int objectInstance = objectId.getInstance();
        // valid instances are -1 through 4194303
        if (objectInstance < -1 || objectInstance > 4194303)
            throw new OutOfRangeException("BACnetObject " + currentObjectId + " could not be changed to " + objectId +
                    " because the object instance (" + objectInstance + ") is outside the valid range");
        // The listeners are copied into a fixed list, so the same set gets beginChange, the
        // checks, performChangeId and endChange even if registrations change meanwhile.
        List<ObjIdOrNameChangeListener> listeners = Arrays.asList(Arrays.copyOf(objIdOrNameChangeListeners.getListeners(), objIdOrNameChangeListeners.size(), ObjIdOrNameChangeListener[].class));
        // The sender is fetched before the change but used only after it has succeeded.
        ObjectChangeListener apiSender = objectChangeListeners.sender();
        try {
            // beginChange runs on every listener before any check; the finally block pairs each
            // with endChange, even when a check fails or a listener throws.
            listeners.forEach(ObjIdOrNameChangeListener::beginChange);
            // anyMatch stops at the first listener returning false; the exception is thrown before
            // the reference is set, so the identifier stays as it was.
            if (listeners.stream().anyMatch(l -> !l.checkChangeId(objectId)))
                throw new DuplicateObjectException("BACnetObject " + currentObjectId + " could not be changed to " + objectId + " because an object with that ID has already been added");
            objectIdentifierRef.set(objectId);
            // Each listener gets the old identifier and this object, whose getter already returns
            // the new one.
            listeners.forEach(l -> l.performChangeId(currentObjectId, this));
        } finally {
            listeners.forEach(ObjIdOrNameChangeListener::endChange);
        }
        // Reached only when no exception escaped the try block, and only after every endChange, so
        // API listeners learn of committed changes alone.
        apiSender.changeIdentifier(currentObjectId, getObjectIdentifier());
    }

    // For BACnet requests: a duplicate maps to error class property with code duplicateObjectId,
    // and both a type change and an out-of-range instance map to valueOutOfRange.
    public void setObjectIdentifierViaBACnet(BACnetObjectIdentifier objectId) throws BACnetException {
        try {
            setObjectIdentifierInternal(objectId);
        } catch (DuplicateObjectException e) {
            throw new BACnetException(ErrorClasses.property, ErrorCodes.duplicateObjectId, e.getMessage());
        } catch (OutOfRangeException e) {
            throw new BACnetException(ErrorClasses.property, ErrorCodes.valueOutOfRange, e.getMessage());
        }
    }

    @Override
    public void setObjectIdentifier(@NotNull BACnetObjectIdentifier objectId) {
        try {
            setObjectIdentifierInternal(objectId);
        } catch (DuplicateObjectException e) {
            throw new IllegalArgumentException("BACnet object ID could not be changed to " + objectId + " because an object with that ID has already been added", e);
        } catch (OutOfRangeException e) {
            throw new IllegalArgumentException("BACnet object ID could not be changed to " + objectId + " because new object ID is out of range.", e);
        }
    }

    @Override
    public @NotNull BACnetObjectType getObjectType() {
        return objectType;
    }

    @Override
    public @NotNull BACnetString getObjectName() {
        return nameRef.get();
    }

    // Follows the same listener sequence as setObjectIdentifierInternal, with an extra
    // validateName step before any listener is told that a change is starting.
    private void setObjectNameInternal(@NotNull BACnetString name) throws DuplicateObjectException, OutOfRangeException {
        BACnetString currentName = nameRef.get();
        // An equal name returns at once, with no validation and no notifications.
        if (currentName.equals(name))
            return;
        // An empty name is rejected before any listener is consulted.
        if (name.getValue().isEmpty())
            throw new OutOfRangeException("BACnetObject " + currentName.getValue() + " could not be changed to " + name.getValue() + " because the object name is empty.");
        List<ObjIdOrNameChangeListener> listeners = Arrays.asList(Arrays.copyOf(objIdOrNameChangeListeners.getListeners(), objIdOrNameChangeListeners.size(), ObjIdOrNameChangeListener[].class));
        ObjectChangeListener apiSender = objectChangeListeners.sender();
        // The results gathered by collectList are ANDed starting from true, so one false rejects
        // the name and an empty result list accepts it; this runs before beginChange, so a
        // rejected name opens no change.
        if (!objectChangeListeners.collectList(apiSender.validateName(name)).stream().reduce(true, (a, b) -> a && b))
            throw new OutOfRangeException("BACnetObject " + currentName.getValue() + " could not be changed to " + name.getValue() + " because the object name exceeds expected limit.");

        try {
            listeners.forEach(ObjIdOrNameChangeListener::beginChange);
            // A listener returning false means the name is taken; the exception leaves nameRef
            // unchanged, and the finally block still calls endChange.
            if (listeners.stream().anyMatch(l -> !l.checkChangeName(name)))
                throw new DuplicateObjectException("BACnetObject " + currentName.getValue() + " could not be changed to " + name.getValue() + " because an object with that name has already been added");
            nameRef.set(name);
            // Listeners get the old name and this object, which already reports the new name.
            listeners.forEach(l -> l.performChangeName(currentName, this));
        } finally {
            listeners.forEach(ObjIdOrNameChangeListener::endChange);
        }
        // Only reached after a committed change, passing the old and the current name.
        apiSender.changeName(currentName, getObjectName());
    }

    // Maps a taken name to error class property with code duplicateName, and an empty or over-long
    // name to valueOutOfRange.
    public void setObjectNameViaBACnet(BACnetString objectName) throws BACnetException {
        try {
            setObjectNameInternal(objectName);
        } catch (DuplicateObjectException e) {
            throw new BACnetException(ErrorClasses.property, ErrorCodes.duplicateName, e.getMessage());
        } catch (OutOfRangeException e) {
            throw new BACnetException(ErrorClasses.property, ErrorCodes.valueOutOfRange, e.getMessage());
        }
    }

    @Override
    public void setObjectName(@NotNull BACnetString name) {
        try {
            setObjectNameInternal(name);
        } catch (DuplicateObjectException e) {
            throw new IllegalArgumentException("BACnet object name could not be changed to " + name.getValue() + " because an object with that name has already been added.", e);
        } catch (OutOfRangeException e) {
            throw new IllegalArgumentException("BACnet object name could not be changed to " + name.getValue() + " because new object name length is out of range.", e);
        }
    }

    @Override
    public @NotNull BACnetArray<BACnetPropertyIdentifier> getPropertyList() {
        // Required identifiers are added before optional ones; within each map the order is the
        // hash map's iteration order, not registration order.
        PropertyList propertyList = new PropertyList();
        getRequired().forEachValue(specification -> {
            // Returning true from the Trove callback keeps the iteration going over all entries.
            propertyList.add(specification.getIdentifier());
            return true;
        });
        getOptional().forEachValue(specification -> {
            propertyList.add(specification.getIdentifier());
            return true;
        });
        // Identity properties appear here only if they were registered, which only the restricted*
        // methods can do.
        return propertyList.toBACnet();
    }

    @Override
    public @NotNull Set<BACnetProperty<? extends BACnetAny>> getProperties() {
        Set<BACnetProperty<? extends BACnetAny>> properties = new HashSet<>();
        getRequired().forEachValue(specification -> {
            properties.add(specification);
            return true;
        });
        getOptional().forEachValue(specification -> {
            properties.add(specification);
            return true;
        });
        return properties;
    }

    @NotNull
    @Override
    public Optional<BACnetProperty<? extends BACnetAny>> getProperty(BACnetPropertyIdentifier propertyId) {
        // All three getProperty overloads reduce to the int lookup.
        return getProperty(propertyId.getIdentifierNumber());
    }

    @NotNull
    @Override
    public Optional<BACnetProperty<? extends BACnetAny>> getProperty(PropertyIdentifier propertyId) {
        return getProperty(propertyId.getId());
    }

    @NotNull
    @Override
    public Optional<BACnetProperty<? extends BACnetAny>> getProperty(int propertyId) {
        // Required is searched before optional; an identifier in neither map gives an empty
        // Optional.
        PropertyAccessSpecification<? extends BACnetAny> specification = getPropertyAccessSpecificationById(propertyId);
        return Optional.ofNullable(specification);
    }

    @NotNull
    @Override
    public BACnetProperty<? extends BACnetAny> getExpectedProperty(BACnetPropertyIdentifier propertyId) {
        // The getExpectedProperty overloads turn a missing property into IllegalArgumentException
        // that names this object through toString.
        return getProperty(propertyId).orElseThrow(() -> new IllegalArgumentException("No property " + propertyId + " in " + this));
    }

    @NotNull
    @Override
    public BACnetProperty<? extends BACnetAny> getExpectedProperty(PropertyIdentifier propertyId) {
        return getProperty(propertyId).orElseThrow(() -> new IllegalArgumentException("No property " + propertyId + " in " + this));
    }

    @NotNull
    @Override
    public BACnetProperty<? extends BACnetAny> getExpectedProperty(int propertyId) {
        return getProperty(propertyId).orElseThrow(() -> new IllegalArgumentException("No property " + propertyId + " in " + this));
    }

    @NotNull
    public IBACnetObject getIBACnetObject(HostContext hostContext) {
        // The first request for a context builds a HostedObjectImpl around this object; later
        // requests return that same view until removeHost drops it.
        HostedObjectImpl hostedObject = hostedObjects.get(hostContext);
        if (hostedObject == null) {
            hostedObject = new HostedObjectImpl(this, hostContext);
            hostedObjects.put(hostContext, hostedObject);
        }
        return hostedObject;
    }

    // A later getIBACnetObject for the same context builds a fresh view.
    public void removeHost(HostContext hostContext) {
        hostedObjects.remove(hostContext);
    }

    /**
     * Adds a property to {@link #required} declaration, removing any existing declaration from {@link #required} and
     * {@link #optional} in the process.
     */
    <T extends BACnetAny> void restrictedRequiredProperty(@NotNull PropertyDefinition<T> propertyDefinition, @NotNull PropertyReadHandler<T> reader) {
        // An array definition with a plain reader is wrapped so that element and size reads work
        // by reading the whole array; the raw cast relies on that reader returning a BACnetArray.
        if (propertyDefinition instanceof ArrayPropertyDefinition && !(reader instanceof ArrayPropertyReadHandler)) {
            reader = new ArrayPropertyReadHandlerAdapter(reader);
        }
        // Passing null as the writer registers the property without a write handler.
        requiredPropertyHelper(PropertyAccessSpecification.create(propertyDefinition, reader, null));
    }

    <T extends BACnetAny> void restrictedRequiredArrayProperty(@NotNull ArrayPropertyDefinition<T> propertyDefinition, Supplier<BACnetArray<T>> supplier) {
        // The supplier is adapted into a reader and called again on every read, so it should
        // return the current array each time; no restricted-identifier check runs here.
        ArrayPropertyReadHandlerAdapter<T> reader = new ArrayPropertyReadHandlerAdapter<>(supplier::get);
        requiredPropertyHelper(PropertyAccessSpecification.create(propertyDefinition, reader, null));
    }

    <T extends BACnetAny> void restrictedRequiredWritableProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                                  @NotNull PropertyReadHandler<T> reader,
                                                                  @NotNull PropertyWriteHandler<T> writer) {
        // Like the reader, a plain writer is wrapped for array definitions so element and size
        // writes work.
        if (propertyDefinition instanceof ArrayPropertyDefinition) {
            if (!(reader instanceof ArrayPropertyReadHandler))
                reader = new ArrayPropertyReadHandlerAdapter(reader);
            if (!(writer instanceof ArrayPropertyWriteHandler))
                writer = new ArrayPropertyWriteHandlerAdapter(writer, reader);
        }
        requiredPropertyHelper(PropertyAccessSpecification.create(propertyDefinition, reader, writer));
    }

    <T extends BACnetAny> void restrictedRequiredCommandableProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                                     @NotNull PropertyReadHandler<T> reader,
                                                                     @NotNull CommandablePropertyWriteHandler<T> writer) {
        // Commandable writers are never wrapped: an array definition must already come with array
        // read and write handlers, or registration fails before anything is stored.
        if (propertyDefinition instanceof ArrayPropertyDefinition) {
            if (!(reader instanceof ArrayPropertyReadHandler) || !(writer instanceof ArrayPropertyWriteHandler))
                throw new IllegalArgumentException("Array definition requires an array read and write handler");
        }
        requiredPropertyHelper(PropertyAccessSpecification.createCommandable(propertyDefinition, reader, writer));
    }

    /**
     * Adds a property to the {@link #required} declaration, removing any existing declaration from {@link #required}
     * and {@link #optional} in the process.  Restricted property identifiers are rejected.
     */
    protected <T extends BACnetAny> void requiredProperty(@NotNull PropertyDefinition<T> propertyDefinition, @NotNull PropertyReadHandler<T> reader) {
        // The restricted check runs before any wrapping or helper call, so a rejected definition
        // leaves both maps untouched.
        if (restrictedPropertyIds.contains(propertyDefinition.getIdentifier().getId()))
            throw new IllegalArgumentException("Cannot register a property with restricted identifier " + propertyDefinition.getIdentifier());
        if (propertyDefinition instanceof ArrayPropertyDefinition && !(reader instanceof ArrayPropertyReadHandler)) {
            reader = new ArrayPropertyReadHandlerAdapter(reader);
        }
        requiredPropertyHelper(PropertyAccessSpecification.create(propertyDefinition, reader, null));
    }

    protected <T extends BACnetAny> void requiredArrayProperty(@NotNull ArrayPropertyDefinition<T> propertyDefinition, @NotNull Supplier<BACnetArray<T>> supplier) {
        // Unlike the other protected registration methods, this one has no restricted-identifier
        // check; the supplier is called again on each read.
        ArrayPropertyReadHandlerAdapter<T> reader = new ArrayPropertyReadHandlerAdapter<>(supplier::get);
        requiredPropertyHelper(PropertyAccessSpecification.create(propertyDefinition, reader, null));
    }

    protected <T extends BACnetAny> void requiredWritableProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                                  @NotNull PropertyReadHandler<T> reader,
                                                                  @NotNull PropertyWriteHandler<T> writer) {
        // Rejects identity properties before wrapping, as requiredProperty does.
        if (restrictedPropertyIds.contains(propertyDefinition.getIdentifier().getId()))
            throw new IllegalArgumentException("Cannot register a property with restricted identifier " + propertyDefinition.getIdentifier());
        if (propertyDefinition instanceof ArrayPropertyDefinition) {
            if (!(reader instanceof ArrayPropertyReadHandler))
                reader = new ArrayPropertyReadHandlerAdapter(reader);
            if (!(writer instanceof ArrayPropertyWriteHandler))
                writer = new ArrayPropertyWriteHandlerAdapter(writer, reader);
        }
        requiredPropertyHelper(PropertyAccessSpecification.create(propertyDefinition, reader, writer));
    }

    protected <T extends BACnetAny> void requiredCommandableProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                                     @NotNull PropertyReadHandler<T> reader,
                                                                     @NotNull CommandablePropertyWriteHandler<T> writer) {
        // Rejects identity properties before the commandable handlers are checked.
        if (restrictedPropertyIds.contains(propertyDefinition.getIdentifier().getId()))
            throw new IllegalArgumentException("Cannot register a property with restricted identifier " + propertyDefinition.getIdentifier());
        if (propertyDefinition instanceof ArrayPropertyDefinition) {
            // No adapters exist for commandable writers, so both handlers must already support
            // arrays.
            if (!(reader instanceof ArrayPropertyReadHandler) || !(writer instanceof ArrayPropertyWriteHandler))
                throw new IllegalArgumentException("Array definition requires an array read and write handler");
        }
        requiredPropertyHelper(PropertyAccessSpecification.createCommandable(propertyDefinition, reader, writer));
    }

    /**
     * Adds a property to the {@link #optional} declaration, removing any existing declaration from {@link #required}
     * and {@link #optional} in the process.
     *
     * @param <T>                the expected value type {@link BACnetAny}
     * @param propertyDefinition the BACnetProperty definition that describes the property
     * @param reader             the property handler that reads this property
     */
    protected <T extends BACnetAny> void optionalProperty(@NotNull PropertyDefinition<T> propertyDefinition, @NotNull PropertyReadHandler<T> reader) {
        // Same checks and wrapping as requiredProperty; only the target map differs.
        if (restrictedPropertyIds.contains(propertyDefinition.getIdentifier().getId()))
            throw new IllegalArgumentException("Cannot register a property with restricted identifier " + propertyDefinition.getIdentifier());
        if (propertyDefinition instanceof ArrayPropertyDefinition && !(reader instanceof ArrayPropertyReadHandler)) {
            reader = new ArrayPropertyReadHandlerAdapter(reader);
        }
        optionalPropertyHelper(PropertyAccessSpecification.create(propertyDefinition, reader, null));
    }

    /**
     * Adds a property to the {@link #optional} declaration, removing any existing declaration from {@link #required}
     * and {@link #optional} in the process.
     *
     * @param propertyDefinition the BACnetProperty definition that describes the property
     * @param reader             the property handler that reads this property
     * @param writer             the property handler that writes this property
     * @param <T>                the expected value type {@link BACnetAny}
     */
    protected <T extends BACnetAny> void optionalWritableProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                                  @NotNull PropertyReadHandler<T> reader,
                                                                  @NotNull PropertyWriteHandler<T> writer) {
        // Same checks and wrapping as requiredWritableProperty, stored as optional.
        if (restrictedPropertyIds.contains(propertyDefinition.getIdentifier().getId()))
            throw new IllegalArgumentException("Cannot register a property with restricted identifier " + propertyDefinition.getIdentifier());
        if (propertyDefinition instanceof ArrayPropertyDefinition) {
            if (!(reader instanceof ArrayPropertyReadHandler))
                reader = new ArrayPropertyReadHandlerAdapter(reader);
            if (!(writer instanceof ArrayPropertyWriteHandler))
                writer = new ArrayPropertyWriteHandlerAdapter(writer, reader);
        }
        optionalPropertyHelper(PropertyAccessSpecification.create(propertyDefinition, reader, writer));
    }

    protected <T extends BACnetAny> void optionalCommandableProperty(@NotNull PropertyDefinition<T> propertyDefinition,
                                                                     @NotNull PropertyReadHandler<T> reader,
                                                                     @NotNull CommandablePropertyWriteHandler<T> writer) {
        // Same rules as requiredCommandableProperty, stored as optional.
        if (restrictedPropertyIds.contains(propertyDefinition.getIdentifier().getId()))
            throw new IllegalArgumentException("Cannot register a property with restricted identifier " + propertyDefinition.getIdentifier());
        if (propertyDefinition instanceof ArrayPropertyDefinition) {
            if (!(reader instanceof ArrayPropertyReadHandler) || !(writer instanceof ArrayPropertyWriteHandler))
                throw new IllegalArgumentException("Array definition requires an array read and write handler");
        }
        optionalPropertyHelper(PropertyAccessSpecification.createCommandable(propertyDefinition, reader, writer));
    }


    private void requiredPropertyHelper(@NotNull PropertyAccessSpecification<? extends BACnetAny> accessSpecification) {
        // Removing from both maps before the put means re-registering an optional identifier as
        // required moves it, leaving it in required only.
        required.remove(accessSpecification.getId());
        optional.remove(accessSpecification.getId());
        required.put(accessSpecification.getId(), accessSpecification);
    }

    private void optionalPropertyHelper(@NotNull PropertyAccessSpecification<? extends BACnetAny> accessSpecification) {
        // Mirror of requiredPropertyHelper: after this, the identifier is only in optional, and
        // the new specification replaces any earlier one.
        optional.remove(accessSpecification.getId());
        required.remove(accessSpecification.getId());
        optional.put(accessSpecification.getId(), accessSpecification);
    }

    @Override
    public String toString() {
        return "BACnetObjectPropertiesImpl{" +
                objectIdentifierRef.get() +
                ", name=" + nameRef.get() +
                '}';
    }

    public <T extends BACnetAny> T getPropertyValue(PropertyDefinition<T> definition) throws BACnetException, com.callazo.green.comm.bacnet.protocol.BACnetException {
        // Looks up the specification by the definition's identifier number in required, then in
        // optional.
        int id = definition.getIdentifier().getId();
        PropertyAccessSpecification<? extends BACnetAny> specification = getPropertyAccessSpecificationById(id);
        // A missing property is not an error: the shared BACnetNull instance is returned through
        // an unchecked cast to T.
        if (specification == null) return (T) BACnetNull.instance;
        // For an array specification, forIndex selects by the definition's index, and protocol
        // exceptions from that read are converted to this package's BACnetException; the plain
        // read below lets them propagate as declared.
        if (specification instanceof ArrayPropertyAccessSpecification) {
            ArrayPropertyAccessSpecification<T> arraySpecification = (ArrayPropertyAccessSpecification<T>) specification;
            try {
                return (T) arraySpecification.forIndex(definition.getIndex()).read();
            } catch (com.callazo.green.comm.bacnet.protocol.BACnetException e) {
                throw BACnetExceptionFactory.convertException(e);
            }
        } else return (T) specification.read();
    }

    public boolean hasHostedProperty(PropertyIdentifier propertyIdentifier) {
        // True when either map holds the identifier, whichever registration method added it.
        PropertyAccessSpecification<? extends BACnetAny> specification = getPropertyAccessSpecificationById(propertyIdentifier.getId());
        return specification != null;
    }

    private PropertyAccessSpecification<? extends BACnetAny> getPropertyAccessSpecificationById(int id) {
        // Required wins if both maps hold the number, though the helpers keep each number in one
        // map only.
        PropertyAccessSpecification<? extends BACnetAny> specification = required.get(id);
        if (specification == null) specification = optional.get(id);
        return specification;
    }

    // Does nothing when the property is not registered.
    public <T extends BACnetAny> void setPropertyValue(PropertyDefinition<T> definition, T value, int priority) throws BACnetException {
        PropertyAccessSpecification<? extends BACnetAny> specification = getPropertyAccessSpecificationById(definition.getIdentifier().getId());
        if (specification != null) {
            PropertyAccessSpecification<T> myProperty = (PropertyAccessSpecification<T>) specification;
            if (myProperty.isWritable()) {
                // A BACnetNull value releases the given priority instead of being written as a
                // value.
                if (value instanceof BACnetNull) {
                    myProperty.relinquish(priority);
                } else myProperty.write(value, priority);
            } else {
                // A property without write support is logged and then refused with
                // BACnetException.
                CommEnvironment.logInfo(0, "Property: "+myProperty.getDefinition().toString() +" is not externally writable." );
                throw new BACnetException("Property: "+ myProperty+ " is not externally writable.");
            }
        }
    }

    // Gives a plain whole-array writer element and size writes, each done by reading the current
    // array, building a new list and writing the whole list back.
    public static class ArrayPropertyWriteHandlerAdapter<T extends BACnetAny> implements ArrayPropertyWriteHandler<T> {

        private final PropertyWriteHandler<BACnetArray<T>> writeHandler;
        private final PropertyReadHandler<BACnetArray<T>> readHandler;

        public ArrayPropertyWriteHandlerAdapter(PropertyWriteHandler<BACnetArray<T>> writeHandler, PropertyReadHandler<BACnetArray<T>> readHandler) {
            this.writeHandler = writeHandler;
            this.readHandler = readHandler;
        }

        /**
         * Copies the current array, putting value at one-based position index; when index is
         * beyond the end, the gap is padded. Example: [a,b] with x at index 4 copies a and b, pads
         * position 3 with a, then puts x at 4, giving [a,b,a,x].
         */
        private List<T> writeInternal(T value, int index) throws BACnetException {
            List<T> newlist = new ArrayList<>();
            BACnetArray<T> values = readHandler.read();
            List<T> orglist = values.subList(0, values.size());

            for (int i = 0; i < orglist.size(); i++) {
                // Replaces an existing element: index 2 on [a,b,c] gives [a,x,c].
                if (i == index - 1) {  // the array is one based
                    newlist.add(value);
                } else {
                    newlist.add(orglist.get(i));
                }
            }
            // Runs only when index exceeds the current size, growing the list one slot per loop up
            // to index.
            for (int i = values.size(); i < index; i++) {
                if (index - 1 == i) {  // the array is one based
                    newlist.add(value);
                } else {
                    // Padding repeats the first existing element, or uses value when that element
                    // is null.
                    newlist.add(orglist.get(0) == null ? value : orglist.get(0));
                }
            }
            return newlist;
        }

        @Override
        public void write(T value, int index) throws BACnetException {
            // Indexes below 1 have no element position; the array size is changed through
            // writeSize instead.
            if (index < 1) {
                throw new BACnetException(ErrorClasses.property, ErrorCodes.invalidArrayIndex, "Cannot write " + value + " to index: " + index);
            }
            // Even a single element write ends in one whole-array write through the wrapped
            // handler.
            List<T> newlist = writeInternal(value, index);
            writeHandler.write(new BACnetArray<>(newlist));
        }

        @Override
        public void writeSize(BACnetUnsigned size) throws BACnetException {
            List<T> newlist = new ArrayList<>();
            int intSize = size.asInt();
            // Zero clears the array without reading it first.
            if (intSize == 0) {
                writeHandler.write(new BACnetArray<>(newlist));
                return;
            }
            BACnetArray<T> values = readHandler.read();
            // An empty array cannot be grown, because growth pads with the first element.
            if (values.size() == 0) {
                throw new BACnetException(ErrorClasses.property, ErrorCodes.writeAccessDenied, "Write handler does not implement writing array size, except to make a list smaller.");
            }
            List<T> orglist = values.subList(0, values.size());
            if (intSize > values.size()) {
                // Passing the first element as the value makes writeInternal fill every new slot,
                // including the last, with it.
                newlist = writeInternal(orglist.get(0), intSize);
            } else {
                // Shrinking keeps the first intSize elements, and an equal size writes the same
                // elements back.
                newlist = orglist.subList(0, intSize);
            }
            writeHandler.write(new BACnetArray<>(newlist));
        }

        @Override
        public void write(@NotNull BACnetArray<T> value) throws BACnetException {
            // A whole-array write is passed through unchanged.
            writeHandler.write(value);
        }
    }

    // Gives a plain whole-array reader element and size reads; each call reads the whole array
    // from the wrapped handler.
    public static class ArrayPropertyReadHandlerAdapter<T extends BACnetAny> implements ArrayPropertyReadHandler<T> {

        private final PropertyReadHandler<BACnetArray<T>> readHandler;

        public ArrayPropertyReadHandlerAdapter(PropertyReadHandler<BACnetArray<T>> readHandler) {
            this.readHandler = readHandler;
        }

        @Override
        public @NotNull BACnetArray<T> read() throws BACnetException {
            return readHandler.read();
        }

        @Override
        public T read(int index) throws BACnetException {
            // Converts the one-based BACnet index to the list's zero-based one, so index 1 returns
            // the first element.
            return readHandler.read().get(index - 1); // the array is one based;
        }

        @Override
        public BACnetUnsigned readSize() throws BACnetException {
            // The size is taken from a full read, so it matches the array the next read returns
            // only if the handler's data has not changed.
            return new BACnetUnsigned(readHandler.read().size());
        }
    }

}
