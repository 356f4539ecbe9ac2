package com.callazo.green.serviceframework;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to currently running services.  Includes methods for starting and stopping
 * services.
 */
public class ServiceManager {
    private final static CJTrace trace = new CJTrace(ServiceManager.class);

    /**
     * All three registries are guarded by this one lock; serviceFoundCondition is signalled
     * whenever serviceRegistry gains an entry so lookupWait and lookup(name, ms) can recheck.
     */
    private static ReentrantLock registryLock = new ReentrantLock();
    private static Condition serviceFoundCondition = registryLock.newCondition();
    private static Map<String, Service> serviceRegistry = new HashMap<String, Service>();
    private static Map<String, ServiceFactory> serviceFactoryRegistry = new HashMap<String, ServiceFactory>();
    /**
     * Filled by stop() outside registryLock and read by getShutdownStatisticsForService with no
     * lock at all.
     */
    private static Map<String, Statistics> shutdownStatistics = new HashMap<String, Statistics>();

    /**
     * For the specified service name, this function will wait indefinitely until a service of the
     * specified type is running.
     *
     * @param name the name of the service to wait for.  This name must be the fully qualified name of
     * the <code>Service</code> class.
     * @return a <code>Service</code> instance of the given type.
     * @throws InterruptedException as a result of the command
     */
    public static Service lookupWait(String name) throws InterruptedException {
        Service retVal = null;
        try {
            registryLock.lock();
            // The loop rechecks after every wakeup, because signalAll wakes every waiter whichever
            // service was added, and await may return spuriously.
            while ((retVal = lookup(name)) == null) {
                // await releases registryLock while blocked and reacquires it before returning, so
                // addService can still get in.
                serviceFoundCondition.await();
            }
        } catch (InterruptedException e) {
            throw e;
        } finally {
            registryLock.unlock();
        }
        return retVal;
    }

    /**
     * For the specified service name, this function will wait up to milliSecsToWait milliseconds until a
     * timeout occurs.
     *
     * @param serviceName  the name of the service to wait for.  This name must be the fully qualified name of
     * the <code>Service</code> class.
     * @param milliSecsToWait - the amount of time to wait for the services RequestProcessor object
     * @return a <code>RequestProcessor</code> instance of the running service or null if the service
     *         timed out.
     * @throws InterruptedException as a result of the command
     */
    public static RequestProcessor lookupProcessor(String serviceName, long milliSecsToWait) throws InterruptedException {
        Service serviceInstance =  lookup(serviceName, milliSecsToWait);
        if (serviceInstance != null) return serviceInstance.getRequestProcessor();
        return null;
    }

    /**
     * For the specified service name, this function will return the named
     * Service object if present.
     *
     * @param serviceName  the name of the service to wait for.  This name must be the fully qualified name of
     * the <code>Service</code> class.
     * @return a <code>RequestProcessor</code> instance of the running service or null if the service isn't found
     */
    public static RequestProcessor lookupProcessor(String serviceName) {
        Service serviceInstance = lookup(serviceName);
        if (serviceInstance != null) return serviceInstance.getRequestProcessor();
        return null;
    }

    /**
     * For the specified service name, this function will wait up to milliSecsToWait milliseconds until a
     * timeout occurs.
     *
     * @param name the name of the service to wait for.  This name must be the fully qualified name of
     * the <code>Service</code> class.
     * @param milliSecsToWait - the amount of time to wait for the service
     * @return a <code>Service</code> instance of the running service or null if the service
     *         timed out.
     * @throws InterruptedException as a result of the command
     */
    public static Service lookup(String name, long milliSecsToWait) throws InterruptedException {
        Service retVal = null;
        try {
            registryLock.lock();
            // A zero or negative wait makes this a single non-blocking check, since the loop
            // breaks before awaiting.
            long nanosLeft = TimeUnit.MILLISECONDS.toNanos(milliSecsToWait);
            while ((retVal = lookup(name)) == null) {
                if (nanosLeft <= 0L) {
                    break;
                }
                // awaitNanos returns the time still left, so repeated wakeups for other services
                // do not extend the total wait beyond milliSecsToWait.
                nanosLeft = serviceFoundCondition.awaitNanos(nanosLeft);
            }
        } catch (InterruptedException e) {
            throw e;
        } finally {
            registryLock.unlock();
        }
        return retVal;
    }

    /**
     * For the specified service name, this function will return the named
     * Service object if present.
     *
     * @param name the name of the service to wait for.  This name must be the fully qualified name of
     * the <code>Service</code> class.
     * @return a <code>Service</code> instance of the running service or null if the service isnt found
     */
    public static Service lookup(String name) {
        try {
            // The lock is reentrant, so the timed and untimed waits can call this while already
            // holding it.
            registryLock.lock();
            return serviceRegistry.get(name);
        } finally {
            registryLock.unlock();
        }
    }

