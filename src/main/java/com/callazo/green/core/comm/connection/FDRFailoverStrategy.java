/*
 * Registers this node as a BACnet foreign device with one of two BBMD addresses, a primary and an
 * alternate, read as database paths from the connection node. setup resolves both paths into
 * bbmdAddresses, primary first, and records each address's path in addressPathMap so later status
 * checks can find the device node again. register walks the list and registers with the first
 * address whose device reports active, then schedules checkFDRrunnable. That check keeps polling
 * the current address and, once it stops being active, re-registers starting after it. setup must
 * run before register, and register sets the connection the periodic check later uses.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Foreign device strategy with two addresses. Try primary address
 * until it fails, then try alternate address.
 */
public class FDRFailoverStrategy extends FDRBaseStrategy implements BroadcastStrategy
{
    private final static CJTrace trace = new CJTrace(FDRFailoverStrategy.class);
    /**
     * Connection last passed to register or unregister; the timed check reuses it for status
     * queries and re-registration.
     */
    private BACnetIPConnectionBase myConnection;
    private List<Address> bbmdAddresses;
    /**
     * Maps each BBMD address back to the database path it was resolved from, because
     * isAddressActive needs the device node, not just the address.
     */
    private Map<Address,String> addressPathMap;
    /**
     * Address currently registered with: the primary right after setup, and null after every
     * address has failed.
     */
    private Address currentAddress;

    /**
     * Periodic check on currentAddress: while it is active it reschedules itself with 300;
     * otherwise it re-registers starting after the current address, and logs without rethrowing if
     * that fails too.
     */
    private TimedEvent checkFDRrunnable = new TimedEvent()
    {
        public String getName()
        {
            return "Checking whether device at " + currentAddress.toString(MediaType.BACNET_IP) + " is active";
        }

        public void run()
        {
            if (isAddressActive(currentAddress))
                reschedule(300);
            else
                try
                {
                    // Passing currentAddress as oldAddress makes the search skip it: with
                    // [primary, alternate] and the primary current only the alternate is tried,
                    // and with the alternate current only the primary.
                    register(myConnection, currentAddress);  // loop through list to find another active BBMD
                }
                catch (CJException e)
                {
                    final String warning = "Foreign device registration failed. Communication may fail for both primary and alternate addresses."
                            + "  Make sure both devices are configured to be BBMDs and then try again.";
                    if (trace.general)
                        trace.error(warning);
                    ErrorManager.logError(4903, warning);
                }
        }
    };
    FDRFailoverStrategy()
    {
        bbmdAddresses = new ArrayList<>();
        addressPathMap = new HashMap<>();
    }

    /**
     * Returns the internal list itself, not a copy, so any change the caller makes alters the
     * order register uses.
     */
    List<Address> getBbmdAddresses()
    {
        return bbmdAddresses;
    }

    /**
     * @param connectionNode CoreNode representing this connection
     * @throws ConnectionException if either contained address references are invalid
     */
    @Override
    public void setup(CoreNode connectionNode) throws ConnectionException
    {
        // The primary path is first, so index 0 is the primary address; if either path fails to
        // resolve, an exception leaves setup before currentAddress is set.
        buildAddressList(connectionNode, retrievePaths(connectionNode));
        currentAddress = bbmdAddresses.get(0);
    }

    @Override
    public void register(BACnetIPConnectionBase connection) throws CJException
    {
        // A null oldAddress makes getAddressList return the full list in stored order.
        register(connection, null); // start with the primary address
    }

    /**
     * Tries each candidate in turn, skipping any whose device is not active and any whose
     * registration throws a CommException. The first success becomes currentAddress, restarts the
     * check and broadcasts I-Am; if none succeeds, the state is cleared and a CommException with
     * code 4903 is thrown.
     */
    public void register(BACnetIPConnectionBase connection, Address oldAddress) throws CJException
    {
        // Stored before the loop so the timed check and isAddressActive query through this
        // connection.
        myConnection = connection;
        /* loop through to see which BBMD is active */
        for (Address address : getAddressList(oldAddress))
        {
            if (isAddressActive(address))
            {
                try
                {
                    // The registration interval comes from the connection's
                    // BACNET_REGISTERFD_INTERVAL tuning parameter.
                    buildBBMDHelper(connection).registerAsForeignDevice(address, myConnection.getTuningParameter(TuningParameter.BACNET_REGISTERFD_INTERVAL).getValue());
                    currentAddress = address;
                    // Scheduling here also covers re-registration from the timed check, since its
                    // run method calls back into this method.
                    checkFDRrunnable.schedule(300);
                    BACnetConnection.sendIAmBroadcast(connection);
                    return;
                }
                catch (CommException ignored)
                {}
            }
        }
        // Reached only when no address registered; clearing currentAddress makes getCurrentAddress
        // return null and isAddressActive(null) return false.
        currentAddress = null;
        // Guarded because on a first register the check may never have been scheduled.
        if (checkFDRrunnable.isScheduled())
            checkFDRrunnable.unschedule();
        final String warning = "Foreign device registration failed. Communication may fail for both primary and alternate addresses."
                + "  Make sure both devices are configured to be BBMDs and then try again.";
        if (trace.general)
            trace.error(warning);
        ErrorManager.logError(4903, warning);
        throw new CommException(4903, warning);
    }

