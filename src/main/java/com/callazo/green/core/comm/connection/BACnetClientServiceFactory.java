package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.core.main.CoreServiceErrorHandler;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceFactory;

/**
 * Builds the worker pieces for a BACnet client service, and every request processor it creates
 * shares the one protocol given to the constructor.
 */
public class BACnetClientServiceFactory extends ServiceFactory
{
  protected BACnetProtocol myProtocol = null;

  /**
   * Constructs a new {@link ServiceFactory} using the specified parameters.
   *
   * @param serviceName        the name of the service
   * @param maxThreadLimit     the size of the worker pool
   * @param myProtocol         the BACnet protocol used by the request processors
   */
  public BACnetClientServiceFactory(final String serviceName, final int maxThreadLimit, BACnetProtocol myProtocol)
  {
    super(serviceName, maxThreadLimit);
    this.myProtocol = myProtocol;
  }

  /**
   * Creates a new {@link RequestProcessor} to process requests submitted to the
   * service provided by this {@code ServiceFactory}.
   *
   * @return a new {@code RequestProcessor}
   */
    @Override
    public RequestProcessor createRequestProcessor()
    {
        // Each call makes a new processor, but all of them wrap the same protocol instance, so
        // protocol state is shared across worker threads.
        return new BACnetClientRequestProcessor(myProtocol);
    }

    /**
   * Creates and new {@link SemaphoreRequestSelector} to handle the specific requirements
   * of the request type of the service provided by this {@code ServiceFactory}.
   *
   * @return a new {@code SemaphoreRequestSelector}
   */
    @Override
  public SemaphoreRequestSelector createRequestSelector()
  {
    // A fresh selector per call, so selectors share no state across service instances.
    return new BACnetIPSemaphore();
  }

  /**
   * Construct an error handler to handle and respond to errors that might occur
   * during service request processing.
   * @return an error handler for the service
   */
    @Override
  public Service.ErrorHandler createErrorHandler()
  {
    return new CoreServiceErrorHandler();
  }
 
}
