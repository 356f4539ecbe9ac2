package com.callazo.green.addonsupport.bacnet.discovery;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * This interface is used to find BACnet networks.
 * <p>
 * Instances of this interface are obtained by calling {@link com.callazo.green.addonsupport.bacnet.BACnetAccess#createNetworkDiscoverer()}.
 * <p>
 * Discover networks by calling {@link #start(NetworkDiscoveryHandler)}.
 * <p>
 * The <code>start()</code> method is non-blocking.  The set of discovered networks is updated as time goes by.
 * <p>
 * The <code>stop()</code> method halts any current discovery operation.
 * <p>
 * The <code>search()</code> method  is a single blocking operation that collects and returns data
 * that arrives within the specified timeout period.
 *
 * @see com.callazo.green.addonsupport.bacnet.BACnetAccess#createNetworkDiscoverer()
 */
public interface NetworkDiscoverer {

    /**
     * Starts a discovery process, filling the discoverer's internal set of found networks.
     *
     * @param handler Class that will receive new discoveries.  If this method is
     * called a second time while a discovery is in progress, {@code handler} will replace
     * the current handler.
     */
    void start(@NotNull NetworkDiscoveryHandler handler);

    /**
     * Stops an active search that was initiated by the {@link #start(NetworkDiscoveryHandler)}
     * method.  Does nothing if there is no search in progress.
     */
    void stop();

    /**
     * Broadcasts a <i>WhoIsRouterToNetwork</i> and returns the set of networks
     * received within the specified timeout.
     *
     * @param timeout Maximum length of time to collect responses.
     * @param timeUnit Time unit to use for {@code timeout}.
     * @return Set of networks received within the timeout period.
     * @throws java.util.concurrent.ExecutionException if there is a problem. The cause of the exception
     *  can be obtained through {@link Exception#getCause()}.  The cause will be one of
     *  these exceptions: <ul>
     *    <li>{@link java.io.IOException} if an I/O error occurs while attempting to create or
     *    send one of the discovery messages.</li>
     *   <li>{@link java.security.AccessControlException} if permission is not granted by the
     *    security manager to perform the operation.</li>
     *  </ul>
     */
    @NotNull
    List<Integer> search(long timeout, @NotNull TimeUnit timeUnit) throws ExecutionException, InterruptedException;
}
