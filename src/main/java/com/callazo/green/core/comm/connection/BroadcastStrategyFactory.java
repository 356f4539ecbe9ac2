/*
 * Chooses and sets up the BroadcastStrategy for a connection from the string in its
 * "foreign_device" child node. "local" gives an FDRBaseStrategy, "force" a failover or single FDR
 * strategy, and "bms" an FDRBMSStrategy; any other value, or a missing node, ends in
 * ConnectionException. The helper given to the constructor reaches the failover, single and BMS
 * strategies, but not the local one.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.NotNull;

public class BroadcastStrategyFactory
{
    private static final CJTrace trace = new CJTrace(BroadcastStrategyFactory.class);

    private BroadcastStrategyHelper broadcastStrategyHelper;

    BroadcastStrategyFactory() {
        this(new BroadcastStrategyHelper());
    }

    /**
     * Package-private so a different BroadcastStrategyHelper can be supplied; the no-argument
     * constructor uses a new default one.
     */
    BroadcastStrategyFactory(BroadcastStrategyHelper helper){
        broadcastStrategyHelper = helper;
    }

    @NotNull
    public BroadcastStrategy getStrategy(CoreNode connectionNode) throws ConnectionException
    {
        try {
            // A CoreNotFoundException here, or from the child lookups in getFDRStrategy, lands in
            // the catch below and becomes a ConnectionException naming the node.
            String setting = connectionNode.getChild("foreign_device").getValueString();

            return switch (setting) {
                case "local" -> getLocalStrategy(connectionNode);
                case "force" -> getFDRStrategy(connectionNode);
                case "bms" -> getBMSStrategy(connectionNode);
                default -> throw new ConnectionException("Invalid foreign device registration setting: " + setting);
            };
        }
        catch(CoreNotFoundException ignored) {
            throw new ConnectionException("Can't locate foreign device setup information for this connection.  Check that database contains all expected nodes. " + connectionNode);
        }
    }

    /**
     * Retrieve an FDR strategy that operates against the local broadcast domain.
     *
     * @param connectionNode The node representing the connection.
     *
     * @return A BroadcastStrategy object, ready to go, containing a local broadcast.
     *
     * @throws ConnectionException If setup fails
     */
    @NotNull
    private BroadcastStrategy getLocalStrategy(CoreNode connectionNode) throws ConnectionException
    {
        BroadcastStrategy strategy = new FDRBaseStrategy();
        strategy.setup(connectionNode);

        return strategy;
    }

    @NotNull
    private BroadcastStrategy getFDRStrategy(CoreNode connectionNode) throws ConnectionException, CoreNotFoundException
    {
        String primaryPath = connectionNode.getChild("register_with_device").getValueString();
        String alternatePath = connectionNode.getChild("register_with_alt_device").getValueString();

        // The primary device path is mandatory for forced registration; a null or empty value
        // fails at once.
        if (!isPath(primaryPath)){
            throw new ConnectionException("Your Primary Node is Invalid!");
        }

        // Failover is tried only when an alternate path is set. If its setup throws
        // AlternateCommunicationException the single strategy is used instead, while any other
        // ConnectionException from setup still propagates.
        if (isPath(alternatePath)){
            FDRFailoverStrategy failoverStrategy = new FDRFailoverStrategy();
            failoverStrategy.setBroadcastStrategyHelper(broadcastStrategyHelper);

            try {
                failoverStrategy.setup(connectionNode);
                return failoverStrategy;
            } catch (AlternateCommunicationException e) {
                if (trace.general) {
                    trace.info("Creation of FDR failover strategy failed because of alternate address; reverting to single FDR strategy");
                }
            }
        }

        return getSingleStrategy(connectionNode);
    }

    @NotNull
    private BroadcastStrategy getBMSStrategy(CoreNode connectionNode) throws ConnectionException
    {
        FDRBMSStrategy strategy = new FDRBMSStrategy();
        strategy.setBroadcastStrategyHelper(broadcastStrategyHelper);
        strategy.setup(connectionNode);

        return strategy;
    }

    @NotNull
    private BroadcastStrategy getSingleStrategy(CoreNode connectionNode)
            throws ConnectionException
    {
        FDRSingleStrategy singleStrategy = new FDRSingleStrategy();
        singleStrategy.setBroadcastStrategyHelper(broadcastStrategyHelper);

        singleStrategy.setup(connectionNode);
        return singleStrategy;
    }

    @NotNull
    private boolean isPath(String path){
        // Only null and the empty string fail, so a value of spaces counts as a path.
        return path != null && !"".equalsIgnoreCase(path);
    }


}
