/*
 * Lists the ten typical properties, each with a display name and a one-letter identifier. The
 * letters differ across all constants, and BacnetObjectName uses lowercase 'j'.
 */
package com.callazo.green.config.foundation.properties.typical;

public enum TypicalProperty
{
    ReferenceName("Reference Name", 'R'),
    Views("Views", 'V'),
    Type("Type", 'T'),
    BacnetID("BACnet Device/Object ID", 'I'),

    BacnetObjectName("BACnet Object Name", 'j'),
    Address("Address", 'A'),
    Protocol("Protocol", 'P'),
    BBMD("BBMD", 'B'),
    ChangeReason("Requires Change Reason", 'C'),
    Notations("Notes", 'N');

    /**
     * Both fields are set only here, once per constant, and are read back through the getters.
     */
    TypicalProperty(String name, char uniqueIDLetter)
    {
        this.name = name;
        this.uniqueIDLetter = uniqueIDLetter;
    }

    public char getUniqueIDLetter()
    {
        return this.uniqueIDLetter;
    }

    public String getName()
    {
        return name;
    }

    private char uniqueIDLetter;
    private String name;
}
