/*
 * Compiles version 2 screen link controls with the screen link compiler's logic, registered under
 * Bacview2ScreenLinkControl's class.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;

public class Bacview2ScreenLinkControlCompiler extends BacviewScreenLinkControlCompiler {

    public Class getCompilerClass() {
        return Bacview2ScreenLinkControl.class;
    }
}
