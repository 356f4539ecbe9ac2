package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Single shared holder of the IPv4 NAT settings and the resolved NAT address and port.
 */
public class IPV4NATRouting {
    public static final IPV4NATRouting instance = new IPV4NATRouting();
    private static final CJTrace trace = new CJTrace(IPV4NATRouting.class);

    /**
     * Starts at zero so the first isNATResolved call triggers a lookup.
     */
    protected CJTimer resolve_timer = new CJTimer(0L, TimeUnit.MINUTES);
    protected static final int NAT_ADDRESS_RESOLVE_TIMER = 60;
    protected static final int NAT_ADDRESS_FAST_RESOLVE_TIMER = 5;

    //IP V4 NAT Routing
    // Do not change order or values as these are in the config xml as Ordinal value
    private enum NATAddressType {none, hostIpAddress, hostName}
    private boolean natEnabled = false;
    private NATAddressType natAddressType;
    private String natAddressStr;
    private Address natAddress;
    private int natPort;
    private boolean natAddressResolved = false;
    private boolean natDNSLookupRun = false;

    /**
     * One worker thread, so NAT lookups run one at a time, in the order queued.
     */
    private ExecutorService natDNSExecutor = Executors.newFixedThreadPool(NAT_WORKER_THREAD_COUNT);
    private static final int NAT_WORKER_THREAD_COUNT = 1;
    private IPv4NATDnsWorker ipv4NATDnsWorker;


    private IPV4NATRouting() { //private constructor to lock down this as singleton
    }

    /**
     * Type is an ordinal of NATAddressType; a value outside 0..2 throws
     * ArrayIndexOutOfBoundsException before the default branch is reached.
     */
    public void setupNatConfiguration(boolean natState, int type, String address, int port) {
        natEnabled = natState;
        natAddressType = NATAddressType.values()[type];
        natAddressStr = address;
        natPort = port;
        // Clears resolve state so isNATInError stays false until the new lookup has run.
        natAddressResolved = false;
        natDNSLookupRun = false;
        resolve_timer.set(0L);
        // The worker is set before the switch because resolving queues it right away.
        this.ipv4NATDnsWorker = IPv4NATDnsWorker.instance;

        switch (natAddressType) {
            case none:
                natAddress = new Address();
                natAddressStr = "";
                natPort = 0;
                break;
            case hostIpAddress: // using the host address mode as host name and will let InetAddress sort out this
            case hostName:
                // Resolution runs on the executor, so natAddress is not yet set when this method
                // returns.
                resolveNATAddressHostName();
                break;
            default:
                //just in case something went wrong somehow
                natAddressType = NATAddressType.none;
                natAddress = new Address();
                natAddressStr = "";
                natPort = 0;
                if (trace.on) trace.error("NAT Configuration invalid - invalid type provided");
                break;
        }
    }

    public Address getNATAddress() {
        return natAddress;
    }

    public String getNATAddressStr() {
        return natAddressStr;
    }

    public void setNATAddress(Address address) {
        this.natAddress = address;
    }

    public int getNATPort() {
        return natPort;
    }

    public boolean isNATEnabled() {
        return natEnabled;
    }

    /**
     * In error when enabled with type none, or when a lookup has run and failed.
     */
    public boolean isNATInError() {
        //can't have nat enabled and no none set or if we have tried to resolve the address and its not right
        return natEnabled && (natAddressType == NATAddressType.none || (natDNSLookupRun && !natAddressResolved));
    }

    /**
     * An expired timer queues a new lookup, but this call still returns the state from before it.
     */
    public boolean isNATResolved() {
        if (resolve_timer.expired()) resolveNATAddressHostName();
        return natAddressResolved;
    }

    public void setNATDNSLookupHasRun() {
        natDNSLookupRun = true;
    }

    public void resetResolveTimer() {
        resolve_timer.set(NAT_ADDRESS_RESOLVE_TIMER, TimeUnit.MINUTES);
    }

    /**
     * A failed lookup rearms the timer at 5 minutes instead of 60, so retries come sooner.
     */
    public void setNATResolved(boolean state) {
        this.natAddressResolved = state;
        if (!natAddressResolved) resolve_timer.set(NAT_ADDRESS_FAST_RESOLVE_TIMER, TimeUnit.MINUTES);
    }

    private void resolveNATAddressHostName() {
        natDNSExecutor.execute(this.ipv4NATDnsWorker);
    }

}
