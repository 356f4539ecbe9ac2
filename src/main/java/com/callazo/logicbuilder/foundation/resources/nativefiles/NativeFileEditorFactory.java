/*
 * Builds a NativeFileEditor for a control program, passing the program itself as the Modifiable
 * and its resource director as the store, and sharing this factory's one assistant across the
 * editors it creates.
 */
package com.callazo.logicbuilder.foundation.resources.nativefiles;

import com.callazo.logicbuilder.foundation.ControlProgram;

public class NativeFileEditorFactory {
    private NativeFileAssistant nativeFileAssistant;

    public NativeFileEditorFactory(NativeFileAssistant nativeFileAssistant) {
        this.nativeFileAssistant = nativeFileAssistant;
    }

    public NativeFileEditor create(ControlProgram controlProgram) {
        return new NativeFileEditor(
                nativeFileAssistant,
                controlProgram,
                controlProgram.getResourceDirector());
    }
}
