/*
 * Keeps the list of BACnet property editors still open for mapping, starting from the given
 * editors that are network visible and have a positive object instance number. selectionChanged
 * puts the previously chosen editor back into the list and removes the newly chosen one.
 * getAvailableBACnetProperties returns the live list, so callers see later changes.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.nv;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;

import java.util.ArrayList;
import java.util.List;

public class MappableBACnetProperties {
    private List<BACnetDisplayedFieldUIEditor> availableBACnetProperties;

    public MappableBACnetProperties(List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors) {
        init(baCnetDisplayedFieldUIEditors);
    }

    private void init(List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors) {
        availableBACnetProperties = new ArrayList<BACnetDisplayedFieldUIEditor>();

        for (BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor : baCnetDisplayedFieldUIEditors) {
            String objIdStr = baCnetDisplayedFieldUIEditor.getObjectInstance().getDisplayedField().getValue();
            int objId;
            // Instance text that does not parse counts as 0 and excludes the editor: "12" on a
            // visible editor is kept, "abc" or "-3" is dropped.
            try {
                objId = Integer.parseInt(objIdStr);
            } catch (Exception e){
                objId = 0;
            }
            if(baCnetDisplayedFieldUIEditor.isNetworkVisible() && objId >0)
                availableBACnetProperties.add(baCnetDisplayedFieldUIEditor);
        }
    }

    /**
     * Either argument may be null and is then skipped; remove takes out only the first equal
     * entry.
     */
    public void selectionChanged(BACnetDisplayedFieldUIEditor previousProperty, BACnetDisplayedFieldUIEditor newProperty) {
        if(previousProperty != null)
            ListUtil.addIfUnique(availableBACnetProperties, previousProperty);
        if(newProperty != null)
            availableBACnetProperties.remove(newProperty);
    }

    public List<BACnetDisplayedFieldUIEditor> getAvailableBACnetProperties() {
        return availableBACnetProperties;
    }
}
