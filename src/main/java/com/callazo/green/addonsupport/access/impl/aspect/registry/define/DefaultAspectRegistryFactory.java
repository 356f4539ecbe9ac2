/*
 * Builds the built-in aspect registry. create() declares each standard aspect with its
 * implementation instances and allowed location types through a fluent builder, then wraps the
 * collected definitions in an AspectRegistry. Every builder shares this instance's definitions
 * map, definition factory and location finder. The same factory and finder are handed to the
 * registry, so custom aspects defined later use them too. The semantic aspect is looked up by
 * class name at run time, and a failure there is logged without stopping the rest of the
 * registration.
 */
package com.callazo.green.addonsupport.access.impl.aspect.registry.define;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.aspect.AlarmSource;
import com.callazo.green.addonsupport.access.aspect.AnalogNetworkIO;
import com.callazo.green.addonsupport.access.aspect.AnalogNetworkIOCollector;
import com.callazo.green.addonsupport.access.aspect.AnalogTrendSource;
import com.callazo.green.addonsupport.access.aspect.AttachedEquipment;
import com.callazo.green.addonsupport.access.aspect.BACnetObjectSource;
import com.callazo.green.addonsupport.access.aspect.BinaryNetworkIO;
import com.callazo.green.addonsupport.access.aspect.Device;
import com.callazo.green.addonsupport.access.aspect.DigitalTrendSource;
import com.callazo.green.addonsupport.access.aspect.Driver;
import com.callazo.green.addonsupport.access.aspect.EquipmentColorTrendSource;
import com.callazo.green.addonsupport.access.aspect.Group;
import com.callazo.green.addonsupport.access.aspect.Lockable;
import com.callazo.green.addonsupport.access.aspect.ModuleStatus;
import com.callazo.green.addonsupport.access.aspect.NetworkIO;
import com.callazo.green.addonsupport.access.aspect.PhysicalPoint;
import com.callazo.green.addonsupport.access.aspect.PresentValue;
import com.callazo.green.addonsupport.access.aspect.ProtocolMapping;
import com.callazo.green.addonsupport.access.aspect.Schedulable;
import com.callazo.green.addonsupport.access.aspect.SetPoint;
import com.callazo.green.addonsupport.access.aspect.SetPointAdjust;
import com.callazo.green.addonsupport.access.aspect.TrendSource;
import com.callazo.green.addonsupport.access.aspect.ZoneApplication;
import com.callazo.green.addonsupport.access.aspect.impl.AlarmSourceImpl;
import com.callazo.green.addonsupport.access.aspect.impl.AnalogNetworkIOCollectorImpl;
import com.callazo.green.addonsupport.access.aspect.impl.AnalogNetworkIOImpl;
import com.callazo.green.addonsupport.access.aspect.impl.AnalogTrendSourceImpl;
import com.callazo.green.addonsupport.access.aspect.impl.AttachedEquipmentImpl;
import com.callazo.green.addonsupport.access.aspect.impl.BACnetObjectSourceImpl;
import com.callazo.green.addonsupport.access.aspect.impl.BACnetPhysicalPointImpl;
import com.callazo.green.addonsupport.access.aspect.impl.BinaryNetworkIOImpl;
import com.callazo.green.addonsupport.access.aspect.impl.CMnetPhysicalPointImpl;
import com.callazo.green.addonsupport.access.aspect.impl.DeviceImpl;
import com.callazo.green.addonsupport.access.aspect.impl.DigitalTrendSourceImpl;
import com.callazo.green.addonsupport.access.aspect.impl.DriverImpl;
import com.callazo.green.addonsupport.access.aspect.impl.EquipmentColorTrendSourceImpl;
import com.callazo.green.addonsupport.access.aspect.impl.GroupImpl;
import com.callazo.green.addonsupport.access.aspect.impl.LockableImpl;
import com.callazo.green.addonsupport.access.aspect.impl.ModuleStatusImpl;
import com.callazo.green.addonsupport.access.aspect.impl.PresentValueImpl;
import com.callazo.green.addonsupport.access.aspect.impl.ProtocolMappingImpl;
import com.callazo.green.addonsupport.access.aspect.impl.SchedulableImpl;
import com.callazo.green.addonsupport.access.aspect.impl.SetPointAdjustImpl;
import com.callazo.green.addonsupport.access.aspect.impl.SetPointImpl;
import com.callazo.green.addonsupport.access.aspect.impl.TrendConfigurationImpl;
import com.callazo.green.addonsupport.access.aspect.impl.TrendSourceImpl;
import com.callazo.green.addonsupport.access.aspect.impl.ZoneApplicationImpl;
import com.callazo.green.addonsupport.access.aspect.impl.ZsSetPointAdjustImpl;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinition;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinitionFactory;
import com.callazo.green.addonsupport.access.impl.aspect.registry.AspectRegistry;
import com.callazo.green.addonsupport.access.impl.aspect.registry.define.builder.AllowedLocationFinder;
import com.callazo.green.addonsupport.access.impl.aspect.registry.define.builder.AspectDefinitionBuilder;
import com.callazo.green.common.CJProduct;
import com.callazo.green.directaccess.aspect.TrendConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.callazo.green.addonsupport.access.impl.LocationDefinition.areaType;
import static com.callazo.green.addonsupport.access.impl.LocationDefinition.deviceType;
import static com.callazo.green.addonsupport.access.impl.LocationDefinition.equipmentType;
import static com.callazo.green.addonsupport.access.impl.LocationDefinition.groupType;
import static com.callazo.green.addonsupport.access.impl.LocationDefinition.microblockComponentType;
import static com.callazo.green.addonsupport.access.impl.LocationDefinition.microblockType;
import static com.callazo.green.addonsupport.access.impl.LocationDefinition.systemType;

