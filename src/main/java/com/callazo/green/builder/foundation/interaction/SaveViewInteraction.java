/*
 * Subtype of the serializer's outbound interaction that adds no methods of its own.
 */
package com.callazo.green.builder.foundation.interaction;

import com.callazo.green.builder.foundation.serialization.SerializationDirector;

public interface SaveViewInteraction extends SerializationDirector.SerializeOutInteraction
{

}
