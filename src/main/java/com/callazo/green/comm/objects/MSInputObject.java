package com.callazo.green.comm.objects;

/**
 * BACnet Multi-state Input object of a simulated device; its present value is set through the
 * properties files or written like that of the value objects.
 */
public class MSInputObject extends MSObject
{
    public MSInputObject(int instance)
    {
        super(instance);
        setDescription("multistate-input");
    }

    @Override
    public int getObjectType()
    {
        // 13 is the BACnet object type code of multi-state-input.
        return 13;
    }

    @Override
    public String getShortName()
    {
        return "MSI";
    }
}
