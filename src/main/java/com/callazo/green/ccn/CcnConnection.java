package com.callazo.green.ccn;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.ConnectionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides access to a gateways CCN connection parameters and status.
 */
public interface CcnConnection
{

    /**
     * Restarts every connection held for this gateway, not just the CCN one, so a BACnet/IP link
     * in use is dropped as well.
     */
    void restartAllConnections();

    /**
     * The four state checks below read the current connection state; a caller should not assume
     * they are mutually exclusive without checking the implementation.
     */
    boolean isConnected();

    boolean isConnecting();

    boolean isStopped();

    boolean isDownloading();

    /**
     * Throws ConnectionException rather than returning null when the CCN/IP connection cannot be
     * obtained, so callers must handle the failure path.
     */
    CcnIPConnection getCcnIpConnection() throws ConnectionException;

    /**
     * Same contract as the CCN accessor: a failure to obtain the BACnet/IP connection surfaces as
     * ConnectionException.
     */
    BACnetIPConnection getBACnetIpConnection() throws ConnectionException;

    /**
     * Get the gateway IP address.
     *
     * @return the IP address of the gateway.
     */
    public @NotNull String getIpAddress();

    /**
     * Update this gateway IP address.
     *
     * @param ipAddress the new IP address.
     * @throws CJDataValueException if there is an error changing the setting
     */
    public void setIpAddress(@NotNull String ipAddress) throws CJDataValueException;

    /**
     * Get the gateway UDP port number.
     *
     * @return the gateway UDP port number.
     * @throws CJException if there is an error retrieving the setting
     */
    public int getPort() throws CJException;

    /**
     * Set the gateway UDP port number.
     *
     * @param port the new port number
     * @throws CJException if there is an error changing the setting
     */
    public void setPort(int port) throws CJException;

    /**
     * Unlike getIpAddress, this may fail with CJException and carries no NotNull guarantee, so
     * callers should allow for an error or an absent value.
     */
    public String getServerIpAddress() throws CJException;

    /**
     * No nullness annotation here, so whether null clears the setting depends on the
     * implementation.
     */
    public void setServerIpAddress(String serverIpAddress) throws CJException;

    /**
     * Returns the number of up/down download attempts that will be made before failing.
     *
     * @return the number of retries
     * @throws CJException if there is an error creating CJ connection object
     */
    public int getConnectionRetries() throws CJException;

    /**
     * Sets the number of attempts to be made during up/down/time sync downloads
     *
     * @param connectionRetries the gateway setting for number of connection retries
     * @throws CJException if there is an error setting
     */
    public void setConnectionRetries(int connectionRetries) throws CJException;

    /**
     * Gets CCN timeout for downloads
     *
     * @return The CCN timeout
     * @throws CJException if there is an error getting setting
     */
    public int getCommTimeout() throws CJException;

    /**
     * Sets the CCN timeout for CCN downloads
     *
     * @param commTimeout The timeout set on the given variable
     * @throws CJException if there is an error setting the variable
     */
    public void setCommTimeout(int commTimeout) throws CJException;

    /**
     * Method to get sync frequency
     *
     * @return The sync frequency in Integer form
     * @throws CJException if there is an error getting setting
     */
    public int getDoSync() throws CJException;

    /**
     * Sets the DoSync parameter (frequency of time broadcasts)
     *
     * @param doSync The DoSync parameter the user wants set
     * @throws CJException if there is an error setting the variable
     */
    public void setDoSync(int doSync) throws CJException;

    /**
     * Provides a reference to the CCN connection.
     *
     * @return The reference attribute of the CCN connection.
     */
    @Nullable String getReference();
}
