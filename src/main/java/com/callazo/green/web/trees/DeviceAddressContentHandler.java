package com.callazo.green.web.trees;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.util.Item;

/*
This Content Handler handles 'address' for trees, using 'exp:' paths relative to the given node.
With a geo tree the plain relative path is used, otherwise the field URL of the node relative to the source node.
 */
public class DeviceAddressContentHandler extends TreeAddressContentHandler {
    CoreNode source;

    /**
     * Addresses get the "exp:" prefix and are relative to cnode. cnode is also the source for
     * field URLs.
     */
    public DeviceAddressContentHandler(CoreNode cnode) {
        super();
        setPathPrefix("exp:");
        setUseRelativePath(true);
        setRelativeLocation(cnode);
        source = cnode;
    }

    public Object getData(DataEntry entry, Item item) {
        CoreNode cnode = ((CoreDataEntry)entry).getCoreNode();
        String nodepath = entry.getPath();
        // Only geo trees use the inherited prefixed relative path. Other trees get the field URL
        // of cnode relative to source, with no prefix.
        if (CJProduct.doesGeoTree()){
            return super.getData(entry, item);
        }
        else {            //Field URL of the node relative to the source node
            // Stays empty when getFieldURL throws, so a failed lookup shows a blank address.
            String sxp = "";
            try{
                sxp = FileCoder.getFieldURL(source, cnode, false);
            }
            catch (CJException cejf){}
            return sxp;
        }
    }
}
