/*
 * Gives one view of a driver's definition name, access type, models and limits, whatever the
 * source. The static create picks the source: a device with a staged download gets an XML-backed
 * reader with the device's model name selected, and any other device gets DriverInfo.create. Read
 * failures are wrapped in CJException.
 */
package com.callazo.green.core.utility;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface DriverModelInfo
{
    static DriverModelInfo create(CoreHWDevice device) throws CJException
    {
        if (device.hasStagedDownload())
        {
            try
            {
                DriverInfoXml driverInfoXml = DriverInfoXml.createFromDriverName(device.getStagedDownload());
                // setModel runs before returning so that model-specific limits override
                // driver_info values; a missing or unknown model name leaves only the defaults.
                String modelName = device.getAttribute(CoreNode.MODEL_NAME);
                driverInfoXml.setModel(modelName);
                return driverInfoXml;
            }
            catch (IOException e)
            {
                throw new CJException("Failed to read driver info from xml", e);
            }
        }

        return DriverInfo.create(device);
    }

    String getDefinitionName();

    String getAccessType();

    Map<String, String> getModelNamesByChannelAndType(String deviceType);

    boolean hasModels();

    Map<String, String> getModelNames(List<String> channelsSupported);

    Map<String, String> getModelNames(List<String> channelsSupported, String deviceType);

    int getMinimumRamRequired() throws CJException;

    String getCompatibleTypesValue() throws CJException;

    String getManifestFileName() throws CJException;

    int getMaxCps() throws CJException;

    List<MediaType> getSupportedNetworks(String modelName) throws CJException;

    List<String> getVendorIds(String modelName) throws CJException;
}
