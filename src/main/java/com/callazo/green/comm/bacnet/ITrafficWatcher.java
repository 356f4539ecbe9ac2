/*
 * Contract for watching traffic: start_watcher begins, watch_packet receives a packet with its
 * remote and local addresses, end_watcher stops.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;

import java.io.IOException;

public interface ITrafficWatcher {
    void start_watcher() throws IOException;
    void watch_packet(Address remote, Address local, Packet packet);
    void end_watcher();
}
