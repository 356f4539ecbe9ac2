/*
 * Declares what a protocol property entry offers beyond attribute selection: its value and display
 * key, whether it is the default, its read-only setting, and prompts for a value or for info,
 * optionally for a given BACnet object property.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.pmt.definition.ReadOnly;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.SelectAttributeInteraction;

public interface ProtocolPropertiesInfo extends SelectAttributeInteraction 
{
    public String getValue();
    public void promptForValue();
    
    public boolean promptForInfo();
    public boolean promptForInfo(BACnetObjectProperty bacnetProperty);
    public String getDisplayKey();
    public boolean isDefault();
    public ReadOnly getReadOnly();
}
