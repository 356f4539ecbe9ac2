package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commissioningtree.record.SimpleChoiceRecord;
import com.callazo.green.commissioningtree.utility.PortInfoHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Builds the list of port identifier choices for a BACnet hardware device, limited to one media
 * type. The media type comes from the first constructor argument and falls back to MS_TP when no
 * argument is given. getElements steps from a network node up to its parent, asks PortInfoHelper
 * for the choices of that type, and maps each choice key to its display name in the order
 * returned.
 */
public class PortIdentifierSetDefValueBinder extends SetDefValueBinder {

    MediaType mt;

    public PortIdentifierSetDefValueBinder(String [] args){
        mt = ((args.length > 0) ? MediaType.fromString(args[0]) : MediaType.MS_TP);
    }
    @Override
    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        LinkedHashMap keyValueList = new LinkedHashMap();
        CoreNode node = ((CoreSetDefinitionAssociation)assoc).getNode();
        // A network node is replaced by its parent, so a binding on the network still lists the
        // owning device's ports.
        if( node instanceof CoreNetwork )
            node = node.getParent();
        if( node instanceof CoreBACnetHWDevice )
        {
            try
            {
                CoreBACnetHWDevice device = (CoreBACnetHWDevice)node;
                List<SimpleChoiceRecord> choicesForMediaType = new PortInfoHelper().getChoicesForMediaType(device, mt);
                choicesForMediaType.forEach(r -> keyValueList.put(r.key, r.displayName));
            }
            catch( CoreNotFoundException cnfe )
            {
                // If the device lookup fails, the map stays empty and no choices are offered;
                // nodes of any other type also get an empty map.
                ;
            }
        }
        return keyValueList;
    }
}
