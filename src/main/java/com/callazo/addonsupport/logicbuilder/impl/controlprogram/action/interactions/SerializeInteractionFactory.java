/*
 * Declares how serialization actions get the interactions that open a stored control program and
 * save a given one in the native format.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.interactions;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;

import org.jetbrains.annotations.NotNull;

public interface SerializeInteractionFactory  {
    @NotNull
    NativeSerializer.NativeInSerializerInteraction createOpenInteraction();

    @NotNull
    NativeSerializer.NativeOutFileSerializerInteraction createSaveInteraction(ControlProgram controlProgram);
}