/**
 * This class creates the static registry of aspects.
 */
public class DefaultAspectRegistryFactory {
    /**
     * Filled through the builders that defineAspect creates and passed to the returned registry as
     * is, without a copy. The registry reads its default definitions from this same map, and a
     * HashMap gives no ordering.
     */
    private final Map<Class<? extends Aspect>,AspectDefinition> aspectDefsMap = new HashMap<Class<? extends Aspect>, AspectDefinition>();
    /**
     * Typed with a wildcard so that this one instance can be cast to each aspect's own type, both
     * in defineAspect and in the registry's custom-aspect builder.
     */
    private final AspectDefinitionFactory<? extends Aspect> aspectDefinitionFactory = new AspectDefinitionFactory<Aspect>();
    /**
     * One finder is shared by every default definition and, through the registry, by custom
     * definitions too.
     */
    private final AllowedLocationFinder allowedLocationFinder = new AllowedLocationFinder();

    /**
     * Each chain names the aspect interface, gives one or more implementation instances, lists the
     * location types it may appear on, and ends with register(). Definitions are declared in the
     * order written here.
     */
    public AspectRegistry create() {
        // Two implementation instances go into one definition. This method does not decide which
        // of them serves a given location.
        defineAspect(PhysicalPoint.class)
                .implementedBy(new BACnetPhysicalPointImpl(), new CMnetPhysicalPointImpl())
                .atLocations(microblockType, microblockComponentType)
                .register();

        defineAspect(PresentValue.class)
                .implementedBy(new PresentValueImpl())
                .atLocations(microblockType, microblockComponentType)
                .register();

        defineAspect(SetPoint.class)
                .implementedBy(new SetPointImpl())
                .atLocations(equipmentType)
                .register();

        // This definition also carries two implementation instances, listed in this order.
        defineAspect(SetPointAdjust.class)
                .implementedBy(new SetPointAdjustImpl(),new ZsSetPointAdjustImpl())
                .atLocations(equipmentType)
                .register();

        // Allowed on equipment as well as on microblocks and their components, while most
        // point-level aspects below are microblock-only.
        defineAspect(TrendSource.class)
                .implementedBy(new TrendSourceImpl())
                .atLocations(equipmentType, microblockType, microblockComponentType)
                .register();

        defineAspect(AlarmSource.class)
                .implementedBy(new AlarmSourceImpl())
                .atLocations(microblockType, microblockComponentType)
                .register();

        // Only three aspects are allowed on system and area locations: Schedulable,
        // TrendConfiguration and the semantic aspect. Schedulable is also one of only two aspects
        // allowed on groups.
        defineAspect(Schedulable.class)
                .implementedBy(new SchedulableImpl())
                .atLocations(systemType,areaType,equipmentType, groupType)
                .register();

        defineAspect(Lockable.class)
                .implementedBy(new LockableImpl())
                .atLocations(microblockType, microblockComponentType)
                .register();

        defineAspect(AnalogTrendSource.class)
        		.implementedBy(new AnalogTrendSourceImpl())
        		.atLocations(microblockType, microblockComponentType)
        		.register();

        defineAspect(DigitalTrendSource.class)
        		.implementedBy(new DigitalTrendSourceImpl())
        		.atLocations(microblockType, microblockComponentType)
        		.register();
        
        defineAspect(EquipmentColorTrendSource.class)
        		.implementedBy(new EquipmentColorTrendSourceImpl())
        		.atLocations(equipmentType,microblockType, microblockComponentType)
        		.register();

        defineAspect(BACnetObjectSource.class)
        .implementedBy(new BACnetObjectSourceImpl())
        .atLocations(microblockType, microblockComponentType, deviceType)
        .register();

        // Group is allowed only on group locations.
        defineAspect(Group.class)
        .implementedBy(new GroupImpl())
        .atLocations(groupType)
        .register();

        // ModuleStatus, Device and Driver are restricted to device locations. BACnetObjectSource
        // above is the only other aspect that allows devices.
        defineAspect(ModuleStatus.class)
        .implementedBy(new ModuleStatusImpl())
        .atLocations(deviceType)
        .register();

        defineAspect(Device.class)
        .implementedBy(new DeviceImpl())
        .atLocations(deviceType)
        .register();

        defineAspect(Driver.class)
        .implementedBy(new DriverImpl())
        .atLocations(deviceType)
        .register();

        defineAspect(AttachedEquipment.class)
        .implementedBy(new AttachedEquipmentImpl())
        .atLocations(equipmentType)
        .register();

        // This aspect and the two after it are allowed on microblocks but not on microblock
        // components.
        defineAspect(AnalogNetworkIO.class)
        .implementedBy(new AnalogNetworkIOImpl())
        .atLocations(microblockType)
        .register();

        defineAspect(AnalogNetworkIOCollector.class)
        .implementedBy(new AnalogNetworkIOCollectorImpl())
        .atLocations(microblockType)
        .register();

        defineAspect(BinaryNetworkIO.class)
        .implementedBy(new BinaryNetworkIOImpl())
        .atLocations(microblockType)
        .register();

        // Reuses the classes registered for AnalogNetworkIO, AnalogNetworkIOCollector and
        // BinaryNetworkIO, as new separate instances. One NetworkIO definition therefore carries
        // all three implementations.
        defineAspect(NetworkIO.class)
        .implementedBy(new AnalogNetworkIOImpl(),new AnalogNetworkIOCollectorImpl(),new BinaryNetworkIOImpl())
        .atLocations(microblockType)
        .register();
        
        // TrendConfiguration comes from the directaccess package, not the add-on aspect package.
        // It is allowed on every location type except device and group.
        defineAspect(TrendConfiguration.class)
        .implementedBy(new TrendConfigurationImpl())
        .atLocations(systemType, areaType, equipmentType, microblockType, microblockComponentType)
        .register();

        // Allowed only on equipment locations.
        defineAspect(ProtocolMapping.class)
                .implementedBy(new ProtocolMappingImpl())
                .atLocations(equipmentType)
                .register();

        // Runs before ZoneApplication is declared. Its failures are caught inside the method, so
        // ZoneApplication is registered whether or not the semantic aspect loads.
        registerSemanticAspect();
        
        // Allowed only on equipment locations.
        defineAspect(ZoneApplication.class)
        	.implementedBy(new ZoneApplicationImpl())
        	.atLocations(equipmentType)
        	.register();
        
        // The custom-definition map starts empty, so AspectRegistry.getCustomDefinitionFor returns
        // null at once. Every lookup falls back to aspectDefsMap until an add-on defines a custom
        // aspect. The map is keyed by add-on name, as getCustomDefinitionFor reads it.
        return new AspectRegistry(aspectDefsMap, new ConcurrentHashMap<String, Map<Class<? extends Aspect>, AspectDefinition>>(), aspectDefinitionFactory, allowedLocationFinder);
    }

