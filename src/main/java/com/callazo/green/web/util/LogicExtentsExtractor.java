/*
 * Finds the logic extents stored for a named image in the definition file of a location's
 * equipment. The constructor resolves the definition once; getExtents then searches its image
 * entries by reference name.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.GcpFile;

import java.util.ArrayList;
import java.util.List;

public class LogicExtentsExtractor
{
    GcpFile file;

    public LogicExtentsExtractor(CoreNode location)
    {
        String defName = null;
        try
        {
            // If the equipment or its DEFINITION attribute can't be found, no file is opened and
            // getExtents always returns an empty list.
            defName = location.findMyEquipment().getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
        } catch (CoreNotFoundException e)
        {
            defName = null;
        }
        file = (defName == null) ? null : new GcpFile(defName, false);
    }

    public List<GcpFile.MBLogicExtents> getExtents(final String refName) throws CJException
    {
        List<GcpFile.MBLogicExtents> list = new ArrayList<GcpFile.MBLogicExtents>();
        if (file != null)
            for (GcpFile.MBImageInfo info : file.getAllMBImageInfo())
            {
                // The name match ignores case and the first matching image wins; with no match,
                // the fresh empty list is returned.
                if (info.getRefName().equalsIgnoreCase(refName)) {
                    list = info.getExtents();
                    break;
                }
            }
        return list;
    }
}
