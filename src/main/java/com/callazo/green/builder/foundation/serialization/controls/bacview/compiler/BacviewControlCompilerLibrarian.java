/*
 * Finds the BACview control compiler for a control by the control's class, using a table built
 * once when the librarian is created.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

import com.callazo.green.builder.foundation.entities.controls.Control;

import java.util.HashMap;

public class BacviewControlCompilerLibrarian {

    /**
     * Keyed by the control class each compiler reports; if two compilers were registered for the
     * same class, only the later one would be kept.
     */
    private HashMap compilers;

    public BacviewControlCompilerLibrarian() {
        super();
        compilers = new HashMap();
        initializeCompilers();
    }

    private void initializeCompilers() {
        BacviewControlCompiler compiler;

        compiler = new BacviewDateControlCompiler();
        compilers.put(compiler.getCompilerClass(), compiler);

        compiler = new BacviewNumberControlCompiler();
        compilers.put(compiler.getCompilerClass(), compiler);

        compiler = new BacviewScreenLinkControlCompiler();
        compilers.put(compiler.getCompilerClass(), compiler);

        compiler = new Bacview2ScreenLinkControlCompiler();
        compilers.put(compiler.getCompilerClass(), compiler);


        compiler = new BacviewMultiStateControlCompiler();
        compilers.put(compiler.getCompilerClass(), compiler);

        compiler = new BacviewTimeControlCompiler();
        compilers.put(compiler.getCompilerClass(), compiler);

        compiler = new BacviewAdvancedMultiStateControlCompiler();
        compilers.put(compiler.getCompilerClass(), compiler);

    }

    /**
     * Lookup uses the control's exact runtime class, so a control whose class has no entry of its
     * own fails here even if its superclass is registered. An unregistered class raises a
     * RuntimeException rather than returning null.
     */
    public BacviewControlCompiler getControlCompiler(Control srcControl) {
        BacviewControlCompiler compiler = (BacviewControlCompiler) compilers.get(srcControl.getClass());
        if (compiler == null)
            throw new RuntimeException("Compiler for class " + srcControl.getClass() + " not found!");
        return compiler;
    }
}
