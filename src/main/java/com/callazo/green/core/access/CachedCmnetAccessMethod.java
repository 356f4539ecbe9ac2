package com.callazo.green.core.access;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * A CMnet file access whose value comes from the module's color or prime cache (uploaded with one
 * color/prime request for the whole module) instead of from the file. The cache attribute of the
 * point says which: a value starting with "color" is the color, anything else the prime value.
 */
public class CachedCmnetAccessMethod extends CMnetFileAccessMethod
{
    private static final CJTrace trace = new CJTrace(CachedCmnetAccessMethod.class);

    private final boolean color;
    private CoreHWDevice cacheDevice;
    private boolean knowsCacheDevice;

    public CachedCmnetAccessMethod(CoreNode node, String cacheAttribute)
    {
        super(node);
        // Null, or any value not starting with "color", means prime. The test is case-sensitive.
        color = cacheAttribute != null && cacheAttribute.startsWith("color");
    }

    /** True for the color value, false for the prime value. */
    public boolean isColor()
    {
        return color;
    }

    @Override
    public boolean isCached()
    {
        // Cached only when the owner's device can be found.
        return getMyCacheDevice() != null;
    }

    /** The CMnet module holding the cache: the device of the point. */
    @Override
    public CoreHWDevice getMyCacheDevice()
    {
        // Looked up once. A failed lookup is remembered too, so it is not retried and isCached
        // stays false.
        if (!knowsCacheDevice)
        {
            knowsCacheDevice = true;
            try
            {
                // A device that is not a CoreHWDevice counts as not found.
                cacheDevice = (CoreHWDevice) owner.findMyDevice();
            }
            catch (CoreNotFoundException | ClassCastException e)
            {
                if (trace.general) trace.error("Could not find cache device for node " + owner, e);
            }
        }
        return cacheDevice;
    }
}