	/**
	 * Each call makes a new builder bound to the shared map, factory and finder. The cast only
	 * changes the generic type of the one factory instance and is not checked at run time.
	 */
	private <T extends Aspect> AspectDefinitionBuilder<T> defineAspect(Class<T> aspectClass) {
        return new AspectDefinitionBuilder<T>(aspectClass, aspectDefsMap, (AspectDefinitionFactory<T>) aspectDefinitionFactory, allowedLocationFinder);
    }

    @SuppressWarnings("unchecked")
    private <T extends Aspect> void registerSemanticAspect() {
    	try {
			Class<T> aspectInterfaceClass = (Class<T>) Class.forName("com.callazo.green.semantics.aspect.SemanticAspect");
			// Class.newInstance needs an accessible no-argument constructor. The single instance
			// it creates serves as the only implementation.
			T aspectImplementation = (T) Class.forName("com.callazo.green.semantics.aspect.SemanticAspectImpl").newInstance();

			// Allowed on the same five location types as TrendConfiguration.
			defineAspect(aspectInterfaceClass)
            .implementedBy(aspectImplementation)
            .atLocations(systemType, areaType, equipmentType, microblockType, microblockComponentType)
            .register();
			
		} catch (Exception e) {
			// Logged through CJProduct. create() still goes on to register ZoneApplication and
			// return the registry.
			CJProduct.logFault("Error: Unable to register SemanticAspect", e);
		}
    }

}
