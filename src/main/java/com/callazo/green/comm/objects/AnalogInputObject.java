package com.callazo.green.comm.objects;

/**
 * BACnet Analog Input object of a simulated device; its present value is set through the
 * properties files or written like that of the value objects.
 */
public class AnalogInputObject extends AnalogObject
{
    public AnalogInputObject(int instance)
    {
        super(instance);
        setDescription("analog-input");
    }

    @Override
    public int getObjectType()
    {
        // 0 is the BACnet object type code of analog-input.
        return 0;
    }

    @Override
    public String getShortName()
    {
        return "AI";
    }
}
