/*
 * Assigns file offsets to an equipment's nodes and records the resulting file sizes. updateAccess
 * resets three running offsets and hands itself to GcpWalker.walkInstanceProperties, which calls
 * back into gcpNodeCallback for the nodes it visits. Each par, stat or ospc node gets a file
 * access method at the current offset of its kind, and that offset then advances by the node's
 * size and skip. After the walk, the par and stat offsets are stored on the equipment as file
 * sizes. Because the offsets are instance fields shared by both methods, updateAccess is
 * synchronized.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessMethodSpecifier;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.AccessTypeSpecifier;
import com.callazo.green.core.access.CMnetFileAccessMethod;
import com.callazo.green.core.access.CMnetMemAccessMethod;
import com.callazo.green.core.access.SubMethod;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MicroblockOrderHelper;

public class Exec6AccessComputer implements GcpWalker.NodeCallback
{
    private static final CJTrace trace = new CJTrace(Exec6AccessComputer.class);

    /**
     * Running offsets are valid only during one updateAccess call, which resets them first.
     */
    private int parOffset;
    private int statOffset;
    private int ospcOffset;
    /**
     * This is set false and never set true, so padding is never added to par or stat offsets.
     */
    private boolean aligned;

    public Exec6AccessComputer()
    {
    }

    public synchronized void updateAccess(CoreNode equipment, MicroblockOrderHelper mbOrderHelper) throws CJException
    {
        if (trace.detail)
            trace.info("updating access for " + equipment);
        try
        {
            // Par offsets start at 8, while stat and ospc offsets start at 0. An equipment with no
            // par nodes therefore records a par file size of 8.
            parOffset = 8;          // default
            statOffset = 0;
            ospcOffset = 0;

            aligned = false;

            // add element in legacy color to provide method for cache access
            try
            {
                // This failure is only logged, so offset computation still runs.
                equipment.evalToNode("legacy_fb/status/head/colr").setAttribute(CoreNode.CACHE_ACCESS, "color");
            } catch (CJException ex)
            {
                if (trace.general)
                    trace.error("Can't add cache-access attribute to equipment: " + equipment, ex);
            }

            GcpWalker.walkInstanceProperties(equipment, mbOrderHelper, this);

            // Written after the walk, so these are final offsets; the ospc offset is not stored.
            equipment.setAttribute(CoreNode.PARFILESIZE, Integer.toString(parOffset));
            equipment.setAttribute(CoreNode.STATFILESIZE, Integer.toString(statOffset));
        }
        catch(Exception e)
        {
            //rethrow with more information
            throw new CJException("computeOffsets() for " + equipment.getFullPath() + " : " + e.getMessage());
        }
    }

    public void gcpNodeCallback(CoreNode node) throws CJException
    {
        try
        {
            // Nodes without an access attribute are skipped and move no offset.
            if (!node.hasAttribute(CoreNode.ACCESS))
                return;

            AccessSpecifierImpl access = (AccessSpecifierImpl)node.getAccess();

            AccessTypeSpecifier origAccessType = access.getAccessTypeSpec();
            AccessMethodSpecifier origAccessMethod = access.getAccessMethodSpec();
            if (origAccessType == null)
            {
                if (trace.verbose)
                    trace.error("Access specifier exists but not valid for " + node + ": " + access);
                return;
            }

            // If we have made the call for this guy OR if it already has been done somehow, then nothing to do...
            if (origAccessMethod != null && origAccessMethod.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_SUB)
            {
                if (trace.verbose)
                    trace.info("Hey, we are sub already we have nothing to do for this node " + node);
                return;
            }


            // Example: a par node with size 4 and skip 2, reached while parOffset is 8, gets
            // address 8 and leaves parOffset at 14 for the next par node.
            if (origAccessType.isType( AccessType.ACCESS_TYPE_PAR))
            {
                AccessMethodSpecifier method = new CMnetFileAccessMethod(node, parOffset);
                access.updateMethod( method);
                parOffset += access.getSize() + access.getSkip();
                if (aligned)
                    parOffset += access.getPad();
            } else if (origAccessType.isType( AccessType.ACCESS_TYPE_STAT))
            {
                AccessMethodSpecifier method = new CMnetFileAccessMethod(node, statOffset);
                access.updateMethod(method);
                statOffset += access.getSize() + access.getSkip();
                if (aligned)
                    statOffset += access.getPad();
            } else if (origAccessType.isType( AccessType.ACCESS_TYPE_OSPC))
            {
                AccessMethodSpecifier method = new CMnetFileAccessMethod(node, ospcOffset);
                access.updateMethod(method);
                // Ospc offsets never include padding, whatever aligned holds.
                ospcOffset += access.getSize() + access.getSkip();
            } else if (origAccessType.isType( AccessType.ACCESS_TYPE_ISPC))
            {
                // The address comes from the type's index, not from a running offset: index 3
                // gives 12, and no offset field changes.
                AccessMethodSpecifier method = new CMnetFileAccessMethod(node, origAccessType.getIndex() * 4);
                access.updateMethod(method);
            } else if (origAccessType.isType( AccessType.ACCESS_TYPE_BIT))
            {
                // After this update the method is sub, so the sub check above returns early if
                // this node is visited again.
                AccessMethodSpecifier method = new SubMethod();
                access.updateMethod(method);
            } else if (origAccessType.isType( AccessType.ACCESS_TYPE_SPECIAL))
            {
                // Types matching none of these branches keep their access unchanged.
                AccessMethodSpecifier method = new CMnetMemAccessMethod(node);
                access.updateMethod(method);
            }
        }
        catch(Exception e)
        {
            throw new CJException("gcpNodeCallback() for " + node.getFullPath() + " : " + e.getMessage());
        }
    }
}