    /**
     * Used to check if a Service is running based on a serviceName..
     *
     * @param name the name of the service to wait for.  This name must be the fully qualified name of
     * the <code>Service</code> class.
     * @return true if the service exists, and it is in the RUNNING state, false otherwise
     */
    public static boolean isServiceRunning(String name) {
        Service service = lookup(name);
        // A registered service may still be in another state, for example while starting, so
        // presence alone is not enough.
        return service != null && (service.getState().get() == ServiceState.RUNNING);
    }

    /**
     * This will add a service to the Registy of services.  This is useful when a Service is already
     * running and we want to register it in the serviceRegistry map.
     *
     * This will only be added to the map.  It will not create the required threads for this service
     * and it will not start the service's thread group.
     *
     * @param serviceName - the name of the service
     * @param service - the service instance
     */
    protected static void addService(String serviceName, Service service) {
        try {
            registryLock.lock();
            // A second service under the same name replaces the first in the map.
            serviceRegistry.put(serviceName, service);
            // Notify the waiting threads that a service has changed the serviceRegistry map
            serviceFoundCondition.signalAll();
        } finally {
            registryLock.unlock();
        }
    }

    /**
     * Will create a new service based on the ServiceFactory instance passed as a parameter.
     *
     * This method will create and start a thread for the Service's threadgroup.
     * @param componentFactory the factory used for the requested service
     * @return a <code>Service</code> instance of the newly created service
     */
    public static Service addService(@NotNull ServiceFactory componentFactory) {
        Service newService = null;
        // A factory that is not startable yields null and nothing is registered.
        if (componentFactory.isStartable()) {
            try {
                // Everything below runs under registryLock, so waiters woken by the signal inside
                // addService cannot see the registry until startup() has returned.
                registryLock.lock();
                // Create a new service and add it to our registry
                newService = new ServiceImpl(componentFactory);
                // Registering before initStatistics and startup means that, if startup throws, the
                // service stays in both registries.
                addService(newService.getName(), newService);
                serviceFactoryRegistry.put(newService.getName(), componentFactory);

                // Start the statistics that are used for this service.
                newService.initStatistics();
                newService.getRequestProcessor().initialize();
                newService.startup();
            } finally {
                registryLock.unlock();
            }
        }
        return newService;
    }

    /**
     * Will create a new service based on the ServiceFactory instance passed as a parameter.
     *
     * The start method will create and start a thread for the Service's threadgroup.
     * @param componentFactory the factory used for the requested service
     * @return a <code>Service</code> instance of the newly created service
     */
    public static Service start(ServiceFactory componentFactory) {
        return addService(componentFactory);
    }

    /**
     * Will stop a running service.
     *
     * @param serviceName the name of the service. This name must be the fully qualified name of
     * the <code>Service</code> class.
     */
    public static void stop(String serviceName) {
        Service service = null;
        try {
            registryLock.lock();
            // Only the removal happens under the lock; the statistics capture and shutdown below
            // run after it is released.
            service = serviceRegistry.remove(serviceName);
            if (service != null) {
                serviceFactoryRegistry.remove(serviceName);
            }
        } finally {
            registryLock.unlock();
        }
        if (service != null) {
            Statistics stat = service.getStatistics();
            // Register the statistics for this service
            shutdownStatistics.put(serviceName, stat);
            service.shutdown();
        }
    }

    /**
     * Restarting a service is not supported.
     *
     * @param serviceName the name of the service. This name must be the fully qualified name of
     * the <code>Service</code> class.
     */
    public static void restart(String serviceName) {
        throw new UnsupportedOperationException();
    }

    /**
     * Will return all the services registered with the service manager.
     *
     * @return a sorted <code>List</code> of services
     */
    public List<Service> getSortedServices() {
        List<Service> serviceList;
        try {
            registryLock.lock();
            serviceList = new ArrayList<Service>(serviceRegistry.values());
        } finally {
            registryLock.unlock();
        }
        // Sorting the snapshot outside the lock keeps the lock hold short; the order is by service
        // name.
        Collections.sort(serviceList,new Comparator<Service>() {
            @Override
            public int compare(Service s1, Service s2) {
                return s1.getName().compareTo(s2.getName());
            }
        });
        return serviceList;
    }

    public static Statistics getShutdownStatisticsForService(String serviceName) {
        return shutdownStatistics.get(serviceName);
    }

    public static void notifyFault(String serviceName, Throwable e) {
    }

}
