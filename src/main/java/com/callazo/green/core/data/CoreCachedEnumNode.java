/*
 * Read-only enumerated color node whose equipment is set by setupAttributes rather than found
 * through the tree. Equipment and device lookups go through that stored equipment, and its id also
 * keys the model-name cache.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

public class CoreCachedEnumNode extends CoreEnumeratedNode {
    public static final int COLOR_PROPERTY_ID = 1235;
    private CoreEquipmentNode myEqNode = null;

    public CoreCachedEnumNode(CoreDataSession session, DbNodeData data) {
        super(session, data);
    }

    @Override
    public CoreNode findMyEquipment() throws CoreNotFoundException {
        // Fails until setupAttributes has run, and raises CoreNodeDeletedException once the stored
        // equipment is marked for delete.
        if (myEqNode == null)
            throw new CoreNotFoundException("Not associated with an equipment yet");
        else if (myEqNode.getMarkedForDelete())
            throw new CoreNodeDeletedException("Associated equipment has been deleted");
        else
            return myEqNode;
    }

    @Override
    public CoreNode findMyDevice() throws CoreNotFoundException {
        return findMyEquipment().findMyDevice();
    }

    /**
     * The ACCESS string embeds COLOR_PROPERTY_ID for the gen5 path. A CJDataValueException from
     * any setter stops the rest and is dropped, but myEqNode is already set.
     */
    void setupAttributes(CoreEquipmentNode eqNode) {
        myEqNode = eqNode;
        try {
            setFlag(IS_UPLOADED, true);
            setFlag(IS_READ_ONLY, true);
            setAttribute(ACCESS, "stat,1,normal,0,0;bfile,-1,?,?,74|g5prop," + COLOR_PROPERTY_ID + ";gen5");
            setAttribute(CACHE_ACCESS, "color");
            setAttribute(DEFINITION, "$dbcd/cjcolors");
            setHasUserChangedValue(false);
        } catch (CJDataValueException e) {
        }
    }

    @Override
    protected long getGen5DeviceModelNameCacheKey() {
        // Returns -1 before setupAttributes has linked an equipment.
        return myEqNode==null ? -1 : myEqNode.getDbid();
    }

}
