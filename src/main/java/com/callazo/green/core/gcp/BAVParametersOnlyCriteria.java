/*
 * Supplies fixed preservation criteria. BACnet object name (property 77) is the property to
 * compare, and relinquish default (property 104) is the property to preserve. The constructor
 * fills two lists with one entry each through addProperty. The getters return those same list
 * objects, not copies, so any change a caller makes to a returned list persists in this instance
 * and is seen by every later caller.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;

import java.util.ArrayList;
import java.util.List;

public final class BAVParametersOnlyCriteria implements PreserveHistoryCriteria {

    private List<PreserveHistory.PreserveHistoryProperty> compareProperties;
    private List<PreserveHistory.PreserveHistoryProperty> preserveProperties;

    // BACnet property 77: object name
    private static final BACnetMultiplePropertyContainer.PropertyData compareProperty= new BACnetMultiplePropertyContainer.PropertyData(77, -1, -1);

    // BACnet property 104: relinquish default
    private static final BACnetMultiplePropertyContainer.PropertyData relinquishDefault = new BACnetMultiplePropertyContainer.PropertyData(104, -1, -1);

    public BAVParametersOnlyCriteria()
    {
        // The fields have no initializers, so both checks pass on construction and the lists are
        // created before anything is added.
        if (this.compareProperties == null)
        {
            compareProperties = new ArrayList<PreserveHistory.PreserveHistoryProperty>();
        }
        if (this.preserveProperties == null)
        {
                preserveProperties = new ArrayList<PreserveHistory.PreserveHistoryProperty>();
        }
        // The list argument decides the role: passing the lists the other way round would compare
        // relinquish default and preserve the object name.
        addProperty("object_name",compareProperty, compareProperties);
        addProperty("relinquish_default",relinquishDefault, preserveProperties);

    }

    /**
     * Wraps the property data with its name and appends it, so list order follows call order.
     */
    private void addProperty(String name, BACnetMultiplePropertyContainer.PropertyData pd, List<PreserveHistory.PreserveHistoryProperty> lst) {
        PreserveHistory.PreserveHistoryProperty historyProperty = new PreserveHistory.PreserveHistoryProperty(name, pd);
        lst.add(historyProperty);
    }

    @Override
    public List<PreserveHistory.PreserveHistoryProperty> getCompareProperties() {
        return compareProperties;
    }

    @Override
    public List<PreserveHistory.PreserveHistoryProperty> getPreserveProperties() {
        return preserveProperties;
    }
}
