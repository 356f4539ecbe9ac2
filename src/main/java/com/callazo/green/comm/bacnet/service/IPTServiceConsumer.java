/*
 * A private-transfer handler implements this contract to register with the stack: it reports its
 * service number, processes a received packet and says whether to use a dead list. The remote
 * airflow discovery response and the CCN handshake constants share the value 12.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

/**
 * Each processor must implement this interface to be registered
 * with the stack.
 */
public interface IPTServiceConsumer {
    static final int SERVICE_NUM_READ_FILE_MULTI = 13;
    static final int SERVICE_NUM_G5_READ_PROPERTY =20;
    static final int SERVICE_NUM_G5_WRITE_PROPERTY = 21;
    static final int SERVICE_NUM_FWEX_UPGRADE_COMMAND = 22;
    static final int SERVICE_NUM_BBMD_CONFIG_TUNNEL = 30;
    static final int SERVICE_NUM_UNSIGNED_TEST = 31;
    static final int SERVICE_NUM_SEGMENTATION_TEST = 50;
    static final int SERVUCE_NUM_IPCONFIG = 2;

    static final int SERVICE_NUM_REMOTE_AIRFLOW_DISCOVERY_RESPONSE = 12;
    static final int SERVICE_NUM_AIRFLOW_DISCOVERY = 9;
    static final int SERVICE_NUM_REMOTE_AIRFLOW_DISCOVERY_REQUEST = 11;
    static final int SERVICE_NUM_HTTPPROXY_SERVICE = 10;

    static final int SERVICE_NUM_COLOR_CACHE = 6;
    static final int SERVICE_NUM_CCN_HANDSHAKE_SERVICE_NUMBER = 12;


    int getServiceNumber();
    void process(BACnetPacket packet);
    boolean useDeadList();
    
}
