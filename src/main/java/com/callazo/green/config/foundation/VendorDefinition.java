/*
 * Wraps a vendor CoreNode and lists the device definitions under it that the current product
 * allows, wrapping each one as a DeviceDefinitionChoice.
 */
package com.callazo.green.config.foundation;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class VendorDefinition
{
  private CoreNode coreNode;

  public VendorDefinition(CoreNode coreNode)
  {
    this.coreNode = coreNode;
  }

  @Override
  public String toString()
  {
    return coreNode.toString();
  }

  public List<DeviceDefinitionChoice> getDevices(String deviceType)
  {
    List<DeviceDefinitionChoice> results = new ArrayList<DeviceDefinitionChoice>();

    try
    {
      // Reads the children of devicetypes/<deviceType>; if this lookup throws
      // CoreNotFoundException, the catch below returns the list still empty.
      List<CoreNode> devices = coreNode.getChild("devicetypes").getChild(deviceType).getChildren();
      CoreProductEx.CoreProduct coreProduct = CoreProductEx.getCoreProduct();
      for (CoreNode deviceCoreNode : devices)
      {
        // Each child is cast to CoreHWDevice, so every node under the device type must be of that
        // type.
        CoreHWDevice device = (CoreHWDevice)deviceCoreNode;
        // The product check is keyed on the vendor node's reference name together with the
        // device's reference name.
        if (coreProduct.allowsDevice(coreNode.getReferenceName(), device.getReferenceName()))
          results.add(new DeviceDefinitionChoice(device));
      }
    } catch (CoreNotFoundException ignored) {
    }
    
    return results;
  }

  public CoreNode getCoreNode()
  {
    return coreNode;
  }

  public String getReferenceName()
  {
    return coreNode.getReferenceName();
  }
}
