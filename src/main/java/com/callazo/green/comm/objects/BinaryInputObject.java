package com.callazo.green.comm.objects;

/**
 * BACnet Binary Input object of a simulated device; its present value is set through the
 * properties files or written like that of the value objects.
 */
public class BinaryInputObject extends BinaryObject
{
    public BinaryInputObject(int instance)
    {
        super(instance);
        setDescription("binary-input");
    }

    @Override
    public int getObjectType()
    {
        // 3 is the BACnet object type code of binary-input.
        return 3;
    }

    @Override
    public String getShortName()
    {
        return "BI";
    }
}