    /**
     * If no address in the list matches the provided oldAddress, return the same list. Otherwise, return a list with
     * the element after this offset moved to the top and the rest following, leaving out oldAddress itself.  For
     * example, in a three element list, if the second address (index 1) matches, the resulting address list will
     * contain indices 2,0.
     * @param oldAddress the address to look for
     * @return address list with index following oldAddress moved to the top
     */
    private List<Address> getAddressList(Address oldAddress)
    {
        if(oldAddress == null)
            return bbmdAddresses;

        int oldIndex = bbmdAddresses.indexOf(oldAddress);
        // An address not in the list falls back to the full list in stored order.
        if (oldIndex < 0)
            return bbmdAddresses;
        // With oldAddress at the last index the first loop adds nothing, so for [primary,
        // alternate] and the alternate the result is just [primary]; a one-element list gives an
        // empty list, and register then fails at once.
        List<Address> newList = new ArrayList<>();
        for (int index = oldIndex + 1; index < bbmdAddresses.size(); index++)
            newList.add(bbmdAddresses.get(index));
        for (int index = 0; index < oldIndex; index++)
            newList.add(bbmdAddresses.get(index));
        return newList;
    }


    @Override
    public void unregister(BACnetIPConnectionBase connection)
    {
        myConnection = connection;
        // Unscheduled first so the timed check does not re-register after the deletions below.
        checkFDRrunnable.unschedule();
        
        // Deletes the registration at every configured address, not only currentAddress; a failure
        // is only traced and the loop goes on to the next address.
        for(Address address : bbmdAddresses)
        {
            try
            {
                buildBBMDHelper(connection).deleteForeignDevice(address);
            }
            catch(CommException e)
            {
                if(trace.general)
                    trace.error("Could not delete foreign device registration for "+address.toString(MediaType.BACNET_IP), e);
            }
        }
    }

    @Override
    public Address getCurrentAddress()
    {
        return currentAddress;
    }

    @Override
    public boolean supportsForeignRegistration()
    {
        return true;
    }

    @NotNull
    private List<String> retrievePaths(CoreNode connectionNode) throws ConnectionException
    {
        List<String> paths = new ArrayList<>();
        try
        {
            // Adding the primary path first is what makes bbmdAddresses.get(0) the primary.
            paths.add(connectionNode.getChild("register_with_device").getValueString());
        }
        catch (CoreNotFoundException e)
        {
            throw new ConnectionException("Can't locate primary foreign device setup information for this connection.  " +
                    "Check that database contains all expected nodes. " + connectionNode);
        }
        try
        {
            // A missing alternate node is a hard failure here, unlike an alternate path that later
            // fails to resolve to a valid address.
            paths.add(connectionNode.getChild("register_with_alt_device").getValueString());
        }
        catch (CoreNotFoundException e)
        {
            throw new ConnectionException("Can't locate alternate foreign device setup information for this connection.  " +
                    "Check that database contains all expected nodes. " + connectionNode);
        }
        return paths;
    }

    private void buildAddressList(CoreNode connectionNode, List<String> paths) throws ConnectionException
    {
        for(String path : paths)
        {
            try
            {
                // Each path is evaluated relative to the connection node; address and path are
                // stored together so the list and addressPathMap stay in step.
                CoreNode node = connectionNode.evalToNode(path);
                Address address = getValidAddress(connectionNode, node);
                bbmdAddresses.add(address);
                addressPathMap.put(address, path);
            }
            catch (CoreExpressionException e)
            {
                throw new ConnectionException("Path of selected node " + path + " is invalid.  You" +
                        " may need to select your foreign device again on the connection page.");
            }
            catch (CoreNotFoundException e)
            {
                throw new ConnectionException("Cannot get IP address for " + path + ". Error was " + e);
            }
            catch (ConnectionException e)
            {
                // The path is compared as text with the primary, ignoring case, so an alternate
                // path equal to the primary is treated as primary and its error rethrown.
                if (path.equalsIgnoreCase(paths.get(0))) // throw exception for primary address
                    throw e;
                // otherwise, signal a fallback to the single strategy
                throw new AlternateCommunicationException("alternate address not valid; revert to single strategy");
            }
        }
    }
    /**
     * Active means the device node reached through the address's stored path reports status 0
     * through broadcastStrategyHelper; a CJException while opening the session, resolving the path
     * or querying counts as inactive.
     */
    private boolean isAddressActive(Address address)
    {
        if (address == null) // avoid potential NullPointerException from downwind calls
            return false;
        CoreDataSession cds = null;
        try
        {
            // Each check opens its own session, closed in finally whether the check succeeds or
            // throws.
            cds = buildCoreDataSession();
            String path = addressPathMap.get(address);
            // The path is evaluated from the database root here, whereas setup evaluated it from
            // the connection node.
            CoreBACnetHWDevice router = (CoreBACnetHWDevice) cds.getRoot().evalToNode(path);
            return broadcastStrategyHelper.getStatus(myConnection, router) == 0;
        }
        catch (CJException ignored)
        {}
        finally
        {
            if (cds != null)
                cds.close();
        }
        return false;
    }

    /**
     * Reports whether the timed check is pending, which is true after a successful register and
     * false after all addresses failed.
     */
    boolean isScheduled()
    {
        return checkFDRrunnable.isScheduled();
    }

    /**
     * isAddressActive obtains sessions only through this method and closes each one itself.
     */
    CoreDataSession buildCoreDataSession() throws CoreDatabaseException
    {
        return CoreDataSession.open();
    }
}
