package com.callazo.logicbuilder.foundation.microblock;

/**
 * The wire paths of the two ends of one internal connection: where the value comes from and
 * where it goes.
 */
public class SourceDestinationPair
{
    private String source;
    private String destination;

    public SourceDestinationPair(String source, String destination)
    {
        this.source = source;
        this.destination = destination;
    }

    public String getSource()
    {
        return source;
    }

    public String getDestination()
    {
        return destination;
    }

    @Override
    public String toString()
    {
        // Prints as "a -> b". A null end shows as the word null instead of failing, since only
        // concatenation touches it.
        return source + " -> " + destination;
    }
}
