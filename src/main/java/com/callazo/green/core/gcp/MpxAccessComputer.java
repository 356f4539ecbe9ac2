/*
 * Assigns access methods and file offsets to an equipment's instance properties while GcpWalker
 * visits them in order. updateAccess resets running offsets for the par, stat, ospc, base and core
 * files, caches the GCP's "blocks" subtree and starts the walk, which calls gcpNodeCallback for
 * each node. File-based types get a BACnetFileMethod at the current offset of their file, and that
 * offset then grows by size, skip and pad, so the walk order decides every offset. An ispc input
 * instead takes four times its index from its block definition's "inputs" list. Afterwards the
 * par, stat and ospc totals are saved on the equipment as file sizes.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessMethodSpecifier;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.AccessTypeSpecifier;
import com.callazo.green.core.access.BACnetFileMethod;
import com.callazo.green.core.access.BACnetMethod;
import com.callazo.green.core.access.Gen5Method;
import com.callazo.green.core.access.SubMethod;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MicroblockOrderHelper;

import java.util.StringTokenizer;

/**
 * Iterates through all the program instances under the GCP and populates
 * the access for each eqInstProp child.
 */
public class MpxAccessComputer implements GcpWalker.NodeCallback
{
    private final static CJTrace trace = new CJTrace(MpxAccessComputer.class);
    /**
     * Each running offset is the next free position in its file, shared across callback calls for
     * one updateAccess run.
     */
    private int parOffset;
	private int statOffset;
    private int ospcOffset;
	private int baseOffset;
	private int coreOffset;
	/**
	 * The 1-based position of the next ispc input within the current microblock, used to pick a
	 * token from the block's inputs list.
	 */
	private int inputNumber;
	private boolean aligned; // whether we align file entries by classical alignment rules.
	private CoreNode gcpBlocksNode; // cache the gcp's blocks subtree.

    /**
     * Walks the instance properties of the equipment to assign access values to
     * the eqInst items, then stores the resulting file sizes on the equipment.
     */
    public synchronized void updateAccess(CoreNode equipment, MicroblockOrderHelper mbOrderHelper) throws CJException
    {
        if (trace.detail) trace.info("updating access for " + equipment);

        try
        {
            // Reset on each run so offsets from a previous equipment do not carry over.
            parOffset = 0;
            statOffset = 0;
            ospcOffset = 0;
            baseOffset = 0;
            coreOffset = 0;
            // Always true here, so each file-based entry also adds its pad.
            aligned = true;
            // findBLKDefinitionFor reads this cache, so it must be set before the walk reaches any
            // ispc node.
            gcpBlocksNode = mbOrderHelper.getGcpNode().getChild("blocks");

            GcpWalker.walkInstanceProperties(equipment, mbOrderHelper, this);

            // The final running offsets become the file sizes; base and core totals are not
            // stored.
            equipment.setAttribute(CoreNode.PARFILESIZE, Integer.toString(parOffset));
            equipment.setAttribute(CoreNode.STATFILESIZE, Integer.toString(statOffset));
            equipment.setAttribute(CoreNode.OSPCFILESIZE, Integer.toString(ospcOffset));
        }
        catch (Exception e)
        {
            // Any failure during the walk is rethrown with the equipment's full path.
            throw new CJException("computeOffsets() for " + equipment.getFullPath() + " : " + e.getMessage());
        }
    }


