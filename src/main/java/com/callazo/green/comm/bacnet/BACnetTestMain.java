/*
 * Manual test harness that brings up a BACnet/IP protocol stack and a client service, fires
 * several asynchronous property reads, waits for the client queue to drain and then shuts
 * everything down. main installs a trace listener, builds the data link and protocol, and
 * registers a client service whose factory creates BACnetClientRequestProcessor instances. The
 * queued requests report back through BACnetClientServiceCallback, which dumps each successful
 * reply buffer.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetRemoteDeviceMgtContainer;
import com.callazo.green.comm.bacnet.service.BACnetServerRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.CommTimer;
import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallbackImpl;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.Date;
import java.util.Properties;

public class BACnetTestMain {

	/**
	 * These fields are shared across main's steps, and each new read reassigns propContainer and
	 * serviceReq.
	 */
	static BACnetPropertyContainer propContainer;
	static BACnetFileContainer fileContainer;
	static BACnetRemoteDeviceMgtContainer remoteContainer;
	static BACnetReadRangeContainer readContainer;
	static BACnetServiceRequest serviceReq;
	private final static CJTrace trace = new CJTrace(BACnetTestMain.class);

	public static void main(String [] args) {
		CommTimer t = new CommTimer();
// Raises the trace filter to VERBOSE before init. The listener added next prints trace lines and
// stack traces to standard output, but only while this class's own trace is on.
CJTrace.applyFilter(null, CJTrace.VERBOSE);CJTrace.init();
CJTrace.addListener(new CJTrace.Listener() {
	public void handleTrace(CJTrace o, Date d, boolean isError, String s, Throwable t) {
		if(trace.on) {
			System.out.println(o.getClassName() + " " + s);
			if(t != null)
				t.printStackTrace();
		}
	}
});
		BACnetClientServiceCallback theCallback = new BACnetClientServiceCallback();
		try {
			byte newAddress[] = {(byte)192, (byte)168, 1, 101};
			BACnetAddress myAddress = new BACnetAddress(0, newAddress);
			// 47808 is the standard BACnet/IP UDP port, and the link is bound to the local address
			// built just above.
			BACnetDataLinkIP dataLink = new BACnetDataLinkIP(47808, myAddress);
			
			// create protocols (using defaults)
			BACnetProtocol protocol = new BACnetProtocol(new CJNamedIntValue("timeout", 1000),new CJNamedIntValue("retries",3));
			
			// start protocols
			protocol.start("testConn", dataLink, "testServer", 99, 888, false, false, true);

			// Create the client service & start it up
			BACnetClientServiceFactory theClient = new BACnetClientServiceFactory("testClient",1,protocol);
			
			Properties p = new Properties();
			p.put("service.BACNETCLIENT.deviceinstance","1999");
			p.put("service.BACNETCLIENT.name","BACnet Client Service");
			p.put("service.BACNETSERVER.name","BACnet Server Service");
			p.put("service.BACNETCLIENT.timeout","60");			
			// Registers the client under "testClient", the name that every later lookup and the
			// final stop use.
			ServiceManager.addService(theClient);
		}catch (CommException e) {
			// A CommException during setup aborts the test before any request is queued.
			e.printStackTrace();
			return;
		}
		
		try {
			// Gives the started protocol and service a second before any requests are queued.
			Thread.sleep(1000);
		} catch(InterruptedException ex) {}
		
		try {
			// Both reads use the same device and object ids, property 77, index -1 and priority
			// -1. putAsyncRequest returns at once, and the result arrives later at theCallback.
			propContainer = new BACnetPropertyContainer("DEV:4000", "DEV:4000",  77, -1, -1);
			propContainer.setType(407);
			serviceReq = new BACnetServiceRequest(101,
												20,
												propContainer,
												theCallback);
			ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
			
			propContainer = new BACnetPropertyContainer("DEV:4000", "DEV:4000",  77, -1, -1);
			propContainer.setType(407);
			serviceReq = new BACnetServiceRequest(101,
												20,
												propContainer,
												theCallback);
			ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
			
			
			
			
			// The same request object is queued five more times, so one request instance sits in
			// the queue several times.
			ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
			ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
			ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
			ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
			ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
		} catch(CJServiceException ex) {
			// Lookup or queueing failures are traced, and the test still goes on to wait and shut
			// down.
			if(trace.general) trace.error("CJServiceException thrown " + ex);
		}
		
		if(trace.verbose) trace.info("Main: Test terminating");

		// Polls the client's queue size every 500 ms and ignores interrupts, so this loop runs for
		// as long as the queue stays non-empty.
		while(ServiceManager.lookup("testClient").getQueueSize() > 0) {
			System.out.println("waiting...");
			try {
				Thread.sleep(500);
			} catch(InterruptedException ex) {
				
			}
		}
		
		if(trace.verbose) trace.info("Client Shutdown");
		// Stops the client first, then "testServer", the server name given to protocol.start.
		ServiceManager.stop("testClient");
		if(trace.verbose) trace.info("Server Shutdown");
		ServiceManager.stop("testServer");
		if(trace.verbose) trace.info("Main: Time elapsed = " + t.elapsed());
		// Ends the JVM even if service threads are still running.
		System.exit(0);
	}
	
	/**
	 * Need an implementation of the Server Service factory
	 */
	private static class BACnetServerServiceFactory extends ServiceFactory
	{
		/**
		 * The event consumer and flag are handed unchanged to each BACnetServerRequestProcessor
		 * this factory creates.
		 */
		protected IEventConsumer ec;
		protected boolean fieldEventsDisabled;
		
		public BACnetServerServiceFactory(String serviceName, int workerPoolSize, IEventConsumer ec, boolean eventsDisabled)
		{
			super(serviceName,workerPoolSize);
			this.ec = ec;
			this.fieldEventsDisabled = eventsDisabled;
		}
		
		public RequestProcessor createRequestProcessor()
		{
			return new BACnetServerRequestProcessor(ec, fieldEventsDisabled);
		}
	}
	
	/**
	 * Need an implementation of the Client Service Factory
	 */
	private static class BACnetClientServiceFactory extends ServiceFactory
	{
		/**
		 * Every processor created by this factory shares this one protocol instance.
		 */
		protected BACnetProtocol myProtocol = null;
		
		public BACnetClientServiceFactory(String serviceName, int workerPoolSize, BACnetProtocol myProtocol)
		{
			super(serviceName,workerPoolSize);
			this.myProtocol = myProtocol;
		}
		
		public RequestProcessor createRequestProcessor()
		{
			return new BACnetClientRequestProcessor(myProtocol);
		}
	}
	
	/**
	 * Need an implementation of the ServiceCallback
	 */
	private static class BACnetClientServiceCallback extends CJServiceCallbackImpl
	{
		public BACnetClientServiceCallback()
		{
			super();
		}
		
		@Override
		public void serviceCompleted(CJServiceRequest originalRequest)
		{
			if(trace.detail) trace.info("Result: " + originalRequest);
			if(!originalRequest.failed()) {
				// args is cast to BACnetContainer, and all requests queued in main carry a
				// BACnetPropertyContainer.
				Buffer bbuffer = ((BACnetContainer)originalRequest.getArgs()).getBuffer();
				bbuffer.debugDump("Service results: ");	
			}
			super.serviceCompleted(originalRequest);
		}
	}
}
