/*
 * Common contract for BACview control compilers: getCompilerClass names the control class a
 * compiler handles, and compile turns such a control into compiled data.
 */
package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ScreenLinkHandler;

public interface BacviewControlCompiler {

    public Class getCompilerClass();

    public CompiledControlData compile(Control srcControl, int metaDataSize, int screenDataSize, ScreenLinkHandler screenLinkHandler);
    
}