    /**
     * Assigns an access method, and a file offset where the access type uses one,
     * to the instance property. Absent ospc and ispc properties are skipped.
     */
    @Override
    public void gcpNodeCallback(CoreNode node) throws CJException
    {
        try
        {
            // 8388608 is the block device category
            if (node.getParent().isInCategory(8388608))
            {
                inputNumber = 1;  // the ispc index resets when changing microblocks
            }


            // Nodes without an access attribute keep no method and use no file space.
            if (!node.hasAttribute(CoreNode.ACCESS))
            {
                return;  // give up
            }

            AccessSpecifierImpl access = (AccessSpecifierImpl) node.getAccess();

            // A non-Gen5 access with an empty access string is left as it is.
            if (!access.isGen5AccessType() && node.getAccessString().isEmpty())
            {
                return;
            }

            AccessTypeSpecifier origAccessType = access.getAccessTypeSpec();
            AccessMethodSpecifier origAccessMethod = access.getAccessMethodSpec();

            // A specifier with no valid type is skipped, and this is logged only at verbose level.
            if (origAccessType == null)
            {
                if (trace.verbose) trace.error("Access specifier exists but not valid for " + node + ": " + access);
                return;
            }
            else
				if (origAccessMethod!=null)
            {
              // Nodes already using the sub method are not changed.
              if (origAccessMethod.getMethodAsEnum()==AccessMethod.ACCESS_METHOD_SUB)
              {
                  if (trace.verbose) trace.info("Hey, we are sub already we have nothing to do for this node "+node);
                  return;
              }
            }

            if (origAccessType.isType(AccessType.ACCESS_TYPE_PAR))
            {
				// The method takes the offset before it grows; for example, size 2, skip 0 and pad
				// 2 at parOffset 0 gives offset 0 and moves the next par entry to 4.
				AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_PAR, parOffset);
                access.updateMethod(method);
                parOffset += access.getSize()+access.getSkip();
				if (aligned) parOffset += access.getPad();
            }
            else if (origAccessType.isType(AccessType.ACCESS_TYPE_STAT))
            {
				AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_STAT, statOffset);
                access.updateMethod(method);
                statOffset += access.getSize() + access.getSkip();
				if (aligned) statOffset += access.getPad();
            }
            else if (origAccessType.isType(AccessType.ACCESS_TYPE_OSPC))
            {
                // Absent ospc properties are skipped, so they take no space in the ospc file.
                if (node.getIsAbsent())
                {
                    return;
                }
				AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_OSPC, ospcOffset);
                access.updateMethod(method);
                ospcOffset += access.getSize() + access.getSkip();
				if (aligned) ospcOffset += access.getPad();
            }
            else if (origAccessType.isType(AccessType.ACCESS_TYPE_ISPC))
            {
                // Absent ispc inputs get no method and do not advance inputNumber.
                if (!node.getIsAbsent())
				{
				  CoreNode blkDef = findBLKDefinitionFor(node);
				  int index = findOSpaceIndex(blkDef, inputNumber);
				  // The offset is four bytes per index; for example, index 3 gives offset 12.
				  AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_ISPC, (index*4));
				  access.updateMethod(method);
				  // The next ispc input in the same microblock reads the next token from the list.
				  inputNumber += 1;
				}
            }
			else if (origAccessType.isType(AccessType.ACCESS_TYPE_BASE))
            {
				// Base and core entries follow the same offset-then-advance pattern as par.
				AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_BASE, baseOffset);
                access.updateMethod(method);
                baseOffset += access.getSize() + access.getSkip();
				if (aligned) baseOffset += access.getPad();
            }
			else if (origAccessType.isType(AccessType.ACCESS_TYPE_CORE))
            {
				AccessMethodSpecifier method = new BACnetFileMethod(node, AccessType.ACCESS_TYPE_CORE, coreOffset);
                access.updateMethod(method);
                coreOffset += access.getSize() + access.getSkip();
				if (aligned) coreOffset += access.getPad();
            }
			else if (origAccessType.isType(AccessType.ACCESS_TYPE_PROP) && (origAccessMethod != null)
					 && (origAccessMethod.getMethodAsEnum()==AccessMethod.ACCESS_METHOD_BOBJ))
			{
				// properties already accessed through a BACnet object are left as they are
			}
			else if (origAccessType.isType(AccessType.ACCESS_TYPE_PROP))
			{
                AccessMethodSpecifier method = new BACnetMethod(node, AccessMethod.ACCESS_METHOD_BPROP, AccessType.ACCESS_TYPE_PROP);
				AccessMethodSpecifier method_org = node.getAccess().getAccessMethodSpec();
				// A plain prop gets a BACnet property method only when it has no method yet; props
				// that already use BOBJ are caught by the branch above.
				if (null == method_org)
				{
					access.updateMethod(method);
				}
            }
			else if (origAccessType.isType(AccessType.ACCESS_TYPE_OBJ))
			{
				AccessMethodSpecifier method = new BACnetMethod(node, AccessMethod.ACCESS_METHOD_BPROP, AccessType.ACCESS_TYPE_OBJ);
				// An obj access is always replaced with a BACnet property method on the obj type.
				access.updateMethod(method);
			}
			else if (origAccessType.isType(AccessType.ACCESS_TYPE_BIT))
			{
				// Bit access becomes a SubMethod with no node or offset.
				AccessMethodSpecifier method = new SubMethod();
                access.updateMethod(method);
			}
			else if (origAccessType.isType(AccessType.ACCESS_TYPE_G5PROP))
			{
				AccessMethodSpecifier method = new Gen5Method(node, AccessMethod.ACCESS_METHOD_GEN5);
				access.updateMethod(method);
			}
        }
        catch (Exception e)
        {
            // Wraps any failure with the node's full path so the caller knows which property
            // failed.
            throw new CJException("gcpNodeCallback() for " + node.getFullPath() + " : " + e.getMessage());
        }
    }


	// walks up from the instance property to the microblock node directly under the block device.
	public CoreNode findBLKDefinitionFor(CoreNode node) throws CJException
	{
		// Climbs from the property until the parent is in the block device category; for a path
		// eq/blk1/sub/prop where eq is in that category, blockNode ends as blk1, which is then
		// looked up by name in the cached blocks subtree.
		CoreNode blockNode=node;
		CoreNode blockParentNode=blockNode.getParent();

		while (! blockParentNode.isInCategory(8388608))
		{
			blockNode = blockParentNode;
			blockParentNode=blockParentNode.getParent();
			if (blockParentNode == null)
			{
				// Reaching the top of the tree without finding that category throws CJException.
				String message="findBLKDefinitionFor("+node+") can't find a parent of CAT_BLOCK_DEVICE!";
				if(trace.general) trace.error(message);
				throw new CJException(message);
			}
		}

		return gcpBlocksNode.getChild(blockNode.getReferenceName());
	}


	public static int findOSpaceIndex(CoreNode blk, int input)
	{
		try
		{
			// The "inputs" child holds comma-separated indexes; for "4,7,9" and input 2, the loop
			// runs twice and leaves "7", so 7 is returned.
			StringTokenizer tokens = new StringTokenizer(blk.getChild("inputs").getValueString(), ",");
			// If input is 0 or less, the loop never runs and "-1" is parsed.
			String result = "-1";
			while (input-- >=1)
			{
				result = tokens.nextToken();
			}

			return Integer.parseInt(result);
		}
		catch (Exception e)
		{
			// Too few tokens, a missing child or a value that is not a number all give -1.
			return -1;
		}
	}
}
