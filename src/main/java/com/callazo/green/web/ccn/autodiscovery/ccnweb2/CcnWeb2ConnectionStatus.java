/*
 * Reports the state of a site's CCN connection as a status key string. getStatusKey builds a
 * CcnNetwork for the site through a CcnFactory, either the shared instance or one passed in, and
 * maps the connection's flags or lookup failures to one of the constants. An empty key means
 * connected, and isConnected relies on that.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

import org.jetbrains.annotations.NotNull;

public class CcnWeb2ConnectionStatus {
    /**
     * Kept empty so isConnected can test for connection with isEmpty; every other status is a
     * non-empty constant.
     */
    public static final String STATUS_CONNECTED = "";
    public static final String STATUS_CONNECTING = "Bad_Comm_State_Message_Connecting";
    public static final String STATUS_IN_USE_DOWNLOADING = "Bad_Comm_State_Message_In_Use_Downloading";
    public static final String STATUS_STOPPED = "Bad_Comm_State_Message_Stopped";
    public static final String STATUS_NOT_AVAIL = "Bad_Comm_State_Message_Not_Avail";
    public static final String STATUS_INVALID_CONNECTION = "Bad_Comm_State_Message_Invalid_Connection";
    public static final String STATUS_DATABASE_IRREGULARITY = "Bad_Comm_State_Message_Database_Irregularity";

    CoreSiteNode site;
    CcnFactory factory;

    public CcnWeb2ConnectionStatus(CoreSiteNode site) {
        this.site = site;
        factory = CcnFactory.instance();
    }
    /**
     * Lets a caller supply its own factory, such as a test double, instead of the shared instance.
     */
    public CcnWeb2ConnectionStatus(CoreSiteNode site, CcnFactory factory) {
        this.site = site;
        this.factory = factory;
    }

    @NotNull
    public String getStatusKey(){

        // We will check the state of the connection such and return the appropriate message.
        try {

            CcnNetwork ccnNetwork;
            // A network is created on every call, so each status check reads the current
            // connection.
            ccnNetwork = factory.createCcnNetwork(site);

            CcnConnection ccnConnection = ccnNetwork.getCcnConnection();

            // Downloading is tested first, so a connection that is both downloading and connected
            // reports in use, not connected.
            if (ccnConnection.isDownloading()){
                return STATUS_IN_USE_DOWNLOADING;
            } else if (ccnConnection.isConnected()) {
                return STATUS_CONNECTED;
            } else if (ccnConnection.isConnecting()) {
                return STATUS_CONNECTING;
            } else if (ccnConnection.isDownloading()) {
                return STATUS_IN_USE_DOWNLOADING;
            } else if (ccnConnection.isStopped()) {
                return STATUS_STOPPED;
            } else {
                return STATUS_NOT_AVAIL;
            }

        } catch (CoreNotFoundException e) {
            return STATUS_INVALID_CONNECTION;
        }  catch (CJRuntimeException e) {
            return STATUS_DATABASE_IRREGULARITY;
        }
    }

    public boolean isConnected(){
        // True only for the connected case; any failure or other state gives false.
        return getStatusKey().isEmpty();
    }

}
