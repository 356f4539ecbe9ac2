/*
 * Sets a control program's vendor and format settings from the sales channel of its equipment
 * classification. This happens only when License.isSuperSet holds, the vendor set exists and the
 * product does not support editing permissions. A carrier classification activates the carrier
 * vendor, deactivates the ALC vendor, gives the marker a target author and selects the format with
 * permissions; otherwise the vendor states are reversed and the format without permissions is
 * chosen.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;

public class SetSalesChannelService
{
    /**
     * Fetched once in the constructor and reused, so every call changes active states on this same
     * object before storing it on the marker.
     */
    private SupportedVendors targetVendors;

    public SetSalesChannelService()
    {
        targetVendors = Manager.getSupportedVendors();
    }

    public void setSalesChannel( final ControlProgram controlProgram )
    {
        if ( License.isSuperSet() )
        {
            // use the in memory copy of the targetVendors.
            if ( targetVendors != null )
            {
                if ( !CJProduct.doesSupportEditingPermissions() )
                {
                    EquipmentClassification equipmentClassification = controlProgram.getEquipmentClassification();
                    Marker marker = controlProgram.getMarker();

                    // The two vendor states are always opposite: a carrier value of true makes the
                    // carrier vendor active and the ALC vendor inactive, and false does the
                    // reverse.
                    boolean carrier = equipmentClassification.isFromCarrierChannel();
                    targetVendors.setActiveState( VendorId.makeCarrier(), carrier );
                    targetVendors.setActiveState( VendorId.makeALC(), !carrier );

                    if ( carrier )
                    {
                        Manager.setTargetAuthorId( marker, Manager.cvuToolsId );
                        controlProgram.setFormatVersion( FormatVersion.WithPermissions );
                    }
                    else
                    {
                        controlProgram.setFormatVersion( FormatVersion.WithoutPermissions );
                    }

                    Manager.setSupportedVendors( marker, targetVendors );
                    // The marker's change notification is fired by hand after the vendors are
                    // stored.
                    controlProgram.getMarker().manualNotifyChange();
                }
            }
        }
    }
}
