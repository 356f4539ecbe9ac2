/*
 * Shared single instance that resolves the NAT host name or address held by IPV4NATRouting. It
 * builds an IPv4 address plus the configured port and writes the outcome back, so isNATResolved
 * and isNATInError reflect it.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.common.CJTrace;

import java.net.InetAddress;
import java.net.UnknownHostException;

class IPv4NATDnsWorker implements Runnable {
    public static final IPv4NATDnsWorker instance=new IPv4NATDnsWorker();
    private static final CJTrace trace = new CJTrace(IPv4NATDnsWorker.class);

    private IPV4NATRouting ipNatRouting = IPV4NATRouting.instance;

    @Override
    public void run() {
        try {
            byte[] resolvedNATAddress = new byte[6];
            System.arraycopy(InetAddress.getByName(ipNatRouting.getNATAddressStr()).getAddress(), 0, resolvedNATAddress, 0, 4);
            //add in the port number
            resolvedNATAddress[4] = (byte) ((ipNatRouting.getNATPort() >> 8) & 0x00ff);
            resolvedNATAddress[5] = (byte) (ipNatRouting.getNATPort() & 0x00ff);
            ipNatRouting.setNATAddress(new Address(resolvedNATAddress, null));
            // setNATResolved(true) leaves the timer alone, so resetResolveTimer follows to
            // schedule the next lookup in 60 minutes; on failure setNATResolved(false) schedules a
            // retry in 5 minutes instead.
            ipNatRouting.setNATResolved(true);
            ipNatRouting.resetResolveTimer();

            // Both paths mark the lookup as run, which is what lets isNATInError report an
            // unresolved address.
            ipNatRouting.setNATDNSLookupHasRun();
        } catch (UnknownHostException exception) {
            if (trace.on) trace.error("NAT Configuration invalid Host Name " + exception);
            ipNatRouting.setNATResolved(false);
            ipNatRouting.setNATDNSLookupHasRun();
        }
    }
}
