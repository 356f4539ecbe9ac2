package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;

import java.util.HashSet;
import java.util.Set;

////////////////////////////////////////////////////////////////
public class SessionSizeManager
{
    /**
     * -1 disables size management entirely (see sizeIncreased).
     */
    private static int THRESHOLD_INIT; // number of nodes allowed in cache before we start looking for garbage to collect
    private static int THRESHOLD_GROWTH_RATE; // number of nodes past the current list size to increase for new threshold

    public static void init()
    {
        // If running in upgrade mode, use high values.
        if(CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE)
        {
            // Upgrade mode ignores the configured properties.
            THRESHOLD_INIT = 200000; // number of nodes allowed in cache before we start looking for garbage to collect
            THRESHOLD_GROWTH_RATE = 50000; // number of nodes past the current list size to increase for new threshold
        }
        else
        {
            THRESHOLD_INIT = CJProduct.getIntProperty("memory.sizemanager.init", 40000); // number of nodes allowed in cache before we start looking for garbage to collect
            THRESHOLD_GROWTH_RATE = CJProduct.getIntProperty("memory.sizemanager.growth", 10000); // number of nodes past the current list size to increase for new threshold
        }
    }

    private int maxThreshold;
    private int minThreshold;

    private CoreDataSession session;
    private boolean reducing;
    private Set<BaseNode> disallowedMasters = new HashSet<BaseNode>();

    public SessionSizeManager(CoreDataSession session)
    {
        this.session = session;
        maxThreshold = THRESHOLD_INIT;
        minThreshold = 0;
    }

    public void sizeIncreased(int currentSize)
    {
        // The reducing flag stops recursion while reduceSize itself changes the cache size.
        if(reducing || THRESHOLD_INIT == -1)
            return;

        // Example with defaults: at 40000 nodes, min becomes the node count after this point, say
        // 40000, and max becomes 50000. The thresholds are raised before reducing, so the next
        // trigger is one growth step higher.
        if(currentSize >= maxThreshold)
        {
            // we need to find more garbage and increase threshold
            minThreshold = session.countNodesInCache();
            maxThreshold = session.countNodesInCache() + THRESHOLD_GROWTH_RATE;

            reduceSize();
        }
        else if(currentSize <= minThreshold)
        {
            // things must be getting cleaned up fairly often, no need for threshold to grow so high
            minThreshold = currentSize;
            // Lowers the ceiling as the cache shrinks, but never below THRESHOLD_INIT. For
            // example, at size 5000, max is max(15000, 40000) = 40000.
            maxThreshold = Math.max(currentSize+THRESHOLD_GROWTH_RATE, THRESHOLD_INIT);
        }
    }

    ////////////////////////////////////////////////////////////////
    public void setReductionDisabled(BaseNode forMaster)
    {
        // Calls must pair with clearReductionDisabled. A second disable for the same master
        // without a clear throws.
        if(!disallowedMasters.add(forMaster))
            throw new IllegalStateException("Reduction disabled must always be cleared");
    }

    ////////////////////////////////////////////////////////////////
    public void clearReductionDisabled(BaseNode forMaster)
    {
        disallowedMasters.remove(forMaster);
    }

    ////////////////////////////////////////////////////////////////
    public boolean isReductionDisabled(BaseNode forMaster)
    {
        return disallowedMasters.contains(forMaster);
    }

    ////////////////////////////////////////////////////////////////
    private void reduceSize()
    {
        reducing = true;
        try
        {
            // New nodes are passed as newlyCreated so that instances without a definition are
            // skipped.
            for(CoreNode node : session.newNodes)
                reduceNode(((BaseNode)node), true);

            for(CoreNode node : session.cows)
                reduceNode(((BaseNode)node), false);
        }
        catch(CoreNotFoundException e)
        {
            throw new CoreIntegrityException("Exception while computing overrides", e);
        }
        finally
        {
            reducing = false;
        }
    }

    ////////////////////////////////////////////////////////////////
    private void reduceNode(BaseNode baseNode, boolean newlyCreated) throws CoreNotFoundException
    {
        // Order matters: nodes that are neither kind are skipped before the disallow check, and
        // delta masters go to computeOverrides only.
        if(!baseNode.getIsDeltaMaster() && !baseNode.getIsBlobMaster())
        {
            //nothing to do
        }
        else if(disallowedMasters.contains(baseNode))
            return;
        else if(!baseNode.getIsDeltaMaster())
            // blob masters are serialized ahead of commit
            session.serializePrecommit(baseNode);
        else if(canReduceInstance(baseNode, newlyCreated))
            baseNode.computeOverrides();
    }

    ////////////////////////////////////////////////////////////////
    private boolean canReduceInstance(CoreNode instance, boolean newlyCreated) throws CoreNotFoundException
    {
        // A newly created node without a DEFINITION attribute is never reduced.
        if(newlyCreated && !instance.hasAttribute(CoreNode.DEFINITION))
            return false;   // newly created aspects that are built-in, undefined, etc.

        if(disallowedMasters.isEmpty())
            return true;
        
        // An instance is also held back when its definition master has reduction disabled.
        BaseNode defn = (BaseNode)instance.getCoreNodeAttribute(CoreNode.DEFINITION);
        return !disallowedMasters.contains(defn);
    }

    ////////////////////////////////////////////////////////////////
    public int getMinThreshold()
    {
        return minThreshold;
    }

    ////////////////////////////////////////////////////////////////
    public int getMaxThreshold()
    {
        return maxThreshold;
    }

    ////////////////////////////////////////////////////////////////
    public void ztest_reduceSize()
    {
        reduceSize();
    }
}
