package com.callazo.green.ccn;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CcnException;

/**
 * This is an internal interface and should not be use by applications or modules. APIs may change unexpectedly.
 */
public interface CcnNetworkCreator
    {

        /**
        * Ensures a CCN network exists for the site used to create this CCN creator. If a network was not previously
        * present for this site, one will be created. If a CCN network could not be created, an exception is thrown.
        * This method in no way loads a gateway definition into an existing CCN network if none was present.
        *
        * @return returns the newly created CCN network or, if network already existed, it returns that existing
        * network.
        */
        CcnNetwork ensureCcnNetwork();

        /**
         * Loads the site's gateway definition node from the CCN site into this network. If a PRIMARY gateway was
         * previously loaded into the network, it will be deleted and a new gateway loaded in its place.
         * <p>
         * If there is no PRIMARY gateway defined in the site's gateway-less network, this method behaves as
         * if it was not called with no impact to the database.
         *
         * @throws CcnException if the gateway data is not valid or some other problem creating the gateway occurs.
         */
        void loadGateway() throws CcnException;


        /**
         * Create a new embedded gateway definition node in this network. If an embedded gateway was
         * previously defined for this gateway, this embedded gateway definition will replace it.
         * <p>
         * If an embedded gateway was configured at the default CCN address, it is recommended that "BASE" be
         * passed for the address argument as this value will be resolved to whatever the default address is at
         * this point in time (if the embedded default address should ever change in the future, "BASE" will
         * continue to refer to the latest default address).
         *
         *
         * @param address  address of the embedded gateway or "BASE" if configured at default address
         * @param ipAddress the IP address of the embedded gateway
         * @throws CcnException if the gateway data is not valid or some other problem creating the ccn occurs.
         */
        CcnGateway createEmbeddedGateway(CcnAddress address, String ipAddress) throws CcnException;
    }
